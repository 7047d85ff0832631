package com.selsaria.viewerplus.core.data.catalog.interfaces;

import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

/**
 * Listener used fo callback after catalog was downloaded from server and processed to DB
 */
public interface CatalogFetchCompleteListener {

    /**
     * Method called after the download and processing of the catalog is complete
     * @param catalog - the downloaded and processed catalog for given application
     * @param result - the {@link DownloadResult} corresponding to the fetch process result
     */
    void onFetchComplete(ICatalogNew catalog, DownloadResult result);
}
