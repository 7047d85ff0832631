package com.selsaria.viewerplus.core.data.sources;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for data sources that read from and write to the application's SQLite database.
 */
public abstract class BaseDataSource {
    protected static final boolean DEBUG = true;
    /**
     * Callback that turns a query result into a value; exactly one of the three methods runs per
     * readFromDB call.
     */
    public interface OnCursorEvent<T> {
        T onCursorReady(Cursor cursor);
        T onCursorEmpty();
        T onCursorError();
    }

    /**
     * Read from SQLiteDatabase
     * @param query Query to excute MUST provide args
     * @param args Arguments for prepared query
     * @param cursorEvent {@link OnCursorEvent}
     * @param <T> Class of object we're retriving from DB
     * @return Return object that cursorEvent specifies
     */
    protected synchronized <T> T readFromDB(String query, String[] args, OnCursorEvent<T> cursorEvent){
        XRLog.d("Query: %s | Args: %s", query, args);
        // Millis are cast to int only to time the query; the wrapped difference stays correct for
        // short durations.
        int start = (int)System.currentTimeMillis();
        T value = null;
        SQLiteDatabase db = ApplicationUtilsDBHelper.getInstance().getReadableDatabase();

        try{
            Cursor cursor = db.rawQuery(query, args);
            XRLog.d((cursor.getCount()>0)?"RESULT OK - cursor.getCount()=" + cursor.getCount():"CURSOR IS EMPTY");

            // moveToFirst() positions the cursor on the first row before onCursorReady, so the
            // callback reads from row one.
            if(cursor.moveToFirst()){
                value = cursorEvent.onCursorReady(cursor);
            } else {
                value = cursorEvent.onCursorEmpty();
            }
            cursor.close();
            XRLog.d("Query executed in " + ((int) System.currentTimeMillis() - start) + " ms");
        } catch (SQLException e){
            // On SQLException the cursor opened above is not closed here, and the value comes from
            // onCursorError.
            value = cursorEvent.onCursorError();
        }

        // Runs after both the success and the error path, so the database is closed once per read.
        db.close();
        return value;
    }

    /**
     * Perform an insert opetation to SQLiteDatabase
     * @param tableName Name of the table with where the values will be inserted
     * @param values Keys of the values and their corralating values, proper DB will correctly recognise the type of value
     * @return row id of inserted object, or -1 on a constraint violation
     */
    protected synchronized long insert(String tableName, ContentValues values){
        int start = (int) System.currentTimeMillis();
        XRLog.d("Insert into: %s | Values: %s", tableName, values);

        SQLiteDatabase db = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
        // Stays 0 only if insertWithOnConflict throws something other than a constraint violation,
        // which propagates instead.
        long result = 0;
        try {
            result = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_NONE);
        } catch (SQLiteConstraintException e) {
            result = -1;
            XRLog.e("SQLiteConstraintException: " + e.getMessage());
        }

