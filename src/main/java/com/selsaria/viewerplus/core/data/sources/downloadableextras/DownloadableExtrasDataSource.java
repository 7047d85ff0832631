/*
 * Reads an issue's extras database and turns its file and page tables into maps keyed by page
 * position. Each method builds a DownloadableExtrasDBHelper for the given issue, opens a readable
 * database, runs one fixed query, and closes the database and helper before returning, so calls
 * share no connection and need no order. A bad row is skipped, and an SQLiteException leaves the
 * map as gathered so far, so callers get a map, possibly empty, instead of an exception.
 */
package com.selsaria.viewerplus.core.data.sources.downloadableextras;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.selsaria.viewerplus.core.data.sources.downloadableextras.helper.DownloadableExtrasDBHelper;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.interfaces.IDownloadableExtrasDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class DownloadableExtrasDataSource implements IDownloadableExtrasDataSource {

    /**
     * Context passed to each new helper; no database stays open between calls.
     */
    private Context context;

    private static final boolean DEBUG = true;

    private static final String GET_ALL_FILES_SQL = "SELECT * FROM file ORDER BY page_position;";
    private static final String GET_ALL_PAGES_SQL = "SELECT * FROM page ORDER BY position;";

    public DownloadableExtrasDataSource(Context context) {
        this.context = context;
    }

    @Override
    public Map<Integer, List<String>> getAllFiles(Object issueId) {
        if (DEBUG) System.currentTimeMillis();
        // issueId must be a Long: any other type throws ClassCastException here, before a database
        // is opened.
        Long issueID = (Long) issueId;
        DownloadableExtrasDBHelper dbHelper = new DownloadableExtrasDBHelper(context, issueID);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Map<Integer, List<String>> map = new HashMap<>();
        try {
            Cursor c = db.rawQuery(GET_ALL_FILES_SQL, null);
            if (c.moveToFirst()) {
                do {
                    try {
                        int position = c.getInt(c.getColumnIndex("page_position"));
                        String filePath = c.getString(c.getColumnIndex("name"));
                        // Rows come ordered by page_position, so each page's list keeps query
                        // order; e.g. rows (2,a), (2,b), (5,c) give {2=[a, b], 5=[c]}.
                        if (!map.containsKey(position)) {
                            map.put(position, new ArrayList<>());
                        }
                        map.get(position).add(filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
                c.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        db.close();
        dbHelper.close();

        if (DEBUG) System.currentTimeMillis();
        return map;
    }

    @Override
    public Map<Integer, Long> getAllPages(Object issueId) {
        if (DEBUG) System.currentTimeMillis();
        Long issueID = (Long) issueId;
        DownloadableExtrasDBHelper dbHelper = new DownloadableExtrasDBHelper(context, issueID);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Map<Integer, Long> map = new HashMap<>();
        try {
            Cursor c = db.rawQuery(GET_ALL_PAGES_SQL, null);
            if (c.moveToFirst()) {
                do {
                    try {
                        int position = c.getInt(c.getColumnIndex("position"));
                        long dimension = c.getLong(c.getColumnIndex("dimension"));
                        // A position seen twice keeps the dimension of its last row.
                        map.put(position, dimension);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
                c.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        db.close();
        dbHelper.close();

        if (DEBUG) System.currentTimeMillis();
        return map;
    }
}
