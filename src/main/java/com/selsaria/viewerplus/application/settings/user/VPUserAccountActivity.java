/*
 * Shows the account screen titled account, with an Up arrow that finishes it. The fragment comes
 * from onCreateAccountFragment. onLogoutAction is the VPUserAccountFragment.OnLogoutAction
 * callback: it sets RESULT_OK and closes the screen, so the caller can react to the logout.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.selsaria.viewerplus.R;

/**
 * Hosts the account fragment; ends with RESULT_OK after a logout.
 */
public class VPUserAccountActivity extends AppCompatActivity implements VPUserAccountFragment.OnLogoutAction {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.account);
        }

        // Added only on first creation: after recreation the FragmentManager restores the existing
        // fragment, and onCreateAccountFragment is not called again.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, onCreateAccountFragment())
                    .commit();
        }
    }

    /**
     * Subclasses return their own account fragment.
     */
    protected Fragment onCreateAccountFragment() {
        return new VPUserAccountFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving through Up sets no result, so the caller gets RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLogoutAction() {
        setResult(RESULT_OK);
        finish();
    }
}
