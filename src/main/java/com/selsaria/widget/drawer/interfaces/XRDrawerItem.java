package com.selsaria.widget.drawer.interfaces;

public interface XRDrawerItem {

    public String getId();

    public int getIconResId();

    /**
     * Returns the title to be displayed
     */
    public String getTitle();

    /**
     * When true, the adapter shows the item as a section header instead of a standard row.
     */
    public boolean isSectionHeader();

    /**
     * Returns whether the item can be selected
     *
     * @return  boolean value
     */
    public boolean isSelectable();

}
