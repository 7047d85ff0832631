package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IDefinition;

/**
 * The "definition" object of a banner in the descriptor: {"fileName": "..."}.
 */
public class Definition implements IDefinition {
	/**
	 * Stays null when the descriptor gives no fileName.
	 */
	String fileName = null;

	@Override
	public String getFileName() {
		return fileName;
	}
}
