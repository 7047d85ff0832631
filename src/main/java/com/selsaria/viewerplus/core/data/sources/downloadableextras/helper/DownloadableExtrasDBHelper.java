/*
 * Points an SQLiteOpenHelper at the per-issue downloadable-extras database file and names its file
 * and page tables and columns. onCreate and onUpgrade do nothing, so the tables must already be in
 * the file.
 */
package com.selsaria.viewerplus.core.data.sources.downloadableextras.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.viewerplus.core.VPApplication;

public class DownloadableExtrasDBHelper extends SQLiteOpenHelper {

	// Constructor
	public DownloadableExtrasDBHelper(Context context, Long issueId) {
		// Passing an absolute path as the name makes SQLiteOpenHelper use that file rather than
		// one in the app's database folder. The file is opened lazily, on the first
		// getReadableDatabase or getWritableDatabase call.
		super(context, VPApplication.getInstance().getFileManager().getDownloadableExtrasDatabase(issueId).getAbsolutePath(), null, 1);
	}

	@Override
	public void close() {
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
						  int newVersion) {

	}

	public static class TableFile{
		public static final String TABLE_NAME = "file";
		public static final String CN_NAME = "name";
		public static final String CN_PAGE_POSITION = "page_position";
	}
	public static class TablePage {

		public static final String TABLE_NAME = "page";
		public static final String CN_PAGE_POSITION = "position";
		public static final String CN_DIMENSION = "dimension";
	}
}
