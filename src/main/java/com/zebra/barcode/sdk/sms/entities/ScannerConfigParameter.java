/*
 * A mutable option: an id and a value, both strings, that can be set but not read back through
 * this class.
 */
package com.zebra.barcode.sdk.sms.entities;

/**
 * An option of a configuration file.
 */
public class ScannerConfigParameter {

    private String id;
    private String parameterValue;

    public void setId(String id) {
        this.id = id;
    }

    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }
}
