/*
 * Reads one issue's SQLite database and turns its rows into wrapper objects for articles,
 * sections, pages, page sets, areas, extras and search terms. One shared instance, reached through
 * getInstance, serves every call. Each public method locks that instance and opens a fresh
 * IssueDBHelper for the given issue id, or a TermsDBHelper for term searches. It then runs one raw
 * query, copies each cursor row into a string-keyed map, passes that map to a wrapper constructor,
 * and closes the cursor, database and helper before returning. The SQL constants and the AS_ alias
 * names tie each query to the column names that the mapping code reads back, and the static
 * multiServer flag decides where issue_id comes from.
 */
package com.selsaria.viewerplus.core.data.sources.issue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.helper.IssueDBHelper;
import com.selsaria.viewerplus.core.data.sources.issue.helper.TermsDBHelper;
import com.selsaria.viewerplus.core.data.sources.issue.interfaces.IIssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.AreaWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.ArticleTermWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.ArticleWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.ExtraWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.PageSetWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.PageTermWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.PageWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.SectionWrapper;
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
 * Issue data source implementation. Accesses database.
 */
public class IssueDataSource implements IIssueDataSource {

    // Column aliases used by the queries below:
    // xxxxx as AS_xxxxx
    public static final String AS_SECTION_TITLE = "section_title";
    /**
     * Alias for the lowest page position of an article or section. The article readers also use
     * this constant as the model-map key. GET_ARTICLES_SQL writes the alias literally in its
     * select list but orders by this constant, so the constant and that literal text must stay
     * equal.
     */
    public static final String AS_FIRST_PAGE = "first_page";
    /**
     * Alias for the highest page position among a section's articles. It is read back only by
     * getSections.
     */
    public static final String AS_LAST_PAGE = "last_page";

    /**
     * The area queries give the page's own dimensions these aliases so they do not collide with
     * the width and height columns that a.* brings from the area table.
     */
    public static final String AS_PAGE_WIDTH = "page_width";
    public static final String AS_PAGE_HEIGHT = "page_height";
    /**
     * Both area and extra_content have a type column. Aliasing each one lets the mapping code read
     * the area's type and the joined extra's type separately from the same row.
     */
    public static final String AS_AREA_TYPE = "area_type";
    public static final String AS_EXTRA_TYPE = "extra_type";
    /**
     * Holds a.page_id in GET_AREAS_SQL. e.* also brings a page_id column, and that column is NULL
     * when the LEFT JOIN finds no extra, so grouping and ordering by this alias always see the
     * area's own page.
     */
    public static final String AS_PAGE_ID = "pageId";
    /**
     * Alias for the term table's type column in both term searches. The mapping code stores it in
     * the model map under this same constant.
     */
    public static final String AS_TERM_TYPE = "term_type";
    /**
     * Read once, when the class is initialised, from the application's configuration.
     * VPApplication must therefore already have an instance and a configuration before any member
     * of this class is first touched. When the flag is true, every page and article model takes
     * its issue_id from the caller's argument instead of from the row.
     */
    private static final boolean multiServer = VPApplication.getInstance().getVPConfiguration().getMultiServerSupport();
    //////////////////////////////// INSTANCE ////////////////////////////////
    private static IssueDataSource mInstance;

