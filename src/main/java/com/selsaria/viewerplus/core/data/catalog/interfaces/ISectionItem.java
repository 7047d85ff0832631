package com.selsaria.viewerplus.core.data.catalog.interfaces;

/**
 * An entry of a tray section, as bound by an AbstractTrayItemView.
 */
public interface ISectionItem {
}
