/*
 * Runs the account sign-up form. It collects an e-mail, a password, two privacy choices and an
 * optional coupon, checks them locally, and sends them through the user manager. onCreate retains
 * the instance and registers one OnSignInEventListener wrapper with the user manager, and
 * onDestroy removes it. The sign-in button checks connectivity and calls onSignIn, which either
 * shows all validation errors in one dialog or shows a wait dialog and calls signIn. The result
 * comes back to onSignInSuccess or onSignInFail. On success the catalog is refreshed, the wait
 * dialog closes, and a message appears whose dismissal finishes the host activity.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPBaseFragment;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnSignInEventListener;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VPSignInFragment extends VPBaseFragment {

    ///////////////////////////////////////////////////////////////////////////
    // Class Properties
    ///////////////////////////////////////////////////////////////////////////
    protected View mainView;
    /**
     * The user manager from the application, used both to send the form and to register the result
     * listener.
     */
    protected AbstractVPUserManager loginManager;

    protected EditText  mUsernameField;
    protected EditText  mUsernameConfirmField;
    protected EditText  mPasswordField;
    protected EditText  mPasswordConfirmField;

    protected RadioButton mPrivacyAgree;
    protected RadioButton mPrivacyDisagree;
    protected RadioButton mPrivacyThirdyAgree;
    protected RadioButton mPrivacyThirdyDisagree;

    protected EditText  mCouponField;

    /**
     * Kept in a field so that onDestroy removes the same object that onCreate added.
     */
    private OnSignInEventListener mOnSignInEventListener;

    ///////////////////////////////////////////////////////////////////////////
    // Class methods
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set retaining state
        setRetainInstance(true);

        loginManager = VPApplication.getInstance().getUserManager();

        // Wraps the fragment callbacks in one stable object. That way the same instance can be
        // added here and removed in onDestroy.
        mOnSignInEventListener = new OnSignInEventListener() {
                                        public void onSignInSuccess(String message) {
                                            VPSignInFragment.this.onSignInSuccess(message);
                                        }

                                        public void onSignInFail(String message) {
                                            VPSignInFragment.this.onSignInFail(message);
                                        }
                                     };
        // The listener stays registered until onDestroy so a result arriving while paused is
        // still delivered and the wait dialog is closed.
        loginManager.addOnSignInEventListener(mOnSignInEventListener);
    }

    /**
     * Called to have the fragment create its view hierarchy.
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to. The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up again on every onCreateView, so after a configuration change the
        // fields point at the new view hierarchy.
        mainView = inflater.inflate(R.layout.activity_sign_in, container, false);

        mUsernameField = (EditText) mainView.findViewById(R.id.username_field);
        mUsernameConfirmField = (EditText) mainView.findViewById(R.id.username_confirm_field);
        mPasswordField = (EditText) mainView.findViewById(R.id.password_field);
        mPasswordConfirmField = (EditText) mainView.findViewById(R.id.password_confirm_field);

        mPrivacyAgree = (RadioButton) mainView.findViewById(R.id.privacy_agree_radio_button);
        mPrivacyDisagree = (RadioButton) mainView.findViewById(R.id.privacy_disagree_radio_button);
        mPrivacyThirdyAgree = (RadioButton) mainView.findViewById(R.id.privacy_thirdy_agree_radio_button);
        mPrivacyThirdyDisagree = (RadioButton) mainView.findViewById(R.id.privacy_thirdy_disagree_radio_button);

        mCouponField = (EditText) mainView.findViewById(R.id.coupon_field);

        final Button signInButton = (Button) mainView.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a connection, only a toast is shown; no validation runs and no request
                // is sent.
                if(!VPUtilities.isConnectionAvailable())
                {
                    VPToastUtils.showToastWithDuration(R.string.connection_not_available, Toast.LENGTH_LONG);
                } else {
                    onSignIn();
                }
            }
        });

        TextView privacyPolicyLink = (TextView) mainView.findViewById(R.id.privacy_link);
        // The OR keeps the existing paint flags and adds underlining, so the text reads as a link.
        privacyPolicyLink.setPaintFlags(privacyPolicyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                VPSignInFragment.this.onClickPrivacyPolicyButton(v);
            }
        });


        return mainView;
    }

    /**
     * Opens the configured privacy URL in VPWebViewActivity, passing the URL and a localized label
     * as extras.
     */
    protected void onClickPrivacyPolicyButton(View v) {
        VPConfiguration config = VPApplication.getInstance().getVPConfiguration();

        Intent intent = new Intent(getActivity(), VPWebViewActivity.class);
        intent.putExtra("url", config.getPrivacyURL());
        intent.putExtra("label", getActivity().getResources().getString(R.string.privacy));
        getActivity().startActivity(intent);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Sets the title on the host's platform action bar, only when the activity has one.
        final ActionBar actionBar = getActivity().getActionBar();
        if(actionBar!=null) {
            actionBar.setTitle(R.string.pref_registration);
        }
    }

    @Override
    public void onDestroy () {
        super.onDestroy();

        // Pairs with the add in onCreate, so the manager no longer calls back into this fragment.
        loginManager.removeOnSignInEventListener(mOnSignInEventListener);
    }

    protected void onSignIn() {
        XRLog.d("onSignIn");

        // get form data
        String username = mUsernameField.getText().toString();
        String usernameConfirm = mUsernameConfirmField.getText().toString();
        String password = mPasswordField.getText().toString();
        String passwordConfirm = mPasswordConfirmField.getText().toString();
        // These two flags are true when a choice was made in each privacy group, agree or
        // disagree, and they drive validation. The two agree flags below are the values actually
        // sent.
        Boolean privacy = (mPrivacyAgree.isChecked() || mPrivacyDisagree.isChecked());
        Boolean privacy3rduser = (mPrivacyThirdyAgree.isChecked() || mPrivacyThirdyDisagree.isChecked());
        Boolean privacyagree = mPrivacyAgree.isChecked();
        Boolean privacy3rduseragree = mPrivacyThirdyAgree.isChecked();
        String coupon = mCouponField.getText().toString();
        // Error messages accumulate here, one per failed check and each ending in a newline. Every
        // check runs, so the dialog lists all problems at once.
        String errors = "";

        // validate fields:
        if(!isValidMail(username))
            errors += getResources().getString(R.string.error_email_not_valid) + "\n";
        // A valid address whose confirmation differs by even one character still adds the
        // confirm-mismatch message.
        if(!username.equals(usernameConfirm))
            errors += getResources().getString(R.string.error_email_confirm_must_match) + "\n";
        // An empty password with an empty confirmation gives only this message. An empty password
        // with confirmation "x" also adds the mismatch message below.
        if(password.equals(""))
            errors += getResources().getString(R.string.error_password_not_empty) + "\n";
        if(!password.equals(passwordConfirm))
            errors += getResources().getString(R.string.error_password_confirm_must_match) + "\n";
        // Only a selection is required here, not agreement, so disagreeing in either group still
        // passes.
        if(privacy.booleanValue()==false || privacy3rduser.booleanValue()==false) {
            errors += getResources().getString(R.string.error_accept_privacy) + "\n";
        }


        // Example: agreeing to privacy and disagreeing to third parties passes validation and
        // sends privacy=true and privacy3rd=false. The coupon is sent even when it is empty.
        if (errors.isEmpty()) {
            // create list of form's parameters
            List<NameValuePair> formParams = new ArrayList<NameValuePair>();
            formParams.add(new BasicNameValuePair("username", username));
            formParams.add(new BasicNameValuePair("password", password));
            formParams.add(new BasicNameValuePair("privacy", privacyagree.toString()));
            formParams.add(new BasicNameValuePair("privacy3rd", privacy3rduseragree.toString()));
            formParams.add(new BasicNameValuePair("coupon", coupon));

            // show wait dialog
            showWaitDialog(getActivity(), false);

            loginManager.signIn(formParams);

        } else {
            XRLog.d("Form data validation fail!");

            String title = getResources().getString(R.string.error);
            // No dismiss listener is passed, so the form stays open for corrections.
            showUserMessageDialog(getActivity(), title, errors, null);
        }
    }

    protected void onSignInSuccess(final String message) {
        XRLog.d("onSignInSuccess");

        // The catalog is refreshed after sign-up. Dismissing the wait dialog, showing the success
        // message and finishing the activity all happen in the fetch callback, whatever
        // DownloadResult it reports. Registration tracking below runs right after the fetch is
        // requested, not inside the callback.
        VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
            @Override
            public void onFetchComplete(ICatalogNew catalog, DownloadResult result) {
                dismissWaitDialog();

                String title = getResources().getString(R.string.sign_up);
                String msg = getResources().getString(R.string.sign_up_success);
                // The server message is appended on a new line, only when it is non-empty.
                if (message!=null && !message.isEmpty()) {
                    msg += "\n" + message;
                }

                showUserMessageDialog(getActivity(), title, msg, new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing the success dialog finishes the host activity and leaves the
                        // sign-up screen.
                        getActivity().finish();
                    }
                });
            }
        });

        // track
        VPApplication.getInstance().getVPTracker2().trackUserRegistration();
    }

    protected void onSignInFail(final String message) {
        XRLog.d("onSignInFail");

        // Closes the wait dialog opened in onSignIn, then shows the manager's message under an
        // error title.
        dismissWaitDialog();

        String title = getResources().getString(R.string.error);
        showUserMessageDialog(getActivity(), title, message, null);
    }

    /**
     * method for checking is string valid mail or not
     *
     * @param email variable for storing email string
     * @return true if entered string is valid mail else return false
     */
    protected boolean isValidMail(String email) {
        // Null is rejected before matching. Otherwise the whole string must match
        // Patterns.EMAIL_ADDRESS, not just contain an address.
        if(email == null) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


}
