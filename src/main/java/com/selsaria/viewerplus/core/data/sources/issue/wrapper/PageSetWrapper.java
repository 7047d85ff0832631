/*
 * Exposes a page_set row map through IPageSet; each getter reads and casts its map value when
 * called.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageSet;

import java.util.Map;

public class PageSetWrapper implements IPageSet {

	//---------------------------------------------------------------------------------------
	//                                           Attributes
	//---------------------------------------------------------------------------------------

	private Map<String, Object> map;

	//---------------------------------------------------------------------------------------
	//                                         Construction
	//---------------------------------------------------------------------------------------

	public PageSetWrapper(Map<String, Object> map) {
		this.map = map;
	}

	//---------------------------------------------------------------------------------------
	//                                        Implementation
	//---------------------------------------------------------------------------------------

	@Override
	public Long getId() {
		// The id stays boxed and is returned as null when absent.
		return (Long) map.get("id");
	}

	@Override
	public int getFirstPagePosition() {
		// Both positions are unboxed from Integer, so a missing key throws NullPointerException
		// and a Long value throws ClassCastException.
		return (int) map.get("first_page_position");
	}

	@Override
	public int getLastPagePosition() {
		return (int) map.get("last_page_position");
	}


}
