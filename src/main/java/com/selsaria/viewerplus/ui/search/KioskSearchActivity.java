/*
 * Searches the kiosk catalog by magazine name and keeps the visible issue cells in step with
 * download, purchase and readability broadcasts. onCreate builds receivers that each forward to
 * one of the on* handlers. It then flattens all categories into one list, keeps only the first
 * item for each id and sorts the list by name. Each keystroke filters that list and shows the
 * matches in a new KioskSearchAdapter, and every issue action is passed on to the application's
 * actions controller. A handler finds the matching visible AbstractIssueView and refreshes it on
 * the UI thread, or, for a blocking event, shows or dismisses a shared wait dialog.
 */
package com.selsaria.viewerplus.ui.search;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.AbstractIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActions;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActionsController;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueDownloadResultController;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.search.adapter.KioskSearchAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KioskSearchActivity extends VPBaseSearchActivity implements IIssueActions {
    private KioskSearchAdapter adapter;
    private RecyclerView recylerView;
    /**
     * Items grouped by category. The same issue can appear in more than one category, which is why
     * onCreate removes duplicates.
     */
    private Map<String, List<ICatalogItem>> kioskItems;
    /**
     * A deduplicated, name-sorted copy that every query filters. It is built once in onCreate, and
     * queries never read the catalog again.
     */
    private List<ICatalogItem> uniqueIssuesGrid;

    private GridLayoutManager mGridLayoutManager;
    private IssueDownloadResultReceiver mDownloadResultReceiver;
    private IssueDownloadStartedReceiver mDownloadStartedReceiver;
    private IssueDownloadProgressReceiver mDownloadProgressReceiver;
    private IssueDownloadPauseReceiver mDownloadPauseReceiver;
    private IssueReadableReceiver mIssueReadableReceiver;
    private ItemPurchasedReceiver mItemPurchasedReceiver;
    private IIssueActionsController mIssueActionsController;
    private IIssueDownloadResultController mIssueDownloadResultController;
    /**
     * Created lazily by showWaitDialog and set back to null by dismissWaitDialog, so each blocking
     * operation gets a new dialog.
     */
    protected VPWaitDialog mWaitDialog;

    /**
     * Called from onResume and mirrored by onUnregisterReceivers from onPause, which unregisters
     * the same five receivers.
     */
    protected void onRegisterReceivers(Context context) {

        mDownloadPauseReceiver.registerReceiver(context);
        mDownloadProgressReceiver.registerReceiver(context);
        mDownloadStartedReceiver.registerReceiver(context);
        mIssueReadableReceiver.registerReceiver(context);
        mItemPurchasedReceiver.registerReceiver(context);
    }

    protected void onUnregisterReceivers(Context context) {
        mDownloadPauseReceiver.unregisterReceiver(context);
        mDownloadProgressReceiver.unregisterReceiver(context);
        mDownloadStartedReceiver.unregisterReceiver(context);
        mIssueReadableReceiver.unregisterReceiver(context);
        mItemPurchasedReceiver.unregisterReceiver(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentResultView(this.getLayoutInflater().inflate(R.layout.activity_search_kiosk, null));
        // Each anonymous receiver only forwards its event to the activity handler of the matching
        // name.
        mDownloadStartedReceiver = new IssueDownloadStartedReceiver() {

            @Override
            public void onIssueDownloadStarted(String appId, Long issueId, boolean attrFromReceiver) {
                onIssueDownloadStart(appId, issueId, attrFromReceiver);
            }
        };

        mDownloadPauseReceiver = new IssueDownloadPauseReceiver() {

            @Override
            public void onIssueDownloadPaused(String appId, Long issueId, boolean attrFromReceiver) {
                // The KioskSearchActivity.this prefix is required here. Inside the receiver, an
                // unqualified call would resolve to this same overriding method and recurse.
                KioskSearchActivity.this.onIssueDownloadPaused(appId, issueId, attrFromReceiver);
            }
        };
        mDownloadProgressReceiver = new IssueDownloadProgressReceiver() {

            @Override
            public void onIssueDownloadProgress(int progress, String appId, Long issueId, boolean attrFromReceiver) {


                onIssueDownloadProgressChange(progress, appId, issueId, attrFromReceiver);
            }
        };
        mDownloadResultReceiver = new IssueDownloadResultReceiver() {

            @Override
            public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadResult result, boolean attrFromReceiver) {

                onIssueDownloadResultChange(appId, issueId, result, attrFromReceiver);
            }
        };
        // Registered as soon as it is created and unregistered only in onDestroy.
        mDownloadResultReceiver.registerReceiver(this);
        mIssueReadableReceiver = new IssueReadableReceiver() {

            @Override
            public void onIssueReadable(String appId, Long issueId, boolean attrFromReceiver) {
                // Qualified for the same reason as the pause receiver: the receiver declares a
                // method with this name and signature.
                KioskSearchActivity.this.onIssueReadable(appId, issueId, attrFromReceiver);
            }

        };
        mItemPurchasedReceiver = new ItemPurchasedReceiver() {


            @Override
            public void onItemPurchased(String appId) {
                onIssuePurchased(appId);
            }
        };
        mIssueDownloadResultController = VPApplication.getInstance().getIssueDownloadResultController();
        mIssueActionsController = VPApplication.getInstance().getIssueActionsController();
        recylerView = (RecyclerView) findViewById(R.id.kiosk_recycler_view_search_result);


        kioskItems = VPApplication.getInstance()
                .getCatalogManager()
                .getCatalog()
                .getKioskCategorizedItems();
        recylerView = (RecyclerView) findViewById(R.id.kiosk_recycler_view_search_result);
        recylerView.setHasFixedSize(true);
        setupRecyclerView();
        // Holds the ids already taken. If issue 42 appears under two categories, only the copy
        // from the category iterated first is kept.
        Set<Long> included = new LinkedHashSet<Long>();
        List<ICatalogItem> includedItems = new LinkedList<>();
        uniqueIssuesGrid = new LinkedList<>();
        // All categories are joined into one list in the map's key iteration order, and that order
        // decides which duplicate survives.
        for (String category : kioskItems.keySet()) {
            includedItems.addAll(kioskItems.get(category));
        }
        // keep only the first item for each id
        for (ICatalogItem item : includedItems) {
            if (!included.contains(item.getId())) {
                uniqueIssuesGrid.add(item);
                included.add(item.getId());
            }
        }
        // Sorts by magazine name ignoring case, so "alpha" comes before "Beta". Collections.sort
        // is stable, so equal names keep their first-seen order.
        Collections.sort(uniqueIssuesGrid, comparator);
        mSearchView.setQueryHint(getResources().getString(R.string.search_kiosk_box_hint));
        setNoResultFoundMessageText(R.string.search_no_result);

    }

    /**
     * Takes the column count from the portrait or landscape integer resource. It runs again on
     * configuration changes so the grid follows the new orientation.
     */
    private void setupRecyclerView() {


        int numColums;
        if (VPUtilities.getDeviceOrientation() == Configuration.ORIENTATION_PORTRAIT)
            numColums = getResources()
                    .getInteger(R.integer.num_columns_grid_port);
        else
            numColums = getResources()
                    .getInteger(R.integer.num_columns_grid_land);
        mGridLayoutManager = new GridLayoutManager(this, numColums);
        recylerView.setLayoutManager(mGridLayoutManager);

    }

    private Comparator comparator = new Comparator<ICatalogItem>() {
        @Override
        public int compare(ICatalogItem lhs, ICatalogItem rhs) {
            return lhs.getMagazineName().compareToIgnoreCase(rhs.getMagazineName());
        }
    };

    @Override
    protected boolean onQueryTextChange(String newText) {

        // An empty query clears the grid instead of listing every issue.
        if (newText.length() == 0) {
            clearResults();
            return true;
        } else {
            // Filtering runs synchronously, so the progress indicator is shown and hidden within
            // this one call.
            showProgress();
            List<ICatalogItem> results = new LinkedList<>();

            for (ICatalogItem item : uniqueIssuesGrid) {
                // A case-insensitive substring match: the query "REV" matches "Weekend Review".
                if (item.getMagazineName().toLowerCase().contains(newText.toLowerCase()))
                    results.add(item);
            }
            // A new adapter is built and attached on every keystroke.
            adapter = new KioskSearchAdapter(results);


            recylerView.setAdapter(adapter);
            hideProgress();
            if (adapter.getItemCount() == 0) {
                showNoResultFoundMessage();
            } else {
                hideNoResultFoundMessage();
            }

            return true;
        }
    }

    @Override
    protected boolean onQueryTextSubmit(String query) {
        VPUtilities.hideSoftInput(mSearchView);
        return true;
    }

    @Override
    protected void clearResults() {
        super.clearResults();
        // An empty adapter replaces the old one, so the grid shows nothing after a clear.
        adapter = new KioskSearchAdapter(new LinkedList<ICatalogItem>());
        recylerView.setAdapter(adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Rebuilds the layout manager so the column count matches the new orientation.
        setupRecyclerView();
    }

    @Override
    public void readIssue(View view, String appId, ICatalogItem item) {
        mIssueActionsController.readIssue(this, view, appId, item);
    }

    @Override
    public void deleteIssue(View view, String appId, ICatalogItem item) {
        mIssueActionsController.deleteIssue(this, view, appId, item);
    }

    @Override
    public void subscribe(View view, String appId, ICatalogItem item) {
        mIssueActionsController.subscribe(this, view, appId, item);
    }

    @Override
    public void previewIssue(View view, String appId, ICatalogItem item) {
        mIssueActionsController.previewIssue(this, view, appId, item);
    }

    @Override
    public void showSummary(View view, String appId, ICatalogItem item) {
        mIssueActionsController.showSummary(this, view, appId, item);
    }

    @Override
    public void downloadIssue(View view, String appId, ICatalogItem item) {
        mIssueActionsController.downloadIssue(this, view, appId, item);
    }

    @Override
    public void interruptDownload(View view, String appId, ICatalogItem item) {
        mIssueActionsController.interruptDownload(this, view, appId, item);
    }

    @Override
    public void resumeDownload(View view, String appId, ICatalogItem item) {
        // Resuming uses the same controller call as starting a download.
        downloadIssue(view, appId, item);
    }

    @Override
    public void purchaseIssue(View view, String appId, ICatalogItem item) {
        mIssueActionsController.purchaseIssue(this, view, appId, item);

    }

    @Override
    public void showMonohead(View view, String appId, ICatalogItem item, Map<String, String> data) {
        mIssueActionsController.showMonohead(this, view, appId, item, data);
    }

    /**
     * Looks only at the RecyclerView's attached children. An issue that is scrolled off screen
     * returns null, and its event is skipped. compareTo compares the Long ids by value, not by
     * reference.
     */
    private AbstractIssueView getIssueViewFromRecyclerView(final Long issueId) {

        for (int i = 0; i < recylerView.getChildCount(); i++) {
            View v = recylerView.getChildAt(i);
            if (v instanceof AbstractIssueView) {
                AbstractIssueView result = (AbstractIssueView) v;
                if (result.getItem().getId().compareTo(issueId) == 0)
                    return result;

            }
        }

        return null;
    }

    protected void onIssueDownloadPaused(String appId, Long issueId, boolean attrFromReceiver) {
        final AbstractIssueView result = getIssueViewFromRecyclerView(issueId);
        if (result != null) {
            // runOnUiThread runs the refresh at once when already on the UI thread and otherwise
            // posts it there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    result.refreshDrawableState();
                    result.refreshItemState();
                }
            });
        }
    }

    protected void onIssueDownloadProgressChange(final int progress, String app, Long issueId, boolean blocking) {
        final AbstractIssueView result = getIssueViewFromRecyclerView(issueId);
        if (result != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    result.refreshItemState();
                    result.setProgress(progress);
                }
            });
        }
    }

    protected void onIssueDownloadStart(final String app, final Long issueId, boolean blocking) {
        // A blocking start is shown as a modal wait dialog instead of a per-cell state change.
        if (blocking) {
            showWaitDialog();
        } else {
            final AbstractIssueView result = getIssueViewFromRecyclerView(issueId);
            if (result != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result.refreshItemState();
                        result.refreshDrawableState();
                    }
                });
            }
        }
    }

    protected void onIssueDownloadResultChange(String appId, final Long issueId, IssueDownloadResult result, boolean blocking) {
        // Dismissing the dialog here pairs with showWaitDialog in onIssueDownloadStart for
        // blocking downloads.
        if (blocking) {
            dismissWaitDialog();
        } else {
            final AbstractIssueView result2 = getIssueViewFromRecyclerView(issueId);
            if (result2 != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result2.refreshItemState();
                        result2.refreshDrawableState();
                    }
                });
            }
        }
        // Runs in both the blocking and non-blocking cases, after the view work.
        handleDownloadResult(result);

    }

    protected void onIssueReadable(final String appId, final Long issueId, boolean blocking) {

        // The item is looked up and fetched, and the preview opens only in the fetch callback. The
        // wait dialog therefore stays up until the fetch completes.
        if (blocking) {
            final ICatalogItem item =
                    VPApplication.getInstance()
                            .getCatalogManager()
                            .getCatalog()
                            .getIssueForId(appId, issueId);
            VPApplication.getInstance()
                    .getIssueManager()
                    .fetchIssue(appId, item, new IssueFetchCompleteListener() {
                        @Override
                        public void onFetchComplete(IIssue issue) {
                            VPApplication.getInstance().getIssueActionsController().readPreview(KioskSearchActivity.this, appId, item);
                            dismissWaitDialog();
                        }
                    });
        } else {

            // A non-blocking readable event only refreshes the cell's drawable state.
            final AbstractIssueView result = getIssueViewFromRecyclerView(issueId);
            if (result != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result.refreshDrawableState();
                    }
                });

            }
        }
    }

    /**
     * A purchase event carries only an app id, so every visible issue cell is refreshed.
     */
    protected void onIssuePurchased(final String appId) {
        for (int i = 0; i < recylerView.getChildCount(); i++) {
            final View v = recylerView.getChildAt(i);
            if (v instanceof AbstractIssueView) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AbstractIssueView result1 = (AbstractIssueView) v;
                        result1.refreshDrawableState();
                        result1.refreshItemState();
                    }
                });
            }

        }
    }

    private void handleDownloadResult(IssueDownloadResult result) {
        mIssueDownloadResultController.onIssueDownloadResult(this, result);
    }

    /**
     * show and dismiss both lock on the activity, so the null check, creation and show cannot
     * interleave with a dismiss called from another thread.
     */
    protected synchronized void showWaitDialog() {
        if (mWaitDialog == null) {
            mWaitDialog = new VPWaitDialog(this);
            mWaitDialog.setCancelable(false);
        }
        if (!mWaitDialog.isShowing()) {
            mWaitDialog.show();
        }
    }

    protected synchronized void dismissWaitDialog() {
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
        // The field is cleared even when the dialog was never shown, so the next showWaitDialog
        // builds a new one.
        mWaitDialog = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are active only while the activity is in the foreground, except the download
        // result receiver, which stays registered until destroy.
        onRegisterReceivers(this);
    }

    @Override
    public void onPause() {
        // Receivers are removed before the superclass pause runs.
        onUnregisterReceivers(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Balances the registration made in onCreate.
        mDownloadResultReceiver.unregisterReceiver(this);
        super.onDestroy();
    }
}
