/*
 * Serializable value holder for a probe's model, alias and serial number, plus a mark of whether
 * it is selected.
 */
package com.ixrovo.android.cmn;

import java.io.Serializable;

public class SelectableProbe implements Serializable {

    private String model;
    private String alias;
    private String serial;
    private Boolean isSelected;

    /**
     * Starts with empty strings and false, so the getters return non-null values until a setter
     * stores null.
     */
    public SelectableProbe(){
        model = "";
        alias = "";
        serial = "";
        isSelected = false;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getSerialNumber() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * Returns the boxed Boolean, so it is null after setSelected(null), and unboxing it then
     * throws NullPointerException.
     */
    public Boolean isSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }
}
