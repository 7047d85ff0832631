/*
 * Points an SQLiteOpenHelper at one issue's descriptor database and holds the table and column
 * names used to query it. The file path comes from the file manager for the given issue id.
 * onCreate and onUpgrade are empty, so tables are never created or changed here and must already
 * be in the file. The nested classes are plain name constants. Several page, area, page_set and
 * extra_content columns match the map keys that the wrapper classes read.
 */
package com.selsaria.viewerplus.core.data.sources.issue.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.viewerplus.core.VPApplication;

public class IssueDBHelper extends SQLiteOpenHelper {

	public IssueDBHelper(Context context, Long issueId) {
		// Version 1 is passed, so while no higher version is given onUpgrade is never triggered.
		// The file is opened lazily, by the first getReadableDatabase or getWritableDatabase call.
		super(context, VPApplication.getInstance().getFileManager().getIssueDescriptorDatabase(issueId).getAbsolutePath(), null, 1);
	}

	@Override
	public void close() {
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

	}
	
	// Table in an issue descriptor :
	// area
	public static class TableArea {
		/**
		 * Holds both the x, y, width and height of an area and the x_norm and y_norm values.
		 * AreaWrapper scales the first four by the page size divided by these norms.
		 */
		public static final String TABLE_NAME = "area";
		public static final String CN_AREA_ID = "area_id";
		public static final String CN_PAGE_ID = "page_id";
		public static final String CN_TYPE = "type";
		public static final String CN_X = "x";
		public static final String CN_Y = "y";
		public static final String CN_WIDTH = "width";
		public static final String CN_HEIGHT = "height";
		public static final String CN_X_NORM = "x_norm";
		public static final String CN_Y_NORM = "y_norm";
	}

	// article
	public static class TableArticle {
		/**
		 * There is no first_page column here, though ArticleWrapper.getFirstPage reads that key
		 * and throws when the map lacks it.
		 */
		public static final String TABLE_NAME = "article";
		public static final String CN_ID = "id";
		public static final String CN_ISSUE_ID = "issue_id";
		public static final String CN_SECTION_ID = "section_id";
		public static final String CN_TITLE = "title";
		public static final String CN_TEASER = "teaser";
		public static final String CN_AUTHOR = "author";
		public static final String CN_TYPE = "type";
		public static final String CN_SUMMARY = "summary";
	}

	// article_page
	public static class TableArticlePage {
		public static final String TABLE_NAME = "article_page";
		public static final String CN_ARTICLE_ID = "article_id";
		public static final String CN_PAGE_ID = "page_id";
	}

	// extra_content
	public static class TableExtraContent {
		/**
		 * The type, title, caption, embedded, view_mode and definition columns are the keys
		 * ExtraWrapper reads. ExtraWrapper turns a missing or null anchor_position into 0.
		 */
		public static final String TABLE_NAME = "extra_content";
		public static final String CN_PAGE_ID = "page_id";
		public static final String CN_AREA_ID = "area_id";
		public static final String CN_TYPE = "type";
		public static final String CN_TITLE = "title";
		public static final String CN_CAPTION = "caption";
		public static final String CN_EMBEDDED = "embedded";
		public static final String CN_VIEW_MODE = "view_mode";
		public static final String CN_DEFINITION = "definition";
		public static final String CN_GROUP_ID = "group_id";
		public static final String CN_RESTRICTED = "restricted";
		public static final String CN_ICON = "icon";
		public static final String CN_ANCHOR_POSITION = "anchor_position";
	}

	// page
	public static class TablePage {
		public static final String TABLE_NAME = "page";
		public static final String CN_ID = "id";
		public static final String CN_ISSUE_ID = "issue_id";
		public static final String CN_POSITION = "position";
		public static final String CN_LABEL = "label";
		public static final String CN_RASTER = "raster";
		public static final String CN_WIDTH = "width";
		public static final String CN_HEIGHT = "height";
		public static final String CN_PREVIEW = "preview";
	}
	
	// page_set
	public static class TablePageSet {
		public static final String TABLE_NAME = "page_set";
		public static final String CN_ID = "id";
		public static final String CN_FIRST_PAGE_POSITION = "first_page_position";
		public static final String CN_LAST_PAGE_POSITION = "last_page_position";
	}
	
	// section
	public static class TableSection {
		/**
		 * The name column differs from section_title, the key that SectionWrapper reads for a
		 * section's title.
		 */
		public static final String TABLE_NAME = "section";
		public static final String CN_ID = "id";
		public static final String CN_ISSUE_ID = "issue_id";
		public static final String CN_NAME = "name";
		public static final String CN_POSITION = "position";
	}
}
