/*
 * Declares the entry point that fetches an issue for a catalog item, exposes the fetched IIssue,
 * and starts, cancels or deletes issue and preview downloads for an application id. It also holds
 * the current application id and turns an IExtra into an ExtraDefinition.
 */
package com.selsaria.viewerplus.core.data.issue.interfaces;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraDefinition;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;

public interface IIssueManager
{
	/**
	 * The result is delivered through the listener rather than returned, so getIssue should be
	 * read after that callback fires.
	 */
	void fetchIssue(String apiId, ICatalogItem catalogItem, IssueFetchCompleteListener onFetchComplete);

	IIssue getIssue();

	void downloadIssuePreview(Context baseContext, String currentVpApplicationId, ICatalogItem catalogItem);

	void downloadIssue(Context baseContext, String currentVpApplicationId, ICatalogItem catalogItem);

	void deleteIssue(Context baseContext, String currentVpApplicationId, ICatalogItem catalogItem);

	void cancelIssueDownload(Context baseContext, String currentVpApplicationId, ICatalogItem catalogItem);

	void clear();

	/**
	 * setCurrentAppId and getCurrentAppId read and write the same application id that callers also
	 * pass explicitly to the download methods.
	 */
	void setCurrentAppId(String string);

	String getCurrentAppId();
	
	ExtraDefinition parseExtra(IExtra extra);

}
