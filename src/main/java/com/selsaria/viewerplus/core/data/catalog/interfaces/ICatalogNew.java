package com.selsaria.viewerplus.core.data.catalog.interfaces;

import android.util.Pair;

import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.catalog.IssueData;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.ILocalIssueProperties;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.release.IssueRelease;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazineEdition;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.PurchaseCase;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Read and write access to the processed catalog database, covering authorizations, issues,
 * magazines, subscriptions, releases and per-issue user data.
 */
public interface ICatalogNew {

    //---------------------------------------------------------------------------------------------
    // Authorizations
    //---------------------------------------------------------------------------------------------

    /**
     * Get the map of authorizations for the given application
     * @return - a map with keys = authorizations and values = labels
     */
    Map<String, String> getAllAuthorizations();

    /**
     * Get the list of authorizations ids for the given application
     * @return- a List of authorizations ids
     */
    List<String> getAllAuthorizationsIds();

    /**
     * Delete all sql authorizations for given authId since it was expired or not found.
     * @param authId - The authorizationId of the expired receipt
     * @return - The number of affected rows
     */
    int deleteAuthorizationsWhereAuthId(String authId);

    /**
     * Gets the Id of the authorization for which the given issueId bundle is available
     * @param issueSkuId - The unique Id of a product
     * @return - An authorization id
     */
    String getAuthorizationId(String issueSkuId);

    //---------------------------------------------------------------------------------------------
    // Issues
    //---------------------------------------------------------------------------------------------

    /**
     * Gets the {@link ICatalogItem} for a given productId (inappProductId on server)
     * @param productId - The Id of the product
     * @return {@link ICatalogItem}
     */
    ICatalogItem getIssueForId(String appId, Long productId);

    /**
     * Get all the {@link ICatalogItem} for the given application
     * @return - The List of {@link ICatalogItem} available in the given application
     */
    List<ICatalogItem> getAllIssues(String appId);

    /**
     * Get the Map of all issues objects with inappProductId as key
     * @param appId The id of the application
     * @return LinkedHashMap
     */
    Map<String, ICatalogItem> getKioskIssues(String appId);

    /**
     * Get list of issues for given panel (filters, query, etc.) and application.
     * @param panel - The panel to query to get the list of issues
     * @param appId - The id of the application
     * @return The list of issues matching panel
     */
    List<ICatalogItem> getIssuesForPanel(VPPanel panel, String appId);

    /**
     * Get list of issues for given panel (filters, query, etc.) and application.
     * @param panel - The panel to query to get the list of issues
     * @param appId - The id of the application
     * @param forAll - True if it is for general Kiosk purpose, false if panel is useful only for owned/bookmarked issues
     * @return The list of issues matching panel
     */
    List<ICatalogItem> getIssuesForPanel(VPPanel panel, String appId, boolean forAll);

    /**
     * Get list of issues of the given magazine and application.
     * @param appId - The id of the application
     * @param magazineId - The id of the magazine
     * @return The list of issues of the magazine
     */
    List<ICatalogItem> getIssuesForMagazineId(String appId, String magazineId);

    /**
     * Gets the bundle issue for the given inappProductId
     * @param appId - The id of the application
     * @param inappProductId - The product id used to identify product through Google Play API
     * @return The matching catalog item
     */
    ICatalogItem getIssueForSku(String appId, String inappProductId);

    /**
     * Gets the ICatalogItem instance for given issueCode and application
     * @param appId - The id of the application containing the issue
     * @param issueCode - The issue code (readable semantic)
     * @return The first ICatalogInstance matching request or null if none
     */
    ICatalogItem getIssueWithIssueCode(String appId, String issueCode);

    /**
     * Get the list of issues with the given release id, for the given application
     * @param appId - The id of the application
     * @param releaseId - The release (catalog) id
     */
    List<ICatalogItem> getIssuesWhereReleaseId(String appId, long releaseId);

    /**
     * Get the list of issues satisfying the given property, for the given app
     * @param appId - The id of the application
     * @param property - The property to set for the list of filtered catalog items
     * @param selection - The key to match for the property
     * @return - A List of filtered catalog items
     */
    List<ICatalogItem> getIssuesWhereProperty(String appId, String property, String selection);

