package com.synora;

public final class MenuGroup {
    int iconResId;
    String title;

    /**
     * The icon always defaults to ic_menu_send. The "" title is immediately replaced by the
     * argument.
     */
    public MenuGroup(String title) {
        this.title = "";
        this.iconResId = R.drawable.ic_menu_send;
        this.title = title;
    }

}
