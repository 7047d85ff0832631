package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Class which represents a link page activation broadcast receiver to be used within a VP activity
 */
public abstract class StartLinkPageReceiver extends VPBroadcastReceiver {

    /**
     * Action string shared by sender and receivers; both sides must use this exact value.
     */
    public static final String START_LINK_PAGE_NOTIFICATIONS = "com.selsaria.viewerplus.issue.startlinkpage";

    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_PAGE_POSITION = "position";

    /**
     * Register broadcast receiver to be notified when a link page start is requested
     * @param context context in which the broadcast receiver is to be used
     */
    public void registerReceiver(Context context) {

        // Must run so the registered flag is set; otherwise unregisterReceiver skips the real
        // unregistration.
        super.registerReceiver(context);

        IntentFilter intentFilter = new IntentFilter(START_LINK_PAGE_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    /**
     * Send broadcast information to any interested party within the calling context
     * @param context context in which the broadcast receiver is to be used
     * @param appId application identifier
     * @param issueId identifier of the issue from which a link needs to be activated
     * @param pageId identifier of the page on which the link belongs to
     * @param linkPosition position of the link
     */
    public static void sendBroadcast(Context context, String appId, Long issueId, Long pageId, int linkPosition) {
        Intent i = new Intent(START_LINK_PAGE_NOTIFICATIONS);
        i.putExtra(EXTRA_PAGE_POSITION, linkPosition);
        i.putExtra(EXTRA_APP_ID, appId);
        // Boxed Long ids are stored as long extras, so a null issueId or pageId fails when unboxed
        // here.
        i.putExtra(EXTRA_ISSUE_ID, issueId);
        i.putExtra(EXTRA_PAGE_ID, pageId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // The link position is stored under the page position key and read back as an int.
        int position = extras.getInt(EXTRA_PAGE_POSITION);
        // getLong returns 0 for a missing id, and the result is then boxed into the Long
        // parameters.
        onStartLinkPage(extras.getString(EXTRA_APP_ID), extras.getLong(EXTRA_ISSUE_ID), extras.getLong(EXTRA_PAGE_ID), position);
    }

    /**
     * Abstract method to be implemented in any class willing to register to the link page notifications.
     */
    public abstract void onStartLinkPage(String appId, Long issueId, Long pageId, int linkPosition);
}
