/*
 * Carries progress and status updates for ranges of extra pages of an issue between parts of the
 * same process, through LocalBroadcastManager. One action string serves two kinds of message. One
 * static sender puts a status ordinal and the other puts an integer progress. onReceive tells them
 * apart by which key is present and calls the matching abstract handler, so a subclass implements
 * both handlers and must call registerReceiver before it gets either.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class ExtraPagesDownloadStatusReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_APP_ID = "extraAppId";
    public static final String EXTRA_PAGES_DOWNLOAD_NEW_STATUS = "pagesDownloadNewStatus";
    public static final String EXTRA_START_PAGE_POSITION = "extraStartPagePosition";
    public static final String EXTRA_END_PAGE_POSITION = "extraEndPagePosition";
    public static final String EXTRA_ISSUE_ID = "extraIssueId";
    public static final String EXTRA_DOWNLOAD_PROGRESS = "extraDownloadProgress";


    /**
     * Each constant travels as its ordinal and is rebuilt with values(), so the order of these
     * constants is what the int on the intent means; the sender and onReceive below use the same
     * enum.
     */
    public enum STATE {
        DOWNLOADED, DELETED, DOWNLOAD_ABORTED, DOWNLOAD_ERROR, CONNECTION_UNAVAILABLE
    }

    public abstract void onExtraPagesDownloadStatusChanged(String appId, long issueId, int startPagePosition, int endPagePosition, STATE newStatus);

    public abstract void onExtraPagesDownloadProgressChanged(String appId, long issueId, int startPagePosition, int endPagePosition, int downloadProgress);

    public static final String EXTRA_PAGES_DOWNLOAD_STATUS_NOTIFICATION = "com.selsaria.viewerplus.viewer.extraPagesDownloadStatus";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        // The filter matches only the action string, so every intent with this action reaches
        // onReceive, whichever of the two extra sets it carries.
        IntentFilter filter = new IntentFilter(EXTRA_PAGES_DOWNLOAD_STATUS_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /**
     * Status variant: the two position arguments are stored under the start and end keys as given,
     * and the status goes as its ordinal int, e.g. DOWNLOAD_ERROR travels as 3. No progress key is
     * put, which is how onReceive routes it to the status handler.
     */
    public static void sendBroadcast(Context context, String appId, long issueId, int currentPagePosition, int totalPages, STATE newStatus) {
        Intent intent = new Intent(EXTRA_PAGES_DOWNLOAD_STATUS_NOTIFICATION);
        intent.putExtra(EXTRA_START_PAGE_POSITION, currentPagePosition);
        intent.putExtra(EXTRA_END_PAGE_POSITION, totalPages);
        intent.putExtra(EXTRA_PAGES_DOWNLOAD_NEW_STATUS, newStatus.ordinal());
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        intent.putExtra(EXTRA_APP_ID, appId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Progress variant: it uses the same keys as the status sender, except that the progress int
     * takes the place of the status ordinal; the missing status key is what sends it to the
     * progress handler.
     */
    public static void sendBroadcast(Context context, String appId, long issueId, int currentPagePosition, int totalPages, int pagesDownloadProgress) {
        Intent intent = new Intent(EXTRA_PAGES_DOWNLOAD_STATUS_NOTIFICATION);
        intent.putExtra(EXTRA_START_PAGE_POSITION, currentPagePosition);
        intent.putExtra(EXTRA_END_PAGE_POSITION, totalPages);
        intent.putExtra(EXTRA_DOWNLOAD_PROGRESS, pagesDownloadProgress);
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        intent.putExtra(EXTRA_APP_ID, appId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        int startPagePosition = bundle.getInt(EXTRA_START_PAGE_POSITION);
        int endPagePosition = bundle.getInt(EXTRA_END_PAGE_POSITION);
        String appId = bundle.getString(EXTRA_APP_ID);
        long issueId = bundle.getLong(EXTRA_ISSUE_ID);
        // The status key is checked first, and an intent carrying neither key calls no handler.
        // Example: a progress message with 40 has no status key, so the else branch passes 40 on.
        if (bundle.containsKey(EXTRA_PAGES_DOWNLOAD_NEW_STATUS)) {
            // An ordinal outside the enum's range would throw here; values()[3] gives back
            // DOWNLOAD_ERROR.
            STATE state = STATE.values()[bundle.getInt(EXTRA_PAGES_DOWNLOAD_NEW_STATUS)];
            onExtraPagesDownloadStatusChanged(appId, issueId, startPagePosition, endPagePosition, state);
        } else if (bundle.containsKey(EXTRA_DOWNLOAD_PROGRESS)) {
            int downloadProgress = bundle.getInt(EXTRA_DOWNLOAD_PROGRESS);
            onExtraPagesDownloadProgressChanged(appId, issueId, startPagePosition, endPagePosition, downloadProgress);
        }
    }
}
