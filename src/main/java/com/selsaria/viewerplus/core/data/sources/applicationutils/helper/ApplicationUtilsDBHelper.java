/*
 * Defines the schema of a local SQLite database and opens it through one shared SQLiteOpenHelper
 * whose file path comes from the application's file manager. Each nested Table class holds column
 * names and, for most tables, two converters: wrap turns the cursor's current row into a Map keyed
 * by those names, and getContentValues turns a Wrapper's unwrapped map into ContentValues for
 * insert or update, filling in a synch id and, for several tables, a timestamp. onCreate builds
 * the current schema. onUpgrade runs cumulative version steps and then calls onCreate, so tables
 * no step touched are still created. getInstance hands out the shared helper and replaces it when
 * the database path changes or after close.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Instances come only from getInstance because the constructor is private; the static fields below
 * are shared by every caller.
 */
public class ApplicationUtilsDBHelper extends SQLiteOpenHelper {

    /**
     * Schema version passed to SQLiteOpenHelper. A stored database with a lower version triggers
     * onUpgrade with its own version as oldVersion, so raising this number needs a matching step
     * there.
     */
    private static final int DB_VERSION = 17;

    /**
     * Initialized before dbPath because Java runs static initializers in textual order and dbPath
     * reads from this field; placing dbPath above it would find this field still null.
     */
    private static IFileManager mFileManager = VPApplication.getInstance().getFileManager();

    /**
     * The shared helper, set by getInstance and cleared by close.
     */
    private static ApplicationUtilsDBHelper mInstance;

    /**
     * Path the current mInstance was built for. getInstance compares it with the file manager's
     * current path to decide whether to rebuild, and the private constructor reads it, so it must
     * hold the new path before construction.
     */
    private static String dbPath = mFileManager.getApplicationDescriptorDatabase().getAbsolutePath();

    /**
     * Per-issue flags kept as one row per issue_id; the converters map the three flags between
     * Java booleans and the 1/0 integers stored in the table.
     */
    public static final class TableIssueLocalProperties {

        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_DOWNLOADED = "downloaded";
        public static final String CN_READABLE = "readable";
        public static final String CN_PREVIEWED = "previewed";

        public static final String TABLE_NAME = "issue_local_properties";

        /**
         * Reads the cursor's current row, so the caller must have moved the cursor onto a row and
         * selected all four columns.
         */
        public static Map<String, Object> wrap(Cursor cursor)
        {
            Map<String, Object> mapParameters = new HashMap<String, Object>();
            // The issue id comes back as a Long, matching the cast getContentValues applies when
            // writing it.
            mapParameters.put(CN_ISSUE_ID, cursor.getLong(cursor.getColumnIndex(CN_ISSUE_ID)));
            // A flag is true only when the stored integer is exactly 1: compareTo against 1 is
            // tested for equality, so 0 gives false and so would 2 or any other number.
            mapParameters.put(CN_DOWNLOADED, (Long.valueOf((cursor.getLong(cursor.getColumnIndex(CN_DOWNLOADED)))).compareTo((long) 1) == 0)?true:false);
            mapParameters.put(CN_READABLE, (Long.valueOf((cursor.getLong(cursor.getColumnIndex(CN_READABLE)))).compareTo((long) 1) == 0)?true:false);
            mapParameters.put(CN_PREVIEWED, (Long.valueOf((cursor.getLong(cursor.getColumnIndex(CN_PREVIEWED)))).compareTo((long) 1) == 0)?true:false);

            return mapParameters;
        }

        /**
         * Expects the wrapper's map to hold a Long issue id and Boolean values for all three
         * flags. The boolean casts unbox, so a missing or null flag throws NullPointerException
         * instead of writing a default.
         */
        public static ContentValues getContentValues(Wrapper dataWrapper)
        {
            ContentValues values = new ContentValues();
            Map<String, Object> parameters = dataWrapper.unwrap();
            values.put(CN_ISSUE_ID, (Long)parameters.get(CN_ISSUE_ID));
            // true is stored as 1 and false as 0, the encoding wrap reads back.
            values.put(CN_DOWNLOADED, (boolean)parameters.get(CN_DOWNLOADED)?1L:0L);
            values.put(CN_READABLE, (boolean)parameters.get(CN_READABLE)?1L:0L);
            values.put(CN_PREVIEWED, (boolean)parameters.get(CN_PREVIEWED)?1L:0L);

            return values;
        }

    }

    /**
     * Highlight rows; unlike the tables whose converters take a reference argument, the id here
     * comes from the wrapper map itself.
     */
    public static final class TableHighlight {
        public static final String CN_ID = "id";
        public static final String CN_TYPE = "type";
        public static final String CN_REFERENCE_ID = "referenceId";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_APP_ID = "app_id";
        public static final String CN_DATA = "data";
        public static final String CN_SYNCH_ID = "synchId";
        public static final String CN_USER_ID = "userId";

        public static final String TABLE_NAME = "highlight";

        /**
         * Reads the current row with id, issue_id and referenceId as Long and the remaining
         * columns as String; every listed column must be in the cursor.
         */
        public static Map<String, Object> wrap(Cursor cursor) {

            Map<String, Object> mapParameters = new HashMap<String, Object>();
            // HI SERVE SOLO LA LETTURA DA DB
            mapParameters.put(CN_ID, cursor.getLong(cursor.getColumnIndex(CN_ID)));
            // Issue and reference ids are read with getLong because the table declares them
            // INTEGER.
            mapParameters.put(CN_ISSUE_ID, cursor.getLong(cursor.getColumnIndex(CN_ISSUE_ID)));
            mapParameters.put(CN_APP_ID, cursor.getString(cursor.getColumnIndex(CN_APP_ID)));
            mapParameters.put(CN_DATA, cursor.getString(cursor.getColumnIndex(CN_DATA)));
            mapParameters.put(CN_TYPE, cursor.getString(cursor.getColumnIndex(CN_TYPE)));
            mapParameters.put(CN_REFERENCE_ID, cursor.getLong(cursor.getColumnIndex(CN_REFERENCE_ID)));
            mapParameters.put(CN_USER_ID, cursor.getString(cursor.getColumnIndex(CN_USER_ID)));
            mapParameters.put(CN_SYNCH_ID, cursor.getString(cursor.getColumnIndex(CN_SYNCH_ID)));

            return mapParameters;
        }


        /**
         * Builds insert or update values from the wrapper's map. A null synchId argument makes the
         * method generate one through VPUtilities.genSynchId, while a non-null argument is written
         * as given.
         */
        public static ContentValues getContentValues(Wrapper dataWrapper, String synchId) {

            ContentValues values = new ContentValues();
            Map<String, Object> parameters = dataWrapper
                    .unwrap();

            // T.B.D. controllare als con MEssage
            // IN INSERIMENTO POSSO LASCIJARE L'ID VUOTO E LUI FA AUTOSTART da 1 e incrementa automaticamente
            // AUTOINCREMENT vuole che l'id sia di tipo INTEGER PRIMARY KEY
            values.put(CN_ID, (Long) parameters.get(CN_ID));

            // Each cast needs the map entry to be absent or of that exact type; an Integer stored
            // where a Long is expected throws ClassCastException.
            values.put(CN_ISSUE_ID, (Long) parameters.get(CN_ISSUE_ID));
            values.put(CN_APP_ID, (String) parameters.get(CN_APP_ID));
            values.put(CN_DATA, (String) parameters.get(CN_DATA));
            values.put(CN_TYPE, (String) parameters.get(CN_TYPE));
            values.put(CN_REFERENCE_ID, (Long)parameters.get(CN_REFERENCE_ID));
            values.put(CN_USER_ID, (String) parameters.get(CN_USER_ID));
            values.put(CN_SYNCH_ID, synchId!=null?synchId:VPUtilities.genSynchId());

            return values;
        }

    }

