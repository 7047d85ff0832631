package com.selsaria.viewerplus.hearstcommons.settings;

import android.content.Intent;

import com.selsaria.viewerplus.application.settings.VPPreferenceFragment;
import com.selsaria.viewerplus.core.VPApplication;

public class VPHearstPreferenceFragment extends VPPreferenceFragment {

    @Override
    protected void onUserAccountPreferenceSelected() {
        // Logged-in users open the account screen and others open login. The two request codes let
        // the result handler tell the two apart.
        if (userManager.isUserLoggedIn()) {
            Intent myIntent = new Intent(mActivity, VPApplication.getInstance().getVPClassLoader().getUserAccountActivityClass());
            startActivityForResult(myIntent, REQUEST_CODE_LOGOUT_SUCCESS);
        } else {
            Intent myIntent = new Intent(mActivity, VPApplication.getInstance().getVPClassLoader().getLoginActivityClass());
            startActivityForResult(myIntent, REQUEST_CODE_LOGIN_SUCCESS);
        }
    }
}
