/*
 * Drives the tray's news entry end to end. It waits for the feed's items to appear, checks their
 * texts, their date and the action bar, and taps an item. It then checks the details dialog and
 * follows the dialog's button to the web view activity, which is started from the captured intent.
 */
package com.selsaria.viewerplus.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.newsstand.Screens;
import com.selsaria.viewerplus.ui.rss.VPRssItemDetailsDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** The tray's news entry lists the server's feed; an item opens in a dialog and from there on the web. */
public class NewsTest extends AppTest {

    @Test
    public void newsListsTheFeedAndOpensAnItemOnTheWeb() throws Exception {
        Activity newsstand = AppHost.launchApp();
        Screens.tapTray(newsstand, "News");
        // Waits up to 10 seconds for the feed to load and show an item before the screen is read.
        AppHost.runUntil(() -> AppHost.findText(newsstand.getWindow().getDecorView(), "Reading in the app") != null, 10000);
        String shown = SavedSupport.screen(newsstand, "news");
        // the feed's items with their description and publication date (shown in the device's zone)
        String date = new SimpleDateFormat("d MMMM yyyy HH:mm").format(
                new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse("Sun, 18 Feb 2024 10:30:00 +0000"));
        assertTrue(shown, shown.contains("[Trails & Peaks: the spring routes] [Twelve walks for the first warm weekends.] [" + date + "]"));
        assertTrue(shown, shown.contains("[Harbor Weekly goes weekly again]"));
        // the bar names the section only (no edition of the newsstand left under it)
        ActionBar bar = ((AppCompatActivity) newsstand).getSupportActionBar();
        assertEquals("News", bar.getTitle().toString());
        assertNull(bar.getSubtitle());

        AppHost.clickText(newsstand.getWindow().getDecorView(), "Trails & Peaks: the spring routes");
        // The latest dialog shown is taken as the one the tap opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof VPRssItemDetailsDialog && dialog.isShowing());
        assertEquals("Trails & Peaks: the spring routes", ((TextView) dialog.findViewById(R.id.rss_detail_item_link)).getText().toString());
        assertEquals(date, ((TextView) dialog.findViewById(R.id.rss_detail_item_date)).getText().toString());
        dialog.findViewById(R.id.rss_detail_item_button).performClick();

        // The button's effect is seen through the web view activity's start intent; its url and
        // label extras come from the tapped item.
        Intent web = AppHost.awaitStarted(VPWebViewActivity.class, 20000);
        assertEquals("http://localhost:8089/about.html", web.getStringExtra("url"));
        assertEquals("Trails & Peaks: the spring routes", web.getStringExtra("label"));
        // Starting the captured intent shows the page, whose screen text must carry the item's
        // title.
        Activity page = AppHost.startActivity(web);
        assertTrue(SavedSupport.screen(page, "news-web").contains("Trails & Peaks: the spring routes"));
    }
}
