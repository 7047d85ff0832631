/*
 * Holds the content and reader annotations of one catalog issue in memory and answers lookups
 * about it, falling back to the data sources for any other issue id. The constructor loads pages,
 * articles, sections, areas, extras, page sets, bookmarks, bindings, notes and highlights into
 * id-keyed maps through init, but only when a catalog item is given. With no catalog item, each
 * getter that checks it queries the data sources directly. Otherwise each getter compares the
 * requested issue id with the catalog item's id to choose between the maps and a fresh query. Save
 * and delete methods write to the application-utils source and patch or reload the matching map,
 * and most of them also call the synchronizable hooks; the inner MarkerEditor keeps drawn paths
 * per page the same way.
 */
package com.selsaria.viewerplus.core.data.issue;

import android.annotation.SuppressLint;
import android.content.Context;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.ISyncSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces.IApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IDigitest;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IPath;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IScreenCapture;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.Synchronizable;
import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.interfaces.ICatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.DownloadableExtrasDataSource;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.DownloadedExtrasDataSource;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.interfaces.IDownloadableExtrasDataSource;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.interfaces.IDownloadedExtrasDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.interfaces.IIssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticleTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageSet;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as both the issue lookup API and, through listSavedSynchronizables and
 * listSavedSynchronizablesAsMap, the source of every saved annotation for synchronization.
 */
public class Issue implements IIssue, ISyncSource
{

    /**
     * Read once, when the class is first loaded, so the application instance and its configuration
     * must exist before any Issue is touched. The value then holds for the whole process and gates
     * extras, areas and downloadable-extras lookups.
     */
    private static final boolean extrasEnabled = VPApplication.getInstance().getVPConfiguration().areExtrasEnabled();

    /**
     * When null, init never runs, every cache below stays empty or null, and lookups go to the
     * data sources.
     */
    private ICatalogItem catalogItem;
    /**
     * Only passed on when a page or article is bound.
     */
    private String appId;

    ICatalogDataSource catalogDataSource;
    IIssueDataSource issueDataSource;
    IDownloadableExtrasDataSource downloadableExtrasDataSource;
    IDownloadedExtrasDataSource downloadedExtrasDataSource;
    IApplicationUtilsDataSource appDataSource;

    /**
     * Filled only by init, so these stay null without a catalog item; the getters then query the
     * sources instead and never hand these out.
     */
    List<IPage> pages;
    List<IArticle> articles;
    List<ISection> sections;
    List<IHighlight> highlights;

    /**
     * Keyed by the database ids of pages, articles and sections of the cached issue.
     */
    Map<Long, IPage> pagesForId = new HashMap<>();
    Map<Long, IArticle> articlesForId = new HashMap<>();
    Map<Long, ISection> sectionsForId = new HashMap<>();

    /**
     * Keyed by page position, not page id, so it is looked up with the position a page has in the
     * issue.
     */
    Map<Integer, List<IArticle>> articlesForPagePosition = new HashMap<>();
    Map<Long, List<IPage>> pagesForArticleId = new HashMap<>();
    Map<Long, List<IArticle>> articlesForSectionId = new HashMap<>();
    Map<Long, List<IArea>> areasForPageId = new HashMap<>();
    Map<Long, List<IExtra>> extrasForPageId = new HashMap<>();

    /**
     * Stays an empty list when there is no catalog item, so getPageSetList never returns null.
     */
    ArrayList<IPageSet> pageSetList = new ArrayList<>();
    Map<Long, IPageSet> pageSetForId = new HashMap<>();

    Map<Long, IBookmark> pageBookmarks = new HashMap<>();
    Map<Long, IBookmark> articleBookmarks = new HashMap<>();

    /**
     * Holds only bound ids; a missing key reads as not bound in isPageBinded and isArticleBinded.
     */
    Map<Long, Boolean> bindedPages = new HashMap<>();
    Map<Long, Boolean> bindedArticles = new HashMap<>();

    /**
     * Notes grouped by the id of the page or article they belong to. After saveNote or deleteNote
     * a value may be null when the object has no notes left, which the getters turn into an empty
     * list.
     */
    Map<Long, List<INote>> notedPages = new HashMap<>();
    Map<Long, List<INote>> notedArticles = new HashMap<>();
    /**
     * Page notes split by display mode, used by getPunctualNotes and getTextOverlayNotes.
     */
    Map<Long, List<INote>> punctualNotedPages = new HashMap<>();
    Map<Long, List<INote>> textOverlayNotedPages = new HashMap<>();

    /**
     * Highlights grouped by their reference id; built in init and kept up to date by the highlight
     * save and delete methods.
     */
    Map<Long, List<IHighlight>> highlightsForArticleId = new HashMap<>();

    MarkerEditor markerEditor;

    /**
     * Needs a non-null context for the two extras sources; a null catalog item gives an Issue that
     * only forwards queries.
     */
    public Issue(Context context, String appId, ICatalogItem currentCatalogItem)
    {
        catalogItem = currentCatalogItem;
        this.appId = appId;

        catalogDataSource = CatalogDataSource.getInstance();
        issueDataSource = IssueDataSource.getInstance();
        downloadableExtrasDataSource = new DownloadableExtrasDataSource(context);
        downloadedExtrasDataSource = new DownloadedExtrasDataSource(context);
        appDataSource = ApplicationUtilsDataSource.getInstance();

        if (catalogItem != null)
            init();

        // Created after appDataSource is set, because the MarkerEditor constructor reads
        // appDataSource and catalogItem to load the issue's paths.
        markerEditor = new MarkerEditor();
    }

