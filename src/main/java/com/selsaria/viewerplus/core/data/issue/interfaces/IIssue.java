/*
 * Declares the operations on a loaded issue: reading its sections, pages, articles, search terms,
 * areas, extras and page sets, and storing, reading and deleting the user's notes, bookmarks,
 * highlights, digitests, screen captures and bound pages and articles. Most reads are keyed by a
 * magazine id, with a page, article, section or area id to narrow them. Per-page extra files are
 * passed as maps from an Integer key to a list of file name strings, and the same map shape is
 * used to add, delete and query them. IIssueManager.getIssue hands out an implementation of this
 * interface.
 */
package com.selsaria.viewerplus.core.data.issue.interfaces;

import com.selsaria.viewerplus.core.data.issue.Issue;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IDigitest;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IScreenCapture;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticleTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageSet;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IIssue
{
	public List<ISection> getSections(Long magazineId);

	public ISection getSectionsForId(Long id);

	/**
	 * The filter is passed as a list of strings, and the article-term variant below takes the same
	 * form.
	 */
	public List<IPageTerm> getPageTerms(Long magazineId, List<String> whereClause);

	public List<IArticleTerm> getArticleTerms(Long magazineId, List<String> whereClause);

	public List<IPage> getPages(Long magazineId);

	public List<IPage> getPagesForArticleId(Long magazineId, Long articleId);

	public List<IArticle> getArticles(Long magazineId);

	public IArticle getArticleForId(Long magazineId, Long articleId);

	public List<IArticle> getArticlesForSectionId(Long magazineId, Long sectionId);

	/**
	 * Unlike the other getPages overload, this one takes no magazine id. It works from a page list
	 * the caller already holds, plus an int page id.
	 */
	public List<IPage> getPages(List<IPage> pages, int lastCatalogPageId);

	public List<IArticle> getArticlesForPagePosition(Long magazineId, int position);

	/**
	 * The isXBinded, bindX and removeBindedX methods for pages and articles are parallel pairs.
	 * The check takes an id, while bind and remove take the whole page or article object.
	 */
	public boolean isPageBinded(Long magazineId, Long pageId);

	public void bindPage(Long magazineId, IPage page);

	public void removeBindedPage(Long magazineId, IPage page);

	public boolean isArticleBinded(Long magazineId, Long articleId);

	public void bindArticle(Long magazineId, IArticle article);

	public void removeBindedArticle(Long magazineId, IArticle article);

	/**
	 * Note and bookmark lookups use int ids, unlike the Long ids used for pages and articles.
	 * saveNote and deleteNote return an int, while deleteBookmark returns a boolean.
	 */
	public int saveNote(INote note);

	public INote getNoteForId(int noteId);

	public int deleteNote(INote note);

	/**
	 * The note, bookmark, highlight, page-by-id and area lookups take the magazine id as the last
	 * argument, which is the reverse of the page and article readers above. Callers must keep each
	 * method's order, because both values are Long and the compiler cannot catch a swap.
	 */
	public List<INote> getNotesForArticleId(Long articleId, Long magazineId);

	public List<INote> getNotesForPageId(Long pageId, Long magazineId);

	public List<INote> getPunctualNotes(Long pageId, Long magazineId);

	public List<INote> getTextOverlayNotes(Long pageId, Long magazineId);

	public int saveBookmark(IBookmark bookmark);

	public IBookmark getBookmarkForId(int bookmarkId);

	public boolean deleteBookmark(IBookmark bookmark);

	public IBookmark getBookmarkForArticleId(Long articleId, Long magazineId);

	public IBookmark getBookmarkForPageId(Long articleId, Long magazineId);

	/**
	 * saveHighlights takes the magazine id first, but getHighlightsForReferenceId takes it second,
	 * so saving and reading the same article's highlights pass the ids in opposite orders.
	 */
	public void saveHighlights(Long magazineId, Long articleId, List<IHighlight> highlights);

	public List<IHighlight> getHighlightsForReferenceId(Long articleId, Long magazineId);

	public IPage getPageForId(Long articleId, Long magazineId);

	public boolean saveDigitest(IDigitest digitest);

	public IDigitest getDigitest(Long businessId, Long referenceId);

	public boolean deleteHighlight(IHighlight selectedHighlight);

	public List<IArea> getAreasForPageId(Long pageId, Long magazineId);

	public ICatalogItem getCatalogItem();

	public boolean saveHighlight(IHighlight highlight);

	public List<IPage> getPagesInPageSet(Long magazineId, IPageSet set);

	public IExtra getExtraForPageIdAndAreaId(Long pageId, Long areaId, Long magazineId);

	public List<IExtra> getExtrasForPageId(Long areaId, Long magazineId);

	public List<IExtra> getAllExtras(Long magazineId);

	public ArrayList<IPageSet> getPageSetList();

	public IPageSet getPageSetForId(Long magazineId);

	/**
	 * The return type is a nested type of the concrete Issue class, so this interface depends on
	 * that implementation.
	 */
	public Issue.MarkerEditor getMarkerEditor();

	/**
	 * Adding and deleting downloaded extras take a magazine id, while the two getters below take
	 * only a page id.
	 */
	public boolean addDownloadedExtrasFiles(Long magazineId, Map<Integer, List<String>> downloadedExtrasInIssue);

	public boolean deleteDownloadedExtrasFiles(Long magazineId, Map<Integer, List<String>> downloadedExtrasInIssue);

	public Map<Integer, List<String>> getDownloadedExtrasFiles(Long pageId);
	
	public boolean addScreenCapture(IScreenCapture screenCapture);
	
	public boolean deleteScreenCapture(IScreenCapture screenCapture);
	
	public Map<Integer, List<String>> getDownloadableExtrasFiles(Long pageId);


	public boolean containsDownloadableExtras(Long magazineId, IPage page);

	/**
	 * Unlike the file maps above, the values here are single Long ids, not lists of file names.
	 */
	public Map<Integer, Long> getDownloadableExtraPages(Long magazineId);
	
	
}
