/*
 * Launches the app through AccountHost, keeping its activity controllers, and checks that a banner
 * loads and shows at three places: the splash, the newsstand's catalog-bottom position, and the
 * reader's expandable footer. The controllers come back splash first and newsstand second. The
 * reader is reached only through the newsstand's download and read buttons, so the download must
 * finish before the read button can be clicked.
 */
package com.selsaria.viewerplus.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.ui.ads.BannerView;
import com.selsaria.viewerplus.ui.ads.ViewerFooterExpandableBannerView;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Banners from the ad descriptor at the splash, newsstand and reader positions. */
public class AdvertisingTest extends AppTest {

    @Test
    public void bannersShowAtTheSplashTheNewsstandAndTheReader() throws Exception {
        // Controllers rather than activities are kept so each screen can still be read after
        // launch; index 0 is cast as the splash and index 1 as the newsstand.
        ActivityController<?>[] launched = AccountHost.launchKeepingControllers();
        Activity splash = launched[0].get();
        BannerView splashBanner = (BannerView) splash.findViewById(R.id.banner_splash_page);
        assertTrue(splashBanner.hasBanner());
        // The loaded bitmap's size is checked as well as hasBanner, so a banner of the wrong size
        // fails the test.
        assertEquals(1280, splashBanner.getBitmap().getHeight());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.container_banner_splash).getVisibility());

        VPBaseNewsstandActivity newsstand = (VPBaseNewsstandActivity) launched[1].get();
        // The newsstand may hold several BannerViews, so the predicate picks the one at
        // CATALOG_BOTTOM_S; a null result fails the next assertion.
        BannerView bottom = AppHost.find(newsstand.getWindow().getDecorView(), BannerView.class,
                banner -> banner.getmBannerPosition() == BannerPosition.CATALOG_BOTTOM_S);
        assertNotNull("newsstand banner", bottom);
        // Banners load asynchronously, so runUntil polls hasBanner until its 5000 timeout instead
        // of asserting at once.
        assertTrue(AppHost.runUntil(bottom::hasBanner, 5000));
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(720, bottom.getBitmap().getWidth());

        View screen = newsstand.getWindow().getDecorView();
        AppHost.clickText(screen, AccountHost.string(R.string.lbl_download));
        // The test waits for the read-button text to appear after the download click, because
        // clicking read any earlier would find no such text.
        assertTrue("downloaded", AppHost.runUntil(() -> AppHost.findText(screen, AccountHost.string(R.string.read_button)) != null, 20000));
        AppHost.clickText(screen, AccountHost.string(R.string.read_button));
        // The read click only requests ReaderActivity; the test waits up to 10000 for that request
        // and then starts the activity so its views can be searched.
        Activity reader = AppHost.startActivity(AppHost.awaitStarted(ReaderActivity.class, 10000));
        ViewerFooterExpandableBannerView footer = AppHost.find(reader.getWindow().getDecorView(), ViewerFooterExpandableBannerView.class);
        assertNotNull("reader footer banner", footer);
        assertTrue(AppHost.runUntil(footer::hasBanner, 5000));
    }
}
