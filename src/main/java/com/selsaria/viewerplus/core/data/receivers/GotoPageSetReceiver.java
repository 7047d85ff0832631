/*
 * Sends and receives in-process requests to move to a page set of an issue through
 * LocalBroadcastManager. The static sender packs app id, issue id and page-set id, and onReceive
 * unpacks them for the subclass's onGotoPageSet.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class GotoPageSetReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PAGE_SET_ID = "pageSetId";

    /**
     * The third argument holds the value stored under EXTRA_PAGE_SET_ID; the sender's pageId
     * parameter is written to that key.
     */
    public abstract void onGotoPageSet(String appId, Long issueId, Long pageId);

    private static final String GOTO_PAGE_SET_NOTIFICATIONS = "com.selsaria.viewerplus.issue.gotopageset";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        IntentFilter filter = new IntentFilter(GOTO_PAGE_SET_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public static void sendBroadcast(Context context, String appId, Long issueId, Long pageId) {
        Intent intent = new Intent(GOTO_PAGE_SET_NOTIFICATIONS);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        intent.putExtra(EXTRA_PAGE_SET_ID, pageId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String appId = bundle.getString(EXTRA_APP_ID);
        long issueId = bundle.getLong(EXTRA_ISSUE_ID);
        // Read back as a primitive long, so the handler gets a non-null Long for both ids.
        long pageSetId = bundle.getLong(EXTRA_PAGE_SET_ID);
        onGotoPageSet(appId, issueId, pageSetId);
    }
}
