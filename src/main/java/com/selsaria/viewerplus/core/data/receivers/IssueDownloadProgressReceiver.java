/*
 * Relays an issue's download progress within the process. sendBroadcast packs an int progress with
 * app id, issue id and preview flag, and onReceive hands them to onIssueDownloadProgress in the
 * same order as the sender's parameters.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class IssueDownloadProgressReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PREVIEW = "preview";
    public static final String UPDATE_PROGRESS_NOTIFICATIONS = "com.selsaria.viewerplus.DownloadManager.progress";

    public abstract void onIssueDownloadProgress(int progress, String appId, Long issueId, boolean preview);

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        IntentFilter filter = new IntentFilter(UPDATE_PROGRESS_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /**
     * Unlike the pause, result and started senders, this one posts through the manager of the
     * context it is given. The progress value is forwarded as given, with no range check here.
     */
    public static void sendBroadcast(Context context, int progress, String appId, Long issueId, boolean preview) {
        Intent intent = new Intent(UPDATE_PROGRESS_NOTIFICATIONS);
        intent.putExtra(EXTRA_PROGRESS, progress);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        intent.putExtra(EXTRA_PREVIEW, preview);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A missing key reads as the Bundle default, 0 or false, though the sender always sets all
        // four.
        int progress = bundle.getInt(EXTRA_PROGRESS);
        String appId = bundle.getString(EXTRA_APP_ID);
        long issueId = bundle.getLong(EXTRA_ISSUE_ID);
        boolean preview = bundle.getBoolean(EXTRA_PREVIEW);
        onIssueDownloadProgress(progress, appId, issueId, preview);
    }
}
