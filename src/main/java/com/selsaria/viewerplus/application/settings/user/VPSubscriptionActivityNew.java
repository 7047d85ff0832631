/*
 * Shows a subscriptions screen with two lists: subscriptions that can be bought from the catalog
 * and subscriptions the receipt cache reports as active, plus a row that restores past purchases.
 * onCreate reads the magazine extras, builds the views and fills both lists through
 * populateOrRefreshLayout. The same method runs again after a restore or after a matching
 * purchase, in each case once the catalog has been fetched again. A purchase receiver is
 * registered only between onResume and onPause, so purchases refresh the lists only while the
 * screen is in front.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.activity.VPBaseActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.widget.XRItemViewBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VPSubscriptionActivityNew extends VPBaseActivity {
    public static final String EXTRA_MAGAZINE_ID = "magazineId";
    public static final String EXTRA_MAGAZINE_LABEL = "magazineLabel";
    protected String mMagazineId;
    protected String mMagazineLabel;

    private LinearLayout mAvailableSubscriptionContainer;
    private LinearLayout mActiveSubscriptionContainer;

    private List<ISubscription> availableSubscriptionList;

    /**
     * Forwards purchase broadcasts to the activity's onItemPurchased; it receives them only while
     * registered in onResume.
     */
    ItemPurchasedReceiver itemPurchasedReceiver = new ItemPurchasedReceiver() {

        @Override
        public void onItemPurchased(String sku) {
            VPSubscriptionActivityNew.this.onItemPurchased(sku);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets keep any orientation.
        if (!VPUtilities.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // If extras exist but lack a magazine id, the app id is used instead. With no extras at
        // all, both fields stay null.
        if (getIntent().getExtras() != null) {
            mMagazineId = getIntent().getExtras().getString(EXTRA_MAGAZINE_ID, VPApplication.getInstance().getVPConfiguration().getAppId());
            mMagazineLabel = getIntent().getExtras().getString(EXTRA_MAGAZINE_LABEL);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // With a label the title reads as the subscriptions string, then " - ", then the
            // label; without one the default title is kept.
            if (mMagazineLabel != null) {
                actionBar.setTitle(getResources().getString(R.string.subscriptions) + " - " + mMagazineLabel);
            }
        }

        // The layout must be set before the findViewById calls below, or they find no views.
        setContentView(R.layout.activity_subscription);

        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(VPAppSection.SUBSCRIPTIONS);

        mAvailableSubscriptionContainer = (LinearLayout) findViewById(R.id.subscriptions_available_container);
        mActiveSubscriptionContainer = (LinearLayout) findViewById(R.id.subscriptions_active_container);

        View view = findViewById(R.id.restore_subscriptions);
        // The restore row reuses a view that already sits in the layout and only gets a title and
        // a click handler.
        XRItemViewBuilder builder = new XRItemViewBuilder(this, view);
        builder.setTitle(getResources().getString(R.string.restore_subscriptions));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRestoreSubscriptions(v);
            }
        });

        populateOrRefreshLayout();
    }

    /**
     * Each call clears and rebuilds both containers, so it can be repeated without duplicating
     * rows.
     */
    protected void populateOrRefreshLayout() {
        populateAvailableSubscriptionsContainer(mAvailableSubscriptionContainer);
        populateActiveSubscriptionsContainer(mActiveSubscriptionContainer);
    }

    @Override
    protected void onResume() {
        super.onResume();

        itemPurchasedReceiver.registerReceiver(this);
    }

    /**
     * called before currently activity is hidden
     */
    @Override
    protected void onPause() {
        // Unregistering before super.onPause mirrors the registration in onResume, so the receiver
        // is never left registered while paused.
        itemPurchasedReceiver.unregisterReceiver(this);

        super.onPause();
    }

    /**
     * called when activity is no longer visible to the user
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * called before the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the back button; super still runs and its return value is passed
        // on.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XRLog.d("onActivityResult with requestCode %d, resultCode %d", requestCode, resultCode);
        // Every result is forwarded, whatever its request code, so the purchase manager can finish
        // a purchase flow started by onSubscriptionSelected.
        VPApplication.getInstance().getPurchaseManager().handleActivityResult(requestCode, resultCode, data);
    }

    protected void onRestoreSubscriptions(View view) {
        // The wait dialog stays up through both the restore and the following catalog fetch. It is
        // dismissed in the fetch callback whatever DownloadResult reports.
        showWaitDialog(this, false);
        VPApplication.getInstance().getPurchaseManager().restoreTransactions(new OnRestoreTransactionComplete() {
            @Override
            public void onRestoreTransactionComplete() {
                VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
                    @Override
                    public void onFetchComplete(ICatalogNew downloadedCatalog, DownloadResult e) {
                        populateOrRefreshLayout();
                        dismissWaitDialog();
                    }
                });
            }
        });
    }

    protected void onItemPurchased(String purchasedSku) {
        XRLog.d("purchasedSku: " + purchasedSku);
        // search if result sku, is subscription type
        for (ISubscription subscription : availableSubscriptionList) {
            // The match is a substring test: a catalog sku "abc.monthly" matches a purchased sku
            // "monthly". Each matching entry starts its own catalog fetch and refresh.
            if (subscription.getSku().contains(purchasedSku)) {
                showWaitDialog(this, false);
                VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
                    @Override
                    public void onFetchComplete(ICatalogNew downloadedCatalog, DownloadResult e) {
                        populateOrRefreshLayout();
                        dismissWaitDialog();
                    }
                });
            }
        }
    }

    public void onSubscriptionSelected(final ISubscription subscription) {
        // 1000 is passed as the request code; the result comes back through onActivityResult.
        VPApplication.getInstance().getPurchaseManager().purchaseItem(this, subscription, 1000);
    }

    /**
     * Builds the list of purchasable subscriptions: catalog entries for the app id whose store is
     * "all" or the configured store and that are active. When categorized subscriptions are
     * enabled, the magazine must also equal mMagazineId, so a screen opened without extras, where
     * mMagazineId is null, lists none.
     */
    protected List<ISubscription> onCreateSubscriptionList() {
        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        List<ISubscription> catalogSubs = VPApplication.getInstance().getCatalogManager().getCatalog()
                .getSubscriptions(appId);
        List<ISubscription> availSubs = new ArrayList<>();
        for (ISubscription subscription : catalogSubs) {
            if (subscription.getStore().equals("all")
                    || subscription.getStore().equals(VPApplication.getInstance().getVPConfiguration().getStore().getWSStoreString())) {
                if (subscription.isActive()) {
                    if (!VPApplication.getInstance().getVPConfiguration().isCategorizedSubscriptionsEnabled()) {
                        availSubs.add(subscription);
                    } else if (subscription.getMagazine().equals(mMagazineId)) {
                        availSubs.add(subscription);
                    }
                }
            }
        }
        XRLog.d("onCreateSubscriptionList: " + availSubs);
        return availSubs;
    }

    /**
     * Builds the list of active subscriptions from the cached receipts and filters it against the
     * catalog and the configured store. Returns an empty list when the cache is null.
     */
    protected List<ActiveSubscription> onCreateActiveSubscriptionList() {
        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        List<ISubscription> catalogSubs = VPApplication.getInstance().getCatalogManager().getCatalog()
                .getSubscriptions(appId);
        List<ActiveSubscription> activeSubs = VPApplication.getInstance().getReceiptManager().getCachedActiveSubs();
        List<ActiveSubscription> activeSubscriptions = new ArrayList<>();

        XRLog.d("Active subs: " + activeSubs);
        if (activeSubs != null) {
            for (ActiveSubscription subscription : activeSubs) {
                // The magazine is looked up by exact sku match in the catalog. If several entries
                // match, the last one wins; if none match it stays "", which never equals a real
                // magazine id.
                String magazineId = "";
                for (ISubscription sub : catalogSubs) {
                    if (sub.getSku().equals(subscription.getSku())) {
                        magazineId = sub.getMagazine();
                    }
                }

                String wsStoreString = VPApplication.getInstance().getVPConfiguration().getStore().getWSStoreString();
                // Same-store subscriptions follow the categorized rule. For example, with
                // categorization on and mMagazineId "m1", a sub whose catalog entry has magazine
                // "m1" is kept and one with no catalog entry is dropped.
                if (subscription.getStore().equals(wsStoreString)) {
                    if (!VPApplication.getInstance().getVPConfiguration().isCategorizedSubscriptionsEnabled()) {
                        activeSubscriptions.add(subscription);
                    } else if (magazineId.equals(mMagazineId)) {
                        activeSubscriptions.add(subscription);
                    }
                } else if (!subscription.getStore().equals("itunes")
                        && !subscription.getStore().equals("amazon")
                        && !subscription.getStore().equals("play")
                        && !subscription.getStore().equals("samsung")
                        && (subscription.getMagazineId() == null || subscription.getMagazineId().equalsIgnoreCase(mMagazineId))) {
                    activeSubscriptions.add(subscription);
                }
            }
        }

        XRLog.d("onCreateActiveSubscriptionList: " + activeSubscriptions);
        return activeSubscriptions;
    }

    protected void populateAvailableSubscriptionsContainer(LinearLayout containerLayout) {
        containerLayout.removeAllViews();

        // Stored in the field so onItemPurchased can check later purchases against what is on
        // screen.
        availableSubscriptionList = onCreateSubscriptionList();

        if (availableSubscriptionList != null && availableSubscriptionList.size() > 0) {
            for (final ISubscription availableSubscription : availableSubscriptionList) {
                XRItemViewBuilder builder = new XRItemViewBuilder(this);

                String name = availableSubscription.getName();
                // The price shown as the subtitle comes from the purchase manager, not from the
                // catalog entry.
                String price = VPApplication.getInstance().getPurchaseManager().getPrice(availableSubscription);

                builder.setTitle(name);
                builder.setSubtitle(price);
                builder.setIconResource(R.drawable.icon_tray_subscriptions);
                builder.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSubscriptionSelected(availableSubscription);
                    }
                });

                containerLayout.addView(builder.build());
            }
        } else {
            // An empty or null list gives a single disabled placeholder row instead of leaving the
            // section blank.
            XRItemViewBuilder builder = new XRItemViewBuilder(this);
            builder.setTitle(getResources().getString(R.string.no_available_subscriptions));
            View view = builder.build();
            view.setEnabled(false);
            containerLayout.addView(view);
        }
    }

    protected void populateActiveSubscriptionsContainer(LinearLayout containerLayout) {
        containerLayout.removeAllViews();

        List<ActiveSubscription> activeSubscriptions = onCreateActiveSubscriptionList();

        if (activeSubscriptions != null && activeSubscriptions.size() > 0) {
            String dateFormat = "dd/MM/yyyy";
            // One formatter serves all rows. End dates are epoch milliseconds shown as
            // day/month/year with two-digit day and month.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
            for (ActiveSubscription activeSubscription : activeSubscriptions) {
                String subscriptionName = VPApplication.getInstance().getUserManager().getSubscriptionName(activeSubscription);

                XRItemViewBuilder builder = new XRItemViewBuilder(this);

                // A description, when present, replaces the built title. Otherwise the title is
                // the user manager's name for the subscription, then " - ", then the
                // subscription's name, with the "subscription" string passed as its fallback.
                String title = activeSubscription.getDescription() == null ? subscriptionName + " - " + activeSubscription.getName(getResources().getString(R.string.subscription)) : activeSubscription.getDescription();
                builder.setTitle(title);

                String subtitle = "";

                // An end date of 0 means none is known, so the row gets no subtitle.
                if (activeSubscription.getEndDate() != 0) {
                    String endPeriod = simpleDateFormat.format(new Date(activeSubscription.getEndDate()));
                    subtitle = getResources().getString(R.string.subscription_end_at) + " " + endPeriod;
                    builder.setSubtitle(subtitle);
                }

                containerLayout.addView(builder.build());
            }
        } else {
            XRItemViewBuilder builder = new XRItemViewBuilder(this);
            builder.setTitle(getResources().getString(R.string.no_active_subscriptions));
            View view = builder.build();
            view.setEnabled(false);
            containerLayout.addView(view);
        }
    }
}
