package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

import com.selsaria.viewerplus.core.data.advertising.BannerPosition;

/**
 * One banner of a set, for one position.
 */
public interface IBanner {
	BannerPosition getPosition();

	String getType();

	IAction getAction();

	IDefinition getDefinition();

	int getVersion();

	/**
	 * The set has a view space too; IViewSpace.merge combines two of them.
	 */
	IViewSpace getViewSpace();

	String getFileName();

	int getDuration();
}
