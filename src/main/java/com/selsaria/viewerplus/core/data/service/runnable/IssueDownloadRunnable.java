/*
 * Specializes DownloadRunnable for one issue file by installing, at construction, a callback bound
 * to IssueDownloadService. Progress and finish events both persist the service executor's total
 * and downloaded byte counts for the issue. On finish it also sends a pause notification when this
 * is the only unterminated task, unzips on success, updates canRead, and sends a readable
 * notification when the service's check passes. Cancellation is decided by the service, and a
 * ticket response header is kept for getTicket.
 */
package com.selsaria.viewerplus.core.data.service.runnable;

import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class IssueDownloadRunnable extends DownloadRunnable {
    /**
     * Called without a null check whenever a download succeeds.
     */
    private UnzipCallback mUnzipCallback = null;
    /**
     * False until the download finishes.
     */
    private boolean canRead = false;
    /**
     * Null until a response carries a ticket header; a later response without one leaves the
     * previous value.
     */
    private String mTicket = null;

    public IssueDownloadRunnable(final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable, UnzipCallback unzipCallback, String issueId, String url, File fileOut) {
        // The base constructor gets no callback, so the one installed by init is the only one; a
        // DownloadRunnableExecutor adding this runnable later chains to it.
        super(issueId, url, fileOut);
        mUnzipCallback = unzipCallback;
        init(serviceInstance, mainRunnable);
    }

    public IssueDownloadRunnable(final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable, UnzipCallback unzipCallback, String issueId, String url, File fileOut, Map<String, String> headerParams) {
        super(issueId, url, fileOut, null, headerParams);
        mUnzipCallback = unzipCallback;
        init(serviceInstance, mainRunnable);
    }

    public IssueDownloadRunnable(final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable, UnzipCallback unzipCallback, String issueId, String url, File fileOut, Map<String, String> headerParams, int[] successStatusCodes) {
        super(issueId, url, fileOut, null, headerParams, successStatusCodes);
        mUnzipCallback = unzipCallback;
        init(serviceInstance, mainRunnable);
    }

    /**
     * Called by every constructor after super has stored the fields.
     */
    private void init(final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable){
        setCallback(new OnProgressUpdateCallback() {
            @Override
                        public void onProgressUpdate(int percentage, long downloadedBytes) {
                            // Persists executor-wide totals, not this file's bytes; the executor's
                            // downloaded count includes finished files only.
                            serviceInstance.persistIssueDownloadData(mainRunnable.getIssueId(), serviceInstance.getDownloadRunnableExecutor().getTotalLength().get(), serviceInstance.getDownloadRunnableExecutor().getDownloadedBytes());
                        }

            @Override
                        public void onDownloadFinish(DownloadResult result, boolean canRead, File downloadedFile) {

                            // Send pause notification if this finished runnable is the last one
                            boolean onlyOneRunning = serviceInstance.getDownloadRunnableExecutor().checkIfOnlyOneTaskIsRunning();
                            if(onlyOneRunning)
                                serviceInstance.sendDownloadPauseNotification(mainRunnable.getAppId(), mainRunnable.getIssue(), false);

                            // Unzipping runs on the download thread before canRead is set, so
                            // canRead turns true only after unzip returns.
                            if(result == DownloadResult.SUCCESS) {
                                mUnzipCallback.unzip(downloadedFile);
                                IssueDownloadRunnable.this.canRead = true;
                            }
                            else{
                                // A failed download counts as readable only if DownloadUtils
                                // reported canRead and the response code was not 200. Example:
                                // canRead true with code 404 gives true, and with code 200 gives
                                // false.
                                IssueDownloadRunnable.this.canRead = canRead && getResponseCode() != HttpURLConnection.HTTP_OK;
                            }

                            // Check if the issue can be read
                            if(serviceInstance.canReadCheck(mainRunnable.getCanReadCheckCallback())){
                                mainRunnable.getCanReadCheckCallback().onCanRead();
                                serviceInstance.sendIssueReadableNotification(mainRunnable.getAppId(), mainRunnable.getIssue(), mainRunnable.isPreview());
                            }

                            // When wrapped by DownloadRunnableExecutor, its onDownloadFinish has
                            // already added this file's size, so the persisted downloaded bytes
                            // include it.
                            serviceInstance.persistIssueDownloadData(mainRunnable.getIssueId(), serviceInstance.getDownloadRunnableExecutor().getTotalLength().get(), serviceInstance.getDownloadRunnableExecutor().getDownloadedBytes());
                        }

            @Override
            public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> responseHeaders) {
                // The lookup is an exact, case-sensitive key match on the response header map.
                String ticket = responseHeaders.get("ticket");
                if(ticket != null)
                {
                   mTicket = ticket;
               }
            }

            @Override
            public boolean isCancelledCallback() {
                // Asked each time the download polls for cancellation.
                return serviceInstance.checkCanceled(mainRunnable);
            }
        });
    }

    public boolean getCanRead() {
        return canRead;
    }

    public String getTicket() { return mTicket; }

    public interface UnzipCallback {
        void unzip(File downloadedFile);
    }
}
