package com.selsaria.viewerplus.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;

/** Job 12: the in-app web pages (FAQ, terms, privacy, the customer site, the tray's web-view entry). */
public class WebPagesTest extends AppTest {

    private static final String DESKTOP_AGENT = "Mozilla/5.0 (X11; U; Linux i686; it-IT; rv:1.9.0.4) Gecko/20100101 Firefox/4.0";

    @Test
    public void eachPageOpensInTheWebScreen() throws Exception {
        Activity newsstand = Screens.launchNewsstand();
        Object[][] pages = {
                {"FAQ", "http://localhost:8089/faq.html", "FAQ", false},
                {"Terms of use", "http://localhost:8089/terms.html", "Terms of use", true},
                {"Privacy", "http://localhost:8089/privacy.html", "Privacy policy", false},
                {"Our website", "http://localhost:8089/about.html", "Lakeside Press", true},
                {null, "http://localhost:8089/about.html", null, true},
        };
        for (Object[] page : pages) {
            if (page[0] != null) {
                Screens.tapTray(newsstand, (String) page[0]);
            } else {
                // The customer site is in the newsstand's menu.
                assertTrue(shadowOf(newsstand).clickMenuItem(R.id.action_website));
            }
            Activity screen = Screens.open(Screens.lastStarted());
            WebView web = screen.findViewById(R.id.webview);
            assertEquals(page[1], shadowOf(web).getLastLoadedUrl());
            assertEquals(page[2], ((AppCompatActivity) screen).getSupportActionBar().getTitle());
            // Pages sized for a desktop fit the screen; none of them asks for the desktop browser's identity.
            assertEquals(page[3], web.getSettings().getUseWideViewPort());
            assertNotEquals(DESKTOP_AGENT, web.getSettings().getUserAgentString());
            assertEquals(page[1] + " is served", 200, status((String) page[1]));
        }
    }

    @Test
    public void theWebScreenReloadsGoesBackAndHandsMailLinksOn() throws Exception {
        Activity newsstand = Screens.launchNewsstand();
        Screens.tapTray(newsstand, "FAQ");
        Activity screen = Screens.open(Screens.lastStarted());
        WebView web = screen.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(web);

        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_website_reload));
        assertEquals(1, page.getReloadInvocations());

        // A link is followed in the same screen, and back returns once there is somewhere to go.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8089/terms.html"));
        assertEquals("http://localhost:8089/terms.html", page.getLastLoadedUrl());
        page.setCanGoBack(true);
        page.performSuccessfulPageLoadClientCallbacks();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_website_prev));
        assertEquals(1, page.getGoBackInvocations());

        // A mail link goes to the mail app.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:support@example.org"));
        Intent mail = Screens.lastStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.org", mail.getDataString());

        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
