/*
 * One view location, given by magazine, issue and page, all held as strings. match tests whether
 * another location falls within this one. A null issue or page on either side counts as a
 * wildcard. A null magazine counts as a wildcard only on this side.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpaceElement;

public class ViewSpaceElement implements IViewSpaceElement {
	// "magazine": "<magazineId>",
	// "issue": "<issueId>",
	// "page": 11
	
	String magazine = null;
	/**
	 * Binds the JSON key "issue" to this field; the getter, by contrast, is named getIssueCode.
	 */
	@JsonProperty("issue")
	String issue = null;
	String page = null;
	
	public ViewSpaceElement() {
	}
	
	public ViewSpaceElement(String magazine, String issue, String page) {
		this.magazine = magazine;
		this.issue = issue;
		this.page = page;
	}

	@Override
	public String getMagazine() {
		return magazine;
	}

	@Override
	public String getIssueCode() {
		return issue;
	}

	@Override
	public String getPage() {
		return page;
	}
	
	/**
	 * If the other element has no magazine, the issue is marked unmatched, so the result is always
	 * false. Otherwise, all three parts must match. Example: this {magazine "A", issue null, page
	 * "11"} matches {"A", "X1", "11"}. It does not match {"B", "X1", "11"} or {null, "X1", "11"}.
	 * element must be non-null.
	 */
	@Override
	public boolean match(IViewSpaceElement element) {
		boolean matchedMagazine = false;
		boolean matchedIssue = false;
		boolean matchedPage = false;
		
		String elementMagazine = element.getMagazine();
		
		if(elementMagazine == null) {
			matchedMagazine = true;
			matchedIssue = false;
		} else {
			matchedMagazine = (magazine == null) ? true : magazine.equals(element.getMagazine());
			
			String elementIssue = element.getIssueCode();
			matchedIssue = (elementIssue == null || issue == null ) ? true : issue.equals(element.getIssueCode());
		}
		
		String elementPage = element.getPage();
		// The page check runs in both branches, but it can only change the result when the
		// magazine branch left the issue matched.
		matchedPage = (elementPage == null || page == null) ? true : page.equals(element.getPage());
		
		return (matchedMagazine && matchedIssue && matchedPage) ? true : false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("{");
		sb.append("magazine:").append(magazine).append(",");
		sb.append("issue:").append(issue).append(",");
		sb.append("page:").append(page);
		sb.append("}");

		return sb.toString();
	}
}
