package com.selsaria.viewerplus.core.purchase.receipts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the purchases server's getExternalCatalog: issues sold outside the app store.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalCatalog {

	/**
	 * Starts empty, so a reply without issues still gives a list; setIssues can still store null.
	 */
	List<ExternalCatalogIssue> issues = new ArrayList<ExternalCatalogIssue>();

	public List<ExternalCatalogIssue> getIssues() {
		return issues;
	}

	public void setIssues(List<ExternalCatalogIssue> issues) {
		this.issues = issues;
	}
}