    /**
     * Column names and converters for the digitest table; getContentValues writes an id only when
     * given one and supplies a timestamp when the map has none.
     */
    public static class TableDigitest {
        public static final String CN_ID = "id";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_PAGE_ID = "page_id";
        public static final String CN_AREA_ID = "area_id";
        public static final String CN_REPORT = "report";
        public static final String CN_OBJECT_ID = "obj_id";
        public static final String CN_APP_ID = "app_id";
        public static final String CN_RESULT = "result";
        public static final String CN_TIMESTAMP = "timestamp";
        public static final String CN_SYNCH_ID = "synchId";
        public static final String CN_USER_ID = "userId";

        public static final String TABLE_NAME = "digitest";


        public static Map<String, Object> wrap(Cursor cursor) {

            Map<String, Object> mapParameters = new HashMap<String, Object>();
            // HI SERVE SOLO LA LETTURA DA DB
            mapParameters.put(CN_ID, cursor.getInt(cursor.getColumnIndex(CN_ID)));
            mapParameters.put(CN_ISSUE_ID, cursor.getLong(cursor.getColumnIndex(CN_ISSUE_ID)));
            mapParameters.put(CN_PAGE_ID, cursor.getLong(cursor.getColumnIndex(CN_PAGE_ID)));
            mapParameters.put(CN_AREA_ID, cursor.getLong(cursor.getColumnIndex(CN_AREA_ID)));
            mapParameters.put(CN_OBJECT_ID, cursor.getLong(cursor.getColumnIndex(CN_OBJECT_ID)));
            mapParameters.put(CN_APP_ID, cursor.getString(cursor.getColumnIndex(CN_APP_ID)));
            mapParameters.put(CN_REPORT, cursor.getString(cursor.getColumnIndex(CN_REPORT)));
            mapParameters.put(CN_RESULT, cursor.getString(cursor.getColumnIndex(CN_RESULT)));
            // The timestamp comes back as the long millisecond value getContentValues stores.
            mapParameters.put(CN_TIMESTAMP, cursor.getLong(cursor.getColumnIndex(CN_TIMESTAMP)));
            mapParameters.put(CN_SYNCH_ID, cursor.getString(cursor.getColumnIndex(CN_SYNCH_ID)));

            return mapParameters;
        }


        /**
         * reference is the row id to write, with -1 meaning none: the id column is then left out,
         * so an insert lets SQLite assign the next AUTOINCREMENT id. Example: reference 7 writes
         * id 7, reference -1 writes no id.
         */
        public static ContentValues getContentValues(Wrapper dataWrapper, int reference, String synchId) {

            ContentValues values = new ContentValues();
            Map<String, Object> parameters = dataWrapper
                    .unwrap();

            if(reference != -1) {
                values.put(CN_ID, reference);
            }
            values.put(CN_ISSUE_ID, (Long) parameters.get(CN_ISSUE_ID));
            values.put(CN_PAGE_ID, (Long) parameters.get(CN_PAGE_ID));
            values.put(CN_AREA_ID, (Long) parameters.get(CN_AREA_ID));
            values.put(CN_OBJECT_ID, (Long) parameters.get(CN_OBJECT_ID));
            values.put(CN_APP_ID, (String) parameters.get(CN_APP_ID));
            values.put(CN_REPORT, (String) parameters.get(CN_REPORT));
            values.put(CN_RESULT, (String) parameters.get(CN_RESULT));
            // A missing timestamp becomes the current time in milliseconds since the epoch, so a
            // caller that wants to keep an earlier time must put it in the map.
            Long ts = (Long) parameters.get(CN_TIMESTAMP);
            values.put(CN_TIMESTAMP, ts != null ? ts : new Date().getTime());
            // A null synchId is replaced by a newly generated one; a given one is kept.
            values.put(CN_SYNCH_ID, synchId!=null?synchId:VPUtilities.genSynchId());

            return values;
        }

    }

    /**
     * Follows the same rules as TableDigitest: reference -1 leaves the id out, a missing timestamp
     * becomes now and a null synchId is generated.
     */
    public static class TableScreenCapture {

        public static final String CN_ID = "id";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_OBJECT_ID = "obj_id";
        public static final String CN_APP_ID = "app_id";
        public static final String CN_DATA = "data";
        public static final String CN_TITLE = "title";
        public static final String CN_TIMESTAMP = "timestamp";
        public static final String CN_SYNCH_ID = "synchId";
        public static final String CN_USER_ID = "userId";

        public static final String TABLE_NAME = "screencapture";

        /**
         * Reads every column of the current row, userId included, into the map.
         */
        public static Map<String, Object> wrap(final Cursor cursor) {
            final Map<String, Object> mapParameters = new HashMap<String, Object>();

            // WRAP MI SERVE SOLO X LEGGERE DA DB
            mapParameters.put(CN_APP_ID,
                    cursor.getString(cursor.getColumnIndex(CN_APP_ID)));
            mapParameters.put(CN_DATA,
                    cursor.getString(cursor.getColumnIndex(CN_DATA)));
            mapParameters
                    .put(CN_ID, cursor.getInt(cursor.getColumnIndex(CN_ID)));
            mapParameters.put(CN_ISSUE_ID,
                    cursor.getLong(cursor.getColumnIndex(CN_ISSUE_ID)));
            mapParameters.put(CN_OBJECT_ID, cursor.getLong(cursor
                    .getColumnIndex(CN_OBJECT_ID)));
            mapParameters.put(CN_SYNCH_ID,
                    cursor.getString(cursor.getColumnIndex(CN_SYNCH_ID)));
            mapParameters.put(CN_TIMESTAMP,
                    cursor.getLong(cursor.getColumnIndex(CN_TIMESTAMP)));
            mapParameters.put(CN_TITLE,
                    cursor.getString(cursor.getColumnIndex(CN_TITLE)));
            mapParameters.put(CN_USER_ID,
                    cursor.getString(cursor.getColumnIndex(CN_USER_ID)));
            return mapParameters;
        }

        /**
         * userId is taken from the wrapper's map. data and title are NOT NULL in the table, so
         * values carrying a null title or data are rejected by the database on insert.
         */
        public static ContentValues getContentValues(
                final Wrapper dataWrapper, final int reference, final String synchId) {
            final ContentValues values = new ContentValues();
            final Map<String, Object> parameters = dataWrapper
                    .unwrap();

            if (reference != -1) {
                values.put(CN_ID, reference);
            }
            values.put(CN_APP_ID, (String) parameters.get(CN_APP_ID));
            values.put(CN_DATA, (String) parameters.get(CN_DATA));
            values.put(CN_ISSUE_ID, (Long) parameters.get(CN_ISSUE_ID));
            values.put(CN_OBJECT_ID, (Long) parameters.get(CN_OBJECT_ID));
            values.put(CN_TITLE, (String) parameters.get(CN_TITLE));
            values.put(CN_USER_ID, (String) parameters.get(CN_USER_ID));
            Long ts = (Long) parameters.get(CN_TIMESTAMP);
            values.put(CN_TIMESTAMP, ts != null ? ts : new Date().getTime());
            values.put(CN_SYNCH_ID, synchId!=null?synchId:VPUtilities.genSynchId());
            return values;
        }
    }

