/*
 * A mutable holder for one model string, null until setModelValue is called.
 */
package com.zebra.barcode.sdk.sms.entities;

/**
 * A scanner model a configuration file is for.
 */
public class ScannerConfigModel {

    private String modelValue;

    public String getModelValue() {
        return modelValue;
    }

    public void setModelValue(String modelValue) {
        this.modelValue = modelValue;
    }
}
