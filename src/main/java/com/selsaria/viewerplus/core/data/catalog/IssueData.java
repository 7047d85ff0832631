package com.selsaria.viewerplus.core.data.catalog;

/**
 * Download progress of an issue, persisted by ICatalogNew.setIssueData so an interrupted
 * download can be resumed and its progress bar restored.
 */
public class IssueData {

	/**
	 * Identifies the issue; the other fields are byte counts for the whole issue and for its
	 * pages.
	 */
	public long issueId;
	public long totalLength;
	public long pagesLength;
	public long downloadedBytes;
	public long pagesDownloadedBytes;

	@Override
	public String toString() {
		return "IssueData{issueId=" + issueId + ", totalLength=" + totalLength + ", pagesLength=" + pagesLength
				+ ", downloadedBytes=" + downloadedBytes + ", pagesDownloadedBytes=" + pagesDownloadedBytes + "}";
	}
}
