/*
 * Declares the tracking operations for app lifecycle, user account, app sections, catalog,
 * reading, issue actions, purchases, downloads and banners, plus persistState. It defines
 * EventState, which VPTrackerEvent2 keeps as each event's state, and the IssueAction and
 * ViewerTool enums. Many methods take an EventState, so the caller chooses START, END or PUNCTUAL
 * per call. Others reuse VPTrackerEvent2's nested enums for results, stores and banner types.
 */
package com.selsaria.viewerplus.core.tracker;

import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.ArrayList;

public interface VPTrackerInterface2 {
    /**
     * VPTrackerEvent2 keeps this value and returns it from getState, but writes it into neither
     * getDataToString nor getKey. Two events that differ only in state therefore produce the same
     * record apart from the timestamp.
     */
    public enum EventState {
        START, END, PUNCTUAL
    }

    /**
     * Passed to trackIssueAction; only the constant identifies the action, as no code or name is
     * attached.
     */
    public enum IssueAction {
        READ, DOWNLOAD, DELETE, PURCHASE, SUBSCRIBE, READ_PREVIEW, SUMMARY
    }

    /**
     * Each tool carries the label returned by getName, which is not always the constant name in
     * lower case. For example, BOOKMARK gives "segnalibro" and VOCALNOTE gives "nota vocale", with
     * a space.
     */
    public enum ViewerTool {
        HOME("home"),
        BOOKMARK("segnalibro"),
        NOTE("nota"),
        MARKER("marker"),
        PEN("pen"),
        SHARE("share"),
        BINDER("binder"),
        SEARCH("ricerca"),
        HELP("help"),
        VOCALNOTE("nota vocale"),
        TEXTOVERLAY("textoverlay"),
        HYPERLINK("hyperlink"),
        SCREENCAPTURE("cattura schermo"),
        INDEX("index"),
        MOSAIC("mosaic"),
        SLIDER("slider"),
        RICHTEXT("richtext");

        private final String mName;