    /**
     * Runs one query per article and one per section on top of the bulk queries, so load time
     * grows with the issue's size.
     */
    private void init()
    {
        pages = issueDataSource.getPages(catalogItem.getId());
        for (IPage p : pages)
            pagesForId.put(p.getId(), p);

        // Replaces the empty map set at declaration with the source's map; the same holds for the
        // other map assignments below.
        extrasForPageId = issueDataSource.getExtras(catalogItem.getId());

        articlesForPagePosition = issueDataSource.getArticlesIndexedByPagePosition(catalogItem.getId());

        punctualNotedPages = appDataSource.getNotesWhereDisplayMode(catalogItem.getId(), NoteDisplayMode.PUNCTUAL.getValue());
        textOverlayNotedPages = appDataSource.getNotesWhereDisplayMode(catalogItem.getId(), NoteDisplayMode.TEXTOVERLAY.getValue());
        notedPages = appDataSource.getNotesWhereNoteType(catalogItem.getId(), NoteType.PAGE.getValue());
        areasForPageId = issueDataSource.getAreas(catalogItem.getId());

        pageBookmarks = appDataSource.getBookmarks(catalogItem.getId(), BookmarkType.PAGE.getValue());
        articleBookmarks = appDataSource.getBookmarks(catalogItem.getId(), BookmarkType.ARTICLE.getValue());

        bindedPages = appDataSource.arePagesBinded(catalogItem.getId());

        articles = issueDataSource.getArticles(catalogItem.getId());
        for (IArticle article : articles)
        {
            articlesForId.put(article.getId(), article);
            // Stores the pages each article spans, answered later by getPagesForArticleId without
            // a query.
            pagesForArticleId.put(article.getId(), issueDataSource.getPages(catalogItem.getId(), article.getId()));
        }

        bindedArticles = appDataSource.areArticlesBinded(catalogItem.getId());
        notedArticles = appDataSource.getNotesWhereNoteType(catalogItem.getId(), NoteType.ARTICLE.getValue());

        sections = issueDataSource.getSections(catalogItem.getId());
        for (ISection section : sections)
        {
            sectionsForId.put(section.getSectionId(), section);
            // Stores each section's articles, answered later by getArticlesForSectionId.
            articlesForSectionId.put(section.getSectionId(), issueDataSource.getArticles(catalogItem.getId(), section.getSectionId()));
        }

        highlights = appDataSource.getHighlights(catalogItem.getId());
        List<IHighlight> highlightsForArticle;
        // Groups highlights by reference id; for example, three highlights with reference ids 7, 7
        // and 9 end as {7: [h1, h2], 9: [h3]}.
        for (IHighlight highlight : highlights) {
            highlightsForArticle = highlightsForArticleId.get(highlight.getReferenceId());
            if (highlightsForArticle == null)
                highlightsForArticle = new ArrayList<>();

            highlightsForArticle.add(highlight);
            highlightsForArticleId.put(highlight.getReferenceId(), highlightsForArticle);
        }

        pageSetList = issueDataSource.getIssuePageSet(catalogItem.getId());
        // Indexes the page sets by their own id for getPageSetForId.
        for (IPageSet pageSet : pageSetList) {
            pageSetForId.put(pageSet.getId(), pageSet);
        }
    }

    @Override
    public ISection getSectionsForId(Long sectionId) {
        return sectionsForId.get(sectionId);
    }

    /**
     * Issue ids are boxed Longs and are compared with compareTo, since == would compare object
     * identity; a null currentIssueId throws once the catalog item is set.
     */
    @Override
    public List<IPage> getPages(Long currentIssueId)
    {
        // Check the issue ID. If it's the one of the current issue, we return cached pages, otherwise we need to query the DB
        return ((catalogItem == null) || (currentIssueId.compareTo(catalogItem.getId()) != 0)) ? issueDataSource.getPages(currentIssueId) : pages;
    }

    /**
     * Splits on the first page set of the issue held by the application's issue manager, which
     * need not be this object. With no page sets the given list comes back whole; at or past the
     * set's first position an empty list comes back.
     */
    @Override
    public List<IPage> getPages(List<IPage> pages, int position) {
        List<IPage> emptyList = new ArrayList<>();
        ArrayList<IPageSet> pageSetList = VPApplication.getInstance().getIssueManager().getIssue().getPageSetList();
        if (pageSetList.size() != 0) {
            IPageSet pageSet = pageSetList.get(0);
            if (position < pageSet.getFirstPagePosition()) {
                return pages.subList(0, pageSet.getFirstPagePosition() - 1);
            } else {
                return emptyList;
            }
        }

        return pages;
    }

    @Override
    public List<IPage> getPagesInPageSet(Long currentIssueId, IPageSet pageSet) {
        XRLog.d("getPagesInPageSet - ID: %d, first page: %d, last page: %d",
                pageSet.getId(), pageSet.getFirstPagePosition(), pageSet.getLastPagePosition());
        // Page-set positions start at 1 and the last one is inclusive: a set spanning positions 3
        // to 5 gives subList(2, 5), the pages at indices 2, 3 and 4.
        return getPages(currentIssueId).subList(pageSet.getFirstPagePosition() - 1, pageSet.getLastPagePosition());
    }