    /**
     * Notes carry absolute (x, y) and normalized (norm_x, norm_y) coordinates as floats.
     * TABLE_NAME_V9 is the name the old note table takes during the upgrade from version 9 or
     * lower, and CN_ISVOCALNOTE belongs to that old layout: only the upgrade statements use it.
     */
    public static class TableNote {
        public static final String CN_ID = "id";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_OBJECT_ID = "obj_id";
        public static final String CN_NOTE_TYPE = "type";
        public static final String CN_NOTE_CONTENT_TYPE = "content_type";
        public static final String CN_DISPLAY_MODE = "display_mode";
        public static final String CN_APP_ID = "app_id";
        public static final String CN_DATA = "data";
        public static final String CN_X = "x";
        public static final String CN_Y = "y";
        public static final String CN_NORM_X = "norm_x";
        public static final String CN_NORM_Y = "norm_y";
        public static final String CN_TIMESTAMP = "timestamp";
        public static final String CN_ISVOCALNOTE = "isVocalnote";
        public static final String CN_SYNCH_ID = "synchId";
        public static final String CN_USER_ID = "userId";

        public static final String TABLE_NAME_V9 = "note_v9";
        public static final String TABLE_NAME = "note";

        /**
         * Coordinates come back as Float, id as Integer, issue and object ids as Long, and type,
         * content type and display mode as their stored strings.
         */
        public static Map<String, Object> wrap(Cursor cursor) {
            Map<String, Object> mapParameters = new HashMap<String, Object>();

            // WRAP MI SERVE SOLO X LEGGERE DA DB
            mapParameters.put(CN_APP_ID, cursor.getString(cursor.getColumnIndex(CN_APP_ID)));
            mapParameters.put(CN_DATA, cursor.getString(cursor.getColumnIndex(CN_DATA)));
            mapParameters.put(CN_DISPLAY_MODE, cursor
                    .getString(cursor.getColumnIndex(CN_DISPLAY_MODE)));
            mapParameters.put(CN_ID, cursor.getInt(cursor.getColumnIndex(CN_ID)));
            mapParameters.put(CN_ISSUE_ID, cursor.getLong(cursor.getColumnIndex(CN_ISSUE_ID)));
            mapParameters.put(CN_NORM_X, cursor.getFloat(cursor.getColumnIndex(CN_NORM_X)));
            mapParameters.put(CN_NORM_Y, cursor.getFloat(cursor.getColumnIndex(CN_NORM_Y)));
            mapParameters.put(CN_NOTE_CONTENT_TYPE, cursor.getString(cursor.getColumnIndex(CN_NOTE_CONTENT_TYPE)));
            mapParameters.put(CN_NOTE_TYPE, cursor.getString(cursor.getColumnIndex(CN_NOTE_TYPE)));
            mapParameters.put(CN_OBJECT_ID, cursor.getLong(cursor.getColumnIndex(CN_OBJECT_ID)));
            mapParameters.put(CN_SYNCH_ID, cursor.getString(cursor.getColumnIndex(CN_SYNCH_ID)));
            mapParameters.put(CN_TIMESTAMP, cursor.getLong(cursor.getColumnIndex(CN_TIMESTAMP)));
            mapParameters.put(CN_USER_ID, cursor.getString(cursor.getColumnIndex(CN_USER_ID)));
            mapParameters.put(CN_X, cursor.getFloat(cursor.getColumnIndex(CN_X)));
            mapParameters.put(CN_Y, cursor.getFloat(cursor.getColumnIndex(CN_Y)));

            return mapParameters;
        }

        /**
         * Coordinates are cast to Float, so a Double in the map throws ClassCastException. A null
         * coordinate is written as NULL, which the schema allows; type, display mode, content
         * type, app id and data are NOT NULL and must be present.
         */
        public static ContentValues getContentValues(final Wrapper dataWrapper, final int reference, final String synchId) {
            final ContentValues values = new ContentValues();
            final Map<String, Object> parameters = dataWrapper
                    .unwrap();

            if (reference != -1) {
                values.put(CN_ID, reference);
            }
            values.put(CN_APP_ID, (String) parameters.get(CN_APP_ID));
            values.put(CN_DATA, (String) parameters.get(CN_DATA));
            values.put(CN_DISPLAY_MODE, (String) parameters.get(CN_DISPLAY_MODE));
            values.put(CN_ISSUE_ID, (Long) parameters.get(CN_ISSUE_ID));
            values.put(CN_NORM_X, (Float) parameters.get(CN_NORM_X));
            values.put(CN_NORM_Y, (Float) parameters.get(CN_NORM_Y));
            values.put(CN_NOTE_CONTENT_TYPE, (String) parameters.get(CN_NOTE_CONTENT_TYPE));
            values.put(CN_NOTE_TYPE, (String) parameters.get(CN_NOTE_TYPE));
            values.put(CN_OBJECT_ID, (Long) parameters.get(CN_OBJECT_ID));
            values.put(CN_USER_ID, (String) parameters.get(CN_USER_ID));
            values.put(CN_X, (Float) parameters.get(CN_X));
            values.put(CN_Y, (Float) parameters.get(CN_Y));

            Long ts = (Long) parameters.get(CN_TIMESTAMP);
            values.put(CN_TIMESTAMP, ts != null ? ts : new Date().getTime());
            values.put(CN_SYNCH_ID, synchId!=null?synchId:VPUtilities.genSynchId());
            return values;
        }
    }

    /**
     * Each row stores a color, an alpha, a thickness and a points string for one sequence_number
     * on one page of an issue.
     */
    public static class TablePath {
        public static final String CN_ID = "id";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_PAGE_ID = "page_id";
        public static final String CN_APP_ID = "app_id";
        public static final String CN_SEQUENCE_NUMBER = "sequence_number";
        public static final String CN_THICKNESS = "thickness";
        public static final String CN_COLOR = "color";
        public static final String CN_ALPHA = "alpha";
        public static final String CN_POINTS = "points";
        public static final String CN_SYNCH_ID = "synchId";
        public static final String CN_USER_ID = "userId";

        public static final String TABLE_NAME = "path";

        public static Map<String, Object> wrap(Cursor cursor) {

            Map<String, Object> mapParameters = new HashMap<String, Object>();
            // HI SERVE SOLO LA LETTURA DA DB
            mapParameters.put(CN_ID, cursor.getInt(cursor.getColumnIndex(CN_ID)));
            mapParameters.put(CN_APP_ID, cursor.getString(cursor.getColumnIndex(CN_APP_ID)));
            mapParameters.put(CN_ISSUE_ID, cursor.getLong(cursor.getColumnIndex(CN_ISSUE_ID)));
            mapParameters.put(CN_PAGE_ID, cursor.getLong(cursor.getColumnIndex(CN_PAGE_ID)));
            // sequence_number, color and alpha are read as int and thickness as float, matching
            // the casts in getContentValues.
            mapParameters.put(CN_SEQUENCE_NUMBER, cursor.getInt(cursor.getColumnIndex(CN_SEQUENCE_NUMBER)));
            mapParameters.put(CN_THICKNESS, cursor.getFloat(cursor.getColumnIndex(CN_THICKNESS)));
            mapParameters.put(CN_COLOR, cursor.getInt(cursor.getColumnIndex(CN_COLOR)));
            mapParameters.put(CN_ALPHA, cursor.getInt(cursor.getColumnIndex(CN_ALPHA)));
            mapParameters.put(CN_POINTS, cursor.getString(cursor.getColumnIndex(CN_POINTS)));
            mapParameters.put(CN_SYNCH_ID, cursor.getString(cursor.getColumnIndex(CN_SYNCH_ID)));

            return mapParameters;
        }

