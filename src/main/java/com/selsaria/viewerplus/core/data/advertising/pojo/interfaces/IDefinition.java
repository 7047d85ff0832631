package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

/**
 * Banner definition: the image file name on the ad server.
 */
public interface IDefinition {
	/**
	 * Can be null, as Definition returns when no file name was given.
	 */
	String getFileName();
}
