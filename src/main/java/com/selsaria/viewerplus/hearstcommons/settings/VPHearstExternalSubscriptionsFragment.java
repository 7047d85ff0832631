/*
 * Shows a dialog form for a subscriber code, an email and a province code, and sends them through
 * the app's user manager as an external subscription request. onAttach builds a listener that
 * forwards the user manager's result callbacks to this fragment's protected handlers. onResume
 * registers that listener and onPause removes it, so results only reach the fragment while it is
 * in the foreground. Submitting builds a parameter map, opens a wait dialog and calls
 * sendExternalSubscription. On success the wait dialog and the fragment close; on failure only the
 * wait dialog closes and an error message appears, leaving the form open for another try.
 */
package com.selsaria.viewerplus.hearstcommons.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnSendExternalSubscriptionEventListener;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.hearst.commons.R;

import java.util.HashMap;

public class VPHearstExternalSubscriptionsFragment extends AppCompatDialogFragment {

    private EditText mSubscriberCodeEditText;
    private EditText mEmailEditText;
    private EditText mProvinceCodeEditText;
    private VPWaitDialog waitDialog;

    /**
     * Created in onAttach, before onResume registers it; the same instance must be passed to both
     * add and remove so the removal matches the registration.
     */
    OnSendExternalSubscriptionEventListener mOnExternalSubscriptionEventListener;
    protected AbstractVPUserManager userManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mOnExternalSubscriptionEventListener = new OnSendExternalSubscriptionEventListener() {

            @Override
            public void onSendExternalSubscriptionFail(String errorMessage) {
                VPHearstExternalSubscriptionsFragment.this.onSendExternalSubscriptionFail(errorMessage);
            }

            @Override
            public void onSendExternalSubscriptionSuccess() {
                VPHearstExternalSubscriptionsFragment.this.onSendExternalSubscriptionSuccess();
            }

        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once here, so onResume, onPause and submission all depend on onCreate having run
        // first.
        userManager = VPApplication.getInstance().getUserManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_external_subscriptions, null);

        mSubscriberCodeEditText = (android.widget.EditText)rootView.findViewById(R.id.field_subscriber_code);
        mEmailEditText = (android.widget.EditText)rootView.findViewById(R.id.field_email);
        mProvinceCodeEditText = (android.widget.EditText)rootView.findViewById(R.id.field_province_code);

        Button submitButton = (Button) rootView.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSendExternalSubscription();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the removal in onPause, so callbacks that arrive after the fragment is
        // paused are not handled here.
        userManager.addOnSendExternalSubscriptionEventListener(mOnExternalSubscriptionEventListener);

        // Relies on the fragment being shown as a dialog, because getDialog() supplies the window
        // whose title is set.
        getDialog().setTitle(getResources().getString(R.string.digital_subscription));
    }

    @Override
    public void onPause() {
        super.onPause();

        userManager.removeOnSendExternalSubscriptionEventListener(mOnExternalSubscriptionEventListener);
    }

    protected void onSendExternalSubscription() {
        // Field text is sent as typed, with no trimming or checks; an empty field is sent as an
        // empty string.
        String subCode = mSubscriberCodeEditText.getEditableText().toString();
        String email = mEmailEditText.getEditableText().toString();
        String proveCode = mProvinceCodeEditText.getEditableText().toString();

        HashMap<String, String> params = new HashMap<String, String>();
        // The map keys are the request parameter names passed to the user manager; "store" is a
        // fixed value and the magazine id comes from the app configuration.
        params.put ("pressdiCode", subCode);
        params.put ("email", email);
        params.put ("prov", proveCode);
        params.put ("store", "pressdi");
        params.put ("magazine_id", VPApplication.getInstance().getVPConfiguration().getMainMagazineId());

        // The wait dialog opens before the request, so a callback that fires during
        // sendExternalSubscription still finds a dialog to dismiss.
        showWaitDialog();
        userManager.sendExternalSubscription(params);
    }

    protected void onSendExternalSubscriptionSuccess() {
        dismissWaitDialog();
        // Closes this dialog fragment after the wait dialog, which ends the form once the request
        // has succeeded.
        dismiss();
    }

    protected void onSendExternalSubscriptionFail(String errorMessage) {
        dismissWaitDialog();
        // The error text comes from the user manager and is shown under a generic error title; the
        // entered values stay in the form.
        showUserMessageDialog(getResources().getString(R.string.error), errorMessage, null);
    }

    protected void showWaitDialog() {
        // Overwrites the field, so only the most recently shown wait dialog can be closed through
        // dismissWaitDialog.
        waitDialog = new VPWaitDialog(getActivity(), false, null);
        waitDialog.show();
    }

    /**
     * Does nothing when there is no dialog or it is already hidden, and clears the field in every
     * case so a repeated call has no effect.
     */
    protected void dismissWaitDialog() {
        if (waitDialog != null) {
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
        }
        waitDialog = null;
    }

    protected void showUserMessageDialog(String title, String msg, DialogInterface.OnDismissListener onDismissListener) {
        VPUserMessageDialog dialog = new VPUserMessageDialog(getActivity(), title, msg, onDismissListener);
        dialog.show();
    }
}