        /**
         * Uses the same -1 convention for reference as the other tables. sequence_number, color
         * and alpha must be Integer in the map, and the table rejects an alpha outside 0 to 255
         * through its CHECK constraint.
         */
        public static ContentValues getContentValues(Wrapper dataWrapper, int reference, String synchId) {

            ContentValues values = new ContentValues();
            Map<String, Object> parameters = dataWrapper.unwrap();


            // T.B.D. controllare als con MEssage
            // IN INSERIMENTO POSSO LASCIJARE L'ID VUOTO E LUI FA AUTOSTART da 1 e incrementa automaticamente
            // AUTOINCREMENT vuole che l'id sia di tipo INTEGER PRIMARY KEY
            if (reference != -1) {
                values.put(CN_ID, reference);
            }

            values.put(CN_APP_ID, (String) parameters.get(CN_APP_ID));
            values.put(CN_ISSUE_ID, (Long) parameters.get(CN_ISSUE_ID));
            values.put(CN_PAGE_ID, (Long) parameters.get(CN_PAGE_ID));
            values.put(CN_SEQUENCE_NUMBER, (Integer) parameters.get(CN_SEQUENCE_NUMBER));
            values.put(CN_COLOR, (Integer) parameters.get(CN_COLOR));
            values.put(CN_ALPHA, (Integer) parameters.get(CN_ALPHA));
            values.put(CN_THICKNESS, (Float) parameters.get(CN_THICKNESS));
            values.put(CN_POINTS, (String) parameters.get(CN_POINTS));
            values.put(CN_SYNCH_ID, synchId!=null?synchId:VPUtilities.genSynchId());

            return values;
        }
    }

    /**
     * Holds only id, issue and app for each row; this class has no wrap method.
     */
    public static class TableBindedPage {

        public static final String CN_ID = "id";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_APP_ID = "app_id";

        public static final String TABLE_NAME = "binded_page";

        // METODI DI CONVERSIONE
        public static ContentValues getContentValues(Wrapper dataWrapper,
                                                     String appId) {

            ContentValues values = new ContentValues();
            Map<String, Object> parameters = dataWrapper
                    .unwrap();
            // id is the table's primary key, so inserting an id that is already present is
            // rejected.
            values.put(CN_ID, (Long) parameters.get(CN_ID));
            values.put(CN_ISSUE_ID, (Long) parameters.get(CN_ISSUE_ID));
            // The app id comes from the argument rather than the wrapper, so the row is filed
            // under whichever app the caller names.
            values.put(CN_APP_ID, appId);

            return values;
        }
    }

    /**
     * Mirrors TableBindedPage for articles, with the same three columns and the same handling of
     * appId.
     */
    public static class TableBindedArticle {
        public static final String CN_ID = "id";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_APP_ID = "app_id";

        public static final String TABLE_NAME = "binded_article";

        // METODI DI CONVERSIONE
        public static ContentValues getContentValues(Wrapper dataWrapper,
                                                     String appId) {

            ContentValues values = new ContentValues();
            Map<String, Object> parameters = dataWrapper
                    .unwrap();

            values.put(CN_ID, (Long) parameters.get(CN_ID));
            values.put(CN_ISSUE_ID, (Long) parameters.get(CN_ISSUE_ID));
            values.put(CN_APP_ID, appId);

            return values;
        }
    }

    /**
     * Holds one row per authorization id; auth_id is the primary key, so inserting the same id
     * twice is rejected.
     */
    public static class TablePurchaseAuthId {
        public static final String CN_AUTH_ID = "auth_id";

        public static final String TABLE_NAME = "purchase_auth_id";

        public static ContentValues getContentValues(String authId)
        {
            ContentValues values = new ContentValues();
            values.put(CN_AUTH_ID, authId);
            return values;
        }
    }

    /**
     * Maps each sku to an auth_id. sku is the primary key, so a second row for the same sku needs
     * an update or a replace rather than a plain insert.
     */
    public static class TablePurchaseAuthorization {
        public static final String CN_SKU = "sku";
        public static final String CN_AUTH_ID = "auth_id";

        public static final String TABLE_NAME = "purchase_authorization";

        public static ContentValues getContentValues(String authId, String sku)
        {
            ContentValues values = new ContentValues();
            values.put(CN_AUTH_ID, authId);
            values.put(CN_SKU, sku);
            return values;
        }
    }

    /**
     * Column names of the legacy bookmark table, keyed by page_id. Only the upgrade statements use
     * them, to add columns to that table and to copy its rows into bookmark_obj.
     */
    public static class TableBookmark_V7 {
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_PAGE_ID = "page_id";
        public static final String CN_APP_ID = "app_id";
        public static final String CN_DATA = "data";

        public static final String TABLE_NAME = "bookmark";
    }

    /**
     * Bookmarks in bookmark_obj point at an object id of a given type; rows migrated from the
     * legacy table get the type 'page'.
     */
    public static class TableBookmark {
        public static final String CN_ID = "id";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_OBJECT_ID = "obj_id";
        public static final String CN_BOOKMARK_TYPE = "type";
        public static final String CN_APP_ID = "app_id";
        public static final String CN_DATA = "data";
        public static final String CN_TIMESTAMP = "timestamp";
        public static final String CN_SYNCH_ID = "synchId";
        public static final String CN_USER_ID = "userId";

        public static final String TABLE_NAME = "bookmark_obj";

        /**
         * Reads id as Integer and the issue and object ids as Long, with type, data, app id and
         * synchId as strings.
         */
        public static Map<String, Object> wrap(final Cursor cursor) {
            final Map<String, Object> mapParameters = new HashMap<String, Object>();

            mapParameters.put(
                    CN_BOOKMARK_TYPE,
                    cursor.getString(cursor
                            .getColumnIndex(CN_BOOKMARK_TYPE)));
            mapParameters.put(CN_DATA,
                    cursor.getString(cursor.getColumnIndex(CN_DATA)));
            mapParameters
                    .put(CN_ID, cursor.getInt(cursor.getColumnIndex(CN_ID)));
            mapParameters.put(CN_APP_ID,
                    cursor.getString(cursor.getColumnIndex(CN_APP_ID)));
            mapParameters.put(CN_ISSUE_ID,
                    cursor.getLong(cursor.getColumnIndex(CN_ISSUE_ID)));
            mapParameters.put(CN_OBJECT_ID,
                    cursor.getLong(cursor.getColumnIndex(CN_OBJECT_ID)));
            mapParameters.put(CN_TIMESTAMP,
                    cursor.getLong(cursor.getColumnIndex(CN_TIMESTAMP)));
            mapParameters.put(CN_SYNCH_ID,
                    cursor.getString(cursor.getColumnIndex(CN_SYNCH_ID)));
            return mapParameters;
        }

        /**
         * UNIQUE(app_id, issue_id, obj_id, type) means a second bookmark with the same four values
         * is rejected on insert, whatever its id, data or timestamp.
         */
        public static ContentValues getContentValues(final Wrapper dataWrapper, final int reference, final String synchId) {
            final ContentValues values = new ContentValues();
            final Map<String, Object> parameters = dataWrapper
                    .unwrap();

            if (reference != -1) {
                values.put(CN_ID, reference);
            }
            values.put(CN_BOOKMARK_TYPE, (String) parameters.get(CN_BOOKMARK_TYPE));
            values.put(CN_DATA, (String) parameters.get(CN_DATA));
            values.put(CN_APP_ID, (String) parameters.get(CN_APP_ID));
            values.put(CN_ISSUE_ID, (Long) parameters.get(CN_ISSUE_ID));
            values.put(CN_OBJECT_ID, (Long) parameters.get(CN_OBJECT_ID));
            Long ts = (Long) parameters.get(CN_TIMESTAMP);
            values.put(CN_TIMESTAMP, ts != null ? ts : new Date().getTime());
            values.put(CN_SYNCH_ID, synchId!=null?synchId:VPUtilities.genSynchId());
            return values;
        }
    }

    // TABLE CREATE

