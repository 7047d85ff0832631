package com.selsaria.viewerplus.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selsaria.viewerplus.AppHost;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** What the account tests do as a user or as the host: read dialogs, tap preference rows, ask the server what it got. */
final class AccountHost {

    static final String SERVER = "http://localhost:" + AppHost.PORT;

    private AccountHost() {
    }

    /** The texts the dialog shows. */
    static String text(Dialog dialog) {
        return AppHost.shownTexts(dialog.getWindow().getDecorView());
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

    /** Launches the app, keeping the controllers of the splash (finished, not yet stopped) and of the screen it opened (resumed). */
    static ActivityController<?>[] launchKeepingControllers() throws Exception {
        Activity splash = AppHost.launchSplash();
        return new ActivityController<?>[] {AppHost.controller(splash), AppHost.controller(AppHost.startNextActivity())};
    }

    /** The activity the app started last, started; fails when it started none. */
    static Activity next() throws Exception {
        return AppHost.startNextActivity();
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
