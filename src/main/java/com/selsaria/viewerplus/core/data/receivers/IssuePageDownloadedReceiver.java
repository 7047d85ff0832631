/*
 * Reports each downloaded page of an issue in-process. sendPageDownloadedNotification reads issue
 * id, page id and position from the IPage and adds three download counters, and onReceive passes
 * all six values to onIssuePageDownloaded. Its snake-case key strings only need to agree within
 * this class, because it listens on its own action.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

public abstract class IssuePageDownloadedReceiver extends VPBroadcastReceiver {

    public static final String EXTRA_ISSUE_ID = "issue_id";
    public static final String EXTRA_PAGE_ID = "page_id";
    public static final String EXTRA_PAGE_POSITION = "page_position";
    public static final String EXTRA_DOWNLOADED_PAGES = "downloaded_pages";
    public static final String EXTRA_NUM_PAGES = "num_pages";
    public static final String EXTRA_PROGRESS_PERCENTAGE = "progress_percentage";
    public static final String PAGE_DOWNLOADED_NOTIFICATIONS = "com.selsaria.viewerplus.DownloadManager.pageDownloaded";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        IntentFilter filter = new IntentFilter(PAGE_DOWNLOADED_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public abstract void onIssuePageDownloaded(long issueId, long pageId, int pagePosition, int downloadedPages, int numPages, int progressPercentage);

    /**
     * Takes no Context and posts through VPApplication.staticContext. The counters are passed as
     * given, and nothing here ties progressPercentage to the two page counts: 3 of 12 pages need
     * not arrive as 25.
     */
    public static void sendPageDownloadedNotification(IPage page, int downloadedPages, int numPages, int progressPercentage) {
        Intent _intent = new Intent(PAGE_DOWNLOADED_NOTIFICATIONS);
        _intent.putExtra(EXTRA_ISSUE_ID, page.getIssueId());
        _intent.putExtra(EXTRA_PAGE_ID, page.getId());
        _intent.putExtra(EXTRA_PAGE_POSITION, page.getPosition());
        _intent.putExtra(EXTRA_DOWNLOADED_PAGES, downloadedPages);
        _intent.putExtra(EXTRA_NUM_PAGES, numPages);
        _intent.putExtra(EXTRA_PROGRESS_PERCENTAGE, progressPercentage);
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(_intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle _bundle = intent.getExtras();
        // Values are read with getLong and getInt, so the page getters' results must be put under
        // those types; a key stored as another type comes back as the default 0.
        long _issueId = _bundle.getLong(EXTRA_ISSUE_ID);
        long _pageId = _bundle.getLong(EXTRA_PAGE_ID);
        int _pagePosition = _bundle.getInt(EXTRA_PAGE_POSITION);
        int _downloadedPages = _bundle.getInt(EXTRA_DOWNLOADED_PAGES);
        int _numPages = _bundle.getInt(EXTRA_NUM_PAGES);
        int _progressPercentage = _bundle.getInt(EXTRA_PROGRESS_PERCENTAGE);
        onIssuePageDownloaded(_issueId, _pageId, _pagePosition, _downloadedPages, _numPages, _progressPercentage);
    }
}
