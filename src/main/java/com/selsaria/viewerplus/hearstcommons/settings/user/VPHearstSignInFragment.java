/*
 * Builds the registration screen: it inflates the form, turns parts of the privacy and contact
 * labels into links, and checks connectivity before handling the sign-in button. onSignIn gathers
 * every validation message into one text. If there are none, it shows a wait dialog and hands the
 * form values to the inherited login manager; otherwise it shows all messages in one dialog. On
 * success it refreshes the catalog first, and only then dismisses the wait dialog and shows a
 * confirmation that finishes the activity when closed. The KEY_ACTION codes are shared with the
 * account dialog preference, where they also choose what a link does.
 */
package com.selsaria.viewerplus.hearstcommons.settings.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.application.settings.user.VPSignInFragment;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.hearst.commons.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VPHearstSignInFragment extends VPSignInFragment {

    /**
     * This is the root view returned by onCreateView, and every widget field is looked up inside
     * it.
     */
    protected View mainView;

    private EditText mNameField;
    private EditText mSurnameField;
    protected EditText mUsernameField;
    protected EditText mUsernameConfirmField;
    protected EditText mPasswordField;
    protected EditText mPasswordConfirmField;
    private CheckBox mPrivacy;
    private CheckBox mPrivacy3rd;
    protected EditText mCouponField;

    protected TextView mAcceptedPrivacy1;
    protected TextView mAcceptedPrivacy2;
    protected TextView mCommercialPartners;
    protected TextView mSendEmail;

    /**
     * These are the action codes carried by the clickable spans; any other value reaches the
     * switch default, and the link then does nothing.
     */
    public static final int KEY_ACTION_PRIVACY = 1;
    public static final int KEY_ACTION_MAIL = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Invoke superclass initialization code
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainView = inflater.inflate(R.layout.activity_sign_in, container, false);

        this.mNameField = (EditText) this.mainView.findViewById(R.id.name_field);
        this.mSurnameField = (EditText) this.mainView.findViewById(R.id.surname_field);
        this.mUsernameField = (EditText) this.mainView.findViewById(R.id.username_field);
        this.mUsernameConfirmField = (EditText) this.mainView.findViewById(R.id.username_confirm_field);
        this.mPasswordField = (EditText) this.mainView.findViewById(R.id.password_field);
        // This id comes from the base library's R class, unlike the other lookups here.
        this.mPasswordConfirmField = (EditText) this.mainView.findViewById(com.selsaria.viewerplus.R.id.password_confirm_field);
        this.mPrivacy = (CheckBox) this.mainView.findViewById(R.id.checkbox_privacy);
        this.mPrivacy3rd = (CheckBox) this.mainView.findViewById(R.id.checkbox_privacy_third);
        this.mCouponField = (EditText) this.mainView.findViewById(R.id.coupon_field);
        // The coupon field is hidden, but onSignIn still reads it and sends its text as "coupon".
        this.mCouponField.setVisibility(View.GONE);

        this.mAcceptedPrivacy1 = (TextView) this.mainView.findViewById(R.id.accepted_privacy_line1);
        this.mAcceptedPrivacy2 = (TextView) this.mainView.findViewById(R.id.accepted_privacy_line2);
        this.mCommercialPartners = (TextView) this.mainView.findViewById(R.id.accepted_privacy_third_party);
        this.mSendEmail = (TextView) this.mainView.findViewById(R.id.action_mail);

        // Both privacy lines and the partners text open the privacy page, and the mail line opens
        // a chooser addressed to the email resource string.
        setSubstringClickable(this.mAcceptedPrivacy1, R.string.privacy, true, true, KEY_ACTION_PRIVACY);
        setSubstringClickable(this.mAcceptedPrivacy2, R.string.privacy, true, true, KEY_ACTION_PRIVACY);
        setSubstringClickable(this.mCommercialPartners, R.string.commercial_partners, true, false, KEY_ACTION_PRIVACY);
        setSubstringClickable(this.mSendEmail, R.string.hearst_email, true, false, KEY_ACTION_MAIL);


        Button b = (Button) this.mainView.findViewById(R.id.sign_in_button);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection check runs before validation, so an offline user gets only a
                // toast and no form errors.
                if (!VPUtilities.isConnectionAvailable()) {
                    VPToastUtils.showToastWithDuration(com.selsaria.viewerplus.R.string.connection_not_available, 1);
                } else {
                    onSignIn();
                }
            }
        });

        // Display Privacy Policy linkable text view
        final TextView tvPrivacyLink = (TextView) this.mainView.findViewById(R.id.privacy_link);
        tvPrivacyLink.setPaintFlags(tvPrivacyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvPrivacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPrivacyPolicyButton(v);
            }
        });

        return this.mainView;
    }

    /**
     * This function validates the data entered in the sign in view and
     * sends the registration request, or displays the validation errors.
     */
    @Override
    protected void onSignIn() {

        XRLog.d("onSignIn");

        String name = this.mNameField.getText().toString();
        String surname = this.mSurnameField.getText().toString();
        String username = this.mUsernameField.getText().toString();
        String usernameConfirm = this.mUsernameConfirmField.getText().toString();
        String password = this.mPasswordField.getText().toString();
        String passwordConfirm = this.mPasswordConfirmField.getText().toString();
        // The privacy box is sent negated, so a checked box sends "false"; the third-party box is
        // sent as it is checked.
        Boolean privacy = !this.mPrivacy.isChecked();
        Boolean privacy3rd = this.mPrivacy3rd.isChecked();
        String coupon = this.mCouponField.getText().toString();

        // Check if all form data is valid and well formatted
        String errorMessage = "";

        if (name.trim().isEmpty()) {
            errorMessage += getResources().getString(R.string.error_name_not_empty) + "\n";
        }

        if (surname.trim().isEmpty()) {
            errorMessage += getResources().getString(R.string.error_surname_not_empty) + "\n";
        }

        if (!isValidMail(username)) {
            errorMessage += getResources().getString(R.string.error_email_not_valid) + "\n";
        }

        // The comparison is exact and case-sensitive, so two addresses differing only in letter
        // case count as a mismatch.
        if (!username.equals(usernameConfirm)) {
            errorMessage += getResources().getString(R.string.error_email_confirm_must_match) + "\n";
        }

        // The password checks are chained, so only the first failing one adds a message; a blank
        // password never reports format or confirmation errors.
        if (password.trim().isEmpty()) {
            errorMessage += getResources().getString(R.string.error_password_not_empty) + "\n";
        } else if (!isValidPassword(password)) {
            errorMessage += getResources().getString(R.string.error_password_format) + "\n";
        } else if (!password.equals(passwordConfirm)) {
            errorMessage += getResources().getString(R.string.error_password_confirm_must_match) + "\n";
        }

        if (errorMessage.isEmpty()) {

            // Perform async user creation
            List<NameValuePair> formValues = new ArrayList<>();
            // Values go as named pairs; the booleans are sent as the strings "true" or "false",
            // and the coupon is sent even when empty.
            formValues.add(new BasicNameValuePair("firstName", name));
            formValues.add(new BasicNameValuePair("lastName", surname));
            formValues.add(new BasicNameValuePair("username", username));
            formValues.add(new BasicNameValuePair("password", password));
            formValues.add(new BasicNameValuePair("privacy", privacy.toString()));
            formValues.add(new BasicNameValuePair("privacy3rd", privacy3rd.toString()));
            formValues.add(new BasicNameValuePair("coupon", coupon));
            // The wait dialog must be showing before signIn, because onSignInSuccess dismisses it
            // only after the catalog fetch completes.
            this.showWaitDialog(this.getActivity(), false);
            this.loginManager.signIn(formValues);

        } else {

            XRLog.d("Form data validation fail!");

            // There is some error message
            String title = this.getResources().getString(R.string.error);
            // A null dismiss listener means closing the error leaves the user on the form.
            this.showUserMessageDialog(this.getActivity(), title, errorMessage, null);
        }

    }

    /**
     * This function refreshes the catalog, then displays a dialog asking the client
     * to confirm the registration and closes the activity when it is dismissed.
     */
    @Override
    protected void onSignInSuccess(final String message) {

        XRLog.d("onSignInSuccess");

        //Update catalog
        VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
            @Override
            public void onFetchComplete(ICatalogNew catalog, DownloadResult results) {

                VPHearstSignInFragment.this.dismissWaitDialog();

                String title = VPHearstSignInFragment.this.getResources().getString(R.string.signin_confirm_registration);
                String result = VPHearstSignInFragment.this.getResources().getString(R.string.signin_confirm_registration_reason);
                // The server message is added on its own line only when present; null or empty
                // leaves just the standard reason text.
                if (message != null && !message.isEmpty()) result += "\n" + message;
                VPHearstSignInFragment.this.showUserMessageDialog(VPHearstSignInFragment.this.getActivity(), title, result, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Closing the confirmation finishes the hosting activity, which ends the
                        // registration screen.
                        VPHearstSignInFragment.this.getActivity().finish();
                    }
                });


            }
        });


        // Tracking runs right after the fetch is started, without waiting for it to complete.
        VPApplication.getInstance().getVPTracker2().trackUserRegistration();
    }

    protected boolean isValidPassword(String password) {
        // Requires at least one digit, one uppercase letter, no whitespace and eight or more
        // characters. For example, "Secret12" passes, "secret12" fails for lack of an uppercase
        // letter, and "Secret 12" fails on the space.
        String pattern = "^(?=.*[0-9])(?=.*[A-Z])(?=\\S+$).{8,}$";

        // The pattern is compiled on every call, and matches() tests the whole string rather than
        // a part.
        Pattern pat = Pattern.compile(pattern);
        if (pat.matcher(password).matches()) {

            return true;

        }

        return false;
    }

    public int findIndex(String msg, String mob) {
        return msg.indexOf(mob);
    }

    public void setSubstringClickable(TextView textView, int stringId, boolean underline, boolean bold, final int action) {
        // The match ignores case, and the span is as long as the resource string. For example,
        // "See the Privacy policy" with "privacy" starts at 8, so the span runs from 8 to 15.
        int startIndex = findIndex(textView.getText().toString().toLowerCase(), getResources().getString(stringId).toLowerCase());
        int endIndex = getResources().getString(stringId).length();
        // Only a match found after position 0 becomes a link; -1 leaves the label as plain text.
        if (startIndex > 0) {
            SpannableString stringFB = new SpannableString(textView.getText().toString());
            stringFB.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    switch (action) {
                        case KEY_ACTION_PRIVACY:
                            onClickPrivacyPolicyButton(widget);
                            break;
                        case KEY_ACTION_MAIL:
                            // The resource string itself becomes the recipient, placed after
                            // "mailto:" in sendMail.
                            sendMail(getResources().getString(stringId));
                            break;
                        default:
                            break;
                    }

                }

                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(underline);
                    ds.setFakeBoldText(bold);
                }
            }, startIndex, endIndex + startIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(stringFB);
            // Without LinkMovementMethod the span would still be drawn, but taps would not reach
            // onClick.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(Color.TRANSPARENT);
        }
    }

    public void sendMail(String mailUs) {
        Intent chooserIntent = Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mailUs)), "Send Email");
        // Launched through the fragment, so the fragment must be attached to an activity when the
        // link is tapped.
        startActivity(chooserIntent);
    }
}
