/*
 * Declares read queries over one issue's articles, sections, pages and extras, plus term searches
 * that return article and page matches. Every method takes the issue id first as an Object, so the
 * implementation decides the id type and one source serves any issue.
 */
package com.selsaria.viewerplus.core.data.sources.issue.interfaces;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticleTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.List;
import java.util.Map;

/**
 * Queries on the contents (issue.sqlite) and search terms (terms.sqlite) of one issue.
 */
public interface IIssueDataSource extends IViewerDataSource {

	List<IArticle> getArticles(Object issueId);

	List<IArticle> getArticles(Object issueId, Object sectionId);

	/**
	 * Selects by page position, an int, rather than by a page id.
	 */
	List<IArticle> getArticles(Object issueId, int pagePosition);

	IArticle getArticle(Object issueId, Object articleId);

	/**
	 * Groups the issue's articles by page position, one list per position.
	 */
	Map<Integer, List<IArticle>> getArticlesIndexedByPagePosition(Object issueId);

	List<ISection> getSections(Object issueId);

	IPage getPage(Object issueId, Object pageId);

	List<IPage> getPages(Object issueId, Object articleId);

	Map<Long, List<IExtra>> getExtras(Object issueId);

	List<IExtra> getExtras(Object issueId, Object pageId);

	/**
	 * Takes the area before the page, unlike getExtras and getPage.
	 */
	IExtra getExtra(Object issueId, Object areaId, Object pageId);

	List<IArticleTerm> getArticleTerms(Object issueId, List<String> terms);

	List<IPageTerm> getPageTerms(Object issueId, List<String> terms);

}
