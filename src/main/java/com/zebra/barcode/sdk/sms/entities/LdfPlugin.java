/*
 * A mutable bean for one plugin rule: the model list and plugin path are kept as plain strings
 * with no parsing or checks, and both stay null until set.
 */
package com.zebra.barcode.sdk.sms.entities;

/**
 * One plugin rule of an .ldf file: the models it is for and the path of its plugin file.
 */
public class LdfPlugin {

    private String modelList;
    private String pluginPath;

    public String getModelList() {
        return modelList;
    }

    public void setModelList(String modelList) {
        this.modelList = modelList;
    }

    public String getPluginPath() {
        return pluginPath;
    }

    public void setPluginPath(String pluginPath) {
        this.pluginPath = pluginPath;
    }
}
