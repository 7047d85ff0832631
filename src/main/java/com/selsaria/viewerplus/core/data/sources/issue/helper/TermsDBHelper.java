/*
 * Points an SQLiteOpenHelper at the per-issue terms database and names the tables that link terms
 * to articles, page regions and extra contents. Instances come only from getHelper, because the
 * constructor is private. Each call builds a new helper, so callers hold and close their own
 * instance. The helper keeps the issue id it was built for and, like the other helpers here,
 * creates and upgrades nothing.
 */
package com.selsaria.viewerplus.core.data.sources.issue.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.viewerplus.core.VPApplication;

public class TermsDBHelper extends SQLiteOpenHelper {

	//---------------------------------------------------------------------------------------
	//                                     Issue ID
	//---------------------------------------------------------------------------------------

	private long issueId;

	//---------------------------------------------------------------------------------------
	//                                   Construction
	//---------------------------------------------------------------------------------------

	public static synchronized TermsDBHelper getHelper(Context context, Long issueId) {
		// synchronized guards only this construction. No instance is cached, so two callers asking
		// for the same issue get two separate helpers on the same file.
		return new TermsDBHelper(context, issueId);
	}

	private TermsDBHelper(Context context, Long issueId) {
		super(context, VPApplication.getInstance().getFileManager().getIssueTermsDatabase(issueId).getAbsolutePath(), null, 1);
		// Unboxing into the long field throws NullPointerException when issueId is null.
		this.issueId = issueId;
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

	//---------------------------------------------------------------------------------------
	//                                    Accesseurs
	//---------------------------------------------------------------------------------------	

	public Long getIssueId() {
		// Autoboxes the stored long, so the result is never null.
		return issueId;
	}

	

	// Table.
	public static class TableArticleTerm {
		public static final String TABLE_NAME = "article_term";
		public static final String CN_TERM_ID = "term_id";
		public static final String CN_ARTICLE_ID = "article_id";
		public static final String CN_SCORE = "score";
	}

	public static class TablePageTerm {
		/**
		 * PageTermWrapper reads x, y, width and height as Float values under these same keys.
		 */
		public static final String TABLE_NAME = "page_term";
		public static final String CN_TERM_ID = "term_id";
		public static final String CN_PAGE_ID = "page_id";
		public static final String CN_X = "x";
		public static final String CN_Y = "y";
		public static final String CN_WIDTH = "width";
		public static final String CN_HEIGHT = "height";
	}

	public static class TableContentTerm {
		public static final String TABLE_NAME = "content_term";
		public static final String CN_TERM_ID = "term_id";
		public static final String CN_EXTRA_CONTENT_ID = "extra_content_id";
	}

	public static class TableTerm {
		public static final String TABLE_NAME = "term";
		public static final String CN_ID = "id";
		public static final String CN_NAME = "name";
		public static final String CN_TYPE = "type";
	}

}
