/*
 * One section of an issue and the page range it spans.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

public interface ISection
{
    Long getSectionId();

    String getTitle();

    int getFirstPage();

    int getLastPage();
}
