package com.selsaria.viewerplus.core.data.issue.interfaces;

/**
 * Called on the UI thread once an issue has been fetched.
 */
public interface IssueFetchCompleteListener {
    /**
     * Runs on the UI thread, so work done here should stay short.
     */
    void onFetchComplete(IIssue issue);
}