    @Override
    public List<IArticle> getArticles(Long currentIssueId)
    {
        if (catalogItem == null)
            return issueDataSource.getArticles(currentIssueId);
        else
        {
            return (currentIssueId.compareTo(catalogItem.getId()) == 0) ? articles : issueDataSource.getArticles(currentIssueId);
        }
    }

    @Override
    public List<ISection> getSections(Long currentIssueId)
    {
        if (catalogItem == null)
            return issueDataSource.getSections(currentIssueId);
        else
        {
            return (currentIssueId.compareTo(catalogItem.getId()) == 0) ? sections : issueDataSource.getSections(currentIssueId);
        }
    }

    @Override
    public List<IArticle> getArticlesForPagePosition(Long currentIssueId, int pagePosition)
    {
        // A page position with no cached articles yields a new empty list rather than null.
        if (catalogItem == null)
            return issueDataSource.getArticles(currentIssueId, pagePosition);
        else
            return (currentIssueId.compareTo(catalogItem.getId()) == 0) ?
                    ((articlesForPagePosition.get(pagePosition) != null) ? articlesForPagePosition.get(pagePosition) : new ArrayList<IArticle>()) :
                    issueDataSource.getArticles(currentIssueId, pagePosition);
    }

    @Override
    public List<IArticle> getArticlesForSectionId(Long currentIssueId, Long sectionId)
    {
        // On the cached path an unknown section id yields null, since articlesForSectionId has no
        // default.
        if (catalogItem == null)
            return issueDataSource.getArticles(currentIssueId, sectionId);
        else
            return (currentIssueId.compareTo(catalogItem.getId()) == 0) ? articlesForSectionId.get(sectionId) : issueDataSource.getArticles(currentIssueId, sectionId);
    }

    @Override
    public List<IPage> getPagesForArticleId(Long currentIssueId, Long idIssue) {
        // On the cached path an id missing from pagesForArticleId yields null.
        if (catalogItem == null)
            return issueDataSource.getPages(currentIssueId, idIssue);
        else
            return (currentIssueId.compareTo(catalogItem.getId()) == 0) ? pagesForArticleId.get(idIssue) : issueDataSource.getPages(currentIssueId, idIssue);
    }

    @Override
    public List<IExtra> getExtrasForPageId(Long currentIssueId, Long idPage) {
        List<IExtra> result = new ArrayList<>();
        // With extras disabled the result is always an empty list, whatever the issue.
        if (extrasEnabled)
        {
            if (catalogItem != null) {
                if (currentIssueId.compareTo(catalogItem.getId()) == 0)
                {
                    // May be null for a page with no extras; the null check below turns that into
                    // an empty list.
                    result = extrasForPageId.get(idPage);
                } else {
                    result = issueDataSource.getExtras(currentIssueId, idPage);
                }
            } else {
                result = issueDataSource.getExtras(currentIssueId, idPage);
            }

            if (result == null)
                result = new ArrayList<>();
        }

        return result;
    }

    @Override
    public List<IArea> getAreasForPageId(Long currentIssueId, Long idPage) {
        List<IArea> result = new ArrayList<>();
        if (extrasEnabled)
        {
            // Logs the size of every cached area list before the lookup.
            XRLog.d("extrasEnabled - pageId : %d - keySet.size():%d", idPage, areasForPageId.keySet().size());
            for (Long k : areasForPageId.keySet())
            {
                XRLog.d("Key %d OK - areas: %d", k, areasForPageId.get(k).size());
            }

            if (catalogItem != null) {
                if (currentIssueId.compareTo(catalogItem.getId()) == 0) {
                    // May be null for a page without areas; replaced by an empty list below.
                    result = areasForPageId.get(idPage);
                    XRLog.d("return cached areas: " + (result != null ? result.size() : "0"));
                } else {
                    result = issueDataSource.getAreas(currentIssueId, idPage);
                }
            } else {
                XRLog.d("catalogItem is null");
                result = issueDataSource.getAreas(currentIssueId, idPage);
            }

            if (result == null)
                result = new ArrayList<>();
        }

        return result;
    }

    @Override
    public IExtra getExtraForPageIdAndAreaId(Long currentIssueId, Long idPage, Long idArea) {
        if (extrasEnabled)
        {
            // Scans the page's extras for the area first; only when none matches does it ask the
            // data source for that single extra.
            for (IExtra extra : getExtrasForPageId(currentIssueId, idPage))
            {
                if (extra.getAreaId().compareTo(idArea) == 0)
                    return extra;
            }

            return issueDataSource.getExtra(currentIssueId, idArea, idPage);
        }

        // Extras disabled always gives null here.
        return null;
    }

    @Override
    public boolean isArticleBinded(Long currentIssueId, Long idIssue)
    {
        // For the cached issue the flag comes from bindedArticles only, with no query; other
        // issues ask the data source.
        if (catalogItem != null && currentIssueId.compareTo(catalogItem.getId()) == 0) {
            Boolean isBinded = bindedArticles.get(idIssue);
            return ((isBinded != null) && isBinded);
        }
        return appDataSource.isArticleBinded(idIssue);
    }

    @Override
    public boolean isPageBinded(Long currentIssueId, Long idPage) {
        if (catalogItem != null) {
            if (currentIssueId.compareTo(catalogItem.getId()) == 0) {
                Boolean isBinded = bindedPages.get(idPage);
                return ((isBinded != null) && isBinded);
            } else
                return appDataSource.isPageBinded(idPage);
        } else {
            return appDataSource.isPageBinded(idPage);
        }
    }

