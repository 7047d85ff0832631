/*
 * Stores and reads the reader's own per-issue data in a local SQLite database: bound pages and
 * articles, bookmarks, drawn paths, notes, highlights, screen captures, digitests, purchase
 * authorizations and local issue properties. Each public method locks the single shared instance
 * and then hands either a table name with ContentValues, or a SQL string with its arguments, to
 * the inherited insert, update, delete and readFromDB helpers. A read passes an OnCursorEvent. Its
 * onCursorReady turns rows into wrapper objects, and its onCursorEmpty and onCursorError supply
 * the fallback, usually an empty collection and sometimes null. Several reads then resolve the
 * stored ids through IssueDataSource or CatalogDataSource, so they return full page, article or
 * catalog objects instead of raw ids.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.data.sources.BaseDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces.IApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.BookmarkWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.DigitestWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.HighLightWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.LocalIssuePropertiesWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.NoteWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.PathWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.ScreenCaptureWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IDigitest;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.ILocalIssueProperties;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IPath;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IScreenCapture;
import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.interfaces.ICatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton data source over the ApplicationUtilsDBHelper tables. Row-to-object conversion comes
 * from the helper's table classes (wrap for reading, getContentValues for writing), and this class
 * supplies the SQL, the where clauses and the grouping or filtering of the results.
 */
public class ApplicationUtilsDataSource extends BaseDataSource implements IApplicationUtilsDataSource {
    /**
     * Created lazily by getInstance and shared afterwards. Every method also uses this object as
     * the monitor of its synchronized block, so database calls made through this class by
     * different threads run one at a time.
     */
    private static ApplicationUtilsDataSource mInstance = null;

    /**
     * Full SELECT statements like this one go to readFromDB. Their ? placeholders are filled in
     * order from the String[] passed with them.
     */
    private static final String GET_NOTE_WHERE_ID_SQL = "SELECT * FROM note WHERE id=?;";
    /**
     * Ordering by obj_id first keeps all notes of one object in consecutive rows, and the grouping
     * loop in getNotesWhereNoteType depends on that. Within one object the newest timestamp comes
     * first.
     */
    private static final String GET_NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL = "SELECT * FROM note WHERE issue_id=? AND type=? ORDER BY obj_id,timestamp DESC;";
    /**
     * Uses the same ordering as the type query, because the loop in getNotesWhereDisplayMode
     * groups rows in the same way.
     */
    private static final String GET_NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL = "SELECT * FROM note WHERE issue_id=? AND display_mode=? ORDER BY obj_id,timestamp DESC;";
    private static final String GET_ALL_HIGHLIGHTS_SQL = "SELECT * FROM highlight;";
    private static final String GET_HIGHLIGHTS_WHERE_ISSUE_ID_SQL = "SELECT * FROM highlight WHERE issue_id=?;";
    /**
     * The placeholder order is referenceId first, then issue_id. getHighlights(issueId,
     * referenceId) passes its arguments swapped so they match.
     */
    private static final String GET_HIGHLIGHTS_WHERE_REFERENCE_ID_AND_ISSUE_ID_SQL = "SELECT * FROM highlight WHERE referenceId=? AND issue_id=?;";
    private static final String GET_ALL_PATHS_SQL = "SELECT * FROM path;";
    private static final String GET_ALL_NOTES_SQL = "SELECT * FROM note";
    /**
     * DISTINCT returns one row per issue and app pair, however many notes that issue holds.
     */
    private static final String GET_ANNOTATED_ISSUES_SQL = "SELECT DISTINCT issue_id,app_id FROM note;";
    private static final String GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_SQL = "SELECT * FROM note WHERE issue_id=?;";
    private static final String GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_AND_TYPE_SQL = "SELECT * FROM note WHERE issue_id=? AND type=?;";
    /**
     * An issue counts as highlighted when it has rows in the path table. The highlight table is
     * not consulted here.
     */
    private static final String GET_HIGHLIGHTED_ISSUES_SQL = "SELECT DISTINCT issue_id,app_id FROM path;";
    /**
     * Sorted by page_id so that all paths of a page arrive together, as the page grouping in
     * getPathsForIssue requires.
     */
    private static final String GET_PATHS_WHERE_ISSUE_ID_SQL = "SELECT * FROM path WHERE issue_id=? ORDER BY page_id;";
    private static final String GET_PATHS_WHERE_ISSUE_ID_AND_PAGE_ID_SQL = "SELECT * FROM path WHERE issue_id=? AND page_id=?;";
    private static final String GET_PATHS_WHERE_ID_SQL = "SELECT * FROM path WHERE id=?;";
    /**
     * SQLite allows bare columns with GROUP BY, so each page that has paths yields exactly one
     * row, with SQLite choosing which of that page's paths supplies it.
     */
    private static final String GET_ONE_PATH_FOR_EVERY_PAGE_SQL = "SELECT * FROM path WHERE issue_id=? GROUP BY page_id ORDER BY page_id;";
    private static final String GET_ALL_LOCAL_ISSUE_PROPERTIES = "SELECT * FROM issue_local_properties;";
    private static final String GET_LOCAL_ISSUE_PROPERTIES = "SELECT * FROM issue_local_properties WHERE issue_id=?;";
    /**
     * Bare conditions like this one are where clauses for delete and update, which take the
     * condition without the WHERE keyword.
     */
    private static final String LOCAL_ISSUE_PROPERTIES_WHERE_ISSUE_ID = "issue_id=?;";
    private static final String GET_ALL_SCREEN_CAPTURES_SQL = "SELECT * FROM screencapture";
    private static final String SCREEN_CAPTURE_WHERE_ID_SQL = "id=?;";
    /**
     * Matches on issue_id and obj_id. deleteScreenCaptures passes its page id as the obj_id value.
     */
    private static final String SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL = "issue_id=? AND obj_id=?;";
    /**
     * Built from the fragment above, so the lookup by id and the update and delete by id share one
     * condition.
     */
    private static final String GET_SCREEN_CAPTURE_WHERE_ID_SQL = "SELECT * FROM screencapture WHERE " + SCREEN_CAPTURE_WHERE_ID_SQL;
    private static final String DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL = "page_id=? AND area_id=?;";
    /**
     * Shares its page and area condition with deleteDigitest, so a read and a delete with the same
     * ids address the same rows.
     */
    private static final String GET_DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL = "SELECT * FROM digitest WHERE " + DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL;
    private static final String GET_ALL_DIGITESTS_SQL = "SELECT * FROM digitest";
    /**
     * Narrows the page and area match by issue_id. deleteDigitests passes the three values in this
     * order.
     */
    private static final String DIGITEST_WHERE_ISSUE_ID_SQL = "issue_id=? AND page_id=? AND area_id=?;";
    private static final String DIGITEST_WHERE_ID_SQL = "id=?;";
    private static final String IS_PAGE_BINDED_SQL = "SELECT * FROM binded_page WHERE id=?;";
    private static final String IS_ARTICLE_BINDED_SQL = "SELECT * FROM binded_article WHERE id=?;";
    /**
     * Also reused inside GET_AUTHORIZATION_WHERE_SKU_SQL as its condition on sku.
     */
    private static final String UPDATE_PURCHASE_AUTHORIZATION_WHERE_SQL = "sku=?;";
    /**
     * deletePurchaseAuthorizations applies this one condition to both purchase_authorization and
     * purchase_auth_id, so both tables need an auth_id column.
     */
    private static final String AUTHORIZATIONS_WHERE_ID_SQL = "auth_id=?;";
    private static final String GET_AUTHORIZATION_WHERE_SKU_SQL = "SELECT * FROM purchase_authorization WHERE " + UPDATE_PURCHASE_AUTHORIZATION_WHERE_SQL;
    private static final String GET_ALL_AUTHORIZATIONS_IDS_SQL = "SELECT * FROM purchase_auth_id;";
    private static final String GET_ALL_AUTHORIZATIONS_SQL = "SELECT * FROM purchase_authorization;";
    private static final String GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL = "SELECT * FROM binded_article WHERE issue_id=?;";
    private static final String GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL = "SELECT * FROM binded_page WHERE issue_id=?;";
    /**
     * UNION merges the issue and app pairs from bound articles and bound pages and drops
     * duplicates, so an issue with both bound pages and bound articles appears once.
     */
    private static final String GET_BINDED_ISSUES_SQL = "SELECT * FROM (" +
            "SELECT issue_id, app_id from binded_article UNION " +
            "SELECT issue_id, app_id from binded_page);";
    /**
     * DISTINCT returns one row per bookmarked issue and app pair.
     */
    private static final String GET_BOOKMARKED_ISSUES_SQL = "SELECT DISTINCT issue_id, app_id FROM bookmark_obj;";
    private static final String GET_ALL_BOOKMARKS_SQL = "SELECT * FROM bookmark_obj;";
    private static final String GET_BOOKMARK_WHERE_ID_SQL = "SELECT * FROM bookmark_obj WHERE id=?;";
    private static final String GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL = "SELECT * FROM bookmark_obj WHERE issue_id=? AND type=?;";
    private static final String GET_BOOKMARKS_WHERE_ISSUE_ID_AND_OBJECT_ID_AND_TYPE_SQL = "SELECT * FROM bookmark_obj WHERE issue_id=? AND obj_id=? AND type=?;";

