package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

import java.util.List;

/**
 * Where a banner is shown (on) and not shown (off).
 */
public interface IViewSpace {
	List<IViewSpaceElement> getOn();

	/**
	 * Targets where the banner must not be shown, as opposed to the on list.
	 */
	List<IViewSpaceElement> getOff();

	IViewSpace merge(IViewSpace other);
}
