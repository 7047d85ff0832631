/*
 * Exposes an article-term row map through IArticleTerm. Each value is read from the map on every
 * call and cast to its expected type. wrap converts a list of such maps in order.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticleTerm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArticleTermWrapper implements IArticleTerm {

	//---------------------------------------------------------------------------------------
	//                                       Constructor
	//---------------------------------------------------------------------------------------

	private Map<String, Object> map;

	public ArticleTermWrapper(Map<String, Object> map) {
		this.map = map;
	}
	
	/**
	 * Wrap a list of article terms
	 * 
	 * @param maps
	 * @return the wrapped list
	 */
	public static List<IArticleTerm> wrap(List<Map<String, Object>> maps){
		
		List<IArticleTerm> liste = new ArrayList<IArticleTerm>();
		
		for (Map<String, Object> map : maps) {
			liste.add(new ArticleTermWrapper(map));
		}
		
		return liste;
	}

	//---------------------------------------------------------------------------------------
	//                                       Implementation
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
		// Reads term_type, not the type column name of TableTerm, so whoever builds the map must
		// store the term's type under this key.
		return (String) map.get("term_type");
	}

	@Override
	public Long getArticleId() {
		return (Long) map.get("article_id");
	}

	@Override
	public int getScore() {
		// Casting Object to int unboxes an Integer. A missing score throws NullPointerException,
		// and a Long value throws ClassCastException.
		return (int) map.get("score");
	}

	@Override
	public String toString() {
		// Prints only the article id; a missing id prints as null.
		return ""+ getArticleId();
	}
}
