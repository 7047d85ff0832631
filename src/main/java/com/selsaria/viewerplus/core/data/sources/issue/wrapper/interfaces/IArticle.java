package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

/**
 * An article of an issue, listable among saved items; getFirstPage is a page position, not a page
 * id.
 */
public interface IArticle extends Wrapper, ISavedItem
{
    Long getId();

    Long getIssueId();

    Long getSectionId();

    String getTitle();

    String getTeaser();

    String getAuthor();

    boolean isSummary();

    String getType();

    /**
     * Position of the first page the article is on.
     */
    int getFirstPage();
}