    /**
     * Creates the instance lazily. Because the method is synchronized, concurrent first calls
     * still produce only one object. Every query method locks the returned object, so all database
     * reads through this class run one at a time across threads.
     */
    public synchronized static IssueDataSource getInstance() {
        if (mInstance == null)
            mInstance = new IssueDataSource();
        return mInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private IssueDataSource() {
    }

    /**
     * Captured from the application instance when the singleton is built. Each method passes it to
     * a new database helper.
     */
    private Context mContext = VPApplication.getInstance();

    /**
     * In SQLite, a comma list of tables followed by ON behaves as an inner join, so an article
     * with no article_page row does not appear. With GROUP BY a.id, MIN(p.position) gives each
     * article's first page. In SQLite, the bare p.position column then comes from the row that
     * holds that minimum. For example, an article on positions 7 and 3 gets first_page 3 and sorts
     * by 3.
     */
    public static final String GET_ARTICLES_SQL = "SELECT DISTINCT a.* , p.position, MIN(p.position) as " +
            "first_page FROM article  a , article_page  ap, page p ON a.id=ap.article_id AND ap.page_id=p" +
            ".id  GROUP BY a.id ORDER BY " + AS_FIRST_PAGE +";";

    /**
     * %1$s is replaced by the OR-joined LIKE conditions that getArticleTerms builds. Grouping by
     * article id leaves one row per matching article, even when several terms match it.
     */
    private static final String GET_ARTICLES_WHERE_TERMS_LIKE = "SELECT t.name, at.*, t.type as term_type FROM term t, " + "article_term" + " at " +
            " ON t.id=at.term_id WHERE %1$s GROUP BY at.article_id ORDER BY at.article_id;";


    /**
     * Ordering by page_id keeps each page's extras next to each other, which the grouping loop in
     * getExtras(Object) depends on.
     */
    private static final String GET_EXTRAS_SQL = "SELECT * FROM extra_content ORDER BY page_id;";

    /**
     * Joins every article to its pages and to its section, then groups by section. A section whose
     * articles sit on positions 4, 5 and 9 gets first_page 4 and last_page 9. A section with no
     * article, or whose articles have no page, is missing from the result because all joins are
     * inner joins.
     */
    private static final String GET_SECTIONS_SQL = "SELECT a.section_id ," +
            "s.name as " + AS_SECTION_TITLE +
            " ,s.position"
            + " ,MIN(p.position) as " + AS_FIRST_PAGE +
            " ,MAX(p.position) as " + AS_LAST_PAGE +
            " FROM article_page ap,article a,page p,section s " +
            " ON ap.article_id=a.id"
            + " AND "
            + "ap.page_id=p.id"
            + " AND "
            + "a.section_id=s.id"
            + " GROUP BY s.id"
            + " ORDER BY s.position"
            + ";";
    /**
     * Pages come back in reading order, so the list index follows page position.
     */
    private static final String GET_PAGES_SQL = "SELECT * FROM page ORDER BY position;";
    /**
     * Page sets come back sorted by the position of their first page.
     */
    private static final String GET_PAGE_SET_SQL = "SELECT * FROM page_set ORDER BY first_page_position";

    /**
     * Because the filter is on a.id and the grouping is also by a.id, the query yields at most one
     * row. first_page is that article's lowest page position.
     */
    private static final String GET_ARTICLE_SQL = " SELECT a.* , p.position  , MIN(p.position) as " + AS_FIRST_PAGE +
            " FROM article  a , article_page  ap, page p ON a.id=ap.article_id AND ap.page_id=p.id WHERE a" +
            ".id=? " + "GROUP BY a.id ORDER BY p.position;";
    /**
     * After grouping, p.position is the position from the row that holds the minimum, so ordering
     * by it lists the section's articles by their first page.
     */
    private static final String GET_ARTICLES_WHERE_SECTION_ID_SQL = "SELECT a.* , p.position " +
            " , MIN(p.position) as " + AS_FIRST_PAGE +
            " FROM article  a , article_page  ap, page p ON a.id=ap.article_id AND ap.page_id" +
            "=p.id WHERE a.section_id=? GROUP BY a.id ORDER BY p.position";
    /**
     * The query has no ORDER BY, so the pages come back in whatever order SQLite produces.
     */
    private static final String GET_PAGES_WHERE_ARTICLE_ID_SQL = "SELECT p.* FROM article_page ap, page p  ON ap" +
            ".page_id=p.id" +
            " WHERE ap.article_id=?;";
    /**
     * Every extra attached to one page id, in the order SQLite returns them.
     */
    private static final String GET_EXTRAS_WHERE_PAGE_ID_SQL = "SELECT * FROM extra_content WHERE page_id=?;";
    /**
     * The page id is bound as text, so the lookup matches it under SQLite's type affinity rules
     * for the column.
     */
    private static final String GET_PAGE_WHERE_ID_SQL = "SELECT * FROM page WHERE id=?;";
    /**
     * Lists the articles with any part on the page at one position. No first page is computed
     * here, which is why getArticles(Object, int) stores -1 for it.
     */
    private static final String GET_ARTICLES_WHERE_PAGE_POSITION_SQL = "SELECT a.* FROM page p,article_page ap," +
            "article a ON p.id=ap.page_id AND ap.article_id=a.id WHERE p.position=?;";
    /**
     * Returns one row per article and page pair, sorted by page position. An article spanning
     * three pages therefore appears three times, once under each position.
     */
    private static final String GET_ARTICLES_INDEXED_BY_PAGE_POSITION_SQL = "SELECT a.* , p.position FROM " +
            "page p,article_page ap,article a ON p.id=ap.page_id AND ap.article_id=a.id ORDER BY " +
            "p.position;";

    /**
     * The placeholders are in the order page_id then area_id, and getExtra binds its arguments in
     * that same order.
     */
    private static final String GET_EXTRA_WHERE_AREA_ID_AND_PAGE_ID_SQL = "SELECT * FROM extra_content WHERE" +
            " page_id=? AND area_id=?;";
    /**
     * The LEFT JOIN keeps areas that have no matching extra, leaving the e columns NULL for them.
     * The inner join to page drops areas whose page row is missing. The base query has no ORDER
     * BY, and getAreas(Object) appends one of the two order clauses below.
     */
    private static final String GET_AREAS_SQL = "SELECT a.*, e.*, e.type as " + AS_EXTRA_TYPE + ", a.type as " + AS_AREA_TYPE + ", p.width as " + AS_PAGE_WIDTH + ", p.height as " + AS_PAGE_HEIGHT + ", a.page_id as " + AS_PAGE_ID + " FROM area a LEFT JOIN extra_content e " +
            "ON a.area_id=e.area_id AND a.page_id=e.page_id JOIN page p " +
            " ON p.id=a.page_id";
    /**
     * Within each page, areas are sorted ascending by a rank taken from the joined extra's type:
     * zoom ranks 3, richText ranks 2, and any other type or no extra ranks 1. On a page with a
     * zoom area, a richText area and a plain area, the plain one comes first and the zoom one
     * last.
     */
    private static final String GET_AREAS_SQL_APPEND_ORDER_BY = " ORDER BY " + AS_PAGE_ID + ", (case " +
            AS_EXTRA_TYPE + " when 'zoom' then 3 when 'richText' then 2 else 1 end)" +
            ";";
    /**
     * Same as the clause above, except that within a page the areas are first ordered by z_index
     * from highest to lowest. The extra-type rank then only breaks ties. This clause needs a
     * z_index column, and getAreas(Object) falls back to the other clause when the query fails.
     */
    private static final String GET_AREAS_SQL_APPEND_ORDER_BY_Z_INDEX = " ORDER BY " + AS_PAGE_ID + ", z_index desc, (case " +
            AS_EXTRA_TYPE + " when 'zoom' then 3 when 'richText' then 2 else 1 end)" +
            ";";

    /**
     * The page-side counterpart of GET_ARTICLES_WHERE_TERMS_LIKE. It yields one row per page that
     * matches any of the terms.
     */
    private static final String GET_PAGES_WHERE_TERMS_LIKE = "SELECT t.name, pt.*, t.type as term_type FROM term t, " + "page_term" + " pt " +
            " ON t.id=pt.term_id WHERE %1$s GROUP BY pt.page_id ORDER BY pt.page_id;";

    /**
     * The same join as GET_AREAS_SQL, restricted to one page and without ordering or a pageId
     * alias.
     */
    private static final String GET_AREAS_WHERE_PAGE_ID_SQL = "SELECT a.*, e.*, e.type as " + AS_EXTRA_TYPE + ", a.type as " + AS_AREA_TYPE + ", p.width as " + AS_PAGE_WIDTH + ", p.height as " + AS_PAGE_HEIGHT + " FROM area a LEFT JOIN extra_content e " +
            "ON a.area_id=e.area_id AND a.page_id=e.page_id JOIN page p " +
            " ON p.id=a.page_id WHERE " +
            "a.page_id= ? ;";
    /**
     * The same join filtered only by area_id. Because areas join extras on both area_id and
     * page_id, one area_id may still match areas on several pages.
     */
    private static final String GET_AREA_WHERE_AREA_ID_SQL = "SELECT a.*, e.*, e.type as " + AS_EXTRA_TYPE + ", a.type as " + AS_AREA_TYPE + ", p.width as " + AS_PAGE_WIDTH + ", p.height as " + AS_PAGE_HEIGHT + " FROM area a LEFT JOIN extra_content e " +
            "ON a.area_id=e.area_id AND a.page_id=e.page_id JOIN page p " +
            " ON p.id=a.page_id WHERE" +
            " a.area_id= ? ;";

    /**
     * Returns every article that has at least one page, ordered by first page. issueId must be a
     * Long, because the cast throws otherwise. A failed query or an empty table gives an empty
     * list, and a row that fails to map is left out while the other rows continue.
     */
    @Override
    public List<IArticle> getArticles(Object issueId) {
        synchronized (IssueDataSource.getInstance()) {
            // Both timestamps are truncated to int. Their difference still equals the elapsed
            // milliseconds, because the truncation wraps both values in the same way for any span
            // shorter than about 24 days.
            int time = (int) System.currentTimeMillis();
            Long id = (Long) issueId;
            IssueDBHelper helper = new IssueDBHelper(mContext, id);
            // Each call opens its own database through a new helper and closes both before
            // returning. No connection outlives the call.
            SQLiteDatabase db = helper.getReadableDatabase();
            List<IArticle> objList = new ArrayList<IArticle>();
            try {
                String query = GET_ARTICLES_SQL;

                XRLog.i("queryXXX: " + query);
                Cursor cursor = db.rawQuery(query, null);

                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() :
                        "CURSOR IS EMPTY");
                // moveToFirst returns false on an empty cursor, so the loop body never runs and
                // the empty list is returned.
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            Map<String, Object> modelMap = new HashMap<String, Object>();
                            modelMap.put("id", cursor.getLong(cursor.getColumnIndex
                                    ("id")));
                            // With multiServer on, the model's issue_id is the caller's object,
                            // and the issue_id column is not read at all.
                            modelMap.put("issue_id",
                                    multiServer ?
                                            issueId :
                                            cursor.getLong(cursor.getColumnIndex("issue_id")));
                            // Only this article reader checks for a NULL section_id and stores a
                            // real null. The other article readers call getLong without that
                            // check.
                            modelMap.put("section_id",
                                    cursor.getType(cursor.getColumnIndex("section_id")) == Cursor
                                            .FIELD_TYPE_NULL ? null
                                            :
                                            cursor.getLong(cursor.getColumnIndex("section_id")));
                            modelMap.put("title", cursor.getString(cursor.getColumnIndex
                                    ("title")));
                            modelMap.put("teaser", cursor.getString(cursor.getColumnIndex
                                    ("teaser")));
                            modelMap.put("author", cursor.getString(cursor.getColumnIndex
                                    ("author")));
                            // Boolean.parseBoolean ignores case and gives false for null, so
                            // "TRUE" counts as true here. getArticle and the other readers use
                            // "true".equals, where "TRUE" counts as false.
                            modelMap.put("summary", Boolean.parseBoolean(cursor.getString(cursor
                                    .getColumnIndex("summary"))));
                            modelMap.put("type", cursor.getString(cursor.getColumnIndex("type")));

                            // first_page is the MIN alias computed by the query, which is also the
                            // value the result is sorted by.
                            modelMap.put(AS_FIRST_PAGE, cursor.getInt(cursor.getColumnIndex(AS_FIRST_PAGE)));

                            objList.add(new ArticleWrapper(modelMap));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                // The cursor is closed inside the try block. If rawQuery itself throws, no cursor
                // exists and control goes straight to the catch.
                cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
                XRLog.e("Issue error");
            }
            // The database is closed before the helper. Both are closed on success and after a
            // caught SQLiteException.
            db.close();
            helper.close();

            XRLog.i("Query executed in " + ((int) System.currentTimeMillis() - time) + "ms");
            return objList;
        }
    }

