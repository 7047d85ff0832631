/*
 * Holds one popup menu choice: an id, a title, a normal and a selected icon resource, and whether
 * it starts selected. The shorter constructor leaves the entry unselected.
 */
package com.selsaria.viewerplus.ui.popup;

public class VPMenuEntry implements VPMenuItem {


    private String title;
    private int id;
    private int icon;
    private int iconSelected;
    private boolean defaultSelected = false;

    /**
     * Pass -1 for either icon to show no image for that state; VPPopupMenuItem checks for -1.
     */
    public VPMenuEntry(int id, String title, int icon, int iconSelected) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.iconSelected = iconSelected;
    }

    public VPMenuEntry(int id, String title, int icon, int iconSelected, boolean isDefault) {
        this(id, title, icon, iconSelected);
        this.defaultSelected = isDefault;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getIcon() {
        return icon;
    }

    @Override
    public int getIconSelected() {
        return iconSelected;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean defaultSelected() {
        return defaultSelected;
    }
}
