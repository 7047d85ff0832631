/*
 * Reports the outcome of an issue download in-process. The static sender puts an
 * IssueDownloadResult as a Serializable extra along with app id, issue id and preview flag.
 * onReceive casts the result back and calls onIssueDownloadResult.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;

public abstract class IssueDownloadResultReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PREVIEW = "preview";
    public static final String DOWNLOAD_RESULT_NOTIFICATIONS = "com.selsaria.viewerplus.DownloadManager.downloadcomplete";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        IntentFilter filter = new IntentFilter(DOWNLOAD_RESULT_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public abstract void onIssueDownloadResult(String appId, Long issueId, IssueDownloadResult res, boolean preview);

    public static void sendBroadcast(Context context, String appId, Long issueId, IssueDownloadResult res, boolean preview) {
        Intent intent = new Intent(DOWNLOAD_RESULT_NOTIFICATIONS);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        intent.putExtra(EXTRA_PREVIEW, preview);
        // The enum goes in through the Serializable overload, so it has to be read with
        // getSerializable and cast, as onReceive does.
        intent.putExtra(EXTRA_RESULT, res);
        // The context argument is not used; the intent goes through the manager of
        // VPApplication.staticContext.
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String appId = bundle.getString(EXTRA_APP_ID);
        long issueId = bundle.getLong(EXTRA_ISSUE_ID);
        // The cast holds because only this class's sender puts this key under this action.
        IssueDownloadResult res = (IssueDownloadResult) bundle.getSerializable(EXTRA_RESULT);
        boolean preview = bundle.getBoolean(EXTRA_PREVIEW);
        onIssueDownloadResult(appId, issueId, res, preview);
    }
}
