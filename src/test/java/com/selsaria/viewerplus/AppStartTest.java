package com.selsaria.viewerplus;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selsaria.viewerplus.hearstcommons.VPHearstNewsstandActivity;

import org.junit.Test;

/** The app's start, as the README runs it: splash, configuration, catalog, prices, newsstand. */
public class AppStartTest extends AppTest {

    @Test
    public void splashReachesTheNewsstandWithTheServedCatalog() throws Exception {
        Activity newsstand = AppHost.launchApp();
        assertTrue(newsstand instanceof VPHearstNewsstandActivity);
        AppHost.runUntil(() -> false, 2000);
        AppHost.showScreen(newsstand, "newsstand");
    }
}
