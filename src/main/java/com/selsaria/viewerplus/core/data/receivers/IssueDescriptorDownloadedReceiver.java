/*
 * Announces in-process that an issue descriptor has finished downloading. The static sender
 * carries only the issue id through LocalBroadcastManager, and onReceive hands it to the
 * subclass's onIssueDescriptorDownloaded.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;

public abstract class IssueDescriptorDownloadedReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String DOWNLOAD_RESULT_NOTIFICATIONS = "com.selsaria.viewerplus.CatalogManager.downloadDescriptor";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        IntentFilter filter = new IntentFilter(DOWNLOAD_RESULT_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public abstract void onIssueDescriptorDownloaded(Long issueId);

    /**
     * The context argument is not used; the intent is posted through the manager obtained from
     * VPApplication.staticContext.
     */
    public static void sendBroadcast(Context context, Long issueId) {
        Intent intent = new Intent(DOWNLOAD_RESULT_NOTIFICATIONS);
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // getLong yields a primitive, so the handler's Long argument is never null.
        long issueId = bundle.getLong(EXTRA_ISSUE_ID);
        onIssueDescriptorDownloaded(issueId);
    }
}
