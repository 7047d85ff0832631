package com.selsaria.viewerplus;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selsaria.viewerplus.hearstcommons.VPHearstNewsstandActivity;

import org.junit.Test;

/** Job 1, and the README's start: splash, configuration, catalog, prices, newsstand. */
public class AppStartTest extends AppTest {

    @Test
    public void splashReachesTheNewsstandWithTheServedCatalog() throws Exception {
        Activity newsstand = AppHost.launchApp();
        assertTrue(newsstand instanceof VPHearstNewsstandActivity);
        AppHost.runUntil(() -> false, 2000);
        AppHost.showScreen(newsstand, "newsstand");
    }
}
