/*
 * Fragment base class that gives subclasses one reusable wait dialog and a plain message dialog.
 * showWaitDialog and dismissWaitDialog are synchronized on the fragment. Dismissing drops the wait
 * dialog, so the next show builds a fresh one on the context passed then.
 */
package com.selsaria.viewerplus.application.settings;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

public class VPBaseFragment extends Fragment{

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
		// A null context shows nothing and leaves any existing dialog untouched.
		if (context != null) {
			if (waitDialog == null) {
				// Created once per show/dismiss cycle; later calls reuse it and only update
				// cancelable, so a different context is ignored until dismissWaitDialog clears it.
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
		waitDialog = null;
	}

	protected void showUserMessageDialog(Context context, String title, String message, DialogInterface.OnDismissListener listener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CenterDialogTheme);
		// Title and message are each set only when VPStringUtilities.checkString accepts them with
		// 1; otherwise the dialog is shown without that part.
		if (VPStringUtilities.checkString(title, 1)) {
			builder.setTitle(title);
		}
		
		if (VPStringUtilities.checkString(message, 1)) {
			builder.setMessage(message);
		}
		
		// No buttons are added here, so the listener is the caller's only hook for when the dialog
		// goes away.
		builder.setOnDismissListener(listener);
		builder.show();
		
	}


}
