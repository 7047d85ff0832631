package com.selsaria.viewerplus.core.data.service.runnable;

import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

import java.io.File;
import java.util.HashMap;

/**
 * Progress and outcome of a single file transfer made by DownloadUtils.download.
 */
public interface OnProgressUpdateCallback {
    /**
     * downloadedBytes is the running total for this file, reported along with its percentage.
     */
    void onProgressUpdate(int percentage, long downloadedBytes);

    /**
     * @param successResultCode true if the HTTP status was one of the accepted codes
     */
    void onDownloadFinish(DownloadResult result, boolean successResultCode, File file);

    /**
     * Called before any progress update, with the response's status code and headers.
     */
    void onBeforeDownloadStart(long contentLength, int responseCode, HashMap<String, String> responseHeaders);

    /** Sampled between chunks; true stops the transfer. */
    boolean isCancelledCallback();
}
