package com.selsaria.viewerplus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import sun.misc.Unsafe;

/**
 * Base of the app's tests: the replacement server runs, the device has an id and is on Wi-Fi, as a phone would, and
 * each test starts with the app as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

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

    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @Before
    public void setUp() {
        connectDevice();
        freshApp();
    }

    /** The device gets its id and goes on Wi-Fi. */
    public void connectDevice() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11");
    }

    /**
     * Robolectric gives each test a new application and new storage, but the app's classes stay loaded in the sandbox:
     * their static singletons and the static fields set from VPApplication when a class is loaded still hold the
     * previous test's application, database paths and download states (on a device a process has one application).
     * The singletons are dropped, so the app builds them again as in a new process, and the static fields are pointed
     * at this test's application.
     */
    private static void freshApp() {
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

    private static Class<?> loadedClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null; // not in the build
        }
    }
}
