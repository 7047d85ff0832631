/*
 * Exposes a page row map through IPage, marks it as a PAGE saved item and locates its files.
 * Getters read and cast map values on each call. getPDFFile and getThumbFile pass the page's issue
 * id and position to the application's file manager, so both need those keys present.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.SavedItemType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PageWrapper implements IPage {

	//---------------------------------------------------------------------------------------
	//                                         Attributes
	//---------------------------------------------------------------------------------------

	private Map<String, Object> map;

	//---------------------------------------------------------------------------------------
	//                                          Construction
	//---------------------------------------------------------------------------------------

	public PageWrapper(Map<String, Object> map) {
		this.map = map;
	}

	/**
	 * Wrap a list of pages
	 * 
	 * @param maps
	 * @return wrapped list
	 */
	public static List<IPage> wrap(List<Map<String, Object>> maps){

		List<IPage> liste = new ArrayList<IPage>();
		for (Map<String, Object> map : maps) {
			liste.add(new PageWrapper(map));
		}
		return liste;
	}

	//---------------------------------------------------------------------------------------
	//                                       Implementation
	//---------------------------------------------------------------------------------------

	@Override
	public Long getId() {
		return (Long) map.get("id");
	}

	@Override
	public Long getIssueId() {
		return (Long) map.get("issue_id");
	}

	@Override
	public int getPosition() {
		// Unboxed from Integer, so a missing position throws NullPointerException here and in both
		// file lookups.
		return (int) map.get("position");
	}

	@Override
	public String getLabel() {
		return (String) map.get("label");
	}

	@Override
	public boolean isRaster() {
		return (boolean) map.get("raster");
	}

	@Override
	public float getWidth() {
		// Width and height must be stored as Float; a Double or Integer value throws
		// ClassCastException.
		return (float) map.get("width");
	}

	@Override
	public float getHeight() {
		return (float) map.get("height");
	}

	@Override
	public boolean isPreview() {
		return (boolean) map.get("preview");
	}

	@Override
	public Map<String, Object> unwrap() {
		return map;
	}
	
	@Override
	public SavedItemType getSavedItemType() {
		return SavedItemType.PAGE;
	}

	@Override
	public File getPDFFile() {
		// Asks the file manager for the PDF page by issue id and position, passing false as the
		// third argument.
		return VPApplication.getInstance().getFileManager().getIssuePdfPage(getIssueId(), getPosition(), false);
	}

	@Override
	public File getThumbFile() {
		// Asks the file manager for this page's raster, with the fixed "30" argument between the
		// issue id and the position.
		return VPApplication.getInstance().getFileManager().getIssuePageRaster(getIssueId(), "30", getPosition());
	}

}
