/*
 * Shows a link extra in the shared WebView activity and reports to the tracker while it is on
 * screen. The issue, page and area ids from the launching intent select the extra in the current
 * issue. A START view event is sent on each resume and an END event on each pause.
 */
package com.selsaria.viewerplus.ui.extras.link;

import android.content.Intent;
import android.os.Bundle;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;

public class VPExtraLinkActivity extends VPWebViewActivity {

	private IExtra mExtra;
	public static final String EXTRA_ISSUE_ID = "issueId";
	public static final String EXTRA_PAGE_ID = "pageId";
	public static final String EXTRA_AREA_ID = "areaId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Missing ids default to -1, and the issue lookup may then return no extra.
		long issueId = intent.getLongExtra(EXTRA_ISSUE_ID, -1L);
		long pageId = intent.getLongExtra(EXTRA_PAGE_ID, -1L);
		long areaId = intent.getLongExtra(EXTRA_AREA_ID, -1L);

		mExtra = VPApplication.getInstance().getIssueManager().getIssue().getExtraForPageIdAndAreaId(
				issueId, 
				pageId, 
				areaId
				);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// When no extra matched, tracking is skipped and the page still shows.
		if (mExtra != null) {
			ICatalogItem catalogItem = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem();
			VPApplication.getInstance().getVPTracker2().trackExtraContentView(catalogItem, mExtra, VPTrackerInterface2.EventState.START);
		}
	}
	
	@Override
	public void onPause() {
		// The END event is sent before super.onPause, so it pairs with the START from onResume.
		if (mExtra != null) {
			ICatalogItem catalogItem = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem();
			VPApplication.getInstance().getVPTracker2().trackExtraContentView(catalogItem, mExtra, VPTrackerInterface2.EventState.END);
		}
		super.onPause();
	}
}
