/*
 * Runs the app's startup sequence and then hands off to the next screen. It first clears old app
 * data after an upgrade, then asks for external storage read permission. Once that is granted it
 * fetches advertising, then the catalog, and, when purchasing is enabled, starts the purchase
 * manager and loads prices. Last, it shows the splash banner and launches the next activity. Each
 * step starts from the previous step's callback, so the order is fixed. The permission callback is
 * kept in a field because the system returns the answer in a separate method.
 */
package com.selsaria.viewerplus.core;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.files.FileManager;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.ads.BannerView;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VPSplashScreenActivity extends VPLifeCycleActivity implements VPTrackerSectionInterface {

    /**
     * Name of the private preferences file that stores version codes between launches for the
     * purge check.
     */
    private static final String SHARED_PREFS_CONTEXT = "updateTask.data";
    private static final String SHARED_PREFS_LAST_APP_VERSION_CODE = "lastVersionCode";
    private static final String SHARED_PREFS_LAST_APP_VERSION_CODE_PURGE = "lastVersionCodePurge";
    /**
     * Default for a missing stored version code. It is also the default purge limit, so a first
     * launch (nothing stored) with no configured limit gives -1 <= -1, and the purge runs if it is
     * enabled.
     */
    private static final int INVALID_APP_VERSION_CODE = -1;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 100;
    protected VPApplication vpApplication;
    protected VPConfiguration vpConf;
    /**
     * Holds the callback from checkPermissions until the asynchronous permission result arrives in
     * onRequestPermissionsResult.
     */
    private VPSplashScreenActivity.OnCheckPermission mOnCheckPermission;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Crash reporting is started only outside dev mode. Phones are locked to portrait, while
        // tablets keep the rotation they request.
        super.onCreate(savedInstanceState);
        if (!VPApplication.getInstance().isInDevMode) {
            Fabric.with(this, new Crashlytics());
        }
        setContentView(R.layout.activity_splashscreen);
        if (!VPUtilities.isConnectionAvailable())
            VPToastUtils.showToastWithDuration(R.string.connection_not_available, Toast.LENGTH_LONG);
        if (!VPUtilities.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // vpConf must be assigned before tryPurgeAllApplicationData, which reads the purge flag
        // and limit from it.
        vpApplication = VPApplication.getInstance();
        vpConf = vpApplication.getVPConfiguration();
        tryPurgeAllApplicationData();
        // The publisher logo is drawn only when the configuration turns it on. Otherwise the
        // layout's default for that view stays.
        if (vpConf.getBooleanForKey("publisherLogo.enable", false) == true) {
            ImageView iv = (ImageView) findViewById(R.id.logo_publisher);
            iv.setBackgroundResource(R.drawable.logo_splash_publisher);
        }
        vpApplication.getVPTracker2().trackAppSectionOpen(VPAppSection.SPLASH);

        ProgressBar progress = (ProgressBar) findViewById(R.id.splashProgress);
        // Tints the indeterminate spinner with the splash colour. SRC_ATOP keeps the drawable's
        // shape and swaps its colour.
        progress.getIndeterminateDrawable().setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.splash_progressbar), PorterDuff.Mode.SRC_ATOP);

        initApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Nothing to do!
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Starts the callback chain: permission check, then advertising fetch, then fetchCatalog. If
     * permission is refused the activity finishes, and nothing further is fetched or launched.
     */
    protected void initApplication() {
        checkPermissions(new OnCheckPermission() {
            @Override
            public void onCheckPermissionSuccess() {
                XRLog.d("onCheckPermissionSuccess");

                vpApplication.getAdvertisingManager().fetch(new AdvertisingFetchCallback() {
                    @Override
                    public void onPrefetchComplete(boolean success) {
                    }

                    @Override
                    public void onFetchComplete(boolean success) {
                        // Moves on to the catalog whether the advertising fetch succeeded or not.
                        fetchCatalog();
                    }
                });

            }

            @Override
            public void onCheckPermissionFail() {
                XRLog.d("onCheckPermissionFail");
                finish();
            }
        });
    }

    /**
     * Stores the callback first, so onRequestPermissionsResult can reach it later. If the
     * permission is already granted, the success callback runs at once. Otherwise the system
     * dialog is shown and the answer arrives through onRequestPermissionsResult.
     */
    private void checkPermissions(final VPSplashScreenActivity.OnCheckPermission callback) {
        XRLog.d("checkPermissions");
        mOnCheckPermission = callback;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            XRLog.d("Permission not granted!");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                XRLog.d("requesting permissions");
                ActivityCompat.requestPermissions(VPSplashScreenActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
            }
        } else {
            callback.onCheckPermissionSuccess();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        XRLog.d("onRequestPermissionResult");
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE: {
                // One refused permission is enough to report failure and return, so the success
                // call after the switch is skipped.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        mOnCheckPermission.onCheckPermissionFail();
                        return;
                    }
                }
            }
            break;
        }
        mOnCheckPermission.onCheckPermissionSuccess();
    }

    /**
     * Records the start of the preload for tracking, then fetches the catalog. When purchasing is
     * on, onCatalogReady is only reached after the purchase manager has started and prices have
     * been requested.
     */
    protected void fetchCatalog() {
        VPApplication.getInstance().getVPTracker2().trackAppPreload(VPTrackerInterface2.EventState.START);
        vpApplication.getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
            @Override
            public void onFetchComplete(final ICatalogNew catalogItem, DownloadResult result) {
                XRLog.d("onFetchComplete");
                if (vpConf.isPurchasingEnabled()) {
                    vpApplication.getPurchaseManager().startUp(VPSplashScreenActivity.this, new OnPurchaseManagerStartupFinished() {
                        @Override
                        public void onStartupFinished(boolean success) {
                            // The startup success flag is only logged. Price loading goes ahead in
                            // both cases.
                            XRLog.d("PurchaseManager startup finished with success: " + success);
                            String currentAppId = vpApplication.getCatalogManager().getCurrentAppId();
                            List<ISubscription> subscriptionsList = catalogItem.getSubscriptions(currentAppId);
                            List<IPurchasableItem> listItems = new ArrayList<IPurchasableItem>();
                            List<String> releaseSkus = catalogItem.getIssueReleasesSkus();
                            XRLog.d("Releases SKU: " + releaseSkus);
                            // Wraps each release SKU from the catalog as a non-consumable
                            // purchasable item with a BUNDLE receipt type, so it can be priced
                            // together with the subscriptions.
                            for (String sku : releaseSkus) {
                                final String finalSku = sku;
                                IPurchasableItem releaseSkuItem = new IPurchasableItem() {
                                    String sku = finalSku;

                                    @Override
                                    public String getSku() {
                                        return sku;
                                    }

                                    @Override
                                    public PurchasableItemType getPurchasableItemType() {
                                        return PurchasableItemType.NOT_CONSUMABLE;
                                    }

                                    @Override
                                    public Values.ReceiptType getReceiptType() {
                                        return Values.ReceiptType.BUNDLE;
                                    }
                                };
                                listItems.add(releaseSkuItem);
                            }
                            // Update prices for subscriptions and not consumable purchases
                            List<IPurchasableItem> items = new ArrayList<IPurchasableItem>();
                            items.addAll(subscriptionsList);
                            items.addAll(listItems);
                            IPurchaseManager purchaseManager = vpApplication.getPurchaseManager();
                            // The receiver is registered before populatePrices, so a pricing
                            // broadcast sent while prices load still reaches it. It unregisters
                            // itself before carrying on, so onCatalogReady runs once per
                            // registration.
                            if (purchaseManager.getStore().equals(VPConfiguration.Store.SAMSUNG)) {
                                // With the SAMSUNG store, wait for the pricing update broadcast before going on
                                PricingUpdatedReceiver pr = new PricingUpdatedReceiver() {
                                    @Override
                                    public void onPricingUpdated() {
                                        unregisterReceiver(VPSplashScreenActivity.this);
                                        onCatalogReady();
                                    }
                                };
                                pr.registerReceiver(VPSplashScreenActivity.this);
                                purchaseManager.populatePrices(items);
                            } else {
                                // Other stores continue straight away, without waiting for the
                                // prices to come back.
                                purchaseManager.populatePrices(items);
                                onCatalogReady();
                            }
                        }
                    });
                } else {
                    VPSplashScreenActivity.this.onCatalogReady();
                }
            }
        });
    }

    /**
     * Ends the preload tracking and requests the splash banner if the layout has one. Its
     * container is shown only when requestBanner returns true and hidden otherwise. The next
     * activity is started either way.
     */
    protected void onCatalogReady() {
        XRLog.d("onCatalogReady");
        VPApplication.getInstance().getVPTracker2().trackAppPreload(VPTrackerInterface2.EventState.END);
        BannerView splashBanner = (BannerView) findViewById(R.id.banner_splash_page);
        RelativeLayout containerSplashBanner = (RelativeLayout) findViewById(R.id.container_banner_splash);
        if (splashBanner != null) {
            boolean result = splashBanner.requestBanner();
            if (result == true) {
                // show banner
                containerSplashBanner.setVisibility(View.VISIBLE);
            } else {
                containerSplashBanner.setVisibility(View.GONE);
            }
        }
        startNextActivity();
    }

    /**
     * finish() takes the splash screen off the back stack, so pressing back in the next screen
     * does not return to it.
     */
    protected void startNextActivity() {
        final Intent intent = new Intent(this, onStartNextActivity());
        startActivity(intent);
        finish();
    }

    /**
     * Chooses which activity to launch next. By default this is the newsstand activity class
     * supplied by the application's class loader, and subclasses can override it.
     */
    protected Class<?> onStartNextActivity() {
        return vpApplication.getVPClassLoader().getNewsstandActivityClass();
    }

    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.SPLASH;
    }

    /**
     * Deletes the internal and external cache and files directories when purging is enabled and
     * the version stored at the last launch is at or below the configured limit. For example, with
     * a limit of 120, a stored 118 leads to a purge and a stored 121 does not. The current version
     * code is saved every time, so after an upgrade the purge runs on the first launch only.
     */
    protected synchronized void tryPurgeAllApplicationData() {
        XRLog.d("tryPurgeAllApplicationData");
        boolean purgeEnable = vpConf.getBooleanForKey("filemanager.enablePurgeAppDataTask", false);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_CONTEXT, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // get current application version code
        int currentAppVersionCode = VPUtilities.getAppVersionCode();
        if (purgeEnable == true) {
            int previousAppVersionCode = prefs.getInt(SHARED_PREFS_LAST_APP_VERSION_CODE, INVALID_APP_VERSION_CODE);
            int appVersionCodeLimitToPurge = vpConf.getIntForKey("filemanager.appVersionCodeLimitToPurge", INVALID_APP_VERSION_CODE);
            XRLog.d("currentAppVersionCode: %d - previousAppVersionCode: %d - appVersionCodeLimitToPurge: %d", currentAppVersionCode, previousAppVersionCode, appVersionCodeLimitToPurge);
            if (previousAppVersionCode <= appVersionCodeLimitToPurge) {
                XRLog.d("purge app data");
                File cache = getCacheDir();
                File files = getFilesDir();
                File externalCache = getExternalCacheDir();
                File externalFiles = getExternalFilesDir(null);
                FileManager.deleteRecursive(cache);
                FileManager.deleteRecursive(files);
                FileManager.deleteRecursive(externalCache);
                FileManager.deleteRecursive(externalFiles);
                // Records the version code that was running when the purge happened, under a key
                // separate from the last-launch version.
                editor.putInt(SHARED_PREFS_LAST_APP_VERSION_CODE_PURGE, currentAppVersionCode);
            } else {
                XRLog.d("nothing to purge... go ahead!");
            }
        } else {
            XRLog.d("... purge disabled!");
        }
        // always save last known application version code
        editor.putInt(SHARED_PREFS_LAST_APP_VERSION_CODE, currentAppVersionCode);
        editor.commit();
    }

    // Helper interface
    private interface OnCheckPermission {
        void onCheckPermissionSuccess();
        void onCheckPermissionFail();
    }


}
