package com.synora;

final class Option {
    public String key;
    public String label;
    public boolean checkable;
    public boolean checked;

    public Option(String key, String label) {
        this.key = key;
        this.label = label;
        this.checkable = false;
    }

    /**
     * checkable records whether checked was supplied. After the two-argument constructor, checked
     * is false and means nothing.
     */
    public Option(String key, String label, boolean checked) {
        this.key = key;
        this.label = label;
        this.checkable = true;
        this.checked = checked;
    }
}
