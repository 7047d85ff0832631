/*
 * Keeps the record of extras files already stored for an issue in a per-issue database opened
 * through DownloadedExtrasDBHelper, and mirrors deletions onto the issue's extras directory. Each
 * row holds an id made of page position, underscore and file name, plus the position and the name.
 * Reads group names by page position, addFiles inserts only ids not yet present, and deleteFiles
 * first clears files on disk, then the rows. Every method opens and closes its own helper and
 * database, so the duplicate check in addFiles runs through getFileWhereId on a separate
 * connection.
 */
package com.selsaria.viewerplus.core.data.sources.downloadableextras;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.helper.DownloadedExtrasDBHelper;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.interfaces.IDownloadedExtrasDataSource;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class DownloadedExtrasDataSource implements IDownloadedExtrasDataSource {

    /**
     * Context handed to each new DownloadedExtrasDBHelper; no database stays open between calls.
     */
    private Context context;

    private static final boolean DEBUG = true;

    private static final String GET_ALL_FILES_SQL =         "SELECT * FROM file ORDER BY page_position;";
    private static final String GET_FILE_WHERE_ID_SQL =     "SELECT * FROM file WHERE id=?;";

    private static final String WHERE_FILE_ID_CLAUSE =      "id=?;";
    /**
     * Both %s slots take the same parenthesised page list: the query returns names on those pages
     * that are not also recorded on a page outside the list, so a file shared with a kept page
     * survives on disk.
     */
    private static final String GET_FILES_TO_DELETE =       "SELECT name FROM file WHERE page_position IN %s " +
                                                            "AND name NOT IN (SELECT name FROM file" +
                                                            " WHERE page_position NOT IN %s );";


    public DownloadedExtrasDataSource(Context context) {
        this.context = context;
    }

    @Override
    public Map<Integer, List<String>> getAllFiles(Object issueId) {
        if (DEBUG) System.currentTimeMillis();
        // issueId must be a Long, or this cast throws ClassCastException before any database is
        // opened.
        Long issueID = (Long) issueId;
        DownloadedExtrasDBHelper dbHelper = new DownloadedExtrasDBHelper(context, issueID);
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
                        // order; e.g. rows (1,a), (1,b), (4,c) give {1=[a, b], 4=[c]}.
                        if (!map.containsKey(position)) {
                            map.put(position, new ArrayList<>());
                        }
                        map.get(position).add(filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        db.close();
        dbHelper.close();

        if (DEBUG) System.currentTimeMillis();
        return map;
    }

    @Override
    public Map<Integer, List<String>> getFileWhereId(Object issueId, Object fileId) {
        if (DEBUG) System.currentTimeMillis();
        Long issueID = (Long) issueId;
        DownloadedExtrasDBHelper dbHelper = new DownloadedExtrasDBHelper(context, issueID);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Map<Integer, List<String>> map = new HashMap<>();
        try {
            // The id is bound as a string, e.g. 3_clip.mp4 for page 3 and file clip.mp4.
            Cursor c = db.rawQuery(GET_FILE_WHERE_ID_SQL, new String[]{String.valueOf(fileId)});
            if (c.moveToFirst()) {
                do {
                    try {
                        int position = c.getInt(c.getColumnIndex("page_position"));
                        String filePath = c.getString(c.getColumnIndex("name"));
                        if (!map.containsKey(position)) {
                            map.put(position, new ArrayList<>());
                        }
                        map.get(position).add(filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        db.close();
        dbHelper.close();

        if (DEBUG) System.currentTimeMillis();
        return map;
    }

    @Override
    public boolean addFiles(Object issueId, Map<Integer, List<String>> files) {
        if (DEBUG) System.currentTimeMillis();

        Long issueID = (Long) issueId;
        DownloadedExtrasDBHelper dbHelper = new DownloadedExtrasDBHelper(context, issueID);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Starts true, so an empty map, or one whose files are all already stored, returns true.
        boolean result = true;
        for (Map.Entry<Integer, List<String>> entry : files.entrySet()) {
            for (String file : entry.getValue()) {
                // Same id scheme as deleteFiles: key 3 and file clip.mp4 give 3_clip.mp4.
                String fileId =  entry.getKey() + "_" + file;
                Map<Integer, List<String>> checkedFile = getFileWhereId(issueId, fileId);
                // An existing id is skipped, so repeating a call adds no second row for the same
                // file.
                if (checkedFile.size() > 0) {
                    continue;
                }

                ContentValues values = new ContentValues();
                values.put("id", fileId);
                values.put("page_position", entry.getKey());
                values.put("name", file);

                // result is tested first, so after one failed insert no later insert runs and the
                // method returns false.
                boolean addResult = result && db.insert("file", null, values) > 0;
                result = addResult;
            }
        }

        db.close();
        dbHelper.close();

        if (DEBUG) System.currentTimeMillis();
        return result;
    }

    @Override
    public boolean deleteFiles(Object issueId, Map<Integer, List<String>> files) {
        if (DEBUG) System.currentTimeMillis();

        Long issueID = (Long) issueId;
        DownloadedExtrasDBHelper dbHelper = new DownloadedExtrasDBHelper(context, issueID);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // first delete folders and after files in db
        deleteFiles(issueId, files.keySet());

        // The disk cleanup above covers whole pages from files.keySet(), not only the listed
        // names, and must come before these deletes because it finds names through rows still
        // present.
        boolean result = true;
        for (Map.Entry<Integer, List<String>> entry : files.entrySet()) {
            for (String file : entry.getValue()) {
                String fileId = entry.getKey() + "_" + file;

                // A row that does not exist counts as a failure, but the remaining rows are still
                // deleted.
                boolean addResult = db.delete("file", WHERE_FILE_ID_CLAUSE, new String[]{fileId}) > 0 && result;
                result = addResult;
            }
        }

        db.close();
        dbHelper.close();

        if (DEBUG) System.currentTimeMillis();

        // False when any listed id matched no row.
        return result;
    }


    /**
     * Removes from the extras directory each file or folder recorded on the given pages, except
     * names also recorded on other pages; it only reads the database, leaving row removal to the
     * caller.
     */
    private void deleteFiles(Object issueId, Set<Integer> pages) {
        if (DEBUG) System.currentTimeMillis();

        Long issueID = (Long) issueId;
        DownloadedExtrasDBHelper dbHelper = new DownloadedExtrasDBHelper(context, issueID);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        List<String> files = new ArrayList<>();

        // prepare ( 1, 2, 3,...y )
        StringBuilder sb = new StringBuilder();
        sb.append("( ");
        // The set is copied to a list to index it; pages {2, 7} build "( 2, 7 )", used for both
        // query slots.
        List<Integer> pageList = new ArrayList<>(pages);
        for (int i = 0; i < pageList.size(); i++) {
            sb.append(pageList.get(i));
            if (i < pageList.size() - 1) {
                sb.append(", ");
            } else {
                sb.append(" )");
            }
        }

        try {
            Cursor c = db.rawQuery(String.format(GET_FILES_TO_DELETE, sb.toString(), sb.toString()), null);
            if (c.moveToFirst()) {
                do {
                    try {
                        String filePath = c.getString(c.getColumnIndex("name"));
                        files.add(filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        db.close();
        dbHelper.close();

        if (DEBUG) {
            System.currentTimeMillis();
        }

        // Names are resolved under the issue's extras directory; a missing entry is skipped, a
        // plain file is deleted directly and anything else goes through VPUtilities.deleteFolder.
        File extrasDir = VPApplication.getInstance().getFileManager().getIssueExtrasDir(issueId);
        for (String filePath : files) {
            File file = new File(extrasDir, filePath);
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                } else {
                    VPUtilities.deleteFolder(file);
                }
            }
        }
    }

}
