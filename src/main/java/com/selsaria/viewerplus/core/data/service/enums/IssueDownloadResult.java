/*
 * Enumerates the outcomes an issue download request can report, from success to queue refusals.
 */
package com.selsaria.viewerplus.core.data.service.enums;

public enum IssueDownloadResult {
    SUCCESS,
    FAILED,
    AUTHENTICATION_ERROR,
    INTERRUPTED,
    FULL_QUEUE,
    ALREADY_RUNNING,
    ISSUE_DOWNLOAD_INQUEUE,
    DELETED
}
