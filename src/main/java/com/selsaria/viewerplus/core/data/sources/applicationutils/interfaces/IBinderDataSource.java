package com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.List;
import java.util.Map;

/**
 * Contract for the binder: bound pages and articles and the issues that have them.
 */
public interface IBinderDataSource {
    /**
     * The first argument is the application id the page is bound under.
     */
    boolean savePage(Object issueId, IPage page);
    boolean deletePage(IPage page);
    boolean saveArticle(Object issueId, IArticle article);
    boolean deleteArticle(IArticle article);
    /**
     * Ids are Objects, so each data source uses its own key type.
     */
    boolean isPageBinded(Object pageId);
    boolean isArticleBinded(Object articleId);
    /**
     * For one issue, maps each page id to whether that page is bound.
     */
    Map<Long, Boolean> arePagesBinded(Object issueId);
    /**
     * For one issue, maps each article id to whether that article is bound.
     */
    Map<Long, Boolean> areArticlesBinded(Object issueId);
    List<IPage> getBindedPages(Object issueId);
    List<IArticle> getBindedArticles(Object issueId);
    /**
     * Issues with at least one bound page or article.
     */
    List<ICatalogItem> getBindedIssues();
}