        XRLog.d("Query executed in %d ms. Result: %d", (int) System.currentTimeMillis() - start, result);
        db.close();
        return result;
    }

    /**
     * Uses a caller-supplied database and leaves it open; the caller owns its lifecycle, e.g.
     * inside a transaction.
     */
    protected synchronized long insert(SQLiteDatabase database, String tableName, ContentValues values){
        int start = (int) System.currentTimeMillis();
        XRLog.d("Insert into: %s | Values: %s", tableName, values);
        long result = 0;
        try {
            result = database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_NONE);
        } catch (SQLiteConstraintException e) {
            result = -1;
            XRLog.e("SQLiteConstraintException: " + e.getMessage());
        }

        XRLog.d("Query executed in %d ms. Result: %d", (int) System.currentTimeMillis() - start, result);

        return result;
    }

    /**
     * Perform an update operation to SQLiteDatabase
     * @param tableName Name of the table with where the values will be updated
     * @param values Keys of the values and their corralating values, proper DB will correctly recognise the type of value
     * @param whereStatement WHERE clause, without the WHERE keyword
     * @param args Arguments for WHERE statement
     * @return int how much values got updated
     */
    protected synchronized int update(String tableName, ContentValues values, String whereStatement, String[] args){
        int start = (int) System.currentTimeMillis();
        XRLog.d("Update table: %s | Values: %s", tableName, values);

        SQLiteDatabase db = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
        int result = db.update(tableName, values, whereStatement, args);
        db.close();

        XRLog.d("Query executed in %d ms. Result: %d", (int) System.currentTimeMillis() - start, result);
        return result;
    }

    /**
     * Perform a delete operation to SQLiteDatabase
     * @param tableName Name of the table from which data will be deleted
     * @param whereStatement WHERE clause, without the WHERE keyword
     * @param args Arguments for WHERE statement
     * @return int how much values got deleted
     */
    protected synchronized int delete(String tableName, String whereStatement, String[] args){
        int start = (int) System.currentTimeMillis();
        XRLog.d("Delete from %s | WHERE: %s | Args: %s", tableName, whereStatement, args);

        SQLiteDatabase db = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
        int result = db.delete(tableName, whereStatement, args);
        db.close();

        XRLog.d("Query executed in %d ms. Result: %d", (int) System.currentTimeMillis() - start, result);
        return result;
    }

    /**
     * Perform an insert operation with specific query to SQLiteDatabase
     * @param tableName Name of the table into which data will be inserted or replaced
     * @param valuesList ArrayList<ArrayList<String>> of values, one list per row, in the column order of tableName
     * @return boolean if transaction succesfully executed
     */
    protected synchronized boolean insertOrReplaceMultiple(String tableName, ArrayList< ArrayList<String> > valuesList){
        int start = (int)System.currentTimeMillis();
        XRLog.d("insertOrReplaceMultiple into %s | ValueList: %s", tableName, valuesList);
        SQLiteDatabase db = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
        // All rows commit together; an exception from execSQL skips setTransactionSuccessful and
        // the whole batch is rolled back.
        db.beginTransaction();
        try {
        for(List<String> values: valuesList){
            String query = "(";

            for(String value: values){
                query += "?,";
            }

            //Removing excess comma
            query = query.substring(0, query.length() - 1);
            query += ")";


            query = "INSERT OR REPLACE INTO " + tableName + " VALUES " + query + ";";
            XRLog.i("MultipleInsert query: %s", query);
            db.execSQL(query, values.toArray());
        }


        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

        XRLog.d("Query executed in " + ((int) System.currentTimeMillis() - start) + "ms");
        // Always true when no exception escapes.
        return true;
    }

    /**
     * Perform an insert operation with specific query to SQLiteDatabase, updating rows that cannot be inserted
     * @param tableName Name of the table into which data will be inserted
     * @param valuesList ArrayList<ContentValues> of values, keys are the columns of tableName
     * @param updateStatement WHERE clause used to update a row when its insert fails
     * @param updateColumn Column whose value is the argument of updateStatement
     * @return boolean if transaction succesfully executed
     */
    protected synchronized boolean insertMultipleContentValues(String tableName, ArrayList<ContentValues> valuesList, String updateStatement, String updateColumn){
        int start = (int) System.currentTimeMillis();
        XRLog.d("insertOrReplaceMultiple into " + tableName);
        XRLog.d("ValueList: " + valuesList);

        SQLiteDatabase db = ApplicationUtilsDBHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
        for(ContentValues value: valuesList){
            try {
                // insertOrThrow makes a failed insert raise, which is what switches this row to
                // the update path.
                db.insertOrThrow(tableName, null, value);
            } catch(SQLException ex){
                // String.valueOf turns a missing updateColumn into "null", which then binds as the
                // literal text.
                db.update(tableName, value, updateStatement, new String[]{ String.valueOf(value.get(updateColumn)) });
                ex.printStackTrace();
            }
        }

        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

        XRLog.d("Query executed in " + ((int) System.currentTimeMillis() - start) + "ms");
        return true;
    }
}
