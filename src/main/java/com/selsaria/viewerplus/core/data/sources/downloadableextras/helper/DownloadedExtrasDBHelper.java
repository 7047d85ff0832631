/*
 * Points an SQLiteOpenHelper at a per-issue database of downloaded extras and makes sure its file
 * table exists. onCreate creates the table on first open, and onUpgrade runs the same statement,
 * so the layout always comes from the TableFile constants.
 */
package com.selsaria.viewerplus.core.data.sources.downloadableextras.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.viewerplus.core.VPApplication;

public class DownloadedExtrasDBHelper extends SQLiteOpenHelper {

	public DownloadedExtrasDBHelper(Context context, Long issueId) {
		super(context, VPApplication.getInstance().getFileManager().getDownloadedExtrasDatabase(issueId).getAbsolutePath(), null, DB_VERSION);
	}

	//---------------------------------------------------------------------------------------
	//                                   Constants
	//---------------------------------------------------------------------------------------

	private static final int DB_VERSION = 1;

	/**
	 * IF NOT EXISTS lets onUpgrade rerun this statement without failing on a table that is already
	 * there. An existing table keeps its old columns.
	 */
	private static final String CREATE_TABLE_FILE = "CREATE TABLE IF NOT EXISTS " + TableFile.TABLE_NAME
			+ "(" + TableFile.CN_ID + " VARCHAR(255)" + " PRIMARY KEY NOT NULL,"
			+ TableFile.CN_NAME + " VARCHAR(255)" + " NOT NULL,"
			+ TableFile.CN_PAGE_POSITION + " INTEGER" + " NOT NULL"
			+ ");";

	@Override
	public void close() {
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		//file
		database.execSQL(CREATE_TABLE_FILE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
						  int newVersion) {
		onCreate(database);
	}

	public static class TableFile {
		public static final String TABLE_NAME = "file";
		public static final String CN_ID = "id";
		public static final String CN_NAME = "name";
		public static final String CN_PAGE_POSITION = "page_position";
	}
}
