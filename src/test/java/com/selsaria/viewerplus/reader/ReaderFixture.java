package com.selsaria.viewerplus.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.HEMCSplashScreenActivity;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import sun.misc.Unsafe;

/**
 * Shared by the reader tests: the free issue HW2401 downloaded through the app's own code and the reader opened
 * on it as the newsstand's "Read" opens it.
 */
public final class ReaderFixture {

    /** The free issue (stubs/server/content): 4 pages, then a page set of 2 (positions 5-6); extras on pages 1-3. */
    public static final String FREE_ISSUE_CODE = "HW2401";
    public static final long FREE_ISSUE_ID = 1001L;
    public static final int FREE_ISSUE_PAGES = 4;

    private static final long TIMEOUT_MS = 30000;
    private static final String P = "com.selsaria.viewerplus.";
    private static final String[] STATIC_SINGLETONS = {P + "core.configuration.VPConfiguration#mInstance",
            P + "core.configuration.VPClassLoader#mInstance", P + "core.data.service.IssueDownloadReferee#instance",
            P + "core.data.service.IssueExtrasDownloadReferee#mInstance", P + "core.data.sources.catalog.CatalogDataSource#mInstance",
            P + "core.data.sources.issue.IssueDataSource#mInstance", P + "core.data.sources.applicationutils.ApplicationUtilsDataSource#mInstance",
            P + "core.data.sources.applicationutils.ApplicationUtilsDataSourceBkp#mInstance",
            P + "core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper#mInstance", P + "graphic.VPFontManager#fontManager"};
    /** Classes with static fields set from VPApplication when loaded (of the types freshApp sets). */
    private static final String[] STATIC_APP_FIELDS = {"core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper",
            "application.newsstand.VPBaseNewsstandActivity", "application.newsstand.saveditem.SavedItemsViewGroup",
            "hearstcommons.BindedItemsAdapter", "application.newsstand.saveditem.adapters.HighlightsItemsAdapter",
            "application.newsstand.saveditem.adapters.BindedItemsAdapter", "application.newsstand.saveditem.adapters.NotesItemsAdapter",
            "application.newsstand.saveditem.adapters.BookmarkItemsAdapter", "application.newsstand.issue.AbstractIssueView",
            "application.newsstand.issue.MainIssueView", "application.newsstand.archive.ArchiveIssueView",
            "core.data.service.runnable.ProgressiveDownloadRunnable"};
    private static final String[] APPLICATION_MANAGERS = {"mFileManager", "mCatalogManager", "mWebService", "mIssueManager",
            "mPurchaseManager", "mReceiptManager", "mAdvManager", "mAppConfiguration", "mUserManager", "mIssueActionsController",
            "mIssueDownloadResultController", "mClassLoader", "mTracker2"};

    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();

    private ReaderFixture() {
    }

