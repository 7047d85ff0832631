/*
 * Splash screen that runs the base splash setup, then activates Facebook app-event logging only
 * when the configured store is the Play Store.
 */
package com.selsaria.viewerplus;

import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.selsaria.viewerplus.core.VPSplashScreenActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;

public class HEMCSplashScreenActivity extends VPSplashScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds for any other store skip the activateApp call.
        if (vpConf.getStore() == VPConfiguration.Store.PLAYSTORE) {
            AppEventsLogger.activateApp(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
        }
    }


}