    @Override
    public IArticle getArticleForId(Long currentIssueId, Long articleId) {
        // Always queries the data source; articlesForId is not consulted.
        return issueDataSource.getArticle(currentIssueId, articleId);
    }

    @Override
    public void bindArticle(Long currentIssueId, IArticle article)
    {
        // Persists the article under this appId, then marks it bound in the cache whatever issue
        // id was passed.
        appDataSource.saveArticle(appId, article);

        bindedArticles.put(article.getId(), true);
    }

    @Override
    public void bindPage(Long currentIssueId, IPage page)
    {
        // Same pattern as bindArticle: store first, then flag the page as bound.
        appDataSource.savePage(appId, page);

        bindedPages.put(page.getId(), true);
    }

    @Override
    public void removeBindedArticle(Long currentIssueId, IArticle article)
    {
        // Deletes the stored copy and drops the cache flag, so isArticleBinded then reads false
        // for the cached issue.
        appDataSource.deleteArticle(article);

        bindedArticles.remove(article.getId());
    }

    @Override
    public void removeBindedPage(Long currentIssueId, IPage page)
    {
        // Mirrors removeBindedArticle for pages.
        appDataSource.deletePage(page);

        bindedPages.remove(page.getId());
    }

    @Override
    public ICatalogItem getCatalogItem() {
        return catalogItem;
    }

    @Override
    public IPage getPageForId(Long currentIssueId, Long pageId) {
        if (catalogItem != null) {
            if (currentIssueId.compareTo(catalogItem.getId()) == 0) {
                return pagesForId.get(pageId);
            }
        }

        return issueDataSource.getPage(currentIssueId, pageId);
    }

    @Override
    public List<IPageTerm> getPageTerms(Long currentIssueId, List<String> terms) {
        return issueDataSource.getPageTerms(currentIssueId, terms);
    }

    @Override
    public List<IArticleTerm> getArticleTerms(Long currentIssueId, List<String> terms) {
        return issueDataSource.getArticleTerms(currentIssueId, terms);
    }

    @Override
    public MarkerEditor getMarkerEditor() {
        // Recreates the editor if it was cleared, so callers never get null.
        if (markerEditor == null)
            markerEditor = new MarkerEditor();

        return markerEditor;
    }

    @Override
    public IBookmark getBookmarkForArticleId(Long currentIssueId, Long articleId) {
        if (catalogItem != null) {
            if (currentIssueId.compareTo(catalogItem.getId()) == 0) {
                // Returns null when the article has no bookmark in the cached issue.
                return articleBookmarks.get(articleId);
            }
        }

        return appDataSource.getBookmarkForObjectId(currentIssueId, articleId, BookmarkType.ARTICLE.getValue());
    }

    @Override
    public IBookmark getBookmarkForPageId(Long currentIssueId, Long pageId) {
        if (catalogItem != null) {
            if (currentIssueId.compareTo(catalogItem.getId()) == 0) {
                // Returns null when the page has no bookmark in the cached issue.
                return pageBookmarks.get(pageId);
            }
        }

        return appDataSource.getBookmarkForObjectId(currentIssueId, pageId, BookmarkType.PAGE.getValue());
    }

    @Override
    public IBookmark getBookmarkForId(int bookmarkId) {
        return appDataSource.getBookmark(bookmarkId);
    }
    
    @Override
    public boolean deleteBookmark(IBookmark bookmark)
    {
        // The cache entry is removed below whether or not the store reported a deletion; only the
        // deleted hook depends on the result.
        boolean deleted = appDataSource.deleteBookmark(bookmark.getId());

        if ((catalogItem != null) && (bookmark.getIssueId().compareTo(catalogItem.getId()) == 0)) {
            // Bookmarks of types other than page or article are not cached, so nothing is removed
            // for them.
            switch (bookmark.getType()) {
                case PAGE:
                    pageBookmarks.remove(bookmark.getObjectId());
                    break;
                case ARTICLE:
                    articleBookmarks.remove(bookmark.getObjectId());
                    break;
                default:
                    break;
            }
        }

        if (deleted){
            onSynchronizableDeleted(bookmark);
        }
        return deleted;
    }

    @Override
    public int saveBookmark(IBookmark bookmark)
    {
        // An id of -1 marks an unsaved bookmark; any other id is taken as already stored and used
        // as is.
        long id = bookmark.getId();
        IBookmark savedBookmark = bookmark;
        if (bookmark.getId() == -1) {
            // After an insert the bookmark is read back by the new id so the cache and the hook
            // get the stored record; the long id is cast to int for that lookup and for the return
            // value.
            id = appDataSource.addBookmark(bookmark);
            savedBookmark = appDataSource.getBookmark((int)id);
        }

        // The cache is keyed by the bookmarked page or article id, so a second bookmark on the
        // same object replaces the first in the map.
        if ((catalogItem != null) && (bookmark.getIssueId().compareTo(catalogItem.getId()) == 0)) {
            switch (bookmark.getType()) {
                case PAGE:
                    pageBookmarks.put(bookmark.getObjectId(), savedBookmark);
                    break;
                case ARTICLE:
                    articleBookmarks.put(bookmark.getObjectId(), savedBookmark);
                    break;
                default:
                    break;
            }
        }

        // The created hook runs whenever the id is not -1, which includes bookmarks that were
        // already saved and so skipped the insert.
        if (id != -1){
            onSynchronizableCreated(savedBookmark);
        }

        return (int)id;
    }

