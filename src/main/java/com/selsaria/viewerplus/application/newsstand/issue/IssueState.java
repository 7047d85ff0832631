package com.selsaria.viewerplus.application.newsstand.issue;

/**
 * State of an issue as shown by the newsstand views, computed by ICatalogNew.getIssueState.
 */
public enum IssueState {
    /**
     * Reordering changes ordinal(), which matters to any code that stores or compares ordinals.
     */
    NOT_PURCHASED,
    PURCHASED,
    FREE,
    MANAGED,
    DOWNLOADING,
    INCOMPLETE,
    READABLE,
    DOWNLOADED,
    NEED_UPDATE,
    DELETING
}
