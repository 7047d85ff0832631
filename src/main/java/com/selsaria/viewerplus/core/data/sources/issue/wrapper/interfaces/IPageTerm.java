/*
 * One search-term match on a page, with the matched rectangle's position and size.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

public interface IPageTerm
{
    Long getTermId();

    String getName();

    String getTermType();

    Long getPageId();

    float getX();

    float getY();

    float getWidth();

    float getHeight();
}
