/*
 * Declares the contract for fetching remote resources. Most resources come as a trio: a method
 * returning a runnable that performs the download, an onPrepare hook that receives the default
 * request parameters followed by the route parameters, and a route getter that turns identifiers
 * and a parameter map into a path. DownloadRunnable methods report through an
 * OnProgressUpdateCallback, while IssueDownloadRunnable methods are bound to an
 * IssueDownloadService and one of its IssueRunnable instances. The CDN implementation removes
 * entries from the map given to getCatalogRoute, so a route map can come back with fewer entries.
 */
package com.selsaria.viewerplus.core.data.ws.interfaces;

import android.util.Pair;

import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.IssueDownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.HashMap;
import java.util.Map;

/**
 * WebService to download resources.
 */
public interface IWebService
{
    //region General Methods
    /**
     * Conforma la url del servidor usando un device id para obtener el subdominio
     */
    String getServerBaseUrl(Long deviceCode);

    boolean isTestCatalogActive();

    /**
     * Returns a plain Map built from a device id and a version number; updateConfiguration takes
     * its version as a separate argument next to the parameters.
     */
    Map<String, String> getDefaultUpdateConfParams(String deviceId, int version);

    /**
     * Parameters are typed as HashMap, so a Map from getDefaultUpdateConfParams must be a HashMap
     * or be copied into one before this call.
     */
    DownloadRunnable updateConfiguration(HashMap<String, String> parameters, int version, OnProgressUpdateCallback progressUpdateCallback);
    //endregion

    //region Catalog
    /**
     * Gets the download runnable to get the catalog.
     *
     * @return The catalog download runnable.
     */
    DownloadRunnable downloadCatalog(String domain, OnProgressUpdateCallback progressUpdateCallback);

    /**
     * Prepares the download for the catalog route.
     *
     * @param requestParams The default parameters for the request.
     * @param parameters    The parameters for the complete route.
     */
    void onPrepareDownloadCatalog(Map<String, String> requestParams, Map<String, String> parameters);
    //endregion

    //region Ticket
    /**
     * Gets the download runnable to get the ticket.
     *
     * @return The ticket download runnable.
     */
    DownloadRunnable getTicket(ICatalogItem catalogItem, OnProgressUpdateCallback progressUpdateCallback);

    /**
     * Prepares the download for the ticket route.
     *
     * @param requestParams The default parameters for the request.
     * @param parameters    The parameters for the complete route.
     */
    void onPrepareGetTicket(Map<String, String> requestParams, Map<String, String> parameters);
    //endregion

    //region Authorizations
    DownloadRunnable getCDNCodes(ICatalogItem catalogItem);

    /**
     * The CDN code fetch takes no progress callback, unlike the catalog and ticket downloads, yet
     * keeps the same two-map prepare hook.
     */
    void onPrepareGetCDNCodes(Map<String, String> requestParams, Map<String, String> parameters);
    //endregion

    //region Issue
    DownloadRunnable downloadIssueDescriptor(ICatalogItem catalogItem, OnProgressUpdateCallback progressUpdateCallback, HashMap<String, String> parameters);

    /**
     * Overload of the descriptor download that ties the work to an IssueDownloadService and its
     * IssueRunnable instead of a progress callback; both overloads take the same route parameter
     * map.
     */
    IssueDownloadRunnable downloadIssueDescriptor(ICatalogItem catalogItem, IssueDownloadService service, IssueDownloadService.IssueRunnable runnable, HashMap<String, String> parameters);

    /**
     * The page is given as an IPage wrapper here, while downloadIssueExtrasPage identifies a page
     * by a numeric id.
     */
    DownloadRunnable downloadIssuePagePdf(ICatalogItem catalogItem, IPage wrapper, OnProgressUpdateCallback progressUpdateCallback, HashMap<String, String> parameters, boolean force);

    /**
     * Unlike the other service-bound issue downloads, the common extras download takes no route
     * parameter map.
     */
    IssueDownloadRunnable downloadIssueExtrasCommon(ICatalogItem catalogItem, IssueDownloadService service, IssueDownloadService.IssueRunnable runnable);

    /**
     * The page id is an int, whereas IPage.getId returns a Long, so a caller holding a page
     * wrapper has to convert the value.
     */
    DownloadRunnable downloadIssueExtrasPage(ICatalogItem catalogItem, int pageId, OnProgressUpdateCallback progressUpdateCallback);

    /**
     * Service-bound like the descriptor overload above, and typed with HashMap parameters like the
     * other issue downloads.
     */
    IssueDownloadRunnable downloadIssuePagesZip(ICatalogItem catalogItem, IssueDownloadService service, IssueDownloadService.IssueRunnable runnable, HashMap<String, String> parameters);

    /**
     * Progress-callback based; its prepare hook is onPrepareDownloadIssuePdfSize and its route
     * getter getIssuePdfsSizeRoute.
     */
    DownloadRunnable downloadIssuePdfsSize(ICatalogItem catalogItem, OnProgressUpdateCallback progressUpdateCallback, HashMap<String, String> parameters);

    IssueDownloadRunnable downloadIssueExtras(ICatalogItem catalogItem, IssueDownloadService service, IssueDownloadService.IssueRunnable runnable, HashMap<String, String> parameters);

    IssueDownloadRunnable downloadIssueSearchData(ICatalogItem catalogItem, IssueDownloadService service, IssueDownloadService.IssueRunnable runnable, HashMap<String, String> parameters);

    IssueDownloadRunnable downloadIssueArticles(ICatalogItem catalogItem, IssueDownloadService service, IssueDownloadService.IssueRunnable runnable, HashMap<String, String> parameters);

