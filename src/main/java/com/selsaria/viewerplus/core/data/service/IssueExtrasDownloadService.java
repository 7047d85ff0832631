/*
 * An IntentService that downloads, aborts or deletes the extra files for an inclusive range of
 * pages of one issue, and reports each outcome through ExtraPagesDownloadStatusReceiver
 * broadcasts. The static helpers pack the range, issue id, app id and action into an Intent, and
 * onHandleIntent unpacks them, looks the issue up in the catalog and dispatches. A download is
 * wrapped in an IssueDownloadExtraRunnable and handed to IssueExtrasDownloadReferee, so it runs on
 * the referee's AsyncTask rather than on this service's worker thread. The runnable's aborted flag
 * is the state shared between an abort intent and the running download, while deletion runs
 * directly on the worker thread.
 */
package com.selsaria.viewerplus.core.data.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.ExtraPagesDownloadStatusReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnableExecutor;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The suppression covers the HashMap instances keyed by Integer page positions used below instead
 * of SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class IssueExtrasDownloadService extends IntentService {

    /**
     * Intent extra key whose value is one of the three action strings below; onHandleIntent
     * matches them with equals, so any other value does nothing.
     */
    public static final String EXTRA_DOWNLOAD_ACTION = "extraDownloadAction";
    public static final String ACTION_DOWNLOAD = "download";
    public static final String ACTION_ABORT = "abort";
    public static final String ACTION_DELETE = "delete";

    /**
     * Initialized when the service instance is constructed, so the application singleton must
     * already hold its file manager.
     */
    private IFileManager mFileManager = VPApplication.getInstance().getFileManager();

    public IssueExtrasDownloadService() {
        super("IssueExtrasDownloadService");
    }

    /**
     * Starts the service only when a connection is reported; otherwise it broadcasts
     * CONNECTION_UNAVAILABLE for the same range and starts nothing.
     */
    public static void downloadExtrasForPages(Context context, String appId, ICatalogItem mIssue, int startPage, int endPage) {

        if (VPUtilities.isConnectionAvailable()) {
            Intent intent = new Intent(context, IssueExtrasDownloadService.class);
            intent.putExtra("extraStartPagePosition", startPage);
            intent.putExtra("extraEndPagePosition", endPage);
            intent.putExtra("extraIssueId", mIssue.getId());
            intent.putExtra("extraAppId", appId);
            intent.putExtra(EXTRA_DOWNLOAD_ACTION, ACTION_DOWNLOAD);
            context.startService(intent);

        } else {
            ExtraPagesDownloadStatusReceiver.sendBroadcast(context, appId, mIssue.getId(), startPage, endPage, ExtraPagesDownloadStatusReceiver.STATE.CONNECTION_UNAVAILABLE);
        }

    }

    /**
     * Abort is gated on connectivity too, so with no connection the running download is not
     * flagged and the caller gets CONNECTION_UNAVAILABLE instead.
     */
    public static void abortDownloadExtrasForPages(Context context, String appId, ICatalogItem mIssue, int startPage, int endPage) {

        if (VPUtilities.isConnectionAvailable()) {
            Intent intent = new Intent(context, IssueExtrasDownloadService.class);
            intent.putExtra("extraStartPagePosition", startPage);
            intent.putExtra("extraEndPagePosition", endPage);
            intent.putExtra("extraIssueId", mIssue.getId());
            intent.putExtra("extraAppId", appId);
            intent.putExtra(EXTRA_DOWNLOAD_ACTION, ACTION_ABORT);
            context.startService(intent);
        } else {
            ExtraPagesDownloadStatusReceiver.sendBroadcast(context, appId, mIssue.getId(), startPage, endPage, ExtraPagesDownloadStatusReceiver.STATE.CONNECTION_UNAVAILABLE);
        }

    }

    /**
     * Deletion needs no network, so the service is started without a connectivity check.
     */
    public static void deleteDownloadExtrasForPages(Context context, String appId, ICatalogItem mIssue, int startPage, int endPage) {

        Intent intent = new Intent(context, IssueExtrasDownloadService.class);
        intent.putExtra("extraStartPagePosition", startPage);
        intent.putExtra("extraEndPagePosition", endPage);
        intent.putExtra("extraIssueId", mIssue.getId());
        intent.putExtra("extraAppId", appId);
        intent.putExtra(EXTRA_DOWNLOAD_ACTION, ACTION_DELETE);
        context.startService(intent);

    }

    /**
     * Runs on the IntentService worker thread, one intent at a time; the extra keys read here must
     * match those written by the three static helpers, which always set the action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        final String action = extras.getString(EXTRA_DOWNLOAD_ACTION);

        long issueId = extras.getLong("extraIssueId");
        String appId = extras.getString("extraAppId");
        int mStartPage = extras.getInt("extraStartPagePosition");
        int mEndPage = extras.getInt("extraEndPagePosition");
        // The issue is looked up for every action, including abort, which does not use it.
        ICatalogItem mIssue = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId(appId, issueId);

        if (action.equals(ACTION_DOWNLOAD)) {
            IssueDownloadExtraRunnable runnable = new IssueDownloadExtraRunnable(appId, mIssue, mStartPage, mEndPage);
            // When the referee already has a task running, execute returns false and this range is
            // not downloaded; no broadcast reports that.
            IssueExtrasDownloadReferee.getInstance().execute(runnable);
        } else if (action.equals(ACTION_ABORT)) {
            // The referee keeps only its last task, so this aborts that download whatever range
            // this intent names.
            IssueExtrasDownloadReferee.getInstance().abort();
        } else if (action.equals(ACTION_DELETE)) {
            deleteExtras(appId, mIssue, mStartPage, mEndPage);
        }

    }


    /**
     * Called from the runnable's run on the referee's background thread. It queues one download
     * per page in the range that has extras and none recorded as downloaded. It then runs them all
     * through the executor, unzips the results into the issue's extras directory, records the
     * files and broadcasts the outcome.
     */
    private void downloadExtraForPage(final IssueDownloadExtraRunnable runnable, long issueId) {

        DownloadRunnableExecutor taskExecutor = new DownloadRunnableExecutor(4);

        List<IPage> issuePages = VPApplication.getInstance().getIssueManager().getIssue().getPages(runnable.mIssue.getId());
        Map<Integer, Long> downloadableExtraPages = VPApplication.getInstance().getIssueManager().getIssue().getDownloadableExtraPages(runnable.mIssue.getId());
        SparseArray<IPage> pages = new SparseArray<>();

        for (IPage extraPage : issuePages) {
            pages.put(extraPage.getPosition(), extraPage);
        }

        // Pages listed here are counted as done and are never fetched again.
        Map<Integer, List<String>> downloadedExtras = VPApplication.getInstance().getIssueManager().getIssue().getDownloadedExtrasFiles(runnable.mIssue.getId());

        // Sizes come from downloadableExtraPages. For a range 3..5 where pages 3 and 5 have extras
        // of 100 and 200 bytes and page 3 is already recorded, totalLength is 300 and
        // downloadedBytes starts at 100.
        long totalLength = 0;
        long downloadedBytes = 0;

        // zipFiles is filled from download callbacks and so is a synchronized list;
        // existingZipFiles is only touched on this thread.
        final List<File> zipFiles = Collections.synchronizedList(new ArrayList<File>());
        final List<File> existingZipFiles = new ArrayList<>();
        for (int i = runnable.startPage; i <= runnable.endPage; i++) {
            if (downloadableExtraPages.containsKey(i)) {

                if (!downloadedExtras.containsKey(i)) {

                    DownloadRunnable activityRunnable = VPApplication.getInstance().getWebservice().downloadIssueExtrasPage(runnable.mIssue, i, new OnProgressUpdateCallback() {
                        @Override
                        public void onBeforeDownloadStart(long totalLength, int statusCode, HashMap<String, String> headers) {

                        }

                        @Override
                        public void onProgressUpdate(int progress, long downloadedLength) {

                        }

                        @Override
                        public void onDownloadFinish(DownloadResult result, boolean finishedSuccessfully, File downloadedFile) {
                            // Only a download that finished with a SUCCESS result is kept for
                            // unzipping; any other outcome adds nothing here.
                            if (finishedSuccessfully) {
                                if (result.equals(DownloadResult.SUCCESS)) {
                                    zipFiles.add(downloadedFile);
                                }
                            }
                        }

                        @Override
                        public boolean isCancelledCallback() {
                            // Each download reads the runnable's aborted flag through this
                            // callback, which is how an abort intent reaches transfers in flight.
                            return runnable.aborted;
                        }
                    });

                    // A file left on disk from an earlier run is not downloaded again; it is
                    // kept apart from zipFiles but is still unzipped here.
                    if (!activityRunnable.getDownloadedFile().exists()) {
                        taskExecutor.putDownloadRunnable(activityRunnable, true);
                    } else {
                        existingZipFiles.add(activityRunnable.getDownloadedFile());
                        // A reused file counts its full size as already downloaded, so progress
                        // starts past it.
                        downloadedBytes += downloadableExtraPages.get(i);
                    }
                } else {
                    downloadedBytes += downloadableExtraPages.get(i);
                }

                // Every downloadable page in the range adds to the total, whether it is fetched,
                // reused or already recorded.
                totalLength += downloadableExtraPages.get(i);

            }
        }

        taskExecutor.setTotalLength(totalLength);
        taskExecutor.setDownloadedBytes(downloadedBytes);

        taskExecutor.setOnRequiredDownloadWasFailListener(new DownloadRunnableExecutor.OnRequiredDownloadWasFailListener() {
            @Override
            public void onRequiredDownloadWasFail(DownloadRunnable downloadRunnable) {

            }
        });

        taskExecutor.setOnProgressUpdate(new DownloadRunnableExecutor.OnTotalProgressChangedListener() {
            @Override
            public void onProgressChanged(int totalProgress) {
                // Each change in the executor's combined progress is broadcast for the whole
                // range.
                ExtraPagesDownloadStatusReceiver.sendBroadcast(IssueExtrasDownloadService.this, runnable.mAppId, runnable.mIssue.getId(), runnable.startPage, runnable.endPage, totalProgress);
            }
        });

        taskExecutor.setOnDownloadFinishListener(new DownloadRunnableExecutor.OnDownloadFinishListener() {
            @Override
            public void onDownloadFinish(DownloadRunnable downloadRunnable) {

            }
        });

        taskExecutor.run();

        // Abort wins over any result: an aborted run broadcasts DOWNLOAD_ABORTED and deletes the
        // zips fetched in this run. Reused files are kept because they were never added to
        // zipFiles.
        if (!runnable.aborted) {
            if (!taskExecutor.isRequiredDownloadFail()) {

                // Reused zips join the new ones here, so both are extracted only when no required
                // download failed.
                zipFiles.addAll(existingZipFiles);
                for (File zipFile : zipFiles) {
                    mFileManager.unzip(zipFile, mFileManager.getIssueExtrasDir(runnable.mIssue.getId()), true);
                }

                // The recorded file names come from the issue's downloadable-file list for each
                // page in the range, not from the zip contents; pages with no entry are skipped.
                Map<Integer, List<String>> downloadedFiles = new HashMap<>();
                Map<Integer, List<String>> downloadableExtraFiles = VPApplication.getInstance().getIssueManager().getIssue().getDownloadableExtrasFiles(runnable.mIssue.getId());

                Integer value;
                for (int position = runnable.startPage; position <= runnable.endPage; position++) {
                    value = position;
                    if (downloadableExtraFiles.containsKey(value)) {
                        downloadedFiles.put(value, downloadableExtraFiles.get(value));
                    }
                }

                // issueId is the same id run passes from mIssue, so the record lands on the
                // downloaded issue.
                VPApplication.getInstance().getIssueManager().getIssue().addDownloadedExtrasFiles(issueId, downloadedFiles);

                ExtraPagesDownloadStatusReceiver.sendBroadcast(IssueExtrasDownloadService.this, runnable.mAppId, runnable.mIssue.getId(), runnable.startPage, runnable.endPage, ExtraPagesDownloadStatusReceiver.STATE.DOWNLOADED);

            } else {
                // A required-download failure skips all unzipping and recording, including for
                // reused files.
                ExtraPagesDownloadStatusReceiver.sendBroadcast(IssueExtrasDownloadService.this, runnable.mAppId, runnable.mIssue.getId(), runnable.startPage, runnable.endPage, ExtraPagesDownloadStatusReceiver.STATE.DOWNLOAD_ERROR);
            }
        } else {
            ExtraPagesDownloadStatusReceiver.sendBroadcast(IssueExtrasDownloadService.this, runnable.mAppId, runnable.mIssue.getId(), runnable.startPage, runnable.endPage, ExtraPagesDownloadStatusReceiver.STATE.DOWNLOAD_ABORTED);
            for (File zipFile : zipFiles) {
                if (zipFile.exists()) {
                    zipFile.delete();
                }
            }
        }

    }

    /**
     * Deletes the listed extra files for every page in the range that has an entry, then
     * broadcasts DELETED for the whole range.
     */
    private void deleteExtras(String appId, ICatalogItem mIssue, int mStartPage, int mEndPage) {

        Map<Integer, List<String>> selectedExtras = new HashMap<>();
        Map<Integer, List<String>> downloadableExtraFiles = VPApplication.getInstance().getIssueManager().getIssue().getDownloadableExtrasFiles(mIssue.getId());

        Integer value;
        for (int position = mStartPage; position <= mEndPage; position++) {
            value = position;
            if (downloadableExtraFiles.containsKey(value)) {
                selectedExtras.put(value, downloadableExtraFiles.get(value));
            }
        }
        long issueId = mIssue.getId();
        VPApplication.getInstance().getIssueManager().getIssue().deleteDownloadedExtrasFiles(issueId, selectedExtras);

        ExtraPagesDownloadStatusReceiver.sendBroadcast(IssueExtrasDownloadService.this, appId, issueId, mStartPage, mEndPage, ExtraPagesDownloadStatusReceiver.STATE.DELETED);

    }

    /**
     * An inner, non-static class, so run can call the enclosing service's downloadExtraForPage. It
     * carries the range, the app id and the aborted flag that the referee's abort sets.
     */
    public class IssueDownloadExtraRunnable implements Runnable {

        boolean aborted = false;
        ICatalogItem mIssue;
        int startPage, endPage;
        String mAppId;

        public IssueDownloadExtraRunnable(String appId, ICatalogItem style, int startPage, int endPage) {
            mAppId = appId;
            this.mIssue = style;
            this.startPage = startPage;
            this.endPage = endPage;
        }

        /**
         * Only sets the flag: downloads read it through isCancelledCallback, and
         * downloadExtraForPage checks it again after the executor returns.
         */
        public void abort() {
            aborted = true;
        }

        public boolean isAborted() {
            return aborted;
        }


        @Override
        public void run() {
            downloadExtraForPage(this, mIssue.getId());
        }
    }

}