    @Override
    public List<INote> getPunctualNotes(Long currentIssueId, Long pageId) {
        if (catalogItem != null) {
            if (currentIssueId.compareTo(catalogItem.getId()) == 0) {
                // Missing entries and null values left by note saves both give an empty list.
                List<INote> resultList = punctualNotedPages.get(pageId);
                return (resultList == null) ? new ArrayList<INote>() : resultList;
            }
        }

        // For another issue the whole punctual-note map of that issue is loaded and only one
        // page's list is kept.
        List<INote> resultList = appDataSource.getNotesWhereDisplayMode(currentIssueId,
                    NoteDisplayMode.PUNCTUAL.getValue()).get(pageId);

        return (resultList == null) ? new ArrayList<INote>() : resultList;
    }

    @Override
    public List<INote> getTextOverlayNotes(Long currentIssueId, Long pageId) {
        if (catalogItem != null) {
            if (currentIssueId.compareTo(catalogItem.getId()) == 0) {
                List<INote> resultList = textOverlayNotedPages.get(pageId);
                return (resultList == null) ? new ArrayList<INote>() : resultList;

            }
        }
        // Same fallback as getPunctualNotes, with the text-overlay display mode.
        List<INote> resultList = appDataSource.getNotesWhereDisplayMode(currentIssueId,
                NoteDisplayMode.TEXTOVERLAY.getValue()).get(pageId);

        return (resultList == null) ? new ArrayList<INote>() : resultList;
    }

    @Override
    public List<INote> getNotesForPageId(Long currentIssueId, Long pageId) {
        if (catalogItem != null) {
            if (currentIssueId.compareTo(catalogItem.getId()) == 0) {
                List<INote> resultList = notedPages.get(pageId);
                return (resultList == null) ? new ArrayList<INote>() : resultList;
            }
        }
        // Loads all page notes of the other issue and picks this page's list.
        List<INote> resultList = appDataSource.getNotesWhereNoteType(currentIssueId, NoteType.PAGE.getValue()).get(pageId);
        
        return (resultList == null) ? new ArrayList<INote>() : resultList;
    }

    @Override
    public List<INote> getNotesForArticleId(Long currentIssueId, Long articleId) {
        if (catalogItem != null) {
            if (currentIssueId.compareTo(catalogItem.getId()) == 0) {
                List<INote> resultList = notedArticles.get(articleId);
                return (resultList == null) ? new ArrayList<INote>() : resultList;
            }
        }
        // Loads all article notes of the other issue and picks this article's list.
        List<INote> resultList = appDataSource.getNotesWhereNoteType(currentIssueId, NoteType.ARTICLE.getValue()).get(articleId);
        
        return (resultList == null) ? new ArrayList<INote>() : resultList;
    }

    @Override
    public int saveNote(INote note)
    {
        XRLog.d("saveNote");
        int lNoteId = note.getId();
        // An id of -1 means the note is new: it is inserted, and the hook receives the note read
        // back by its new id.
        if (note.getId() == -1)
        {
            lNoteId = appDataSource.addNote(note);
            onSynchronizableCreated(getNoteForId(lNoteId));
        }
        else
        {
            // Any other id updates the stored note in place.
            appDataSource.updateNote(note);
            onSynchronizableUpdated(note);
        }

        // Only notes of the cached issue refresh the caches; for other issues the store alone
        // changes.
        if ((catalogItem != null) && (note.getIssueId().compareTo(catalogItem.getId()) == 0)) {
            switch (note.getNoteType()) {
                case PAGE:
                    switch (note.getDisplayMode())
                    {
                        case PUNCTUAL:
                            // The whole display-mode map is reloaded, not just the note's page, so
                            // other pages' lists are replaced too.
                            punctualNotedPages = appDataSource.getNotesWhereDisplayMode(note.getIssueId(), NoteDisplayMode.PUNCTUAL.getValue());
                            break;
                        case TEXTOVERLAY:
                            textOverlayNotedPages = appDataSource.getNotesWhereDisplayMode(note.getIssueId(), NoteDisplayMode.TEXTOVERLAY.getValue());
                            break;
                        default:
                            break;
                    }

                    // Replaces this object's list with a fresh query result, which may be null if
                    // the store returns none for it.
                    notedPages.put(note.getObjectId(),
                            appDataSource.getNotesWhereNoteType(note.getIssueId(), NoteType.PAGE.getValue()).get(note.getObjectId()));
                    break;
                case ARTICLE:
                    // Article notes have no display-mode maps, so only notedArticles is refreshed.
                    notedArticles.put(note.getObjectId(),
                            appDataSource.getNotesWhereNoteType(note.getIssueId(), NoteType.ARTICLE.getValue()).get(note.getObjectId()));
                    break;
                default:
                    break;
            }
        }

        return lNoteId;
    }

