package com.selsaria.viewerplus.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.HEMCSplashScreenActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the account tests do as a user or as the host: read dialogs, tap preference rows, ask the server what it got. */
final class AccountHost {

    static final String SERVER = "http://localhost:" + AppHost.PORT;

    private AccountHost() {
    }

    /** The text of every text view of the dialog. */
    static String text(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The dialogs shown since the test began that are still showing, latest last. */
    static List<Dialog> showingDialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                dialogs.add(d);
            }
        }
        return dialogs;
    }

    /** Waits for a showing dialog whose text holds the given text. */
    static Dialog awaitDialog(String contained, long timeoutMs) throws Exception {
        final Dialog[] found = new Dialog[1];
        AppHost.runUntil(() -> {
            for (Dialog d : showingDialogs()) {
                if (text(d).contains(contained)) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        if (found[0] == null) {
            StringBuilder all = new StringBuilder();
            for (Dialog d : showingDialogs()) {
                all.append(d.getClass().getSimpleName()).append(text(d)).append(' ');
            }
            throw new AssertionError("no dialog saying '" + contained + "'; showing: " + all);
        }
        return found[0];
    }

    /** Taps the row of the preference with the given key, as a finger on the settings list would. */
    static void tapPreference(PreferenceFragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps the view that shows the given text, as a finger would. */
    static void tapText(View root, String label) {
        View v = findText(root, label);
        if (v == null) {
            throw new AssertionError("nothing shows '" + label + "' in " + text(root));
        }
        v.performClick();
    }

    static View findText(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every view of the type under root, in layout order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * AppHost.launchApp, keeping the controllers: the splash (finished, not yet stopped) and the
     * screen it opened (resumed).
     */
    static ActivityController<?>[] launchKeepingControllers() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<?> splash =
                Robolectric.buildActivity(HEMCSplashScreenActivity.class, launch).setup();
        Activity a = splash.get();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        if (!AppHost.runUntil(a::isFinishing, 60000)) {
            throw new AssertionError("the splash did not hand over");
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) classOf(next);
        return new ActivityController<?>[] {splash, Robolectric.buildActivity(c, next).setup()};
    }

    /** The controller of the activity the app started last, created and resumed. */
    @SuppressWarnings("unchecked")
    static ActivityController<?> nextController() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("the app started no activity");
        }
        return Robolectric.buildActivity((Class<? extends Activity>) classOf(next), next).setup();
    }

    /** Waits until the app starts an activity of the class (other started intents are passed over), then creates it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T awaitStarted(Class<T> type, long timeoutMs) throws Exception {
        final Intent[] found = new Intent[1];
        AppHost.runUntil(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && type.isAssignableFrom(classOf(i))) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        if (found[0] == null) {
            throw new AssertionError("the app started no " + type.getSimpleName());
        }
        return (T) Robolectric.buildActivity((Class<T>) classOf(found[0]), found[0]).setup().get();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity the app started last, or fails. */
    static Activity next() {
        Activity next = AppHost.startNextActivity();
        if (next == null) {
            throw new AssertionError("the app started no activity");
        }
        return next;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** What the replacement server recorded (GET /_recorded). */
    static JSONObject recorded() throws Exception {
        return new JSONObject(request("GET", "/_recorded", null));
    }

    /** Creates an account on the server as another device would (form POST to the user server). */
    static void registerOnServer(String username, String password) throws Exception {
        request("POST", "/um/user/linkRegister", "username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8") + "&privacy=true&privacy3rd=false");
    }

    static String request(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    /** A user name no other test or run has used. */
    static String uniqueUser(String prefix) {
        return prefix + System.nanoTime() + "@example.org";
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
