package com.selsaria.viewerplus.application.newsstand.issue;

import android.view.View;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.Map;

/**
 * Issue actions offered by a screen that hosts issue views; the views cast their context to it.
 * The view may be null.
 */
public interface IIssueActions {

    /**
     * Each action concerns one catalog item; the view is only the one tapped.
     */
    public void readIssue(View v, String appId, ICatalogItem item);

    public void deleteIssue(View v, String appId, ICatalogItem item);

    public void subscribe(View v, String appId, ICatalogItem item);

    /**
     * IssueActionsController only downloads the preview here; it is opened later through
     * readPreview.
     */
    public void previewIssue(View v, String appId, ICatalogItem item);

    public void showSummary(View v, String appId, ICatalogItem item);

    public void downloadIssue(View v, String appId, ICatalogItem item);

    public void interruptDownload(View v, String appId, ICatalogItem item);

    /**
     * IssueActionsController resumes through the same path as downloadIssue.
     */
    public void resumeDownload(View v, String appId, ICatalogItem item);

    public void purchaseIssue(View v, String appId, ICatalogItem item);

    /**
     * Opens the newsstand of the item's magazine; properties may be null.
     */
    public void showMonohead(View v, String appId, ICatalogItem item, Map<String, String> properties);

}
