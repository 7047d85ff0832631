package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

/**
 * One magazine / issue / page target of a banner; null parts act as wildcards in match.
 */
public interface IViewSpaceElement {
	String getMagazine();

	String getIssueCode();

	String getPage();

	/**
	 * A null magazine, issue code or page in a target matches any value.
	 */
	boolean match(IViewSpaceElement element);
}