    /**
     * Host set-up, to call first in each test (in @Before). Robolectric gives each test a new application and new
     * storage, but the app's classes stay loaded in the sandbox: their static singletons and the static fields set
     * from VPApplication when a class is loaded still hold the previous test's application, database paths and
     * download states (on a device a process has one application). The singletons are dropped, so the app builds
     * them again as in a new process, and the static fields are pointed at this test's application.
     */
    public static void freshApp() {
        for (String name : STATIC_SINGLETONS) {
            String[] classAndField = name.split("#");
            Class<?> c = loadedClass(classAndField[0]);
            if (c != null) {
                ReflectionHelpers.setStaticField(c, classAndField[1], null);
            }
        }
        // Local broadcasts: the receivers of the previous test's screens stay registered in the old manager
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(VPApplication.class, "applicationOpened", false);
        ReflectionHelpers.setStaticField(VPApplication.class, "resumedCount", 0);
        ReflectionHelpers.setStaticField(VPApplication.class, "stoppedCount", 0);
        VPApplication app = VPApplication.getInstance();
        ImageLoader.getInstance().destroy();
        VPApplication.initImageLoader(app);
        for (String field : APPLICATION_MANAGERS) {
            ReflectionHelpers.setField(VPApplication.class, app, field, null);
        }
        Map<Class<?>, Object> current = new HashMap<>();
        current.put(VPApplication.class, app);
        current.put(IFileManager.class, app.getFileManager());
        current.put(ICatalogManager.class, app.getCatalogManager());
        current.put(VPTrackerInterface2.class, app.getVPTracker2());
        Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
        for (String name : STATIC_APP_FIELDS) {
            Class<?> c = loadedClass(P + name);
            for (Field field : c != null ? c.getDeclaredFields() : new Field[0]) {
                Object value = current.get(field.getType());
                if (Modifier.isStatic(field.getModifiers()) && value != null) {
                    unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value);
                }
            }
        }
        ReflectionHelpers.setStaticField(ApplicationUtilsDBHelper.class, "dbPath", app.getFileManager().getApplicationDescriptorDatabase().getAbsolutePath());
    }

    /**
     * Starts the app from its launcher as AppHost.launchApp does (splash, storage permission allowed, configuration,
     * catalog, prices) and returns the newsstand, started here so that controller(newsstand) has it.
     */
    public static Activity launchNewsstand() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final Activity splash = Robolectric.buildActivity(HEMCSplashScreenActivity.class, launch).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        if (!AppHost.runUntil(splash::isFinishing, 60000)) {
            throw new AssertionError("the splash did not hand over");
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("the splash started no screen");
        }
        return startActivity(next);
    }

    /** The app id the catalog was fetched for. */
    public static String appId() {
        return VPApplication.getInstance().getCatalogManager().getCurrentAppId();
    }

    /** The catalog item of an issue code, from the fetched catalog. */
    public static ICatalogItem catalogItem(String issueCode) {
        ICatalogItem item = catalog().getIssueWithIssueCode(appId(), issueCode);
        if (item == null) {
            throw new AssertionError("issue " + issueCode + " is not in the catalog");
        }
        return item;
    }

    /** The state the newsstand shows for an issue. */
    public static IssueState issueState(ICatalogItem item) {
        return catalog().getIssueState(appId(), item);
    }

    /**
     * Downloads an issue as the "Download" button does (IssueActionsController -> IssueDownloadService), running the
     * service until the issue is DOWNLOADED; returns its catalog item.
     */
    public static ICatalogItem downloadIssue(Activity host, String issueCode) throws Exception {
        final ICatalogItem item = catalogItem(issueCode);
        if (issueState(item) != IssueState.DOWNLOADED) {
            VPApplication.getInstance().getIssueActionsController().downloadIssue(host, null, appId(), item);
            if (!AppHost.runUntil(() -> issueState(item) == IssueState.DOWNLOADED, TIMEOUT_MS)) {
                throw new AssertionError("issue " + issueCode + " not downloaded, state " + issueState(item));
            }
        }
        return item;
    }

    /**
     * Reads an issue as the "Read" button does (IssueActionsController.readIssue: fetch, then the reader class of the
     * manifest in standard mode) and returns the started reader, created, resumed and with its pages laid out.
     */
    public static ReaderActivity readIssue(Activity host, ICatalogItem item) throws Exception {
        drainStartedActivities();
        VPApplication.getInstance().getIssueActionsController().readIssue(host, null, appId(), item);
        return startReader(TIMEOUT_MS);
    }

    /**
     * The shortest way to a reader on HW2401 (page 1): the catalog fetched as the splash fetches it, the issue
     * downloaded and read from a plain screen standing for the newsstand (use launchNewsstand when the test needs it).
     */
    public static ReaderActivity openFreeIssue() throws Exception {
        fetchCatalog();
        Activity host = startActivity(new Intent(RuntimeEnvironment.getApplication(), Activity.class));
        return readIssue(host, downloadIssue(host, FREE_ISSUE_CODE));
    }

    /** Fetches the catalog (with the configuration update) through CatalogManager, as the splash does. */
    public static void fetchCatalog() throws Exception {
        final boolean[] fetched = new boolean[1];
        VPApplication.getInstance().getCatalogManager().fetchCatalog((catalog, result) -> fetched[0] = true);
        if (!AppHost.runUntil(() -> fetched[0], TIMEOUT_MS)) {
            throw new AssertionError("the catalog was not fetched");
        }
    }

    /**
     * Waits for the app to start a reader (any ReaderActivity), starts it as the system would and waits until its
     * pages are laid out.
     */
    public static ReaderActivity startReader(long timeoutMs) throws Exception {
        final List<Intent> found = new ArrayList<>();
        AppHost.runUntil(() -> {
            Intent intent;
            while (found.isEmpty() && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (isReader(intent)) {
                    found.add(intent);
                }
            }
            return !found.isEmpty();
        }, timeoutMs);
        if (found.isEmpty()) {
            throw new AssertionError("no reader was started");
        }
        return startReader(found.get(0));
    }

    /** Starts the reader of an intent the app built and waits until its pages are laid out. */
    public static ReaderActivity startReader(Intent intent) throws Exception {
        final ReaderActivity reader = (ReaderActivity) startActivity(intent);
        if (!AppHost.runUntil(() -> readerReady(reader), TIMEOUT_MS)) {
            throw new AssertionError("the reader laid out no pages");
        }
        return reader;
    }

    /** Starts (creates, resumes, shows) the activity of an intent the app built, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity startActivity(Intent intent) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** The controller (lifecycle, configuration changes) of an activity started by this fixture. */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        return CONTROLLERS.get(activity);
    }

    /**
     * Back from top to below, as the system does when top finishes: top is paused, below (stopped while covered)
     * restarts and resumes, top is destroyed. Both must have been started here.
     */
    public static void back(Activity top, Activity below) throws Exception {
        top.finish();
        controller(top).pause();
        controller(below).pause().stop().restart().resume();
        controller(top).stop().destroy();
        AppHost.runUntil(() -> false, 300);
    }

    /** The next started activity whose class is of the given type (others started before it are skipped), or null. */
    public static Intent nextStartedActivity(Class<? extends Activity> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && isA(intent.getComponent().getClassName(), type)) {
                return intent;
            }
        }
        return null;
    }

    private static boolean readerReady(ReaderActivity reader) {
        return ReflectionHelpers.getField(reader, "mReaderAdapter") != null;
    }

    private static boolean isReader(Intent intent) {
        return intent.getComponent() != null && isA(intent.getComponent().getClassName(), ReaderActivity.class);
    }

    private static boolean isA(String className, Class<?> type) {
        try {
            return type.isAssignableFrom(Class.forName(className));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static void drainStartedActivities() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens started before are not the reader
        }
    }

    private static Class<?> loadedClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null; // not in the build
        }
    }

    private static ICatalogNew catalog() {
        return VPApplication.getInstance().getCatalogManager().getCatalog();
    }
}
