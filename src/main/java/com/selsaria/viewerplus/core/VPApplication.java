/*
 * Acts as the process-wide Application, holding one lazily created instance of each service the
 * app uses (managers, controllers, configuration, tracker) behind synchronized getters, with
 * protected init methods that subclasses override to supply other implementations. It registers
 * itself for activity lifecycle callbacks and uses static start and stop counters to detect when
 * the app as a whole moves between foreground and background, which drives tracker events, status
 * broadcasts and the connectivity receiver. onCreate must run before anything else uses this
 * class, because it sets the static instance and context that getInstance callers and every init
 * method depend on.
 */
package com.selsaria.viewerplus.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActionsController;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueDownloadResultController;
import com.selsaria.viewerplus.application.newsstand.issue.IssueActionsController;
import com.selsaria.viewerplus.application.newsstand.issue.IssueDownloadResultController;
import com.selsaria.viewerplus.core.configuration.VPClassLoader;
import com.selsaria.viewerplus.core.configuration.VPClassLoaderInterface;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.advertising.AdvertisingManager;
import com.selsaria.viewerplus.core.data.advertising.interfaces.IAdvertisingManager;
import com.selsaria.viewerplus.core.data.catalog.CatalogManager;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.files.FileManager;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.issue.IssueManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.receivers.ApplicationStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.ConnectivityChangedReceiver;
import com.selsaria.viewerplus.core.data.receivers.InternalConnectivityChangedReceiver;
import com.selsaria.viewerplus.core.data.ws.WebServiceManager;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.VPReceiptManager;
import com.selsaria.viewerplus.core.purchase.store.amazon.AmazonPurchaseManager;
import com.selsaria.viewerplus.core.purchase.store.play.PlaystorePurchaseManager;
import com.selsaria.viewerplus.core.purchase.store.samsung.SamsungPurchaseManager;
import com.selsaria.viewerplus.core.tracker.VPTracker2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.VPUserManager;
import com.selsaria.viewerplus.viewer.ExtraActionController;

