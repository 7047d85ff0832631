package com.selsaria.viewerplus.application.settings;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;

/**
 * Settings screen: hosts the settings fragment named by the class loader. The fragments are
 * platform PreferenceFragments and use the platform action bar, so this is a plain Activity.
 */
public class VPPreferenceActivity extends Activity implements VPTrackerSectionInterface {

	/**
	 * Sets no content view; the fragment fills android.R.id.content.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment retains its instance, so it is added only on the first creation.
		if (savedInstanceState == null) {
			try {
				// newInstance needs a public no-arg constructor. On failure the error is logged
				// and the screen stays empty.
				Fragment fragment = (Fragment) VPApplication.getInstance().getVPClassLoader().getSettingsFragmentClass().newInstance();
				getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
			} catch (InstantiationException e) {
				XRLog.e("InstantiationException: " + e.getMessage());
			} catch (IllegalAccessException e) {
				XRLog.e("IllegalAccessException: " + e.getMessage());
			}
			// Tracked on first creation even when the fragment could not be made.
			VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(VPAppSection.SETTINGS);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes the screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public VPAppSection getSectionName() {
		return VPAppSection.SETTINGS;
	}
}
