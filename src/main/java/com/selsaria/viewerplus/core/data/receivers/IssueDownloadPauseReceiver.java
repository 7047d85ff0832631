/*
 * Signals in-process that an issue download was paused. The static sender packs app id, issue id
 * and a preview flag, and onReceive unpacks them for the subclass's onIssueDownloadPaused. The
 * flag passes through unchanged, so preview pauses and full-download pauses share this one action
 * and differ only by it.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;

public abstract class IssueDownloadPauseReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PREVIEW = "preview";
    public static final String DOWNLOAD_PAUSE_NOTIFICATIONS = "com.selsaria.viewerplus.DownloadManager.pause";

    public abstract void onIssueDownloadPaused(String appId, Long issueId, boolean preview);

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        IntentFilter filter = new IntentFilter(DOWNLOAD_PAUSE_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /**
     * The context argument is not used; LocalBroadcastManager is obtained from
     * VPApplication.staticContext.
     */
    public static void sendBroadcast(Context context, String appId, Long issueId, boolean preview) {
        Intent intent = new Intent(DOWNLOAD_PAUSE_NOTIFICATIONS);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        intent.putExtra(EXTRA_PREVIEW, preview);
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String appId = bundle.getString(EXTRA_APP_ID);
        // Read as a primitive long and boxed again for the handler call, so the handler never gets
        // a null id.
        long issueId = bundle.getLong(EXTRA_ISSUE_ID);
        boolean preview = bundle.getBoolean(EXTRA_PREVIEW);
        onIssueDownloadPaused(appId, issueId, preview);
    }
}
