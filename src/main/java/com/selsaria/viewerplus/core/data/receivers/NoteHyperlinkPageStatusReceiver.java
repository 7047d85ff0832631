/*
 * Broadcasts within the process a page's hyperlink-note status. sendBroadcast stores the boolean
 * argument and the page id in a local broadcast on the given context. onReceive reads them back
 * and calls onNoteHyperlinkPageStatusChanged on each registered subclass. The page-id key string
 * equals the one in the other page-status receivers; the distinct action string keeps the
 * broadcasts apart.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class NoteHyperlinkPageStatusReceiver extends VPBroadcastReceiver{

    public static final String NOTE_HYPERLINK_PAGE_STATUS_NOTIFICATION = "com.selsaria.viewerplus.viewer.noteHyperlinkPageStatus";

    public static final String EXTRA_NOTE_HYPERLINK_NEW_STATUS = "extraNoteHyperlinkNewStatus";
    public static final String EXTRA_PAGE_ID = "extraPageId";

    public void registerReceiver(Context context) {
        // This must run so the base class's flag lets unregisterReceiver undo the manager
        // registration below.
        super.registerReceiver(context);

        IntentFilter intentFilter = new IntentFilter(NOTE_HYPERLINK_PAGE_STATUS_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    public static void sendBroadcast(Context context, boolean containsAudioNotes, long pageId) {
        Intent i = new Intent(NOTE_HYPERLINK_PAGE_STATUS_NOTIFICATION);
        i.putExtra(EXTRA_NOTE_HYPERLINK_NEW_STATUS, containsAudioNotes);
        i.putExtra(EXTRA_PAGE_ID, pageId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // The page id is passed first and the status second, the reverse of sendBroadcast's
        // parameter order.
        onNoteHyperlinkPageStatusChanged(extras.getLong(EXTRA_PAGE_ID), extras.getBoolean(EXTRA_NOTE_HYPERLINK_NEW_STATUS));
    }

    public abstract void onNoteHyperlinkPageStatusChanged(long pageId, boolean status);
}
