package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;

/**
 * Class which represents a text overlay request broadcast receiver to be used within a VP activity
 */
public abstract class TextOverlayRequestReceiver extends VPBroadcastReceiver {

    /**
     * Action string shared by sender and receivers; both sides must use this exact value.
     */
    public static final String TEXT_OVERLAY_NOTIFICATIONS = "com.selsaria.viewerplus.viewer.textoverlay";

    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_NOTE_CONTENT_TYPE = "contentType";
    public static final String EXTRA_TEXT_OVERLAY_ID = "textOverlayId";
    public static final String EXTRA_WIDTH = "textOverlayWidth";
    public static final String EXTRA_HEIGHT = "textOverlayHeight";

    /**
     * Register broadcast receiver to be notified when the text overlay view request is dispatched
     *
     * @param context context in which the broadcast receiver is to be used
     */
    public void registerReceiver(Context context) {

        // Must run so the registered flag is set; otherwise unregisterReceiver skips the real
        // unregistration.
        super.registerReceiver(context);

        IntentFilter intentFilter = new IntentFilter(TEXT_OVERLAY_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    /**
     * Send broadcast information to any interested party within the calling context
     * @param context context in which the broadcast receiver is to be used
     */
    public static void sendBroadcast(Context context, long issueId, long pageId, int overlayId, NoteContentType contentType, float width, float height) {
        Intent i = new Intent(TEXT_OVERLAY_NOTIFICATIONS);
        i.putExtra(EXTRA_ISSUE_ID, issueId);
        i.putExtra(EXTRA_PAGE_ID, pageId);
        i.putExtra(EXTRA_TEXT_OVERLAY_ID, overlayId);
        // The content type is attached but onReceive never reads it, so listeners do not receive
        // it.
        i.putExtra(EXTRA_NOTE_CONTENT_TYPE, contentType);
        // Width and height are float extras and must be read back with getFloat to keep their
        // values.
        i.putExtra(EXTRA_WIDTH, width);
        i.putExtra(EXTRA_HEIGHT, height);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Missing extras read as 0 for the ids and 0.0 for the size.
        onTextOverlayRequested(extras.getLong(EXTRA_ISSUE_ID), extras.getLong(EXTRA_PAGE_ID),
                extras.getInt(EXTRA_TEXT_OVERLAY_ID), extras.getFloat(EXTRA_WIDTH), extras.getFloat(EXTRA_HEIGHT));
    }

    /**
     * Abstract method to be implemented in any class willing to register to the text overlay view request notifications.
     */
    public abstract void onTextOverlayRequested(long issueId, long pageId, int overlayId, float width, float height);
}
