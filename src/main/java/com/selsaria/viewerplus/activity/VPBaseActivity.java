package com.selsaria.viewerplus.activity;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

/**
 * Base activity that holds one shared wait dialog (the activity version of VPBaseFragment).
 */
public class VPBaseActivity extends AppCompatActivity {

    /**
     * Null until the first show, and again after every dismiss.
     */
    private VPWaitDialog waitDialog;

    /**
     * Shows the wait dialog, building it on first use; a null context is ignored.
     */
    protected synchronized void showWaitDialog(Context context, boolean cancelable) {
        if (context != null) {
            // The context of the first show is kept until dismiss; later calls only need a
            // non-null one.
            if (waitDialog == null) {
                waitDialog = new VPWaitDialog(context, false, null);
            }
            waitDialog.setCancelable(cancelable);
            waitDialog.show();
        }
    }

    /**
     * The field is always cleared, so the next show builds a new dialog.
     */
    protected synchronized void dismissWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next show rebuilds it.
        waitDialog = null;
    }
}