    private static final String CREATE_TABLE_PURCHASE_AUTH_ID =
            "CREATE TABLE IF NOT EXISTS "+ TablePurchaseAuthId.TABLE_NAME +"(" +
                    TablePurchaseAuthId.CN_AUTH_ID + " VARCHAR(255) PRIMARY KEY NOT NULL);";
    /**
     * sku is the key, so the table holds at most one auth_id per sku.
     */
    private static final String CREATE_TABLE_PURCHASE_AUTHORIZATION =
            "CREATE TABLE IF NOT EXISTS "+ TablePurchaseAuthorization.TABLE_NAME +"(" +
                    TablePurchaseAuthorization.CN_SKU       + " VARCHAR(255) PRIMARY KEY NOT NULL, " +
                    TablePurchaseAuthorization.CN_AUTH_ID   + " VARCHAR(255) NOT NULL);";

    /**
     * The id of both binded tables has no AUTOINCREMENT, and their getContentValues always writes
     * it, so ids come from the wrapper.
     */
    private static final String CREATE_TABLE_BINDED_PAGE = "CREATE TABLE  IF NOT EXISTS "
            + TableBindedPage.TABLE_NAME + "(" + TableBindedPage.CN_ID
            + " INTEGER PRIMARY KEY NOT NULL, " + TableBindedPage.CN_ISSUE_ID
            + " INTEGER NOT NULL ," + TableBindedPage.CN_APP_ID
            + " VARCHAR(255) NOT NULL);";

    private static final String CREATE_TABLE_BINDED_ARTICLE = "CREATE TABLE  IF NOT EXISTS "
            + TableBindedArticle.TABLE_NAME + "(" + TableBindedArticle.CN_ID
            + " INTEGER PRIMARY KEY NOT NULL, " + TableBindedArticle.CN_ISSUE_ID
            + " INTEGER NOT NULL ," + TableBindedArticle.CN_APP_ID
            + " VARCHAR(255) NOT NULL);";

    /**
     * bookmark_obj as first introduced, without synchId and userId. migrateBookmarks creates it in
     * this layout so MIGRATE_BOOKMARK_V8 can fill it by column position, and the later ALTER steps
     * append the two missing columns.
     */
    private static final String CREATE_TABLE_BOOKMARK_v8 = "CREATE TABLE IF NOT EXISTS "
            + TableBookmark.TABLE_NAME
            + "("
            + TableBookmark.CN_ID
            + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
            + TableBookmark.CN_ISSUE_ID
            + " INTEGER NOT NULL,"
            + TableBookmark.CN_OBJECT_ID
            + " INTEGER NOT NULL,"
            + TableBookmark.CN_BOOKMARK_TYPE
            + " VARCHAR(255) NOT NULL,"
            + TableBookmark.CN_APP_ID
            + " VARCHAR(255) NOT NULL,"
            + TableBookmark.CN_DATA + " TEXT,"
            + TableBookmark.CN_TIMESTAMP
            + " DATETIME,"
            + " UNIQUE(app_id,issue_id,obj_id,type))";

    /**
     * Current bookmark_obj layout used by onCreate. On upgraded databases synchId and userId sit
     * at the end instead of after id; the converters look columns up by name, so the different
     * order does not affect them.
     */
    private static final String CREATE_TABLE_BOOKMARK = "CREATE TABLE IF NOT EXISTS "
            + TableBookmark.TABLE_NAME
            + "("
            + TableBookmark.CN_ID
            + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
            + TableBookmark.CN_SYNCH_ID
            + " VARCHAR(255),"
            + TableBookmark.CN_USER_ID
            + " VARCHAR(255),"
            + TableBookmark.CN_ISSUE_ID
            + " INTEGER NOT NULL,"
            + TableBookmark.CN_OBJECT_ID
            + " INTEGER NOT NULL,"
            + TableBookmark.CN_BOOKMARK_TYPE
            + " VARCHAR(255) NOT NULL,"
            + TableBookmark.CN_APP_ID
            + " VARCHAR(255) NOT NULL,"
            + TableBookmark.CN_DATA + " TEXT,"
            + TableBookmark.CN_TIMESTAMP
            + " DATETIME,"
            + " UNIQUE(app_id,issue_id,obj_id,type))";


    /**
     * alpha defaults to 255 when omitted and must stay between 0 and 255; the UNIQUE clause allows
     * one row per issue, page and sequence number.
     */
    private static final String CREATE_TABLE_PATH = "CREATE TABLE IF NOT EXISTS " + TablePath.TABLE_NAME + "(" +
            TablePath.CN_ID                 + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            TablePath.CN_SYNCH_ID           + " VARCHAR(255)," +
            TablePath.CN_USER_ID           + " VARCHAR(255)," +
            TablePath.CN_ISSUE_ID           + " INTEGER NOT NULL," +
            TablePath.CN_PAGE_ID            + " INTEGER NOT NULL," +
            TablePath.CN_SEQUENCE_NUMBER    + " INTEGER NOT NULL," +
            TablePath.CN_APP_ID             + " VARCHAR(255) NOT NULL," +
            TablePath.CN_THICKNESS          + " FLOAT NOT NULL," +
            TablePath.CN_COLOR              + " INTEGER NOT NULL," +
            TablePath.CN_ALPHA              + " INTEGER CHECK("+TablePath.CN_ALPHA+">=0 AND "+TablePath.CN_ALPHA+"<=255) NOT NULL DEFAULT 255," +
            TablePath.CN_POINTS             + " TEXT NOT NULL," +
            "UNIQUE(" + TablePath.CN_ISSUE_ID + "," + TablePath.CN_PAGE_ID + "," + TablePath.CN_SEQUENCE_NUMBER + "))";

    /**
     * Note layout of the version 10 rebuild, without synchId and userId. MIGRATE_NOTES_V10 fills
     * it by position, so its column order and that query's select list have to change together.
     */
    private static final String CREATE_TABLE_NOTE_10 = "CREATE TABLE IF NOT EXISTS " + TableNote.TABLE_NAME + "(" +
            TableNote.CN_ID             + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            TableNote.CN_ISSUE_ID       + " INTEGER NOT NULL," +
            TableNote.CN_OBJECT_ID      + " INTEGER NOT NULL," +
            TableNote.CN_NOTE_TYPE         + " VARCHAR(255) NOT NULL," +
            TableNote.CN_DISPLAY_MODE      + " VARCHAR(255) NOT NULL," +
            TableNote.CN_NOTE_CONTENT_TYPE + " VARCHAR(255) NOT NULL," +
            TableNote.CN_APP_ID         + " VARCHAR(255) NOT NULL," +
            TableNote.CN_DATA           + " TEXT NOT NULL," +
            TableNote.CN_X              + " FLOAT," +
            TableNote.CN_Y              + " FLOAT," +
            TableNote.CN_NORM_X         + " FLOAT," +
            TableNote.CN_NORM_Y         + " FLOAT," +
            TableNote.CN_TIMESTAMP      + " DATETIME)";

    /**
     * Current note layout; on upgraded databases synchId and userId are appended last by ALTER
     * instead of following id.
     */
    private static final String CREATE_TABLE_NOTE = "CREATE TABLE IF NOT EXISTS " + TableNote.TABLE_NAME + "(" +
            TableNote.CN_ID             + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            TableNote.CN_SYNCH_ID       + " VARCHAR(255)," +
            TableNote.CN_USER_ID        +" VARCHAR(255)," +
            TableNote.CN_ISSUE_ID       + " INTEGER NOT NULL," +
            TableNote.CN_OBJECT_ID      + " INTEGER NOT NULL," +
            TableNote.CN_NOTE_TYPE         + " VARCHAR(255) NOT NULL," +
            TableNote.CN_DISPLAY_MODE      + " VARCHAR(255) NOT NULL," +
            TableNote.CN_NOTE_CONTENT_TYPE + " VARCHAR(255) NOT NULL," +
            TableNote.CN_APP_ID         + " VARCHAR(255) NOT NULL," +
            TableNote.CN_DATA           + " TEXT NOT NULL," +
            TableNote.CN_X              + " FLOAT," +
            TableNote.CN_Y              + " FLOAT," +
            TableNote.CN_NORM_X         + " FLOAT," +
            TableNote.CN_NORM_Y         + " FLOAT," +
            TableNote.CN_TIMESTAMP      + " DATETIME)";