    /**
     * Get the issue properties for the given issue id for the given application
     * @param appId - The id of the application
     * @param id - The issue id
     * @return - A Map with key = column, value = property value for this catalog item
     */
    Map<String, String> getProperties(String appId, Long id);

    //---------------------------------------------------------------------------------------------
    // Magazines
    //---------------------------------------------------------------------------------------------

    /**
     * Gets the sql {@link IMagazine} instance for given magazine id
     * @param appId - The id of the application
     * @param magazineId The id (readableSemantic) of the magazine
     * @return The {@link IMagazine} found
     */
    IMagazine getMagazine(String appId, String magazineId);

    /**
     * Get the list of magazines for the given application
     * @param appId - The id of the application
     * @return A {@link IMagazine} List
     */
    List<IMagazine> getMagazines(String appId);

    /**
     * Get the edition for the given magazine by edition id
     * @param editionId The id (readableSemantic) of the edition to query
     * @return - The edition instance
     */
    IMagazineEdition getMagazineEdition(String editionId);

    /**
     * Get all editions for the given magazine by magazine id
     * @param magazineId The id (readableSemantic) of the magazine to query
     * @return - The list of matching magazine editions
     */
    List<IMagazineEdition> getMagazineEditions(String magazineId);

    /**
     * Get the subscriptions for the given magazine
     * @param magazineId The id (readableSemantic) of the magazine
     * @return - The list of all subscriptions available for this magazine
     */
    List<ISubscription> getMagazineSubscriptions(String magazineId);

    /**
     * Get list of supplements for the given magazine
     * @param magazineId - The id (readableSemantic) of the magazine
     * @return - The list of supplements available for given magazine
     */
    List<String> getMagazineSupplementsForMagazineId(String magazineId);

    //---------------------------------------------------------------------------------------------
    // Subscriptions
    //---------------------------------------------------------------------------------------------

    /**
     * Gets the subscriptions for given magazine, grouped by api level.
     * @param magazineId - The id (readableSemantic) of the magazine for which the subscriptions must be queried
     * @return - A Map with key: apiLevel name (i.e Android, iPhone,etc...), value: the list of matching subscriptions for this api level
     */
    Map<String, List<ISubscription>> getMagazineSubscriptionsMap(String magazineId);

    /**
     * Get the list of subscriptions for the given application
     * @param appId - The id of the application
     * @return - The list of subscriptions for the given app
     */
    List<ISubscription> getSubscriptions(String appId);

    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------

    /**
     * Find all releases for issues for the given application
     * @return - A Map of issue releases
     */
    Map<String, List<IssueRelease>> getIssueReleases();

    /**
     * Find all skus of subscriptions for issue releases in given application
     * @return - A List of skus for all issue releases
     */
    List<String> getIssueReleasesSkus();

    /**
     * Returns a purchase case for the given purchasable item, paired with the issue releases that
     * this case applies to.
     */
    Pair<PurchaseCase, List<IssueRelease>> getPurchaseCase(IPurchasableItem purchasable);

    //---------------------------------------------------------------------------------------------
    // Datamanager and definitions
    //---------------------------------------------------------------------------------------------

    /**
     * Gets catalog item state for given catalog item
     * @param catalogItem - The catalog item instance we want state if for
     * @return - The state corresponding to this catalog item instance
     */
    IssueState getIssueState(String appId, ICatalogItem catalogItem);

    /**
     * Gets owned issues for the given application
     * @param appId - The id of the application
     * @return - The owned issues for the given application
     */
    Map<String, List<ICatalogItem>> getOwnedIssues(String appId);

    /**
     * Get the bookmarked issues
     * @return - The issues tagged as bookmarked
     */
    Map<String, List<ICatalogItem>> getBookmarkedIssues();

    /**
     * Return the Annotated issues
     */
    Map<String, List<ICatalogItem>> getAnnotatedIssues();

    /**
     * Return the Highlighted issues
     */
    Map<String, List<ICatalogItem>> getHighlightedIssues();

    /**
     * Return the binded issues
     */
    Map<String, List<ICatalogItem>> getBindedIssues();

    /**
     * Get the kiosk items grouped by category
     * @return - A Map of categorized catalog items
     */
    Map<String, List<ICatalogItem>> getKioskCategorizedItems();

    /**
     * Get the list of languages for all issue in catalog db
     * @return Sorted Languages list of all items
     */
    List<String> getIssueLanguages();