public class VPApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate; getInstance returns null before that runs.
     */
    private static VPApplication mInstance;

    /**
     * True from the first activity creation until onTrimMemory finds the app in the background;
     * the next onActivityCreated then reports the app as opened again.
     */
    public static boolean applicationOpened = false;
    /**
     * Counts activity starts, minus those skipped in onActivityStarted; when it equals
     * stoppedCount no started activity remains. Both counters are static, so they belong to the
     * process rather than to one instance.
     */
    private static int resumedCount = 0;
    private static int stoppedCount = 0;
    /**
     * Section of the most recently paused activity that implements VPTrackerSectionInterface.
     */
    private VPAppSection previousSection = null;

    private IFileManager mFileManager;
    private ICatalogManager mCatalogManager;
    private IWebService mWebService;
    private IIssueManager mIssueManager;
    private IPurchaseManager mPurchaseManager;
    private BaseReceiptManager mReceiptManager;
    private IAdvertisingManager mAdvManager;
    private VPConfiguration mAppConfiguration;
    private AbstractVPUserManager mUserManager;
    private IIssueActionsController mIssueActionsController;
    private IIssueDownloadResultController mIssueDownloadResultController;
    private VPClassLoaderInterface mClassLoader;
    private VPTrackerInterface2 mTracker2;
    protected ExtraActionController mExtraActionController;

    /**
     * Reflects only the latest lifecycle callback from any activity, so after one activity pauses
     * and another resumes it reads ACTIVITY_RESUMED.
     */
    private ActivityLifecycleStatus mStateOfLifecycle = ActivityLifecycleStatus.UNKNOW;

    /**
     * Application context assigned in onCreate; every init method passes it to the object it
     * builds.
     */
    public static Context staticContext;

    /**
     * Key from activityKey for the activity last resumed, or empty once that activity stops.
     */
    String lastActivityResumedName = "";

    public static VPApplication getInstance() {
        return mInstance;
    }

    public enum ActivityLifecycleStatus {
        UNKNOW,
        ACTIVITY_CREATED,
        ACTIVITY_STARTED,
        ACTIVITY_RESUMED,
        ACTIVITY_PAUSED,
        ACTIVITY_STOPPED,
        ACTIVITY_DESTROYED
    }

    /**
     * True when the installed package is marked debuggable.
     */
    public boolean isInDevMode;

    /**
     * Order matters here: mInstance and staticContext are set before anything that calls
     * getInstance or an init method, and XRLog is initialised before the first log call.
     */
    public void onCreate() {
        super.onCreate();

        mInstance = this;

        staticContext = getApplicationContext();

        registerActivityLifecycleCallbacks(this);

        XRLog.init(this);
        XRLog.d("INITIALIZING APPLICATION: " + getResources().getString(R.string.app_name));

        isInDevMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        initImageLoader(staticContext);

        // The lazy getter creates the configuration here on first use; startFileLogging itself
        // calls getInstance, so mInstance must already be set.
        if (getVPConfiguration().supportLoggingEnabled()) {
            VPLogUtils.startFileLogging();
        }

    }

    /**
     * Configures the shared Universal Image Loader singleton: LIFO makes the most recently queued
     * load tasks run first, and the deny option keeps only one decoded size of each image in the
     * memory cache.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .denyCacheImageMultipleSizesInMemory()
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    //INIT
    protected IFileManager initFileManager() {
        // Each init method only builds a new object; the matching getter calls it once and caches
        // the result, so a subclass that overrides one changes which implementation the whole app
        // receives.
        return new FileManager(staticContext);
    }

    protected IIssueManager initIssueManager() {
        return new IssueManager(staticContext);
    }

    protected ICatalogManager initCatalogManager() {
        return new CatalogManager(staticContext);
    }

    protected IWebService initWebService() {
        return new WebServiceManager(staticContext);
    }

    protected VPConfiguration initVPConfiguration() {
        return VPConfiguration.init(staticContext);
    }

    /**
     * Chooses the store implementation from the configuration; PLAYSTORE and KOBO share the Play
     * Store manager. getVPConfiguration is itself lazy, so this call can create the configuration
     * first.
     */
    protected IPurchaseManager initPurchaseManager() {
        IPurchaseManager mIPurchaseManager = null;
        switch (getVPConfiguration().getStore()) {
            case AMAZON:
                mIPurchaseManager = new AmazonPurchaseManager(staticContext);
                break;
            case PLAYSTORE:
            case KOBO:
                mIPurchaseManager = new PlaystorePurchaseManager(staticContext);
                break;
            case SAMSUNG:
                mIPurchaseManager = new SamsungPurchaseManager(staticContext);
                break;
            // Any other store value returns null, which leaves mPurchaseManager null, so every
            // later getPurchaseManager call runs this selection again.
            default:
                break;
        }
        return mIPurchaseManager;
    }

    protected BaseReceiptManager initReceiptManager() {
        return new VPReceiptManager(staticContext);
    }

    protected IAdvertisingManager initAdvManager() {
        return new AdvertisingManager(staticContext);
    }

    protected AbstractVPUserManager initUserManager() {
        return new VPUserManager(staticContext);
    }

    protected IIssueActionsController initIssueActionsController() {
        return new IssueActionsController();
    }

    protected IIssueDownloadResultController initIssueDownloadResultController() {
        return new IssueDownloadResultController();
    }

    protected VPClassLoaderInterface initClassLoader() {
        return VPClassLoader.init(staticContext);
    }

    protected VPTrackerInterface2 initTracker2() {
        return new VPTracker2(staticContext);
    }


    /**
     * The getters are synchronized on this application, so the null check and the creation cannot
     * interleave between threads and a single instance is cached per service.
     */
    public synchronized IFileManager getFileManager() {
        if (mFileManager == null) {
            XRLog.d("Initializing File Manager...");
            mFileManager = initFileManager();
            XRLog.d("...File Manager inizialize complete!");
        }
        return mFileManager;
    }

    public synchronized ICatalogManager getCatalogManager() {
        if (mCatalogManager == null) {
            XRLog.d("Initializing Catalog Manager...");
            mCatalogManager = initCatalogManager();
            XRLog.d("...Catalog Manager inizialize complete!");
        }
        return mCatalogManager;
    }

    public synchronized IWebService getWebservice() {
        if (mWebService == null) {
            XRLog.d("Initializing Web Service...");
            mWebService = initWebService();
            XRLog.d("...Web Service inizialize complete!");
        }
        return mWebService;
    }

    public synchronized IIssueManager getIssueManager() {
        if (mIssueManager == null) {
            XRLog.d("Initializing Issue Manager...");
            mIssueManager = initIssueManager();
            XRLog.d("...Issue Manager inizialize complete!");
        }
        return mIssueManager;
    }

    public synchronized IPurchaseManager getPurchaseManager() {
        if (mPurchaseManager == null) {
            XRLog.d("Initializing Purchase Manager...");
            mPurchaseManager = initPurchaseManager();
            XRLog.d("...Purchase Manager inizialize complete!");
        }
        return mPurchaseManager;
    }

    public synchronized BaseReceiptManager getReceiptManager() {
        if (mReceiptManager == null) {
            mReceiptManager = initReceiptManager();
        }
        return mReceiptManager;
    }

    public synchronized IAdvertisingManager getAdvertisingManager() {
        if (mAdvManager == null) {
            XRLog.d("Initializing Advertising Manager...");
            mAdvManager = initAdvManager();
            XRLog.d("...Adv Manager inizialize complete!");
        }
        return mAdvManager;
    }

    /**
     * First reached from onCreate through supportLoggingEnabled, and also from
     * initPurchaseManager.
     */
    public synchronized VPConfiguration getVPConfiguration() {
        if (mAppConfiguration == null) {
            XRLog.d("Initializing VPConfiguration Manager...");
            mAppConfiguration = initVPConfiguration();
            XRLog.d("...VPConfiguration inizialize complete!");
        }
        return mAppConfiguration;
    }

    public synchronized AbstractVPUserManager getUserManager() {
        if (mUserManager == null) {
            XRLog.d("Initializing User Manager...");
            mUserManager = initUserManager();
            XRLog.d("...User Manager inizialize complete!");
        }
        return mUserManager;
    }

    public synchronized IIssueActionsController getIssueActionsController() {
        if (mIssueActionsController == null) {
            XRLog.d("Initializing Issue Action Controller...");
            mIssueActionsController = initIssueActionsController();
            XRLog.d("...Issue Action Controller inizialize complete!");
        }
        return mIssueActionsController;
    }


    public synchronized IIssueDownloadResultController getIssueDownloadResultController() {
        if (mIssueDownloadResultController == null) {
            XRLog.d("Initializing Issue Action Controller...");
            mIssueDownloadResultController = initIssueDownloadResultController();
            XRLog.d("...Issue Action Controller inizialize complete!");
        }
        return mIssueDownloadResultController;
    }

    public synchronized VPClassLoaderInterface getVPClassLoader() {
        if (mClassLoader == null) {
            XRLog.d("Initializing VP Class Loader...");
            mClassLoader = initClassLoader();
            XRLog.d("...VP Class Loader inizialize complete!");
        }
        return mClassLoader;
    }

    public synchronized VPTrackerInterface2 getVPTracker2() {
        if (mTracker2 == null) {
            XRLog.d("Initializing VP Tracker 2...");
            mTracker2 = initTracker2();
            XRLog.d("...VP Tracker 2 inizialize complete!");
        }
        return mTracker2;
    }

    /**
     * Creates a default controller on first call unless a subclass has already assigned the
     * protected field.
     */
    public ExtraActionController getExtraActionController() {
        if (mExtraActionController == null) {
            mExtraActionController = new ExtraActionController();
        }
        return mExtraActionController;
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN and higher levels mean the UI is no longer shown or memory is
        // tighter. Only at those levels, and only if the latest lifecycle callback left an
        // activity paused, stopped or destroyed, is tracker state persisted and the app marked
        // closed. Example: after pressing Home the last callback is onActivityStopped, so a
        // UI_HIDDEN trim persists state.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            // compareTo returning 0 on enum constants is simply equality with that constant.
            if (mStateOfLifecycle.compareTo(ActivityLifecycleStatus.ACTIVITY_STOPPED) == 0 //was stopped, app is in background
                    || mStateOfLifecycle.compareTo(ActivityLifecycleStatus.ACTIVITY_DESTROYED) == 0 //was destroyed, app is in background
                    || mStateOfLifecycle.compareTo(ActivityLifecycleStatus.ACTIVITY_PAUSED) == 0) { //paused, app is in background

                applicationOpened = false;
                onApplicationCanBeClosed();
            }
        }
        super.onTrimMemory(level);
    }

    // Activity Lifecycle Callbacks
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_CREATED;
        // Any activity creation while applicationOpened is false counts as an app open, both at
        // first launch and after onTrimMemory has reset the flag.
        if (!applicationOpened) {
            applicationOpened = true;
            onApplicationOpened();
        }

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        XRLog.d("onActivityDestroyed");
        mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_DESTROYED;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        XRLog.d("onActivityResumed");
        mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_RESUMED;
        // Remembered so that onActivityStarted and onActivityStopped can recognise this same
        // instance.
        lastActivityResumedName = activityKey(activity);

        if (activity instanceof VPTrackerSectionInterface) {
            VPTrackerSectionInterface vptsi = (VPTrackerSectionInterface) activity;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        XRLog.d("onActivityPaused");
        mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_PAUSED;

        if (activity instanceof VPTrackerSectionInterface) {
            // Read while pausing, so when the next activity resumes, previousSection still holds
            // the section being left.
            previousSection = ((VPTrackerSectionInterface) activity).getSectionName();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Equal counters mean nothing was visible, so this start brings the app to the foreground.
        // resumedCount 0 marks the first start in the process, for which no FOREGROUND broadcast
        // is sent.
        if (resumedCount == stoppedCount) {
            onApplicationForeground(resumedCount == 0);
        }

        // The start is counted unless this instance is still recorded as the last resumed
        // activity. Trace: A starts (0,0 gives foreground, then resumed 1), A opens B (resumed 2),
        // A stops (stopped 1), Home stops B (stopped 2, counters equal, background), returning
        // restarts B (2,2 gives foreground with isFirstStart false, then resumed 3).
        if (!lastActivityResumedName.equals(activityKey(activity))) {
            resumedCount++;
        }

        mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_STARTED;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        XRLog.d("onActivityStopped");
        mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_STOPPED;

        //Check if last activity resumed is stopping, if the case set lastActivityResumed as empty
        if (activityKey(activity).equals(lastActivityResumedName)) {
            lastActivityResumedName = "";
        }

        // Each stop is counted; the stop that brings the counters level means no started activity
        // remains, so the app goes to the background.
        stoppedCount++;
        if (resumedCount == stoppedCount) {
            onApplicationBackground();
        }
    }

    /**
     * Class simple name plus identity hash, so two live instances of one activity class normally
     * get separate keys, and a recreated activity does not match its predecessor.
     */
    private static String activityKey(Activity activity) {
        return activity.getClass().getSimpleName() + "@" + System.identityHashCode(activity);
    }

    /**
     * Closes the foreground period opened in onApplicationForeground, records the background
     * event, notifies listeners through ApplicationStatusReceiver, and stops listening for
     * connectivity while no activity is visible.
     */
    protected void onApplicationBackground() {
        XRLog.v("onApplicationBackground");
        getInstance().getVPTracker2().trackAppForeground(VPTrackerInterface2.EventState.END);
        getInstance().getVPTracker2().trackAppBackground();
        ApplicationStatusReceiver.sendBroadcast(VPApplication.this, ApplicationStatusReceiver.ApplicationStatus.BACKGROUND);

        connectivityReceiver.unregisterReceiver(VPApplication.this);
    }

    /**
     * Starts a foreground tracking period and registers the connectivity receiver that
     * onApplicationBackground unregisters.
     */
    protected void onApplicationForeground(boolean isFirstStart) {
        XRLog.v("onApplicationForeground");

        getInstance().getVPTracker2().trackAppForeground(VPTrackerInterface2.EventState.START);
        // Skipped on the first start, so FOREGROUND is broadcast only when the app returns from
        // the background.
        if (!isFirstStart) {
            ApplicationStatusReceiver.sendBroadcast(VPApplication.this, ApplicationStatusReceiver.ApplicationStatus.FOREGROUND);
        }

        connectivityReceiver.registerReceiver(VPApplication.this);

    }

    /**
     * Called from onActivityCreated each time applicationOpened flips to true.
     */
    protected void onApplicationOpened() {
        getInstance().getVPTracker2().trackAppOpen();
    }

    /**
     * Called from onTrimMemory when the app appears to be in the background, so tracker state is
     * saved at that point.
     */
    protected void onApplicationCanBeClosed() {
        getInstance().getVPTracker2().persistState();
    }

    /**
     * Static and based on the counters, so it can be queried without an instance. It is true from
     * a foreground transition until the stop that levels the counters.
     */
    public static boolean isApplicationInForeground() {
        return resumedCount > stoppedCount;
    }

    /**
     * Created with the instance, before onCreate runs, so it exists for the first
     * onActivityStarted. While registered, it re-broadcasts each connectivity change through
     * ConnectivityChangedReceiver.
     */
    private InternalConnectivityChangedReceiver connectivityReceiver = new InternalConnectivityChangedReceiver() {
        @Override
        public void onConnectionStatusChanged(boolean isConnectionAlive) {
            //resend as a more concrete BroadcastReceiver
            ConnectivityChangedReceiver.sendBroadcast(VPApplication.this, isConnectionAlive);
        }
    };

    /**
     * This class returns null; the method is public and overridable, so a subclass can supply a
     * user space id.
     */
    public String getUserSpaceId() {
        return null;
    }
}
