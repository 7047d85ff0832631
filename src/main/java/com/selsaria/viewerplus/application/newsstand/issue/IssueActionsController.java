/*
 * Carries out each issue action for a given context and catalog item, recording most of them with
 * the issue tracker before acting. Download, resume, cancel, preview and delete calls go straight
 * to IssueDownloadService. Purchases go to the application's purchase manager, which needs an
 * Activity. Reading and the summary first fetch the issue through the issue manager behind a wait
 * dialog and only then start their screen, while subscriptions, the monohead and the preview
 * reader start at once. Reader screens get their tool switches from buildReaderIntent, which
 * combines global configuration flags with viewer.standardMode keys.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.application.newsstand.KioskMonoheadActivity;
import com.selsaria.viewerplus.application.settings.user.VPSubscriptionActivityNew;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.CatalogKey;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.summary.SummaryActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the issue actions: downloads and deletions through IssueDownloadService, purchases through
 * the purchase manager, and reading, summary, monohead and subscriptions by starting their screens.
 * The view may be null in every action.
 */
public class IssueActionsController implements IIssueActionsController {

    /**
     * Request code of an issue purchase; any code but 100 reaches the purchase manager through
     * the newsstand's onActivityResult.
     */
    public static final int REQUEST_CODE_PURCHASE_ISSUE = 1001;

    /**
     * Boolean extra that readPreview sets to true on the reader intent; readIssue leaves it unset.
     */
    public static final String EXTRA_PREVIEW = "preview";

    @Override
    public void subscribe(Context context, View v, String appId, ICatalogItem item) {
        // Tracked before the screen starts. The intent carries the item's magazine id and name
        // only when categorized subscriptions are on; otherwise the subscription screen opens
        // without them.
        track(item, VPTrackerInterface2.IssueAction.SUBSCRIBE);
        VPApplication app = VPApplication.getInstance();
        Intent intent = new Intent(context, app.getVPClassLoader().getSubscriptionActivityClass());
        // Categorized subscriptions are listed per magazine.
        if (app.getVPConfiguration().isCategorizedSubscriptionsEnabled()) {
            intent.putExtra(VPSubscriptionActivityNew.EXTRA_MAGAZINE_ID, item.getMagazineId());
            intent.putExtra(VPSubscriptionActivityNew.EXTRA_MAGAZINE_LABEL, item.getMagazineName());
        }
        context.startActivity(intent);
    }

    @Override
    public void purchaseIssue(Context context, View v, String appId, ICatalogItem item) {
        // A non-Activity context is logged and dropped before tracking, so a refused purchase is
        // not counted.
        if (!(context instanceof Activity)) {
            XRLog.w("purchaseIssue needs an activity, got %s", context);
            return;
        }
        track(item, VPTrackerInterface2.IssueAction.PURCHASE);
        // The purchase result comes back to the calling activity under request code 1001.
        VPApplication.getInstance().getPurchaseManager().purchaseItem((Activity) context, item, REQUEST_CODE_PURCHASE_ISSUE);
    }

    @Override
    public void showMonohead(Context context, View v, String appId, ICatalogItem item, Map<String, String> properties) {
        // The key must be Serializable, so the properties are copied into a HashMap.
        Map<String, String> props = properties != null ? new HashMap<String, String>(properties) : null;
        // A null properties map stays null in the key rather than becoming an empty map.
        CatalogKey key = new CatalogKey(item.getMagazineName(), appId, null, new String[] { item.getMagazineId() }, true, false, false, props);
        // The screen gets the key plus the magazine id and name as separate extras.
        Intent intent = new Intent(context, KioskMonoheadActivity.class);
        intent.putExtra("key", key);
        intent.putExtra("magazineId", item.getMagazineId());
        intent.putExtra("label", item.getMagazineName());
        context.startActivity(intent);
    }

    /**
     * Shared by downloadIssue and resumeDownload, so both are tracked as DOWNLOAD.
     */
    @Override
    public void actionDownloadIssue(Context context, String appId, ICatalogItem item) {
        track(item, VPTrackerInterface2.IssueAction.DOWNLOAD);
        IssueDownloadService.downloadIssue(context, appId, item);
    }

    @Override
    public void downloadIssue(Context context, View v, String appId, ICatalogItem item) {
        actionDownloadIssue(context, appId, item);
    }

    @Override
    public void interruptDownload(Context context, View v, String appId, ICatalogItem item) {
        // Cancels through the service and, unlike the other download calls, is not tracked.
        IssueDownloadService.cancelDownloadIssue(context, appId, item);
    }

    @Override
    public void resumeDownload(Context context, View v, String appId, ICatalogItem item) {
        // The download service goes on from the pages already stored.
        actionDownloadIssue(context, appId, item);
    }

    /**
     * Downloads the preview; the readable broadcast then brings the host back to readPreview.
     */
    @Override
    public void previewIssue(Context context, View v, String appId, ICatalogItem item) {
        // Not tracked here; the READ_PREVIEW event is sent later from readPreview.
        IssueDownloadService.downloadIssuePreview(context, appId, item);
    }

    /**
     * The issue is already fetched by the caller.
     */
    @Override
    public void readPreview(Context context, String appId, ICatalogItem item) {
        track(item, VPTrackerInterface2.IssueAction.READ_PREVIEW);
        // Unlike readIssue, there is no fetch or wait dialog: the reader starts at once with the
        // preview flag set.
        Intent intent = buildReaderIntent(context, appId, item);
        intent.putExtra(EXTRA_PREVIEW, true);
        context.startActivity(intent);
    }

