/*
 * Contract that VPPopupMenuItem and VPPopupMenu read to draw and report each menu choice.
 */
package com.selsaria.viewerplus.ui.popup;

public interface VPMenuItem {

    public String getTitle();

    public int getIcon();
    public int getIconSelected();

    public int getId();

    public boolean defaultSelected();
}
