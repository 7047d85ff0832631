/*
 * Stores and reads per-issue reader data in the SQLite database supplied by
 * ApplicationUtilsDBHelper: bound pages and articles, bookmarks, purchase authorizations, notes,
 * drawn paths, screen captures, digitest rows and highlights. Writes take a wrapper's unwrap()
 * map, copy it into ContentValues, and call insert, update or delete. Reads copy each cursor row
 * into a fresh HashMap and pass it to the matching wrapper class. Most methods get their own
 * database handle and close it before returning. Query methods catch SQLException, so a failed
 * read yields an empty collection or null. Issue lists turn stored (issue_id, app_id) pairs into
 * catalog items through CatalogDataSource.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces.IApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.BookmarkWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.DigitestWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.HighLightWrapper;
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
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The class keeps no data in memory beyond its single instance, so each call reads or writes the
 * database directly and nothing has to be invalidated between calls.
 */
public class ApplicationUtilsDataSourceBkp implements IApplicationUtilsDataSource {

	/**
	 * Compile-time flag that gates the query text, row count and elapsed-time logs. The logs of
	 * inserted values and delete clauses are written whether or not it is set.
	 */
	private static final boolean DEBUG = true;

	/**
	 * Created on the first getInstance call and never cleared, so the same object serves every
	 * later caller in the process.
	 */
	private static ApplicationUtilsDataSourceBkp mInstance;

	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private ApplicationUtilsDataSourceBkp() {

	}

	/**
	 * synchronized makes the null check and the construction one step. Two threads calling at the
	 * same moment therefore still share a single instance instead of each building one.
	 */
	public static synchronized ApplicationUtilsDataSourceBkp getInstance() {
		if (mInstance == null)
			mInstance = new ApplicationUtilsDataSourceBkp();
        return mInstance;
	}

	/**
	 * Where clause for deletes in both purchase_authorization and purchase_auth_id.
	 * deletePurchaseAuthorizations binds the same authorization id to both.
	 */
	private static final String AUTHORIZATIONS_WHERE_ID_SQL = "auth_id=?;";

	/**
	 * Where clause that removes every bookmark of one issue, whatever its type or object.
	 */
	private static final String DELETE_ALL_BOOKMARKS_WHERE_SQL = "issue_id=?;";

	/**
	 * Read by getBookmarks with a caller-chosen type, and by getBookmarkedPages with the literal
	 * type "page".
	 */
	private static final String GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL = "SELECT * FROM bookmark_obj WHERE issue_id=? AND type=?;";

	/**
	 * Placeholders are bound as issue id, object id, type, in that order.
	 */
	private static final String GET_BOOKMARKS_WHERE_ISSUE_ID_AND_OBJECT_ID_AND_TYPE_SQL = "SELECT * FROM bookmark_obj WHERE issue_id=? AND obj_id=? AND type=?;";

	private static final String GET_BOOKMARK_WHERE_ID_SQL = "SELECT * FROM bookmark_obj WHERE id=?;";

	/**
	 * Existence check: isPageBinded looks only at the row count, never at the columns returned.
	 */
	private static final String IS_PAGE_BINDED_SQL = "SELECT * FROM binded_page WHERE id=?;";

	/**
	 * Used after an insert into purchase_authorization fails. The row already holding that sku is
	 * rewritten instead of adding a second one.
	 */
	private static final String UPDATE_PURCHASE_AUTHORIZATION_WHERE_SQL = "sku=?;";

	/**
	 * Existence check for articles; isArticleBinded reads only the row count.
	 */
	private static final String IS_ARTICLE_BINDED_SQL = "SELECT * FROM binded_article WHERE id=?;";



	// Shared queries 
	
	private static final String GET_ALL_BOOKMARKS_SQL = "SELECT * FROM bookmark_obj;";

	/**
	 * Where clause for deleteArticle. It matches on the article id alone, so the issue id plays no
	 * part.
	 */
	private static final String DELETE_BINDED_ARTICLE_WHERE_SQL = "id=?;";

	private static final String DELETE_BINDED_PAGE_WHERE_SQL = "id=?;";

	private static final String BOOKMARK_WHERE_ID_SQL = "id=?;";

	/**
	 * Placeholders are bound as issue id, object id, type. This matches the argument order of the
	 * three-argument deleteBookmark.
	 */
	private static final String BOOKMARK_WHERE_OBJ_ID_AND_TYPE_SQL = "issue_id=? AND obj_id=? AND type=?;";

	private static final String BOOKMARK_WHERE_TYPE_SQL = "issue_id=? AND type=?;";

	private static final String GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL = "SELECT * FROM binded_article WHERE issue_id=?;";

	private static final String GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL = "SELECT * FROM binded_page WHERE issue_id=?;";

	/**
	 * UNION, unlike UNION ALL, drops duplicate pairs. An issue with both bound pages and bound
	 * articles therefore yields one row per app id, and getBindedIssues resolves it once.
	 */
	private static final String GET_BINDED_ISSUES_SQL = "SELECT * FROM " +
			"(SELECT issue_id, app_id " +
			"from binded_article " +
			"UNION " +
			"SELECT issue_id, app_id " +
			"from binded_page);";

	/**
	 * DISTINCT returns each (issue_id, app_id) pair once, however many bookmarks the issue has.
	 */
	private static final String GET_BOOKMARKED_ISSUES_SQL = "SELECT DISTINCT issue_id, app_id" + 
	" FROM bookmark_obj;";


	// Purchase Queries

	private static final String GET_ALL_AUTHORIZATIONS_SQL = "SELECT * FROM purchase_authorization;";

	/**
	 * Every column is selected, but getAllAuthorizationsIds reads only auth_id.
	 */
	private static final String GET_ALL_AUTHORIZATIONS_IDS_SQL = "SELECT * FROM purchase_auth_id;";

	private static final String GET_AUTHORIZATION_WHERE_SKU_SQL = "SELECT * FROM purchase_authorization WHERE sku=?;";

	// Path queries
	private static final String GET_ONE_PATH_FOR_EVERY_PAGE_SQL = "SELECT * FROM path WHERE issue_id=? GROUP BY page_id ORDER BY page_id;";

	/**
	 * Where clause for deletePath, matching the single row whose id the path wrapper carries.
	 */
	private static final String DELETE_PATH_WHERE_SQL = "id=?;";

	/**
	 * Clears every path on one page of one issue. Arguments are bound as issue id then page id.
	 */
	private static final String DELETE_PATH_WHERE_ISSUE_ID_AND_PAGE_ID_SQL = "issue_id=? AND page_id=? ;";

	private static final String DELETE_PATH_WHERE_ISSUE_ID_SQL = "issue_id=? ;";

	private static final String GET_PATHS_WHERE_ID_SQL = "SELECT * FROM path WHERE id=?;";

	private static final String GET_ALL_PATHS_SQL = "SELECT * FROM path;";

	private static final String GET_PATHS_WHERE_ISSUE_ID_AND_PAGE_ID_SQL = "SELECT * FROM path WHERE issue_id=? AND page_id=?;";

	/**
	 * Ordered by page_id because getPathsForIssue groups consecutive rows into one list per page.
	 * Without the ordering a page could appear twice, and its later list would replace the earlier
	 * one in the map.
	 */
	private static final String GET_PATHS_WHERE_ISSUE_ID_SQL = "SELECT * FROM path WHERE issue_id=? ORDER BY page_id;";

	/**
	 * Highlighted issues are derived from the path table, not from the highlight table.
	 */
	private static final String GET_HIGHLIGHTED_ISSUES_SQL = "SELECT DISTINCT issue_id,app_id FROM path;";

	// Note queries

	private static final String GET_NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL = "SELECT * FROM note WHERE issue_id=? AND display_mode=? ORDER BY obj_id,timestamp DESC;";

	/**
	 * Sorted by obj_id and then newest first, like the display-mode query above it. The grouping
	 * loops in getNotesWhereNoteType and getNotesWhereDisplayMode rely on all notes of one object
	 * arriving together.
	 */
	private static final String GET_NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL = "SELECT * FROM note WHERE issue_id=? AND type=? ORDER BY obj_id,timestamp DESC;";

	/**
	 * Matches issue_id, obj_id and type together. deleteNotes binds its three arguments in that
	 * order.
	 */
	private static final String NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL = "issue_id=? AND obj_id=? AND type=?;";

	private static final String GET_NOTE_WHERE_ID_SQL = "SELECT * FROM note WHERE id=?;";

	/**
	 * DISTINCT pairs let getIssuesWithNotes resolve each annotated issue once per app id.
	 */
	private static final String GET_ANNOTATED_ISSUES_SQL = "SELECT DISTINCT issue_id,app_id FROM note;";

	private static final String GET_ALL_NOTES_SQL = "SELECT * FROM note";

	private static final String NOTE_WHERE_ID_SQL = "id=?;";

	private static final String DELETE_NOTE_WHERE_ISSUE_ID_SQL = "issue_id=?;";

	/**
	 * No DISTINCT, so getObjectsWithNotes receives one row per note: an object with three notes
	 * appears three times.
	 */
	private static final String GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_SQL = "SELECT * FROM note WHERE issue_id=?;";

	private static final String GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_AND_TYPE_SQL = "SELECT * FROM note WHERE issue_id=? AND type=?;";

	private static final String GET_HIGHLIGHTS_WHERE_ISSUE_ID_SQL = "SELECT * FROM highlight WHERE issue_id=?;";

	/**
	 * referenceId comes before issue_id, so any caller binding this clause must pass the reference
	 * id first.
	 */
	private static final String HIGHLIGHT_WHERE_ARTICLE_ID_AND_ISSUE_ID_SQL = 
			"referenceId=? AND issue_id=?;";

	/**
	 * Built from the clause above, so the select and the clause it reuses always test the same two
	 * columns.
	 */
	private static final String GET_HIGHLIGHTS_WHERE_ARTICLE_ID_AND_ISSUE_ID_SQL = "SELECT * FROM " +
	"highlight WHERE " + HIGHLIGHT_WHERE_ARTICLE_ID_AND_ISSUE_ID_SQL;

	private static final String HIGHLIGHT_WHERE_ISSUE_ID_SQL = "issue_id=?;";

	/**
	 * Used by updateHighLight and deleteHighlight. Both therefore act on every row with that
	 * referenceId, across all issues.
	 */
	private static final String HIGHLIGHT_WHERE_ARTICLE_ID_SQL = "referenceId=?;";

	/**
	 * Matches issue_id and obj_id. deleteScreenCaptures binds them in that order.
	 */
	private static final String SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL = "issue_id=? AND obj_id=?;";

