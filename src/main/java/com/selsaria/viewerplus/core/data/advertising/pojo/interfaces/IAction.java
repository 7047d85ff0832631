package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

import java.util.Map;

/**
 * What a banner click does: type WEBPAGE, VIDEO or APP_SECTION, with its definition (URL, section).
 */
public interface IAction {
	/**
	 * The type is a plain string, one of WEBPAGE, VIDEO or APP_SECTION.
	 */
	String getType();

	Map<String, String> getDefinition();
}
