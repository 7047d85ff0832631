/*
 * Adds two newsstand actions. actionSignIn opens VPSignInActivity, and actionBinder shows the
 * binders fragment under the tag held in the fragment_binder_name string.
 */
package com.selsaria.viewerplus.hearstcommons;

import android.content.Intent;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.application.settings.user.VPSignInActivity;
import com.selsaria.viewerplus.hearst.commons.R;

public class VPHearstNewsstandActivity extends VPBaseNewsstandActivity {

    public void actionSignIn() {
        XRLog.v("actionSignIn");
        Intent signIn = new Intent(this, VPSignInActivity.class);
        startActivity(signIn);
    }

    @Override
    public void actionBinder() {
        XRLog.v("actionBinder");
        // A new binder fragment is only created when the base activity allows that tag. The same
        // resource string is used for both the check and showFragment, so the two stay in step.
        if (canInstantiateFragmentWithTag(getResources().getString(R.string.fragment_binder_name))) {
            VPHearstFragmentSavedBinders binderFragment = new VPHearstFragmentSavedBinders();
            showFragment(binderFragment, getResources().getString(R.string.fragment_binder_name));
        }
    }
}
