/*
 * Holds one catalog issue entry bound from JSON: its sku, issue code, requirements text and a free
 * flag, exposed through plain getters and setters.
 */
package com.selsaria.viewerplus.core.purchase.receipts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Properties in the JSON that have no matching field are skipped instead of failing the mapping.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalCatalogIssue {

	String sku;
	String issueCode;
	String requirements;
	boolean free;

	public String getSku() {

		return sku;
	}

	public void setSku(String sku) {

		this.sku = sku;
	}

	public String getIssueCode() {

		return issueCode;
	}

	public void setIssueCode(String issueCode) {

		this.issueCode = issueCode;
	}

	public String getRequirements() {

		return requirements;
	}

	public void setRequirements(String requirements) {

		this.requirements = requirements;
	}

	public boolean isFree() {

		return free;
	}

	public void setFree(boolean free) {

		this.free = free;
	}

}
