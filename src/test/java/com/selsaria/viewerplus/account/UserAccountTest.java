/*
 * Runs the account flows end to end from the newsstand: a wrong and then a right password,
 * registration from the login screen, the password recovery page, a silent login with stored
 * credentials at start, and the account settings screen. Most checks look both at the user
 * manager's in-memory user and at the login_manager shared preferences. Some also ask the test
 * server through AccountHost what it recorded or now accepts. Server replies arrive
 * asynchronously, so they are awaited with AppHost.runUntil or awaitDialog, each bounded by a
 * timeout in milliseconds.
 */
package com.selsaria.viewerplus.account;

import static com.selsaria.viewerplus.account.AccountHost.awaitDialog;
import static com.selsaria.viewerplus.account.AccountHost.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.EditText;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.application.settings.user.VPLoginActivityNew;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The user account, from the newsstand's login entry. */
public class UserAccountTest extends AppTest {

    @Test
    public void loginWithAWrongPasswordShowsTheErrorAndWithTheRightOneLogsIn() throws Exception {
        VPBaseNewsstandActivity newsstand = (VPBaseNewsstandActivity) AppHost.launchApp();
        newsstand.actionLogin(null);
        // AccountHost.next fetches the screen that actionLogin started; the instanceof check pins
        // which login activity the newsstand opens.
        Activity login = AccountHost.next();
        assertTrue(login instanceof VPLoginActivityNew);

        ((EditText) login.findViewById(R.id.username_field)).setText("reader@example.org");
        ((EditText) login.findViewById(R.id.password_field)).setText("wrong-one");
        login.findViewById(R.id.login_button).performClick();
        // The dialog is found by its bad-credentials text, and its body must also carry the
        // generic login-error string.
        Dialog error = awaitDialog(string(R.string.bad_credentials), 10000);
        assertTrue(AccountHost.text(error).contains(string(R.string.user_login_error)));
        error.dismiss();
        // A refused login must leave no user logged in before the second attempt reuses the same
        // screen.
        assertTrue(!VPApplication.getInstance().getUserManager().isUserLoggedIn());

        ((EditText) login.findViewById(R.id.password_field)).setText("reader123");
        login.findViewById(R.id.login_button).performClick();
        // The login reply comes back asynchronously, so the screen's finishing is polled;
        // RESULT_OK is what tells the caller the login worked.
        assertTrue("login finished", AppHost.runUntil(login::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        AbstractVPUserManager users = VPApplication.getInstance().getUserManager();
        // The id and name come from the server's account for these credentials. The preferences
        // must hold the same username, password, server id and session token as the manager's
        // user.
        assertEquals("5001", users.getUser().getId());
        assertEquals("Ada", users.getUser().getName());
        SharedPreferences stored = login.getSharedPreferences("login_manager", Context.MODE_PRIVATE);
        assertEquals("reader@example.org", stored.getString("username", null));
        assertEquals("reader123", stored.getString("password", null));
        assertEquals("5001", stored.getString("user_id", null));
        assertEquals(users.getUser().getSessionToken(), stored.getString("session_token", null));
    }

    @Test
    public void registrationFromTheLoginScreenCreatesTheAccountAndLogsIn() throws Exception {
        VPBaseNewsstandActivity newsstand = (VPBaseNewsstandActivity) AppHost.launchApp();
        newsstand.actionLogin(null);
        Activity login = AccountHost.next();
        // The sign-up text is clicked in the login activity's own views. After idle, the
        // registration fields are looked up in that same activity.
        AppHost.clickText(login.getWindow().getDecorView(), string(R.string.sign_up));
        AccountHost.idle();

        // A unique user name keeps the server from answering that the address is already
        // registered, however often the suite runs.
        String user = AccountHost.uniqueUser("new");
        type(login, R.id.name_field, "Grace");
        type(login, R.id.surname_field, "Hopper");
        type(login, R.id.username_field, user);
        type(login, R.id.username_confirm_field, user);
        type(login, R.id.password_field, "Harbour2024");
        type(login, R.id.password_confirm_field, "Harbour2024");
        login.findViewById(R.id.sign_in_button).performClick();

        // The user is already logged in while the confirmation dialog is still showing, so the
        // checks run before it is dismissed.
        Dialog confirm = awaitDialog(string(R.string.signin_confirm_registration), 10000);
        AbstractVPUserManager users = VPApplication.getInstance().getUserManager();
        assertTrue(users.isUserLoggedIn());
        assertEquals(user, users.getUser().getUsername());
        assertTrue("privacy accepted (opt-out box left empty)", users.getUser().hasAcceptedPrivacy());
        SharedPreferences stored = login.getSharedPreferences("login_manager", Context.MODE_PRIVATE);
        assertEquals(user, stored.getString("username", null));
        assertEquals("Harbour2024", stored.getString("password", null));
        assertEquals(users.getUser().getId(), stored.getString("user_id", null));
        // The server's recorded users list shows the account was created on the server and not
        // only stored locally.
        assertTrue(AccountHost.recorded().getJSONArray("users").toString().contains(user));

        // Dismissing the confirmation is what finishes the login screen, checked after idle.
        confirm.dismiss();
        AccountHost.idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void passwordRecoveryOpensTheServersRecoveryPage() throws Exception {
        VPBaseNewsstandActivity newsstand = (VPBaseNewsstandActivity) AppHost.launchApp();
        newsstand.actionLogin(null);
        Activity login = AccountHost.next();
        AppHost.clickText(login.getWindow().getDecorView(), string(R.string.recover_password));
        AccountHost.idle();

        // The recovery page loads into a web view inside the login activity. The URL is checked
        // only up to the open value of its last parameter.
        WebView page = (WebView) login.findViewById(R.id.web_view);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(AccountHost.SERVER + "/pur/user/recoverPassword?app_name=pressdemo&l="));
        // SERVER is stripped so request receives a path; the served page must contain a post form
        // carrying the app name as a value.
        String served = AccountHost.request("GET", url.substring(AccountHost.SERVER.length()), null);
        assertTrue(served, served.contains("<form method=\"post\">") && served.contains("value=\"pressdemo\""));
    }

    @Test
    public void theStoredAccountLogsInSilentlyAtStart() throws Exception {
        // The credentials are committed before launchApp so the managers find them when they
        // start.
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("login_manager", Context.MODE_PRIVATE);
        stored.edit().putString("username", "reader@example.org").putString("password", "reader123")
                .putString("user_id", "5001").putString("session_token", "token-of-last-week").commit();

        AppHost.launchApp();
        AbstractVPUserManager users = VPApplication.getInstance().getUserManager();
        // two silent logins run at start (each manager's constructor starts one), each storing its own new session
        assertTrue("new session stored", AppHost.runUntil(() -> users.getUser() != null
                && !"token-of-last-week".equals(users.getUser().getSessionToken())
                && !"token-of-last-week".equals(stored.getString("session_token", "token-of-last-week")), 10000));
        // The name comes from the fresh login, since only username, password, id and token were
        // stored.
        assertEquals("Ada", users.getUser().getName());
    }

    @Test
    public void theAccountScreenEditsTheAccountChangesThePasswordAndLogsOut() throws Exception {
        String user = AccountHost.uniqueUser("acct");
        // The account is created straight on the server, and only username and password are
        // stored, so the start-up login must obtain the session token awaited below.
        AccountHost.registerOnServer(user, "Harbour2024");
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("login_manager", Context.MODE_PRIVATE);
        stored.edit().putString("username", user).putString("password", "Harbour2024").commit();
        VPBaseNewsstandActivity newsstand = (VPBaseNewsstandActivity) AppHost.launchApp();
        AbstractVPUserManager users = VPApplication.getInstance().getUserManager();
        assertTrue(AppHost.runUntil(() -> users.getUser() != null && users.getUser().getSessionToken() != null, 10000));

        // Settings, then the prefAccount row, opens the account screen; both keep their preference
        // fragment in android.R.id.content, where settingsFragment looks.
        newsstand.actionSettings();
        Activity settings = AccountHost.next();
        AccountHost.idle();
        AccountHost.tapPreference(settingsFragment(settings), "prefAccount");
        Activity account = AccountHost.next();
        AccountHost.idle();
        PreferenceFragment accountRows = settingsFragment(account);

        AccountHost.tapPreference(accountRows, "prefEditAccount");
        Dialog edit = awaitDialog(user, 5000);
        edit.findViewById(R.id.submit).performClick();
        assertTrue("account saved (the dialog closes on the server's success)", AppHost.runUntil(() -> !edit.isShowing(), 10000));
        // Each default is the opposite of the expected value, so a key that was never written
        // fails the check instead of passing.
        assertTrue(stored.getBoolean("privacy", false));
        assertTrue(!stored.getBoolean("privacy_third_party", true));

        AccountHost.tapPreference(accountRows, "prefEditPassword");
        Dialog change = awaitDialog(string(R.string.pref_change_password), 5000);
        ((EditText) change.findViewById(R.id.old_password_field)).setText("Harbour2024");
        ((EditText) change.findViewById(R.id.new_password_field)).setText("Lighthouse77");
        ((EditText) change.findViewById(R.id.new_password_confirm_field)).setText("Lighthouse77");
        change.findViewById(R.id.save_button).performClick();
        // After the success dialog is dismissed, idle lets the change dialog close before its
        // state is checked.
        awaitDialog(string(R.string.password_update_success), 10000).dismiss();
        AccountHost.idle();
        assertTrue(!change.isShowing());
        assertEquals("Lighthouse77", stored.getString("password", null));
        // A direct login to the server with the new password must return status "0", which proves
        // the server changed it and not only the stored copy.
        assertTrue(AccountHost.request("POST", "/um/user/login", "username=" + user + "&password=Lighthouse77").contains("\"status\": \"0\""));

        AccountHost.tapPreference(accountRows, "prefLogout");
        assertTrue(account.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertTrue(!users.isUserLoggedIn());
        // On failure the message prints every stored preference; logout must remove both the
        // username and the session token.
        assertTrue(stored.getAll().toString(), stored.getString("username", null) == null && stored.getString("session_token", null) == null);
    }

    private static PreferenceFragment settingsFragment(Activity activity) {
        // Uses the platform fragment manager and not the support one; the cast yields null if
        // nothing sits in that container.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
