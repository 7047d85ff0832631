/*
 * One search-term match in an article, with its type and score.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

public interface IArticleTerm
{
    Long getTermId();

    String getName();

    String getTermType();

    Long getArticleId();

    int getScore();
}