    /**
     * Screen capture layout created by the upgrade from version 10 or lower; the version 12 and 13
     * ALTER steps in the same onUpgrade run then add synchId and userId.
     */
    private static final String CREATE_TABLE_SCREENCAPTURE_10 = "CREATE TABLE IF NOT EXISTS " + TableScreenCapture.TABLE_NAME + "(" +
            TableScreenCapture.CN_ID            + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            TableScreenCapture.CN_ISSUE_ID      + " INTEGER NOT NULL," +
            TableScreenCapture.CN_OBJECT_ID     + " INTEGER NOT NULL," +
            TableScreenCapture.CN_APP_ID        + " VARCHAR(255) NOT NULL," +
            TableScreenCapture.CN_DATA          + " TEXT NOT NULL," +
            TableScreenCapture.CN_TITLE         + " TEXT NOT NULL," +
            TableScreenCapture.CN_TIMESTAMP     + " DATETIME)";

    private static final String CREATE_TABLE_SCREENCAPTURE = "CREATE TABLE IF NOT EXISTS " + TableScreenCapture.TABLE_NAME + "(" +
            TableScreenCapture.CN_ID            + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            TableScreenCapture.CN_SYNCH_ID      + " VARCHAR(255)," +
            TableScreenCapture.CN_USER_ID      + " VARCHAR(255)," +
            TableScreenCapture.CN_ISSUE_ID      + " INTEGER NOT NULL," +
            TableScreenCapture.CN_OBJECT_ID     + " INTEGER NOT NULL," +
            TableScreenCapture.CN_APP_ID        + " VARCHAR(255) NOT NULL," +
            TableScreenCapture.CN_DATA          + " TEXT NOT NULL," +
            TableScreenCapture.CN_TITLE         + " TEXT NOT NULL," +
            TableScreenCapture.CN_TIMESTAMP     + " DATETIME)";

    /**
     * Current digitest layout. CREATE_TABLE_DIGITEST_v13 lacks userId, which
     * ALTER_TABLE_v13_DIGITEST adds during the upgrade.
     */
    private static final String CREATE_TABLE_DIGITEST = "CREATE TABLE IF NOT EXISTS " + TableDigitest.TABLE_NAME + "(" +
            TableDigitest.CN_ID            + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            TableDigitest.CN_SYNCH_ID      + " VARCHAR(255)," +
            TableDigitest.CN_USER_ID            + " VARCHAR(255)," +
            TableDigitest.CN_ISSUE_ID      + " INTEGER NOT NULL," +
            TableDigitest.CN_PAGE_ID       + " INTEGER NOT NULL," +
            TableDigitest.CN_AREA_ID       + " INTEGER NOT NULL," +
            TableDigitest.CN_OBJECT_ID     + " INTEGER NOT NULL," +
            TableDigitest.CN_APP_ID        + " VARCHAR(255) NOT NULL," +
            TableDigitest.CN_REPORT        + " TEXT NOT NULL," +
            TableDigitest.CN_RESULT        + " TEXT NOT NULL," +
            TableDigitest.CN_TIMESTAMP     + " DATETIME)";

    /**
     * digitest layout created during the upgrade from version 13 or lower, without userId.
     */
    private static final String CREATE_TABLE_DIGITEST_v13 = "CREATE TABLE IF NOT EXISTS " + TableDigitest.TABLE_NAME + "(" +
            TableDigitest.CN_ID            + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            TableDigitest.CN_SYNCH_ID      + " VARCHAR(255)," +
            TableDigitest.CN_ISSUE_ID      + " INTEGER NOT NULL," +
            TableDigitest.CN_PAGE_ID       + " INTEGER NOT NULL," +
            TableDigitest.CN_AREA_ID       + " INTEGER NOT NULL," +
            TableDigitest.CN_OBJECT_ID     + " INTEGER NOT NULL," +
            TableDigitest.CN_APP_ID        + " VARCHAR(255) NOT NULL," +
            TableDigitest.CN_REPORT        + " TEXT NOT NULL," +
            TableDigitest.CN_RESULT        + " TEXT NOT NULL," +
            TableDigitest.CN_TIMESTAMP     + " DATETIME)";

    /**
     * referenceId is NOT NULL, so a highlight insert must carry it in the wrapper map.
     */
    private static final String CREATE_TABLE_HIGHLIGHT = "CREATE TABLE IF NOT EXISTS " + TableHighlight.TABLE_NAME + "(" +
            TableHighlight.CN_ID            + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            TableHighlight.CN_TYPE          + " VARCHAR(255) NOT NULL," +
            TableHighlight.CN_ISSUE_ID      + " INTEGER NOT NULL," +
            TableHighlight.CN_APP_ID        + " VARCHAR(255) NOT NULL," +
            TableHighlight.CN_REFERENCE_ID  + " INTEGER NOT NULL," +
            TableHighlight.CN_SYNCH_ID      + " VARCHAR(255)," +
            TableHighlight.CN_USER_ID       + " VARCHAR(255)," +
            TableHighlight.CN_DATA          + " TEXT NOT NULL)";

    /**
     * issue_id is the primary key without AUTOINCREMENT, so the caller supplies it and each issue
     * has at most one row of flags; the BOOLEAN columns hold the 1/0 values getContentValues
     * writes.
     */
    private static final String CREATE_TABLE_ISSUE_LOCAL_PROPERTIES = "CREATE TABLE IF NOT EXISTS " + TableIssueLocalProperties.TABLE_NAME + "(" +
            TableIssueLocalProperties.CN_ISSUE_ID       + " INTEGER NOT NULL PRIMARY KEY," +
            TableIssueLocalProperties.CN_DOWNLOADED     + " BOOLEAN," +
            TableIssueLocalProperties.CN_READABLE       + " BOOLEAN," +
            TableIssueLocalProperties.CN_PREVIEWED     + " BOOLEAN)";

    // UPDATE TABLE

    private static final String ALTER_TABLE_v12_BOOKMARK = "ALTER TABLE " + ApplicationUtilsDBHelper.TableBookmark.TABLE_NAME + " ADD COLUMN "
            + TableBookmark.CN_SYNCH_ID + " VARCHAR(255);";

    /**
     * The version 12 statements add synchId as a nullable column, so rows that existed before the
     * upgrade hold NULL synch ids until they are written again.
     */
    private static final String ALTER_TABLE_v12_PATH = "ALTER TABLE " + ApplicationUtilsDBHelper.TablePath.TABLE_NAME + " ADD COLUMN "
            + TablePath.CN_SYNCH_ID + " VARCHAR(255);";

    private static final String ALTER_TABLE_v12_HIGHLIGHT = "ALTER TABLE " + ApplicationUtilsDBHelper.TableHighlight.TABLE_NAME + " ADD COLUMN "
            + TableHighlight.CN_SYNCH_ID + " VARCHAR(255);";

    private static final String ALTER_TABLE_v12_NOTE = "ALTER TABLE " + ApplicationUtilsDBHelper.TableNote.TABLE_NAME + " ADD COLUMN "
            + TableNote.CN_SYNCH_ID + " VARCHAR(255);";

    private static final String ALTER_TABLE_v12_SCREEN_CAPTURE = "ALTER TABLE " + ApplicationUtilsDBHelper.TableScreenCapture.TABLE_NAME + " ADD COLUMN "
            + TableScreenCapture.CN_SYNCH_ID + " VARCHAR(255);";

