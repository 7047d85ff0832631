package com.selsaria.viewerplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * What the host does for the app under Robolectric: starts the replacement server of stubs/, turns the main
 * looper, runs the services and starts the activities the app starts, as the system would; and what the tests read
 * off the screens and the fetched catalog.
 */
public final class AppHost {

    public static final int PORT = 8089;
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();
    private static Process sServer;
    private static int sStartId;

    private AppHost() {
    }

    public static synchronized void startServer() throws Exception {
        if (sServer != null && sServer.isAlive() || isServing()) {
            return;
        }
        sServer = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(PORT))
                .redirectOutput(new File("target/stub-server.log")).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(sServer::destroy));
        long end = System.currentTimeMillis() + 20000;
        while (!isServing()) {
            if (System.currentTimeMillis() > end) {
                throw new IOException("the replacement server did not start");
            }
            Thread.sleep(100);
        }
    }

    private static boolean isServing() {
        try (Socket ignored = new Socket("localhost", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Turns the main looper and runs started services until done says so; false on time-out. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Starts the app from its launcher intent, allows the storage permission as a user would, and runs the splash
     * until it hands over; returns the splash.
     */
    public static Activity launchSplash() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = start(HEMCSplashScreenActivity.class, launch);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        if (!runUntil(splash::isFinishing, 60000)) {
            throw new AssertionError("the splash did not hand over");
        }
        return splash;
    }

    /** launchSplash, then the screen the splash opened, started; the other screens started on the way are forgotten. */
    public static Activity launchApp() throws Exception {
        launchSplash();
        Activity screen = startNextActivity();
        forgetStarted();
        return screen;
    }

    /** Prints the screen (activity and texts shown) and saves its picture as target/screens/name.png. */
    public static String showScreen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        String texts = shownTexts(root);
        System.out.println("Screen " + activity.getClass().getName() + ":" + texts);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return texts;
    }

    /** Starts (creates, resumes, shows) the activity of an intent the app built, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity startActivity(Intent intent) throws Exception {
        return start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Starts the activity the app has started last; fails when it started none. */
    public static Activity startNextActivity() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("the app started no activity");
        }
        return startActivity(intent);
    }

    private static Activity start(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** The controller (lifecycle, configuration changes) of an activity started here. */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        return CONTROLLERS.get(activity);
    }

    /** Forgets the screens the app has started so far. */
    public static void forgetStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // forgotten
        }
    }

    /** The latest activity intent the app started that the test wants (the ones in the way are forgotten), or null. */
    public static Intent nextStarted(Predicate<Intent> wanted) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (wanted.test(intent)) {
                return intent;
            }
        }
        return null;
    }

    /** The latest activity of the type the app started (the ones in the way are forgotten), or null. */
    public static Intent nextStarted(Class<?> type) {
        return nextStarted(intent -> intent.getComponent() != null && isA(intent.getComponent().getClassName(), type));
    }

    /** Waits for the app to start an activity of the type (the ones in the way are forgotten) and returns its intent. */
    public static Intent awaitStarted(Class<?> type, long timeoutMs) throws Exception {
        Intent[] found = new Intent[1];
        if (!runUntil(() -> (found[0] = nextStarted(type)) != null, timeoutMs)) {
            throw new AssertionError("no " + type.getSimpleName() + " was started");
        }
        return found[0];
    }

    private static boolean isA(String className, Class<?> type) {
        try {
            return type.isAssignableFrom(Class.forName(className));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The host's part: the system lists the screen in front as the top of the running task (the tray looks its actions
     * up there); Robolectric keeps no task list, so it is told.
     */
    public static void inFront(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, activity.getClass());
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The views of a type under root (root too) whose branch is shown (each view up to root VISIBLE), in drawing order. */
    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        return views(root, type, true, view -> true);
    }

    /** The first view of a type under root, shown or not, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, view -> true);
    }

    /** The first view of a type under root, shown or not, that passes the test, or null. */
    public static <T extends View> T find(View root, Class<T> type, Predicate<? super T> test) {
        List<T> found = views(root, type, false, test);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The text views under root whose branch is shown that show text. */
    public static List<TextView> texts(View root, String text) {
        return views(root, TextView.class, true, view -> text.contentEquals(view.getText()));
    }

    /** The first text view under root whose branch is shown that shows text, or null. */
    public static TextView findText(View root, String text) {
        List<TextView> found = texts(root, text);
        return found.isEmpty() ? null : found.get(0);
    }

    /** What the text views under root whose branch is shown show, " [text] [text]" (empty ones left out). */
    public static String shownTexts(View root) {
        StringBuilder texts = new StringBuilder();
        for (TextView shown : views(root, TextView.class, true, view -> view.getText().length() > 0)) {
            texts.append(" [").append(shown.getText()).append(']');
        }
        return texts.toString();
    }

    /** Clicks the view under root showing text, or its first clickable parent, as a tap would, and lets the app run. */
    public static void clickText(View root, String text) throws Exception {
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("'" + text + "' is not shown:" + shownTexts(root));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        runUntil(() -> false, 200);
    }

    private static <T extends View> List<T> views(View root, Class<T> type, boolean shownOnly, Predicate<? super T> test) {
        List<T> found = new ArrayList<>();
        if (shownOnly && root.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (type.isInstance(root) && test.test(type.cast(root))) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type, shownOnly, test));
        }
        return found;
    }

    /** The app id the catalog was fetched for. */
    public static String appId() {
        return VPApplication.getInstance().getCatalogManager().getCurrentAppId();
    }

    /** The fetched catalog. */
    public static ICatalogNew catalog() {
        return VPApplication.getInstance().getCatalogManager().getCatalog();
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

    @SuppressWarnings("unchecked")
    private static void runStartedServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(c, intent).create().startCommand(0, ++sStartId);
        }
    }
}
