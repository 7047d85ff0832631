/*
 * Broadcasts and receives in-process requests to move to a page of an issue, through
 * LocalBroadcastManager. The static senders build an intent with app id, issue id, page id,
 * position and a boolean flag. A registered subclass gets the decoded values in onGotoPage, with
 * the flag handed through unchanged.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class GotoPageReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PAGE_POSITION = "position";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_SELF_GENERATED = "selfGenerated";

    public abstract void onGotoPage(String appId, Long issueId, Long pageId, int position, boolean selfGenerated);

    /**
     * Private, so code outside this class reaches this action only through the static senders and
     * registerReceiver.
     */
    private static final String GOTO_PAGE_NOTIFICATIONS = "com.selsaria.viewerplus.issue.gotopage";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        IntentFilter filter = new IntentFilter(GOTO_PAGE_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /**
     * Same intent as the six-argument sender with selfGenerated fixed to false.
     */
    public static void sendBroadcast(Context context, String appId, Long issueId, Long pageId, int position) {
        Intent intent = new Intent(GOTO_PAGE_NOTIFICATIONS);
        intent.putExtra(EXTRA_PAGE_POSITION, position);
        intent.putExtra(EXTRA_APP_ID, appId);
        // A boxed Long goes in through the Serializable overload and is read back below with
        // getLong.
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        intent.putExtra(EXTRA_PAGE_ID, pageId);
        intent.putExtra(EXTRA_SELF_GENERATED, false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendBroadcast(Context context, String appId, Long issueId, Long pageId, int position, boolean selfGenerated) {
        Intent intent = new Intent(GOTO_PAGE_NOTIFICATIONS);
        intent.putExtra(EXTRA_PAGE_POSITION, position);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        intent.putExtra(EXTRA_PAGE_ID, pageId);
        intent.putExtra(EXTRA_SELF_GENERATED, selfGenerated);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        int position = bundle.getInt(EXTRA_PAGE_POSITION);
        String appId = bundle.getString(EXTRA_APP_ID);
        // Both ids are read as primitive longs, so the handler's Long parameters are autoboxed and
        // never null.
        long issueId = bundle.getLong(EXTRA_ISSUE_ID);
        long pageId = bundle.getLong(EXTRA_PAGE_ID);
        boolean selfGenerated = bundle.getBoolean(EXTRA_SELF_GENERATED);
        onGotoPage(appId, issueId, pageId, position, selfGenerated);
    }
}