    @Override
    public void readIssue(final Context context, View v, final String appId, final ICatalogItem item) {
        track(item, VPTrackerInterface2.IssueAction.READ);
        // The reader intent is built before the fetch, so the configuration is read at tap time.
        // The intent is started only once the fetch completes.
        fetchAndStart(context, appId, item, buildReaderIntent(context, appId, item));
    }

    @Override
    public void deleteIssue(Context context, View v, String appId, ICatalogItem item) {
        track(item, VPTrackerInterface2.IssueAction.DELETE);
        IssueDownloadService.deleteIssue(context, appId, item);
    }

    /**
     * The summary lists the sections of the fetched issue, so the issue is fetched first.
     */
    @Override
    public void showSummary(Context context, View v, String appId, ICatalogItem item) {
        track(item, VPTrackerInterface2.IssueAction.SUMMARY);
        // The summary screen class comes from the application's class loader, and it receives the
        // issue id and app id.
        Intent intent = new Intent(context, VPApplication.getInstance().getVPClassLoader().getIssueSummaryActivityClass());
        intent.putExtra(SummaryActivity.EXTRA_ISSUE_ID, item.getId().longValue());
        intent.putExtra(SummaryActivity.EXTRA_APP_ID, appId);
        fetchAndStart(context, appId, item, intent);
    }

    /**
     * Reader intent in standard mode: each tool is on when enabled globally and in
     * viewer.standardMode.
     */
    protected Intent buildReaderIntent(Context context, String appId, ICatalogItem item) {
        VPApplication app = VPApplication.getInstance();
        VPConfiguration config = app.getVPConfiguration();
        Intent intent = new Intent(context, app.getVPClassLoader().getReaderActivityClass());
        // Every switch needs both sides true. Example: with bookmarks enabled globally but
        // viewer.standardMode.enableBookmark absent, the result is false because that key defaults
        // to false.
        intent.putExtra("bookmarkEnabled", config.isBookmarkEnabled() && standardMode(config, "enableBookmark", false));
        intent.putExtra("binderEnabled", config.isBinderEnabled() && standardMode(config, "enableBinder", false));
        intent.putExtra("indexEnabled", config.isIndexEnabled() && standardMode(config, "enableIndex", false));
        intent.putExtra("searchEnabled", config.isSearchEnabled() && standardMode(config, "enableSearch", false));
        intent.putExtra("mosaicEnabled", config.isMosaicEnabled() && standardMode(config, "enableMosaic", false));
        intent.putExtra("richTextEnabled", config.isRichTextEnabled() && standardMode(config, "enableRichText", false));
        intent.putExtra("shareEnabled", config.isSharingEnabled() && standardMode(config, "enableSharing", false));
        intent.putExtra("helpEnabled", config.isHelpEnabled() && standardMode(config, "enableHelp", false));
        intent.putExtra("sliderEnabled", config.isSliderEnabled() && standardMode(config, "enableSlider", false));
        intent.putExtra("markerEnabled", config.isMarkerEnabled() && standardMode(config, "enableMarker", false));
        intent.putExtra("penEnabled", config.isPenEnabled() && standardMode(config, "enablePen", false));
        intent.putExtra("notesEnabled", config.isNotesEnabled() && standardMode(config, "enableNotes", false));
        // This is the only standard-mode key that defaults to true, so extras stay on when the key
        // is absent and the global flag is on. Its extra is named enableExtras rather than
        // following the xxxEnabled pattern.
        intent.putExtra("enableExtras", config.areExtrasEnabled() && standardMode(config, "enableExtras", true));
        // The back button has no global flag and depends on the standard-mode key alone, off by
        // default.
        intent.putExtra("backButtonEnabled", standardMode(config, "enableBackButton", false));
        // The reader also gets the issue id, unboxed from the item's id, and the app id.
        intent.putExtra("issueId", item.getId().longValue());
        intent.putExtra("appId", appId);
        return intent;
    }

    private boolean standardMode(VPConfiguration config, String tool, boolean defaultValue) {
        // Example: tool enablePen reads the key viewer.standardMode.enablePen and falls back to
        // defaultValue when the key is absent.
        return config.getBooleanForKey("viewer.standardMode." + tool, defaultValue);
    }

    /**
     * Fetches the issue behind a wait dialog, then starts the screen.
     */
    private void fetchAndStart(final Context context, String appId, ICatalogItem item, final Intent intent) {
        // The dialog is shown before the fetch starts, so it covers the whole wait.
        final VPWaitDialog dialog = new VPWaitDialog(context);
        dialog.show();
        VPApplication.getInstance().getIssueManager().fetchIssue(appId, item, new IssueFetchCompleteListener() {
            @Override
            public void onFetchComplete(IIssue issue) {
                // The issue passed to the callback is not used. The screen is started with the
                // intent built beforehand once the dialog is out of the way.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                context.startActivity(intent);
            }
        });
    }

    private void track(ICatalogItem item, VPTrackerInterface2.IssueAction action) {
        // Every tracked action goes through the application's VPTrackerInterface2 instance.
        VPApplication.getInstance().getVPTracker2().trackIssueAction(item, action);
    }
}