    @Override
    public int deleteNote(INote note)
    {
        // An unsaved note has nothing to delete; the store and caches are left alone.
        if (note.getId() == -1)
            return -1;

        // Deletes from the store and calls the hook before the caches are refreshed from the
        // store.
        appDataSource.deleteNote(note.getId());
        onSynchronizableDeleted(note);

        if ((catalogItem != null) && (note.getIssueId().compareTo(catalogItem.getId()) == 0)) {
            switch (note.getNoteType()) {
                case PAGE:
                    notedPages.put(note.getObjectId(),
                            appDataSource.getNotesWhereNoteType(note.getIssueId(), NoteType.PAGE.getValue()).get(note.getObjectId()));
                    // Only the display-mode map of the deleted note is refreshed after a delete.
                    if (note.getDisplayMode().equals(NoteDisplayMode.PUNCTUAL))
                    {
                        // The refreshed list is put back even when null, that is when the deleted
                        // note was the page's last in this mode; the getters treat null as empty.
                        punctualNotedPages.put(note.getObjectId(),
                                appDataSource.getNotesWhereDisplayMode(note.getIssueId(),
                                        NoteDisplayMode.PUNCTUAL.getValue()).get(note.getObjectId()));
                    }
                    else if (note.getDisplayMode().equals(NoteDisplayMode.TEXTOVERLAY))
                    {
                        textOverlayNotedPages.put(note.getObjectId(),
                                appDataSource.getNotesWhereDisplayMode(note.getIssueId(),
                                        NoteDisplayMode.TEXTOVERLAY.getValue()).get(note.getObjectId()));
                    }
                    break;
                case ARTICLE:
                    notedArticles.put(note.getObjectId(),
                            appDataSource.getNotesWhereNoteType(note.getIssueId(), NoteType.ARTICLE.getValue()).get(note.getObjectId()));
                    break;
                default:
                    break;
            }
        }

        return -1;
    }

    @Override
    public List<IHighlight> getHighlightsForReferenceId(Long currentIssueId, Long referenceId) {
        // The cached path returns the stored list as is, which is null when the reference has no
        // highlights, so callers must check.
        if ((catalogItem != null) && (currentIssueId.compareTo(catalogItem.getId()) == 0)) {
            return highlightsForArticleId.get(referenceId);
        }

        return appDataSource.getHighlights(currentIssueId, referenceId);
    }

    @Override
    public boolean saveHighlight(IHighlight highlight) {
        // The cache gains the highlight unless an existing one was updated, so it gains it even if
        // both add and update fail. The cache entry is used whatever issue the highlight belongs to.
        boolean isHighlightAdded = appDataSource.addHighlight(highlight);
        boolean isHighlightUpdated = false;

        // Update is tried only when the insert failed.
        if (!isHighlightAdded)
            isHighlightUpdated = appDataSource.updateHighLight(highlight);

        List<IHighlight> highlightsForArticle = highlightsForArticleId.get(highlight.getReferenceId());
        if (highlightsForArticle == null)
            highlightsForArticle = new ArrayList<>();

        // An updated highlight is already in the list, or will be after the next reload, so only
        // non-updates are appended.
        if (!isHighlightUpdated)
            highlightsForArticle.add(highlight);
        highlightsForArticleId.put(highlight.getReferenceId(), highlightsForArticle);

        return isHighlightAdded || isHighlightUpdated;
    }

    @Override
    public void saveHighlights(Long currentIssueId, Long referenceId, List<IHighlight> highlights) {
        // Clears the cache entry first, deletes the stored article highlights of this reference,
        // writes the given list, then reloads, so the cache ends up matching exactly what the
        // store holds.
        highlightsForArticleId.remove(referenceId);
        appDataSource.deleteHighlightsWhereTypeAndReferenceId(HighlightType.ARTICLE, referenceId);
        appDataSource.addOrReplaceHighlights(highlights);
        highlightsForArticleId.put(referenceId, appDataSource.getHighlights(currentIssueId, referenceId));
    }

    @Override
    public boolean deleteHighlight(IHighlight highlight) {
        // Deletes every stored highlight with this type and reference id, not only the given one,
        // and drops the whole cached list for that reference.
        highlightsForArticleId.remove(highlight.getReferenceId());
        return appDataSource.deleteHighlightsWhereTypeAndReferenceId(highlight.getType(), highlight.getReferenceId());
    }

    @Override
    public INote getNoteForId(int noteId) {
        return appDataSource.getNote(noteId);
    }

    @Override
    public IDigitest getDigitest(Long pageId, Long extraId) {
        // Lookup by page id and a second id; saveDigitest passes the area id here.
        return appDataSource.getDigitest(pageId, extraId);
    }
    
    @Override
    public boolean saveDigitest(IDigitest digitest) {
        boolean result;
        // An existing record for the page and area is updated; otherwise a new one is inserted.
        if (getDigitest(digitest.getPageId(), digitest.getAreaId()) != null) {
            result = appDataSource.updateDigitest(digitest);
            onSynchronizableUpdated(digitest);
        } else {
            int id = appDataSource.addDigitest(digitest);
            onSynchronizableCreated(digitest);
            // An insert counts as successful when the store returns an id other than -1.
            result = (id != -1);
        }

        return result;
    }

    @Override
    public List<IExtra> getAllExtras(Long issueId)
    {
        // Always queries the data source and ignores both the cache and extrasEnabled.
        Map<Long, List<IExtra>> extrasForPage = issueDataSource.getExtras(issueId);

        List<IExtra> resultList = new ArrayList<>();
        // Flattens the per-page map into one list; order follows the map's key iteration, which a
        // HashMap does not define.
        for (Long pageId : extrasForPage.keySet())
        {
            resultList.addAll(extrasForPage.get(pageId));
        }

        return resultList;
    }