    /**
     * The page id arrives as a String here, while other page-level methods take an int or an
     * IPage.
     */
    IssueDownloadRunnable downloadIssueRaster(ICatalogItem catalogItem, String pageid, IssueDownloadService service, IssueDownloadService.IssueRunnable runnable, HashMap<String, String> parameters);

    /**
     * Prepares the download for the descriptor issue route.
     *
     * @param requestParams The default parameters for the request.
     * @param parameters    The parameters for the complete route.
     */
    void onPrepareDownloadIssueDescriptor(Map<String, String> requestParams, Map<String, String> parameters);

    /**
     * Each hook in this group matches the download of the same resource and takes the default
     * request parameters first and the route parameters second.
     */
    void onPrepareDownloadIssueArticles(Map<String, String> requestParams, Map<String, String> parameters);

    void onPrepareDownloadIssueExtras(Map<String, String> requestParams, Map<String, String> parameters);

    void onPrepareDownloadIssueExtrasCommon(Map<String, String> requestParams, Map<String, String> parameters);

    void onPrepareDownloadIssueExtrasPage(Map<String, String> requestParams, Map<String, String> parameters);

    void onPrepareDownloadIssuePagePdf(Map<String, String> requestParams, Map<String, String> parameters);

    void onPrepareDownloadIssuePagesZip(Map<String, String> requestParams, Map<String, String> parameters);

    void onPrepareDownloadIssuePdfSize(Map<String, String> requestParams, Map<String, String> parameters);

    void onPrepareDownloadIssueRaster(Map<String, String> requestParams, Map<String, String> parameters);

    void onPrepareDownloadIssueSearchData(Map<String, String> requestParams, Map<String, String> parameters);

    //region Routes
    String getIssueRoute(String issueId, Map<String, String> parameters);
    //endregion
    //endregion

    //region Advertising
    DownloadRunnable downloadAdvertisingDescriptor(HashMap<String, String> parameters, OnProgressUpdateCallback progressUpdateCallback);

    /**
     * Prepare hook for the advertising descriptor, with the same two-map shape as the issue hooks.
     */
    void onPrepareDownloadAdvertisingDescriptor(Map<String, String> requestParams, Map<String, String> parameters);

    /**
     * Every banner identifier is a separate string argument instead of an entry in a parameter
     * map.
     */
    DownloadRunnable downloadBanner(String catalogId, String issueId, String bannerId, String size, String format, OnProgressUpdateCallback progressUpdateCallback);

    /**
     * Prepare hook for the banner download above.
     */
    void onPrepareDownloadBanner(Map<String, String> requestParams, Map<String, String> parameters);

    //region Routes
    String getAdvertisingDescriptorDownloadRoute(String platform, Map<String, String> parameters);

    String getAdvertisingBannerDownloadRoute(String magazineId, String issueCode, String zoneId, Map<String, String> parameters);
    //endregion
    //endregion

    //region Routes
    //region Download routes
    String getCatalogRoute(String platform, Map<String, String> parameters);

    /**
     * The CDN implementation returns the base route unchanged.
     */
    String getGetAuthorizationsRoute(Map<String, String> parameters);

    String getExternalCatalogRoute(Map<String, String> parameters);

    String getIssueBaseRoute(String catalog, Map<String, String> parameters);

    /**
     * The CDN implementation builds this path from the URL-encoded issue id, the format and the
     * page size, then appends the query string.
     */
    String getIssuePageRoute(String issueID, String format, String pageSize, String page, Map<String, String> parameters);

    /**
     * Same argument list as the page route; the CDN implementation swaps in a previewPage segment.
     */
    String getIssuePagePreviewRoute(String issueID, String format, String pageSize, String page, Map<String, String> parameters);

    String getIssueRasterRoute(String issueID, String raster, Map<String, String> parameters);

    String getIssueSearchdataRoute(String issueID, Map<String, String> parameters);

    /**
     * Takes the pages as a single string next to the issue id.
     */
    String getIssuePagesRoute(String issueID, String pages, Map<String, String> parameters);

    String getIssuePdfsSizeRoute(String issueID, Map<String, String> parameters);

    /**
     * Takes a resource URL alongside the issue id, unlike the other extras routes.
     */
    String getIssueExtrasResourceRoute(String issueID, String resourceUrl, Map<String, String> parameters);

    String getIssueExtrasRoute(String issueID, Map<String, String> parameters);

    /**
     * The page id is a String here, unlike the int taken by downloadIssueExtrasPage.
     */
    String getIssueExtrasPage(String issueID, String pageID, Map<String, String> parameters);

    String getIssueExtrasCommon(String issueID, Map<String, String> parameters);

    String getIssueArticlesRoute(String issueID, Map<String, String> parameters);

    /**
     * Builds the route for sending receipts; Params.RECEIPTS names the matching parameter key.
     */
    String getSendReceiptsRoute(Map<String, String> parameters);

    String getDownloadTicketRoute(String issue, Map<String, String> parameters);

    String getDownloadConfigurationRoute(String id, Map<String, String> parameters);

    /**
     * Returns a route string, like the getters around it, not subscription data.
     */
    String getActiveSubscriptions(Map<String, String> parameters);

    /**
     * Needs both a catalog id and an issue id, unlike the issue routes that take the issue id
     * alone.
     */
    String getIssueCoverRoute(String catalogId, String issueId, Map<String, String> parameters);
    //endregion
    //endregion

    Pair<String, String>  getCatalogCredentials();

    /**
     * Returns a plain Map, like getDefaultUpdateConfParams, so methods that require a HashMap need
     * a copy of it.
     */
    Map<String, String> getDefaultParams(String applicationName);
}
