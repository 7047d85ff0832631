/*
 * Shows an account dialog in which the signed-in user's email and privacy choices are displayed
 * read-only and can be resent to the user manager as an edit request. The constructors build one
 * edit-account listener. onCreateDialogView fills the widgets from the current user and registers
 * that listener, and onDismiss removes the same instance again. Submitting shows a wait dialog and
 * calls editUserAccount. The reply comes back through the listener to onEditAccountSuccess, which
 * closes the dialog, or to onEditAccountFail, which keeps it open and shows the error text.
 */
package com.selsaria.viewerplus.hearstcommons.settings.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.application.settings.user.VPEditUserAccountDialogPreference;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnEditUserAccountEventListener;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.hearst.commons.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VPHearstEditUserAccountDialogPreference extends VPEditUserAccountDialogPreference {

    /**
     * The widgets are assigned in onCreateDialogView, so they stay null until the dialog view has
     * been created.
     */
    private EditText mUsernameField;
    private CheckBox mPrivacy;
    private CheckBox mPrivacy3rd;
    private TextView mAcceptedPrivacy1;
    private TextView mAcceptedPrivacy2;
    protected TextView mCommercialPartners;
    protected TextView mSendEmail;

    /**
     * User manager.
     */
    protected AbstractVPUserManager userManager;

    /**
     * Wait dialog shown while the edit account request is running.
     */
    private VPWaitDialog waitDialog;

    /**
     * Event listener for edit user account status callback.
     */
    private OnEditUserAccountEventListener mOnEditUserAccountEventListener;

    /**
     * Common initialization code to use in all constructors
     *
     * @param context Context to use.
     */
    private void init(Context context) {

        // Resolved once per instance from the application singleton; onCreateDialogView and
        // onDismiss both use this same manager to add and remove the listener.
        this.userManager = VPApplication.getInstance().getUserManager();

        // Prepare the edit user account callback to catch async response
        this.mOnEditUserAccountEventListener = new OnEditUserAccountEventListener() {
            @Override
            public void onEditAccountSuccess() {
                // Forwards to the outer class's overridable handler, so a subclass can change the
                // behaviour without replacing the listener.
                VPHearstEditUserAccountDialogPreference.this.onEditAccountSuccess();
            }

            @Override
            public void onEditAccountFail(final String errorCode) {
                VPHearstEditUserAccountDialogPreference.this.onEditAccountFail(errorCode);
            }
        };

    }

    @Override
    protected View onCreateDialogView() {

        // Inflate layout
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        // Inflated with a null parent, so the inflater does not apply layout parameters from the
        // layout's root element.
        View view = inflater.inflate(R.layout.dialog_hearst_edit_user_account, null);

        // Retrieve widget reference
        this.mUsernameField = (EditText) view.findViewById(R.id.username_field);
        this.mPrivacy = (CheckBox) view.findViewById(R.id.checkbox_privacy);
        this.mPrivacy3rd = (CheckBox) view.findViewById(R.id.checkbox_privacy_third);
        this.mAcceptedPrivacy1 = (TextView) view.findViewById(R.id.accepted_privacy_line1);
        this.mAcceptedPrivacy2 = (TextView) view.findViewById(R.id.accepted_privacy_line2);
        this.mCommercialPartners = (TextView) view.findViewById(R.id.accepted_privacy_third_party);
        this.mSendEmail = (TextView) view.findViewById(R.id.action_mail);

        // Each call turns the first case-insensitive occurrence of the resource string inside the
        // label into a link. Both privacy lines and the partners text open the privacy page, while
        // the email line opens a mail chooser addressed to that same string.
        setSubstringClickable(this.mAcceptedPrivacy1, R.string.privacy, true, true, VPHearstSignInFragment.KEY_ACTION_PRIVACY);
        setSubstringClickable(this.mAcceptedPrivacy2, R.string.privacy, true, true, VPHearstSignInFragment.KEY_ACTION_PRIVACY);
        setSubstringClickable(this.mCommercialPartners, R.string.commercial_partners, true, false, VPHearstSignInFragment.KEY_ACTION_PRIVACY);
        setSubstringClickable(this.mSendEmail, R.string.hearst_email, true, false, VPHearstSignInFragment.KEY_ACTION_MAIL);

        // Set username inside the field
        this.mUsernameField.setEnabled(false);
        // The username is shown only when a user exists and the string check passes; otherwise the
        // field is set to an empty string.
        if (userManager.getUser() != null && VPStringUtilities.checkString(userManager.getUser().getUsername(), 1)) {
            this.mUsernameField.setText(userManager.getUser().getUsername());
        } else {
            this.mUsernameField.setText("");
        }
        // Set privacy checkbox state
        if (userManager.getUser() != null && !userManager.getUser().hasAcceptedPrivacy()) {
            // The box is checked when the user has not accepted privacy, and onEditUserAccount
            // negates it again. A user with hasAcceptedPrivacy true therefore gets an unchecked
            // box, and "true" is sent back.
            this.mPrivacy.setChecked(true);
        }

        // Set third party privacy checkbox state
        if (userManager.getUser() != null && userManager.getUser().hasAcceptedThirdPartyPrivacy()) {
            // Unlike the privacy box, this one mirrors the stored flag directly and is sent back
            // without negation.
            this.mPrivacy3rd.setChecked(true);
        }

        // Both boxes are disabled only after their state is set, so submitting resends exactly the
        // values loaded from the user object.
        this.mPrivacy.setEnabled(false);
        this.mPrivacy3rd.setEnabled(false);

        // Retrieve widget reference
        Button b = (Button) view.findViewById(R.id.submit);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit is a custom button rather than the preference's positive button, so the
                // dialog stays open until the async success callback closes it.
                onEditUserAccount();
            }
        });

        // Display Privacy Policy linkable text view
        final TextView tvPrivacyLink = (TextView) view.findViewById(R.id.privacy_link);
        // ORs in the underline flag so the text view's existing paint flags are kept.
        tvPrivacyLink.setPaintFlags(tvPrivacyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvPrivacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPrivacyPolicyButton(v);
            }
        });

        // Add listener for edit user
        this.userManager.addOnEditUserAccountEventListener(mOnEditUserAccountEventListener);

        return view;

    }

    /**
     * Action to execute on privacy button press.
     * Open privacy web view.
     *
     * @param v View clicked.
     */
    @Override
    protected void onClickPrivacyPolicyButton(View v) {

        // Open privacy policy web view activity
        VPConfiguration vpConfiguration = VPApplication.getInstance().getVPConfiguration();
        // Passes the configured privacy URL and the localized privacy title to the web view
        // activity as the "url" and "label" extras.
        Intent i = new Intent(this.getContext(), VPWebViewActivity.class);
        i.putExtra("url", vpConfiguration.getPrivacyURL());
        i.putExtra("label", this.getContext().getResources().getString(R.string.privacy));
        this.getContext().startActivity(i);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Remove listener for edit user
        this.userManager.removeOnEditUserAccountEventListener(mOnEditUserAccountEventListener);

        super.onDismiss(dialog);
    }

    /**
     * This function sends the privacy choices of the user with an async account edit request.
     */
    private void onEditUserAccount() {

        XRLog.d("onSubmit");

        // Negates the checkbox back to the stored acceptance flag; see the inversion in
        // onCreateDialogView.
        Boolean privacy = !mPrivacy.isChecked();
        Boolean privacy3rd = mPrivacy3rd.isChecked();

        String errorMessage = "";

        if (errorMessage.isEmpty()) {

            // Perform async user account edit
            List<NameValuePair> formValues = new ArrayList<>();
            // Boolean.toString sends the strings "true" or "false", with the third-party value
            // listed before the privacy value.
            formValues.add(new BasicNameValuePair("privacy3rd", privacy3rd.toString()));
            formValues.add(new BasicNameValuePair("privacy", privacy.toString()));
            // The wait dialog is shown before the request so that either callback has one to
            // dismiss.
            showWaitDialog();
            this.userManager.editUserAccount(formValues);

        } else {

            XRLog.w("Form data validation fail!");

            // There is some error message
            String title = this.getContext().getResources().getString(com.selsaria.viewerplus.R.string.error);
            this.showUserMessageDialog(title, "", false);

        }

    }

    /**
     * Dismiss the wait dialog and close this dialog.
     */
    @Override
    protected void onEditAccountSuccess() {
        XRLog.d("onEditAccountSuccess");
        // Dismiss wait dialog
        dismissWaitDialog();
        // Closes this preference's own dialog, which triggers onDismiss and removes the edit
        // listener.
        getDialog().dismiss();

    }

    /**
     * Display error message to client.
     */
    @Override
    protected void onEditAccountFail(final String errorMessage) {
        XRLog.d("onEditAccountFail");
        // Dismiss wait dialog
        dismissWaitDialog();
        // The title comes from the base library's resources, while the message is the error text
        // passed in by the manager unchanged.
        String title = getContext().getResources().getString(com.selsaria.viewerplus.R.string.error);
        // false keeps the account dialog open after the error message is closed, so the user can
        // submit again.
        showUserMessageDialog(title, errorMessage, false);
    }

    /**
     * Display a wait dialog.
     */
    @Override
    protected void showWaitDialog() {

        // Each call creates a fresh wait dialog and overwrites the field, so dismissWaitDialog can
        // only reach the latest one.
        this.waitDialog = new VPWaitDialog(this.getContext(), false, null);
        this.waitDialog.show();

    }

    /**
     * Dismiss wait dialog.
     */
    @Override
    protected void dismissWaitDialog() {

        // Tolerates a missing or already hidden dialog, and the field is cleared either way, so a
        // second call does nothing.
        if (this.waitDialog != null && this.waitDialog.isShowing()) this.waitDialog.dismiss();
        this.waitDialog = null;

    }

    /**
     * Show a dialog with custom title an message.
     *
     * @param title                   Dialog title.
     * @param message                 Dialog message.
     * @param finishActivityOnDismiss Should parent activity be finished on dialog dismiss?
     */
    @Override
    protected void showUserMessageDialog(String title, String message, final boolean finishActivityOnDismiss) {

        VPUserMessageDialog alertDialog = new VPUserMessageDialog(this.getContext(), title, message, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // When the flag is set, closing the message also closes this preference dialog;
                // nothing else is finished here.
                if (finishActivityOnDismiss) VPHearstEditUserAccountDialogPreference.this.getDialog().dismiss();
            }
        });
        alertDialog.show();

    }

    public VPHearstEditUserAccountDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Both constructors run init after the superclass constructor, so the manager and the
        // listener exist before any dialog view is built.
        init(context);
    }

    public VPHearstEditUserAccountDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public int findIndex(String msg, String mob) {
        // Returns the index of the first occurrence of mob in msg, or -1 when it does not occur.
        return msg.indexOf(mob);
    }

    public void setSubstringClickable(TextView textView, int stringId, boolean underline, boolean bold, final int action) {
        // Both texts are lowercased so the match ignores case, and the span length comes from the
        // resource string. For example, the label "Read our Privacy notice" with "privacy" gives
        // start 9 and length 7, so the span covers 9 to 16, the word "Privacy".
        int startIndex = findIndex(textView.getText().toString().toLowerCase(), getContext().getResources().getString(stringId).toLowerCase());
        int endIndex = getContext().getResources().getString(stringId).length();
        // A link is added only when the match starts after position 0; a result of -1 leaves the
        // label as plain text.
        if (startIndex > 0) {
            SpannableString stringFB = new SpannableString(textView.getText().toString());
            stringFB.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The action code is checked at click time. The privacy code opens the privacy
                    // page, the mail code writes to the resource string as the address, and any
                    // other code does nothing.
                    switch (action) {
                        case VPHearstSignInFragment.KEY_ACTION_PRIVACY:
                            onClickPrivacyPolicyButton(widget);
                            break;
                        case VPHearstSignInFragment.KEY_ACTION_MAIL:
                            sendMail(getContext().getResources().getString(stringId));
                            break;
                        default:
                            break;
                    }

                }

                // Applies the captured underline and bold flags on top of the default link styling
                // that super sets.
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(underline);
                    ds.setFakeBoldText(bold);
                }
            }, startIndex, endIndex + startIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(stringFB);
            // LinkMovementMethod lets taps reach the span's onClick, and the transparent highlight
            // keeps the tapped text from being tinted.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(Color.TRANSPARENT);
        }
    }

    public void sendMail(String mailUs) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
        Intent chooserIntent = Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mailUs)), "Send Email");
        getContext().startActivity(chooserIntent);
    }

}
