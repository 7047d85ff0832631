/*
 * Builds the credits screen in code rather than from a layout: a vertical, centred LinearLayout
 * holds the app name in larger text above a line that formats the version name into the
 * pref_app_version string. onCreate also turns on the Up arrow, which onOptionsItemSelected
 * answers by finishing, and reports the CREDITS section to the tracker. getSectionName returns
 * that same section for the tracker interface.
 */
package com.selsaria.viewerplus.application.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPUtilities;

/**
 * Credits screen opened from the settings: the app name and its version.
 */
public class VPCreditsActivity extends AppCompatActivity implements VPTrackerSectionInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getSupportActionBar returns null when the theme has no action bar, hence the check.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		TextView name = new TextView(this);
		name.setText(R.string.app_name);
		name.setTextSize(22);
		name.setGravity(Gravity.CENTER);
		content.addView(name);
		TextView version = new TextView(this);
		version.setText(getString(R.string.pref_app_version, VPUtilities.getAppVersionName()));
		version.setGravity(Gravity.CENTER);
		content.addView(version);
		setContentView(content);

		// The bundle is non-null after a configuration change, so a rotation is not tracked as
		// another opening of the section.
		if (savedInstanceState == null) {
			VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(VPAppSection.CREDITS);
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

	@Override
	public VPAppSection getSectionName() {
		return VPAppSection.CREDITS;
	}
}
