/*
 * Extends the subscriptions screen with two items: activating a coupon and activating an external
 * subscription. Both items need a logged-in user; otherwise a non-cancelable alert leads to the
 * login screen. The coupon path reads a code from a text dialog, sends it with sendCoupon under a
 * wait dialog, and the coupon callbacks record the attempt with the stored code. On success the
 * catalog is fetched again, and the wait dialog closes only when that fetch ends. The external
 * path opens VPHearstExternalSubscriptionsFragment. Because the activity also listens for external
 * subscription results, a success refetches the catalog and rebuilds the layout here while the
 * fragment closes itself.
 */
package com.selsaria.viewerplus.hearstcommons.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.application.settings.user.VPSubscriptionActivityNew;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnSendCouponEventListener;
import com.selsaria.viewerplus.core.user.OnSendExternalSubscriptionEventListener;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.hearst.commons.R;
import com.selsaria.widget.XRItemViewBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VPHearstSubscriptionsActivity extends VPSubscriptionActivityNew implements OnSendCouponEventListener, OnSendExternalSubscriptionEventListener {

    private AbstractVPUserManager mUserManager;
    /**
     * Holds the last entered coupon, because the result callbacks carry no coupon but the tracker
     * needs it.
     */
    private String mCouponValue = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onResume, which registers listeners on it.
        mUserManager = VPApplication.getInstance().getUserManager();

        // Activate coupon item
        XRItemViewBuilder itemViewBuilder = new XRItemViewBuilder(this, findViewById(R.id.activate_coupon));
        itemViewBuilder.setTitle(getString(R.string.activate_coupon));
        // Clicks go to overridable methods, so subclasses can change what each item does.
        itemViewBuilder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCouponItemClick();
            }
        });
        // Activate external subscriptions item
        XRItemViewBuilder itemViewBuilder2 = new XRItemViewBuilder(this, findViewById(R.id.activate_external_subscription));
        itemViewBuilder2.setTitle(getString(R.string.activate_external_subscription));
        itemViewBuilder2.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExternalSubscriptionItemClick();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while in the foreground. External subscription results reach this
        // activity and the open fragment, since each registers its own listener.
        mUserManager.addOnSendCouponEventListener(this);
        mUserManager.addOnSendExternalSubscriptionEventListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUserManager.removeOnSendCouponEventListener(this);
        mUserManager.removeOnSendExternalSubscriptionEventListener(this);
    }

    protected void onCouponItemClick() {
        // Only a logged-in user can enter a coupon; anyone else is sent toward login.
        if (mUserManager.isUserLoggedIn()) {
            showCouponDialog();
        } else {
            showLoginRequestedAlert();
        }
    }

    protected void onExternalSubscriptionItemClick() {
        if (mUserManager.isUserLoggedIn()) {
            showExternalSubscriptionDialog();
        } else {
            showLoginRequestedAlert();
        }
    }

    protected void showCouponDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.activate_coupon));

        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        input.setLayoutParams(lp);
        input.setSingleLine(true);
        alert.setView(input);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Saved before sending so that both result callbacks track the same code the user
                // entered.
                mCouponValue = input.getText().toString();
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // The request carries a single "coupon" pair holding the raw text, which may be
                // empty.
                nameValuePairs.add(new BasicNameValuePair ("coupon", mCouponValue));
                // On failure the callback closes this wait dialog directly; on success it stays
                // open until the catalog fetch completes.
                showWaitDialog(VPHearstSubscriptionsActivity.this, false);
                mUserManager.sendCoupon(nameValuePairs);
            }
        });

        // The cancel button adds no action; pressing it only closes the dialog.
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.show();
    }

    private void showExternalSubscriptionDialog() {
        VPHearstExternalSubscriptionsFragment extSubDialog = new VPHearstExternalSubscriptionsFragment();
        extSubDialog.show(getSupportFragmentManager(), null);
    }

    private void showLoginRequestedAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.warning);
        alert.setMessage(R.string.subscription_warning);
        // Back cannot dismiss the alert, so the OK button, which opens login, is the only way out.
        alert.setCancelable(false);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startLoginActivity();
            }
        });
        alert.show();
    }

    private void startLoginActivity() {
        // The login screen class is resolved at run time through the application's class loader.
        Intent loginIntent = new Intent(this, VPApplication.getInstance().getVPClassLoader().getLoginActivityClass());
        startActivity(loginIntent);
    }

    @Override
    public void onSendCouponFail(String errorMessage) {
        XRLog.w("onSendCouponFail: " + errorMessage);
        // Records the failed activation with the stored coupon before closing the wait dialog and
        // showing the server's error text.
        VPApplication.getInstance().getVPTracker2().trackCouponActivation(VPAppSection.SUBSCRIPTIONS, mCouponValue, VPTrackerEvent2.VPTrackerEventResult.FAIL);
        dismissWaitDialog();
        showUserMessageDialog(this, getString(R.string.error), errorMessage, null);
    }

    /**
     * Failure feedback for external subscriptions is shown by the fragment's own handler, which
     * displays the error dialog.
     */
    @Override
    public void onSendExternalSubscriptionFail(String errorMessage) {

    }

    @Override
    public void onSendCouponSuccess() {
        XRLog.d("onSendCouponSuccess: refresh catalog");
        VPApplication.getInstance().getVPTracker2().trackCouponActivation(VPAppSection.SUBSCRIPTIONS, mCouponValue, VPTrackerEvent2.VPTrackerEventResult.SUCCESS);
        // The catalog is fetched again so that content unlocked by the coupon can appear; the
        // fetch result is not inspected, and the wait dialog closes whether or not the fetch
        // succeeded.
        VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
            @Override
            public void onFetchComplete(ICatalogNew aCatalog, DownloadResult result) {
                XRLog.d("onFetchComplete");
                dismissWaitDialog();
                VPToastUtils.showToast(getString(R.string.coupon_sent));
            }
        });
        VPToastUtils.showToast(getString(R.string.coupon_sent));
    }

    @Override
    public void onSendExternalSubscriptionSuccess() {
        XRLog.d("onDismiss: refresh catalog");
        // The fragment closes its own wait dialog and itself on success, so the activity opens its
        // own wait dialog to cover the catalog refresh.
        showWaitDialog(this, false);
        VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
            @Override
            public void onFetchComplete(ICatalogNew aCatalog, DownloadResult result) {
                XRLog.d("onFetchComplete");
                // The layout is rebuilt from the freshly fetched catalog before the wait dialog
                // closes and the completion toast appears.
                populateOrRefreshLayout();
                dismissWaitDialog();
                VPToastUtils.showToast(getString(R.string.activate_external_subscription_operation_complete));
            }
        });
    }

    /**
     * Takes the context explicitly and builds a fresh message dialog on every call.
     */
    protected void showUserMessageDialog(Context context, String title, String msg, DialogInterface.OnDismissListener onDismissListener) {
        VPUserMessageDialog dialog = new VPUserMessageDialog(context, title, msg, onDismissListener);
        dialog.show();
    }
}
