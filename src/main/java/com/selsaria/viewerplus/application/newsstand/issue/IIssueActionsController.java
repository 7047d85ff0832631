/*
 * Declares the user actions an issue card can trigger: subscribing, buying, downloading, pausing
 * or resuming a download, previewing, reading, deleting and showing a summary. Each action takes
 * the Context, the app id and the catalog item. Most also take the View that triggered the action.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;
import android.view.View;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.Map;

public interface IIssueActionsController {

    public void subscribe(Context context, View v, String appId, ICatalogItem item);

    public void purchaseIssue(Context context, View v, String appId, ICatalogItem item);

    public void showMonohead(Context context, View v, String appId, ICatalogItem item, Map<String, String> properties);

    /**
     * Unlike downloadIssue, this takes no View argument.
     */
    public void actionDownloadIssue(Context context, String appId, ICatalogItem item);

    public void downloadIssue(Context context, View v, String appId, ICatalogItem item);

    public void interruptDownload(Context context, View v, String appId, ICatalogItem item);

    public void resumeDownload(Context context, View v, String appId, ICatalogItem item);

    public void previewIssue(Context context, View v, String appId, ICatalogItem item);

    public void readPreview(Context context, String appId, ICatalogItem item);

    public void readIssue(Context context, View v, String appId, ICatalogItem item);

    public void deleteIssue(Context context, View v, String appId, ICatalogItem item);

    public void showSummary(Context context, View v, String appId, ICatalogItem item);

}