    private static final String BOOKMARK_WHERE_ID_SQL = "id=?;";
    private static final String HIGHLIGHT_WHERE_REFERENCE_ID_AND_ISSUE_ID_SQL = "referenceId=? AND issue_id=?;";

    /**
     * Selects one object's bookmark of one type within an issue. The arguments go in the order
     * issue, object, type.
     */
    private static final String BOOKMARK_WHERE_OBJ_ID_AND_TYPE_SQL = "issue_id=? AND obj_id=? AND type=?;";
    private static final String BOOKMARK_WHERE_TYPE_SQL = "issue_id=? AND type=?;";

    /**
     * The argument order is issue_id, obj_id, type, which is how deleteNotes supplies them.
     */
    private static final String NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL = "issue_id=? AND obj_id=? AND type=?;";
    private static final String NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL = "issue_id=? AND display_mode=? ORDER BY obj_id,timestamp DESC;";
    private static final String NOTE_WHERE_ID_SQL = "id=?;";

    /**
     * Matches every bookmark of one issue, whatever its type or object.
     */
    private static final String DELETE_ALL_BOOKMARKS_WHERE_SQL = "issue_id=?;";
    private static final String DELETE_NOTE_WHERE_ISSUE_ID_SQL = "issue_id=?;";
    private static final String DELETE_BINDED_PAGE_WHERE_SQL = "id=?;";
    private static final String DELETE_BINDED_ARTICLE_WHERE_SQL = "id=?;";
    private static final String HIGHLIGHT_WHERE_ID_SQL = "id=?;";
    private static final String HIGHLIGHT_WHERE_ISSUE_ID_SQL = "issue_id=?;";
    /**
     * The type value is the text from HighlightType.getValue(), compared together with the
     * reference id.
     */
    private static final String HIGHLIGHT_WHERE_TYPE_AND_REFERENCE_ID_SQL = "type=? AND referenceId=?;";
    /**
     * The type value is the text from HighlightType.getValue(), paired here with the issue instead
     * of a reference.
     */
    private static final String HIGHLIGHT_WHERE_TYPE_AND_ISSUE_ID_SQL = "type=? AND issue_id=?;";
    private static final String DELETE_SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL = "issue_id=?;";
    private static final String DELETE_DIGITEST_WHERE_ISSUE_ID_SQL = "issue_id=?;";
    private static final String DELETE_PATH_WHERE_SQL = "id=?;";
    private static final String DELETE_PATH_WHERE_ISSUE_ID_SQL = "issue_id=? ;";
    /**
     * Limits a path delete to a single page of a single issue.
     */
    private static final String DELETE_PATH_WHERE_ISSUE_ID_AND_PAGE_ID_SQL = "issue_id=? AND page_id=? ;";

    /**
     * Private, so instances come only from getInstance.
     */
    private ApplicationUtilsDataSource() {
        // Empty constructor
    }

    /**
     * Static synchronized locks the class, so two threads making the first call at the same time
     * cannot create two instances. Every later call returns the same object.
     */
    public static synchronized ApplicationUtilsDataSource getInstance() {
        if (mInstance == null) mInstance = new ApplicationUtilsDataSource();
        return mInstance;
    }

    /**
     * issueId must be a String, because of the cast; the other methods only pass ids through
     * String.valueOf. Returns true only when the row id from insert equals page.getId(), so
     * success requires the page id to become the row id. Any other returned value counts as
     * failure.
     */
    @Override
    public boolean savePage(Object issueId, IPage page) {
        synchronized (getInstance()) {
            long rowId = insert("binded_page", ApplicationUtilsDBHelper.TableBindedPage.getContentValues(page, (String)issueId));
            return (page.getId().longValue() == rowId);
        }
    }

    /**
     * Deletes by page id alone, without the issue. Returns true when at least one row was removed,
     * so a page that was never bound gives false.
     */
    @Override
    public boolean deletePage(IPage page) {
        synchronized (getInstance()) {
            return delete("binded_page", DELETE_BINDED_PAGE_WHERE_SQL, new String[]{
                    String.valueOf(page.getId())
            }) > 0;
        }
    }

    /**
     * Mirrors savePage for articles: issueId must be a String for the cast, and success means the
     * inserted row id equals the article id.
     */
    @Override
    public boolean saveArticle(Object issueId, IArticle article) {
        synchronized (getInstance()) {
            long rowId = insert("binded_article", ApplicationUtilsDBHelper.TableBindedArticle.getContentValues(article, (String)issueId));
            return (article.getId().longValue() == rowId);
        }
    }

    /**
     * Removes the bound-article row with the article's id. Returns true only when a row actually
     * went.
     */
    @Override
    public boolean deleteArticle(IArticle article) {
        synchronized (getInstance()) {
            return delete("binded_article", DELETE_BINDED_ARTICLE_WHERE_SQL,
                    new String[]{
                            String.valueOf(article.getId())
                    }) > 0;
        }
    }

    /**
     * A cursor that has rows gives true. An empty result and a read error both give false, so
     * callers cannot tell "not bound" from "could not read".
     */
    @Override
    public boolean isPageBinded(Object pageId) {
        synchronized (getInstance()) {
            return readFromDB(IS_PAGE_BINDED_SQL, new String[]{String.valueOf(pageId)},
                    new OnCursorEvent<Boolean>() {
                        @Override
                        public Boolean onCursorReady(Cursor c) {
                            return c.getCount() > 0;
                        }

                        @Override
                        public Boolean onCursorError() {
                            return Boolean.FALSE;
                        }

                        @Override
                        public Boolean onCursorEmpty() {
                            return Boolean.FALSE;
                        }
                    }
            ).booleanValue();
        }
    }

    /**
     * Same check as isPageBinded, against binded_article. Empty and failed reads both return
     * false.
     */
    @Override
    public boolean isArticleBinded(Object articleId) {
        synchronized (getInstance()) {
            return readFromDB(IS_ARTICLE_BINDED_SQL, new String[]{String.valueOf(articleId)},
                    new OnCursorEvent<Boolean>() {
                        @Override
                        public Boolean onCursorReady(Cursor c) {
                            return c.getCount() > 0;
                        }

                        @Override
                        public Boolean onCursorError() {
                            return Boolean.FALSE;
                        }

                        @Override
                        public Boolean onCursorEmpty() {
                            return Boolean.FALSE;
                        }
                    }
            ).booleanValue();
        }
    }

    /**
     * Writes the bookmark using its own id and synch id and returns insert's result unchanged.
     * Nothing here checks for a failed write.
     */
    @Override
    public long addBookmark(IBookmark bookmark) {
        synchronized (getInstance()) {
            return insert("bookmark_obj", ApplicationUtilsDBHelper.TableBookmark.getContentValues(bookmark, bookmark.getId(), bookmark.getSynchId()));
        }
    }

