/*
 * Signals in-process that an issue has become readable. The static sender packs app id, issue id
 * and a preview flag, and onReceive unpacks them for the subclass's onIssueReadable through
 * LocalBroadcastManager.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;

public abstract class IssueReadableReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_ISSUE_ID = "issue_id";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_PREVIEW = "preview";
    public static final String ISSUE_READABLE_NOTIFICATIONS = "com.selsaria.viewerplus.DownloadManager.issueReadable";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        IntentFilter filter = new IntentFilter(ISSUE_READABLE_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public abstract void onIssueReadable(String appId, Long issueId, boolean preview);

    /**
     * Takes no Context: the intent always goes through the manager of VPApplication.staticContext,
     * so callers supply only the ids and the flag.
     */
    public static void sendBroadcast(String appId, Long issueId, boolean preview) {
        Intent _intent = new Intent(ISSUE_READABLE_NOTIFICATIONS);
        _intent.putExtra(EXTRA_APP_ID, appId);
        _intent.putExtra(EXTRA_ISSUE_ID, issueId);
        _intent.putExtra(EXTRA_PREVIEW, preview);
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(_intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle _bundle = intent.getExtras();
        String appId = _bundle.getString(EXTRA_APP_ID);
        // Read as a primitive long, so the handler receives a non-null Long.
        long issueId = _bundle.getLong(EXTRA_ISSUE_ID);
        boolean preview = _bundle.getBoolean(EXTRA_PREVIEW);
        onIssueReadable(appId, issueId, preview);
    }
}
