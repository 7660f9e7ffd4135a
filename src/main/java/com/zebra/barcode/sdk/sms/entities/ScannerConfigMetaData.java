/*
 * A mutable bean for the metadata block of a configuration file, filled by setters. Only the
 * models, rsmAttrBatchSize and rsmAttrExcList can be read back; everything else is set-only. All
 * values are held as given, with no parsing, and lists are stored by reference rather than copied.
 */
package com.zebra.barcode.sdk.sms.entities;

import java.util.ArrayList;

/**
 * A configuration file's metadata: the plugin and models it is for and how its attributes are stored.
 */
public class ScannerConfigMetaData {

    private ScannerConfigPlugIn plugIn;
    /**
     * The list passed to setModels is kept itself, so getModels returns that same list.
     */
    private ArrayList<ScannerConfigModel> models;
    private String firmware;
    private String configName;
    private String configVersion;
    private String configNote;
    /**
     * Kept as text: a caller that needs a number must parse it and handle a null or non-numeric
     * value.
     */
    private String rsmAttrBatchSize;
    private String pluginIdentifier;
    private ArrayList<ScannerConfigParameter> configOptions;
    private String rsmAttrExcList;

    public void setPlugIn(ScannerConfigPlugIn plugIn) {
        this.plugIn = plugIn;
    }

    public ArrayList<ScannerConfigModel> getModels() {
        return models;
    }

    public void setModels(ArrayList<ScannerConfigModel> models) {
        this.models = models;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public void setConfigNote(String configNote) {
        this.configNote = configNote;
    }

    public String getRsmAttrBatchSize() {
        return rsmAttrBatchSize;
    }

    public void setRsmAttrBatchSize(String rsmAttrBatchSize) {
        this.rsmAttrBatchSize = rsmAttrBatchSize;
    }

    public void setPluginIdentifier(String pluginIdentifier) {
        this.pluginIdentifier = pluginIdentifier;
    }

    public void setConfigOptions(ArrayList<ScannerConfigParameter> configOptions) {
        this.configOptions = configOptions;
    }

    public String getRsmAttrExcList() {
        return rsmAttrExcList;
    }

    public void setRsmAttrExcList(String rsmAttrExcList) {
        this.rsmAttrExcList = rsmAttrExcList;
    }
}
