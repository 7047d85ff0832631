/*
 * Contract for reacting to the outcome of an issue download, given a Context.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;

import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;

public interface IIssueDownloadResultController {

	public void onIssueDownloadResult(Context context, IssueDownloadResult downloadResult);
	
}
