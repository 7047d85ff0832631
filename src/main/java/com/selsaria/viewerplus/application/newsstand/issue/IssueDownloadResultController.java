/*
 * Turns the outcome of an issue download into a short toast that tells the user what happened.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.utils.VPToastUtils;

public class IssueDownloadResultController implements IIssueDownloadResultController{
	@Override
	public void onIssueDownloadResult(Context context, IssueDownloadResult downloadResult) {
		// equals is called on downloadResult, so it must be non-null. Any result other than these
		// four shows no toast.
		if(downloadResult.equals(IssueDownloadResult.FAILED)) {
			VPToastUtils.showToast(R.string.download_issue_failed_msg);
		} else if(downloadResult.equals(IssueDownloadResult.INTERRUPTED)) {
			VPToastUtils.showToast(R.string.download_issue_interrupted_msg);
		} else if(downloadResult.equals(IssueDownloadResult.ALREADY_RUNNING)) {
			VPToastUtils.showToast(R.string.downloading);
		} else if(downloadResult.equals(IssueDownloadResult.FULL_QUEUE)) {
			VPToastUtils.showToast(R.string.download_multiple);
		}
	}
}
