package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;

/**
 * Class which represents a punctual note edit request broadcast receiver to be used within a VP activity
 */
public abstract class PunctualNoteEditRequestReceiver extends VPBroadcastReceiver {

    /**
     * Action string shared by sender and receivers; both sides must use this exact value.
     */
    public static final String EDIT_PUNCTUAL_NOTE_NOTIFICATIONS = "com.selsaria.viewerplus.viewer.editPunctuanNote";

    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_NOTE_CONTENT_TYPE = "contentType";
    public static final String EXTRA_NOTE_ID = "noteId";

    /**
     * Register broadcast receiver to be notified when the punctual note edit request is dispatched
     *
     * @param context context in which the broadcast receiver is to be used
     */
    public void registerReceiver(Context context) {

        // Must run so the registered flag is set; otherwise unregisterReceiver skips the real
        // unregistration.
        super.registerReceiver(context);

        IntentFilter intentFilter = new IntentFilter(EDIT_PUNCTUAL_NOTE_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    /**
     * Send broadcast information to any interested party within the calling context
     * @param context context in which the broadcast receiver is to be used
     * @param issueId issue to which the note that needs to be edited belongs to
     * @param pageId page to which the note that needs to be edited belongs to
     * @param noteId note id for the request
     * @param noteContentType page note type
     */
    public static void sendBroadcast(Context context, long issueId, long pageId, int noteId, NoteContentType noteContentType) {
        Intent i = new Intent(EDIT_PUNCTUAL_NOTE_NOTIFICATIONS);
        i.putExtra(EXTRA_ISSUE_ID, issueId);
        i.putExtra(EXTRA_PAGE_ID, pageId);
        // The note id is put as an int and must be read back with getInt, not getLong.
        i.putExtra(EXTRA_NOTE_ID, noteId);
        // The content type is attached but onReceive never reads it, so listeners do not receive
        // it.
        i.putExtra(EXTRA_NOTE_CONTENT_TYPE, noteContentType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Extras are read by key; a missing issue or page id reads as 0 and a missing note id as
        // 0.
        Bundle extras = intent.getExtras();
        onPunctualNoteEditRequested(extras.getLong(EXTRA_ISSUE_ID), extras.getLong(EXTRA_PAGE_ID),
                extras.getInt(EXTRA_NOTE_ID));
    }

    /**
     * Abstract method to be implemented in any class willing to register to the note edit request notifications.
     */
    public abstract void onPunctualNoteEditRequested(long issueId, long pageId, int noteId);
}
