/*
 * Enumerates the states an issue's local copy can be in.
 */
package com.selsaria.viewerplus.core.data.service.enums;

public enum IssueDownloadStatus {
    DELETING,
    DOWNLOADING,
    DOWNLOADED,
    NOT_DOWNLOADED
}