    @Override
    public boolean addScreenCapture(IScreenCapture screenCapture) {
        // The hook runs for any id other than -1, but the method reports success only for ids
        // above zero, so an id of 0 triggers the hook yet returns false.
        int id = appDataSource.addScreenCapture(screenCapture);
        if (id != -1) {
            IScreenCapture savedScreenCapture = appDataSource.getScreenCapture(id);
            onSynchronizableCreated(savedScreenCapture);
        }

        return id > 0;
    }

    @Override
    public boolean deleteScreenCapture(IScreenCapture screenCapture) {
        boolean result = appDataSource.deleteScreenCapture(screenCapture.getId());
        // The deleted hook runs even when the store reports that nothing was deleted.
        onSynchronizableDeleted(screenCapture);
        return result;
    }

    /**
     * Does nothing in this class; the save and delete methods call it after each store change, so
     * a subclass can react to created, updated and deleted objects here.
     */
    @Override
    public void onSynchronizableCreated(Synchronizable syncObject) {

    }

    @Override
    public void onSynchronizableUpdated(Synchronizable syncObject) {

    }

    @Override
    public void onSynchronizableDeleted(Synchronizable syncObject) {

    }

    @Override
    public List<Synchronizable> listSavedSynchronizables() {
        // Reads every stored bookmark, path, highlight, screen capture, note and digitest, across
        // all issues, not just the cached one.
        List<Synchronizable> synchronizables = new ArrayList<>();

        List<IBookmark> bookmarks = appDataSource.getAllBookmarks();
        List<IPath> paths = appDataSource.getAllPaths();
        List<IHighlight> highlights = appDataSource.getAllHighlights();
        List<IScreenCapture> screenCaptures = appDataSource.getAllScreenCaptures();
        List<INote> notes = appDataSource.getAllNotes();
        List<IDigitest> digitests = appDataSource.getAllDigitests();

        // The result keeps this type order: bookmarks, paths, highlights, screen captures, notes,
        // then digitests.
        synchronizables.addAll(bookmarks);
        synchronizables.addAll(paths);
        synchronizables.addAll(highlights);
        synchronizables.addAll(screenCaptures);
        synchronizables.addAll(notes);
        synchronizables.addAll(digitests);

        return synchronizables;
    }

    @Override
    public Map<String, Synchronizable> listSavedSynchronizablesAsMap() {
        // Same data as listSavedSynchronizables, keyed by synch id.
        Map<String, Synchronizable> synchronizables = new HashMap<>();

        List<IBookmark> bookmarks = appDataSource.getAllBookmarks();
        List<IPath> paths = appDataSource.getAllPaths();
        List<IHighlight> highlights = appDataSource.getAllHighlights();
        List<IScreenCapture> screenCaptures = appDataSource.getAllScreenCaptures();
        List<INote> notes = appDataSource.getAllNotes();
        List<IDigitest> digitests = appDataSource.getAllDigitests();

        // Entries sharing a synch id overwrite earlier ones, so a digitest would replace a note
        // with the same id, and a note would replace a screen capture.
        for (IBookmark bookmark: bookmarks) {
            synchronizables.put(bookmark.getSynchId(), bookmark);
        }

        for (IPath path: paths) {
            synchronizables.put(path.getSynchId(), path);
        }

        for (IHighlight highlight: highlights) {
            synchronizables.put(highlight.getSynchId(), highlight);
        }

        for (IScreenCapture screenCapture : screenCaptures) {
            synchronizables.put(screenCapture.getSynchId(), screenCapture);
        }

        for (INote note : notes) {
            synchronizables.put(note.getSynchId(), note);
        }

        for (IDigitest digitest : digitests) {
            synchronizables.put(digitest.getSynchId(), digitest);
        }

        return synchronizables;
    }

