package com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.List;
import java.util.Map;

/**
 * Contract for page and article bookmarks and the issues that have them.
 */
public interface IBookmarkDataSource {
    /**
     * Returns the new id as a long, while getBookmark and deleteBookmark take int ids.
     */
    long addBookmark(IBookmark bookmark);
    IBookmark getBookmarkForObjectId(Object issueId, Object objectId, String type);
    IBookmark getBookmark(int bookmarkId);
    boolean deleteAllBookmarks(Object issueId);
    boolean deleteBookmark(int bookmarkId);
    /**
     * Deletes by issue, object and type instead of by bookmark id.
     */
    boolean deleteBookmark(Object issueId, Object objectId, String type);
    /**
     * Bookmarks of one issue and type keyed by object id.
     */
    Map<Long, IBookmark> getBookmarks(Object issueId, String type);
    List<IBookmark> getAllBookmarks();
    /**
     * Only the pages of one issue that carry a bookmark.
     */
    List<IPage> getBookmarkedPages(Object issueId);
    int updateBookmark(IBookmark bookmark);
    /**
     * Issues with at least one bookmark.
     */
    List<ICatalogItem> getBookmarkedIssues();
}
