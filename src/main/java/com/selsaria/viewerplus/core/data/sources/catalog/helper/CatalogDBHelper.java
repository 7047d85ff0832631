/*
 * Opens the per-application catalog SQLite database and names its tables and columns. The
 * constructor resolves the database file for an appId through the application's file manager and
 * opens it at schema version 1. onCreate and onUpgrade have empty bodies, so the helper neither
 * builds nor migrates tables itself. The nested classes hold only string constants, which query
 * code can use in place of literal table and column names.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.helper;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.viewerplus.core.VPApplication;

public class CatalogDBHelper extends SQLiteOpenHelper {
    /**
     * Passing an absolute path rather than a bare name makes SQLiteOpenHelper open that exact file
     * instead of one in the app's default database folder; the null factory selects default
     * cursors, and 1 is the version compared with the file's stored version.
     */
    private CatalogDBHelper(String appId) {
        super(VPApplication.getInstance(), VPApplication.getInstance().getFileManager().getCatalogDescriptorDatabase(appId).getAbsolutePath(), null, 1);
    }

    /**
     * Constructs a new helper for appId on each call, so two calls never share one instance;
     * synchronized only serialises that construction.
     */
    public static synchronized CatalogDBHelper getInstance(String appId) {
        return new CatalogDBHelper(appId);
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The constants are plain strings, so renaming a database column means changing it here to
     * keep queries in step; parent and position are ordinary columns with nothing here enforcing a
     * tree or an order.
     */
    public static class TableCategory {
        public static final String TABLE_NAME = "category";
        public static final String CN_ID = "id";
        public static final String CN_PARENT = "parent";
        public static final String CN_ITEM = "item";
        public static final String CN_TYPE = "type";
        public static final String CN_POSITION = "position";
    }

    /**
     * Magazine columns; publisher_id is only a column name, no key constraint to TablePublisher is
     * declared here.
     */
    public static class TableMagazine {
        public static final String TABLE_NAME = "magazine";
        public static final String CN_ID = "id";
        public static final String CN_NAME = "name";
        public static final String CN_PUBLISHER_ID = "publisher_id";
        public static final String CN_RELEASE_PERIOD = "release_period";
        public static final String CN_SHARING_URL = "sharing_url";
    }

    /**
     * Edition columns, each row carrying a magazine_id, a position and a default_language.
     */
    public static class TableMagazineEdition {
        public static final String TABLE_NAME = "magazine_edition";
        public static final String CN_ID = "id";
        public static final String CN_NAME = "name";
        public static final String CN_MAGAZINE_ID = "magazine_id";
        public static final String CN_POSITION = "position";
        public static final String CN_DEFAULT_LANGUAGE = "default_language";
    }

    /**
     * Unlike most other tables here, it has no id column constant; a row is named by application
     * name plus a parent and a supplement magazine id.
     */
    public static class TableMagazineSupplement {
        public static final String TABLE_NAME = "magazine_supplement";
        public static final String CN_APPLICATION_NAME = "application_name";
        public static final String CN_PARENT_MAGAZINE_ID = "parent_magazine_id";
        public static final String CN_SUPPLEMENT_MAGAZINE_ID = "supplement_magazine_id";
    }

    /**
     * The item column shares its name with TableCategory.CN_ITEM, so an SQL join over both tables
     * needs table-qualified column names.
     */
    public static class TableCategoryLocalization {
        public static final String TABLE_NAME = "category_localization";
        public static final String CN_CATEGORY_ID = "category_id";
        public static final String CN_LANGUAGE = "language";
        public static final String CN_ITEM = "item";
    }

    public static class TablePublisher {
        public static final String TABLE_NAME = "publisher";
        public static final String CN_ID = "id";
        public static final String CN_NAME = "name";
    }

    /**
     * Issue columns plus DATE_FORMAT, a date-time pattern kept alongside them.
     */
    public static class TableIssue {
        public static final String TABLE_NAME = "issue";
        /**
         * Under java.text.SimpleDateFormat the single S means milliseconds without padding: 5 ms
         * prints as .5 and 50 ms as .50, and parsing .5 yields 5 ms rather than half a second.
         */
        public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.S";
        public static final String CN_ID = "id";
        public static final String CN_RELEASE_RANK = "release_rank";
        public static final String CN_MAGAZINE_ID = "magazine_id";
        public static final String CN_MAGAZINE_EDITION_ID = "magazine_edition_id";
        public static final String CN_LABEL = "label";
        public static final String CN_TEASER = "teaser";
        public static final String CN_YEAR = "year";
        public static final String CN_NUMBER = "number";
        public static final String CN_RELEASE_DATE = "release_date";
        public static final String CN_SKU = "sku";
        public static final String CN_PUBLISHED = "published";
        public static final String CN_FREE = "free";
        /**
         * Constant and column names differ here: CN_HAS_PREVIEW is column preview and
         * CN_HAS_SUMMARY is column summary.
         */
        public static final String CN_HAS_PREVIEW = "preview";
        public static final String CN_HAS_SUMMARY = "summary";
        public static final String CN_LANGUAGE = "language";
        public static final String CN_LATEST_EXPORT = "latest_export";
        public static final String CN_ISSUE_CODE = "issue_code";
        public static final String CN_RELEASE_ID = "release_id";
        public static final String CN_TEST = "test";
    }

    /**
     * The class name does not match its table: it names issue_properties, whose rows hold a name
     * and a value for an issue_id.
     */
    public static class TableDescription {
        public static final String TABLE_NAME = "issue_properties";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_NAME = "name";
        public static final String CN_VALUE = "value";
    }

    public static class TableSubscription {
        public static final String TABLE_NAME = "subscription";
        public static final String CN_STORE = "store";
        public static final String CN_DURATION = "duration";
        public static final String CN_MAGAZINE = "magazine";
        public static final String CN_SKU = "sku";
        public static final String CN_NAME = "name";
        public static final String CN_DURATION_UNIT = "duration_unit";
        public static final String CN_APP_NAME = "app_name";
        /**
         * CN_IS_ACTIVE maps to the column active.
         */
        public static final String CN_IS_ACTIVE = "active";
    }

    /**
     * Product rows tie a product SKU to a content SKU for a store and a type.
     */
    public static class TablePurchaseableProduct {
        public static final String TABLE_NAME = "purchaseable_product";
        public static final String CN_PRODUCT_SKU = "product_sku";
        public static final String CN_CONTENT_SKU = "content_sku";
        public static final String CN_STORE = "store";
        public static final String CN_TYPE = "type";
    }

    /**
     * Release rows additionally carry an issue_id, a purchase column and a group_sku next to the
     * product and content SKUs.
     */
    public static class TablePurchaseableProductRelease {
        public static final String TABLE_NAME = "purchaseable_product_release";
        public static final String CN_TYPE = "type";
        public static final String CN_STORE = "store";
        public static final String CN_PURCHASEABLE_PRODUCT_SKU = "purchaseable_product_sku";
        public static final String CN_CONTENT_SKU = "content_sku";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_PURCHASE = "purchase";
        public static final String CN_GROUP_SKU = "group_sku";
    }

    /**
     * Reader layout settings keyed by issue_id: portrait and landscape page values and horizontal
     * and vertical direction values, each in its own column.
     */
    public static class TableIssueReaderProperties {
        public static final String TABLE_NAME = "issue_reader_properties";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_PORTRAIT_PAGES = "portrait_pages";
        public static final String CN_LANDSCAPE_PAGES = "landscape_pages";
        public static final String CN_H_DIRECTION = "h_direction";
        public static final String CN_V_DIRECTION = "v_direction";
    }
}