	private static final String SCREEN_CAPTURE_WHERE_ID_SQL = "id=?;";

	private static final String DELETE_SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL = "issue_id=?;";

	private static final String GET_SCREEN_CAPTURE_WHERE_ID_SQL = "SELECT * FROM screencapture WHERE id=?;";

	private static final String GET_ALL_SCREEN_CAPTURES_SQL = "SELECT * FROM screencapture";

	private static final String GET_ALL_DIGITESTS_SQL = "SELECT * FROM digitest";
	
	private static final String GET_ALL_HIGHLIGHTS_SQL = "SELECT * FROM highlight;";

	/**
	 * Shared by the select below and by deleteDigitest, so a lookup and a delete with the same
	 * page and area pick the same rows.
	 */
	private static final String DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL = "page_id=? AND area_id=?;";

	private static final String GET_DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL = "SELECT * FROM digitest WHERE " + DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL;

	private static final String DELETE_DIGITEST_WHERE_ISSUE_ID_SQL = "issue_id=?;";

	private static final String DIGITEST_WHERE_ISSUE_ID_SQL = "issue_id=? AND page_id=? AND area_id=?;";

	private static final String DIGITEST_WHERE_ID_SQL = "id=?;";

	/*
	 * Page Manager
	 */

	@Override
	public boolean savePage(Object appId, IPage page) {
		// init and end are System.currentTimeMillis() narrowed to int. Subtracting them still
		// gives elapsed milliseconds because int subtraction wraps consistently, for gaps under
		// about 24.8 days. Example: init 2147483000, then 1000 ms later end wraps to -2147483296,
		// and end - init wraps back to 1000. The same timing pattern appears in every method
		// below.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		// unwrap() must hold boxed Long values under issue_id and id. A missing key gives null,
		// and unboxing it into a long throws before anything is written.
		Map<String, Object> map = page.unwrap();
		long issueId = (Long) map.get("issue_id");
		long objId = (Long) map.get("id");
		// The cast requires appId to be a String or null; any other type throws
		// ClassCastException.
		String app_id = (String) appId;

		ContentValues values = new ContentValues();
		values.put("id", objId);
		values.put("issue_id", issueId);
		values.put("app_id", app_id);

		// insert returns the new row id, or -1 if the row could not be written.
		long id = database.insert("binded_page", null, values);

		database.close();
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}

