/*
 * Shows the registration screen with a sign_up title and an Up arrow that finishes the activity.
 * onCreate puts a fragment of the class VPClassLoader supplies into the content view.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;

/**
 * Hosts the registration fragment named by VPClassLoader; the fragment closes it once registered.
 */
public class VPSignInActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.sign_up);
        }

        // After recreation the FragmentManager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Class<?> fragmentClass = VPApplication.getInstance().getVPClassLoader().getSignInFragmentClass();
            // Fragment.instantiate builds the fragment by reflection, so the supplied class needs
            // a public no-argument constructor.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, Fragment.instantiate(this, fragmentClass.getName()))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
