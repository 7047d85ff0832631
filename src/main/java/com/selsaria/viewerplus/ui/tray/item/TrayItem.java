/*
 * Holds one drawer entry: an id, icon resource, label, header flag and an action with its
 * arguments and their types, exposed through the XRDrawerItem getters plus the action accessors.
 */
package com.selsaria.viewerplus.ui.tray.item;

import com.selsaria.widget.drawer.interfaces.XRDrawerItem;

public class TrayItem implements XRDrawerItem {

	private String id;
	private String label;
	private String action;
	private Object[] args;
	private Class<?>[] argsTypes;
	private int icon;
	private boolean isSectionHeader;

	public TrayItem(String id, int icon, String label, boolean isHeader,
			String action, Object[] args, Class<?>[] argsTypes) {
		this.id = id;
		this.icon = icon;
		this.label = label;
		this.action = action;
		this.args = args;
		this.argsTypes = argsTypes;
		this.isSectionHeader = isHeader;
	}

	public String getAction() {
		return action;
	}

	/**
	 * Returns the very array passed to the constructor, so any change to it is seen by every
	 * caller.
	 */
	public Object[] getActionArgs() {
		return args;
	}

	public Class<?>[] getActionArgsTypes() {
		return argsTypes;
	}

	// ----------
	// Implements XRDrawerItem interface
	// ----------

	public String getTitle() {
		return label;
	}

	public String getId() {
		return id;
	}

	public int getIconResId() {
		return icon;
	}

	public boolean isSectionHeader() {
		return isSectionHeader;
	}
	
	/**
	 * Every item reports itself selectable, headers included.
	 */
	public boolean isSelectable(){
		return true;
	}

}
