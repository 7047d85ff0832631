/*
 * Calls the user manager directly with form lists and records each callback of its five listeners
 * as one line of text in heard. Each server status code can then be checked as the exact string a
 * screen would receive. expect consumes lines strictly in arrival order, so an unexpected extra
 * line makes the next expect fail. Two further tests seed stored credentials before the manager is
 * fetched, then check whether the start-up login forgets them after a refusal and keeps them when
 * the server is unreachable.
 */
package com.selsaria.viewerplus.account;

import static com.selsaria.viewerplus.account.AccountHost.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnEditUserAccountEventListener;
import com.selsaria.viewerplus.core.user.OnEditUserPasswordEventListener;
import com.selsaria.viewerplus.core.user.OnLoginEventListener;
import com.selsaria.viewerplus.core.user.OnSendCouponEventListener;
import com.selsaria.viewerplus.core.user.OnSignInEventListener;
import com.selsaria.viewerplus.core.user.VPUserManager.WebServiceStatusCodeResponse;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Rule: what each status code of the user server becomes for the screens listening to the user manager. */
public class UserServerRulesTest extends AppTest {

    /**
     * Appended to by the callbacks registered in listen and drained from the front by expect, so
     * it acts as a queue of events in arrival order.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void theUserServersStatusCodesReachTheListenersAsTheirMessages() throws Exception {
        AbstractVPUserManager users = VPApplication.getInstance().getUserManager();
        // Listeners are added before any call so that no callback is missed.
        listen(users);

        // 101: the e-mail is already registered; 108: registration refused (password too short)
        users.signIn(form("username", "reader@example.org", "password", "Harbour2024", "privacy", "true", "privacy3rd", "false"));
        expect("signIn fail " + string(R.string.username_already_used));
        users.signIn(form("username", AccountHost.uniqueUser("short"), "password", "abc", "privacy", "true", "privacy3rd", "false"));
        expect("signIn fail " + string(R.string.signin_unable_registration_reason));

        // 1007 with a coupon status: registered and logged in, the coupon's outcome told with the success
        String user = AccountHost.uniqueUser("coupon");
        // Registering with a coupon must both log the user in and report the coupon's outcome
        // inside the success message.
        users.signIn(form("username", user, "password", "Harbour2024", "privacy", "true", "privacy3rd", "false", "coupon", "WINTER"));
        expect("signIn ok " + string(R.string.coupon_not_found));
        assertEquals(user, users.getUser().getUsername());

        // 102: wrong old password; 105: a session the server does not know
        users.editUserPassword(form("old_password", "not-it", "new_password", "Lighthouse77"));
        expect("password fail");
        // A refused password change leaves the manager's stored password as it was.
        assertEquals("Harbour2024", users.getUser().getPassword());
        // The forged token makes the server refuse the edit. The third-party flag was false at
        // registration and must stay false after the refusal.
        users.getUser().setSessionToken("forged");
        users.editUserAccount(form("privacy", "true", "privacy3rd", "true"));
        expect("account fail " + string(R.string.invalid_session_token));
        assertTrue(!users.getUser().hasAcceptedThirdPartyPrivacy());

        // 102 at login: the login fails and no one stays logged in
        users.login(form("username", user, "password", "wrong-one"));
        // The login failure line carries the description followed by the status code, as
        // concatenated in listen.
        expect("login fail " + string(R.string.bad_credentials) + " " + WebServiceStatusCodeResponse.BAD_CREDENTIALS);
        assertTrue(!users.isUserLoggedIn());

        // no request at all without a user
        users.sendCoupon(form("coupon", "WINTER"));
        // No request is made without a user, so the failure has already been delivered when
        // sendCoupon returns; it is removed at once without waiting, and its text is a literal,
        // not a resource.
        assertEquals("coupon fail You have to login in order to complete this request", heard.remove(0));
    }

    @Test
    public void storedCredentialsTheServerRefusesAreForgottenAtStart() throws Exception {
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("login_manager", Context.MODE_PRIVATE);
        // Seeded before the user manager is fetched so that its start-up login uses them. The
        // server refuses this password, so username, password and token must all be removed.
        stored.edit().putString("username", "reader@example.org").putString("password", "changed-on-another-device")
                .putString("user_id", "5001").putString("session_token", "old").commit();

        AbstractVPUserManager users = VPApplication.getInstance().getUserManager();
        assertTrue(AppHost.runUntil(() -> !users.isUserLoggedIn(), 10000));
        assertNull(stored.getString("username", null));
        assertNull(stored.getString("password", null));
        assertNull(stored.getString("session_token", null));
    }

    @Test
    public void storedCredentialsAreKeptWhenTheServerCannotBeReachedAtStart() throws Exception {
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("login_manager", Context.MODE_PRIVATE);
        stored.edit().putString("username", "reader@example.org").putString("password", "reader123")
                .putString("user_id", "5001").putString("session_token", "old").commit();
        // Binding port 0 and closing the socket yields a port number that nothing listens on, so
        // connections to it fail.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The user server's base URL is replaced in the configuration's private map before the
        // user manager is fetched, so its start-up login goes to the closed port.
        Map<String, Object> main = ReflectionHelpers.getField(VPApplication.getInstance().getVPConfiguration(), "mMainMap");
        ((Map<String, Object>) main.get("userManagement")).put("baseURL", "@string/http://localhost:" + closedPort + "/um");

        AbstractVPUserManager users = VPApplication.getInstance().getUserManager();
        listen(users);
        // An unreachable server is reported as a network error with a null code. Unlike a refusal,
        // this keeps the stored password and leaves the user counted as logged in.
        expect("login fail " + string(R.string.network_error) + " null");
        assertEquals("reader123", stored.getString("password", null));
        assertTrue(users.isUserLoggedIn());
    }

    private void expect(String what) throws Exception {
        // Waits up to 10 s for any line, then requires the oldest one to equal what; on timeout
        // the message lists everything heard.
        assertTrue("heard " + what + ", got " + heard, AppHost.runUntil(() -> !heard.isEmpty(), 10000));
        assertEquals(what, heard.remove(0));
    }

    private static List<NameValuePair> form(String... pairs) {
        // Strings are read two at a time as name and value, so the count must be even;
        // form("coupon", "WINTER") gives the single pair coupon=WINTER.
        List<NameValuePair> form = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        }
        return form;
    }

    private void listen(AbstractVPUserManager users) {
        // Each callback adds a line made of a fixed prefix and its arguments, which is the format
        // that expect compares against.
        users.addOnSignInEventListener(new OnSignInEventListener() {
            @Override
            public void onSignInSuccess(String message) {
                heard.add("signIn ok " + message);
            }

            @Override
            public void onSignInFail(String message) {
                heard.add("signIn fail " + message);
            }
        });
        users.addOnLoginEventListener(new OnLoginEventListener() {
            @Override
            public void onLoginSuccess() {
                heard.add("login ok");
            }

            @Override
            public void onLoginFail(String description, WebServiceStatusCodeResponse code) {
                heard.add("login fail " + description + " " + code);
            }
        });
        users.addOnEditUserPasswordEventListener(new OnEditUserPasswordEventListener() {
            @Override
            public void onEditPasswordSuccess() {
                heard.add("password ok");
            }

            @Override
            public void onEditPasswordFail(String message) {
                // The failure message is dropped here, so password failures are checked only as
                // having happened.
                heard.add("password fail");
            }
        });
        users.addOnEditUserAccountEventListener(new OnEditUserAccountEventListener() {
            @Override
            public void onEditAccountSuccess() {
                heard.add("account ok");
            }

            @Override
            public void onEditAccountFail(String message) {
                heard.add("account fail " + message);
            }
        });
        users.addOnSendCouponEventListener(new OnSendCouponEventListener() {
            @Override
            public void onSendCouponSuccess() {
                heard.add("coupon ok");
            }

            @Override
            public void onSendCouponFail(String message) {
                heard.add("coupon fail " + message);
            }
        });
    }
}