    /**
     * The version 13 statements add nullable userId columns the same way; rows from before the
     * upgrade get NULL.
     */
    private static final String ALTER_TABLE_v13_BOOKMARK = "ALTER TABLE " + ApplicationUtilsDBHelper.TableBookmark.TABLE_NAME + " ADD COLUMN "
            + TableBookmark.CN_USER_ID + " VARCHAR(255);";

    private static final String ALTER_TABLE_v13_PATH = "ALTER TABLE " + ApplicationUtilsDBHelper.TablePath.TABLE_NAME + " ADD COLUMN "
            + TablePath.CN_USER_ID + " VARCHAR(255);";

    private static final String ALTER_TABLE_v13_HIGHLIGHT = "ALTER TABLE " + ApplicationUtilsDBHelper.TableHighlight.TABLE_NAME + " ADD COLUMN "
            + TableHighlight.CN_USER_ID + " VARCHAR(255);";

    private static final String ALTER_TABLE_v13_NOTE = "ALTER TABLE " + ApplicationUtilsDBHelper.TableNote.TABLE_NAME + " ADD COLUMN "
            + TableNote.CN_USER_ID + " VARCHAR(255);";

    private static final String ALTER_TABLE_v13_SCREEN_CAPTURE = "ALTER TABLE " + ApplicationUtilsDBHelper.TableScreenCapture.TABLE_NAME + " ADD COLUMN "
            + TableScreenCapture.CN_USER_ID + " VARCHAR(255);";

    private static final String ALTER_TABLE_v13_DIGITEST = "ALTER TABLE " + ApplicationUtilsDBHelper.TableDigitest.TABLE_NAME + " ADD COLUMN "
            + TableDigitest.CN_USER_ID + " VARCHAR(255);";

    /**
     * Renames the old note table to note_v9 so a new note table can be created under the original
     * name and filled from it by migrateNotes.
     */
    private static final String RENAME_NOTES_TO_OLD = "ALTER TABLE " + TableNote.TABLE_NAME + " RENAME TO " + TableNote.TABLE_NAME_V9+";";

    /**
     * Drops highlight together with its rows; the onCreate call at the end of onUpgrade recreates
     * it empty in the current layout. The statement has no IF EXISTS, so it expects the table to
     * be present.
     */
    private static final String DROP_TABLE_HIGHLIGHTS = "DROP TABLE " + ApplicationUtilsDBHelper.TableHighlight.TABLE_NAME + ";";

    /**
     * These two statements run only for an oldVersion above 15, which with DB_VERSION 17 means 16,
     * when issue_local_properties already exists.
     */
    private static final String ALTER_TABLE_ISSUE_LOCAL_PROPERTIES_ADD_READABLE = "ALTER TABLE " + TableIssueLocalProperties.TABLE_NAME +
            " ADD COLUMN " + TableIssueLocalProperties.CN_READABLE + " BOOLEAN;";

    private static final String ALTER_TABLE_ISSUE_LOCAL_PROPERTIES_ADD_PREVIEWED = "ALTER TABLE " + TableIssueLocalProperties.TABLE_NAME +
            " ADD COLUMN " + TableIssueLocalProperties.CN_PREVIEWED + " BOOLEAN;";

    /**
     * Copies every legacy bookmark into bookmark_obj by column position: a null id lets
     * AUTOINCREMENT assign new ids, page_id becomes obj_id and each row gets the type 'page'. The
     * timestamp is a literal built into this string when the class is initialized, so all migrated
     * rows share that one time in milliseconds.
     */
    private static final String MIGRATE_BOOKMARK_V8 = "INSERT INTO " + TableBookmark.TABLE_NAME +
            " SELECT null as " + TableBookmark.CN_ID +
            "," + TableBookmark_V7.CN_ISSUE_ID + " as " + TableBookmark.CN_ISSUE_ID +
            "," + TableBookmark_V7.CN_PAGE_ID + " as " + TableBookmark.CN_OBJECT_ID + ", " +
            "'page' as " + TableBookmark.CN_BOOKMARK_TYPE +
            "," + TableBookmark_V7.CN_APP_ID + " as " + TableBookmark.CN_APP_ID +
            "," + TableBookmark_V7.CN_DATA + " as " + TableBookmark.CN_DATA +
            ", '" + new Date().getTime() + "' as " + TableBookmark.CN_TIMESTAMP +
            " FROM " + TableBookmark_V7.TABLE_NAME + ";";

    /**
     * Adds the data column to the legacy bookmark table; MIGRATE_BOOKMARK_V8 selects it, so this
     * must run before the migration.
     */
    private static final String ALTER_TABLE_BOOKMARK_6 = "ALTER TABLE " + TableBookmark_V7.TABLE_NAME +
            " ADD COLUMN " + TableBookmark_V7.CN_DATA + " TEXT;";

    // VERSION 5
    private static final String ALTER_TABLE_BOOKMARK_4 = "ALTER TABLE " + TableBookmark_V7.TABLE_NAME +
            " ADD COLUMN " + TableBookmark.CN_APP_ID + " VARCHAR(255) NOT NULL DEFAULT '%1$s';";

    /**
     * The %1$s placeholder in the app_id statements is filled through String.format in onUpgrade.
     * SQLite needs a non-NULL default when ALTER TABLE adds a NOT NULL column, so every existing
     * row takes that app id.
     */
    private static final String ALTER_TABLE_BINDED_PAGE = "ALTER TABLE " + TableBindedPage.TABLE_NAME +
            " ADD COLUMN " + TableBindedPage.CN_APP_ID + " VARCHAR(255) NOT NULL DEFAULT '%1$s';";

    private static final String ALTER_TABLE_BINDED_ARTICLE = "ALTER TABLE " + TableBindedArticle.TABLE_NAME +
            " ADD COLUMN " + TableBindedArticle.CN_APP_ID + " VARCHAR(255) NOT NULL DEFAULT '%1$s';";

    // VERSION 9
    private static final String ALTER_TABLE_NOTES = "ALTER TABLE " + TableNote.TABLE_NAME +
            " ADD COLUMN " + TableNote.CN_ISVOCALNOTE + " BOOLEAN;";

    // VERSION 10
    private static final String MIGRATE_NOTES_V10 = "INSERT INTO " + TableNote.TABLE_NAME + " SELECT " +
            "null," +
            TableNote.CN_ISSUE_ID + "," +
            TableNote.CN_OBJECT_ID + "," +
            "CASE WHEN " + TableNote.CN_NOTE_TYPE + "='" + NoteDisplayMode.PUNCTUAL.getValue() + "' THEN '" + NoteType.PAGE.getValue() + "' ELSE " + TableNote.CN_NOTE_TYPE + " END " +
            "AS " + TableNote.CN_NOTE_TYPE + "," +
            "CASE WHEN " + TableNote.CN_NOTE_TYPE + "='" + NoteDisplayMode.PUNCTUAL.getValue() + "' THEN '" + NoteDisplayMode.PUNCTUAL.getValue() + "' ELSE '" + NoteDisplayMode.FLOAT.getValue() + "' END " +
            "AS " + TableNote.CN_DISPLAY_MODE + "," +
            "CASE WHEN " + TableNote.CN_ISVOCALNOTE + "='1' THEN '" + NoteContentType.AUDIO.getValue() + "' ELSE '" + NoteContentType.TEXT.getValue() + "' END " +
            "AS " + TableNote.CN_NOTE_CONTENT_TYPE + "," +
            TableNote.CN_APP_ID + "," +
            TableNote.CN_DATA + "," +
            TableNote.CN_X + "," +
            TableNote.CN_Y + "," +
            TableNote.CN_NORM_X + "," +
            TableNote.CN_NORM_Y + "," +
            TableNote.CN_TIMESTAMP +
            " FROM " + TableNote.TABLE_NAME_V9;

