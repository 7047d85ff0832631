/*
 * Exposes an extra_content row map through IExtra, reading each value from the map on every call.
 * wrap converts a list of maps in order.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExtraWrapper implements IExtra {

	//---------------------------------------------------------------------------------------
	//                                      Constructor
	//---------------------------------------------------------------------------------------

	private Map<String, Object> map;

	public ExtraWrapper(Map<String, Object> map) {
		this.map = map;
	}

	/**
	 * Wrap a list of extra contents
	 * 
	 * @param maps
	 * @return Wrapped list
	 */
	public static List<IExtra> wrap(List<Map<String, Object>> maps){
		List<IExtra> liste = new ArrayList<IExtra>();
		for (Map<String, Object> map : maps) {
			liste.add(new ExtraWrapper(map));
		}
		return liste;
	}
	
	//---------------------------------------------------------------------------------------
	//                                      Implementation
	//---------------------------------------------------------------------------------------

	@Override
	public Long getAreaId() {
		return (Long) map.get("area_id");
	}

	@Override
	public Long getPageId() {
		return (Long) map.get("page_id");
	}

	@Override
	public String getExtraType() {
		// Reads the type key, which is the TableExtraContent column, whereas AreaWrapper reads its
		// extra type from extra_type.
		return (String) map.get("type");
	}

	@Override
	public String getTitle() {
		return (String) map.get("title");
	}

	@Override
	public String getCaption() {
		return (String) map.get("caption");
	}

	@Override
	public boolean isEmbedded() {
		// Both embedded and restricted are unboxed, so they must be present Booleans or these
		// getters throw.
		return (boolean) map.get("embedded");
	}

	@Override
	public String getViewMode() {
		return (String) map.get("view_mode");
	}

	@Override
	public String getDefinition() {
		return (String) map.get("definition");
	}

	@Override
	public Integer getGroupId() {
		// group_id stays boxed, so a missing value comes back as null instead of throwing.
		return (Integer) map.get("group_id");
	}

	@Override
	public boolean isRestricted() {
		return (boolean) map.get("restricted");
	}

	@Override
	public String getIcon() {
		return (String) map.get("icon");
	}

	@Override
	public int getAnchorPosition() {
		// Unlike the other primitive getters, a missing or null anchor_position yields 0. A value
		// stored as a Long would still throw ClassCastException.
		Integer anchor = (Integer) map.get("anchor_position");
		return anchor == null ? 0 : anchor;
	}

}
