package com.ixrovo.android.cmn;

/**
 * One row of a settings list: a label, an optional value shown beside it and an optional subtitle
 * shown under it (null, or the text "null", means none).
 */
public class LabelValuePair {
    private String label;
    private String value;
    private String subtitle;

    public LabelValuePair(String label, String value, String subtitle) {
        this.label = label;
        this.value = value;
        this.subtitle = subtitle;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