    /**
     * Returns the shared helper, building one when none exists or when the file manager now
     * reports a path different from dbPath. Example: if the path moves from A to B, the next call
     * sets dbPath to B and builds a helper on B, and mInstance then points at it. synchronized
     * keeps two threads from building two helpers at once.
     */
    public static synchronized ApplicationUtilsDBHelper getInstance() {
        if(null == mInstance || !dbPath.equals(mFileManager.getApplicationDescriptorDatabase().getAbsolutePath())) {
            // dbPath is updated before construction because the constructor hands dbPath to
            // SQLiteOpenHelper.
            dbPath = VPApplication.getInstance().getFileManager().getApplicationDescriptorDatabase().getAbsolutePath();
            mInstance = new ApplicationUtilsDBHelper();
        }

        return mInstance;
    }

    private ApplicationUtilsDBHelper() {
        // SQLiteOpenHelper accepts an absolute path as the database name, so the file lives where
        // the file manager places it. Nothing is opened here: onCreate or onUpgrade run on the
        // first getReadableDatabase or getWritableDatabase call.
        super(VPApplication.getInstance(), dbPath, null, ApplicationUtilsDBHelper.DB_VERSION);

        XRLog.d("created new instance of ApplicationUtilsDBHelper: " + dbPath);
    }

    /**
     * Closes the database and clears mInstance, so the next getInstance call builds a new helper.
     */
    @Override
    public synchronized void close() {
        super.close();
        mInstance = null;
    }

    /**
     * Creates every current table. Each statement uses IF NOT EXISTS, which lets onUpgrade call
     * this method after its steps without failing on tables that already exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        XRLog.d("creating new db");

        db.execSQL(CREATE_TABLE_BOOKMARK);
        db.execSQL(CREATE_TABLE_PURCHASE_AUTH_ID);
        db.execSQL(CREATE_TABLE_PURCHASE_AUTHORIZATION);
        db.execSQL(CREATE_TABLE_BINDED_PAGE);
        db.execSQL(CREATE_TABLE_BINDED_ARTICLE);
        db.execSQL(CREATE_TABLE_PATH);
        db.execSQL(CREATE_TABLE_NOTE);
        db.execSQL(CREATE_TABLE_SCREENCAPTURE);
        db.execSQL(CREATE_TABLE_DIGITEST);
        db.execSQL(CREATE_TABLE_HIGHLIGHT);
        db.execSQL(CREATE_TABLE_ISSUE_LOCAL_PROPERTIES);

    }

    /**
     * The steps are separate if blocks, not else-ifs, so a database passes through every step from
     * its version onward. Example: oldVersion 12 skips the blocks up to 11 and runs those for 13,
     * 14 and 15; oldVersion 16 runs only the else branch and the final onCreate. SQLiteOpenHelper
     * runs this inside a transaction, so a failing statement undoes the whole upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        XRLog.d("upgrade db from " + oldVersion + " version to " + newVersion + " version");

        // Rows already in the three tables get the app id that the catalog manager reports at
        // upgrade time.
        if (oldVersion <= 4) {
            String mCurrentAppId = VPApplication.getInstance().getCatalogManager().getCurrentAppId();
            db.execSQL(String.format(ALTER_TABLE_BINDED_ARTICLE, mCurrentAppId));
            db.execSQL(String.format(ALTER_TABLE_BINDED_PAGE, mCurrentAppId));
            db.execSQL(String.format(ALTER_TABLE_BOOKMARK_4, mCurrentAppId));
        }

        // The data column must exist before migrateBookmarks copies it; a database at version 4 or
        // lower also has app_id from the block above, which the migration reads too.
        if (oldVersion <= 6) {
            db.execSQL(ALTER_TABLE_BOOKMARK_6);
            migrateBookmarks(db);
        }

        if (oldVersion <= 8) {
            // Adds isVocalnote to the old note table; the version 9 step below reads it when
            // converting notes, so a database from 8 or lower needs both.
            db.execSQL(ALTER_TABLE_NOTES);
        }

        if (oldVersion <= 9) {
            // The rename must come before migrateNotes, which creates the new note table and
            // copies from note_v9; note_v9 itself is not dropped.
            db.execSQL(RENAME_NOTES_TO_OLD);
            migrateNotes(db);
        }

        if (oldVersion <= 10) {
            // Creates screen capture in its version 10 layout; the blocks for 11 and 13 then add
            // synchId and userId to it.
            db.execSQL(CREATE_TABLE_SCREENCAPTURE_10);
        }

        // Nullable synchId columns for bookmark_obj, path, highlight, note and screencapture;
        // older rows keep NULL.
        if (oldVersion <= 11) {
            db.execSQL(ALTER_TABLE_v12_BOOKMARK);
            db.execSQL(ALTER_TABLE_v12_PATH);
            db.execSQL(ALTER_TABLE_v12_HIGHLIGHT);
            db.execSQL(ALTER_TABLE_v12_NOTE);
            db.execSQL(ALTER_TABLE_v12_SCREEN_CAPTURE);
        }

        // digitest is created here without userId and then gets it through ALTER, ending with the
        // same columns as CREATE_TABLE_DIGITEST but with userId last.
        if (oldVersion <= 13) {
            db.execSQL(ALTER_TABLE_v13_BOOKMARK);
            db.execSQL(ALTER_TABLE_v13_PATH);
            db.execSQL(ALTER_TABLE_v13_HIGHLIGHT);
            db.execSQL(ALTER_TABLE_v13_NOTE);
            db.execSQL(ALTER_TABLE_v13_SCREEN_CAPTURE);
            db.execSQL(CREATE_TABLE_DIGITEST_v13);
            db.execSQL(ALTER_TABLE_v13_DIGITEST);
        }

        // highlight loses its rows here and comes back empty from the onCreate call at the end.
        if (oldVersion <= 14) {
            db.execSQL(DROP_TABLE_HIGHLIGHTS);
        }

        // Up to version 15 the properties table is created with all flag columns; from 16 only the
        // two newer columns are added to the existing table.
        if (oldVersion <= 15)
        {
            db.execSQL(CREATE_TABLE_ISSUE_LOCAL_PROPERTIES);
        }
        else
        {
            db.execSQL(ALTER_TABLE_ISSUE_LOCAL_PROPERTIES_ADD_READABLE);
            db.execSQL(ALTER_TABLE_ISSUE_LOCAL_PROPERTIES_ADD_PREVIEWED);
        }

        // upgrade new table (if new table added with the new version)
        // LA PRIMA VOLTA (VERSIONE DB CHE AGGIUNGE NUOVE TABelle CE)
        // INSIEME ALL'UPGRADE DEI COSI VECCHI
        onCreate(db);
    }

    /**
     * Creates bookmark_obj in its version 8 layout and copies the legacy rows into it; the legacy
     * bookmark table is kept. Two legacy rows with the same app_id, issue_id and page_id would
     * break the UNIQUE constraint, and execSQL would throw.
     */
    private void migrateBookmarks(SQLiteDatabase db) {
        XRLog.d("migrateBookmarks - migration from bookmark to bookmark_obj");
        db.execSQL(CREATE_TABLE_BOOKMARK_v8);
        db.execSQL(MIGRATE_BOOKMARK_V8);
        XRLog.d("migration done");
    }

    /**
     * Needs RENAME_NOTES_TO_OLD to have run first so note_v9 exists. Each old row whose type
     * equals the PUNCTUAL display-mode value becomes type PAGE with display mode PUNCTUAL; any
     * other type is kept with display mode FLOAT. An isVocalnote of '1' gives content type AUDIO,
     * and any other value, NULL included, gives TEXT.
     */
    private void migrateNotes(SQLiteDatabase db) {
        XRLog.d("migrateNotes - migration from note_v9 to note");
        db.execSQL(CREATE_TABLE_NOTE_10);
        db.execSQL(MIGRATE_NOTES_V10);
        XRLog.d("migration done");
    }

}
