/*
 * Turns one area row map into an IArea whose coordinates are scaled into page units. The
 * constructor reads the raw position and size, the x_norm and y_norm values and the page width and
 * height from the map once, and stores both raw and scaled values. The other getters read the map
 * on each call. wrap converts a list of maps in order.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AreaWrapper implements IArea {

	//---------------------------------------------------------------------------------------
	//                                     Attributes
	//---------------------------------------------------------------------------------------

	private Map<String, Object> map;

	/**
	 * Holds the raw values exactly as they are stored in the map, before scaling.
	 */
	private float rawX;

	private float rawY;

	private float rawWidth;

	private float rawHeight;

	/**
	 * Holds the scaled values: each raw value times the page dimension, divided by the matching
	 * norm.
	 */
	private float x;

	private float y;

	private float width;

	private float height;

	//---------------------------------------------------------------------------------------
	//                                    Construction
	//---------------------------------------------------------------------------------------

	public AreaWrapper(Map<String, Object> map) {
		this.map = map;
		// Every key read here must hold a Float. A missing key throws NullPointerException on
		// unboxing, and any other numeric type throws ClassCastException.
		float xNorm = (Float) this.map.get("x_norm");
		float yNorm = (Float) this.map.get("y_norm");
		float pageWidth = (Float) this.map.get("page_width");
		float pageHeight = (Float) this.map.get("page_height");
		this.rawX = (Float) this.map.get("x");
		this.rawY = (Float) this.map.get("y");
		this.rawWidth = (Float) this.map.get("width");
		this.rawHeight = (Float) this.map.get("height");
		// Example: rawX 50, xNorm 100 and pageWidth 800 give x = 50 * 800 / 100 = 400. A zero norm
		// gives infinity or NaN under float division.
		this.x = (this.rawX * pageWidth) / xNorm;
		this.y = (this.rawY * pageHeight) / yNorm;
		this.width = (this.rawWidth * pageWidth) / xNorm;
		this.height = (this.rawHeight * pageHeight) / yNorm;
	}

	/**
	 * Builds one wrapper per map, so any map missing a required key makes the whole call throw.
	 */
	public static List<IArea> wrap(List<Map<String, Object>> maps) {
		List<IArea> areaList = new ArrayList<IArea>();
		for (Map<String, Object> map : maps) {
			areaList.add(new AreaWrapper(map));
		}
		return areaList;
	}

	//---------------------------------------------------------------------------------------
	//                                   Implementation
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
	public String getType() {
		return (String) map.get("type");
	}

	@Override
	public float getX() {
		return this.x;
	}

	@Override
	public float getY() {
		return this.y;
	}

	@Override
	public float getWidth() {
		return this.width;
	}

	@Override
	public float getHeight() {
		return this.height;
	}

	@Override
	public float getRawX() {
		return this.rawX;
	}

	@Override
	public float getRawY() {
		return this.rawY;
	}

	@Override
	public float getRawWidth() {
		return this.rawWidth;
	}

	@Override
	public float getRawHeight() {
		return this.rawHeight;
	}

	@Override
	public String getExtraType() {
		return (String) map.get("extra_type");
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
		// Throws NullPointerException when embedded is absent, since the Boolean is unboxed.
		return (Boolean) map.get("embedded");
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
	public Map<String, Object> unwrap() {
		return map;
	}

}
