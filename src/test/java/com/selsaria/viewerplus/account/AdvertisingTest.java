package com.selsaria.viewerplus.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.ui.ads.BannerView;
import com.selsaria.viewerplus.ui.ads.ViewerFooterExpandableBannerView;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Job 28: banners from the ad descriptor at the splash, newsstand and reader positions. */
public class AdvertisingTest extends AccountTest {

    @Test
    public void bannersShowAtTheSplashTheNewsstandAndTheReader() throws Exception {
        ActivityController<?>[] launched = AccountHost.launchKeepingControllers();
        Activity splash = launched[0].get();
        BannerView splashBanner = (BannerView) splash.findViewById(R.id.banner_splash_page);
        assertTrue(splashBanner.hasBanner());
        assertEquals(1280, splashBanner.getBitmap().getHeight());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.container_banner_splash).getVisibility());

        VPBaseNewsstandActivity newsstand = (VPBaseNewsstandActivity) launched[1].get();
        BannerView bottom = find(newsstand.getWindow().getDecorView(), BannerPosition.CATALOG_BOTTOM_S);
        assertNotNull("newsstand banner", bottom);
        assertTrue(AppHost.runUntil(bottom::hasBanner, 5000));
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(720, bottom.getBitmap().getWidth());

        View screen = newsstand.getWindow().getDecorView();
        AccountHost.tapText(screen, AccountHost.string(R.string.lbl_download));
        assertTrue("downloaded", AppHost.runUntil(() -> AccountHost.findText(screen, AccountHost.string(R.string.read_button)) != null, 20000));
        AccountHost.tapText(screen, AccountHost.string(R.string.read_button));
        Activity reader = AccountHost.awaitStarted(ReaderActivity.class, 10000);
        ViewerFooterExpandableBannerView footer = find(reader.getWindow().getDecorView(), ViewerFooterExpandableBannerView.class);
        assertNotNull("reader footer banner", footer);
        assertTrue(AppHost.runUntil(footer::hasBanner, 5000));
    }

    private static BannerView find(View view, BannerPosition position) {
        for (BannerView b : AccountHost.all(view, BannerView.class)) {
            if (b.getmBannerPosition() == position) {
                return b;
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        return AccountHost.all(view, type).isEmpty() ? null : AccountHost.all(view, type).get(0);
    }
}
