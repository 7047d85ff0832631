/*
 * Broadcasts within the process whether a page holds audio notes. sendBroadcast packs a boolean
 * status and a page id into a local broadcast on the caller's context. Each registered subclass
 * then receives them through onReceive as onNoteAudioPageStatusChanged(pageId, status).
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class NoteAudioPageStatusReceiver extends VPBroadcastReceiver {

    public static final String NOTE_AUDIO_PAGE_STATUS_NOTIFICATION = "com.selsaria.viewerplus.viewer.noteAudioPageStatus";

    public static final String EXTRA_NOTE_AUDIO_NEW_STATUS = "extraAudioNewStatus";
    public static final String EXTRA_PAGE_ID = "extraPageId";

    public void registerReceiver(Context context) {
        // super sets the registered flag that unregisterReceiver checks before it actually
        // detaches this receiver from the manager.
        super.registerReceiver(context);

        IntentFilter intentFilter = new IntentFilter(NOTE_AUDIO_PAGE_STATUS_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    public static void sendBroadcast(Context context, boolean containsAudioNotes, long pageId) {
        Intent i = new Intent(NOTE_AUDIO_PAGE_STATUS_NOTIFICATION);
        i.putExtra(EXTRA_NOTE_AUDIO_NEW_STATUS, containsAudioNotes);
        i.putExtra(EXTRA_PAGE_ID, pageId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // The argument order is swapped relative to sendBroadcast: page id comes first, then
        // status. If a key is missing, Bundle falls back to 0 and false.
        onNoteAudioPageStatusChanged(extras.getLong(EXTRA_PAGE_ID), extras.getBoolean(EXTRA_NOTE_AUDIO_NEW_STATUS));
    }

    public abstract void onNoteAudioPageStatusChanged(long pageId, boolean status);
}
