/*
 * Wraps a section map behind ISection. The map can be passed in, built from explicit values, or
 * start empty and be filled through setters. Getters and setters share the keys section_id,
 * section_title, first_page and last_page, so maps made by the value constructor or the setters
 * are readable by the getters. A map passed in from elsewhere must use these same keys.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SectionWrapper implements ISection {

	//---------------------------------------------------------------------------------------
	//                                      Attributes
	//---------------------------------------------------------------------------------------


	private Map<String, Object> map;


	//---------------------------------------------------------------------------------------
	//                                       Construction
	//---------------------------------------------------------------------------------------

	public SectionWrapper(Map<String, Object> map) {
		this.map = map;
	}

	
	/**
	 * Builds a section from its values.
	 * 
	 * @param sectionId
	 * @param title
	 * @param firstPage
	 * @param lastPage
	 */
	public SectionWrapper(Long sectionId, String title, int firstPage, int lastPage){
		// Stores the int pages boxed as Integer, which matches the (int) casts in getFirstPage and
		// getLastPage.
		this.map = new HashMap<String, Object>();
		this.map.put("section_id", sectionId);
		this.map.put("section_title", title);
		this.map.put("first_page", firstPage);
		this.map.put("last_page", lastPage);
	}
	
	/**
	 * Builds an empty section.
	 * 
	 */
	public SectionWrapper(){
		// Until setFirstPage and setLastPage run, getFirstPage and getLastPage throw
		// NullPointerException, while getSectionId and getTitle return null.
		this.map = new HashMap<String, Object>();
	}
	
	/**
	 * Wrap a list of sections
	 * 
	 * @param maps
	 * @return the wrapped liste
	 */
	public static List<ISection> wrap(List<Map<String, Object>> maps){

		List<ISection> liste = new ArrayList<ISection>();

		for (Map<String, Object> map : maps) {
			liste.add(new SectionWrapper(map));
		}

		return liste;
	}


	//---------------------------------------------------------------------------------------
	//                                      Implementation
	//---------------------------------------------------------------------------------------

	@Override
	public Long getSectionId() {
		return (Long) this.map.get("section_id");
	}
	
	public void setSectionId(Long sectionId){
		// Setters write into the wrapped map. A map passed to the first constructor is therefore
		// changed for its other holders too.
		this.map.put("section_id", sectionId);
	}
	
	public void setTitle(String title){
		this.map.put("section_title", title);
	}
	
	public void setFirstPage(int firstPage){
		this.map.put("first_page", firstPage);
	}
	
	public void setLastPage(int lastPage){
		this.map.put("last_page", lastPage);
	}

	@Override
	public String getTitle() {
		return (String) this.map.get("section_title");
	}

	@Override
	public int getFirstPage() {
		return (int) this.map.get("first_page");
	}

	@Override
	public int getLastPage() {
		return (int) this.map.get("last_page");
	}

	@Override
	public String toString() {
		// Prints only the section id, or null when it is unset.
		return ""+ getSectionId();
	}
}