    /**
     * The lint suppression keeps HashMap for Integer keys instead of Android's SparseArray.
     */
    @SuppressLint("UseSparseArrays")
    @Override
    public Map<Integer, List<String>> getDownloadableExtrasFiles(Long currentIssueId) {
        Map<Integer, List<String>> result = new HashMap<>();
        if (extrasEnabled)
        {
            // Keys are page positions; a null from the source becomes an empty map, as does the
            // disabled case.
            result = downloadableExtrasDataSource.getAllFiles(currentIssueId);

            if (result == null)
                result = new HashMap<>();
        }

        return result;
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public Map<Integer, Long> getDownloadableExtraPages(Long currentIssueId) {
        Map<Integer, Long> result = new HashMap<>();
        if (extrasEnabled)
        {
            // Maps page positions to values from the downloadable-extras source; empty when extras
            // are disabled or the source returns null.
            result = downloadableExtrasDataSource.getAllPages(currentIssueId);

            if (result == null)
                result = new HashMap<>();
        }

        return result;
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public Map<Integer, List<String>> getDownloadedExtrasFiles(Long currentIssueId) {
        Map<Integer, List<String>> result = new HashMap<>();
        if (extrasEnabled)
        {
            // Reads from the downloaded-extras source; empty when extras are disabled or the
            // source returns null.
            result = downloadedExtrasDataSource.getAllFiles(currentIssueId);

            if (result == null)
                result = new HashMap<>();
        }

        return result;
    }

    @Override
    public boolean addDownloadedExtrasFiles(Long currentIssueId, Map<Integer, List<String>> files) {
        return downloadedExtrasDataSource.addFiles(currentIssueId, files);
    }

    @Override
    public boolean deleteDownloadedExtrasFiles(Long currentIssueId, Map<Integer, List<String>> files) {
        return downloadedExtrasDataSource.deleteFiles(currentIssueId, files);
    }

    @Override
    public boolean containsDownloadableExtras(Long currentIssueId, IPage page) {
        // True only when page downloads are enabled, the page's position has downloadable files
        // and no downloaded entry exists for it. With extras disabled the map below is empty, so
        // the answer is false.
        if (!VPApplication.getInstance().getVPConfiguration().isExtraPageDownloadEnabled())
            return false;

        Map<Integer, List<String>> downloadableExtras = getDownloadableExtrasFiles(currentIssueId);
        if (!downloadableExtras.containsKey(page.getPosition()))
            return false;

        Map<Integer, List<String>> downloadedExtras = getDownloadedExtrasFiles(currentIssueId);
        // For example, downloadable files at positions {2, 5} and downloaded ones at {2} give true
        // for position 5 and false for positions 2 and 3.
        return !downloadedExtras.containsKey(page.getPosition());
    }

    @Override
    public ArrayList<IPageSet> getPageSetList() {
        return pageSetList;
    }

    @Override
    public IPageSet getPageSetForId(Long currentIssueId) {
        // Looks up pageSetForId, which holds page-set ids from init, so the result is null for
        // unknown ids and always null without a catalog item.
        return pageSetForId.get(currentIssueId);
    }

    /**
     * Inner class, so it shares catalogItem and appDataSource with its Issue and calls the Issue's
     * synchronizable hooks.
     */
    public class MarkerEditor
    {
        Map<Long, List<IPath>> pathsForPageId;

        /**
         * Private, so only the enclosing Issue can create it. Without a catalog item the map stays
         * empty.
         */
        private MarkerEditor()
        {
            pathsForPageId = new HashMap<>();

            if (catalogItem != null) {

                // Loads the drawn paths of the cached issue, grouped by page id.
                pathsForPageId = appDataSource.getPathsForIssue(catalogItem.getId());
            }
        }

        public List<IPath> getPathsForPageId(Long currentIssueId, Long pageId)
        {
            List<IPath> result;

            // For the cached issue a new list is returned, so callers can change it without
            // touching the cache.
            if ((catalogItem != null) && (currentIssueId.compareTo(catalogItem.getId()) == 0)) {
                result = new ArrayList<>((pathsForPageId.get(pageId) != null) ? pathsForPageId.get(pageId) : new ArrayList<IPath>());
            } else {
                result = appDataSource.getPaths(currentIssueId, pageId);
            }

            // A null from the source becomes an empty list.
            return (result != null) ? result : new ArrayList<IPath>();
        }

        public void savePathsForPage(Long currentIssueId, Long pageId, List<IPath> paths) {
            // Does nothing for any issue other than the cached one.
            if ((catalogItem != null) && (currentIssueId.compareTo(catalogItem.getId()) == 0)) {
                // Remove the stored paths that are no longer in the given list
                List<IPath> pathsInDB = appDataSource.getPathsForIssue(currentIssueId).get(pageId);

                if ((pathsInDB != null) && (pathsInDB.size() > 0))
                {
                    for (IPath pathInDB : pathsInDB)
                    {
                        boolean found = false;
                        for (IPath path : paths)
                        {
                            // Paths are matched by their points hash, not their id, so a redrawn
                            // but identical stroke counts as still present. The nested loop costs
                            // stored times given comparisons.
                            if (path.getPointsHash().equals(pathInDB.getPointsHash()))
                            {
                                found = true;
                                break;
                            }
                        }

                        if (!found)
                        {
                            appDataSource.deletePath(pathInDB);
                            onSynchronizableDeleted(pathInDB);
                        }
                    }
                }

                // Save the "new" paths
                for (IPath path : paths)
                {
                    // Every path in the list is passed to addPath, including those matched above;
                    // the created hook runs only when the store returns an id other than -1.
                    int savedPathId = appDataSource.addPath(path);
                    if (savedPathId != -1){
                        IPath savedPath = appDataSource.getPathForId(savedPathId);
                        onSynchronizableCreated(savedPath);
                    }
                }

                // Reloads the whole issue's paths so the cache matches the store after the deletes
                // and adds.
                pathsForPageId = appDataSource.getPathsForIssue(currentIssueId);
            }
        }

        public void deletePathsForPage(Long currentIssueId, Long pageId) {
            // The cached list is taken before the store delete so that the deleted hook can still
            // be called for each path.
            List<IPath> paths = pathsForPageId.get(pageId);

            // Deletes from the store for any issue id, but hooks fire only for paths found in this
            // editor's cache.
            appDataSource.deletePaths(currentIssueId, pageId);

            if (paths != null) {
                for (IPath path: paths){
                    // Paths with a null or -1 id were never stored, so no hook is called for them.
                    if (path.getId() != null && path.getId() != -1) {
                        onSynchronizableDeleted(path);
                    }
                }
                pathsForPageId.remove(pageId);
            }
        }

        public void deletePath(IPath path) {
            appDataSource.deletePath(path);
            // Reloads that page's list from the store after the delete and puts it under the
            // path's page id, whichever issue the path belongs to.
            pathsForPageId.put(path.getPageId(), appDataSource.getPaths(path.getIssueId(), path.getPageId()));
            onSynchronizableDeleted(path);

        }
    }
}
