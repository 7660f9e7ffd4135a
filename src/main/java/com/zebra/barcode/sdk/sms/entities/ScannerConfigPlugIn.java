/*
 * Holds the plugin's build and value strings; both are set-only, with no getters in this class.
 */
package com.zebra.barcode.sdk.sms.entities;

/**
 * The plugin a configuration file was made with.
 */
public class ScannerConfigPlugIn {

    private String build;
    private String pluginValue;

    public void setBuild(String build) {
        this.build = build;
    }

    public void setPluginValue(String pluginValue) {
        this.pluginValue = pluginValue;
    }
}
