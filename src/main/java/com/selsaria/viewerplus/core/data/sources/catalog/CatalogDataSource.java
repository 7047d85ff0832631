/*
 * Reads the catalog SQLite database of one app id and turns its rows into wrapper objects: issues,
 * magazines, subscriptions, purchasable products and their releases, issue properties, reader
 * settings, languages, category trees, magazine editions and supplements. Most methods follow the
 * same path: fetch the CatalogDBHelper for the app id, open the database, run one fixed or
 * assembled SQL statement, copy each row's columns into a String-keyed map, wrap the map, close
 * cursor and database, and log the elapsed time. The class keeps no per-instance state, so the
 * lazily created singleton is only an access point and all shared state sits in the per-app
 * helper. Most readers turn a failing query into an empty or null result and skip any row whose
 * columns throw while being read.
 */
package com.selsaria.viewerplus.core.data.sources.catalog;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.helper.CatalogDBHelper;
import com.selsaria.viewerplus.core.data.sources.catalog.interfaces.ICatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CatalogItemWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CategoryWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CategoryWrapperExtended;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.IssueReaderPropertiesWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.MagazineEditionWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.MagazineSupplementWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.MagazineWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.PurchasableProductReleaseWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.PurchasableProductWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.SubscriptionWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItemExtended;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazineEdition;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazineSupplement;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProductRelease;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements ICatalogDataSource over the per-app catalog database. Issue dates are stored and
 * compared as text in the pattern yyyy-MM-dd HH:mm:ss.S, and every issue reader builds its own
 * SimpleDateFormat for that pattern inside the call, so no formatter instance is shared between
 * calls or threads.
 */
public class CatalogDataSource implements ICatalogDataSource {
    /**
     * Set by the first getInstance call and kept for the life of the process.
     */
    private static CatalogDataSource mInstance = null;
    /**
     * Gates only the query-text and row-count logs; the elapsed-time logs are written whatever
     * this flag holds.
     */
    private static final boolean DEBUG = true;

    /**
     * Matches sku with LIKE, so % and _ in the bound value act as wildcards and ASCII letters
     * match regardless of case in SQLite. No published or release-date filter applies. The comma
     * joins with ON behave as inner joins, so an issue whose magazine or publisher row is missing
     * is never returned by any of these issue queries.
     */
    private static final String GET_ISSUE_WHERE_SKU_SQL = "SELECT i.*, m.name as magazine_name, " +
            "p.name as publisher_name FROM " +
            "issue i,magazine m,publisher p  " +
            "ON i.magazine_id=m.id AND m.publisher_id=p.id " +
            "WHERE i.sku LIKE ?;";

    /**
     * Base published-issue query. Its only parameter is a cutoff timestamp text; release_date is
     * compared as text, so the cutoff ranks correctly only while stored dates use the same
     * year-first layout. Newest release first, ties by ascending release_rank.
     */
    public static final String GET_ISSUES_SQL = "SELECT i.*, m.name as magazine_name, " +
            "p.name as publisher_name FROM " +
            "issue i,magazine m,publisher p " +
            "ON i.magazine_id=m.id AND m.publisher_id=p.id " +
            "WHERE i.published='true' AND release_date<? ORDER BY release_date DESC, release_rank;";

    /**
     * Same filter as GET_ISSUES_SQL but sorted by magazine_id first, so all issues of one magazine
     * come out as one contiguous run; getMagazineMappedIssues splits the rows into groups by
     * relying on that run.
     */
    public static final String GET_ISSUES_ORDERED_BY_MAGAZINE_SQL = "SELECT i.*, m.name as magazine_name, " +
            "p.name as publisher_name FROM " +
            "issue i,magazine m,publisher p " +
            "ON i.magazine_id=m.id AND m.publisher_id=p.id " +
            "WHERE i.published='true' AND release_date<? ORDER BY magazine_id , release_date DESC, release_rank;";

    /**
     * Prefix only: getIssues(String, String[]) appends MAGAZINE_ID_IN, a parenthesised placeholder
     * list and AND_RELEASE_DATE_ORDER_BY in that order, which puts every magazine id parameter
     * before the date parameter.
     */
    private static final String GET_ISSUES_WHERE_MAGAZINE_IDS_SQL = "SELECT i.*, m.name as magazine_name, " +
            "p.name as publisher_name FROM " +
            "issue i,magazine m,publisher p " +
            "ON i.magazine_id=m.id AND m.publisher_id=p.id " +
            "WHERE i.published='true'";

    /**
     * Both fragments start with a space so they do not fuse with the text they are appended to.
     */
    private static final String MAGAZINE_ID_IN = " AND m.id IN ";
    private static final String AND_RELEASE_DATE_ORDER_BY = " AND release_date<? ORDER BY release_date DESC, release_rank;";

    /**
     * The id is inserted with String.format through %1$d rather than bound, so the argument must
     * be an integral number or formatting throws before any query runs. No published or date
     * filter applies.
     */
    private static final String GET_ISSUE_SQL = "SELECT i.*, m.name as magazine_name, " +
            "p.name as publisher_name FROM " +
            "issue i,magazine m,publisher p " +
            "ON i.magazine_id=m.id AND m.publisher_id=p.id " +
            "WHERE i.id=%1$d;";

    /**
     * Exact match on issue_code with no published or date filter.
     */
    private static final String GET_ISSUE_WITH_ISSUE_CODE_SQL = "SELECT i.*, m.name as magazine_name, " +
            "p.name as publisher_name FROM " +
            "issue i,magazine m,publisher p " +
            "ON i.magazine_id=m.id AND m.publisher_id=p.id " +
            "WHERE i.issue_code=?;";

    /**
     * Two parameters in this order: the cutoff timestamp, then the release id.
     */
    public static final String GET_ISSUES_WHERE_RELEASE_ID_SQL = "SELECT i.*, m.name as magazine_name, " +
            "p.name as publisher_name FROM " +
            "issue i,magazine m,publisher p " +
            "ON i.magazine_id=m.id AND m.publisher_id=p.id " +
            "WHERE i.published='true' AND release_date<? AND release_id =?  ORDER BY release_date DESC, release_rank;";

    /**
     * No published test, so unpublished issues dated before the cutoff are returned as well.
     */
    public static final String GET_ARCHIVE_ISSUES_SQL = "SELECT i.*, m.name as magazine_name, " +
            "p.name as publisher_name FROM " +
            "issue i,magazine m,publisher p " +
            "ON i.magazine_id=m.id AND m.publisher_id=p.id " +
            "WHERE release_date<? ORDER BY release_date DESC, release_rank;";

    /**
     * Groups by magazine and selects MAX(release_date); SQLite takes the bare columns of such a
     * group from the row holding the maximum, so each magazine yields its newest issue before the
     * cutoff. Example: magazine A with issues in March and May and B with one in April, all before
     * the cutoff, gives A's May issue first, then B's April issue.
     */
    public static final String GET_LAST_ISSUE_FOR_EACH_MAGAZINE_SQL = "SELECT i.*, m.name as magazine_name, " +
            "p.name as publisher_name, MAX(release_date) FROM " +
            "issue i," +
            "magazine m," +
            "publisher p " +
            "ON i.magazine_id=m.id AND m.publisher_id=p.id " +
            "WHERE i.published='true' AND release_date<? GROUP BY i.magazine_id ORDER BY release_date DESC, release_rank;";

    /**
     * Adds issue_properties to the join and keeps issues that have a property row whose name and
     * value both equal the bound parameters; bind order is cutoff, name, value. An issue with two
     * identical matching property rows appears twice.
     */
    public static final String GET_ISSUES_WHERE_PROPERTY_SQL = "SELECT i.*, m.name as magazine_name, " +
            "p.name as publisher_name FROM " +
            "issue i,magazine m,publisher p, issue_properties ip " +
            "ON i.magazine_id=m.id AND m.publisher_id=p.id AND ip.issue_id=i.id " +
            "WHERE i.published='true' AND release_date<? AND ip.name=? AND ip.value=? ORDER BY release_date DESC, release_rank;";

    /**
     * One row per category row c. localizedName is NULL when c has no localization at all or none
     * in the bound language. A root row (parent NULL) reports its own item and position as
     * category_name and category_position, with NULL magazine_id and magazine_position; a child
     * row reports its parent's item and position plus its own item and position. SQLite sorts NULL
     * first, so each root precedes its children, which share its category_position: a root at
     * position 2 with children at 1 and 5 comes out as (2,NULL), (2,1), (2,5). Roots therefore
     * need distinct positions.
     */
    private static final String GET_CATEGORY_TREE_SQL = "SELECT c.id,c.parent,c.type," +
            "(SELECT " +
            "\tCASE WHEN (SELECT COUNT(*) FROM category_localization WHERE category_id=c.id )>0 " +
            "\t\tTHEN (SELECT item as localizedName FROM category_localization WHERE category_id=c.id AND language=? ) " +
            "\t\tELSE NULL END as localizedName) as localizedName," +
            "CASE WHEN (c.parent IS NULL) THEN c.item ELSE " +
            "(SELECT ccc.item FROM category ccc WHERE ccc.id=c.parent) END as category_name," +
            "CASE WHEN (c.parent IS NULL) THEN null ELSE  c.item END as magazine_id," +
            "CASE WHEN (c.parent IS NULL) THEN c.position ELSE " +
            "(SELECT ccc.position FROM category ccc WHERE ccc.id=c.parent) END as category_position," +
            "CASE WHEN (c.parent IS NULL) THEN null ELSE " +
            "c.position END as magazine_position " +
            "FROM category AS c " +
            "ORDER BY category_position, magazine_position;";

    /**
     * Flat list of every category row with no stated order; getCategoryTreeMultilevel builds the
     * hierarchy in memory from the parent column.
     */
    private static final String GET_ALL_CATEGORIES_SQL = "SELECT * from category;";

    /**
     * Every localization row of one category, across all languages.
     */
    private static final String GET_CATEGORY_LOCALIZATION_WHERE_ID_SQL = "SELECT * from category_localization WHERE category_id=?;";

