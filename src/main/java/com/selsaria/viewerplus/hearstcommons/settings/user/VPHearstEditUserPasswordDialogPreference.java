package com.selsaria.viewerplus.hearstcommons.settings.user;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnEditUserPasswordEventListener;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.hearst.commons.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A preference that lets the user change the password.
 *
 */
public class VPHearstEditUserPasswordDialogPreference extends DialogPreference {

    /**
     * Wait dialog shown while the edit password request is running.
     */
    private VPWaitDialog waitDialog;

    /**
     * User manager.
     */
    protected AbstractVPUserManager userManager;

    /**
     * Edit user password status callback listener.
     */
    private OnEditUserPasswordEventListener onEditUserPasswordEventListener;

    private EditText mOldPasswordField;
    private EditText mNewPasswordField;
    private EditText mNewPasswordConfirmField;

    /**
     * Both constructors run init so the manager and listener exist before onCreateDialogView uses
     * them.
     */
    public VPHearstEditUserPasswordDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VPHearstEditUserPasswordDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Common initialization code to use in all constructors
     */
    private void init() {

        // Retrieve user manager
        this.userManager = VPApplication.getInstance().getUserManager();

        // Prepare edit user password listener
        onEditUserPasswordEventListener = new OnEditUserPasswordEventListener() {
            // Forwards async results to the overridable methods of this preference.
            @Override
            public void onEditPasswordSuccess() {
                VPHearstEditUserPasswordDialogPreference.this.onEditPasswordSuccess();
            }

            @Override
            public void onEditPasswordFail(String errorCode) {
                VPHearstEditUserPasswordDialogPreference.this.onEditPasswordFail(errorCode);
            }
        };

    }

    /**
     * The layout comes from the preference's declared dialog layout and must contain the three
     * password fields and the save button.
     */
    @Override
    protected View onCreateDialogView() {

        // Create parent view
        final View view = super.onCreateDialogView();

        // Retrieve all objects reference
        this.mOldPasswordField = (EditText) view.findViewById(R.id.old_password_field);
        this.mNewPasswordField = (EditText) view.findViewById(R.id.new_password_field);
        this.mNewPasswordConfirmField = (EditText) view.findViewById(R.id.new_password_confirm_field);

        // Button to save data
        final Button saveButton = (Button) view.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editUserPasswordAction();
            }
        });

        // Add listener for edit user password status callback
        this.userManager.addOnEditUserPasswordEventListener(this.onEditUserPasswordEventListener);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Remove listener for edit user password status callback
        this.userManager.removeOnEditUserPasswordEventListener(this.onEditUserPasswordEventListener);

        super.onDismiss(dialog);
    }

    /**
     * Validates the new password and sends the password change request.
     */
    protected void editUserPasswordAction() {

        String oldPassword = this.mOldPasswordField.getEditableText().toString();
        String newPassword = this.mNewPasswordField.getEditableText().toString();
        String newPasswordConfirm = this.mNewPasswordConfirmField.getEditableText().toString();

        String errorMessage = "";

        // Check if new password format is valid
        if (!isValidPassword(newPassword)) {
            errorMessage += getContext().getResources().getString(R.string.error_password_format) + "\n";
        } else {
            // Check if new password fields match
            if (!newPassword.equals(newPasswordConfirm)) {
                errorMessage += getContext().getResources().getString(R.string.error_new_password_confirm_must_match);
            }
        }

        if (errorMessage.isEmpty()) {

            // Perform async user password edit

            List<NameValuePair> formValues = new ArrayList<>();
            formValues.add(new BasicNameValuePair("old_password", oldPassword));
            formValues.add(new BasicNameValuePair("new_password", newPassword));
            // Shown before the request so the callback always finds a dialog to dismiss.
            showWaitDialog();
            // Sends "old_password" and "new_password"; the confirmation field never leaves the
            // device.
            userManager.editUserPassword(formValues);

        } else {

            // There is some error message
            this.showDialogUserMessage(getContext().getResources().getString(R.string.error), errorMessage, false);
        }

    }

    /**
     * Show a success message and close this dialog when it is dismissed.
     */
    protected void onEditPasswordSuccess() {
        XRLog.d("onEditPasswordSuccess");
        // Dismiss wait dialog
        dismissWaitDialog();

        // Display an user message
        String title = getContext().getResources().getString(R.string.success);
        String message = getContext().getResources().getString(R.string.password_update_success);
        // true makes closing the success message also close the preference dialog.
        this.showDialogUserMessage(title, message, true);
    }

    /**
     * Show an error message about the failed password update.
     */
    protected void onEditPasswordFail(final String errorCode) {
        XRLog.d("onEditPasswordFail");
        // Dismiss wait dialog
        dismissWaitDialog();

        // Display an user message
        String title = getContext().getResources().getString(R.string.error);
        String message = getContext().getResources().getString(R.string.password_update_fail);
        // The server error code is ignored; the user always sees the same generic failure text.
        this.showDialogUserMessage(title, message, false);
    }

    /**
     * Display a wait dialog.
     */
    protected void showWaitDialog() {

        // Not cancelable, so the pending request cannot be abandoned from the UI.
        this.waitDialog = new VPWaitDialog(getContext(), false, null);
        this.waitDialog.show();

    }

    /**
     * Dismiss wait dialog.
     */
    protected void dismissWaitDialog() {

        // Tolerates repeated calls and a dialog that was already closed.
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
    protected void showDialogUserMessage(String title, String message, final boolean finishActivityOnDismiss) {

        VPUserMessageDialog alertDialog = new VPUserMessageDialog(getContext(), title, message, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only when asked does closing the message also close the preference dialog.
                if (finishActivityOnDismiss) getDialog().dismiss();
            }
        });
        alertDialog.show();

    }

    protected boolean isValidPassword(String password) {
        // At least 8 characters, at least one digit, at least one uppercase letter, and no
        // whitespace anywhere. Example: "Abcdefg1" passes; "abcdefg1" fails for lack of an
        // uppercase letter.
        String pattern = "^(?=.*[0-9])(?=.*[A-Z])(?=\\S+$).{8,}$";

        Pattern pat = Pattern.compile(pattern);
        if (pat.matcher(password).matches()) {

            return true;

        }

        return false;
    }

}