        ViewerTool(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    public void persistState();

    /****** APP SECTION *******/
    public void trackAppInstall();

    public void trackAppUpdate();

    public void trackAppOpen();

    public void trackPushOpenApp();

    public void trackAppBackground();

    /**
     * The lifecycle methods above take no state; foreground and preload take an EventState, so the
     * caller marks START, END or PUNCTUAL.
     */
    public void trackAppForeground(EventState state);

    public void trackAppPreload(EventState state);

    /*********USER******/
    public void trackUserLogin(boolean persistent, String result);

    public void trackUserRegistration();

    public void trackUserAccountEdit(boolean hasImage);

    /********* APP SECTION ***********/
    public void trackAppSectionOpen(VPAppSection appSection);

    /**
     * The overloads add context step by step: catalog item, then page, then either an extra
     * content or an article. The two five-argument forms differ only in the type of the last
     * parameter, so passing a bare null there is ambiguous and needs a cast.
     */
    public void trackAppSectionOpen(VPAppSection appSection, ICatalogItem catalogItem);

    public void trackAppSectionOpen(VPAppSection appSection, ICatalogItem catalogItem, IPage page);

    public void trackAppSectionOpen(VPAppSection appSection, ICatalogItem catalogItem, IPage page, IExtra extraContent);

    public void trackAppSectionOpen(VPAppSection appSection, ICatalogItem catalogItem, IPage page, IArticle article);

    public void trackArticleTextView(ICatalogItem catalogItem, IArticle article, EventState state);

    public void trackTrayItemInteraction(VPAppSection appSection, String item);

    public void trackTrayOpen(VPAppSection appSection, EventState state);

    public void trackDeviceRotation(VPAppSection appSection, ICatalogItem catalogItem);

    /********* CATALOG SECTION ***********/
    public void trackCatalogUpdate(VPAppSection appSection, VPTrackerEvent2.VPTrackerEventResult refresh, EventState state);

    /********* NEWSSTAND PANEL ***********/
    public void trackNewsstandPanelSelection(ICatalogKey newsstandKey);

    public void trackNewsstandPanelIssueSelection(ICatalogItem catalogItem);

    public void trackNewsstandPanelItemInteraction(ICatalogKey catalogKey, ICatalogItem catalogItem);

    /********* ISSUE SECTION ***********/
    public void trackIssueView(VPAppSection appSection, ICatalogItem catalogItem, String issueSection, EventState issueViewState);

    public void trackArticleTextTool();

    public void trackArticleTextBookmark(boolean pageBookmarkNewValue);

    public void trackArticleTextNote();

    public void trackArticleTextHighlight();

    public void trackArticleTextSpeech(EventState state);

    /********* READER SECTION ***********/

    public void trackReaderView(VPAppSection appSection, ICatalogItem catalogItem, ArrayList<IPage> renderedPages, EventState readerViewState);

    public void trackPageView(VPAppSection appSection, ICatalogItem catalogItem, IPage page, EventState pageViewState);

    public void trackExtraContentView(ICatalogItem catalogItem, IExtra extraContent, EventState extraContentViewState);

    /**
     * extraContentItem is a plain int, like the item id that VPTrackerEvent2.setExtraData writes
     * as a decimal string; it cannot be null.
     */
    public void trackExtraContentItemView(ICatalogItem catalogItem, IExtra extraContent, int extraContentItem);

    public void trackPageZoom(ICatalogItem catalogItem, IPage page);

    public void trackPageShare(ICatalogItem catalogItem, IPage page, String shareProvider);

    public void trackPageBookmark(ICatalogItem catalogItem, IPage page, boolean before);

    public void trackPageNote(ICatalogItem catalogItem, IPage page);

    public void trackPageBind(ICatalogItem catalogItem, IPage page, boolean before);

    public void trackPageMarkerSession(ICatalogItem catalogItem, IPage page, EventState state);

    public void trackIssueTextSearch(ICatalogItem catalogItem, String searchTerm, int resultsNumber);

    public void trackViewerToolInteraction(ICatalogItem catalogItem, ViewerTool tool);

    public void trackIssueNavigation();

    /*************************** ISSUE INFRASTRUCTURE ............... EVENT ACTIONS ****************************/

    public void trackIssueAction(ICatalogItem catalogItem, IssueAction action);

    public void trackIssueDeletion(VPAppSection appSection, ICatalogItem catalogItem);

    /********* SHOP SECTION **********/

    // purchase issue
    public void trackPurchaseIssue(VPAppSection section, String productSku, String purchasePrice, ICatalogItem catalogItem, Float purchasePriceValue, String purchasePriceCurrency, VPTrackerEvent2.VPTrackerStore store, VPTrackerEvent2.VPTrackerEventResult result);

    // purchase subscription
    public void trackPurchaseSubscription(VPAppSection section, String productSku, String purchasePrice, Float purchasePriceValue, String purchasePriceCurrency, VPTrackerEvent2.VPTrackerStore store, VPTrackerEvent2.VPTrackerEventResult result);

    //restore inapp purchase
    public void trackPurchasesRestore(VPAppSection section);

    //COUPON ACTIVATION
    public void trackCouponActivation(VPAppSection section, String couponText, VPTrackerEvent2.VPTrackerEventResult result);

    /********* DOWNLOAD INFRASTRUCTURE ***************/
    public void trackIssueDownloadFull(ICatalogItem catalogItem, EventState state);

    /**
     * Download methods take both a result and an EventState. VPTrackerEvent2 puts a result's
     * ordinal into its data but holds the state only in memory.
     */
    public void trackIssueBaseDownload(VPAppSection appSection, ICatalogItem catalogItem, VPTrackerEvent2.VPTrackerEventResult result, EventState state);

    public void trackIssuePageDownload(ICatalogItem catalogItem, IPage page, VPTrackerEvent2.VPTrackerEventResult result, EventState state);

    /************************** BANNERS ********************************************************************************************************/

    public void trackBannerView(VPAppSection appSection, String campaignId, String bannerId, VPTrackerEvent2.VPTrackerBannerType bannerType);

    /**
     * Through VPTrackerEvent2.setBannerData, a banner type is recorded by its numeric code and an
     * action by its ordinal. trackBannerView carries neither action nor description.
     */
    public void trackBannerAction(VPAppSection appSection, String campaignId, String bannerId, VPTrackerEvent2.VPTrackerBannerType bannerType, VPTrackerEvent2.VPTrackerBannerAction bannerAction, String actionDescription);
}