    /**
     * Ordered by issue_id so getAllIssuesProperties sees each issue's rows as one contiguous run.
     */
    private static final String GET_ALL_ISSUE_PROPERTIES_SQL = "SELECT * FROM issue_properties ORDER BY issue_id;";

    private static final String GET_ISSUE_PROPERTIES_SQL = "SELECT * FROM issue_properties WHERE issue_id=?;";

    private static final String GET_MAGAZINES_SQL = "SELECT * FROM magazine;";

    /**
     * Ordered by content_sku, so rows with the same sku arrive one after another.
     */
    private static final String GET_PURCHASABLE_PRODUCT_SQL = "SELECT * FROM purchaseable_product ORDER BY content_sku;";

    /**
     * Prefix ending in IN; the caller appends a placeholder list and
     * GET_PURCHASEABLE_PRODUCTS_RELEASE_ORDER_BY. pr1 is paired with every release row pr2 sharing
     * its purchaseable_product_sku, and the WHERE on pr2.store drops pairs whose pr2 is in another
     * store, so each pr1 row repeats once per matching pr2 and group_sku is that pr2's
     * content_sku. The issue and magazine joins are LEFT, so releases without an issue are kept
     * with NULL issue_id and magazine_id.
     */
    private static final String GET_PURCHASEABLE_PRODUCTS_RELEASE = " SELECT " +
            " pr2.content_sku as group_sku, pr1.*, m.id as magazine_id, i.id as issue_id FROM purchaseable_product_release pr1 " +
            "LEFT JOIN purchaseable_product_release pr2 ON pr1.purchaseable_product_sku=pr2.purchaseable_product_sku " +
            "LEFT JOIN issue i ON (pr1.content_sku = i.sku) " +
            "LEFT JOIN magazine m ON (i.magazine_id = m.id) " +
            "WHERE pr2.store IN ";

    /**
     * Starts without a space, so whatever precedes it must end in one; both placeholder builders
     * end their list with "?) " for that reason.
     */
    private static final String GET_PURCHASEABLE_PRODUCTS_RELEASE_ORDER_BY = "ORDER BY group_sku;";

    /**
     * Keeps rows for store all or the bound store. The CASE ranks day 100, week 200, month 300,
     * year 400, sorted ascending and then by duration. Example: (year,1), (month,6), (month,1),
     * (day,7) come out as day 7, month 1, month 6, year 1. Any other unit gets a NULL rank, which
     * SQLite sorts before day.
     */
    private static final String GET_SUBSCRIPTIONS_SQL = "SELECT * FROM subscription " +
            "WHERE store='all' OR store=? " +
            "ORDER BY (case duration_unit " +
            "when 'year' then 400 " +
            "when 'month' then 300 " +
            "when 'week' then 200 " +
            "when 'day' then 100 " +
            "end), duration;";

    /**
     * Reader settings of one issue; getIssueReaderProperties uses only the first row.
     */
    private static final String GET_ISSUE_READER_PROPERTIES_SQL = "SELECT * FROM issue_reader_properties WHERE issue_id=?;";

    /**
     * Distinct languages of published issues with no date cutoff, so languages of issues released
     * later are included too; the SQL fixes no order for the result.
     */
    private static final String GET_ISSUE_LANGUAGES_SQL = "SELECT DISTINCT language FROM issue WHERE published='true'";

    /**
     * Ordered by magazine, then position, which is the insertion order getMagazineEditions keeps
     * in its LinkedHashMap.
     */
    private static final String GET_MAGAZINE_EDITIONS_SQL = "SELECT * FROM magazine_edition ORDER BY magazine_id,position";

    /**
     * Ordered by parent magazine, so the LinkedHashMap built from it has its keys in ascending
     * parent order.
     */
    private static final String GET_MAGAZINE_SUPPLEMENTS_SQL = "SELECT * FROM magazine_supplement ORDER BY parent_magazine_id";

    /**
     * Column aliases produced by the SQL above. The issue readers read these columns through
     * matching string literals rather than the constants, so renaming an alias requires changing
     * both.
     */
    public static final String AS_PUBLISHER_NAME = "publisher_name";
    public static final String AS_MAGAZINE_NAME = "magazine_name";
    public static final String AS_MAGAZINE_ID = "magazine_id";

    /**
     * Aliases of the category tree query; getCategoryTree reads category_name and magazine_id
     * through these constants and the two positions through literals.
     */
    public static final String AS_CATEGORY_NAME = "category_name";
    public static final String AS_CATEGORY_POSITION = "category_position";
    public static final String AS_MAGAZINE_POSITION = "magazine_position";

    /**
     * Synchronized so concurrent first calls still create exactly one instance.
     */
    public static synchronized CatalogDataSource getInstance() {
        if (mInstance == null) {
            mInstance = new CatalogDataSource();
        }

        return mInstance;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private CatalogDataSource() {

    }

    /**
     * Returns every published issue released before the cutoff, newest first. In dev mode the
     * cutoff is the fixed timestamp below instead of the current time, so the date filter stops
     * tracking the clock; only this method and getArchiveIssues read the dev-mode flag.
     */
    @Override
    public List<ICatalogItem> getIssues(String appId) {
        long startTime = System.currentTimeMillis();
        // The helper is looked up per app id, so each app id reads its own catalog database; the
        // handle obtained here is closed before this method returns.
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getWritableDatabase();
        List<ICatalogItem> results = new ArrayList<>();

        if (DEBUG) XRLog.i("query: " + GET_ISSUES_SQL);

        // The same formatter writes the cutoff and parses release_date and latest_export. A single
        // S writes milliseconds with as few digits as needed, for example 5 ms as .5, and parsing
        // reads that form back.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);


        // Only SQLException is caught; on failure the database is closed and an empty list
        // returned, so an empty list stands both for a failed query and for no matching issues.
        Cursor resultCursor;
        try {
            resultCursor = dataBase.rawQuery(
                    GET_ISSUES_SQL,
                    new String[]{
                            formatter.format(VPApplication.getInstance().isInDevMode ?
                                    new Date(1893452400000L) : new Date())
                    }
            );
        } catch (SQLException e) {
            dataBase.close();
            return new ArrayList<>();
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        // moveToFirst returns false on an empty cursor, which skips the loop and leaves the list
        // empty.
        if (resultCursor.moveToFirst()) {
            do {
                // The try covers a single row, so a row whose column read or date parse throws is
                // printed and skipped while later rows are still read.
                try {
                    Map<String, Object> fields = new HashMap<>();

                    // Columns come from i.* plus the two name aliases, and the keys put below are
                    // what CatalogItemWrapper is built from. getColumnIndex returns -1 for an
                    // absent column, and reading index -1 throws, so each of these columns must
                    // exist in the result.
                    String sku = resultCursor.getString(resultCursor.getColumnIndex("sku"));

                    fields.put("id", resultCursor.getLong(resultCursor.getColumnIndex("id")));
                    fields.put("issue_code", resultCursor.getString(resultCursor.getColumnIndex("issue_code")));
                    fields.put("magazine_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_id")));
                    fields.put("year", resultCursor.getInt(resultCursor.getColumnIndex("year")));
                    fields.put("number", resultCursor.getString(resultCursor.getColumnIndex("number")));
                    fields.put("label", resultCursor.getString(resultCursor.getColumnIndex("label")));
                    fields.put("teaser", resultCursor.getString(resultCursor.getColumnIndex("teaser")));
                    fields.put("sku", sku);
                    fields.put("language", resultCursor.getString(resultCursor.getColumnIndex("language")));
                    // published, test and free are true only for the exact text true; any other
                    // value, including 1, gives false, and a NULL value throws and drops the row.
                    fields.put("published", resultCursor.getString(resultCursor.getColumnIndex("published")).equals("true"));
                    fields.put("test", resultCursor.getString(resultCursor.getColumnIndex("test")).equals("true"));
                    fields.put("free", resultCursor.getString(resultCursor.getColumnIndex("free")).equals("true"));
                    // parse throws ParseException when the text does not fit the pattern, so a
                    // malformed or NULL release_date or latest_export skips the whole row.
                    fields.put("release_date", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("release_date"))));
                    fields.put("release_id", resultCursor.getInt(resultCursor.getColumnIndex("release_id")));
                    fields.put("release_rank", resultCursor.getInt(resultCursor.getColumnIndex("release_rank")));
                    fields.put("latest_export", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("latest_export"))));
                    String summary = resultCursor.getString(resultCursor.getColumnIndex("summary"));
                    // summary and preview, unlike the three flags above, accept 1 as well as true.
                    fields.put("summary", summary.equals("true") || summary.equals("1"));
                    String preview = resultCursor.getString(resultCursor.getColumnIndex("preview"));
                    fields.put("preview", preview.equals("true") || preview.equals("1"));
                    fields.put("magazine_name", resultCursor.getString(resultCursor.getColumnIndex("magazine_name")));
                    fields.put("publisher_name", resultCursor.getString(resultCursor.getColumnIndex("publisher_name")));

