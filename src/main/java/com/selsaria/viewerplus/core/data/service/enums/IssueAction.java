/*
 * Enumerates the issue actions: download, cancel download, delete, preview download.
 */
package com.selsaria.viewerplus.core.data.service.enums;

public enum IssueAction {
    ISSUE_DOWNLOAD,
    ISSUE_DOWNLOAD_CANCEL,
    ISSUE_DELETE,
    ISSUE_DOWNLOAD_PREVIEW
}
