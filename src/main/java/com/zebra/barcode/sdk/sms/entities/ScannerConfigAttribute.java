/*
 * A mutable bean for one stored attribute: id, data type letter and value are all strings, kept as
 * written and null until set.
 */
package com.zebra.barcode.sdk.sms.entities;

/**
 * An attribute a configuration file stores: its number, data type letter and value.
 */
public class ScannerConfigAttribute {

    private String id;
    private String dataType;
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
