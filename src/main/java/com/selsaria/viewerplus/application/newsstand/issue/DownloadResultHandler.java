/*
 * Callback that receives the outcome of an issue download.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;

public interface DownloadResultHandler {
    void handleDownloadResult(IssueDownloadResult result);
}