                    // Read only when the column is present, so on a schema without it the key is
                    // absent rather than null; a present column holding NULL stores null.
                    if (resultCursor.getColumnIndex("magazine_edition_id") != -1) {
                        fields.put("magazine_edition_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_edition_id")));
                    }

                    // The map is wrapped as soon as the row is complete; a row that threw before
                    // this point adds nothing.
                    results.add(new CatalogItemWrapper(fields));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }

        // Cursor first, then database; closing the helper's handle here means the next call opens
        // it again.
        resultCursor.close();
        dataBase.close();

        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;

        XRLog.i("Query executed in " + elapsed + "ms");

        return results;
    }

    /**
     * Same row mapping and dev-mode cutoff as getIssues, but from GET_ARCHIVE_ISSUES_SQL, so
     * unpublished issues are included, and the database is opened with getReadableDatabase.
     */
    @Override
    public List<ICatalogItem> getArchiveIssues(String appId) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();
        List<ICatalogItem> results = new ArrayList<>();

        if (DEBUG) XRLog.i("query: " + GET_ARCHIVE_ISSUES_SQL);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);


        Cursor resultCursor;
        try {
            // The cutoff is the only parameter; in dev mode it is the same fixed timestamp as in
            // getIssues.
            resultCursor = dataBase.rawQuery(
                    GET_ARCHIVE_ISSUES_SQL,
                    new String[]{
                            formatter.format(VPApplication.getInstance().isInDevMode ?
                                    new Date(1893452400000L) : new Date())
                    }
            );
        } catch (SQLException e) {
            dataBase.close();
            return new ArrayList<>();
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        if (resultCursor.moveToFirst()) {
            do {
                // Because the query no longer filters on published, that key comes out false for
                // unpublished rows instead of those rows being absent.
                try {
                    Map<String, Object> fields = new HashMap<>();

                    String sku = resultCursor.getString(resultCursor.getColumnIndex("sku"));

                    fields.put("id", resultCursor.getLong(resultCursor.getColumnIndex("id")));
                    fields.put("issue_code", resultCursor.getString(resultCursor.getColumnIndex("issue_code")));
                    fields.put("magazine_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_id")));
                    fields.put("year", resultCursor.getInt(resultCursor.getColumnIndex("year")));
                    fields.put("number", resultCursor.getString(resultCursor.getColumnIndex("number")));
                    fields.put("label", resultCursor.getString(resultCursor.getColumnIndex("label")));
                    fields.put("teaser", resultCursor.getString(resultCursor.getColumnIndex("teaser")));
                    fields.put("sku", sku);
                    fields.put("language", resultCursor.getString(resultCursor.getColumnIndex("language")));
                    fields.put("published", resultCursor.getString(resultCursor.getColumnIndex("published")).equals("true"));
                    fields.put("test", resultCursor.getString(resultCursor.getColumnIndex("test")).equals("true"));
                    fields.put("free", resultCursor.getString(resultCursor.getColumnIndex("free")).equals("true"));
                    fields.put("release_date", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("release_date"))));
                    fields.put("release_id", resultCursor.getInt(resultCursor.getColumnIndex("release_id")));
                    fields.put("release_rank", resultCursor.getInt(resultCursor.getColumnIndex("release_rank")));
                    fields.put("latest_export", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("latest_export"))));
                    String summary = resultCursor.getString(resultCursor.getColumnIndex("summary"));
                    fields.put("summary", summary.equals("true") || summary.equals("1"));
                    String preview = resultCursor.getString(resultCursor.getColumnIndex("preview"));
                    fields.put("preview", preview.equals("true") || preview.equals("1"));
                    fields.put("magazine_name", resultCursor.getString(resultCursor.getColumnIndex("magazine_name")));
                    fields.put("publisher_name", resultCursor.getString(resultCursor.getColumnIndex("publisher_name")));

                    if (resultCursor.getColumnIndex("magazine_edition_id") != -1) {
                        fields.put("magazine_edition_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_edition_id")));
                    }

                    results.add(new CatalogItemWrapper(fields));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }

        resultCursor.close();
        dataBase.close();

        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;

        XRLog.i("Query executed in " + elapsed + "ms");

        return results;
    }

    /**
     * Returns the latest published issue of every magazine.
     */
    public List<ICatalogItem> getLastIssueForEachMagazine(String appId) {
        // Unlike getIssues, the cutoff here is always the current time with no dev-mode override,
        // so dev mode does not change which issues count as released here.
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();
        List<ICatalogItem> results = new ArrayList<>();

        if (DEBUG) XRLog.i("query: " + GET_LAST_ISSUE_FOR_EACH_MAGAZINE_SQL);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);


        Cursor resultCursor;

        try {
            resultCursor = dataBase.rawQuery(
                    GET_LAST_ISSUE_FOR_EACH_MAGAZINE_SQL,
                    new String[]{
                            formatter.format(new Date())
                    }
            );
        } catch (SQLException e) {
            dataBase.close();
            return new ArrayList<>();
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        // Each row is already one magazine's newest issue, so the list holds at most one item per
        // magazine, ordered by that issue's release date, newest first.
        if (resultCursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> fields = new HashMap<>();

                    String sku = resultCursor.getString(resultCursor.getColumnIndex("sku"));

                    fields.put("id", resultCursor.getLong(resultCursor.getColumnIndex("id")));
                    fields.put("issue_code", resultCursor.getString(resultCursor.getColumnIndex("issue_code")));
                    fields.put("magazine_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_id")));
                    fields.put("year", resultCursor.getInt(resultCursor.getColumnIndex("year")));
                    fields.put("number", resultCursor.getString(resultCursor.getColumnIndex("number")));
                    fields.put("label", resultCursor.getString(resultCursor.getColumnIndex("label")));
                    fields.put("teaser", resultCursor.getString(resultCursor.getColumnIndex("teaser")));
                    fields.put("sku", sku);
                    fields.put("language", resultCursor.getString(resultCursor.getColumnIndex("language")));
                    fields.put("published", resultCursor.getString(resultCursor.getColumnIndex("published")).equals("true"));
                    fields.put("test", resultCursor.getString(resultCursor.getColumnIndex("test")).equals("true"));
                    fields.put("free", resultCursor.getString(resultCursor.getColumnIndex("free")).equals("true"));
                    fields.put("release_date", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("release_date"))));
                    fields.put("release_id", resultCursor.getInt(resultCursor.getColumnIndex("release_id")));
                    fields.put("release_rank", resultCursor.getInt(resultCursor.getColumnIndex("release_rank")));
                    fields.put("latest_export", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("latest_export"))));
                    String summary = resultCursor.getString(resultCursor.getColumnIndex("summary"));
                    fields.put("summary", summary.equals("true") || summary.equals("1"));
                    String preview = resultCursor.getString(resultCursor.getColumnIndex("preview"));
                    fields.put("preview", preview.equals("true") || preview.equals("1"));
                    fields.put("magazine_name", resultCursor.getString(resultCursor.getColumnIndex("magazine_name")));
                    fields.put("publisher_name", resultCursor.getString(resultCursor.getColumnIndex("publisher_name")));

                    if (resultCursor.getColumnIndex("magazine_edition_id") != -1) {
                        fields.put("magazine_edition_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_edition_id")));
                    }
                    results.add(new CatalogItemWrapper(fields));

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }

        resultCursor.close();
        dataBase.close();

        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;

        XRLog.i("Query executed in " + elapsed + "ms");

        return results;
    }

    /**
     * Reads all published issues released before the current time, sorted by magazine, and splits
     * them into one list per magazine id. The returned HashMap has no key order, while each list
     * keeps the query's order, newest release first. A failing query returns an empty map.
     */
    @Override
    public Map<String, List<ICatalogItem>> getMagazineMappedIssues(String appId) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();
        List<ICatalogItem> results = new ArrayList<>();
        Map<String, List<ICatalogItem>> mappedResult = new HashMap<>();
        if (DEBUG) XRLog.i("query: " + GET_ISSUES_ORDERED_BY_MAGAZINE_SQL);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);


        Cursor resultCursor;
        try {
            resultCursor = dataBase.rawQuery(
                    GET_ISSUES_ORDERED_BY_MAGAZINE_SQL,
                    new String[]{
                            formatter.format(new Date())
                    }
            );
        } catch (SQLException e) {
            dataBase.close();
            return new HashMap<>();
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        if (resultCursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> fields = new HashMap<>();

                    String sku = resultCursor.getString(resultCursor.getColumnIndex("sku"));

                    fields.put("id", resultCursor.getLong(resultCursor.getColumnIndex("id")));
                    fields.put("issue_code", resultCursor.getString(resultCursor.getColumnIndex("issue_code")));
                    fields.put("magazine_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_id")));
                    fields.put("year", resultCursor.getInt(resultCursor.getColumnIndex("year")));
                    fields.put("number", resultCursor.getString(resultCursor.getColumnIndex("number")));
                    fields.put("label", resultCursor.getString(resultCursor.getColumnIndex("label")));
                    fields.put("teaser", resultCursor.getString(resultCursor.getColumnIndex("teaser")));
                    fields.put("sku", sku);
                    fields.put("language", resultCursor.getString(resultCursor.getColumnIndex("language")));
                    fields.put("published", resultCursor.getString(resultCursor.getColumnIndex("published")).equals("true"));
                    fields.put("test", resultCursor.getString(resultCursor.getColumnIndex("test")).equals("true"));
                    fields.put("free", resultCursor.getString(resultCursor.getColumnIndex("free")).equals("true"));
                    fields.put("release_date", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("release_date"))));
                    fields.put("release_id", resultCursor.getInt(resultCursor.getColumnIndex("release_id")));
                    fields.put("release_rank", resultCursor.getInt(resultCursor.getColumnIndex("release_rank")));
                    fields.put("latest_export", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("latest_export"))));
                    String summary = resultCursor.getString(resultCursor.getColumnIndex("summary"));
                    fields.put("summary", summary.equals("true") || summary.equals("1"));
                    String preview = resultCursor.getString(resultCursor.getColumnIndex("preview"));
                    fields.put("preview", preview.equals("true") || preview.equals("1"));
                    fields.put("magazine_name", resultCursor.getString(resultCursor.getColumnIndex("magazine_name")));
                    fields.put("publisher_name", resultCursor.getString(resultCursor.getColumnIndex("publisher_name")));

                    if (resultCursor.getColumnIndex("magazine_edition_id") != -1) {
                        fields.put("magazine_edition_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_edition_id")));
                    }

                    results.add(new CatalogItemWrapper(fields));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }

        resultCursor.close();
        dataBase.close();

        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;

        XRLog.i("Query executed in " + elapsed + "ms");

        // Single pass over the sorted list: a change of magazine id stores the finished group and
        // starts a new one. Example: rows for magazines A, A, B give {A=[first, second],
        // B=[third]}. If an id reappeared after another, put would replace its earlier list, so
        // the grouping depends on ORDER BY magazine_id.
        String prevMagazineId = null;
        List<ICatalogItem> magazineIssues = null;
        for (ICatalogItem item : results) {
            if (prevMagazineId == null) {
                prevMagazineId = item.getMagazineId();
                magazineIssues = new ArrayList<>();
            } else if (!prevMagazineId.equals(item.getMagazineId())) {
                XRLog.i("put %s into mappedResult", prevMagazineId);
                mappedResult.put(prevMagazineId, magazineIssues);
                prevMagazineId = item.getMagazineId();
                magazineIssues = new ArrayList<>();
            }
            magazineIssues.add(item);
        }
        // Needed because the loop stores a group only when the next one starts; with no rows
        // prevMagazineId stays null and the map stays empty.
        if (prevMagazineId != null) mappedResult.put(prevMagazineId, magazineIssues);

        return mappedResult;
    }

    /**
     * Published issues released before now whose magazine id is one of the given ids, newest
     * first. The SQL is assembled per call with one placeholder per id, and the ids are bound as
     * parameters rather than written into the text.
     */
    @Override
    public List<ICatalogItem> getIssues(String appId, String[] magazineId) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();
        List<ICatalogItem> results = new ArrayList<>();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);

        String query_sql = GET_ISSUES_WHERE_MAGAZINE_IDS_SQL;

        query_sql += MAGAZINE_ID_IN;

        // one placeholder per magazine id
        for(int i=0;i<magazineId.length;i++){
            // For three ids the steps append "(?," then "?," then "?) ", giving "(?,?,?) "; a
            // single id gets "(?) ". With no ids nothing is appended, the IN has no list, rawQuery
            // fails to compile the statement and the catch returns an empty list.
            if(i == 0 && magazineId.length == 1) query_sql +="(?) ";
            else
            if(i == 0) query_sql +="(?,";
            else if(i == magazineId.length-1) query_sql+="?) ";
            else query_sql+="?,";
        }

        // Appended last so its date placeholder follows all id placeholders.
        query_sql += AND_RELEASE_DATE_ORDER_BY;

        XRLog.i("query: " + query_sql);

        Cursor resultCursor;

        // Bind values in placeholder order: every magazine id first, then the formatted current
        // time for release_date<?. Example: ids {m1, m2} bind as m1, m2, cutoff.
        ArrayList args =  new ArrayList();
        args.addAll(Arrays.asList(magazineId));
        args.addAll(Arrays.asList(formatter.format(new Date())));

        try {
            resultCursor = dataBase.rawQuery(
                    query_sql,
                    (String[])args.toArray(new String[0])
            );
        } catch (SQLException e) {
            dataBase.close();
            return new ArrayList<>();
        }



        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        if (resultCursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> fields = new HashMap<>();

                    String sku = resultCursor.getString(resultCursor.getColumnIndex("sku"));

                    fields.put("id", resultCursor.getLong(resultCursor.getColumnIndex("id")));
                    fields.put("issue_code", resultCursor.getString(resultCursor.getColumnIndex("issue_code")));
                    fields.put("magazine_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_id")));
                    fields.put("year", resultCursor.getInt(resultCursor.getColumnIndex("year")));
                    fields.put("number", resultCursor.getString(resultCursor.getColumnIndex("number")));
                    fields.put("label", resultCursor.getString(resultCursor.getColumnIndex("label")));
                    fields.put("teaser", resultCursor.getString(resultCursor.getColumnIndex("teaser")));
                    fields.put("sku", sku);
                    fields.put("language", resultCursor.getString(resultCursor.getColumnIndex("language")));
                    fields.put("published", resultCursor.getString(resultCursor.getColumnIndex("published")).equals("true"));
                    fields.put("test", resultCursor.getString(resultCursor.getColumnIndex("test")).equals("true"));
                    fields.put("free", resultCursor.getString(resultCursor.getColumnIndex("free")).equals("true"));
                    fields.put("release_date", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("release_date"))));
                    fields.put("release_id", resultCursor.getInt(resultCursor.getColumnIndex("release_id")));
                    fields.put("release_rank", resultCursor.getInt(resultCursor.getColumnIndex("release_rank")));
                    fields.put("latest_export", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("latest_export"))));
                    String summary = resultCursor.getString(resultCursor.getColumnIndex("summary"));
                    fields.put("summary", summary.equals("true") || summary.equals("1"));
                    String preview = resultCursor.getString(resultCursor.getColumnIndex("preview"));
                    fields.put("preview", preview.equals("true") || preview.equals("1"));
                    fields.put("magazine_name", resultCursor.getString(resultCursor.getColumnIndex("magazine_name")));
                    fields.put("publisher_name", resultCursor.getString(resultCursor.getColumnIndex("publisher_name")));

                    if (resultCursor.getColumnIndex("magazine_edition_id") != -1) {
                        fields.put("magazine_edition_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_edition_id")));
                    }

                    results.add(new CatalogItemWrapper(fields));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }

        resultCursor.close();
        dataBase.close();

        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;

        XRLog.i("Query executed in " + elapsed + "ms");

        return results;
    }

    /**
     * Published issues released before now that carry the given release_id, mapped like getIssues.
     */
    @Override
    public List<ICatalogItem> getIssuesWhereReleaseId(String appId, long releaseId) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();
        List<ICatalogItem> results = new ArrayList<>();

        if (DEBUG) XRLog.i("query: " + GET_ISSUES_WHERE_RELEASE_ID_SQL);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);


        Cursor resultCursor;
        try {
            // The cutoff comes first and the long is bound as its decimal text second, matching
            // the placeholder order of GET_ISSUES_WHERE_RELEASE_ID_SQL.
            resultCursor = dataBase.rawQuery(
                    GET_ISSUES_WHERE_RELEASE_ID_SQL,
                    new String[]{
                            formatter.format(new Date()),
                            String.valueOf(releaseId)
                    }
            );
        } catch (SQLException e) {
            dataBase.close();
            return new ArrayList<>();
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        if (resultCursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> fields = new HashMap<>();

                    String sku = resultCursor.getString(resultCursor.getColumnIndex("sku"));

                    fields.put("id", resultCursor.getLong(resultCursor.getColumnIndex("id")));
                    fields.put("issue_code", resultCursor.getString(resultCursor.getColumnIndex("issue_code")));
                    fields.put("magazine_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_id")));
                    fields.put("year", resultCursor.getInt(resultCursor.getColumnIndex("year")));
                    fields.put("number", resultCursor.getString(resultCursor.getColumnIndex("number")));
                    fields.put("label", resultCursor.getString(resultCursor.getColumnIndex("label")));
                    fields.put("teaser", resultCursor.getString(resultCursor.getColumnIndex("teaser")));
                    fields.put("sku", sku);
                    fields.put("language", resultCursor.getString(resultCursor.getColumnIndex("language")));
                    fields.put("published", resultCursor.getString(resultCursor.getColumnIndex("published")).equals("true"));
                    fields.put("test", resultCursor.getString(resultCursor.getColumnIndex("test")).equals("true"));
                    fields.put("free", resultCursor.getString(resultCursor.getColumnIndex("free")).equals("true"));
                    fields.put("release_date", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("release_date"))));
                    fields.put("release_id", resultCursor.getInt(resultCursor.getColumnIndex("release_id")));
                    fields.put("release_rank", resultCursor.getInt(resultCursor.getColumnIndex("release_rank")));
                    fields.put("latest_export", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("latest_export"))));
                    String summary = resultCursor.getString(resultCursor.getColumnIndex("summary"));
                    fields.put("summary", summary.equals("true") || summary.equals("1"));
                    String preview = resultCursor.getString(resultCursor.getColumnIndex("preview"));
                    fields.put("preview", preview.equals("true") || preview.equals("1"));
                    fields.put("magazine_name", resultCursor.getString(resultCursor.getColumnIndex("magazine_name")));
                    fields.put("publisher_name", resultCursor.getString(resultCursor.getColumnIndex("publisher_name")));

                    if (resultCursor.getColumnIndex("magazine_edition_id") != -1) {
                        fields.put("magazine_edition_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_edition_id")));
                    }

                    results.add(new CatalogItemWrapper(fields));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }

        resultCursor.close();
        dataBase.close();

        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;

        XRLog.i("Query executed in " + elapsed + "ms");

        return results;
    }

    /**
     * Returns the issue with the given numeric id, or null when the query fails or no row matches.
     * id must be a Long: the cast throws ClassCastException for any other type, an Integer
     * included, and that exception is not caught here.
     */
    @Override
    public ICatalogItem getIssue(String appId, Object id) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();
        Map<String, Object> singleIssueFields = null;

        if (DEBUG) XRLog.i("query: " + GET_ISSUE_SQL + " appId:" + appId);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);

        Cursor resultCursor;
        try {
            resultCursor = dataBase.rawQuery(String.format(GET_ISSUE_SQL, (Long) id), null);
        } catch (SQLException e) {
            dataBase.close();
            return null;
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        // Only the first row is read.
        if (resultCursor.moveToFirst()) {
            try {
                singleIssueFields = new HashMap<>();

                String sku = resultCursor.getString(resultCursor.getColumnIndex("sku"));

                singleIssueFields.put("id", resultCursor.getLong(resultCursor.getColumnIndex("id")));
                singleIssueFields.put("issue_code", resultCursor.getString(resultCursor.getColumnIndex("issue_code")));
                singleIssueFields.put("magazine_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_id")));
                singleIssueFields.put("year", resultCursor.getInt(resultCursor.getColumnIndex("year")));
                singleIssueFields.put("number", resultCursor.getString(resultCursor.getColumnIndex("number")));
                singleIssueFields.put("label", resultCursor.getString(resultCursor.getColumnIndex("label")));
                singleIssueFields.put("teaser", resultCursor.getString(resultCursor.getColumnIndex("teaser")));
                singleIssueFields.put("sku", sku);
                singleIssueFields.put("language", resultCursor.getString(resultCursor.getColumnIndex("language")));
                singleIssueFields.put("published", resultCursor.getString(resultCursor.getColumnIndex("published")).equals("true"));
                singleIssueFields.put("test", resultCursor.getString(resultCursor.getColumnIndex("test")).equals("true"));
                singleIssueFields.put("free", resultCursor.getString(resultCursor.getColumnIndex("free")).equals("true"));
                singleIssueFields.put("release_date", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("release_date"))));
                singleIssueFields.put("release_id", resultCursor.getInt(resultCursor.getColumnIndex("release_id")));
                singleIssueFields.put("release_rank", resultCursor.getInt(resultCursor.getColumnIndex("release_rank")));
                singleIssueFields.put("latest_export", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("latest_export"))));
                String summary = resultCursor.getString(resultCursor.getColumnIndex("summary"));
                singleIssueFields.put("summary", summary.equals("true") || summary.equals("1"));
                String preview = resultCursor.getString(resultCursor.getColumnIndex("preview"));
                singleIssueFields.put("preview", preview.equals("true") || preview.equals("1"));
                singleIssueFields.put("magazine_name", resultCursor.getString(resultCursor.getColumnIndex("magazine_name")));
                singleIssueFields.put("publisher_name", resultCursor.getString(resultCursor.getColumnIndex("publisher_name")));

                if (resultCursor.getColumnIndex("magazine_edition_id") != -1) {
                    singleIssueFields.put("magazine_edition_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_edition_id")));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        resultCursor.close();
        dataBase.close();

        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;
        XRLog.i("Query executed in " + elapsed + "ms");
        // The field map is created only once a row has been found, so a null map here means no row
        // matched.
        return singleIssueFields != null ? new CatalogItemWrapper(singleIssueFields) : null;
    }

    /**
     * Looks up one issue by sku through the LIKE query. Unlike getIssue the result is never null:
     * with no match the wrapper is built over an empty map. sku must be a String or the cast
     * throws, and the query sits outside any try, so an SQLException also reaches the caller.
     */
    @Override
    public ICatalogItem getIssueWithSku(String appId, Object sku) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();
        Map<String, Object> singleIssueFields = new HashMap<>();

        if (DEBUG) XRLog.i("query: " + GET_ISSUE_WHERE_SKU_SQL);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);

        Cursor resultCursor = dataBase.rawQuery(GET_ISSUE_WHERE_SKU_SQL, new String[]{(String) sku});

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        // When the pattern matches several issues only the first row is used, and with no ORDER BY
        // which row that is is not fixed.
        if (resultCursor.moveToFirst()) {
            try {

                // The stored sku is kept rather than the argument, which differs when LIKE matched
                // through case or a wildcard.
                String new_sku = resultCursor.getString(resultCursor.getColumnIndex("sku"));

                singleIssueFields.put("id", resultCursor.getLong(resultCursor.getColumnIndex("id")));
                singleIssueFields.put("issue_code", resultCursor.getString(resultCursor.getColumnIndex("issue_code")));
                singleIssueFields.put("magazine_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_id")));
                singleIssueFields.put("year", resultCursor.getInt(resultCursor.getColumnIndex("year")));
                singleIssueFields.put("number", resultCursor.getString(resultCursor.getColumnIndex("number")));
                singleIssueFields.put("label", resultCursor.getString(resultCursor.getColumnIndex("label")));
                singleIssueFields.put("teaser", resultCursor.getString(resultCursor.getColumnIndex("teaser")));
                singleIssueFields.put("sku", new_sku);
                singleIssueFields.put("language", resultCursor.getString(resultCursor.getColumnIndex("language")));
                singleIssueFields.put("published", resultCursor.getString(resultCursor.getColumnIndex("published")).equals("true"));
                singleIssueFields.put("test", resultCursor.getString(resultCursor.getColumnIndex("test")).equals("true"));
                singleIssueFields.put("free", resultCursor.getString(resultCursor.getColumnIndex("free")).equals("true"));
                singleIssueFields.put("release_date", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("release_date"))));
                singleIssueFields.put("release_id", resultCursor.getInt(resultCursor.getColumnIndex("release_id")));
                singleIssueFields.put("release_rank", resultCursor.getInt(resultCursor.getColumnIndex("release_rank")));
                singleIssueFields.put("latest_export", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("latest_export"))));
                String summary = resultCursor.getString(resultCursor.getColumnIndex("summary"));
                singleIssueFields.put("summary", summary.equals("true") || summary.equals("1"));
                String preview = resultCursor.getString(resultCursor.getColumnIndex("preview"));
                singleIssueFields.put("preview", preview.equals("true") || preview.equals("1"));
                singleIssueFields.put("magazine_name", resultCursor.getString(resultCursor.getColumnIndex("magazine_name")));
                singleIssueFields.put("publisher_name", resultCursor.getString(resultCursor.getColumnIndex("publisher_name")));

                if (resultCursor.getColumnIndex("magazine_edition_id") != -1) {
                    singleIssueFields.put("magazine_edition_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_edition_id")));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        resultCursor.close();
        dataBase.close();

        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;
        XRLog.i("Query executed in " + elapsed + "ms");
        return new CatalogItemWrapper(singleIssueFields);
    }

    /**
     * Published issues released before now that have a property named key whose value equals value
     * exactly.
     */
    @Override
    public List<ICatalogItem> getIssuesWhereProperty(String appId, String key, String value) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();
        List<ICatalogItem> results = new ArrayList<>();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);

        if (DEBUG) XRLog.i("query: " + GET_ISSUES_WHERE_PROPERTY_SQL);

        Cursor resultCursor;
        try {
            // Bind order is cutoff, key, value, matching the placeholders of
            // GET_ISSUES_WHERE_PROPERTY_SQL.
            resultCursor = dataBase.rawQuery(
                    GET_ISSUES_WHERE_PROPERTY_SQL,
                    new String[]{
                            formatter.format(new Date()),
                            key,
                            value
                    }
            );
        } catch (SQLException e) {
            dataBase.close();
            return new ArrayList<>();
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        // Rows map to the same keys as in getIssues; an issue matched by two property rows yields
        // two wrappers.
        if (resultCursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> fields = new HashMap<>();

                    String sku = resultCursor.getString(resultCursor.getColumnIndex("sku"));

                    fields.put("id", resultCursor.getLong(resultCursor.getColumnIndex("id")));
                    fields.put("issue_code", resultCursor.getString(resultCursor.getColumnIndex("issue_code")));
                    fields.put("magazine_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_id")));
                    fields.put("year", resultCursor.getInt(resultCursor.getColumnIndex("year")));
                    fields.put("number", resultCursor.getString(resultCursor.getColumnIndex("number")));
                    fields.put("label", resultCursor.getString(resultCursor.getColumnIndex("label")));
                    fields.put("teaser", resultCursor.getString(resultCursor.getColumnIndex("teaser")));
                    fields.put("sku", sku);
                    fields.put("language", resultCursor.getString(resultCursor.getColumnIndex("language")));
                    fields.put("published", resultCursor.getString(resultCursor.getColumnIndex("published")).equals("true"));
                    fields.put("test", resultCursor.getString(resultCursor.getColumnIndex("test")).equals("true"));
                    fields.put("free", resultCursor.getString(resultCursor.getColumnIndex("free")).equals("true"));
                    fields.put("release_date", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("release_date"))));
                    fields.put("release_id", resultCursor.getInt(resultCursor.getColumnIndex("release_id")));
                    fields.put("release_rank", resultCursor.getInt(resultCursor.getColumnIndex("release_rank")));
                    fields.put("latest_export", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("latest_export"))));
                    String summary = resultCursor.getString(resultCursor.getColumnIndex("summary"));
                    fields.put("summary", summary.equals("true") || summary.equals("1"));
                    String preview = resultCursor.getString(resultCursor.getColumnIndex("preview"));
                    fields.put("preview", preview.equals("true") || preview.equals("1"));
                    fields.put("magazine_name", resultCursor.getString(resultCursor.getColumnIndex("magazine_name")));
                    fields.put("publisher_name", resultCursor.getString(resultCursor.getColumnIndex("publisher_name")));

                    if (resultCursor.getColumnIndex("magazine_edition_id") != -1) {
                        fields.put("magazine_edition_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_edition_id")));
                    }

                    results.add(new CatalogItemWrapper(fields));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }

        resultCursor.close();
        dataBase.close();

        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;

        XRLog.i("Query executed in " + elapsed + "ms");

        return results;
    }

    /**
     * Every magazine row, unfiltered, mapped to MagazineWrapper. id and publisher_id are read as
     * text, in line with magazine_id being read as text by the issue readers.
     */
    @Override
    public List<IMagazine> getMagazines(String appId) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getWritableDatabase();
        List<IMagazine> results = new ArrayList<>();
        if (DEBUG) XRLog.i("query: " + GET_MAGAZINES_SQL);

        Cursor resultCursor;

        try {
            resultCursor = dataBase.rawQuery(
                    GET_MAGAZINES_SQL,
                    null
            );
        } catch (SQLException e) {
            dataBase.close();
            return new ArrayList<>();
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        if (resultCursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> fields = new HashMap<>();
                    fields.put("id", resultCursor.getString(resultCursor.getColumnIndex("id")));
                    fields.put("publisher_id", resultCursor.getString(resultCursor.getColumnIndex("publisher_id")));
                    fields.put("name", resultCursor.getString(resultCursor.getColumnIndex("name")));
                    fields.put("release_period", resultCursor.getString(resultCursor.getColumnIndex("release_period")));
                    fields.put("sharing_url", resultCursor.getString(resultCursor.getColumnIndex("sharing_url")));

                    results.add(new MagazineWrapper(fields));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }

        resultCursor.close();
        dataBase.close();

        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;

        XRLog.i("Query executed in " + elapsed + "ms");

        return results;

    }

    /**
     * Subscriptions whose store is all or equals the given store, in the unit-then-duration order
     * of GET_SUBSCRIPTIONS_SQL. A failing query returns an empty list, and no row-count log is
     * written here.
     */
    @Override
    public List<ISubscription> getSubscriptions(String appId, String store) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getWritableDatabase();
        List<ISubscription> results = new ArrayList<>();
        if (DEBUG) XRLog.i("query: " + GET_SUBSCRIPTIONS_SQL);

        Cursor resultCursor;
        try {
            resultCursor = dataBase.rawQuery(
                    GET_SUBSCRIPTIONS_SQL,
                    new String[]{
                            store
                    }
            );
        } catch (SQLException e) {
            dataBase.close();
            return new ArrayList<>();
        }

        if (resultCursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> fields = new HashMap<>();

                    fields.put("sku", resultCursor.getString(resultCursor.getColumnIndex("sku")));
                    fields.put("app_name", resultCursor.getString(resultCursor.getColumnIndex("app_name")));
                    fields.put("magazine", resultCursor.getString(resultCursor.getColumnIndex("magazine")));
                    fields.put("name", resultCursor.getString(resultCursor.getColumnIndex("name")));
                    fields.put("duration_unit", resultCursor.getString(resultCursor.getColumnIndex("duration_unit")));
                    // duration is read as an integer; it is the second sort key after the unit
                    // rank.
                    fields.put("duration", resultCursor.getInt(resultCursor.getColumnIndex("duration")));
                    // active and store are set only when their column exists. active is true only
                    // for the exact text true, and a NULL value throws and skips the row.
                    if (resultCursor.getColumnIndex("active") != -1) {
                        fields.put("active", resultCursor.getString(resultCursor.getColumnIndex("active")).equals("true"));
                    }
                    if (resultCursor.getColumnIndex("store") != -1) {
                        fields.put("store", resultCursor.getString(resultCursor.getColumnIndex("store")));
                    }

                    results.add(new SubscriptionWrapper(fields));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }

        resultCursor.close();
        dataBase.close();

        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;

        XRLog.i("Query executed in " + elapsed + "ms");

        return results;


    }

    /**
     * All property rows of one issue, each returned as a plain map with keys issue_id, name and
     * value; no wrapper is built.
     */
    @Override
    public List<Map<String, Object>> getIssueProperties(String appId, Long issueId) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();
        List<Map<String, Object>> results = new ArrayList<>();
        if (DEBUG) XRLog.i("query: " + GET_ISSUE_PROPERTIES_SQL);

        Cursor resultCursor;

        try {
            resultCursor = dataBase.rawQuery(
                    GET_ISSUE_PROPERTIES_SQL,
                    new String[]{
                            String.valueOf(issueId)
                    }
            );
        } catch (SQLException e) {
            dataBase.close();
            return new ArrayList<>();
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        if (resultCursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> fields = new HashMap<>();
                    // issue_id is read as a long, name and value as text, so a NULL name or value
                    // goes into the map as null.
                    fields.put("issue_id", resultCursor.getLong(resultCursor.getColumnIndex("issue_id")));
                    fields.put("name", resultCursor.getString(resultCursor.getColumnIndex("name")));
                    fields.put("value", resultCursor.getString(resultCursor.getColumnIndex("value")));

                    results.add(fields);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }

        resultCursor.close();
        dataBase.close();

        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;

        XRLog.i("Query executed in " + elapsed + "ms");

        return results;
    }

    /**
     * Builds issueId to (name to value) for all issues in one pass over rows sorted by issue_id. A
     * later row with the same name for the same issue overwrites the earlier value in that issue's
     * map.
     */
    @Override
    public Map<Long, Map<String, String>> getAllIssuesProperties(String appId) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getWritableDatabase();
        Map<Long, Map<String, String>> results = new HashMap<>();
        Cursor resultCursor;
        if (DEBUG) XRLog.i("query: " + GET_ALL_ISSUE_PROPERTIES_SQL);

        try {
            resultCursor = dataBase.rawQuery(
                    GET_ALL_ISSUE_PROPERTIES_SQL,
                    new String[0]
            );
        } catch (SQLException e) {
            dataBase.close();
            return new HashMap<>();
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        // -1 stands for no group yet, so the first row opens a new map unless its own id is -1.
        // Example: rows (7,a,1), (7,b,2), (9,c,3) give {7={a=1, b=2}, 9={c=3}}.
        Long lastIssueId = Long.valueOf(-1);
        Map<String, String> properties = null;
        if (resultCursor.moveToFirst()) {
            do {
                try {
                    Long issueId = resultCursor.getLong(resultCursor.getColumnIndex("issue_id"));
                    // rows are ordered by issue id: a new id closes the previous group
                    if(issueId.compareTo(lastIssueId)!=0){
                        if(properties!=null) results.put(lastIssueId, properties);
                        properties = new HashMap<>();
                    }

                    String propKey = resultCursor.getString(resultCursor.getColumnIndex("name"));
                    String propValue = resultCursor.getString(resultCursor.getColumnIndex("value"));

                    // Rows with a null name or value are not stored but still advance lastIssueId,
                    // so an issue whose rows all hold nulls ends up with an empty map.
                    if(properties!=null && propKey!=null && propValue!=null) {
                        properties.put(propKey, propValue);
                    }

                    lastIssueId = issueId;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
            // Stores the group still open when the loop ends, since groups are otherwise stored
            // only when the next issue id appears.
            results.put(lastIssueId, properties);
        }

        resultCursor.close();
        dataBase.close();

        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;

        XRLog.i("Query executed in " + elapsed + "ms");

        return results;
    }

    /**
     * Distinct languages of published issues. A failing query returns the list empty, and no
     * timing is logged here.
     */
    @Override
    public List<String> getIssueLanguages(String appId) {
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();
        List<String> languages = new ArrayList<>();
        if (DEBUG) XRLog.i("query: " + GET_ISSUE_LANGUAGES_SQL);

        Cursor resultCursor;
        try {
            resultCursor = dataBase.rawQuery(GET_ISSUE_LANGUAGES_SQL, null);
        } catch (SQLException e) {
            dataBase.close();
            return languages;
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        if (resultCursor.moveToFirst()) {
            do {
                try {

                    languages.add(resultCursor.getString(resultCursor.getColumnIndex("language")));

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }

        resultCursor.close();
        dataBase.close();

        return languages;
    }

    /**
     * Maps each lowercased content_sku to every purchasable product row for it. Lowercasing uses
     * the device's default locale, so callers must lowercase lookup skus the same way to hit a
     * key.
     */
    @Override
    public Map<String, List<IPurchaseableProduct>> getSkuAliases(String appId) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();
        Map<String, List<IPurchaseableProduct>> results = new HashMap<>();
        if (DEBUG) XRLog.i("query: " + GET_PURCHASABLE_PRODUCT_SQL);

        Cursor resultCursor;

        try {
            resultCursor = dataBase.rawQuery(
                    GET_PURCHASABLE_PRODUCT_SQL,
                    new String[]{}
            );
        } catch (SQLException e) {
            dataBase.close();
            return new HashMap<>();
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        if (resultCursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> fields = new HashMap<>();

                    // A NULL content_sku throws here and the row is skipped. Example: rows ABC/p1
                    // and abc/p2 both land under key abc as [p1, p2], in cursor order.
                    String content_sku = resultCursor.getString(resultCursor.getColumnIndex("content_sku")).toLowerCase(Locale.getDefault());

                    fields.put("content_sku", content_sku);
                    fields.put("product_sku", resultCursor.getString(resultCursor.getColumnIndex("product_sku")));
                    fields.put("type", resultCursor.getString(resultCursor.getColumnIndex("type")));
                    fields.put("store", resultCursor.getString(resultCursor.getColumnIndex("store")));

                    // The first row for a key creates its list; later rows with the same key
                    // append to it.
                    if (results.containsKey(content_sku)) {
                        results.get(content_sku).add(new PurchasableProductWrapper(fields));
                    } else {
                        results.put(content_sku, new ArrayList<IPurchaseableProduct>());
                        results.get(content_sku).add(new PurchasableProductWrapper(fields));
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }

        resultCursor.close();
        dataBase.close();

        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;

        XRLog.i("Query executed in " + elapsed + "ms");

        return results;
    }

    /**
     * Release rows of products offered in any of the given stores, repeated once per matching
     * store row and sorted by group_sku (see GET_PURCHASEABLE_PRODUCTS_RELEASE). The locals array
     * is passed as the bind arguments, so its entries are compared with pr2.store.
     */
    @Override
    public List<IPurchaseableProductRelease> getPurchaseableProductRelease(String appId, String[] locals) {

        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();
        List<IPurchaseableProductRelease> results = new ArrayList<>();

        String sql_query = GET_PURCHASEABLE_PRODUCTS_RELEASE;

        // one placeholder per store
        for (int i = 0; i < locals.length; i++) {
            // Same scheme as in getIssues(String, String[]): two stores give "(?,?) ", one gives
            // "(?) ". An empty array appends nothing, the IN clause is left without a list,
            // rawQuery throws and an empty list is returned.
            if (i == 0 && locals.length == 1) sql_query += "(?) ";
            else if (i == 0) sql_query += "(?,";
            else if (i == locals.length - 1) sql_query += "?) ";
            else sql_query += "?,";
        }


        // Appended right after the trailing space of the placeholder list.
        sql_query += GET_PURCHASEABLE_PRODUCTS_RELEASE_ORDER_BY + ";";

        XRLog.i("query: " + sql_query);

        Cursor resultCursor;

        try {
            resultCursor = dataBase.rawQuery(
                    sql_query,
                    locals
            );
        } catch (SQLException e) {
            dataBase.close();
            return new ArrayList<>();
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        if (resultCursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> fields = new HashMap<>();
                    // purchase is true only for the exact text true. content_sku,
                    // purchaseable_product_sku and group_sku are lowercased in the default locale,
                    // like the keys of getSkuAliases; a NULL in any of them or in purchase throws
                    // and skips the row.
                    fields.put("purchase", resultCursor.getString(resultCursor.getColumnIndex("purchase")).equals("true"));
                    fields.put("type", resultCursor.getString(resultCursor.getColumnIndex("type")));
                    fields.put("store", resultCursor.getString(resultCursor.getColumnIndex("store")));
                    fields.put("content_sku", resultCursor.getString(resultCursor.getColumnIndex("content_sku")).toLowerCase());
                    fields.put("purchaseable_product_sku", resultCursor.getString(resultCursor.getColumnIndex("purchaseable_product_sku")).toLowerCase());
                    fields.put("group_sku", resultCursor.getString(resultCursor.getColumnIndex("group_sku")).toLowerCase());
                    fields.put("issue_id", resultCursor.getLong(resultCursor.getColumnIndex("issue_id")));

                    results.add(new PurchasableProductReleaseWrapper(fields));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }

        resultCursor.close();
        dataBase.close();

        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;

        XRLog.i("Query executed in " + elapsed + "ms");

        return results;

    }

    /**
     * Reads the first reader-properties row of one issue. Returns null when the query fails, no
     * row exists or reading the row throws; otherwise a wrapper over issue_id and four integer
     * settings.
     */
    @Override
    public IIssueReaderProperties getIssueReaderProperties(String appId, Long issueId) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();
        IIssueReaderProperties result = null;
        if (DEBUG) XRLog.i("query: " + GET_ISSUE_READER_PROPERTIES_SQL);

        Cursor resultCursor;

        try {
            resultCursor = dataBase.rawQuery(
                    GET_ISSUE_READER_PROPERTIES_SQL,
                    new String[]{
                            String.valueOf(issueId)
                    }
            );
        } catch (SQLException e) {
            dataBase.close();
            return null;
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        if (resultCursor.moveToFirst()) {
            try {
                Map<String, Object> fields = new HashMap<>();
                // The two directions and two page settings are read as ints and passed to the
                // wrapper unchanged.
                fields.put("issue_id", resultCursor.getLong(resultCursor.getColumnIndex("issue_id")));
                fields.put("h_direction", resultCursor.getInt(resultCursor.getColumnIndex("h_direction")));
                fields.put("v_direction", resultCursor.getInt(resultCursor.getColumnIndex("v_direction")));
                fields.put("landscape_pages", resultCursor.getInt(resultCursor.getColumnIndex("landscape_pages")));
                fields.put("portrait_pages", resultCursor.getInt(resultCursor.getColumnIndex("portrait_pages")));


                result = new IssueReaderPropertiesWrapper(fields);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        resultCursor.close();
        dataBase.close();

        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;

        XRLog.i("Query executed in " + elapsed + "ms");

        return result;
    }

    /**
     * Ids of published issues released before now, in GET_ISSUES_SQL order. The app id comes from
     * the application's configuration rather than a parameter, and the cutoff ignores dev mode,
     * unlike getIssues. On SQLException an error is logged and the empty list returned.
     */
    @Override
    public List<Long> getIssueIds() {
        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();
        List<Long> results = new ArrayList<>();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);

        Cursor resultCursor;
        try {
            resultCursor = dataBase.rawQuery(
                    GET_ISSUES_SQL,
                    new String[]{
                            formatter.format(new Date())
                    }
            );
        } catch (SQLException ex) {
            XRLog.e("SQLException in onUpdate");

            return results;
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        if (resultCursor.moveToFirst()) {
            do {
                try {
                    // Only id is read; the other columns of the shared query are ignored.
                    results.add(resultCursor.getLong(resultCursor.getColumnIndex("id")));

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }

        resultCursor.close();
        dataBase.close();

        return results;
    }

    /**
     * Returns the first issue whose issue_code equals the argument, or null when none does. The
     * query runs outside any try, so an SQLException reaches the caller. String.valueOf turns a
     * null code into the text null, which is then looked up as a literal code.
     */
    @Override
    public ICatalogItem getIssueWithIssueCode(String appId, String issue_code) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();
        Map<String, Object> singleIssueFields = null;

        if (DEBUG) XRLog.i("query: " + GET_ISSUE_WITH_ISSUE_CODE_SQL + " appId:" + appId);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);

        Cursor resultCursor = dataBase.rawQuery(GET_ISSUE_WITH_ISSUE_CODE_SQL, new String[]{String.valueOf(issue_code)});

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        // Only the first row is used when several issues share the code.
        if (resultCursor.moveToFirst()) {
            try {
                singleIssueFields = new HashMap<>();

                String sku = resultCursor.getString(resultCursor.getColumnIndex("sku"));

                singleIssueFields.put("id", resultCursor.getLong(resultCursor.getColumnIndex("id")));
                singleIssueFields.put("issue_code", resultCursor.getString(resultCursor.getColumnIndex("issue_code")));
                singleIssueFields.put("magazine_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_id")));
                singleIssueFields.put("year", resultCursor.getInt(resultCursor.getColumnIndex("year")));
                singleIssueFields.put("number", resultCursor.getString(resultCursor.getColumnIndex("number")));
                singleIssueFields.put("label", resultCursor.getString(resultCursor.getColumnIndex("label")));
                singleIssueFields.put("teaser", resultCursor.getString(resultCursor.getColumnIndex("teaser")));
                singleIssueFields.put("sku", sku);
                singleIssueFields.put("language", resultCursor.getString(resultCursor.getColumnIndex("language")));
                singleIssueFields.put("published", resultCursor.getString(resultCursor.getColumnIndex("published")).equals("true"));
                singleIssueFields.put("test", resultCursor.getString(resultCursor.getColumnIndex("test")).equals("true"));
                singleIssueFields.put("free", resultCursor.getString(resultCursor.getColumnIndex("free")).equals("true"));
                singleIssueFields.put("release_date", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("release_date"))));
                singleIssueFields.put("release_id", resultCursor.getInt(resultCursor.getColumnIndex("release_id")));
                singleIssueFields.put("release_rank", resultCursor.getInt(resultCursor.getColumnIndex("release_rank")));
                singleIssueFields.put("latest_export", formatter.parse(resultCursor.getString(resultCursor.getColumnIndex("latest_export"))));
                String summary = resultCursor.getString(resultCursor.getColumnIndex("summary"));
                singleIssueFields.put("summary", summary.equals("true") || summary.equals("1"));
                String preview = resultCursor.getString(resultCursor.getColumnIndex("preview"));
                singleIssueFields.put("preview", preview.equals("true") || preview.equals("1"));
                singleIssueFields.put("magazine_name", resultCursor.getString(resultCursor.getColumnIndex("magazine_name")));
                singleIssueFields.put("publisher_name", resultCursor.getString(resultCursor.getColumnIndex("publisher_name")));

                if (resultCursor.getColumnIndex("magazine_edition_id") != -1) {
                    singleIssueFields.put("magazine_edition_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_edition_id")));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        resultCursor.close();
        dataBase.close();

        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;
        XRLog.i("Query executed in " + elapsed + "ms");
        // A matched row always produces a wrapper; null comes back only when no row matched.
        if (singleIssueFields != null) return new CatalogItemWrapper(singleIssueFields);
        else return null;
    }

    /**
     * Builds a two-level list: each category or carousel row becomes a top-level CategoryWrapper
     * and every other row joins the children of the latest such row, relying on
     * GET_CATEGORY_TREE_SQL placing each root before its children. Names are replaced by the
     * localized name for currentLocale when one exists.
     */
    @Override
    public List<ICategoryItem> getCategoryTree(String appId, String currentLocale) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();

        List<ICategoryItem> categoryTree = new ArrayList<>();

        XRLog.i("query: " + GET_CATEGORY_TREE_SQL);

        Cursor resultCursor;

        try {
            // The locale fills the language placeholder inside the localizedName subquery, the
            // statement's only parameter.
            resultCursor = dataBase.rawQuery(GET_CATEGORY_TREE_SQL, new String[]{
                    currentLocale
            });
        } catch (SQLException ex) {
            dataBase.close();
            return new ArrayList<>();
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");


        if (resultCursor.moveToFirst()) {

            // Starts as a detached list: child rows that appear before the first category or
            // carousel go here and never reach categoryTree.
            List<ICategoryItem> childs = new ArrayList<>();
            do {
                try {
                    Map<String, Object> resultsMap = new HashMap<>();
                    String type = resultCursor.getString(resultCursor.getColumnIndex("type"));

                    resultsMap.put("id", resultCursor.getLong(resultCursor.getColumnIndex("id")));
                    resultsMap.put("parent", resultCursor.getLong(resultCursor.getColumnIndex("parent")));
                    resultsMap.put("type", type);

                    // magazine_name holds the magazine_id alias, which for a child row is the
                    // child's own item and for a root is null.
                    String category_name = resultCursor.getString(resultCursor.getColumnIndex(AS_CATEGORY_NAME));
                    String magazine_name = resultCursor.getString(resultCursor.getColumnIndex(AS_MAGAZINE_ID));
                    String localizedName = resultCursor.getString(resultCursor.getColumnIndex("localizedName"));

                    // localizedName belongs to the row itself, so for a root it replaces the
                    // category name, and for a child it replaces both the inherited category name
                    // and the magazine_id value.
                    if (localizedName != null) {
                        category_name = localizedName;
                    }

                    resultsMap.put("category_name", category_name);

                    if (localizedName != null) {
                        magazine_name = localizedName;
                    }

                    resultsMap.put("magazine_id", magazine_name);
                    resultsMap.put("category_position", resultCursor.getInt(resultCursor.getColumnIndex("category_position")));
                    resultsMap.put("magazine_position", resultCursor.getInt(resultCursor.getColumnIndex("magazine_position")));


                    // rows following a category or carousel are its children
                    if (type.equals("category") || type.equals("carousel")) {
                        // Example: rows R (category), a, b, S (carousel), c give [R with children
                        // a and b, S with child c]. A row with a NULL type throws on equals and is
                        // skipped.
                        CategoryWrapper cW = new CategoryWrapper(resultsMap);
                        // From here on, non-category rows are appended to the list returned by
                        // this wrapper's getChilds.
                        childs = (List<ICategoryItem>) cW.getChilds();

                        categoryTree.add(cW);
                    } else {
                        childs.add(new CategoryWrapper(resultsMap));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }


        resultCursor.close();
        dataBase.close();

        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;

        XRLog.i("Query executed in " + elapsed + "ms");

        return categoryTree;
    }

    /**
     * Builds a tree of any depth from the flat category table. All rows are first read into
     * CategoryWrapperExtended items, then bucketed by parent id, localizations are loaded for each
     * non-issue item, and setupHierarchy links the buckets. Returns a root wrapper whose children
     * and issues are the parentless items, or null if the first query fails.
     */
    @Override
    public ICategoryItemExtended getCategoryTreeMultilevel(String appId, String locale) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();
        List<ICategoryItemExtended> categories = new ArrayList<>();

        if (DEBUG) XRLog.i("query: " + GET_ALL_CATEGORIES_SQL);

        Cursor resultCursor;

        try {
            resultCursor = dataBase.rawQuery(
                    GET_ALL_CATEGORIES_SQL,
                    new String[]{
                    }
            );
        } catch (SQLException e) {
            dataBase.close();
            return null;
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        if (resultCursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> resultsMap = new HashMap<>();

                    resultsMap.put("id", resultCursor.getLong(resultCursor.getColumnIndex("id")));
                    resultsMap.put("item", resultCursor.getString(resultCursor.getColumnIndex("item")));
                    resultsMap.put("parent", resultCursor.getLong(resultCursor.getColumnIndex("parent")));
                    resultsMap.put("type", resultCursor.getString(resultCursor.getColumnIndex("type")));
                    resultsMap.put("position", resultCursor.getInt(resultCursor.getColumnIndex("position")));

                    // The locale is handed to each item at construction; the localization pairs
                    // are added later by addCategoryLocalization.
                    ICategoryItemExtended item = new CategoryWrapperExtended(locale, resultsMap);
                    categories.add(item);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }

        // All rows are read and the cursor closed before the loop below, in which
        // addCategoryLocalization opens and closes the database once per category.
        resultCursor.close();
        dataBase.close();


        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;
        XRLog.i("Query executed in " + elapsed + "ms");

        // top is built from an empty map and has no row of its own; it only carries the root-level
        // lists set below.
        ICategoryItemExtended top = new CategoryWrapperExtended(locale, new HashMap<String, Object>());
        Map<Long, List<ICategoryItemExtended>> categoriesItems = new HashMap<>(); /*<PARENT,<CATEGORIES>*/
        Map<Long, List<ICategoryItemExtended>> issuesItems = new HashMap<>(); /*<PARENT,<ISSUES>*/

        Iterator<ICategoryItemExtended> catIter = categories.iterator();

        while (catIter.hasNext()) {
            ICategoryItemExtended item = catIter.next();

            // A missing parent id is filed under 0, the key read back for the root, so a category
            // whose parent column holds 0 also becomes a root.
            Long parent = item.getParentId() == null ? 0L : item.getParentId();

            // Items typed issue become leaf issues of their parent; every other type is treated as
            // a category and gets its localizations loaded with one extra query each. A null type
            // throws here and is not caught.
            if (item.getType().equals("issue")) {
                if (!issuesItems.containsKey(parent))
                    issuesItems.put(parent, new LinkedList<ICategoryItemExtended>());
                issuesItems.get(parent).add(item);
            } else {
                if (!categoriesItems.containsKey(parent))
                    categoriesItems.put(parent, new LinkedList<ICategoryItemExtended>());

                addCategoryLocalization(appId, item);
                categoriesItems.get(parent).add(item);
            }
        }

        // Example: category 1 with no parent, category 2 under 1 and issue 3 under 2 give buckets
        // categories {0=[1], 1=[2]} and issues {2=[3]}; after linking, 1 has child 2 and no
        // issues, 2 has issue 3, and top gets children [1] and issues null, since no issue sits at
        // the root.
        setupHierarchy(categoriesItems, issuesItems);
        // When nothing of a kind sits at the root, get returns null and top receives null rather
        // than an empty list.
        top.setChilds(categoriesItems.get(0L));
        top.setIssues(issuesItems.get(0L));

        return top;
    }

    /**
     * Gives every category item in any bucket the bucket keyed by its own id as children and as
     * issues, or a new empty list when that bucket is absent. Linking by id means parents need no
     * particular order in the table. Issue items are not visited and get no children.
     */
    private void setupHierarchy(Map<Long, List<ICategoryItemExtended>> categoriesItems, Map<Long, List<ICategoryItemExtended>> issuesItems) {

        Iterator<List<ICategoryItemExtended>> iter1 = categoriesItems.values().iterator();

        while (iter1.hasNext()) {
            Iterator<ICategoryItemExtended> iter2 = iter1.next().iterator();
            while (iter2.hasNext()) {
                ICategoryItemExtended item = iter2.next();

                item.setChilds(categoriesItems.containsKey(item.getId()) ? categoriesItems.get(item.getId()) : new ArrayList<ICategoryItemExtended>());
                item.setIssues(issuesItems.containsKey(item.getId()) ? issuesItems.get(item.getId()) : new ArrayList<ICategoryItemExtended>());

            }
        }
    }

    /**
     * Loads every language and name pair stored for one category into the item through
     * addLocalizedItem. A failing query returns silently and leaves the item without
     * localizations; a row that throws is skipped.
     */
    private void addCategoryLocalization(String appId, ICategoryItemExtended item) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();

        if (DEBUG) XRLog.i("query: " + GET_CATEGORY_LOCALIZATION_WHERE_ID_SQL);

        Cursor resultCursor;

        try {
            resultCursor = dataBase.rawQuery(
                    GET_CATEGORY_LOCALIZATION_WHERE_ID_SQL,
                    new String[]{
                            String.valueOf(item.getId())
                    }
            );
        } catch (SQLException e) {
            dataBase.close();
            return;
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        if (resultCursor.moveToFirst()) {
            do {
                try {
                    item.addLocalizedItem(
                            resultCursor.getString(resultCursor.getColumnIndex("language")),
                            resultCursor.getString(resultCursor.getColumnIndex("item"))
                    );
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }

        resultCursor.close();
        dataBase.close();


        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;
        XRLog.i("Query executed in " + elapsed + "ms");

    }

    /**
     * Maps edition id to MagazineEditionWrapper in query order, magazine and then position, kept
     * by the LinkedHashMap. A failing query returns an empty map.
     */
    @Override
    public Map<String, IMagazineEdition> getMagazineEditions(String appId) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();
        Map<String, IMagazineEdition> results = new LinkedHashMap<>();
        if (DEBUG) XRLog.i("query: " + GET_MAGAZINE_EDITIONS_SQL);

        Cursor resultCursor;

        try {
            resultCursor = dataBase.rawQuery(
                    GET_MAGAZINE_EDITIONS_SQL,
                    null
            );
        } catch (SQLException e) {
            dataBase.close();
            return new LinkedHashMap<>();
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        if (resultCursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> fields = new HashMap<>();
                    // id is read as text and becomes the map key through getId.
                    fields.put("id", resultCursor.getString(resultCursor.getColumnIndex("id")));
                    fields.put("magazine_id", resultCursor.getString(resultCursor.getColumnIndex("magazine_id")));
                    fields.put("name", resultCursor.getString(resultCursor.getColumnIndex("name")));
                    fields.put("position", resultCursor.getInt(resultCursor.getColumnIndex("position")));
                    fields.put("default_language", resultCursor.getString(resultCursor.getColumnIndex("default_language")));

                    IMagazineEdition item = new MagazineEditionWrapper(fields);
                    // If two rows share an id, the later value replaces the earlier one while the
                    // key keeps its first position in the LinkedHashMap.
                    results.put(item.getId(), item);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }

        resultCursor.close();
        dataBase.close();


        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;
        XRLog.i("Query executed in " + elapsed + "ms");

        return results;
    }

    /**
     * Maps each parent magazine id to the ids of its supplement magazines, with keys in ascending
     * parent order. application_name is read into the wrapper's fields but does not appear in the
     * result.
     */
    @Override
    public Map<String, List<String>> getMagazineSupplements(String appId) {
        long startTime = System.currentTimeMillis();
        CatalogDBHelper catalogDBHelper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase dataBase = catalogDBHelper.getReadableDatabase();
        Map<String, List<String>> results = new LinkedHashMap<>();
        List<IMagazineSupplement> list = new LinkedList<>();
        if (DEBUG) XRLog.i("query: " + GET_MAGAZINE_SUPPLEMENTS_SQL);

        Cursor resultCursor;

        try {
            resultCursor = dataBase.rawQuery(
                    GET_MAGAZINE_SUPPLEMENTS_SQL,
                    null
            );
        } catch (SQLException e) {
            dataBase.close();
            return new LinkedHashMap<>();
        }

        if (DEBUG)
            XRLog.i(resultCursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + resultCursor.getCount() : "CURSOR IS EMPTY");

        if (resultCursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> fields = new HashMap<>();
                    fields.put("parent_magazine_id", resultCursor.getString(resultCursor.getColumnIndex("parent_magazine_id")));
                    fields.put("supplement_magazine_id", resultCursor.getString(resultCursor.getColumnIndex("supplement_magazine_id")));
                    fields.put("application_name", resultCursor.getString(resultCursor.getColumnIndex("application_name")));

                    IMagazineSupplement item = new MagazineSupplementWrapper(fields);
                    // The first supplement of a parent creates its list. Example: rows (A,s1),
                    // (A,s2), (B,s3) give {A=[s1, s2], B=[s3]}.
                    if (results.get(item.getParentMagazineId()) == null) {
                        results.put(item.getParentMagazineId(), new LinkedList<String>());
                    }
                    results.get(item.getParentMagazineId()).add(item.getSupplementMagazineId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (resultCursor.moveToNext());
        }

        resultCursor.close();
        dataBase.close();


        long finishTime = System.currentTimeMillis();
        long elapsed = finishTime - startTime;
        XRLog.i("Query executed in " + elapsed + "ms");

        return results;
    }
}
