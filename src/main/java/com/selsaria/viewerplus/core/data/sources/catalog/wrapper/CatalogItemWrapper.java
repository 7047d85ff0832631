/*
 * Exposes one catalog issue row, held as a string-keyed map, through the ICatalogItem interface by
 * reading and casting a fixed key for each property. Nothing is copied or checked up front, so a
 * missing or mistyped value only surfaces when its getter runs. The static wrap turns a list of
 * row maps into wrappers in the same order, and unwrap hands back the same map. Cover URLs are
 * built on demand from the application's web service and configuration, joining the server base
 * URL for the item's id with a cover route for its issue code.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CatalogItemWrapper implements ICatalogItem {

    /**
     * Backing row, shared with whoever built it, so changes made through unwrap show in every
     * getter.
     */
    private Map<String, Object> map;

    public CatalogItemWrapper(Map<String, Object> map) {
        this.map = map;


    }

    /**
     * Creates one wrapper per map in list order; a null list throws, and an empty list gives an
     * empty result.
     */
    public static List<ICatalogItem> wrap(List<Map<String, Object>> maps) {
        List<ICatalogItem> catalogItems = new ArrayList<ICatalogItem>();
        for (Map<String, Object> item : maps)
            catalogItems.add(new CatalogItemWrapper(item));
        return catalogItems;

    }

    @Override
    public Long getId() {
        return (Long) map.get("id");
    }

    @Override
    public String getIssueCode() {
        return (String) map.get("issue_code");
    }

    @Override
    public String getMagazineId() {
        return (String) map.get("magazine_id");
    }

    @Override
    public int getYear() {
        // Unboxing to int means a missing year key throws NullPointerException; the other
        // primitive getters below behave the same way.
        return (Integer) map.get("year");
    }

    @Override
    public String getNumber() {
        return (String) map.get("number");
    }

    @Override
    public String getLabel() {
        return (String) map.get("label");
    }

    @Override
    public String getTeaser() {
        return (String) map.get("teaser");
    }

    @Override
    public String getSku() {
        // Lowercased so SKUs compare without regard to case, for example "ABC-01" becomes
        // "abc-01"; a missing SKU stays null instead of throwing.
        final String sku = (String) map.get("sku");
        if (sku == null)
            return sku;
        return sku.toLowerCase();
    }

    @Override
    public String getLanguage() {
        return (String) map.get("language");
    }

    @Override
    public boolean isPublished() {
        return (Boolean) map.get("published");
    }

    @Override
    public boolean isTest() {
        return (Boolean) map.get("test");
    }

    @Override
    public boolean isFree() {
        return (Boolean) map.get("free");
    }

    @Override
    public boolean hasSummary() {
        return (Boolean) map.get("summary");
    }

    @Override
    public boolean hasPreview() {
        return (Boolean) map.get("preview");
    }

    @Override
    public Date getReleaseDate() {
        return (Date) map.get("release_date");
    }

    @Override
    public Date getLatestExport() {
        return (Date) map.get("latest_export");
    }

    @Override
    public String getMagazineName() {
        return (String) map.get("magazine_name");
    }

    @Override
    public String getPublisherName() {
        return (String) map.get("publisher_name");
    }

    @Override
    public String getCoverUrl() {
        VPConfiguration vpConfiguration = VPApplication.getInstance().getVPConfiguration();
        IWebService webService = VPApplication.getInstance().getWebservice();
        // The route's second argument is "75" here and "30" in getCoverSmallUrl; the rest of the
        // URL is built the same way in both.
        return webService.getServerBaseUrl(getId()) + webService.getIssueCoverRoute(getIssueCode(), "75", webService.getDefaultParams(vpConfiguration.getCatalogPlatform()));
    }

    @Override
    public String getCoverSmallUrl() {
        VPConfiguration vpConfiguration = VPApplication.getInstance().getVPConfiguration();
        IWebService webService = VPApplication.getInstance().getWebservice();
        return webService.getServerBaseUrl(getId()) + webService.getIssueCoverRoute(getIssueCode(), "30", webService.getDefaultParams(vpConfiguration.getCatalogPlatform()));
    }

    @Override
    public PurchasableItemType getPurchasableItemType() {
        return PurchasableItemType.NOT_CONSUMABLE;
    }

    @Override
    public int getReleaseId() {
        return (Integer) map.get("release_id");
    }

    @Override
    public int getReleaseRank() {
        return (Integer) map.get("release_rank");
    }

    @Override
    public String getMagazineEditionId() {
        return (String) map.get("magazine_edition_id");
    }

    @Override
    public Values.ReceiptType getReceiptType() {
        return Values.ReceiptType.ISSUE;
    }

    @Override
    public Map<String, Object> unwrap() {
        return map;
    }

    @Override
    public String toString() {
        // Shows the issue code, which is null if the row lacks it.
        return this.getIssueCode();
    }

}