    /**
     * Loads all extras of the issue and groups them by page id into a map of lists. Each list
     * keeps the query's row order. Pages with no extras have no key, and a failed query gives an
     * empty map.
     */
    @Override
    public Map<Long, List<IExtra>> getExtras(Object issueId) {
        synchronized (IssueDataSource.getInstance()) {
            int time = (int) System.currentTimeMillis();
            Long id = (Long) issueId;
            IssueDBHelper helper = new IssueDBHelper(mContext, id);
            SQLiteDatabase db = helper.getReadableDatabase();
            Map<Long, List<IExtra>> objList = new HashMap<Long, List<IExtra>>();
            List<IExtra> extraList = null;
            // -1 is only a starting value that differs from the first page_id read, so the first
            // row always opens a new list.
            long prevPage = -1;
            try {
                String query = GET_EXTRAS_SQL;

                XRLog.i("query: " + query);
                Cursor cursor = db.rawQuery(query, new String[]{});

                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() :
                        "CURSOR IS EMPTY");
                if (cursor.moveToFirst()) {
                    do {
                        long pageIdCurrent = cursor.getLong(cursor.getColumnIndex("page_id"));
                        // The grouping works because the rows are sorted by page_id. Rows with
                        // page ids 3, 3 and 7 store [e1, e2] under 3 when 7 is reached. The flush
                        // after the loop then stores [e3] under 7.
                        if (pageIdCurrent != prevPage) {
                            if (extraList != null) {
                                objList.put(prevPage, extraList);
                            }
                            // The new list is created before the row is mapped, so a page whose
                            // rows all fail to map still ends up with an empty list in the map.
                            extraList = new ArrayList<IExtra>();
                            prevPage = pageIdCurrent;
                        }
                        try {
                            Map<String, Object> modelMap = new HashMap<String, Object>();
                            modelMap.put("area_id",
                                    cursor.getLong(cursor.getColumnIndex("area_id")));
                            modelMap.put("page_id",
                                    pageIdCurrent);
                            modelMap.put("title", cursor.getString(cursor.getColumnIndex
                                    ("title")));
                            modelMap.put("type", cursor.getString(cursor.getColumnIndex
                                    ("type")));
                            modelMap.put("caption", cursor.getString(cursor.getColumnIndex
                                    ("caption")));
                            modelMap.put("embedded", Boolean.parseBoolean(cursor.getString
                                    (cursor.getColumnIndex("embedded"))));
                            modelMap.put("view_mode", cursor.getString(cursor.getColumnIndex
                                    ("view_mode")));
                            modelMap.put("definition", cursor.getString(cursor
                                    .getColumnIndex("definition")));

                            // group_id, restricted, icon and anchor_position are optional columns.
                            // getColumnIndex returns -1 when the column is absent, and each check
                            // below then supplies a default instead of letting the row fail.
                            int tmpCol = cursor.getColumnIndex("group_id");
                            // group_id becomes null when the column is absent. When it is present,
                            // getInt is used.
                            modelMap.put("group_id", tmpCol != -1 ? cursor.getInt(tmpCol) :
                                    null);

                            // restricted becomes false when the column is absent. When it is
                            // present, the text is parsed with Boolean.parseBoolean, so only a
                            // case-insensitive "true" counts.
                            tmpCol = cursor.getColumnIndex("restricted");
                            if (tmpCol != -1)
                                modelMap.put("restricted", Boolean.parseBoolean(cursor
                                        .getString(tmpCol)));
                            else
                                modelMap.put("restricted", false);

                            // icon falls back to the text "default" when the column is absent.
                            tmpCol = cursor.getColumnIndex("icon");
                            if (tmpCol != -1)
                                modelMap.put("icon", cursor.getString(tmpCol));
                            else
                                modelMap.put("icon", "default");

                            // Unlike the other optional fields, anchor_position gets no default.
                            // The key is missing from the model map when the column is missing.
                            tmpCol = cursor.getColumnIndex("anchor_position");
                            if (tmpCol != -1)
                                modelMap.put("anchor_position", cursor.getInt(tmpCol));

                            extraList.add(new ExtraWrapper(modelMap));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                    // Lists are stored only when the page id changes, so the last page's list has
                    // to be stored here after the loop ends.
                    if (extraList != null) {
                        objList.put(prevPage, extraList);
                    }
                }
                cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
                XRLog.e("Issue error");
            }
            db.close();
            helper.close();

            XRLog.i("Query executed in " + ((int) System.currentTimeMillis() - time) + "ms");
            return objList;
        }
    }

    /**
     * Loads every area of the issue together with its optional extra, grouped into lists by page
     * id. Each list is in the stacking and type order of the chosen ORDER BY clause. A failure in
     * both queries gives an empty map.
     */
    @Override
    public Map<Long, List<IArea>> getAreas(Object issueId) {
        synchronized (IssueDataSource.getInstance()) {
            int time = (int) System.currentTimeMillis();
            Long id = (Long) issueId;
            IssueDBHelper helper = new IssueDBHelper(mContext, id);
            SQLiteDatabase db = helper.getReadableDatabase();
            Map<Long, List<IArea>> objList = new HashMap<Long, List<IArea>>();
            List<IArea> areaList = null;
            long prevPage = -1;
            try {
                // The z_index ordering is tried first. If SQLite rejects it, the catch below
                // rebuilds the query with the simpler ordering and runs it again.
                String query = GET_AREAS_SQL + GET_AREAS_SQL_APPEND_ORDER_BY_Z_INDEX;

                Cursor cursor;
                // Only a SQLiteException from the first query is caught here. If the fallback
                // query also fails, its exception reaches the outer catch and an empty map is
                // returned.
                try {
                    XRLog.i("query: " + query);
                    cursor = db.rawQuery(query, new String[]{});
                } catch (SQLiteException e) {
                    XRLog.e("query error! maybe z_index column does not exist! try another query...");
                    query = GET_AREAS_SQL + GET_AREAS_SQL_APPEND_ORDER_BY;
                    XRLog.i("query: " + query);
                    cursor = db.rawQuery(query, new String[]{});
                }

                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() :
                        "CURSOR IS EMPTY");
                if (cursor.moveToFirst()) {
                    do {
                        // Grouping reads the pageId alias rather than "page_id", because e.*
                        // brings a second page_id column that is NULL for areas without an extra.
                        long pageIdCurrent = cursor.getLong(cursor.getColumnIndex(AS_PAGE_ID));
                        if (pageIdCurrent != prevPage) {
                            if (areaList != null) {
                                objList.put(prevPage, areaList);
                            }
                            areaList = new ArrayList<IArea>();
                            prevPage = pageIdCurrent;
                        }
                        try {
                            Map<String, Object> modelMap = new HashMap<String, Object>();
                            modelMap.put("area_id",
                                    cursor.getLong(cursor.getColumnIndex("area_id")));
                            modelMap.put("page_id",
                                    pageIdCurrent);
                            modelMap.put("x",
                                    cursor.getFloat(cursor.getColumnIndex("x")));
                            modelMap.put("y",
                                    cursor.getFloat(cursor.getColumnIndex("y")));
                            modelMap.put("width",
                                    cursor.getFloat(cursor.getColumnIndex("width")));
                            modelMap.put("height",
                                    cursor.getFloat(cursor.getColumnIndex("height")));
                            modelMap.put("x_norm",
                                    cursor.getFloat(cursor.getColumnIndex("x_norm")));
                            modelMap.put("y_norm",
                                    cursor.getFloat(cursor.getColumnIndex("y_norm")));


                            // extra_type and the other extra fields come from the LEFT JOIN side,
                            // so they hold whatever the cursor returns for SQL NULL when an area
                            // has no extra.
                            modelMap.put("extra_type", cursor.getString(cursor.getColumnIndex
                                    (AS_EXTRA_TYPE)));
                            modelMap.put("type", cursor.getString(cursor.getColumnIndex
                                    (AS_AREA_TYPE)));
                            modelMap.put("title", cursor.getString(cursor.getColumnIndex
                                    ("title")));
                            modelMap.put("caption", cursor.getString(cursor.getColumnIndex
                                    ("caption")));
                            modelMap.put("embedded", Boolean.parseBoolean(cursor.getString
                                    (cursor.getColumnIndex("embedded"))));
                            modelMap.put("view_mode", cursor.getString(cursor.getColumnIndex
                                    ("view_mode")));
                            modelMap.put("definition", cursor.getString(cursor
                                    .getColumnIndex("definition")));

                            int tmpCol = cursor.getColumnIndex("group_id");
                            modelMap.put("group_id", tmpCol != -1
                                    ? cursor.getInt(tmpCol) :
                                    null);

                            tmpCol = cursor.getColumnIndex("restricted");
                            if (tmpCol != -1)
                                modelMap.put("restricted", Boolean.parseBoolean(cursor
                                        .getString(tmpCol)));
                            else
                                modelMap.put("restricted", false);

                            tmpCol = cursor.getColumnIndex("icon");
                            if (tmpCol != -1)
                                modelMap.put("icon", cursor.getString(tmpCol));
                            else
                                modelMap.put("icon", "default");

                            tmpCol = cursor.getColumnIndex("anchor_position");
                            if (tmpCol != -1)
                                modelMap.put("anchor_position", cursor.getInt(tmpCol));


                            // Each area model also carries its page's width and height, so the
                            // page dimensions travel with the area's own x, y, width, height and
                            // the normalised x_norm and y_norm.
                            modelMap.put(AS_PAGE_WIDTH,
                                    cursor.getFloat(cursor.getColumnIndex(AS_PAGE_WIDTH)));
                            modelMap.put(AS_PAGE_HEIGHT,
                                    cursor.getFloat(cursor.getColumnIndex(AS_PAGE_HEIGHT)));

                            areaList.add(new AreaWrapper(modelMap));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                    // Stores the last page's list, which the change-detection check inside the
                    // loop never reaches.
                    if (areaList != null) {
                        objList.put(prevPage, areaList);
                    }
                }
                cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
                XRLog.e("Issue error");
            }
            db.close();
            helper.close();

            XRLog.i("Query executed in " + ((int) System.currentTimeMillis() - time) + "ms");
            return objList;
        }
    }

    /**
     * Returns one model per section that has articles on pages, ordered by the section's position,
     * with the range of page positions its articles cover. A failed query gives an empty list.
     */
    @Override
    public List<ISection> getSections(Object issueId) {
        synchronized (IssueDataSource.getInstance()) {
            int time = (int) System.currentTimeMillis();
            Long id = (Long) issueId;
            IssueDBHelper helper = new IssueDBHelper(mContext, id);
            SQLiteDatabase db = helper.getReadableDatabase();
            List<ISection> objList = new ArrayList<ISection>();
            try {
                String query = GET_SECTIONS_SQL;

                XRLog.i("query: " + query);
                Cursor cursor = db.rawQuery(query, null);

                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() :
                        "CURSOR IS EMPTY");
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            Map<String, Object> modelMap = new HashMap<String, Object>();
                            // section_id comes from a.section_id. Because the rows are grouped by
                            // s.id and joined on a.section_id=s.id, it equals the section's own
                            // id.
                            modelMap.put("section_id", cursor.getLong(cursor.getColumnIndex("section_id")));
                            modelMap.put("section_title", cursor.getString(cursor.getColumnIndex
                                    (AS_SECTION_TITLE)));
                            // These are the MIN and MAX aliases. A section with articles on pages
                            // 4–6 and on page 9 gets first_page 4 and last_page 9, even though
                            // pages 7 and 8 belong to it only by range.
                            modelMap.put("first_page", cursor.getInt(cursor.getColumnIndex(AS_FIRST_PAGE))
                            );
                            modelMap.put("last_page", cursor.getInt(cursor.getColumnIndex(AS_LAST_PAGE)));

                            objList.add(new SectionWrapper(modelMap));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
                XRLog.e("Issue error");
            }
            db.close();
            helper.close();

            XRLog.i("Query executed in " + ((int) System.currentTimeMillis() - time) + "ms");
            return objList;
        }
    }

    /**
     * The page's raster flag, stored either as an integer (1) or as the text "1" or "true".
     */
    private static boolean isRaster(Cursor cursor) {
        String raster = cursor.getString(cursor.getColumnIndex("raster"));
        return "true".equals(raster) || "1".equals(raster);
    }

    /**
     * Returns every page of the issue in position order as page models. The optional preview flag
     * defaults to false when the database has no preview column.
     */
    @Override
    public List<IPage> getPages(Object issueId) {
        synchronized (IssueDataSource.getInstance()) {
            int time = (int) System.currentTimeMillis();
            Long id = (Long) issueId;
            IssueDBHelper helper = new IssueDBHelper(mContext, id);
            SQLiteDatabase db = helper.getReadableDatabase();
            List<IPage> objList = new ArrayList<IPage>();
            try {
                String query = GET_PAGES_SQL;

                XRLog.i("query: " + query);
                Cursor cursor = db.rawQuery(query, null);

                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() :
                        "CURSOR IS EMPTY");
                if (cursor.moveToFirst()) {
                    // The column set is the same for every row, so the preview column is looked up
                    // once after moveToFirst and reused for each row.
                    int previewIndex = cursor.getColumnIndex("preview");
                    boolean hasPreview = previewIndex != -1 ? true : false;
                    do {
                        try {
                            Map<String, Object> modelMap = new HashMap<String, Object>();
                            modelMap.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                            modelMap.put("issue_id",
                                    multiServer ?
                                            issueId :
                                            cursor.getLong(cursor.getColumnIndex("issue_id")));
                            modelMap.put("position", cursor.getInt(cursor.getColumnIndex("position")));
                            modelMap.put("label", cursor.getString(cursor.getColumnIndex("label")));
                            // isRaster accepts either the text "true" or the value 1 for the
                            // raster flag.
                            modelMap.put("raster", isRaster(cursor));
                            modelMap.put("width", cursor.getFloat(cursor.getColumnIndex("width")));
                            modelMap.put("height", cursor.getFloat(cursor.getColumnIndex("height")));
                            if (hasPreview) {
                                // The text must be exactly "true". A NULL preview counts as
                                // false.
                                modelMap.put("preview", "true".equals(cursor.getString(previewIndex)));
                            } else {
                                modelMap.put("preview", false);
                            }

                            objList.add(new PageWrapper(modelMap));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
                XRLog.e("Issue error");
            }
            db.close();
            helper.close();

            XRLog.i("Query executed in " + ((int) System.currentTimeMillis() - time) + "ms");
            return objList;
        }
    }


    /**
     * Returns the issue's page sets, ordered by their first page position. Each set holds only its
     * id and the first and last page positions.
     */
    @Override
    public ArrayList<IPageSet> getIssuePageSet(Object issueId){

        synchronized (IssueDataSource.getInstance()) {
            int time = (int) System.currentTimeMillis();
            Long id = (Long) issueId;
            IssueDBHelper helper = new IssueDBHelper(mContext, id);
            SQLiteDatabase db = helper.getReadableDatabase();
            ArrayList<IPageSet> objList = new ArrayList<IPageSet>();

            try {
                String query = GET_PAGE_SET_SQL;

                XRLog.i("query: " + query);
                Cursor cursor = db.rawQuery(query, new String[]{});

                // This method logs the count even when it is zero, instead of the empty-cursor
                // message the other readers use.
                XRLog.i("RESULT OK - cursor count : " + cursor.getCount());

                if (cursor.moveToFirst()) {
                    do {
                        try {
                            Map<String, Object> modelMap = new HashMap<String, Object>();
                            modelMap.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                            modelMap.put("first_page_position", cursor.getInt(cursor.getColumnIndex(
                                    "first_page_position")));
                            modelMap.put("last_page_position", cursor.getInt(cursor.getColumnIndex(
                                    "last_page_position")));

                            objList.add(new PageSetWrapper(modelMap));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
            } catch (SQLiteException e) {
                // A SQLiteException is only printed here and not sent to XRLog, and the list
                // collected so far is still returned.
                e.printStackTrace();
            }

            db.close();
            helper.close();
            XRLog.i("Query executed in " + ((int) System.currentTimeMillis() - time) + "ms");
            return objList;
        }

    }

    /**
     * Looks up one article by id together with its first page. The first mapped row is returned.
     * When nothing matches or mapping fails, the result is an ArticleWrapper built on an empty
     * map, never null.
     */
    @Override
    public IArticle getArticle(Object issueId, Object articleId) {
        synchronized (IssueDataSource.getInstance()) {
            int time = (int) System.currentTimeMillis();
            Long id = (Long) issueId;
            IssueDBHelper helper = new IssueDBHelper(mContext, id);
            SQLiteDatabase db = helper.getReadableDatabase();
            List<IArticle> objList = new ArrayList<IArticle>();
            try {
                String query = GET_ARTICLE_SQL;

                XRLog.i("query: " + query);
                // String.valueOf turns the id into text for binding. A null articleId becomes the
                // text "null", which matches no article and leads to the empty wrapper.
                Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(articleId)});

                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() :
                        "CURSOR IS EMPTY");
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            Map<String, Object> modelMap = new HashMap<String, Object>();
                            modelMap.put("id", cursor.getLong(cursor.getColumnIndex
                                    ("id")));
                            modelMap.put("issue_id",
                                    multiServer ?
                                            issueId :
                                            cursor.getLong(cursor.getColumnIndex("issue_id")));
                            // There is no NULL check on section_id here, unlike
                            // getArticles(Object), so an article without a section gets whatever
                            // getLong returns for NULL.
                            modelMap.put("section_id", cursor.getLong(cursor.getColumnIndex
                                    ("section_id")));
                            modelMap.put("title", cursor.getString(cursor.getColumnIndex
                                    ("title")));
                            modelMap.put("teaser", cursor.getString(cursor.getColumnIndex
                                    ("teaser")));
                            modelMap.put("author", cursor.getString(cursor.getColumnIndex
                                    ("author")));
                            // The comparison is case-sensitive: only the exact text "true" gives
                            // true, and NULL gives false.
                            modelMap.put("summary", "true".equals(cursor.getString(cursor.getColumnIndex
                                    ("summary"))));
                            modelMap.put("type", cursor.getString(cursor.getColumnIndex("type")));
                            modelMap.put(AS_FIRST_PAGE, cursor.getInt(cursor.getColumnIndex(AS_FIRST_PAGE)));
                            objList.add(new ArticleWrapper(modelMap));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
                XRLog.e("Issue error");
            }
            db.close();
            helper.close();
            XRLog.i("Query executed in " + ((int) System.currentTimeMillis() - time) + "ms");
            // Callers get an empty-map wrapper rather than null when the article is missing,
            // unlike getPage, getExtra and getArea, which return null.
            if (objList.size() > 0) {
                return objList.get(0);
            }
            return new ArticleWrapper(new HashMap<String, Object>());
        }
    }

    /**
     * Groups articles by the position of each page they appear on, so an article spanning several
     * pages is placed in several lists. Within a position, the articles keep the query's row
     * order.
     */
    @Override
    public Map<Integer, List<IArticle>> getArticlesIndexedByPagePosition(Object issueId) {
        synchronized (IssueDataSource.getInstance()) {
            int time = (int) System.currentTimeMillis();
            Long id = (Long) issueId;
            IssueDBHelper helper = new IssueDBHelper(mContext, id);
            SQLiteDatabase db = helper.getReadableDatabase();
            Map<Integer, List<IArticle>> objList = new HashMap<Integer, List<IArticle>>();

            List<IArticle> articleList = new ArrayList<IArticle>();
            try {
                String query = GET_ARTICLES_INDEXED_BY_PAGE_POSITION_SQL;

                XRLog.i("query: " + query);
                Cursor cursor = db.rawQuery(query, new String[]{});

                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() :
                        "CURSOR IS EMPTY");
                if (cursor.moveToFirst()) {
                    // Starting at -1 makes the first row's position count as a change, which opens
                    // the first real list.
                    int currentPosition = -1;
                    do {
                        try {
                            Map<String, Object> modelMap = new HashMap<String, Object>();
                            modelMap.put("id", cursor.getLong(cursor.getColumnIndex
                                    ("id")));
                            modelMap.put("issue_id",
                                    multiServer ?
                                            issueId :
                                            cursor.getLong(cursor.getColumnIndex("issue_id")));
                            modelMap.put("section_id", cursor.getLong(cursor.getColumnIndex
                                    ("section_id")));
                            modelMap.put("title", cursor.getString(cursor.getColumnIndex
                                    ("title")));
                            modelMap.put("teaser", cursor.getString(cursor.getColumnIndex
                                    ("teaser")));
                            modelMap.put("author", cursor.getString(cursor.getColumnIndex
                                    ("author")));
                            modelMap.put("summary", "true".equals(cursor.getString(cursor.getColumnIndex
                                    ("summary"))));
                            modelMap.put("type", cursor.getString(cursor.getColumnIndex("type")));

                            // This query does not compute a first page, so every article model
                            // here carries -1 for it.
                            modelMap.put(AS_FIRST_PAGE, -1);

                            ArticleWrapper newArticleWrapper = new ArticleWrapper(modelMap);


                            // A new list starts whenever the position differs from the previous
                            // row. Rows for positions 2, 2, 5 produce the lists [a, b] and [c].
                            if (currentPosition != cursor.getInt(cursor.getColumnIndex("position"))) {
                                objList.put(currentPosition, articleList);
                                articleList = new ArrayList<>();
                                currentPosition = cursor.getInt(cursor.getColumnIndex("position"));
                            }
                            articleList.add(newArticleWrapper);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Storing the current list after every row keeps the map in step with the
                        // group being built. That is why no separate flush after the loop is
                        // needed for the last position.
                        objList.put(currentPosition, articleList);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
                XRLog.e("Issue error");
            }
            db.close();
            helper.close();
            XRLog.i("Query executed in " + ((int) System.currentTimeMillis() - time) + "ms");
            return objList;
        }
    }


    /**
     * Looks up one page by id. It returns the first mapped row, or null when no page matches, the
     * row fails to map, or the query fails.
     */
    @Override
    public IPage getPage(Object issueId, Object pageId) {
        synchronized (IssueDataSource.getInstance()) {
            int time = (int) System.currentTimeMillis();
            Long id = (Long) issueId;
            IssueDBHelper helper = new IssueDBHelper(mContext, id);
            SQLiteDatabase db = helper.getReadableDatabase();
            List<IPage> objList = new ArrayList<IPage>();
            try {
                String query = GET_PAGE_WHERE_ID_SQL;

                XRLog.i("query: " + query);
                Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(pageId)});

                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() :
                        "CURSOR IS EMPTY");
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            Map<String, Object> modelMap = new HashMap<String, Object>();
                            modelMap.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                            modelMap.put("issue_id",
                                    multiServer ?
                                            issueId :
                                            cursor.getLong(cursor.getColumnIndex("issue_id")));
                            modelMap.put("position", cursor.getInt(cursor.getColumnIndex("position")));
                            modelMap.put("label", cursor.getString(cursor.getColumnIndex("label")));
                            modelMap.put("raster", isRaster(cursor));
                            modelMap.put("width", cursor.getFloat(cursor.getColumnIndex("width")));
                            modelMap.put("height", cursor.getFloat(cursor.getColumnIndex("height")));
                            // Here the preview column is looked up on each row and combined into
                            // one expression: a missing column or any text other than "true" gives
                            // false.
                            int previewIndex = cursor.getColumnIndex("preview");
                            modelMap.put("preview", previewIndex != -1 && "true".equals(cursor.getString(previewIndex)));

                            objList.add(new PageWrapper(modelMap));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
                XRLog.e("Issue error");
            }
            db.close();
            helper.close();

            XRLog.i("Query executed in " + ((int) System.currentTimeMillis() - time) + "ms");
            if (objList.size() > 0) {
                return objList.get(0);
            }
            return null;
        }
    }


    /**
     * Returns the extras of a single page, in the order SQLite produces, since the query has no
     * ORDER BY. The optional columns get the same defaults as in getExtras(Object).
     */
    @Override
    public List<IExtra> getExtras(Object issueId, Object pageId) {
        synchronized (IssueDataSource.getInstance()) {
            int time = (int) System.currentTimeMillis();
            Long id = (Long) issueId;
            IssueDBHelper helper = new IssueDBHelper(mContext, id);
            SQLiteDatabase db = helper.getReadableDatabase();
            List<IExtra> objList = new ArrayList<IExtra>();
            try {
                String query = GET_EXTRAS_WHERE_PAGE_ID_SQL;

                XRLog.i("query: " + query);
                Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(pageId)});

                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() :
                        "CURSOR IS EMPTY");
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            Map<String, Object> modelMap = new HashMap<String, Object>();
                            modelMap.put("area_id",
                                    cursor.getLong(cursor.getColumnIndex("area_id")));
                            // page_id is read from the row rather than taken from the pageId
                            // argument.
                            modelMap.put("page_id", cursor.getLong(cursor.getColumnIndex
                                    ("page_id")));
                            modelMap.put("title", cursor.getString(cursor.getColumnIndex
                                    ("title")));
                            modelMap.put("type", cursor.getString(cursor.getColumnIndex
                                    ("type")));
                            modelMap.put("caption", cursor.getString(cursor.getColumnIndex
                                    ("caption")));
                            modelMap.put("embedded", Boolean.parseBoolean(cursor.getString
                                    (cursor.getColumnIndex("embedded"))));
                            modelMap.put("view_mode", cursor.getString(cursor.getColumnIndex
                                    ("view_mode")));
                            modelMap.put("definition", cursor.getString(cursor
                                    .getColumnIndex("definition")));

                            int tmpCol = cursor.getColumnIndex("group_id");
                            modelMap.put("group_id", tmpCol != -1 ? cursor.getInt(tmpCol) :
                                    null);

                            tmpCol = cursor.getColumnIndex("restricted");
                            if (tmpCol != -1)
                                modelMap.put("restricted", Boolean.parseBoolean(cursor
                                        .getString(tmpCol)));
                            else
                                modelMap.put("restricted", false);

                            tmpCol = cursor.getColumnIndex("icon");
                            if (tmpCol != -1)
                                modelMap.put("icon", cursor.getString(tmpCol));
                            else
                                modelMap.put("icon", "default");

                            tmpCol = cursor.getColumnIndex("anchor_position");
                            if (tmpCol != -1)
                                modelMap.put("anchor_position", cursor.getInt(tmpCol));


                            objList.add(new ExtraWrapper(modelMap));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
                XRLog.e("Issue error");
            }
            db.close();
            helper.close();

            XRLog.i("Query executed in " + ((int) System.currentTimeMillis() - time) + "ms");
            return objList;
        }
    }

    /**
     * Returns the articles of one section, each with its first page position, ordered by that
     * first page. A failed query gives an empty list.
     */
    @Override
    public List<IArticle> getArticles(Object issueId, Object sectionId) {
        synchronized (IssueDataSource.getInstance()) {
            int time = (int) System.currentTimeMillis();
            Long id = (Long) issueId;
            IssueDBHelper helper = new IssueDBHelper(mContext, id);
            SQLiteDatabase db = helper.getReadableDatabase();
            List<IArticle> objList = new ArrayList<IArticle>();
            try {
                String query = GET_ARTICLES_WHERE_SECTION_ID_SQL;

                XRLog.i("query: " + query);
                // The section id is bound as text through String.valueOf, so a null sectionId
                // becomes "null" and matches nothing.
                Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(sectionId)});

                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() :
                        "CURSOR IS EMPTY");
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            Map<String, Object> modelMap = new HashMap<String, Object>();
                            modelMap.put("id", cursor.getLong(cursor.getColumnIndex
                                    ("id")));
                            modelMap.put("issue_id",
                                    multiServer ?
                                            issueId :
                                            cursor.getLong(cursor.getColumnIndex("issue_id")));
                            modelMap.put("section_id", cursor.getLong(cursor.getColumnIndex
                                    ("section_id")));
                            modelMap.put("title", cursor.getString(cursor.getColumnIndex
                                    ("title")));
                            modelMap.put("teaser", cursor.getString(cursor.getColumnIndex
                                    ("teaser")));
                            modelMap.put("author", cursor.getString(cursor.getColumnIndex
                                    ("author")));
                            modelMap.put("summary", "true".equals(cursor.getString(cursor.getColumnIndex
                                    ("summary"))));
                            modelMap.put("type", cursor.getString(cursor.getColumnIndex("type")));

                            modelMap.put(AS_FIRST_PAGE, cursor.getInt(cursor.getColumnIndex(AS_FIRST_PAGE)));
                            objList.add(new ArticleWrapper(modelMap));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
                XRLog.e("Issue error");
            }
            db.close();
            helper.close();

            XRLog.i("Query executed in " + ((int) System.currentTimeMillis() - time) + "ms");
            return objList;
        }
    }

    /**
     * Returns the pages joined to one article through article_page. No sort order is applied, so
     * the list order is whatever SQLite returns.
     */
    @Override
    public List<IPage> getPages(Object issueId, Object articleId) {
        synchronized (IssueDataSource.getInstance()) {
            int time = (int) System.currentTimeMillis();
            Long id = (Long) issueId;
            IssueDBHelper helper = new IssueDBHelper(mContext, id);
            SQLiteDatabase db = helper.getReadableDatabase();
            List<IPage> objList = new ArrayList<IPage>();
            try {
                String query = GET_PAGES_WHERE_ARTICLE_ID_SQL;

                XRLog.i("query: " + query);
                Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(articleId)});

                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() :
                        "CURSOR IS EMPTY");
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            Map<String, Object> modelMap = new HashMap<String, Object>();
                            modelMap.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                            modelMap.put("issue_id",
                                    multiServer ?
                                            issueId :
                                            cursor.getLong(cursor.getColumnIndex("issue_id")));
                            modelMap.put("position", cursor.getInt(cursor.getColumnIndex("position")));
                            modelMap.put("label", cursor.getString(cursor.getColumnIndex("label")));
                            modelMap.put("raster", isRaster(cursor));
                            modelMap.put("width", cursor.getFloat(cursor.getColumnIndex("width")));
                            modelMap.put("height", cursor.getFloat(cursor.getColumnIndex("height")));

                            // The optional preview column is looked up on every row here. A NULL
                            // value counts as false.
                            int tmpCol = cursor.getColumnIndex("preview");
                            if (tmpCol != -1)
                                modelMap.put("preview", "true".equals(cursor.getString(tmpCol)));
                            else
                                modelMap.put("preview", false);

                            objList.add(new PageWrapper(modelMap));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
                XRLog.e("Issue error");
            }
            db.close();
            helper.close();

            XRLog.i("Query executed in " + ((int) System.currentTimeMillis() - time) + "ms");
            return objList;
        }
    }


    /**
     * Returns the articles that have a part on the page at the given position, with the first page
     * set to -1 because the query does not compute it.
     */
    @Override
    public List<IArticle> getArticles(Object issueId, int pagePosition) {
        synchronized (IssueDataSource.getInstance()) {
            int time = (int) System.currentTimeMillis();
            Long id = (Long) issueId;
            IssueDBHelper helper = new IssueDBHelper(mContext, id);
            SQLiteDatabase db = helper.getReadableDatabase();
            List<IArticle> objList = new ArrayList<IArticle>();
            try {
                String query = GET_ARTICLES_WHERE_PAGE_POSITION_SQL;

                XRLog.i("query: " + query);
                // The int position is bound as text. For example, 12 is bound as "12" and compared
                // with p.position.
                Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(pagePosition)});

                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() :
                        "CURSOR IS EMPTY");
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            Map<String, Object> modelMap = new HashMap<String, Object>();
                            modelMap.put("id", cursor.getLong(cursor.getColumnIndex
                                    ("id")));
                            modelMap.put("issue_id",
                                    multiServer ?
                                            issueId :
                                            cursor.getLong(cursor.getColumnIndex("issue_id")));
                            modelMap.put("section_id", cursor.getLong(cursor.getColumnIndex
                                    ("section_id")));
                            modelMap.put("title", cursor.getString(cursor.getColumnIndex
                                    ("title")));
                            modelMap.put("teaser", cursor.getString(cursor.getColumnIndex
                                    ("teaser")));
                            modelMap.put("author", cursor.getString(cursor.getColumnIndex
                                    ("author")));
                            modelMap.put("summary", "true".equals(cursor.getString(cursor.getColumnIndex
                                    ("summary"))));
                            modelMap.put("type", cursor.getString(cursor.getColumnIndex("type")));

                            modelMap.put(AS_FIRST_PAGE, -1);
                            objList.add(new ArticleWrapper(modelMap));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
                XRLog.e("Issue error");
            }
            db.close();
            helper.close();

            XRLog.i("Query executed in " + ((int) System.currentTimeMillis() - time) + "ms");
            return objList;
        }
    }

    /**
     * Finds the extra for one area on one page. The method takes areaId before pageId, but the
     * query binds them in the opposite order. It returns the first mapped row, or null.
     */
    @Override
    public IExtra getExtra(Object issueId, Object areaId, Object pageId) {
        synchronized (IssueDataSource.getInstance()) {
            int time = (int) System.currentTimeMillis();
            Long id = (Long) issueId;
            IssueDBHelper helper = new IssueDBHelper(mContext, id);
            SQLiteDatabase db = helper.getReadableDatabase();

            List<IExtra> objList = new ArrayList<IExtra>();
            try {
                String query = GET_EXTRA_WHERE_AREA_ID_AND_PAGE_ID_SQL;

                XRLog.i("query: " + query + " " + pageId + " " + areaId);
                // The array order must follow the placeholders in
                // GET_EXTRA_WHERE_AREA_ID_AND_PAGE_ID_SQL: page_id first, then area_id. Swapping
                // them would look up the wrong pair.
                Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(pageId), String.valueOf(areaId)});

                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() :
                        "CURSOR IS EMPTY");
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            Map<String, Object> modelMap = new HashMap<String, Object>();
                            modelMap.put("area_id",
                                    cursor.getLong(cursor.getColumnIndex("area_id")));
                            modelMap.put("page_id", cursor.getLong(cursor.getColumnIndex
                                    ("page_id")));
                            modelMap.put("title", cursor.getString(cursor.getColumnIndex
                                    ("title")));
                            modelMap.put("type", cursor.getString(cursor.getColumnIndex
                                    ("type")));
                            modelMap.put("caption", cursor.getString(cursor.getColumnIndex
                                    ("caption")));
                            modelMap.put("embedded", Boolean.parseBoolean(cursor.getString
                                    (cursor.getColumnIndex("embedded"))));
                            modelMap.put("view_mode", cursor.getString(cursor.getColumnIndex
                                    ("view_mode")));
                            modelMap.put("definition", cursor.getString(cursor
                                    .getColumnIndex("definition")));

                            int tmpCol = cursor.getColumnIndex("group_id");
                            modelMap.put("group_id", tmpCol != -1 ? cursor.getInt(tmpCol) :
                                    null);

                            tmpCol = cursor.getColumnIndex("restricted");
                            if (tmpCol != -1)
                                modelMap.put("restricted", Boolean.parseBoolean(cursor
                                        .getString(tmpCol)));
                            else
                                modelMap.put("restricted", false);

                            tmpCol = cursor.getColumnIndex("icon");
                            if (tmpCol != -1)
                                modelMap.put("icon", cursor.getString(tmpCol));
                            else
                                modelMap.put("icon", "default");

                            tmpCol = cursor.getColumnIndex("anchor_position");
                            if (tmpCol != -1)
                                modelMap.put("anchor_position", cursor.getInt(tmpCol));


                            objList.add(new ExtraWrapper(modelMap));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
                XRLog.e("Issue error");
            }
            db.close();
            helper.close();

            XRLog.i("Query executed in " + ((int) System.currentTimeMillis() - time) + "ms");
            // Only the first row is used. If several extras share the page and area pair, the rest
            // are dropped.
            if (objList.size() > 0)
                return objList.get(0);
            return null;
        }
    }

    /**
     * Returns one page's areas with their joined extra fields. The query and cursor are not
     * wrapped in a SQLiteException catch, so a query failure propagates to the caller. The query
     * has no ORDER BY, so areas come back in SQLite's order.
     */
    @Override
    public List<IArea> getAreas(Object issueId, Object pageId) {
        synchronized (IssueDataSource.getInstance()) {
            int time = (int) System.currentTimeMillis();
            Long id = (Long) issueId;
            IssueDBHelper helper = new IssueDBHelper(mContext, id);
            SQLiteDatabase db = helper.getReadableDatabase();
            List<IArea> objList = new ArrayList<IArea>();
            String query = GET_AREAS_WHERE_PAGE_ID_SQL;

            XRLog.i("query: " + query);
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(pageId)});

            XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() :
                    "CURSOR IS EMPTY");
            if (cursor.moveToFirst()) {
                do {
                    try {
                        Map<String, Object> modelMap = new HashMap<String, Object>();
                        modelMap.put("area_id",
                                cursor.getLong(cursor.getColumnIndex("area_id")));
                        // page_id is read by its plain name here. The query does not select the
                        // pageId alias, and the result has two page_id columns, from a.* and from
                        // e.*.
                        modelMap.put("page_id",
                                cursor.getLong(cursor.getColumnIndex("page_id")));
                        modelMap.put("x",
                                cursor.getFloat(cursor.getColumnIndex("x")));
                        modelMap.put("y",
                                cursor.getFloat(cursor.getColumnIndex("y")));
                        modelMap.put("width",
                                cursor.getFloat(cursor.getColumnIndex("width")));
                        modelMap.put("height",
                                cursor.getFloat(cursor.getColumnIndex("height")));
                        modelMap.put("x_norm",
                                cursor.getFloat(cursor.getColumnIndex("x_norm")));
                        modelMap.put("y_norm",
                                cursor.getFloat(cursor.getColumnIndex("y_norm")));
                        modelMap.put("extra_type", cursor.getString(cursor.getColumnIndex
                                (AS_EXTRA_TYPE)));
                        modelMap.put("type", cursor.getString(cursor.getColumnIndex
                                (AS_AREA_TYPE)));
                        modelMap.put("title", cursor.getString(cursor.getColumnIndex
                                ("title")));
                        modelMap.put("caption", cursor.getString(cursor.getColumnIndex
                                ("caption")));
                        modelMap.put("embedded", Boolean.parseBoolean(cursor.getString
                                (cursor.getColumnIndex("embedded"))));
                        modelMap.put("view_mode", cursor.getString(cursor.getColumnIndex
                                ("view_mode")));
                        modelMap.put("definition", cursor.getString(cursor
                                .getColumnIndex("definition")));

                        int tmpCol = cursor.getColumnIndex("group_id");
                        modelMap.put("group_id", tmpCol != -1 ? cursor.getInt(tmpCol) :
                                null);

                        tmpCol = cursor.getColumnIndex("restricted");
                        if (tmpCol != -1)
                            modelMap.put("restricted", Boolean.parseBoolean(cursor
                                    .getString(tmpCol)));
                        else
                            modelMap.put("restricted", false);

                        tmpCol = cursor.getColumnIndex("icon");
                        if (tmpCol != -1)
                            modelMap.put("icon", cursor.getString(tmpCol));
                        else
                            modelMap.put("icon", "default");

                        tmpCol = cursor.getColumnIndex("anchor_position");
                        if (tmpCol != -1)
                            modelMap.put("anchor_position", cursor.getInt(tmpCol));

                        modelMap.put(AS_PAGE_WIDTH,
                                cursor.getFloat(cursor.getColumnIndex(AS_PAGE_WIDTH)));
                        modelMap.put(AS_PAGE_HEIGHT,
                                cursor.getFloat(cursor.getColumnIndex(AS_PAGE_HEIGHT)));

                        objList.add(new AreaWrapper(modelMap));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            // The cursor is closed, then the database, then the helper. This happens only when no
            // exception escaped the query.
            cursor.close();
            db.close();
            helper.close();

            XRLog.i("Query executed in " + ((int) System.currentTimeMillis() - time) + "ms");
            return objList;
        }
    }

    /**
     * Looks up an area by area_id alone and returns the first mapped row, or null. As in
     * getAreas(Object, Object), a SQLiteException from the query is not caught here.
     */
    @Override
    public IArea getArea(Object issueId, Object areaId) {
        synchronized (IssueDataSource.getInstance()) {
            int time = (int) System.currentTimeMillis();
            Long id = (Long) issueId;
            IssueDBHelper helper = new IssueDBHelper(mContext, id);
            SQLiteDatabase db = helper.getReadableDatabase();
            List<IArea> objList = new ArrayList<IArea>();
            String query = GET_AREA_WHERE_AREA_ID_SQL;

            XRLog.i("query: " + query);
            // Only area_id is bound. If several pages have an area with this id, the first row
            // SQLite returns decides which area is returned.
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(areaId)});

            XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() :
                    "CURSOR IS EMPTY");
            if (cursor.moveToFirst()) {
                do {
                    try {
                        Map<String, Object> modelMap = new HashMap<String, Object>();
                        modelMap.put("area_id",
                                cursor.getLong(cursor.getColumnIndex("area_id")));
                        modelMap.put("page_id",
                                cursor.getLong(cursor.getColumnIndex("page_id")));
                        modelMap.put("x",
                                cursor.getFloat(cursor.getColumnIndex("x")));
                        modelMap.put("y",
                                cursor.getFloat(cursor.getColumnIndex("y")));
                        modelMap.put("width",
                                cursor.getFloat(cursor.getColumnIndex("width")));
                        modelMap.put("height",
                                cursor.getFloat(cursor.getColumnIndex("height")));
                        modelMap.put("x_norm",
                                cursor.getFloat(cursor.getColumnIndex("x_norm")));
                        modelMap.put("y_norm",
                                cursor.getFloat(cursor.getColumnIndex("y_norm")));
                        modelMap.put("extra_type", cursor.getString(cursor.getColumnIndex
                                (AS_EXTRA_TYPE)));
                        modelMap.put("type", cursor.getString(cursor.getColumnIndex
                                (AS_AREA_TYPE)));
                        modelMap.put("title", cursor.getString(cursor.getColumnIndex
                                ("title")));
                        modelMap.put("caption", cursor.getString(cursor.getColumnIndex
                                ("caption")));
                        modelMap.put("embedded", Boolean.parseBoolean(cursor.getString
                                (cursor.getColumnIndex("embedded"))));
                        modelMap.put("view_mode", cursor.getString(cursor.getColumnIndex
                                ("view_mode")));
                        modelMap.put("definition", cursor.getString(cursor
                                .getColumnIndex("definition")));

                        int tmpCol = cursor.getColumnIndex("group_id");
                        modelMap.put("group_id", tmpCol != -1 ? cursor.getInt(tmpCol) :
                                null);

                        tmpCol = cursor.getColumnIndex("restricted");
                        if (tmpCol != -1)
                            modelMap.put("restricted", Boolean.parseBoolean(cursor
                                    .getString(tmpCol)));
                        else
                            modelMap.put("restricted", false);

                        tmpCol = cursor.getColumnIndex("icon");
                        if (tmpCol != -1)
                            modelMap.put("icon", cursor.getString(tmpCol));
                        else
                            modelMap.put("icon", "default");

                        tmpCol = cursor.getColumnIndex("anchor_position");
                        if (tmpCol != -1)
                            modelMap.put("anchor_position", cursor.getInt(tmpCol));

                        modelMap.put(AS_PAGE_WIDTH,
                                cursor.getFloat(cursor.getColumnIndex(AS_PAGE_WIDTH)));
                        modelMap.put(AS_PAGE_HEIGHT,
                                cursor.getFloat(cursor.getColumnIndex(AS_PAGE_HEIGHT)));

                        objList.add(new AreaWrapper(modelMap));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            helper.close();

            XRLog.i("Query executed in " + ((int) System.currentTimeMillis() - time) + "ms");
            // Only the first mapped row is returned, and any further matches are discarded.
            if (objList.size() > 0)
                return objList.get(0);
            return null;
        }
    }

    /**
     * Searches the terms database for article terms whose name contains any of the given strings.
     * It builds one OR-joined LIKE clause, binds each term as a parameter, and returns one term
     * row per matching article.
     */
    @Override
    public List<IArticleTerm> getArticleTerms(Object issueId, List<String> terms) {
        synchronized (IssueDataSource.getInstance()) {
            int time = (int) System.currentTimeMillis();
            Long id = (Long) issueId;
            // Unlike the other readers, the terms database is reached through
            // TermsDBHelper.getHelper, and the helper is still closed at the end of the call.
            TermsDBHelper helper = TermsDBHelper.getHelper(mContext, id);
            SQLiteDatabase db = helper.getReadableDatabase();
            List<IArticleTerm> objList = new ArrayList<IArticleTerm>();

            //build query to db:

            StringBuilder sb = new StringBuilder();
            List<String> args = new ArrayList<String>();
            // Each term adds one bound LIKE condition. For ["sun", "moon"], the clause becomes
            // "t.name LIKE ?  OR t.name LIKE ? " with the arguments "%sun%" and "%moon%".
            for (String t : terms) {
                sb.append("t.name LIKE ? ");
                // Each term is wrapped in % so it matches anywhere in the name. A % or _ inside a
                // term also acts as a LIKE wildcard.
                args.add("%" + t + "%");
                // " OR " is placed between conditions by comparing the term's index with the list
                // size, so the last term gets no trailing OR.
                if (terms.indexOf(t) + 1 < terms.size()) {
                    sb.append(" OR ");
                }
            }
            // The LIKE wildcards live only in the bound arguments, never in the clause text.
            // String.format therefore sees no percent sign except %1$s. An empty terms list leaves
            // the WHERE clause empty, and that query fails and is caught below.
            String query = String.format(GET_ARTICLES_WHERE_TERMS_LIKE, sb.toString());

            XRLog.i("query: " + query);

            try {
                // The arguments are passed in the same order the placeholders were appended, one
                // per term.
                Cursor cursor = db.rawQuery(query, args.toArray(new String[0]));
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() :
                        "CURSOR IS EMPTY");
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            Map<String, Object> modelMap = new HashMap<String, Object>();

                            modelMap.put("name", cursor.getString(cursor.getColumnIndex("name")));
                            modelMap.put("article_id", cursor.getLong(cursor.getColumnIndex
                                    ("article_id")));
                            modelMap.put("term_id", cursor.getLong(cursor.getColumnIndex
                                    ("term_id")));
                            // score is read as an int from the article_term row.
                            modelMap.put("score", cursor.getInt(cursor.getColumnIndex
                                    ("score")));
                            modelMap.put(AS_TERM_TYPE, cursor.getString(cursor.getColumnIndex
                                    (AS_TERM_TYPE)));

                            objList.add(new ArticleTermWrapper(modelMap));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
                XRLog.e("Issue error");
            }
            db.close();
            // The helper obtained through getHelper is closed here, after its database.
            helper.close();

            XRLog.i("Query executed in " + ((int) System.currentTimeMillis() - time) + "ms");

            return objList;
        }
    }

    /**
     * The page-side search. It builds the same OR-joined LIKE clause as getArticleTerms and
     * returns one matching term row per page.
     */
    @Override
    public List<IPageTerm> getPageTerms(Object issueId, List<String> terms) {
        synchronized (IssueDataSource.getInstance()) {
            int time = (int) System.currentTimeMillis();
            Long id = (Long) issueId;
            TermsDBHelper helper = TermsDBHelper.getHelper(mContext, id);
            SQLiteDatabase db = helper.getReadableDatabase();
            List<IPageTerm> objList = new ArrayList<IPageTerm>();

            //build query to db:

            StringBuilder sb = new StringBuilder();
            List<String> args = new ArrayList<String>();
            for (String t : terms) {
                sb.append("t.name LIKE ? ");
                args.add("%" + t + "%");
                if (terms.indexOf(t) + 1 < terms.size()) {
                    sb.append(" OR ");
                }
            }
            // String.format fills %1$s in the page query. The percent signs of the LIKE patterns
            // stay in args, so the format call never sees them.
            String query = String.format(GET_PAGES_WHERE_TERMS_LIKE, sb.toString());

            XRLog.i("query: " + query);

            try {
                Cursor cursor = db.rawQuery(query, args.toArray(new String[0]));
                XRLog.i(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() :
                        "CURSOR IS EMPTY");
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            Map<String, Object> modelMap = new HashMap<String, Object>();

                            modelMap.put("name", cursor.getString(cursor.getColumnIndex("name")));
                            modelMap.put("page_id", cursor.getLong(cursor.getColumnIndex
                                    ("page_id")));
                            modelMap.put("term_id", cursor.getLong(cursor.getColumnIndex
                                    ("term_id")));
                            // x, y, width and height come from the page_term row and give where
                            // the term sits on the page.
                            modelMap.put("x", cursor.getFloat(cursor.getColumnIndex
                                    ("x")));
                            modelMap.put("y", cursor.getFloat(cursor.getColumnIndex
                                    ("y")));
                            modelMap.put("width", cursor.getFloat(cursor.getColumnIndex
                                    ("width")));
                            modelMap.put("height", cursor.getFloat(cursor.getColumnIndex
                                    ("height")));
                            modelMap.put(AS_TERM_TYPE, cursor.getString(cursor.getColumnIndex
                                    (AS_TERM_TYPE)));

                            objList.add(new PageTermWrapper(modelMap));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
                XRLog.e("Issue error");
            }
            db.close();
            helper.close();

            XRLog.i("Query executed in " + ((int) System.currentTimeMillis() - time) + "ms");

            // A query failure or no match gives an empty list, never null.
            return objList;
        }
    }

}
