/*
 * Exposes a page-term row map through IPageTerm, reading each value from the map on every call.
 * wrap converts a list of maps in order, one wrapper per map.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PageTermWrapper implements IPageTerm {

	//---------------------------------------------------------------------------------------
	//                                         Attributes
	//---------------------------------------------------------------------------------------

	private Map<String, Object> map;

	//---------------------------------------------------------------------------------------
	//                                          Construction
	//---------------------------------------------------------------------------------------

	public PageTermWrapper(Map<String, Object> map) {
		this.map = map;
	}

	/**
	 * Wrap a list of page terms
	 * 
	 * @param maps
	 * @return wrapped list of page terms
	 */
	public static List<IPageTerm> wrap(List<Map<String,Object>> maps){
		
		List<IPageTerm> liste = new ArrayList<IPageTerm>();
		
		for (Map<String, Object> map : maps) {
			liste.add(new PageTermWrapper(map));
		}
		
		return liste;
	}

	//---------------------------------------------------------------------------------------
	//                                      Implementation
	//---------------------------------------------------------------------------------------

	@Override
	public Long getTermId() {
		return (Long) map.get("term_id");
	}

	@Override
	public String getName() {
		return (String) map.get("name");
	}

	@Override
	public String getTermType() {
		// Reads term_type rather than the type column name of TableTerm, so whoever builds the map
		// must store the term's type under this key.
		return (String) map.get("term_type");
	}

	@Override
	public Long getPageId() {
		// page_id stays boxed and is returned as null when absent.
		return (Long) map.get("page_id");
	}

	@Override
	public float getX() {
		// x, y, width and height are returned as stored, with no scaling, unlike in AreaWrapper.
		// Each must be a Float, so a Double or a missing value throws.
		return (float) map.get("x");
	}

	@Override
	public float getY() {
		return (float) map.get("y");
	}

	@Override
	public float getWidth() {
		return (float) map.get("width");
	}

	@Override
	public float getHeight() {
		return (float) map.get("height");
	}

}