		// True only when the returned row id equals the page's own id. For example, page 42 stored
		// as row 42 gives true. A failed insert returns -1, which gives false for any page whose
		// id is not -1.
		return objId == id;
	}


	/**
	 * Binds an article reference to the ApplicationUtils DB
	 * @param appId
	 * @param article
	 */
	@Override
	public boolean saveArticle(Object appId, IArticle article) {
		// Same steps as savePage, but against binded_article. The result is again true only when
		// insert's row id equals the article id.
		int init = (int) System.currentTimeMillis();

		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		Map<String, Object> map = article.unwrap();
		long issueId = (Long) map.get("issue_id");
		long objId = (Long) map.get("id");
		String app_id = (String) appId;
		ContentValues values = new ContentValues();
		values.put("id", objId);
		values.put("issue_id", issueId);
		values.put("app_id", app_id);

		long id = database.insert("binded_article", null, values);

		database.close();
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return objId == id;

	}


	/**
	 * Removes a bound page reference from the ApplicationUtils DB
	 * @param page
	 */
	@Override
	public boolean deletePage(IPage page) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		Map<String, Object> map = page.unwrap();


		XRLog.i("delete bindedPage where:id=?;");
		// The id goes through String.valueOf. A map without an id key therefore binds the text
		// "null", matches nothing, and the method returns false.
		int result = database.delete("binded_page", DELETE_BINDED_PAGE_WHERE_SQL, new String[]{String.valueOf(map.get("id"))});
		database.close();
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		// Returns false when no row held that id, so deleting the same page twice returns true and
		// then false.
		return result > 0;
	}

	/**
	 * Removes a bound article reference from the ApplicationUtils DB
	 * @param article
	 */
	@Override
	public boolean deleteArticle(IArticle article) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		Map<String, Object> map = article.unwrap();


		XRLog.i("delete bindedArticle where:id=?;");
		// Only the article id is used; the issue id in the map is ignored, so the row is removed
		// whatever issue it was saved under.
		int result = database.delete("binded_article", DELETE_BINDED_ARTICLE_WHERE_SQL, new String[]{String.valueOf(map.get("id"))});
		database.close();
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return result > 0;

	}

	/**
	 * Checks if a given page is bound
	 * @param pageId
	 * @return If the page has been bound
	 */
	@Override
	public boolean isPageBinded(Object pageId) {
		// Opens a readable handle; only the number of matching rows decides the answer.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + IS_PAGE_BINDED_SQL);
		}

		Cursor cursor;
		boolean bool = false;

		try {
			// pageId goes through String.valueOf, so a Long 42 and a String "42" bind the same
			// argument, while null binds the text "null".
			cursor = database.rawQuery(IS_PAGE_BINDED_SQL, new String[]{String.valueOf(pageId)});

			int rows = cursor.getCount();

			// Any count above zero, one row or several, counts as bound.
			bool = (rows > 0);
			// clean up
			int end = (int) System.currentTimeMillis();
			if (DEBUG) {
				XRLog.i("Query executed in " + (end-init) + "ms");
			}

			cursor.close();
		} catch (SQLException e) {
			// A query error is reported as not bound instead of being passed to the caller.
			bool = false;
		}

		database.close();

		return bool;
	}

	/**
	 * Checks if a given article is bound
	 * @param articleId
	 * @return If the article has been bound
	 */
	@Override
	public boolean isArticleBinded(Object articleId) {
		int init = (int) System.currentTimeMillis();

		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + IS_ARTICLE_BINDED_SQL);
		}

		Cursor cursor;
		boolean bool = false;
		try {
			// Bound the same way as isPageBinded: String.valueOf(articleId) becomes the only
			// argument.
			cursor = database.rawQuery(IS_ARTICLE_BINDED_SQL, new String[]{String.valueOf(articleId)});

			int rows = cursor.getCount();

			bool = (rows > 0);
			// clean up
			int end = (int) System.currentTimeMillis();
			if (DEBUG) {
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
			cursor.close();
		} catch (SQLException e) {
			// A query error reads as not bound.
			bool = false;
		}

		database.close();

		return bool;
	}


	/**
	 * Bookmark Manager
	 */

	@Override
	public long addBookmark(IBookmark bookmark) {
		// Builds one bookmark_obj row from the wrapper's map. No id is put into the values, so the
		// row id comes from the database and is what insert returns, or -1 on failure.
		int init = (int) System.currentTimeMillis();
		Map<String, Object> data = bookmark.unwrap();
		long id = -1;
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		Long timestamp = (Long) data.get("timestamp");
		ContentValues values = new ContentValues();
		values.put("app_id", (String) data.get("app_id"));
		values.put("type", (String) data.get("type"));
		values.put("data", (String)data.get("data"));
		// issue_id and obj_id must be boxed Long values in the map; any other numeric box makes
		// the cast throw.
		values.put("issue_id", (Long) data.get("issue_id"));
		values.put("obj_id", (Long) data.get("obj_id"));
		// A null timestamp is replaced with the current time in milliseconds, so the stored row
		// carries a time even when the wrapper had none.
		values.put("timestamp", timestamp != null ? timestamp.longValue() : new Date().getTime());
		// Keeps the bookmark's own synchId when it has one. Otherwise a new one is made through
		// VPUtilities.genSynchId.
		values.put("synchId", bookmark.getSynchId() != null ? bookmark.getSynchId() : VPUtilities.genSynchId());

		// This log is written even when DEBUG is false.
		XRLog.i("insert into bookmark values " + values.toString());
		id = database.insert("bookmark_obj", null, values);
		database.close();
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return id;
	}

	@Override
	public IBookmark getBookmarkForObjectId(Object issueId, Object objectId, String type) {
		// Returns null when no row matches or the query throws SQLException.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_BOOKMARKS_WHERE_ISSUE_ID_AND_OBJECT_ID_AND_TYPE_SQL);
		}

		IBookmark bookmark = null;

		Cursor cursor; 
		try {
			// Arguments are issue id, object id and type, matching the three placeholders in
			// order. The first two are converted with String.valueOf.
			cursor = database.rawQuery(GET_BOOKMARKS_WHERE_ISSUE_ID_AND_OBJECT_ID_AND_TYPE_SQL, 
					new String[]{String.valueOf(issueId), String.valueOf(objectId), type});

			// getCount is used here only to choose which debug line to log.
			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			// the last matching row wins
			if (cursor.moveToFirst()) {
				do {
					try {
						// Each row becomes a map with the same keys addBookmark writes, plus id
						// read as int and timestamp as long, and is then wrapped.
						Map <String, Object> data = new HashMap<String, Object>();
						data.put("id", cursor.getInt(cursor.getColumnIndex("id")));
						data.put("type", cursor.getString(cursor.getColumnIndex("type")));
						data.put("data", cursor.getString(cursor.getColumnIndex("data")));
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
						data.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						bookmark = new BookmarkWrapper(data);
					} catch (Exception e) {
						// A row that throws while being read is printed and skipped; bookmark
						// keeps whatever an earlier row produced.
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return bookmark;
	}


	@Override
	public IBookmark getBookmark(int id) {
		// Looks a bookmark up by its row id. Returns null when none matches; if several rows
		// matched, the loop would keep the last one.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_BOOKMARK_WHERE_ID_SQL);
		}

		IBookmark bookmark = null;

		Cursor cursor; 
		try {
			// The int id is turned into text with String.valueOf to fill the single placeholder.
			cursor = database.rawQuery(GET_BOOKMARK_WHERE_ID_SQL, 
					new String[]{String.valueOf(id)});

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			if (cursor.moveToFirst()) {
				do {
					try {
						Map <String, Object> data = new HashMap<String, Object>();
						data.put("id", cursor.getInt(cursor.getColumnIndex("id")));
						data.put("type", cursor.getString(cursor.getColumnIndex("type")));
						data.put("data", cursor.getString(cursor.getColumnIndex("data")));
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
						data.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						bookmark = new BookmarkWrapper(data);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
			cursor.close();
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return bookmark;
	}


	@Override
	public boolean deleteAllBookmarks(Object issueId) {
		// Removes bookmarks of every type and object in the issue. Returns true when at least one
		// row went, so an issue with no bookmarks gives false.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		XRLog.i("delete bookmarks where:issue_id=?;");
		int rows = database.delete("bookmark_obj", DELETE_ALL_BOOKMARKS_WHERE_SQL, new String[]{String.valueOf(issueId)});
		database.close();
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return rows > 0;
	}


	@Override
	public boolean deleteBookmark(int id) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		XRLog.i("delete bookmarks where:id=?;");
		// The row is chosen by its id alone, whatever issue or type it belongs to.
		int rows = database.delete("bookmark_obj", BOOKMARK_WHERE_ID_SQL, new String[] {String.valueOf(id)});
		database.close();
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return rows > 0;
	}


	@Override
	public boolean deleteBookmark(Object issueId,
			Object objectId, String type) {
		// Deletes the bookmark of one object with one type in one issue. Returns true only if such
		// a row existed.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		XRLog.i("delete bookmarks where:issue_id=? AND obj_id=? AND type=?;");
		int rows = database.delete("bookmark_obj", BOOKMARK_WHERE_OBJ_ID_AND_TYPE_SQL, 
				new String[] 
						{String.valueOf(issueId), String.valueOf(objectId), type});
		database.close();
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return rows > 0;
	}


	@Override
	public Map<Long, IBookmark> getBookmarks(Object issueId, String type) {
		// Returns a map keyed by object id for one issue and bookmark type. It is empty on no
		// match or on a query error, never null.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL);
		}

		Map<Long, IBookmark> bookmarks = new HashMap<Long, IBookmark>();

		Cursor cursor; 
		try {
			cursor = database.rawQuery(GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL, 
					new String[]{String.valueOf(issueId), type});

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			// Reassigned on every row; only the map keeps the results.
			IBookmark bookmark = null;

			// looping through all rows and adding to the map
			if (cursor.moveToFirst()) {
				do {
					try {
						Map <String, Object> data = new HashMap<String, Object>();
						data.put("id", cursor.getInt(cursor.getColumnIndex("id")));
						data.put("type", cursor.getString(cursor.getColumnIndex("type")));
						data.put("data", cursor.getString(cursor.getColumnIndex("data")));
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
						data.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						bookmark = new BookmarkWrapper(data);
						// Keyed by getObjectId(), so a second row with the same obj_id replaces
						// the first. For example, two rows for object 10 leave only the one read
						// later under key 10.
						bookmarks.put(bookmark.getObjectId(), bookmark);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return bookmarks;
	}


	@Override
	public List<IBookmark> getAllBookmarks() {
		// Returns every bookmark of every issue as a list in cursor order, one wrapper per row;
		// duplicates are kept.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();

		if (DEBUG) {
			XRLog.i("query: " + GET_ALL_BOOKMARKS_SQL);
		}

		List<IBookmark> bookmarks = new ArrayList<IBookmark>();

		Cursor cursor; 
		try {
			// An empty argument array matches a statement with no placeholders.
			cursor = database.rawQuery(GET_ALL_BOOKMARKS_SQL, new String[0]);

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			IBookmark bookmark = null;

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					try {
						Map <String, Object> data = new HashMap<String, Object>();
						data.put("id", cursor.getInt(cursor.getColumnIndex("id")));
						data.put("type", cursor.getString(cursor.getColumnIndex("type")));
						data.put("data", cursor.getString(cursor.getColumnIndex("data")));
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
						data.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						bookmark = new BookmarkWrapper(data);
						bookmarks.add(bookmark);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}

		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return bookmarks;
	}


	@Override
	public List<IPage> getBookmarkedPages(Object issueId) {
		// Reads the page-type bookmarks of the issue and asks IssueDataSource for each bookmarked
		// page. The result follows cursor order, with pages loaded one lookup at a time.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL);
		}

		List<IPage> bookmarks = new ArrayList<IPage>();

		Cursor cursor; 
		try {
			// The literal "page" must equal the type string stored by addBookmark for page
			// bookmarks, or nothing matches.
			cursor = database.rawQuery(GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL, 
					new String[]{String.valueOf(issueId), "page"});

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			IssueDataSource issueDataSource = IssueDataSource.getInstance();

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					try {
						// The object id of each bookmark row is used as the page id. The returned
						// page is added without a null check, and an exception from getPage only
						// skips that row.
						IPage page = issueDataSource.getPage(issueId, cursor.getLong(cursor.getColumnIndex("obj_id")));
						bookmarks.add(page);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return bookmarks;
	}


	@Override
	public int updateBookmark(IBookmark bookmark) {
		// Rewrites every column except id and synchId for the row whose id is in the wrapper's
		// map. Returns the number of updated rows, 0 when that id is unknown.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		Map<String, Object> data = bookmark.unwrap();

		// updating row
		ContentValues values = new ContentValues();
		Long timestamp = (Long) data.get("timestamp");
		values.put("app_id", (String) data.get("app_id"));
		values.put("type", (String) data.get("type"));
		values.put("data", (String)data.get("data"));
		values.put("issue_id", (Long) data.get("issue_id"));
		values.put("obj_id", (Long) data.get("obj_id"));
		// A null timestamp becomes the current time, so an update without one moves the bookmark's
		// time forward.
		values.put("timestamp", timestamp != null ? timestamp.longValue() : new Date().getTime());

		// updating row 
		int result = database.update("bookmark_obj", values, BOOKMARK_WHERE_ID_SQL,
				new String[]{String.valueOf(data.get("id"))});
		database.close();
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return result;
	}


	@Override
	public Map<Long, Boolean> arePagesBinded(Object issueId) {
		// Only bound pages appear, each mapped to true. An unbound page is absent, so get returns
		// null rather than false, and a caller unboxing that null into boolean would throw.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL);
		}

		Cursor cursor;
		Map<Long, Boolean> pageStatus = new HashMap<Long, Boolean>();

		try {
			cursor = database.rawQuery(GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)});

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			if (cursor.moveToFirst()) {
				do {
					try {
						// The page id column is read as long, so keys are Long values.
						pageStatus.put(cursor.getLong(cursor.getColumnIndex("id")), true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
			// clean up
			int end = (int) System.currentTimeMillis();
			if (DEBUG) {
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// Unlike most readers here, a query error is logged as a warning; the map built so far
			// is still returned.
			XRLog.w("arePagesBinded query error!");
		}

		database.close();

		return pageStatus;
	}


	@Override
	public Map<Long, Boolean> areArticlesBinded(Object issueId) {
		// Same contract as arePagesBinded, for articles: bound articles map to true, and all
		// others are absent.
		int init = (int) System.currentTimeMillis();
		Cursor cursor; 

		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL);
		}

		Map<Long, Boolean> articlesStatus = new HashMap<Long, Boolean>();

		try {
			cursor = database.rawQuery(GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)});

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			if (cursor.moveToFirst()) {
				do {
					try {
						articlesStatus.put(cursor.getLong(cursor.getColumnIndex("id")), true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return articlesStatus;
	}


	@Override
	public void savePurchaseAuthorizations(Map<String, ReceiptResponse> receiptResponses) {
		// A null map is logged and nothing is written.
		if (receiptResponses == null) {
			XRLog.e("savePurchaseAuthorizations failed: purchaseResponse is null");
			return;
		}
		int init = (int) System.currentTimeMillis();
		// One writable handle serves every insert and update for all the authorizations in the
		// map.
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		XRLog.i("using database: " + database.getPath());
		Iterator<String> receiptIterator = receiptResponses.keySet().iterator();
		String authId;

		// The outer loop visits each authorization id; the inner loop writes one row for each sku
		// that authorization covers.
		while (receiptIterator.hasNext()) {
			authId = receiptIterator.next();
			XRLog.i("getAuthId");
			// The sku list comes from the ReceiptResponse stored under this authorization id.
			Iterator<String> listOfSku = receiptResponses.get(authId).getSkus().iterator();
			String sku = null;

			while (listOfSku.hasNext()) {
				sku = listOfSku.next() ;

				// Each sku row pairs the sku with the authorization it belongs to.
				ContentValues values = new ContentValues();
				values.put("auth_id", authId);
				values.put("sku", sku);

				XRLog.i("insert into purchase_authorization sku " + sku);
				// inserting row
				long result = database.insert("purchase_authorization", null, values);
				XRLog.i("result " + result);

				// insert reports failure with -1. The existing row for that sku is then rewritten
				// so it points at the current auth_id, and result becomes the updated row count.
				if (result  == -1) {
					XRLog.d("trying to update sku: " + sku);
					result = database.update("purchase_authorization", values, UPDATE_PURCHASE_AUTHORIZATION_WHERE_SQL, new String[]{sku});
					XRLog.d("result: " + result);
				}
			}

			// After its skus, each authorization id gets one row in purchase_auth_id.
			ContentValues values = new ContentValues();
			values.put("auth_id", authId);

			XRLog.i("insert purchase authorization id");
			// inserting row
			long result = database.insert("purchase_auth_id", null, values);
			// Example: a map {A: [s1, s2]} writes two sku rows and one id row. A failed insert
			// into purchase_auth_id is only logged and not retried as an update.
			XRLog.i("insert purchase authorization result: " + result);
		}
		database.close();
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
	}

	/**
	 * Deletes all the receipts given a authorizationId
	 *
	 * @param authorizationId ID of the receipt to delete
	 * @return Number of rows deleted
	 */
	@Override
	public int deletePurchaseAuthorizations(String authorizationId) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		XRLog.i("using database: " + database.getPath());
		// The sku rows are removed first and then the id row, both on the same authorization id.
		int purchaseAuthRows = database.delete("purchase_authorization", AUTHORIZATIONS_WHERE_ID_SQL, new String[] {authorizationId});
		int purchaseAuthIdRows = database.delete("purchase_auth_id", AUTHORIZATIONS_WHERE_ID_SQL, new String[] {authorizationId});
		database.close();
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		// Adds both counts. For example, two sku rows plus one id row returns 3, and an unknown id
		// returns 0.
		return purchaseAuthRows + purchaseAuthIdRows;
	}

	@Override
	public String getAuthorizationId(String sku) {
		// Reads only the first matching row. Returns null when the sku is unknown or the query
		// fails.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_AUTHORIZATION_WHERE_SKU_SQL);
		}
		Cursor cursor;
		String authorizationId = null;
		try {
			cursor = database.rawQuery(GET_AUTHORIZATION_WHERE_SKU_SQL, new String[]{sku});
			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			if (cursor.moveToFirst()) {
				try {
					authorizationId = cursor.getString(cursor.getColumnIndex("auth_id"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// clean up 
			cursor.close();
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {

		}

		database.close();

		return authorizationId;
	}

	@Override
	public Map<String, String> getAllAuthorizations() {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();

		if (DEBUG) {
			XRLog.i("query: " + GET_ALL_AUTHORIZATIONS_SQL);
		}

		Cursor cursor;
		Map<String, String> authorizations = new HashMap<String, String>();
		try {
			// null selection arguments are accepted because the statement has no placeholders.
			cursor = database.rawQuery(GET_ALL_AUTHORIZATIONS_SQL, null);
			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			if (cursor.moveToFirst()) {
				do {
					try {
						String sku = cursor.getString(cursor.getColumnIndex("sku"));
						String authorizationId = cursor.getString(cursor.getColumnIndex("auth_id"));
						// Keyed by sku. If two rows share a sku, the one read later in cursor
						// order wins.
						authorizations.put(sku, authorizationId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}

		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return authorizations;
	}

	@Override
	public List<String> getAllAuthorizationsIds() {
		// Returns authorization ids in cursor order. Any repeated id in the table is repeated in
		// the list.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_ALL_AUTHORIZATIONS_IDS_SQL);
		}

		Cursor cursor; 
		List<String> authorizationIds = new ArrayList<String>();
		try {
			cursor = database.rawQuery(GET_ALL_AUTHORIZATIONS_IDS_SQL, null);

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			if (cursor.moveToFirst()) {
				do {
					try {
						authorizationIds.add(cursor.getString(cursor.getColumnIndex("auth_id")));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			// clean up 
			cursor.close();
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return authorizationIds;
	}


	@Override
	public List<IPage> getBindedPages(Object issueId) {
		// Loads every page of the issue from IssueDataSource before touching the table. It keeps
		// those pages whose id was bound, so the result follows IssueDataSource's page order, not
		// the table's order.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL);
		}

		Cursor cursor;
		List<IPage> finalPages = new ArrayList<IPage>();

		IssueDataSource issueDataSource = IssueDataSource.getInstance();
		List<IPage> pages = issueDataSource.getPages(issueId);

		try {
			cursor = database.rawQuery(GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)});

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			// A list rather than a set, so each contains call below scans all bound ids.
			List<Long> pageIds = new ArrayList<Long>();

			if (cursor.moveToFirst()) {
				do {
					try {
						pageIds.add(cursor.getLong(cursor.getColumnIndex("id")));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			// clean up 
			cursor.close();
			// Pages that IssueDataSource does not return are left out, even if their id is bound.
			for (IPage page : pages) {
				if (pageIds.contains(page.getId())) {
					finalPages.add(page);
				}
			}
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return finalPages;
	}

	@Override
	public List<IArticle> getBindedArticles(Object issueId) {
		// Same steps as getBindedPages, for articles: the result keeps the IssueDataSource order,
		// restricted to bound ids.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL);
		}

		Cursor cursor; 
		List<IArticle> finalArticles = new ArrayList<IArticle>();

		IssueDataSource issueDataSource = IssueDataSource.getInstance();
		// Fetched before the query, so IssueDataSource is consulted even when the issue has no
		// bound articles.
		List<IArticle> articles = issueDataSource.getArticles(issueId);

		try {
			cursor = database.rawQuery(GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)});

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			List<Long> articleIds = new ArrayList<Long>();

			if (cursor.moveToFirst()) {
				do {
					try {
						articleIds.add(cursor.getLong(cursor.getColumnIndex("id")));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			// clean up 
			cursor.close();
			for (IArticle article : articles) {
				if (articleIds.contains(article.getId())) {
					finalArticles.add(article);
				}
			}
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return finalArticles;
	}

	@Override
	public List<ICatalogItem> getBindedIssues() {
		// Collects bound (issue_id, app_id) pairs and closes the cursor, then asks
		// CatalogDataSource for each issue. Pairs the catalog cannot resolve are dropped.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_BINDED_ISSUES_SQL);
		}

		Cursor cursor; 

		List<ICatalogItem> result = new ArrayList<ICatalogItem>();

		try {
			cursor = database.rawQuery(GET_BINDED_ISSUES_SQL, new String[0]);

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}
			

			// Pair.first holds the issue id and Pair.second the app id.
			List<Pair<Long,String>> issueIds = new ArrayList<Pair<Long,String>>();

			if (cursor.moveToFirst()) {
				do {
					try {
						int index = cursor.getColumnIndex("issue_id");
						issueIds.add(new Pair<Long, String>(cursor.getLong(index), cursor.getString(cursor.getColumnIndex("app_id"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			// clean up 
			cursor.close();

			// resolve each (issue id, app id) pair to its catalog item
			Iterator<Pair<Long,String>> iterator = issueIds.iterator();
			Pair<Long,String> bindedId;
			while (iterator.hasNext()) {
				bindedId = iterator.next();
				// getIssue takes the app id first and the issue id second, the reverse of the Pair
				// layout.
				ICatalogItem issue = CatalogDataSource.getInstance().getIssue(bindedId.second, bindedId.first);
				if (issue != null) {
					result.add(issue);
				}
			}

			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return result;
	}



	@Override
	public List<ICatalogItem> getBookmarkedIssues() {
		// Same pair-to-catalog flow as getBindedIssues, over the distinct pairs found in
		// bookmark_obj.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_BOOKMARKED_ISSUES_SQL);
		}

		Cursor cursor; 
		List<ICatalogItem> result = new ArrayList<ICatalogItem>();

		try {
			cursor = database.rawQuery(GET_BOOKMARKED_ISSUES_SQL, new String[0]);

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}
			

			List<Pair<Long,String>> issueIds = new ArrayList<Pair<Long,String>>();

			if (cursor.moveToFirst()) {
				do {
					try {
						int index = cursor.getColumnIndex("issue_id");
						issueIds.add(new Pair<Long, String>(cursor.getLong(index), cursor.getString(cursor.getColumnIndex("app_id"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			// clean up 
			cursor.close();

			// resolve each (issue id, app id) pair to its catalog item
			Iterator<Pair<Long,String>> iterator = issueIds.iterator();
			Pair<Long,String> bindedId;
			while (iterator.hasNext()) {
				bindedId = iterator.next();
				ICatalogItem issue = CatalogDataSource.getInstance().getIssue(bindedId.second, bindedId.first);
				if (issue != null) {
					result.add(issue);
				}
			}

			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();


		return result;
	}


	/* Note stuff */

	@Override
	public INote getNote(Object noteId) {
		// Gathers every row with that id into a list and returns the first one. Returns null when
		// none matched or the query failed.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_NOTE_WHERE_ID_SQL);
		}
		INote note;
		List<INote> notes = new ArrayList<INote>();

		Cursor cursor;
		try {
			cursor = database.rawQuery(GET_NOTE_WHERE_ID_SQL, new String[]{String.valueOf(noteId)});

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			if (cursor.moveToFirst()) {
				do {
					try {
						// Each row becomes a map of the fifteen note columns. id is read as int,
						// norm_x, norm_y, x and y as float, and issue_id, obj_id and timestamp as
						// long.
						Map <String, Object> data = new HashMap<String, Object>();
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("data", cursor.getString(cursor.getColumnIndex("data")));
						data.put("display_mode", cursor.getString(cursor.getColumnIndex("display_mode")));
						data.put("id", cursor.getInt(cursor.getColumnIndex("id")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("norm_x", cursor.getFloat(cursor.getColumnIndex("norm_x")));
						data.put("norm_y", cursor.getFloat(cursor.getColumnIndex("norm_y")));
						data.put("content_type", cursor.getString(cursor.getColumnIndex("content_type")));
						data.put("type", cursor.getString(cursor.getColumnIndex("type")));
						data.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						data.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
						data.put("userId", cursor.getString(cursor.getColumnIndex("userId")));
						data.put("x", cursor.getFloat(cursor.getColumnIndex("x")));
						data.put("y", cursor.getFloat(cursor.getColumnIndex("y")));
						notes.add(new NoteWrapper(data));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();
		note = notes.size() > 0 ? notes.get(0) : null;

		return note;
	}

	@Override
	public Map<Long, List<INote>> getNotesWhereNoteType(Object issueId, String noteType) {
		// Groups the notes of one issue and type by object id, each list newest first. It relies
		// on the ORDER BY in GET_NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL);
		}

		Map<Long, List<INote>> mappedNotes = new HashMap<Long, List<INote>>();

		Cursor cursor;
		try {
			cursor = database.rawQuery(GET_NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL, new String[]{String.valueOf(issueId), noteType});

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			// Holds the notes of the object currently being read; it is replaced whenever the
			// object id changes.
			List<INote> notes = new ArrayList<INote>();
			// Starting at -1 makes the first row count as a change of object, unless its obj_id is
			// itself -1.
			long objId = -1L;
			INote n;
			if (cursor.moveToFirst()) {
				do {
					try {
						Map <String, Object> data = new HashMap<String, Object>();
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("data", cursor.getString(cursor.getColumnIndex("data")));
						data.put("display_mode", cursor.getString(cursor.getColumnIndex("display_mode")));
						data.put("id", cursor.getInt(cursor.getColumnIndex("id")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("norm_x", cursor.getFloat(cursor.getColumnIndex("norm_x")));
						data.put("norm_y", cursor.getFloat(cursor.getColumnIndex("norm_y")));
						data.put("content_type", cursor.getString(cursor.getColumnIndex("content_type")));
						data.put("type", cursor.getString(cursor.getColumnIndex("type")));
						data.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						data.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
						data.put("userId", cursor.getString(cursor.getColumnIndex("userId")));
						data.put("x", cursor.getFloat(cursor.getColumnIndex("x")));
						data.put("y", cursor.getFloat(cursor.getColumnIndex("y")));
						n = new NoteWrapper(data);
						// A new obj_id ends the current group: the finished list is stored under
						// its id and a fresh list is started. Because the first row also counts as
						// a change, the map gains key -1 with an empty list whenever any row
						// exists.
						if (objId != n.getObjectId()) {
							mappedNotes.put(objId, notes);
							notes = new ArrayList<INote>();
							objId = n.getObjectId();
						}
						notes.add(n);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Storing after every row keeps the map pointing at the current group, which
					// is how the last group is saved without a step after the loop. Trace obj ids
					// 5, 5, 7: the result is {-1: [], 5: [two notes], 7: [one note]}.
					mappedNotes.put(objId, notes);
				} while (cursor.moveToNext());
			}

			cursor.close();

			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
				XRLog.d("Notes: " + mappedNotes);
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return mappedNotes;
	}


	@Override
	public Map<Long, List<INote>> getNotesWhereDisplayMode(Object issueId, String displayMode) {
		// Same grouping as getNotesWhereNoteType, filtered by display_mode instead of type. It
		// also gains the -1 entry with an empty list when rows exist.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL);
		}

		Cursor cursor;
		Map<Long, List<INote>> mappedNotes = new HashMap<Long, List<INote>>();

		try {
			cursor = database.rawQuery(GET_NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL, new String[]{String.valueOf(issueId), displayMode});

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			List<INote> notes = new ArrayList<INote>();
			long objId = -1L;
			INote n;
			if (cursor.moveToFirst()) {
				do {
					try {
						Map <String, Object> data = new HashMap<String, Object>();
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("data", cursor.getString(cursor.getColumnIndex("data")));
						data.put("display_mode", cursor.getString(cursor.getColumnIndex("display_mode")));
						data.put("id", cursor.getInt(cursor.getColumnIndex("id")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("norm_x", cursor.getFloat(cursor.getColumnIndex("norm_x")));
						data.put("norm_y", cursor.getFloat(cursor.getColumnIndex("norm_y")));
						data.put("content_type", cursor.getString(cursor.getColumnIndex("content_type")));
						data.put("type", cursor.getString(cursor.getColumnIndex("type")));
						data.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						data.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
						data.put("userId", cursor.getString(cursor.getColumnIndex("userId")));
						data.put("x", cursor.getFloat(cursor.getColumnIndex("x")));
						data.put("y", cursor.getFloat(cursor.getColumnIndex("y")));
						n = new NoteWrapper(data);
						// On a change of obj_id the finished group is stored and a new one begun,
						// as in the type-filtered variant.
						if (objId != n.getObjectId()) {
							mappedNotes.put(objId, notes);
							notes = new ArrayList<INote>();
							objId = n.getObjectId();
						}
						notes.add(n);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Re-stored after every row so the last group is already in the map when the
					// loop ends.
					mappedNotes.put(objId, notes);
				} while (cursor.moveToNext());
			}

			cursor.close();

			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
				XRLog.d("Notes: " + mappedNotes);
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return mappedNotes;
	}


	@Override
	public List<INote> getAllNotes() {
		// Returns every note of every issue in cursor order, one wrapper per row, empty on a query
		// error.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_ALL_NOTES_SQL);
		}

		Cursor cursor; 

		List<INote> notes = new ArrayList<INote>();

		try {
			cursor = database.rawQuery(GET_ALL_NOTES_SQL, new String[0]);

			int rows = cursor.getCount();

			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					try {
						Map <String, Object> data = new HashMap<String, Object>();
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("data", cursor.getString(cursor.getColumnIndex("data")));
						data.put("display_mode", cursor.getString(cursor.getColumnIndex("display_mode")));
						data.put("id", cursor.getInt(cursor.getColumnIndex("id")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("norm_x", cursor.getFloat(cursor.getColumnIndex("norm_x")));
						data.put("norm_y", cursor.getFloat(cursor.getColumnIndex("norm_y")));
						data.put("content_type", cursor.getString(cursor.getColumnIndex("content_type")));
						data.put("type", cursor.getString(cursor.getColumnIndex("type")));
						data.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						data.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
						data.put("userId", cursor.getString(cursor.getColumnIndex("userId")));
						data.put("x", cursor.getFloat(cursor.getColumnIndex("x")));
						data.put("y", cursor.getFloat(cursor.getColumnIndex("y")));
						notes.add(new NoteWrapper(data));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			cursor.close();

			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
				XRLog.d("Notes: " + notes);
			}
		} catch (SQLException e) {
			// DO NOTHING
		}
		database.close();

		return notes;		
	}

	@Override
	public int addNote(INote note) {
		int init = (int) System.currentTimeMillis();
		// The map must hold boxed types matching each cast below: Long for ids, Float for
		// coordinates, String for text. A mismatch throws ClassCastException before the insert.
		Map<String, Object> data = note.unwrap();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		Long timestamp = (Long) data.get("timestamp");
		ContentValues values = new ContentValues();
		values.put("app_id", (String) data.get("app_id"));
		values.put("data", (String) data.get("data"));
		values.put("display_mode", (String) data.get("display_mode"));
		values.put("issue_id", (Long) data.get("issue_id"));
		values.put("norm_x", (Float) data.get("norm_x"));
		values.put("norm_y", (Float) data.get("norm_y"));
		values.put("content_type", (String) data.get("content_type"));
		values.put("type", (String) data.get("type"));
		values.put("obj_id", (Long) data.get("obj_id"));
		// Keeps an existing synchId, otherwise generates one, so a note keeps its identity on a
		// later save.
		values.put("synchId", note.getSynchId() != null ? note.getSynchId() : VPUtilities.genSynchId());
		// A null timestamp becomes the current time in milliseconds.
		values.put("timestamp", timestamp != null ? timestamp.longValue() : new Date().getTime());
		values.put("userId", (String) data.get("userId"));
		values.put("x", (Float) data.get("x"));
		values.put("y", (Float) data.get("y"));

		XRLog.i("insert into note values " + values.toString());
		long result = database.insert("note", null, values);
		database.close();
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		// The long row id is narrowed to int, with -1 on failure. Ids above Integer.MAX_VALUE
		// would wrap to negative values.
		return (int) result;		
	}

	@Override
	public boolean updateNote(INote note) {
		// Rewrites every column except id and synchId for the row named by the map's id. Returns
		// true when that row existed.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		ContentValues values = new ContentValues();
		Map<String, Object> data = note.unwrap();

		Long timestamp = (Long) data.get("timestamp");
		values.put("app_id", (String) data.get("app_id"));
		values.put("data", (String) data.get("data"));
		values.put("display_mode", (String) data.get("display_mode"));
		values.put("issue_id", (Long) data.get("issue_id"));
		values.put("norm_x", (Float) data.get("norm_x"));
		values.put("norm_y", (Float) data.get("norm_y"));
		values.put("content_type", (String) data.get("content_type"));
		values.put("type", (String) data.get("type"));
		values.put("obj_id", (Long) data.get("obj_id"));
		values.put("userId", (String) data.get("userId"));
		values.put("x", (Float) data.get("x"));
		values.put("y", (Float) data.get("y"));
		// A null timestamp is replaced by the current time, so an update can move a note's time
		// forward.
		values.put("timestamp", timestamp != null ? timestamp.longValue() : new Date().getTime());
		// String.valueOf on the map's id; a missing id binds "null" and updates nothing.
		String [] args = new String[]{String.valueOf(data.get("id"))};

		XRLog.i("updateNoteWhereId " + args[0]);
		// updating row
		int result = database.update("note", values, NOTE_WHERE_ID_SQL, args);

		database.close();
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return result > 0;	
	}

	@Override
	public boolean deleteNote(Object noteId) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		String[] args = new String[]{String.valueOf(noteId)};

		// Removes the note with that id. Returns true when a row was removed.
		int result = database.delete("note", NOTE_WHERE_ID_SQL, args);
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return result > 0;	
	}

	@Override
	public boolean deleteNotes(Object issueId, Object objectId, String noteType) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();

		// Deletes every note on one object of one type within an issue, for example all notes of
		// that type on object 4 of issue 9.
		int result = database.delete("note", 
				NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL, 
				new String[]{String.valueOf(issueId), String.valueOf(objectId), noteType});

		database.close();
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return result > 0;	
	}

	@Override
	public boolean deleteAllNotes(Object issueId) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		// Removes all notes of the issue regardless of object or type.
		int result = database.delete("note", DELETE_NOTE_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)});
		database.close();
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return result > 0;
	}

	@Override
	public List<INote> getObjectsWithNotes(Object issueId) {
		// Opens a readable database and queries
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_SQL + " issueId:" + issueId);
		}

		// performQuery returns null on a query error; the null check below then leaves the result
		// empty instead of throwing.
		Cursor cursor = performQuery(database, GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)});

		// Initialize result list
		List<INote> result = new ArrayList<INote>();

		// Each matching row becomes a NoteWrapper, so an object with three notes appears three
		// times in the list.
		if (cursor != null) {
			if (DEBUG) {
				if (cursor.getCount() > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}
			if (cursor.moveToFirst()) {
				do {
					try {
						Map <String, Object> data = new HashMap<String, Object>();
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("data", cursor.getString(cursor.getColumnIndex("data")));
						data.put("display_mode", cursor.getString(cursor.getColumnIndex("display_mode")));
						data.put("id", cursor.getInt(cursor.getColumnIndex("id")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("norm_x", cursor.getFloat(cursor.getColumnIndex("norm_x")));
						data.put("norm_y", cursor.getFloat(cursor.getColumnIndex("norm_y")));
						data.put("content_type", cursor.getString(cursor.getColumnIndex("content_type")));
						data.put("type", cursor.getString(cursor.getColumnIndex("type")));
						data.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						data.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
						data.put("userId", cursor.getString(cursor.getColumnIndex("userId")));
						data.put("x", cursor.getFloat(cursor.getColumnIndex("x")));
						data.put("y", cursor.getFloat(cursor.getColumnIndex("y")));
						result.add(new NoteWrapper(data));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		database.close();

		return result;
	}


	@Override
	public List<INote> getObjectsWithNotes(Object issueId, String objType) {
		// Same rows as the one-argument form narrowed to one type, read with rawQuery directly
		// inside its own try.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_AND_TYPE_SQL + " issueId:" + issueId + " type: " + objType);
		}

		Cursor cursor; 

		List<INote> notes = new ArrayList<INote>();

		try {
			cursor = database.rawQuery(GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_AND_TYPE_SQL, new String[]{String.valueOf(issueId), objType});

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					try {
						Map <String, Object> data = new HashMap<String, Object>();
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("data", cursor.getString(cursor.getColumnIndex("data")));
						data.put("display_mode", cursor.getString(cursor.getColumnIndex("display_mode")));
						data.put("id", cursor.getInt(cursor.getColumnIndex("id")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("norm_x", cursor.getFloat(cursor.getColumnIndex("norm_x")));
						data.put("norm_y", cursor.getFloat(cursor.getColumnIndex("norm_y")));
						data.put("content_type", cursor.getString(cursor.getColumnIndex("content_type")));
						data.put("type", cursor.getString(cursor.getColumnIndex("type")));
						data.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						data.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
						data.put("userId", cursor.getString(cursor.getColumnIndex("userId")));
						data.put("x", cursor.getFloat(cursor.getColumnIndex("x")));
						data.put("y", cursor.getFloat(cursor.getColumnIndex("y")));
						notes.add(new NoteWrapper(data));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}
		database.close();

		return notes;
	}


	@Override
	public List<ICatalogItem> getIssuesWithNotes() {
		// Opens a writable database and query
		int init = (int) System.currentTimeMillis();
		// Returns catalog items for issues that have at least one note, one per distinct
		// (issue_id, app_id) pair.
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_ANNOTATED_ISSUES_SQL);
		}

		// Initializes result list
		List<ICatalogItem> result = new ArrayList<ICatalogItem>();

		Cursor cursor;
		// Declared outside the try so the pairs are gathered first, and the cursor is closed
		// before any catalog lookup starts.
		List<Pair<Long,String>> issueIds = new ArrayList<Pair<Long,String>>();

		// Retrieves issue ids
		try {
			cursor = database.rawQuery(GET_ANNOTATED_ISSUES_SQL, new String[0]);

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			if (cursor.moveToFirst()) {
				do {
					try {
						int index = cursor.getColumnIndex("issue_id");
						issueIds.add(new Pair<Long,String>(cursor.getLong(index), cursor.getString(cursor.getColumnIndex("app_id"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while ( cursor.moveToNext());
			}
			cursor.close();

			// resolve each (issue id, app id) pair to its catalog item
			Iterator<Pair<Long,String>> iterator = issueIds.iterator();
			Pair<Long,String> bookmarkId;
			while (iterator.hasNext()) {
				bookmarkId = iterator.next();
				// getIssue is called as (app id, issue id); a null result skips that pair.
				ICatalogItem issue = CatalogDataSource.getInstance().getIssue(bookmarkId.second, bookmarkId.first);
				if (issue != null) {
					result.add(issue);
				}
			}
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}

		} catch (SQLException e) {
			// DO NOTHING
		}
		database.close();

		return result;
	}

	/* Path stuff */
	@Override
	public int addPath(IPath path) {
		// Stores one drawn path. points is saved as the wrapper's string, unchanged, and no
		// timestamp column is written.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		ContentValues values = new ContentValues();
		Map<String, Object> data = path.unwrap();


		values.put("issue_id", (Long) data.get("issue_id"));
		values.put("page_id", (Long) data.get("page_id"));
		values.put("app_id", (String) data.get("app_id"));
		// sequence_number, color and alpha must be Integer in the map and thickness must be Float,
		// or the casts throw.
		values.put("sequence_number", (Integer) data.get("sequence_number"));
		values.put("color", (Integer) data.get("color"));
		values.put("alpha", (Integer) data.get("alpha"));
		values.put("thickness", (Float) data.get("thickness"));
		values.put("points", (String) data.get("points"));
		// Keeps the path's synchId when present, otherwise generates one.
		values.put("synchId", path.getSynchId() != null ? path.getSynchId() : VPUtilities.genSynchId());

		XRLog.i("insert into path values " + values.toString());
		long result = database.insert("path", null, values);
		database.close();
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		// Row id narrowed to int, -1 on failure.
		return (int) result;		
	}

	@Override
	public boolean deletePath(IPath path) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		XRLog.i("delete path where:id=?;");
		// The id comes from the path's unwrap() map. A map without id binds "null" and deletes
		// nothing.
		int rows = database.delete("path", DELETE_PATH_WHERE_SQL, new String[] {String.valueOf(path.unwrap().get("id"))});
		database.close();
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return rows > 0;
	}

	@Override
	public boolean deletePaths(Object issueId, Object pageId) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();

		// Arguments are issue id then page id, matching the clause order.
		String[] args = new String[] { String.valueOf(issueId), String.valueOf(pageId)};
		XRLog.i("delete paths where:" + DELETE_PATH_WHERE_ISSUE_ID_AND_PAGE_ID_SQL);
		int rowsDeleted = database.delete("path", DELETE_PATH_WHERE_ISSUE_ID_AND_PAGE_ID_SQL, args);
		database.close();

		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			// The deleted row count appears only in the debug log; callers see only whether it was
			// above zero.
			XRLog.i("Query executed in " + (end-init) + "ms deleted:" + rowsDeleted + " rows");
		}
		return rowsDeleted > 0;	
	}

	@Override
	public boolean deleteAllPaths(Object issueId) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();

		// Clears every path of the issue across all pages.
		String[] args = new String[] { String.valueOf(issueId)};
		XRLog.i("delete paths where:" + DELETE_PATH_WHERE_ISSUE_ID_SQL);
		int rowsDeleted = database.delete("path", DELETE_PATH_WHERE_ISSUE_ID_SQL, args);
		database.close();		
		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return rowsDeleted > 0;	
	}

	@Override
	public List<IPath> getPaths(Object issueId, Object pageId) {
		// Returns the paths of one page in cursor order. The SQL has no ORDER BY, so
		// sequence_number is not used to order them.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_PATHS_WHERE_ISSUE_ID_AND_PAGE_ID_SQL);
		}

		Cursor cursor;
		List<IPath> paths = new ArrayList<IPath>();

		try {
			cursor = database.rawQuery(GET_PATHS_WHERE_ISSUE_ID_AND_PAGE_ID_SQL, new String[]{String.valueOf(issueId), String.valueOf(pageId)});

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			if (cursor.moveToFirst()) {
				do {
					try {
						Map <String, Object> data = new HashMap<String, Object>();
						data.put("id", cursor.getInt(cursor.getColumnIndex("id")));
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("page_id", cursor.getLong(cursor.getColumnIndex("page_id")));
						data.put("sequence_number", cursor.getInt(cursor.getColumnIndex("sequence_number")));
						data.put("thickness", cursor.getFloat(cursor.getColumnIndex("thickness")));
						data.put("color", cursor.getInt(cursor.getColumnIndex("color")));
						data.put("alpha", cursor.getInt(cursor.getColumnIndex("alpha")));
						data.put("points", cursor.getString(cursor.getColumnIndex("points")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						paths.add(new PathWrapper(data));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			// clean up 
			cursor.close();
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return paths;
	}

	@Override
	public IPath getPathForId(Object pathId) {
		// Returns the first path with that id, or null when none matched or the query failed.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_PATHS_WHERE_ID_SQL);
		}

		Cursor cursor;
		List<IPath> paths = new ArrayList<IPath>();

		try {
			cursor = database.rawQuery(GET_PATHS_WHERE_ID_SQL, new String[]{String.valueOf(pathId)});

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			if (cursor.moveToFirst()) {
				do {
					try {
						Map <String, Object> data = new HashMap<String, Object>();
						data.put("id", cursor.getInt(cursor.getColumnIndex("id")));
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("page_id", cursor.getLong(cursor.getColumnIndex("page_id")));
						data.put("sequence_number", cursor.getInt(cursor.getColumnIndex("sequence_number")));
						data.put("thickness", cursor.getFloat(cursor.getColumnIndex("thickness")));
						data.put("color", cursor.getInt(cursor.getColumnIndex("color")));
						data.put("alpha", cursor.getInt(cursor.getColumnIndex("alpha")));
						data.put("points", cursor.getString(cursor.getColumnIndex("points")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));

						paths.add(new PathWrapper(data));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			// clean up 
			cursor.close();
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		// Empty list yields null.
		return paths.size() > 0 ? paths.get(0) : null;
	}

	@Override
	public List<IPath> getAllPaths() {
		// Returns every stored path of every issue, one wrapper per row.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_ALL_PATHS_SQL);
		}

		Cursor cursor;
		List<IPath> paths = new ArrayList<IPath>();

		try {
			cursor = database.rawQuery(GET_ALL_PATHS_SQL, new String[0]);

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			if (cursor.moveToFirst()) {
				do {
					try {
						Map <String, Object> data = new HashMap<String, Object>();
						data.put("id", cursor.getInt(cursor.getColumnIndex("id")));
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("page_id", cursor.getLong(cursor.getColumnIndex("page_id")));
						data.put("sequence_number", cursor.getInt(cursor.getColumnIndex("sequence_number")));
						data.put("thickness", cursor.getFloat(cursor.getColumnIndex("thickness")));
						data.put("color", cursor.getInt(cursor.getColumnIndex("color")));
						data.put("alpha", cursor.getInt(cursor.getColumnIndex("alpha")));
						data.put("points", cursor.getString(cursor.getColumnIndex("points")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						paths.add(new PathWrapper(data));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			// clean up 
			cursor.close();
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();
		return paths;
	}

	@Override
	public Map<Long, List<IPath>> getPathsForIssue(Object issueId) {
		// Returns the issue's paths grouped into one list per page id. Rows come sorted by
		// page_id, so each page's paths arrive together.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();

		if (DEBUG) {
			XRLog.d("getPaths query: " + GET_PATHS_WHERE_ISSUE_ID_SQL);
		}

		Cursor cursor;
		Map<Long, List<IPath>> paths = new HashMap<Long, List<IPath>>();

		try {
			cursor = database.rawQuery(GET_PATHS_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)});

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.d("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.d("CURSOR IS EMPTY");
				}
			}

			// Stays null until the first row, so an issue with no paths gives an empty map rather
			// than an entry under -1.
			List<IPath> pathsForPage = null;
			// -1 means no page has been seen yet.
			long currentPageId = -1;
			long pageId;
			
			// rows are ordered by page, so paths are grouped page by page
			if (cursor.moveToFirst()) {
				do {
					// page_id is read outside the inner try, so it drives grouping even if
					// building the wrapper then fails. A page whose rows all fail ends up with an
					// empty list.
					pageId = cursor.getLong(cursor.getColumnIndex("page_id"));
					if (pageId != currentPageId) {					
						if(pathsForPage != null) {
							// Stores the page just finished before switching to the new one.
							paths.put(currentPageId, pathsForPage);
						}
						pathsForPage = new ArrayList<IPath>();
						currentPageId = pageId;
						
					}
					
					try {
						Map <String, Object> data = new HashMap<String, Object>();
						data.put("id", cursor.getInt(cursor.getColumnIndex("id")));
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("page_id", cursor.getLong(cursor.getColumnIndex("page_id")));
						data.put("sequence_number", cursor.getInt(cursor.getColumnIndex("sequence_number")));
						data.put("thickness", cursor.getFloat(cursor.getColumnIndex("thickness")));
						data.put("color", cursor.getInt(cursor.getColumnIndex("color")));
						data.put("alpha", cursor.getInt(cursor.getColumnIndex("alpha")));
						data.put("points", cursor.getString(cursor.getColumnIndex("points")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						// Added to the list of the current page.
						pathsForPage.add(new PathWrapper(data));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
				// Stores the last page after the loop, since the in-loop store fires only on a
				// page change. Trace pages 3, 3, 8: row three stores {3: [two paths]}, and this
				// line adds 8: [one path].
				if(pathsForPage != null) {
					paths.put(currentPageId, pathsForPage);
				}
			}

			// clean up 
			cursor.close();
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.d("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();
		return paths;
	}

	@Override
	public List<IHighlightedItem> getHighlightedItems(Long issueId) {
		// Uses GET_ONE_PATH_FOR_EVERY_PAGE_SQL, where GROUP BY page_id with SELECT * makes SQLite
		// return one row per page, with the other columns taken from one of that page's paths. The
		// list therefore holds one path per page that has drawings, ordered by page id.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		Cursor cursor; 

		if (DEBUG) {
			XRLog.i("query: " + GET_ONE_PATH_FOR_EVERY_PAGE_SQL);
		}

		List<IHighlightedItem> highlightedItems = new ArrayList<IHighlightedItem>();

		try {
			cursor = database.rawQuery(GET_ONE_PATH_FOR_EVERY_PAGE_SQL, new String[]{String.valueOf(issueId)});

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					try {

						Map <String, Object> data = new HashMap<String, Object>();
						data.put("id", cursor.getInt(cursor.getColumnIndex("id")));
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("page_id", cursor.getLong(cursor.getColumnIndex("page_id")));
						data.put("sequence_number", cursor.getInt(cursor.getColumnIndex("sequence_number")));
						data.put("thickness", cursor.getFloat(cursor.getColumnIndex("thickness")));
						data.put("color", cursor.getInt(cursor.getColumnIndex("color")));
						data.put("alpha", cursor.getInt(cursor.getColumnIndex("alpha")));
						data.put("points", cursor.getString(cursor.getColumnIndex("points")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						// The PathWrapper is stored as an IHighlightedItem, so each highlighted
						// page is represented by one of its own paths.
						highlightedItems.add(new PathWrapper(data));

					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return highlightedItems;
	}





	@Override
	public List<ICatalogItem> getHighlightedIssues() {
		// Opens a writable database and query
		int init = (int) System.currentTimeMillis();
		// Resolves issues that have drawn paths through CatalogDataSource, using the same pair
		// flow as the other issue lists.
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_HIGHLIGHTED_ISSUES_SQL);
		}

		// Initializes result list
		List<ICatalogItem> result = new ArrayList<ICatalogItem>();

		Cursor cursor; 
		List<Pair<Long,String>> issueIds = new ArrayList<Pair<Long,String>>();

		// Retrieves issue ids
		try {
			cursor = database.rawQuery(GET_HIGHLIGHTED_ISSUES_SQL, new String[0]);

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			if (cursor.moveToFirst()) {
				do {
					try {
						int index = cursor.getColumnIndex("issue_id");
						issueIds.add(new Pair<Long,String>(cursor.getLong(index), cursor.getString(cursor.getColumnIndex("app_id"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			// clean up 
			cursor.close();



			// resolve each (issue id, app id) pair to its catalog item
			Iterator<Pair<Long,String>> iterator = issueIds.iterator();
			Pair<Long,String> bookmarkId;
			while (iterator.hasNext()) {
				bookmarkId = iterator.next();
				// Unknown issues are skipped, so the list can be shorter than the number of
				// distinct pairs.
				ICatalogItem issue = CatalogDataSource.getInstance().getIssue(bookmarkId.second, bookmarkId.first);
				if (issue != null) {
					result.add(issue);
				}
			}
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}

		} catch (SQLException e) {
			// DO NOTHING
		}
		database.close();

		return result;
	}

	/**
	 * Runs a raw query on the given database.
	 * @param database: DB to query
	 * @param sqlQuery: sql query
	 * @param params: parameters to use in the query
	 * @return The cursor of the query, or null if the query failed
	 */
	private Cursor performQuery(SQLiteDatabase database, String sqlQuery, String[] params) {
		// Times only the rawQuery call. The caller owns any returned cursor and must close it;
		// getObjectsWithNotes does so after reading.
		int init = (int) System.currentTimeMillis();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sqlQuery, params);
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
		}

		return cursor;
	}

	/* Screen Capture stuff */

	private List<IScreenCapture> queryForScreenCaptures(String sql, String[] params) {
		// Shared reader for both screen capture lookups. It opens and closes its own handle, so
		// callers pass only SQL and arguments. It returns a list that is empty on no match or
		// error, never null.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();

		if (DEBUG) {
			XRLog.i("query: " + sql);
		}

		Cursor cursor; 

		List<IScreenCapture> captures = new ArrayList<IScreenCapture>();
		try {
			cursor = database.rawQuery(sql, params);
			int rows = cursor.getCount();

			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					try {
						// Each row becomes a map of the nine screencapture columns, with id read
						// as int and issue_id, obj_id and timestamp as long.
						Map<String, Object> data = new HashMap<String, Object>();
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("data", cursor.getString(cursor.getColumnIndex("data")));
						data.put("id", cursor.getInt(cursor.getColumnIndex("id")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						data.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
						data.put("title", cursor.getString(cursor.getColumnIndex("title")));
						data.put("userId", cursor.getString(cursor.getColumnIndex("userId")));
						captures.add(new ScreenCaptureWrapper(data));

					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			// close cursor
			cursor.close();
			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return captures;
	}

	@Override
	public IScreenCapture getScreenCapture(Object captureId) {
		// Returns the first capture with that id, or null.
		List<IScreenCapture> queryResult = queryForScreenCaptures(GET_SCREEN_CAPTURE_WHERE_ID_SQL, new String[]{String.valueOf(captureId)});
		return queryResult != null && queryResult.size() > 0 ? queryResult.get(0) : null;
	}

	@Override
	public List<IScreenCapture> getAllScreenCaptures() {
		// Returns every capture of every issue.
		List<IScreenCapture> captures = queryForScreenCaptures(GET_ALL_SCREEN_CAPTURES_SQL, new String[0]);

		if (DEBUG) {
			XRLog.d("ScreenCaptures: " + captures);
		}

		return captures;
	}


	@Override
	public int addScreenCapture(IScreenCapture screenCapture) {

		// Inserts one capture row. Returns the row id narrowed to int, or -1 on failure.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		ContentValues values = new ContentValues();
		Map<String, Object> data = screenCapture.unwrap();

		Long timestamp = (Long) data.get("timestamp");
		values.put("app_id", (String) data.get("app_id"));
		values.put("data", (String) data.get("data"));
		values.put("issue_id", (Long) data.get("issue_id"));
		values.put("obj_id", (Long) data.get("obj_id"));
		// Keeps the capture's synchId when set, otherwise generates one.
		values.put("synchId", screenCapture.getSynchId() != null ? screenCapture.getSynchId() : VPUtilities.genSynchId());
		// A null timestamp becomes the current time.
		values.put("timestamp", timestamp != null ? timestamp.longValue() : new Date().getTime());
		values.put("title", (String) data.get("title"));
		values.put("userId", (String) data.get("userId"));

		XRLog.i("insert into screenCapture values " + values.toString());
		long result = database.insert("screencapture", null, values);
		database.close();

		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return (int) result;
	}


	@Override
	public boolean updateScreenCapture(IScreenCapture screenCapture) {
		// Rewrites every column except id and synchId for the row whose id is in the map. Returns
		// true when that row existed.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		ContentValues values = new ContentValues();

		Map<String, Object> data = screenCapture.unwrap();
		Long timestamp = (Long) data.get("timestamp");

		values.put("app_id", (String) data.get("app_id"));
		values.put("data", (String) data.get("data"));
		values.put("issue_id", (Long) data.get("issue_id"));
		values.put("obj_id", (Long) data.get("obj_id"));
		// A null timestamp is replaced by the current time, so the update moves the capture's time
		// forward.
		values.put("timestamp", timestamp != null ? timestamp.longValue() : new Date().getTime());
		values.put("title", (String) data.get("title"));
		values.put("userId", (String) data.get("userId"));

		// updating row
		int result = database.update("screencapture", values, SCREEN_CAPTURE_WHERE_ID_SQL,
				new String[]{String.valueOf(data.get("id"))});

		database.close();

		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return result > 0;
	}


	@Override
	public boolean deleteScreenCapture(Object captureId) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		// Deletes by capture id alone.
		int result = database.delete("screencapture", SCREEN_CAPTURE_WHERE_ID_SQL,
				new String[]{String.valueOf(captureId)});
		database.close();

		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return result > 0;
	}

	@Override
	public boolean deleteScreenCaptures(Object issueId, Object objId) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		// Removes every capture attached to one object in one issue.
		int result = database.delete("screencapture", SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL,
				new String[]{String.valueOf(issueId), String.valueOf(objId)});

		database.close();

		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return result > 0;
	}

	@Override
	public boolean deleteAllScreenCaptures(Object issueId) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		// Removes every capture of the issue.
		int result = database.delete("screencapture", DELETE_SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL,
				new String[]{String.valueOf(issueId)});

		database.close();

		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return result > 0;	
	}

	/* Digitest stuff */

	private List<IDigitest> queryForDigitests(String sql, String[] params) {
		// Shared reader for digitest lookups. Like queryForScreenCaptures, it owns its handle and
		// returns a non-null list, empty on no match or error.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + sql);
		}

		Cursor cursor; 
		List<IDigitest> digitests = new ArrayList<IDigitest>();

		try {
			cursor = database.rawQuery(sql, params);

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					try {
						// Each row becomes a map of ten columns. id is read as Integer, which is
						// the type updateDigitest later casts it to.
						Map<String, Object> data = new HashMap<String, Object>();
						data.put("id", cursor.getInt(cursor.getColumnIndex("id")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("page_id", cursor.getLong(cursor.getColumnIndex("page_id")));
						data.put("area_id", cursor.getLong(cursor.getColumnIndex("area_id")));
						data.put("obj_id", cursor.getLong(cursor.getColumnIndex("obj_id")));
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("report", cursor.getString(cursor.getColumnIndex("report")));
						data.put("result", cursor.getString(cursor.getColumnIndex("result")));
						data.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						digitests.add(new DigitestWrapper(data));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			cursor.close();

			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return digitests;
	}

	@Override
	public IDigitest getDigitest(Object pageId, Object areaId) {
		// Returns the first row for that page and area, or null. The issue id is not part of the
		// lookup.
		List<IDigitest> digitests = queryForDigitests(GET_DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL, new String[]{String.valueOf(pageId), String.valueOf(areaId)});
		return (digitests != null && digitests.size() > 0) ? digitests.get(0) : null;
	}

	@Override
	public List<IDigitest> getAllDigitests() {
		// Returns every digitest row of every issue.
		List<IDigitest> digitests = queryForDigitests(GET_ALL_DIGITESTS_SQL, new String[0]);

		if (DEBUG) {
			XRLog.d("Digitests: " + digitests);
		}

		return digitests;
	}

	@Override
	public int addDigitest(IDigitest digitest) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		ContentValues values = new ContentValues();
		Map<String, Object> data = digitest.unwrap();
		// The id is read through getId() instead of the map, and decides whether the insert
		// supplies an id of its own.
		int digitestId = digitest.getId();


		/**
		 * We only explicitly add the id if it's anything different from
		 * -1. In other case, we let the database add it automatically.
		 */
		Long timestamp = (Long) data.get("timestamp");
		if (digitestId != -1) {
			values.put("id", digitestId);
		}
		values.put("issue_id", (Long) data.get("issue_id"));
		values.put("page_id", (Long) data.get("page_id"));
		values.put("area_id", (Long) data.get("area_id"));
		values.put("obj_id", (Long) data.get("obj_id"));
		values.put("app_id", (String) data.get("app_id"));
		values.put("report", (String) data.get("report"));
		values.put("result", (String) data.get("result"));
		values.put("timestamp", timestamp != null ? timestamp.longValue() : new Date().getTime());
		// Keeps the digitest's synchId when set, otherwise generates one.
		values.put("synchId", digitest.getSynchId() != null ? digitest.getSynchId() : VPUtilities.genSynchId());
		// inserting row
		XRLog.i("insert into digitest values " + values.toString());
		long result = database.insert("digitest", null, values);

		database.close();

		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		// Row id narrowed to int, -1 on failure.
		return (int) result;
	}

	@Override
	public boolean updateDigitest(IDigitest digitest) {
		// Rewrites the row whose id is in the map, leaving synchId as stored. Returns true when
		// that row existed.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		ContentValues values = new ContentValues();
		Map<String, Object> data = digitest.unwrap();
		Long timestamp = (Long) data.get("timestamp");
		// The map must hold id as Integer, as queryForDigitests stores it. The value written
		// equals the one the where clause matches, so the row keeps its id.
		values.put("id", (Integer) data.get("id"));
		values.put("issue_id", (Long) data.get("issue_id"));
		values.put("page_id", (Long) data.get("page_id"));
		values.put("area_id", (Long) data.get("area_id"));
		values.put("obj_id", (Long) data.get("obj_id"));
		values.put("app_id", (String) data.get("app_id"));
		values.put("report", (String) data.get("report"));
		values.put("result", (String) data.get("result"));
		// A null timestamp becomes the current time.
		values.put("timestamp", timestamp != null ? timestamp.longValue() : new Date().getTime());

		// updating row
		int result = database.update("digitest", values, DIGITEST_WHERE_ID_SQL,
				new String[]{String.valueOf(data.get("id"))});

		database.close();

		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return result > 0;
	}

	@Override
	public boolean deleteDigitest(Object pageId, Object areaId) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		// Deletes by page and area, the same key getDigitest reads with.
		int result = database.delete("digitest", DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL,
				new String[]{String.valueOf(pageId), String.valueOf(areaId)});

		database.close();

		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return result > 0;
	}

	@Override
	public boolean deleteDigitests(Object issueId, Object objId, Object timestamp) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		// Each argument goes through String.valueOf and fills the where clause's three
		// placeholders in the order given. Returns true when at least one row was removed.
		int result = database.delete("digitest", DIGITEST_WHERE_ISSUE_ID_SQL,
				new String[]{String.valueOf(issueId), String.valueOf(objId), String.valueOf(timestamp)});

		database.close();

		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return result > 0;
	}

	@Override
	public boolean deleteAllDigitests(Object issueId) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		// Removes every digitest row of the issue.
		int result = database.delete("digitest", DELETE_DIGITEST_WHERE_ISSUE_ID_SQL,
				new String[]{String.valueOf(issueId)});

		database.close();

		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return result > 0;
	}

	/* Highlight stuff */

	@Override
	public boolean addHighlight(IHighlight highlight) {

		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		
		// referenceId and issue_id must be Long in the map, app_id and data String.
		Map<String, Object> data = highlight.unwrap();
		ContentValues values = new ContentValues();
		values.put("referenceId", (Long) data.get("referenceId"));
		values.put("issue_id", (Long) data.get("issue_id"));
		values.put("app_id", (String) data.get("app_id"));
		values.put("data", (String) data.get("data"));
		// Keeps the highlight's synchId when set, otherwise generates one.
		values.put("synchId", highlight.getSynchId() != null ? highlight.getSynchId() : VPUtilities.genSynchId());

		// inserting row
		XRLog.i("insert into highlight values " + values.toString());
		long result = database.insert("highlight", null, values);
		database.close();

		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		
		// insert returns -1 only on failure, so any row id means success.
		return result != -1;
	}

	@Override
	public boolean updateHighLight(IHighlight highlight) {
		// Rows are matched on referenceId alone. Every highlight row with that reference id,
		// whatever its issue, gets these four values, and synchId is left as stored.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		ContentValues values = new ContentValues();

		Map<String, Object> data = highlight.unwrap();
		values.put("referenceId", (Long) data.get("referenceId"));
		values.put("issue_id", (Long) data.get("issue_id"));
		values.put("app_id", (String) data.get("app_id"));
		values.put("data", (String) data.get("data"));

		// updating row
		int result = database.update("highlight", values, HIGHLIGHT_WHERE_ARTICLE_ID_SQL,
				new String[]{String.valueOf(data.get("referenceId"))});

		// Returns true when at least one row was rewritten.
		database.close();


		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}

		return result > 0;
	}



	@Override
	public boolean deleteHighlight(Object articleId) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
		// The argument is compared with referenceId, so the matching rows are removed from every
		// issue.
		String [] params = new String[] { String.valueOf(articleId) };
		int result = database.delete("highlight", HIGHLIGHT_WHERE_ARTICLE_ID_SQL, params);

		database.close();

		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return result > 0;	
	}

	@Override
	public boolean deleteAllHighlights(Object issueId) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();

		// Removes every highlight of the issue.
		int result = database.delete("highlight", HIGHLIGHT_WHERE_ISSUE_ID_SQL,
				new String[]{String.valueOf(issueId)});

		database.close();

		if (DEBUG) {
			int end = (int) System.currentTimeMillis();
			XRLog.i("Query executed in " + (end-init) + "ms");
		}
		return result > 0;	

	}

	@Override
	public List<IHighlight> getAllHighlights() {
		// Returns every highlight of every issue. Each row yields a HighLightWrapper built from
		// five columns only.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_ALL_HIGHLIGHTS_SQL);
		}

		Cursor cursor;
		List<IHighlight> highlights = new ArrayList<IHighlight>();
		try {
			cursor = database.rawQuery(GET_ALL_HIGHLIGHTS_SQL, new String[0]);

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					try {
						Map<String, Object> data = new HashMap<String, Object>();
						// referenceId and issue_id are read as long, app_id, data and synchId as
						// strings.
						data.put("referenceId", cursor.getLong(cursor.getColumnIndex("referenceId")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("data", cursor.getString(cursor.getColumnIndex("data")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						highlights.add(new HighLightWrapper(data));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			// close cursor
			cursor.close();

			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return highlights;
	}
	
	@Override
	public List<IHighlight> getHighlights(Object issueId) {

		// Returns the highlights of one issue in cursor order, empty on no match or error.
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_HIGHLIGHTS_WHERE_ISSUE_ID_SQL);
		}

		Cursor cursor;
		List<IHighlight> highlights = new ArrayList<IHighlight>();
		try {
			cursor = database.rawQuery(GET_HIGHLIGHTS_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf(issueId)});

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					try {
						Map<String, Object> data = new HashMap<String, Object>();
						data.put("referenceId", cursor.getLong(cursor.getColumnIndex("referenceId")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("data", cursor.getString(cursor.getColumnIndex("data")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						highlights.add(new HighLightWrapper(data));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			// close cursor
			cursor.close();

			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return highlights;
	}

	@Override
	public List<IHighlight> getHighlights(Object issueId, Object refId) {
		int init = (int) System.currentTimeMillis();
		SQLiteDatabase database = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();
		if (DEBUG) {
			XRLog.i("query: " + GET_HIGHLIGHTS_WHERE_ISSUE_ID_SQL);
		}

		Cursor cursor;
		List<IHighlight> highlights = new ArrayList<IHighlight>();
		try {
			// refId is bound first because the where clause lists referenceId before issue_id;
			// swapping them would compare each value with the other column.
			cursor = database.rawQuery(GET_HIGHLIGHTS_WHERE_ARTICLE_ID_AND_ISSUE_ID_SQL, 
					new String[]{String.valueOf(refId), String.valueOf(issueId)});

			int rows = cursor.getCount();
			if (DEBUG) {
				if (rows > 0) {
					XRLog.i("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					XRLog.i("CURSOR IS EMPTY");
				}
			}

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					try {
						Map<String, Object> data = new HashMap<String, Object>();
						data.put("referenceId", cursor.getLong(cursor.getColumnIndex("referenceId")));
						data.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
						data.put("app_id", cursor.getString(cursor.getColumnIndex("app_id")));
						data.put("data", cursor.getString(cursor.getColumnIndex("data")));
						data.put("synchId", cursor.getString(cursor.getColumnIndex("synchId")));
						highlights.add(new HighLightWrapper(data));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			// close cursor
			cursor.close();

			if (DEBUG) {
				int end = (int) System.currentTimeMillis();
				XRLog.i("Query executed in " + (end-init) + "ms");
			}
		} catch (SQLException e) {
			// DO NOTHING
		}

		database.close();

		return highlights;
	}

	@Override
	public boolean addOrReplaceHighlights(List<IHighlight> highlights) {
		return false;
	}

	@Override
	public boolean deleteHighlightsWhereTypeAndReferenceId(
			HighlightType highlightType, Object referenceId) {
		return false;
	}

	@Override
	public boolean deleteHighlightsWhereTypeAndIssueId(
			HighlightType highlightType, Object issueId) {
		return false;
	}

	@Override
	public ILocalIssueProperties getIssueProperties(Long issueId) {
		return null;
	}

	@Override
	public Map<Long, ILocalIssueProperties> getAllIssueLocalProperties() {
		return null;
	}

	@Override
	public boolean insertOrUpdateLocalIssueProperties(
			ILocalIssueProperties localIssueProperties) {
		return false;
	}

	@Override
	public boolean insertOrUpdateMultipleLocalIssueProperties(
			List<ILocalIssueProperties> localIssueProperties) {
		return false;
	}

	@Override
	public boolean deleteLocalIssueProperties(Long issueId) {
		return false;
	}	

}
