/*
 * Preference fragment base class that lets subclasses show and hide one shared wait dialog,
 * created lazily on the first show and discarded on dismiss, so the next show uses the context
 * passed then.
 */
package com.selsaria.viewerplus.application.settings;

import android.content.Context;
import android.preference.PreferenceFragment;

import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

public class VPBasePreferenceFragment extends PreferenceFragment {
	
	/**
	 * Attributi 
	 */
	private VPWaitDialog waitDialog;

	/**
	 * Mostra la finestra di dialogo di attesa
	 * 
	 * @param context
	 * @param cancelable
	 */
	synchronized protected void showWaitDialog(Context context, boolean cancelable) {
		if (context != null) {
			if (waitDialog == null) {
				waitDialog = new VPWaitDialog(context, false, null);
			}
			waitDialog.setCancelable(cancelable);
			waitDialog.show();
		}
	}

	synchronized protected void dismissWaitDialog() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		// Cleared even when the dialog was not showing, so the next show always creates a new one.
		waitDialog = null;
	}

}