    /**
     * Gets the tree structure used to categorize the store
     * @return - A List representing Kiosk Category tree
     */
    List<ICategoryItem> getKioskCategoryTree();

    /**
     * Get the pages to download for given issue bundle
     * @param issueProductId - The product id of the issue to download the pages for
     * @return - A List of {@link IPage}
     */
    List<IPage> getBindedPages(Long issueProductId);

    /**
     * Get the articles for the given ( bundle, binded) issue, against which the pages in param must be linked
     * @param issueProductId - The product id of the issue to query
     * @return - A List of {@link IArticle}
     */
    List<IArticle> getBindedArticles(Long issueProductId);

    /**
     * Get the reader properties for given bundle
     * @param appId - The id of the application
     * @param id - The product id used to identify product through Google Play API to query
     * @return - The {@link IIssueReaderProperties} for given bundle
     */
    IIssueReaderProperties getIssueReaderProperties(String appId, Long id);

    /**
     * Get the highlighted items for the given ( bundle, binded) issue
     * @param id - The product id used to identify product through Google Play API
     * @return - The associated list of highlighted items
     */
    List<IHighlightedItem> getHighlightedItems(Long id);

    /**
     * Get bookmarks for the given ( bundle, binded) issue
     * @param issueProductId - The product id of the issue to query
     * @return - The List of {@link IBookmark}
     */
    List<IBookmark> getBookmarks(Long issueProductId);

    /**
     * Get IssueData class instance from Kiosk db given product id corresponding to an issue
     * @param issueProductId - The product id (billing_item.product_id)
     * @return - The IssueData instance linked to given product id
     */
    IssueData getIssueData(Long issueProductId);

    /**
     * Set IssueData into Kiosk db
     * @param issueData - The IssueData instance to insert into kiosk db
     */
    void setIssueData(IssueData issueData);

    /**
     * Finds Notes for the given ( bundle, binded) issue
     * @param id - The bundle id for which we search notes
     * @return - The List of notes for the given ( bundle, binded) issue
     */
    List<INote> getIssueNotes(Long id);

    /**
     * Gets Issue local properties for given product id
     * @param id - the bundle product id we request to get local properties for
     * @return {@link ILocalIssueProperties} properties
     */
    ILocalIssueProperties getLocalIssueProperties(Long id);

    /**
     * Get the last magazine edition which was saved for the given magazine
     * @param magazineId - The id (readableSemantic) of the magazine to query
     * @return An Issue Code
     */
    String getSavedEditionForMagazine(String magazineId);

    /**
     * Save the last magazine edition which was accessed for the given magazine
     * @param magazineId - The id (readableSemantic) of the magazine to query
     * @param issueCode - The issue code of the saved edition for magazine
     */
    void saveEditionForMagazine(String magazineId, String issueCode);

    /**
     * Gets the carousel of issues
     * @return {@link List< ICatalogItem >} carousel
     */
    List<ICatalogItem> getCarousel();

    /**
     * Gets the panels of the kiosk (category tabs)
     * @return {@link List< VPPanel >} kiosk panels
     */
    List<VPPanel> getKioskPanels();

    /**
     * Tells if issue needs an update or not
     *
     * @param id - the issue id for which we need to know if an update is available
     * @return - True if update is needed, false otherwise
     */
    boolean needUpdate(String appId, Long id);

    /**
     * Sets a flag for update needed for the given issue. This allows to keep track of the issues which need download again
     *
     * @param appId - The id of the application containing the issue
     * @param productId - The id of the issue for which we set update flag
     * @param needUpdate - The flag (can be true or false)
     */
    void setNeedUpdateForIssue(String appId, Long productId, boolean needUpdate);

    /**
     * Saves the latest issue date in db.
     * @param appId - The id of the application
     * @param productId - The id used to identify issue
     * @param definition - The new date of the issue
     */
    void saveNewIssueDate(String appId, Long productId, Date definition);

    /**
     * Gets the last saved issue date.
     * @param appId - The id of the application containing the issue
     * @param productId - The id used to identify issue
     *
     * @return The saved issue date
     */
    Date getSavedIssueDate(String appId, Long productId);

    /**
     * Save a purchase authorization classic purchase key
     * @param receiptResponses The map of response for different receipts
     */
    void savePurchaseAuthorizations(Map<String, ReceiptResponse> receiptResponses);
}
