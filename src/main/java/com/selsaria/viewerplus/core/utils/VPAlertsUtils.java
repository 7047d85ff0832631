package com.selsaria.viewerplus.core.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Helper class to show alert dialogs
 */
public final class VPAlertsUtils {

    private VPAlertsUtils() {
    }

    /**
     * Show a dialog with the given message and an OK button that dismisses it.
     * @param context : an Activity context
     */
    public static void showAlert(Context context, String message) {
        // Dialogs need an Activity window token; built from an application context they fail to
        // show. Call on the main thread.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Show a dialog with the given message and a positive and a negative button.
     * @param context : an Activity context
     */
    public static void showAlert(Context context, String message, int positiveTextRes,
                                 DialogInterface.OnClickListener positiveListener, int negativeTextRes,
                                 DialogInterface.OnClickListener negativeListener) {
        // A null listener is allowed: pressing that button still dismisses the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveTextRes, positiveListener)
                .setNegativeButton(negativeTextRes, negativeListener)
                .show();
    }
}
