/*
 * A mutable bean for a parsed configuration file, filled through setters. Only the metadata and
 * the two attribute lists can be read back; version, appVersion and selfHash are set-only. The
 * setters store the given lists themselves rather than copies, so later changes a caller makes
 * show through the getters.
 */
package com.zebra.barcode.sdk.sms.entities;

import java.util.ArrayList;

/**
 * A .scncfg configuration file: its versions, metadata, attributes and self hash.
 */
public class ScannerConfig {

    private String version;
    private String appVersion;
    private ScannerConfigMetaData SCNCNFGMetaData;
    /**
     * The main attribute list; extendedAttrList holds a second list of the same element type.
     */
    private ArrayList<ScannerConfigAttribute> attrList;
    private ArrayList<ScannerConfigAttribute> extendedAttrList;
    private String selfHash;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public ScannerConfigMetaData getSCNCNFGMetaData() {
        return SCNCNFGMetaData;
    }

    public void setSCNCNFGMetaData(ScannerConfigMetaData SCNCNFGMetaData) {
        this.SCNCNFGMetaData = SCNCNFGMetaData;
    }

    public ArrayList<ScannerConfigAttribute> getAttrList() {
        return attrList;
    }

    public void setAttrList(ArrayList<ScannerConfigAttribute> attrList) {
        this.attrList = attrList;
    }

    public ArrayList<ScannerConfigAttribute> getExtendedAttrList() {
        return extendedAttrList;
    }

    public void setExtendedAttrList(ArrayList<ScannerConfigAttribute> extendedAttrList) {
        this.extendedAttrList = extendedAttrList;
    }

    public void setSelfHash(String selfHash) {
        this.selfHash = selfHash;
    }
}
