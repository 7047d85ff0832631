package com.selsaria.viewerplus.core.data.catalog.interfaces;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.Map;

/**
 * CatalogManager interface.
 */
public interface ICatalogManager {

    /**
     * Get app id of application for which the catalog has been last fetched using {@link #fetchCatalog(CatalogFetchCompleteListener)}
     * @return - the last application id for which the catalog was fetched, null if none
     */
    String getCurrentAppId();

    /**
     * @return the current catalog wrapper for application
     */
    ICatalogNew getCatalog();

    /**
     * @return True if catalog is downloaded, false otherwise
     */
    boolean isCatalogFetched();

    /**
     * Tells if issue (product) with productId is purchased by user.
     * @param productId - The product id used to identify product through Google Play API
     * @return - true if product was purchased, false otherwise
     */
    boolean isPurchased(String productId);

    /**
     * Gets the publisher's purchase data for a given product
     * @param productId - The product id used to identify product through Google Play API
     * @return - a generic object containing publisher's purchase data, null if none
     */
    Object getPublisherPurchaseData(String productId);

    /**
     * Populates the publisher purchases
     * @param publisherPurchases The Generic {@link Object} purchase data by product id
     */
    void populatePublisherPurchases(Map<String, Object> publisherPurchases);

    /**
     * Fetch the catalog from server and process it into db
     * @param listener - the listener on which to call back when process complete
     */
    void fetchCatalog(CatalogFetchCompleteListener listener);

    /**
     * Request catalog descriptor for catalog item in asynchronous mode.
     * @param catalogItem The catalog item whose descriptor should be downloaded.
     */
    void requestDescriptor(ICatalogItem catalogItem);
}
