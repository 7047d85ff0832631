package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

import java.util.Date;
import java.util.List;

/**
 * A versioned, weighted, time-limited set of banners from the advertising descriptor.
 */
public interface IBannerSet {
	String getSetName();

	int getVersion();

	/**
	 * Start and end times bound the period the set is limited to.
	 */
	Date getStartTime();

	Date getEndTime();

	/**
	 * Weight of this set against the other sets.
	 */
	int getWeight();

	IAction getAction();

	List<IBanner> getBanners();

	IViewSpace getViewSpace();

	String getPlatform();
}
