package com.synora;

public final class MenuGroup {
    int iconResId;
    String title;

    /**
     * The icon always defaults to ic_menu_send.
     */
    public MenuGroup(String title) {
        this.iconResId = R.drawable.ic_menu_send;
        this.title = title;
    }

}
