/*
 * An account screen that keeps everything from VPUserAccountActivity except its fragment;
 * onCreateAccountFragment returns a new VPHearstUserAccountFragment on each call.
 */
package com.selsaria.viewerplus.hearstcommons.settings.user;

import android.app.Fragment;

import com.selsaria.viewerplus.application.settings.user.VPUserAccountActivity;

/**
 * Account screen of the hearstcommons build (meta-data it.viewerplus.metadata.USER_ACCOUNT_ACTIVITY).
 */
public class VPHearstUserAccountActivity extends VPUserAccountActivity {

    @Override
    protected Fragment onCreateAccountFragment() {
        return new VPHearstUserAccountFragment();
    }
}
