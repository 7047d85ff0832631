package com.selsaria.viewerplus.core.data.service.enums;

/**
 * Outcome of a single file transfer (see IssueDownloadResult for the outcome of a whole issue).
 */
public enum DownloadResult {
    SUCCESS,
    FAILED,
    /**
     * Kept apart from FAILED so a stopped transfer can be told apart from an error.
     */
    INTERRUPTED
}
