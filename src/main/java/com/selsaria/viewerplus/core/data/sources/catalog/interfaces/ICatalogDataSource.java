/*
 * Read-side contract for an application's catalog: issues, magazines, editions, categories,
 * subscriptions, purchasable products and per-issue properties. Every method except getIssueIds
 * takes the appId that selects which catalog is read.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.interfaces;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItemExtended;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazineEdition;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProductRelease;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;

import java.util.List;
import java.util.Map;

public interface ICatalogDataSource {
    List<ICatalogItem> getArchiveIssues(String appId);
    List<ICatalogItem> getIssues(String appId);
    List<ICatalogItem> getIssuesWhereReleaseId(String appId, long releaseId);
    List<ISubscription> getSubscriptions(String appId, String category);
    /**
     * Takes the SKU as Object, like the issue argument of getIssue, so which argument types are
     * accepted is left to the implementation.
     */
    ICatalogItem getIssueWithSku(String appId, Object issueSku);
    ICatalogItem getIssueWithIssueCode(String appId, String issueCode);
    ICatalogItem getIssue(String appId, Object issue);
    List<IMagazine> getMagazines(String appId);
    Map<String, IMagazineEdition> getMagazineEditions(String appId);
    /**
     * Overload of getIssues that adds an array of magazine ids.
     */
    List<ICatalogItem> getIssues(String appId, String[] magazineIds);
    List<ICategoryItem> getCategoryTree(String appId, String language);
    ICategoryItemExtended getCategoryTreeMultilevel(String appId, String language);
    List<ICatalogItem> getIssuesWhereProperty(String appId, String propertyName, String propertyValue);
    /**
     * Returns nested maps, outer key Long and inner String to String, unlike getIssueProperties,
     * which returns a list of String-to-Object maps for a single issueId.
     */
    Map<Long, Map<String, String>> getAllIssuesProperties(String appId);
    List<Map<String, Object>> getIssueProperties(String appId, Long issueId);
    List<String> getIssueLanguages(String appId);
    List<Long> getIssueIds();
    IIssueReaderProperties getIssueReaderProperties(String appId, Long issueId);
    /**
     * Takes the requested product SKUs as an array and returns a list of release wrappers.
     */
    List<IPurchaseableProductRelease> getPurchaseableProductRelease(String appId, String[] requestProductSKUs);
    Map<String, List<IPurchaseableProduct>> getSkuAliases(String appId);
    Map<String, List<ICatalogItem>> getMagazineMappedIssues(String appId);
    Map<String, List<String>> getMagazineSupplements(String appId);
}
