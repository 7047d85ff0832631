/*
 * Exposes an article row map through IArticle and marks it as an ARTICLE saved item. Getters read
 * the map on each call and cast, so a wrong type fails at the getter, not at construction. unwrap
 * returns the wrapped map itself, so changes made to it show through the wrapper.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.SavedItemType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArticleWrapper implements IArticle {

	//---------------------------------------------------------------------------------------
	//                                       Constructor
	//---------------------------------------------------------------------------------------

	private Map<String, Object> map;

	public ArticleWrapper(Map<String, Object> map) {
		this.map = map;
	}
	
	/**
	 * Wrap a list of articles
	 * 
	 * @param maps
	 * @return the wrapped list
	 */
	public static List<IArticle> wrap(List<Map<String, Object>> maps){
		
		List<IArticle> liste = new ArrayList<IArticle>();
		
		for (Map<String, Object> map : maps) {
			liste.add(new ArticleWrapper(map));
		}
		
		return liste;
	}

	//---------------------------------------------------------------------------------------
	//                                      Implementation
	//---------------------------------------------------------------------------------------

	@Override
	public Long getId() {
		// Returns null when id is absent; only the primitive getters throw on a missing key.
		return (Long) map.get("id");
	}

	@Override
	public Long getIssueId() {
		return (Long) map.get("issue_id");
	}

	@Override
	public Long getSectionId() {
		return (Long) map.get("section_id");
	}

	@Override
	public String getTitle() {
		return (String) map.get("title");
	}

	@Override
	public String getTeaser() {
		return (String) map.get("teaser");
	}

	@Override
	public String getAuthor() {
		return (String) map.get("author");
	}

	@Override
	public boolean isSummary() {
		// Unboxes summary, so a missing key throws NullPointerException.
		return (boolean) map.get("summary");
	}

	@Override
	public String getType() {
		return (String) map.get("type");
	}

	@Override
	public Map<String, Object> unwrap() {
		return map;
	}

	@Override
	public SavedItemType getSavedItemType() {
		return SavedItemType.ARTICLE;
	}

	@Override
	public int getFirstPage() {
		// first_page is not a TableArticle column. A map without it makes both this getter and
		// toString throw NullPointerException.
		return (int) map.get("first_page");
	}

	@Override
	public String toString() {
		// Calls every getter, so it throws under the same conditions they do, for example when
		// summary or first_page is missing.
		return "id : "+getId()
				+"\nissueId: "+getIssueId()
				+"\nsectionId: "+getSectionId()
				+"\ntitle: "+getTitle()
				+"\nteaser: "+getTeaser()
				+"\nauthor: "+getAuthor()
				+"\nfirstPage: "+getFirstPage()
				+"\nisSummary: "+isSummary()
				+"\ntype: "+getType();
	}
}