    /**
     * Finds the bookmark of one object of one type within an issue. An empty or failed read gives
     * null.
     */
    @Override
    public IBookmark getBookmarkForObjectId(Object issueId, Object objectId, String type) {
        synchronized (getInstance()) {
            return readFromDB(GET_BOOKMARKS_WHERE_ISSUE_ID_AND_OBJECT_ID_AND_TYPE_SQL,
                    new String[]{
                            String.valueOf(issueId),
                            String.valueOf(objectId),
                            type
                    },
                    new OnCursorEvent<IBookmark>() {
                        @Override
                        public IBookmark onCursorReady(Cursor c) {
                            IBookmark bookmark = null;
                            // The loop reads the current row before calling moveToNext, so it
                            // needs the cursor to be on the first row already when onCursorReady
                            // runs; every reader below follows this pattern. Each row overwrites
                            // the result, so when several rows match, the last one wins. A row
                            // that fails to wrap is printed and leaves the earlier value in place.
                            do {
                                try {
                                    bookmark = new BookmarkWrapper(ApplicationUtilsDBHelper.TableBookmark.wrap(c));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return bookmark;
                        }

                        @Override
                        public IBookmark onCursorError() {
                            return null;
                        }

                        @Override
                        public IBookmark onCursorEmpty() {
                            return null;
                        }
                    }
            );
        }
    }

    /**
     * Looks up one bookmark by its primary id and uses the same last-row-wins loop as
     * getBookmarkForObjectId. Returns null when nothing matches or the read fails.
     */
    @Override
    public IBookmark getBookmark(int bookmarkId) {
        synchronized (getInstance()) {
            return readFromDB(GET_BOOKMARK_WHERE_ID_SQL, new String[]{String.valueOf(bookmarkId)},
                    new OnCursorEvent<IBookmark>() {
                        @Override
                        public IBookmark onCursorReady(Cursor c) {
                            IBookmark bookmark = null;
                            do {
                                try {
                                    bookmark = new BookmarkWrapper(ApplicationUtilsDBHelper.TableBookmark.wrap(c));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return bookmark;
                        }

                        @Override
                        public IBookmark onCursorError() {
                            return null;
                        }

                        @Override
                        public IBookmark onCursorEmpty() {
                            return null;
                        }
                    }
            );
        }
    }

    /**
     * Removes all bookmarks of the issue regardless of type. Returns false when the issue had
     * none, even though nothing went wrong.
     */
    @Override
    public boolean deleteAllBookmarks(Object issueId) {
        synchronized (getInstance()) {
            return delete("bookmark_obj", DELETE_ALL_BOOKMARKS_WHERE_SQL,
                    new String[]{String.valueOf(issueId)}) > 0;
        }
    }

    /**
     * Deletes a single bookmark by row id. Returns true when a row was removed.
     */
    @Override
    public boolean deleteBookmark(int bookmarkId) {
        synchronized (getInstance()) {
            return delete("bookmark_obj", BOOKMARK_WHERE_ID_SQL,
                    new String[]{String.valueOf(bookmarkId)}) > 0;
        }
    }

    /**
     * Deletes by issue, object and type rather than by row id, which suits callers that only know
     * what was bookmarked.
     */
    @Override
    public boolean deleteBookmark(Object issueId, Object objectId, String type) {
        synchronized (getInstance()) {
            return delete("bookmark_obj", BOOKMARK_WHERE_OBJ_ID_AND_TYPE_SQL,
                    new String[]{String.valueOf(issueId), String.valueOf(objectId), type}) > 0;
        }
    }

    /**
     * Returns the bookmarks of one type in an issue, keyed by object id. The result is never null:
     * empty and failed reads give an empty map.
     */
    @Override
    public Map<Long, IBookmark> getBookmarks(Object issueId, String type) {
        synchronized (getInstance()) {
            return readFromDB(GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL,
                    new String[]{
                            String.valueOf(issueId),
                            type
                    },
                    new OnCursorEvent<Map<Long, IBookmark>>() {
                        @Override
                        public Map<Long, IBookmark> onCursorReady(Cursor c) {
                            Map<Long, IBookmark> bookmarks = new HashMap<>();
                            do {
                                try {
                                    IBookmark bookmark = new BookmarkWrapper(ApplicationUtilsDBHelper.TableBookmark.wrap(c));
                                    // HashMap.put replaces any earlier bookmark for the same
                                    // object, so with duplicate rows the later one is kept.
                                    // Example: two rows for object 42 leave one entry, from the
                                    // second row.
                                    bookmarks.put(bookmark.getObjectId(), bookmark);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return bookmarks;
                        }

                        @Override
                        public Map<Long, IBookmark> onCursorError() {
                            return new HashMap<>();
                        }

                        @Override
                        public Map<Long, IBookmark> onCursorEmpty() {
                            return new HashMap<>();
                        }
                    }
            );
        }
    }

    /**
     * Returns every row of bookmark_obj across all issues and types, in cursor order. Rows that
     * fail to wrap are skipped instead of aborting the list.
     */
    @Override
    public List<IBookmark> getAllBookmarks() {
        synchronized (getInstance()) {
            return readFromDB(GET_ALL_BOOKMARKS_SQL, new String[]{},
                    new OnCursorEvent<List<IBookmark>>() {
                        @Override
                        public List<IBookmark> onCursorReady(Cursor c) {
                            List<IBookmark> bookmarks = new ArrayList<>();
                            do {
                                try {
                                    bookmarks.add(new BookmarkWrapper(ApplicationUtilsDBHelper.TableBookmark.wrap(c)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return bookmarks;
                        }

                        @Override
                        public List<IBookmark> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<IBookmark> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    }
            );
        }
    }

    /**
     * Takes the issue's bookmarks of type "page" and turns each obj_id into a page object through
     * IssueDataSource.getPage. The list follows cursor order.
     */
    @Override
    public List<IPage> getBookmarkedPages(Object issueId) {
        synchronized (getInstance()) {
            return readFromDB(
                    GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL,
                    new String[]{String.valueOf(issueId), "page"},
                    new OnCursorEvent<List<IPage>>() {
                        @Override
                        public List<IPage> onCursorReady(Cursor c) {
                            IssueDataSource issueDS = IssueDataSource.getInstance();
                            List<IPage> pages = new ArrayList<>();
                            do {
                                try {
                                    // The obj_id is read as a long and boxed for getPage. An
                                    // exception in either call skips only that bookmark.
                                    long pageId = c.getLong(c.getColumnIndex("obj_id"));
                                    IPage page = issueDS.getPage(issueId, Long.valueOf(pageId));
                                    pages.add(page);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return pages;
                        }

                        @Override
                        public List<IPage> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<IPage> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    }
            );
        }
    }

    /**
     * Rewrites the whole row whose id equals bookmark.getId() and returns the updated-row count,
     * which is 0 when no row has that id.
     */
    @Override
    public int updateBookmark(IBookmark bookmark) {
        synchronized (getInstance()) {
            return update("bookmark_obj", ApplicationUtilsDBHelper.TableBookmark.getContentValues(bookmark, bookmark.getId(), bookmark.getSynchId()), BOOKMARK_WHERE_ID_SQL, new String[]{String.valueOf(bookmark.getId())});
        }
    }

    /**
     * Builds a map from bound page id to true for one issue. Pages that are not bound are absent
     * instead of mapped to false, so a lookup for them returns null.
     */
    @Override
    public Map<Long, Boolean> arePagesBinded(Object issueId) {
        synchronized (getInstance()) {
            return readFromDB(GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL,
                    new String[]{
                            String.valueOf(issueId)
                    },
                    new OnCursorEvent<Map<Long, Boolean>>() {
                        @Override
                        public Map<Long, Boolean> onCursorReady(Cursor c) {
                            Map<Long, Boolean> pages = new HashMap<>();
                            do {
                                try {
                                    // Duplicate ids collapse into one key, because each put stores
                                    // the same true value.
                                    pages.put(c.getLong(c.getColumnIndex("id")), true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return pages;
                        }

                        @Override
                        public Map<Long, Boolean> onCursorError() {
                            return new HashMap<>();
                        }

                        @Override
                        public Map<Long, Boolean> onCursorEmpty() {
                            return new HashMap<>();
                        }
                    }
            );
        }
    }

    /**
     * Same as arePagesBinded, reading binded_article. Unbound articles are absent from the map
     * rather than false.
     */
    @Override
    public Map<Long, Boolean> areArticlesBinded(Object issueId) {
        synchronized (getInstance()) {
            return readFromDB(GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL,
                    new String[]{
                            String.valueOf(issueId)
                    },
                    new OnCursorEvent<Map<Long, Boolean>>() {
                        @Override
                        public Map<Long, Boolean> onCursorReady(Cursor c) {
                            Map<Long, Boolean> articles = new HashMap<>();
                            do {
                                try {
                                    articles.put(c.getLong(c.getColumnIndex("id")), true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return articles;
                        }

                        @Override
                        public Map<Long, Boolean> onCursorError() {
                            return new HashMap<>();
                        }

                        @Override
                        public Map<Long, Boolean> onCursorEmpty() {
                            return new HashMap<>();
                        }
                    }
            );
        }
    }

    /**
     * Replaces the stored authorizations for every id in the map. First, old rows in both tables
     * are removed for each key. Then each id goes into purchase_auth_id over one writable handle.
     * Last, all (sku, auth id) pairs are written to purchase_authorization in one
     * insertOrReplaceMultiple call. Authorization ids not present in the map keep their rows.
     */
    @Override
    public void savePurchaseAuthorizations(Map<String, ReceiptResponse> purchaseResponse) {
        synchronized (getInstance()) {
            if (purchaseResponse != null) {
                XRLog.d("savePurchaseAuthorizations: " + purchaseResponse);
                ArrayList<ArrayList<String>> purchaseValues = new ArrayList<>();
                // Deleting first removes SKUs that an authorization no longer lists, which an
                // insert-or-replace on the new rows alone would leave behind. This call re-enters
                // the instance lock, which Java monitors allow.
                for (String purchaseAuthId : purchaseResponse.keySet()) {
                    deletePurchaseAuthorizations(purchaseAuthId);
                }

                // One writable handle serves all the id inserts and is closed before the bulk
                // write, which goes through its own helper call.
                SQLiteDatabase db = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
                for (String purchaseAuthId : purchaseResponse.keySet()) {
                    for (String sku : purchaseResponse.get(purchaseAuthId).getSkus()) {
                        // Each inner list holds the sku first and the auth id second. Example:
                        // {"A": skus [s1, s2]} produces [[s1, A], [s2, A]] plus one
                        // purchase_auth_id row for A.
                        ArrayList<String> tempList = new ArrayList<>();
                        tempList.add(sku);
                        tempList.add(purchaseAuthId);
                        purchaseValues.add(tempList);
                    }
                    insert(db, "purchase_auth_id", ApplicationUtilsDBHelper.TablePurchaseAuthId.getContentValues(purchaseAuthId));
                }
                db.close();
                // Skips the bulk write when no SKU was collected, for example when every response
                // has an empty SKU list. The id rows are still written.
                if (purchaseValues.size() != 0) {
                    insertOrReplaceMultiple("purchase_authorization", purchaseValues);
                }
            } else {
                XRLog.e("savePurchaseAuthorizations failed: purchaseResponse is null");
            }
        }
    }

    /**
     * Returns the total number of rows removed from both tables. Example: an id with three SKUs
     * gives 3 + 1 = 4, and an unknown id gives 0.
     */
    @Override
    public int deletePurchaseAuthorizations(String purchaseAuthId) {
        synchronized (getInstance()) {
            return delete("purchase_authorization", AUTHORIZATIONS_WHERE_ID_SQL, new String[]{purchaseAuthId})
                    + delete("purchase_auth_id", AUTHORIZATIONS_WHERE_ID_SQL, new String[]{purchaseAuthId});
        }
    }

    /**
     * Reads only the current, first row (there is no loop), so when a sku appears under several
     * authorizations, the first row returned decides. Returns null when there is no row, the read
     * fails, or the column read throws.
     */
    @Override
    public String getAuthorizationId(String sku) {
        synchronized (getInstance()) {
            return readFromDB(GET_AUTHORIZATION_WHERE_SKU_SQL,
                    new String[]{sku},
                    new OnCursorEvent<String>() {
                        @Override
                        public String onCursorReady(Cursor c) {
                            String authId = null;
                            try {
                                authId = c.getString(c.getColumnIndex("auth_id"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return authId;
                        }

                        @Override
                        public String onCursorError() {
                            return null;
                        }

                        @Override
                        public String onCursorEmpty() {
                            return null;
                        }
                    });
        }
    }

    /**
     * Maps each sku to its auth id over all rows. If one sku is stored under two auth ids, the
     * later row's id is kept. Passes null as the arguments because the query has no placeholders.
     */
    @Override
    public Map<String, String> getAllAuthorizations() {
        synchronized (getInstance()) {
            return readFromDB(GET_ALL_AUTHORIZATIONS_SQL, null,
                    new OnCursorEvent<Map<String, String>>() {
                        @Override
                        public Map<String, String> onCursorReady(Cursor c) {
                            Map<String, String> authorisations = new HashMap<>();
                            do {
                                try {
                                    String authId = c.getString(c.getColumnIndex("auth_id"));
                                    authorisations.put(c.getString(c.getColumnIndex("sku")), authId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return authorisations;
                        }

                        @Override
                        public Map<String, String> onCursorError() {
                            return new HashMap<>();
                        }

                        @Override
                        public Map<String, String> onCursorEmpty() {
                            return new HashMap<>();
                        }
                    });
        }
    }

    /**
     * Lists the auth_id of every purchase_auth_id row in cursor order. An empty table gives an
     * empty list, not null.
     */
    @Override
    public List<String> getAllAuthorizationsIds() {
        synchronized (getInstance()) {
            return readFromDB(GET_ALL_AUTHORIZATIONS_IDS_SQL, null,
                    new OnCursorEvent<List<String>>() {
                        @Override
                        public List<String> onCursorReady(Cursor c) {
                            List<String> authorisations = new ArrayList<>();
                            do {
                                try {
                                    authorisations.add(c.getString(c.getColumnIndex("auth_id")));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return authorisations;
                        }

                        @Override
                        public List<String> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<String> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    });
        }
    }

    /**
     * Collects the bound page ids from the cursor, then filters the issue's full page list from
     * IssueDataSource by them. The result therefore follows the issue's page order, and a stored
     * id with no matching page is dropped.
     */
    @Override
    public List<IPage> getBindedPages(Object issueId) {
        synchronized (getInstance()) {
            return readFromDB(GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)},
                    new OnCursorEvent<List<IPage>>() {
                        @Override
                        public List<IPage> onCursorReady(Cursor c) {
                            // The full page list is fetched while this class's lock is held and
                            // before the cursor rows are read.
                            List<IPage> pages = IssueDataSource.getInstance().getPages(issueId);

                            List<Long> bindedPageIds = new ArrayList<>();
                            do {
                                try {
                                    bindedPageIds.add(c.getLong(c.getColumnIndex("id")));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());

                            List<IPage> bindedPages = new ArrayList<>();
                            for (IPage page : pages) {
                                // List.contains uses equals, so page.getId() has to be a Long to
                                // match the boxed longs read from the cursor. The check is a
                                // linear scan, so the cost grows with the number of pages times
                                // the number of bound ids.
                                if (bindedPageIds.contains(page.getId())) {
                                    bindedPages.add(page);
                                }
                            }
                            return bindedPages;
                        }

                        @Override
                        public List<IPage> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<IPage> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    });
        }
    }

    /**
     * Same two-step filter as getBindedPages, applied to the issue's articles. The result keeps
     * the article order from IssueDataSource.
     */
    @Override
    public List<IArticle> getBindedArticles(Object issueId) {
        synchronized (getInstance()) {
            return readFromDB(GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)},
                    new OnCursorEvent<List<IArticle>>() {
                        @Override
                        public List<IArticle> onCursorReady(Cursor c) {
                            List<IArticle> articles = IssueDataSource.getInstance().getArticles(issueId);

                            List<Long> bindedArticleIds = new ArrayList<>();
                            do {
                                try {
                                    bindedArticleIds.add(c.getLong(c.getColumnIndex("id")));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());

                            List<IArticle> bindedArticles = new ArrayList<>();
                            for (IArticle article : articles) {
                                // article.getId() has to be a Long for the equals inside contains
                                // to match the longs read from the cursor.
                                if (bindedArticleIds.contains(article.getId())) {
                                    bindedArticles.add(article);
                                }
                            }
                            return bindedArticles;
                        }

                        @Override
                        public List<IArticle> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<IArticle> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    });
        }
    }

    /**
     * Works in two phases. It first copies every (issue_id, app_id) pair off the cursor, then asks
     * CatalogDataSource for each issue, passing the app id first and the issue id second. Issues
     * the catalog returns as null are left out.
     */
    @Override
    public List<ICatalogItem> getBindedIssues() {
        synchronized (getInstance()) {
            return readFromDB(GET_BINDED_ISSUES_SQL, new String[]{},
                    new OnCursorEvent<List<ICatalogItem>>() {
                        @Override
                        public List<ICatalogItem> onCursorReady(Cursor c) {
                            List<Pair<Long, String>> issuePairList = new ArrayList<>();
                            do {
                                try {
                                    issuePairList.add(new Pair<>(c.getLong(c.getColumnIndex("issue_id")), c.getString(c.getColumnIndex("app_id"))));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());

                            List<ICatalogItem> bindedIssues = new ArrayList<>();
                            ICatalogDataSource catalogDS = CatalogDataSource.getInstance();
                            for (Pair<Long, String> p : issuePairList) {
                                ICatalogItem issue = catalogDS.getIssue(p.second, p.first);
                                if (issue != null) bindedIssues.add(issue);
                            }
                            return bindedIssues;
                        }

                        @Override
                        public List<ICatalogItem> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<ICatalogItem> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    });
        }
    }

    /**
     * Same two-phase lookup as getBindedIssues, over the distinct issues in bookmark_obj. Issues
     * the catalog does not return are omitted.
     */
    @Override
    public List<ICatalogItem> getBookmarkedIssues() {
        synchronized (getInstance()) {
            return readFromDB(GET_BOOKMARKED_ISSUES_SQL, new String[]{},
                    new OnCursorEvent<List<ICatalogItem>>() {
                        @Override
                        public List<ICatalogItem> onCursorReady(Cursor c) {
                            List<Pair<Long, String>> issuePairList = new ArrayList<>();
                            do {
                                try {
                                    int issueColIdx = c.getColumnIndex("issue_id");
                                    issuePairList.add(new Pair<>(c.getLong(c.getColumnIndex("issue_id")), c.getString(c.getColumnIndex("app_id"))));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());

                            List<ICatalogItem> bindedIssues = new ArrayList<>();
                            ICatalogDataSource catalogDS = CatalogDataSource.getInstance();
                            for (Pair<Long, String> p : issuePairList) {
                                ICatalogItem issue = catalogDS.getIssue(p.second, p.first);
                                if (issue != null) bindedIssues.add(issue);
                            }
                            return bindedIssues;
                        }

                        @Override
                        public List<ICatalogItem> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<ICatalogItem> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    });
        }
    }

    /**
     * insert returns a long row id, narrowed here to int, so ids beyond the int range would not
     * come back intact. The path's own id is also passed to the helper as an int.
     */
    @Override
    public int addPath(final IPath path) {
        synchronized (getInstance()) {
            return (int) insert("path", ApplicationUtilsDBHelper.TablePath.getContentValues(path, path.getId().intValue(), path.getSynchId()));
        }
    }

    /**
     * Deletes the path with this id. Returns true when a row was removed.
     */
    @Override
    public boolean deletePath(IPath path) {
        synchronized (getInstance()) {
            return delete("path", DELETE_PATH_WHERE_SQL,
                    new String[]{String.valueOf(path.getId())}) > 0;
        }
    }

    /**
     * Removes every path of one page in one issue, for example to clear a page's drawings in a
     * single step.
     */
    @Override
    public boolean deletePaths(Object issueId, Object pageId) {
        synchronized (getInstance()) {
            return delete("path", DELETE_PATH_WHERE_ISSUE_ID_AND_PAGE_ID_SQL,
                    new String[]{String.valueOf(issueId), String.valueOf(pageId)}) > 0;
        }
    }

    /**
     * Removes all paths of the issue across all of its pages.
     */
    @Override
    public boolean deleteAllPaths(Object issueId) {
        synchronized (getInstance()) {
            return delete("path", DELETE_PATH_WHERE_ISSUE_ID_SQL,
                    new String[]{String.valueOf(issueId)}) > 0;
        }
    }

    /**
     * Returns the paths of one page in one issue. The query has no ORDER BY, so the list follows
     * the database's row order. The result is never null.
     */
    @Override
    public List<IPath> getPaths(Object issueId, Object pageId) {
        synchronized (getInstance()) {
            return readFromDB(GET_PATHS_WHERE_ISSUE_ID_AND_PAGE_ID_SQL,
                    new String[]{
                            String.valueOf(issueId), String.valueOf(pageId)
                    }, new OnCursorEvent<List<IPath>>() {
                        @Override
                        public List<IPath> onCursorReady(Cursor c) {
                            List<IPath> paths = new ArrayList<>();
                            do {
                                try {
                                    paths.add(new PathWrapper(ApplicationUtilsDBHelper.TablePath.wrap(c)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return paths;
                        }

                        @Override
                        public List<IPath> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<IPath> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    });
        }
    }

    /**
     * Collects every matching row but returns only the first, and gives null when nothing matched
     * or every row failed to wrap.
     */
    @Override
    public IPath getPathForId(Object pathId) {
        synchronized (getInstance()) {
            return readFromDB(GET_PATHS_WHERE_ID_SQL, new String[]{String.valueOf(pathId)},
                    new OnCursorEvent<IPath>() {
                        @Override
                        public IPath onCursorReady(Cursor c) {
                            List<IPath> paths = new ArrayList<>();
                            do {
                                try {
                                    paths.add(new PathWrapper(ApplicationUtilsDBHelper.TablePath.wrap(c)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());

                            if (paths.size() > 0)
                                return paths.get(0);
                            else
                                return null;
                        }

                        @Override
                        public IPath onCursorEmpty() {
                            return null;
                        }

                        @Override
                        public IPath onCursorError() {
                            return null;
                        }
                    }
            );
        }
    }


    /**
     * Returns every stored path of every issue. An empty table or a failed read gives an empty
     * list.
     */
    @Override
    public List<IPath> getAllPaths() {
        synchronized (getInstance()) {
            return readFromDB(GET_ALL_PATHS_SQL, new String[0],
                    new OnCursorEvent<List<IPath>>() {
                        @Override
                        public List<IPath> onCursorReady(Cursor c) {
                            List<IPath> paths = new ArrayList<>();
                            do {
                                try {
                                    paths.add(new PathWrapper(ApplicationUtilsDBHelper.TablePath.wrap(c)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return paths;
                        }

                        @Override
                        public List<IPath> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<IPath> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    });
        }
    }

    /**
     * Groups an issue's paths into a map from page id to that page's paths, relying on the ORDER
     * BY page_id in the query.
     */
    @Override
    public Map<Long, List<IPath>> getPathsForIssue(Object issueId) {
        synchronized (getInstance()) {
            return readFromDB(GET_PATHS_WHERE_ISSUE_ID_SQL,
                    new String[]{
                            String.valueOf(issueId)
                    }, new OnCursorEvent<Map<Long, List<IPath>>>() {
                        @Override
                        public Map<Long, List<IPath>> onCursorReady(Cursor c) {
                            Map<Long, List<IPath>> pathMap = new HashMap<>();
                            List<IPath> paths = null;
                            // -1 only marks that no page has been seen yet. Because paths stays
                            // null until the first row, the first page change stores nothing under
                            // it.
                            long pageId = -1;
                            do {
                                // The page_id read sits outside the try, so an exception here is
                                // not caught by the row-level catch and escapes the whole
                                // callback.
                                long newPageId = c.getLong(c.getColumnIndex("page_id"));
                                // A new page id closes the previous page's list. Example: page ids
                                // 3, 3, 8 produce {3: [a, b], 8: [c]}. If page 3 reappeared after
                                // 8, its new list would replace the earlier one, which is why the
                                // rows must arrive sorted.
                                if (newPageId != pageId) {
                                    if (paths != null) {
                                        pathMap.put(pageId, paths);
                                    }
                                    paths = new ArrayList<>();
                                    pageId = newPageId;
                                }
                                try {
                                    paths.add(new PathWrapper(ApplicationUtilsDBHelper.TablePath.wrap(c)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            // Stores the last page's list, which no later page change would flush.
                            if (paths != null) {
                                pathMap.put(pageId, paths);
                            }
                            return pathMap;
                        }

                        @Override
                        public Map<Long, List<IPath>> onCursorError() {
                            return new HashMap<>();
                        }

                        @Override
                        public Map<Long, List<IPath>> onCursorEmpty() {
                            return new HashMap<>();
                        }
                    }
            );
        }
    }

    /**
     * Returns one PathWrapper per page of the issue that has paths, sorted by page id and exposed
     * through IHighlightedItem. Which path stands for a page is SQLite's choice within the GROUP
     * BY.
     */
    @Override
    public List<IHighlightedItem> getHighlightedItems(Long issueId) {
        synchronized (getInstance()) {
            return readFromDB(GET_ONE_PATH_FOR_EVERY_PAGE_SQL,
                    new String[]{
                            String.valueOf(issueId)
                    }, new OnCursorEvent<List<IHighlightedItem>>() {
                        @Override
                        public List<IHighlightedItem> onCursorReady(Cursor c) {
                            List<IHighlightedItem> path = new ArrayList<>();
                            do {
                                try {
                                    path.add(new PathWrapper(ApplicationUtilsDBHelper.TablePath.wrap(c)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return path;
                        }

                        @Override
                        public List<IHighlightedItem> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<IHighlightedItem> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    });
        }
    }

    /**
     * Wraps every matching row but returns only the first. Returns null for an unknown id or a
     * failed read.
     */
    @Override
    public INote getNote(Object noteId) {
        synchronized (getInstance()) {
            return readFromDB(GET_NOTE_WHERE_ID_SQL, new String[]{String.valueOf(noteId)},
                    new OnCursorEvent<INote>() {
                        @Override
                        public INote onCursorReady(Cursor c) {
                            List<INote> notes = new ArrayList<>();
                            do {
                                try {
                                    notes.add(new NoteWrapper(ApplicationUtilsDBHelper.TableNote.wrap(c)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            if (notes.size() > 0) {
                                return notes.get(0);
                            } else {
                                return null;
                            }
                        }

                        @Override
                        public INote onCursorEmpty() {
                            return null;
                        }

                        @Override
                        public INote onCursorError() {
                            return null;
                        }
                    }
            );
        }
    }

    /**
     * Groups an issue's notes of one type by object id. The map is never null, and its lists
     * follow the query's newest-first order.
     */
    @Override
    public Map<Long, List<INote>> getNotesWhereNoteType(Object issueId, String noteType) {
        synchronized (getInstance()) {
            return readFromDB(GET_NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL, new String[]{String.valueOf(issueId), noteType},
                    new OnCursorEvent<Map<Long, List<INote>>>() {
                        @Override
                        public Map<Long, List<INote>> onCursorReady(Cursor c) {
                            List<INote> noteList = new ArrayList<>();
                            Map<Long, List<INote>> noteMap = new HashMap<>();
                            // Starting value for the object id being grouped; a real object id
                            // replaces it on the first row.
                            long currentObjectId = -1;

                            do {
                                try {
                                    INote note = new NoteWrapper(ApplicationUtilsDBHelper.TableNote.wrap(c));
                                    // When the object id changes, the list built so far is stored
                                    // under the old id and a new list starts. This works only
                                    // because the query sorts by obj_id. Example: rows for objects
                                    // 5, 5, 7 end with two notes under 5 and one under 7.
                                    if (currentObjectId != note.getObjectId()) {
                                        noteMap.put(currentObjectId, noteList);
                                        noteList = new ArrayList<>();
                                        currentObjectId = note.getObjectId();
                                    }

                                    noteList.add(note);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Storing after every row, including a failed wrap, keeps the map
                                // current, so the last group needs no flush after the loop.
                                // Putting the same list under the same key again changes nothing.
                                noteMap.put(currentObjectId, noteList);
                            } while (c.moveToNext());
                            return noteMap;
                        }

                        @Override
                        public Map<Long, List<INote>> onCursorError() {
                            return new HashMap<>();
                        }

                        @Override
                        public Map<Long, List<INote>> onCursorEmpty() {
                            return new HashMap<>();
                        }
                    }
            );
        }
    }

    /**
     * Same grouping as getNotesWhereNoteType, filtered by display_mode instead of type and sorted
     * the same way.
     */
    @Override
    public Map<Long, List<INote>> getNotesWhereDisplayMode(Object issueId, String displayMode) {
        synchronized (getInstance()) {
            return readFromDB(GET_NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL, new String[]{String.valueOf(issueId), displayMode},
                    new OnCursorEvent<Map<Long, List<INote>>>() {
                        @Override
                        public Map<Long, List<INote>> onCursorReady(Cursor c) {
                            List<INote> noteList = new ArrayList<>();
                            Map<Long, List<INote>> noteMap = new HashMap<>();
                            long currentObjectId = -1;

                            do {
                                try {
                                    INote note = new NoteWrapper(ApplicationUtilsDBHelper.TableNote.wrap(c));
                                    // This change detection also depends on the query's obj_id
                                    // ordering; unsorted rows would split one object's notes
                                    // across several lists.
                                    if (currentObjectId != note.getObjectId()) {
                                        noteMap.put(currentObjectId, noteList);
                                        noteList = new ArrayList<>();
                                        currentObjectId = note.getObjectId();
                                    }

                                    noteList.add(note);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Re-putting the current list after each row means the final
                                // object's list is already in the map when the loop ends.
                                noteMap.put(currentObjectId, noteList);
                            } while (c.moveToNext());
                            return noteMap;
                        }

                        @Override
                        public Map<Long, List<INote>> onCursorError() {
                            return new HashMap<>();
                        }

                        @Override
                        public Map<Long, List<INote>> onCursorEmpty() {
                            return new HashMap<>();
                        }
                    }
            );
        }
    }

    /**
     * Returns every note of every issue with no ORDER BY, so the order is the database's.
     */
    @Override
    public List<INote> getAllNotes() {
        synchronized (getInstance()) {
            return readFromDB(GET_ALL_NOTES_SQL, new String[]{},
                    new OnCursorEvent<List<INote>>() {
                        @Override
                        public List<INote> onCursorReady(Cursor c) {
                            List<INote> notes = new ArrayList<>();
                            do {
                                try {
                                    notes.add(new NoteWrapper(ApplicationUtilsDBHelper.TableNote.wrap(c)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return notes;
                        }

                        @Override
                        public List<INote> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<INote> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    }
            );
        }
    }

    /**
     * Inserts the note with its own id and synch id. The long row id from insert is narrowed to
     * int.
     */
    @Override
    public int addNote(final INote note) {
        synchronized (getInstance()) {
            return (int) insert("note", ApplicationUtilsDBHelper.TableNote.getContentValues(note, note.getId(), note.getSynchId()));
        }
    }

    /**
     * Rewrites the row whose id equals note.getId(). Returns false when no such row exists.
     */
    @Override
    public boolean updateNote(INote note) {
        synchronized (getInstance()) {
            return update("note", ApplicationUtilsDBHelper.TableNote.getContentValues(note, note.getId(), note.getSynchId()), NOTE_WHERE_ID_SQL,
                    new String[]{String.valueOf(note.getId())}) > 0;
        }
    }

    /**
     * Deletes one note by id. Returns true when a row was removed.
     */
    @Override
    public boolean deleteNote(Object noteId) {
        synchronized (getInstance()) {
            return delete("note", NOTE_WHERE_ID_SQL,
                    new String[]{String.valueOf(noteId)}) > 0;
        }
    }

    /**
     * Removes all notes of one type attached to one object in one issue.
     */
    @Override
    public boolean deleteNotes(Object issueId, Object objectId, String noteType) {
        synchronized (getInstance()) {
            return delete("note", NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL,
                    new String[]{String.valueOf(issueId), String.valueOf(objectId), noteType}) > 0;
        }
    }

    /**
     * Removes every note of the issue. Returns false when the issue had none.
     */
    @Override
    public boolean deleteAllNotes(Object issueId) {
        synchronized (getInstance()) {
            return delete("note", DELETE_NOTE_WHERE_ISSUE_ID_SQL,
                    new String[]{String.valueOf(issueId)}) > 0;
        }
    }

    /**
     * Returns every note row of the issue wrapped as a note, not one entry per object. An object
     * with three notes therefore appears three times.
     */
    @Override
    public List<INote> getObjectsWithNotes(Object issueId) {
        synchronized (getInstance()) {
            return readFromDB(GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_SQL,
                    new String[]{
                            String.valueOf(issueId)
                    },
                    new OnCursorEvent<List<INote>>() {
                        @Override
                        public List<INote> onCursorReady(Cursor c) {
                            List<INote> objects = new ArrayList<>();
                            do {
                                try {
                                    objects.add(new NoteWrapper(ApplicationUtilsDBHelper.TableNote.wrap(c)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return objects;
                        }

                        @Override
                        public List<INote> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<INote> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    });
        }
    }

    /**
     * Same as the one-argument overload, limited to one note type; an object still appears once
     * per note.
     */
    @Override
    public List<INote> getObjectsWithNotes(Object issueId, String type) {
        synchronized (getInstance()) {
            return readFromDB(GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_AND_TYPE_SQL,
                    new String[]{
                            String.valueOf(issueId), type
                    },
                    new OnCursorEvent<List<INote>>() {
                        @Override
                        public List<INote> onCursorReady(Cursor c) {
                            List<INote> objects = new ArrayList<>();
                            do {
                                try {
                                    objects.add(new NoteWrapper(ApplicationUtilsDBHelper.TableNote.wrap(c)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return objects;
                        }

                        @Override
                        public List<INote> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<INote> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    });
        }
    }

    /**
     * Resolves the distinct issues that have notes into catalog items. Issues the catalog does not
     * return are dropped.
     */
    @Override
    public List<ICatalogItem> getIssuesWithNotes() {
        synchronized (getInstance()) {
            return readFromDB(GET_ANNOTATED_ISSUES_SQL, new String[]{},
                    new OnCursorEvent<List<ICatalogItem>>() {
                        @Override
                        public List<ICatalogItem> onCursorReady(Cursor c) {
                            List<Pair<Long, String>> issueIdList = new ArrayList<>();
                            do {
                                try {
                                    int issueColIdx = c.getColumnIndex("issue_id");
                                    issueIdList.add(new Pair<>(c.getLong(c.getColumnIndex("issue_id")), c.getString(c.getColumnIndex("app_id"))));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());

                            List<ICatalogItem> issues = new ArrayList<>();
                            ICatalogDataSource catalogDS = CatalogDataSource.getInstance();
                            for (Pair<Long, String> id : issueIdList) {
                                ICatalogItem issue = catalogDS.getIssue(id.second, id.first);
                                if (issue != null) issues.add(issue);
                            }
                            return issues;
                        }

                        @Override
                        public List<ICatalogItem> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<ICatalogItem> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    });
        }
    }

    /**
     * Returns every highlight of the issue, whatever its reference. Empty and failed reads give an
     * empty list.
     */
    @Override
    public List<IHighlight> getHighlights(Object issueId) {
        synchronized (getInstance()) {
            return readFromDB(GET_HIGHLIGHTS_WHERE_ISSUE_ID_SQL,
                    new String[]{
                            String.valueOf(issueId)
                    },
                    new OnCursorEvent<List<IHighlight>>() {
                        @Override
                        public List<IHighlight> onCursorReady(Cursor c) {
                            List<IHighlight> highlights = new ArrayList<>();
                            do {
                                try {
                                    highlights.add(new HighLightWrapper(ApplicationUtilsDBHelper.TableHighlight.wrap(c)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return highlights;
                        }

                        @Override
                        public List<IHighlight> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<IHighlight> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    });
        }
    }

    /**
     * Returns every highlight in the table across all issues.
     */
    @Override
    public List<IHighlight> getAllHighlights() {
        synchronized (getInstance()) {
            return readFromDB(GET_ALL_HIGHLIGHTS_SQL, new String[]{},
                    new OnCursorEvent<List<IHighlight>>() {
                        @Override
                        public List<IHighlight> onCursorReady(Cursor c) {
                            List<IHighlight> highlights = new ArrayList<>();
                            do {
                                try {
                                    highlights.add(new HighLightWrapper(ApplicationUtilsDBHelper.TableHighlight.wrap(c)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return highlights;
                        }

                        @Override
                        public List<IHighlight> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<IHighlight> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    }
            );
        }
    }

    /**
     * Builds the ContentValues from the highlight and its synch id only, without a separate id
     * argument as notes and paths have. Returns true unless insert returns -1.
     */
    @Override
    public boolean addHighlight(final IHighlight highlight) {
        synchronized (getInstance()) {
            long id = insert("highlight", ApplicationUtilsDBHelper.TableHighlight.getContentValues(highlight, highlight.getSynchId()));
            return id != -1;
        }
    }

    /**
     * Builds the ContentValues for every highlight first, then hands the whole list to
     * insertMultipleContentValues together with the id where clause and the "id" key column, and
     * returns that helper's result. An empty list still reaches the helper.
     */
    @Override
    public boolean addOrReplaceHighlights(final List<IHighlight> highlightList) {
        synchronized (getInstance()) {
            ArrayList<ContentValues> contentValues = new ArrayList<>();
            for (IHighlight highlight : highlightList) {
                contentValues.add(ApplicationUtilsDBHelper.TableHighlight.getContentValues(highlight, highlight.getSynchId()));
            }
            return insertMultipleContentValues("highlight", contentValues, HIGHLIGHT_WHERE_ID_SQL, "id");
        }
    }

    /**
     * Deletes one highlight by id. Returns true when a row was removed.
     */
    @Override
    public boolean deleteHighlight(Object highlightId) {
        synchronized (getInstance()) {
            return delete("highlight", HIGHLIGHT_WHERE_ID_SQL,
                    new String[]{String.valueOf(highlightId)}) > 0;
        }
    }

    /**
     * Removes every highlight of one type that points at one reference.
     */
    @Override
    public boolean deleteHighlightsWhereTypeAndReferenceId(HighlightType highlightType, Object referenceId) {
        synchronized (getInstance()) {
            // highlightType.getValue() supplies the stored type text, so a null type throws before
            // any delete runs.
            return delete("highlight", HIGHLIGHT_WHERE_TYPE_AND_REFERENCE_ID_SQL,
                    new String[]{highlightType.getValue(), String.valueOf(referenceId)}) > 0;
        }
    }

    /**
     * Removes every highlight of one type within an issue, using the same type text as
     * deleteHighlightsWhereTypeAndReferenceId.
     */
    @Override
    public boolean deleteHighlightsWhereTypeAndIssueId(HighlightType highlightType, Object issueId) {
        synchronized (getInstance()) {
            return delete("highlight", HIGHLIGHT_WHERE_TYPE_AND_ISSUE_ID_SQL,
                    new String[]{highlightType.getValue(), String.valueOf(issueId)}) > 0;
        }
    }

    /**
     * Removes every highlight of the issue, whatever its type.
     */
    @Override
    public boolean deleteAllHighlights(Object issueId) {
        synchronized (getInstance()) {
            return delete("highlight", HIGHLIGHT_WHERE_ISSUE_ID_SQL,
                    new String[]{String.valueOf(issueId)}) > 0;
        }
    }


    /**
     * Rewrites the row whose id equals highlight.getId(), using the same value builder as
     * addHighlight. Returns false when no row has that id.
     */
    @Override
    public boolean updateHighLight(IHighlight highlight) {
        synchronized (getInstance()) {
            return update("highlight", ApplicationUtilsDBHelper.TableHighlight.getContentValues(highlight, highlight.getSynchId()), HIGHLIGHT_WHERE_ID_SQL,
                    new String[]{
                            String.valueOf(highlight.getId())
                    }) > 0;
        }
    }

    /**
     * The arguments are passed as referenceId then issueId to match the placeholder order. Unlike
     * most readers here, an empty or failed read returns null rather than an empty list, so
     * callers must check for null.
     */
    @Override
    public List<IHighlight> getHighlights(Object issueId, Object referenceId) {
        synchronized (getInstance()) {
            return readFromDB(GET_HIGHLIGHTS_WHERE_REFERENCE_ID_AND_ISSUE_ID_SQL, new String[]{
                            String.valueOf(referenceId), String.valueOf(issueId)
                    },
                    new OnCursorEvent<List<IHighlight>>() {
                        @Override
                        public List<IHighlight> onCursorReady(Cursor c) {
                            List<IHighlight> highlights = new ArrayList<>();
                            do {
                                try {
                                    highlights.add(new HighLightWrapper(ApplicationUtilsDBHelper.TableHighlight.wrap(c)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return highlights;
                        }

                        @Override
                        public List<IHighlight> onCursorEmpty() {
                            return null;
                        }

                        @Override
                        public List<IHighlight> onCursorError() {
                            return null;
                        }
                    });
        }
    }

    /**
     * Resolves the distinct issues found in the path table into catalog items. Issues the catalog
     * does not return are dropped.
     */
    @Override
    public List<ICatalogItem> getHighlightedIssues() {
        synchronized (getInstance()) {
            return readFromDB(GET_HIGHLIGHTED_ISSUES_SQL, new String[]{},
                    new OnCursorEvent<List<ICatalogItem>>() {
                        @Override
                        public List<ICatalogItem> onCursorReady(Cursor c) {
                            List<Pair<Long, String>> issueIdList = new ArrayList<>();
                            do {
                                try {
                                    int issueColIdx = c.getColumnIndex("issue_id");
                                    issueIdList.add(new Pair<>(c.getLong(c.getColumnIndex("issue_id")), c.getString(c.getColumnIndex("app_id"))));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());

                            List<ICatalogItem> issues = new ArrayList<>();
                            ICatalogDataSource catalogDS = CatalogDataSource.getInstance();
                            for (Pair<Long, String> id : issueIdList) {
                                ICatalogItem issue = catalogDS.getIssue(id.second, id.first);
                                if (issue != null) issues.add(issue);
                            }
                            return issues;
                        }

                        @Override
                        public List<ICatalogItem> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<ICatalogItem> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    });
        }
    }

    /**
     * Shared reader for all screen-capture queries. It wraps each row and never returns null,
     * giving an empty list on empty or failed reads.
     */
    private List<IScreenCapture> queryForScreenCaptures(String query, String[] parameters) {
        synchronized (getInstance()) {
            return readFromDB(query, parameters,
                    new OnCursorEvent<List<IScreenCapture>>() {
                        @Override
                        public List<IScreenCapture> onCursorReady(Cursor c) {
                            List<IScreenCapture> screenCaptures = new ArrayList<>();
                            do {
                                try {
                                    screenCaptures.add(new ScreenCaptureWrapper(ApplicationUtilsDBHelper.TableScreenCapture.wrap(c)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return screenCaptures;
                        }

                        @Override
                        public List<IScreenCapture> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<IScreenCapture> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    }
            );
        }
    }

    /**
     * Takes the first capture of the id query, or null when there is none. The helper takes the
     * instance lock again, which Java monitors allow.
     */
    @Override
    public IScreenCapture getScreenCapture(Object id) {
        synchronized (getInstance()) {
            List<IScreenCapture> screenCaptures = queryForScreenCaptures(GET_SCREEN_CAPTURE_WHERE_ID_SQL, new String[]{String.valueOf(id)});
            if (screenCaptures.size() > 0) return screenCaptures.get(0);
            return null;
        }
    }

    /**
     * Returns all captures through the shared helper, passing an empty argument array because the
     * query has no placeholders.
     */
    @Override
    public List<IScreenCapture> getAllScreenCaptures() {
        synchronized (getInstance()) {
            return queryForScreenCaptures(GET_ALL_SCREEN_CAPTURES_SQL, new String[0]);
        }
    }

    /**
     * Inserts with the capture's own id and synch id. The long row id is narrowed to int.
     */
    @Override
    public int addScreenCapture(final IScreenCapture screenCapture) {
        synchronized (getInstance()) {
            return (int) insert("screencapture",
                    ApplicationUtilsDBHelper.TableScreenCapture.getContentValues(screenCapture, screenCapture.getId(), screenCapture.getSynchId()));
        }
    }

    /**
     * Rewrites the row whose id equals screenCapture.getId(). Returns false when no such row
     * exists.
     */
    @Override
    public boolean updateScreenCapture(IScreenCapture screenCapture) {
        synchronized (getInstance()) {
            return update("screencapture",
                    ApplicationUtilsDBHelper.TableScreenCapture.getContentValues(screenCapture, screenCapture.getId(), screenCapture.getSynchId()), SCREEN_CAPTURE_WHERE_ID_SQL,
                    new String[]{String.valueOf(screenCapture.getId())}) > 0;
        }
    }

    /**
     * Deletes one capture by id. Returns true when a row was removed.
     */
    @Override
    public boolean deleteScreenCapture(Object id) {
        synchronized (getInstance()) {
            return delete("screencapture", SCREEN_CAPTURE_WHERE_ID_SQL,
                    new String[]{String.valueOf(id)}) > 0;
        }
    }

    /**
     * Removes the captures of one issue whose obj_id equals pageId.
     */
    @Override
    public boolean deleteScreenCaptures(Object issueId, Object pageId) {
        synchronized (getInstance()) {
            return delete("screencapture", SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL,
                    new String[]{String.valueOf(issueId), String.valueOf(pageId)}) > 0;
        }
    }

    /**
     * Removes all captures of the issue.
     */
    @Override
    public boolean deleteAllScreenCaptures(Object issueId) {
        synchronized (getInstance()) {
            return delete("screencapture", DELETE_SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL,
                    new String[]{String.valueOf(issueId)}) > 0;
        }
    }

    /**
     * Shared reader for all digitest queries. It returns an empty list on empty or failed reads,
     * never null.
     */
    private List<IDigitest> queryForDigitests(String query, String[] parameters) {
        synchronized (getInstance()) {
            return readFromDB(query, parameters,
                    new OnCursorEvent<List<IDigitest>>() {
                        @Override
                        public List<IDigitest> onCursorReady(Cursor c) {
                            List<IDigitest> digitests = new ArrayList<>();
                            do {
                                try {
                                    digitests.add(new DigitestWrapper(ApplicationUtilsDBHelper.TableDigitest.wrap(c)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return digitests;
                        }

                        @Override
                        public List<IDigitest> onCursorError() {
                            return new ArrayList<>();
                        }

                        @Override
                        public List<IDigitest> onCursorEmpty() {
                            return new ArrayList<>();
                        }
                    }
            );
        }
    }

    /**
     * Only page_id and area_id select the row, so the issue plays no part in this lookup. Returns
     * the first match, or null when there is none.
     */
    @Override
    public IDigitest getDigitest(Object pageId, Object areaId) {
        synchronized (getInstance()) {
            List<IDigitest> digitests = queryForDigitests(GET_DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL,
                    new String[]{String.valueOf(pageId), String.valueOf(areaId)});
            if (digitests != null && digitests.size() > 0) return digitests.get(0);
            return null;
        }
    }

    /**
     * Returns every stored digitest through the shared helper.
     */
    @Override
    public List<IDigitest> getAllDigitests() {
        synchronized (getInstance()) {
            return queryForDigitests(GET_ALL_DIGITESTS_SQL, new String[0]);
        }
    }

    /**
     * Inserts with the digitest's own id and synch id. The long row id is narrowed to int.
     */
    @Override
    public int addDigitest(IDigitest digitest) {
        synchronized (getInstance()) {
            return (int) insert("digitest",
                    ApplicationUtilsDBHelper.TableDigitest.getContentValues(digitest, digitest.getId(), digitest.getSynchId()));
        }
    }

    /**
     * Rewrites the row whose id equals digitest.getId(). Returns false when no such row exists.
     */
    @Override
    public boolean updateDigitest(IDigitest digitest) {
        synchronized (getInstance()) {
            return update("digitest",
                    ApplicationUtilsDBHelper.TableDigitest.getContentValues(digitest, digitest.getId(), digitest.getSynchId()), DIGITEST_WHERE_ID_SQL,
                    new String[]{String.valueOf(digitest.getId())}) > 0;
        }
    }

    /**
     * Deletes by page and area across all issues, using the same condition as getDigitest.
     */
    @Override
    public boolean deleteDigitest(Object pageId, Object areaId) {
        synchronized (getInstance()) {
            return delete("digitest", DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL,
                    new String[]{String.valueOf(pageId), String.valueOf(areaId)}) > 0;
        }
    }

    /**
     * Deletes by issue, page and area, so matching page and area ids in other issues are kept.
     */
    @Override
    public boolean deleteDigitests(Object issueId, Object pageId, Object areaId) {
        synchronized (getInstance()) {
            return delete("digitest", DIGITEST_WHERE_ISSUE_ID_SQL,
                    new String[]{String.valueOf(issueId), String.valueOf(pageId), String.valueOf(areaId)}) > 0;
        }
    }

    /**
     * Removes every digitest of the issue.
     */
    @Override
    public boolean deleteAllDigitests(Object issueId) {
        synchronized (getInstance()) {
            return delete("digitest", DELETE_DIGITEST_WHERE_ISSUE_ID_SQL,
                    new String[]{String.valueOf(issueId)}) > 0;
        }
    }

    /**
     * Removes the local property row or rows of one issue. Returns true when any row went.
     */
    @Override
    public boolean deleteLocalIssueProperties(Long issueId) {
        synchronized (getInstance()) {
            return delete("issue_local_properties", LOCAL_ISSUE_PROPERTIES_WHERE_ISSUE_ID,
                    new String[]{String.valueOf(issueId)}) > 0;
        }
    }

    /**
     * Tries an insert first, and only when insert returns -1 updates the existing row by issue_id.
     * rowsAffected therefore holds either the new row id or the update count, and both count as
     * success when above 0. Example: a first save that yields row id 12 gives true; a later save
     * whose insert returns -1 and whose update changes 1 row also gives true.
     */
    @Override
    public boolean insertOrUpdateLocalIssueProperties(ILocalIssueProperties issueProperties) {
        synchronized (getInstance()) {
            ContentValues cv = ApplicationUtilsDBHelper.TableIssueLocalProperties.getContentValues(issueProperties);
            long id = insert("issue_local_properties", cv);
            long rowsAffected = id != -1 ? id : update("issue_local_properties", cv, LOCAL_ISSUE_PROPERTIES_WHERE_ISSUE_ID,
                    new String[]{String.valueOf(issueProperties.getIssueId())});

            return rowsAffected > 0;
        }
    }

    /**
     * Builds every ContentValues before taking the lock, so only the database write is serialized.
     * It then passes issue_id both as the where clause and as the key column to
     * insertMultipleContentValues.
     */
    @Override
    public boolean insertOrUpdateMultipleLocalIssueProperties(List<ILocalIssueProperties> localIssueProperties) {
        ArrayList<ContentValues> contentValues = new ArrayList<>();
        for (ILocalIssueProperties localIssueProperty : localIssueProperties) {
            contentValues.add(ApplicationUtilsDBHelper.TableIssueLocalProperties.getContentValues(localIssueProperty));
        }
        synchronized (getInstance()) {
            return insertMultipleContentValues("issue_local_properties", contentValues, LOCAL_ISSUE_PROPERTIES_WHERE_ISSUE_ID, "issue_id");
        }
    }

    /**
     * Wraps every row for the issue but returns only the first. Returns null when the issue has no
     * stored properties or the read fails.
     */
    @Override
    public ILocalIssueProperties getIssueProperties(Long issueId) {
        synchronized (getInstance()) {
            return readFromDB(GET_LOCAL_ISSUE_PROPERTIES,
                    new String[]{
                            String.valueOf(issueId)
                    },
                    new OnCursorEvent<ILocalIssueProperties>() {
                        @Override
                        public ILocalIssueProperties onCursorReady(Cursor c) {
                            List<ILocalIssueProperties> properties = new ArrayList<>();
                            do {
                                try {
                                    properties.add(new LocalIssuePropertiesWrapper(ApplicationUtilsDBHelper.TableIssueLocalProperties.wrap(c)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            if (properties.size() > 0) {
                                return properties.get(0);
                            } else {
                                return null;
                            }
                        }

                        @Override
                        public ILocalIssueProperties onCursorEmpty() {
                            return null;
                        }

                        @Override
                        public ILocalIssueProperties onCursorError() {
                            return null;
                        }
                    }
            );
        }
    }

    /**
     * Maps issue id to its properties over the whole table, passing null arguments because the
     * query has no placeholders. If two rows share an issue id, the later row wins.
     */
    @Override
    public Map<Long, ILocalIssueProperties> getAllIssueLocalProperties() {
        synchronized (getInstance()) {
            return readFromDB(GET_ALL_LOCAL_ISSUE_PROPERTIES,
                    null,
                    new OnCursorEvent<Map<Long, ILocalIssueProperties>>() {
                        @Override
                        public Map<Long, ILocalIssueProperties> onCursorReady(Cursor c) {
                            Map<Long, ILocalIssueProperties> properties = new HashMap<>();
                            do {
                                try {
                                    LocalIssuePropertiesWrapper propertiesWrapper = new LocalIssuePropertiesWrapper(ApplicationUtilsDBHelper.TableIssueLocalProperties.wrap(c));
                                    properties.put(propertiesWrapper.getIssueId(), propertiesWrapper);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (c.moveToNext());
                            return properties;
                        }

                        @Override
                        public Map<Long, ILocalIssueProperties> onCursorError() {
                            return new HashMap<>();
                        }

                        @Override
                        public Map<Long, ILocalIssueProperties> onCursorEmpty() {
                            return new HashMap<>();
                        }
                    }
            );
        }
    }
}
