/*
 * Dialog preference for changing the password: it reads old, new and confirmation fields, checks
 * locally that the two new values match, then sends old and new to the user manager. The password
 * listener is added when the dialog view is created and removed on dismiss, so callbacks reach
 * only a live dialog. A wait dialog covers the request. Success shows a message whose closing also
 * closes the dialog; failure shows a fixed error and keeps the dialog open.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnEditUserPasswordEventListener;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VPEditUserPasswordDialogPreference extends DialogPreference {

	protected AbstractVPUserManager userManager;
	
    // interface
    private EditText mOldPasswordField;
    private EditText mNewPasswordField;
    private EditText mNewPasswordConfirmField;

    // modal dialog handling
    private VPWaitDialog waitDialog;

    // customer service callbacks
    private OnEditUserPasswordEventListener onEditUserPasswordEventListener;

    public VPEditUserPasswordDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VPEditUserPasswordDialogPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

    /**
     * initialize class member variables and listener
     */
    private void init() {
    	userManager = VPApplication.getInstance().getUserManager();
    	
        // Forwards results to the protected handlers, which subclasses may override.
        onEditUserPasswordEventListener = new OnEditUserPasswordEventListener() {
            @Override
            public void onEditPasswordSuccess() {
                VPEditUserPasswordDialogPreference.this.onEditPasswordSuccess();
            }

            @Override
            public void onEditPasswordFail(String message) {
                VPEditUserPasswordDialogPreference.this.onEditPasswordFail(message);
            }
        };
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();

        mOldPasswordField           = (EditText) view.findViewById(R.id.old_password_field);
        mNewPasswordField           = (EditText) view.findViewById(R.id.new_password_field);
        mNewPasswordConfirmField    = (EditText) view.findViewById(R.id.new_password_confirm_field);

		// save button
		Button saveButton = (Button) view.findViewById( R.id.save_button );
		saveButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editUserPasswordAction();
			}
		} );

        // Registered on each view creation and undone in onDismiss.
        userManager.addOnEditUserPasswordEventListener(onEditUserPasswordEventListener);
        
        return view;
    }

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Removed before super so results arriving after closing are not handled.
		userManager.removeOnEditUserPasswordEventListener(onEditUserPasswordEventListener);
		super.onDismiss(dialog);
	}

    /**
     * Matching the two new values is the only local check; anything else is left to the server.
     */
    protected void editUserPasswordAction() {
        String oldPassword = mOldPasswordField.getEditableText().toString();
        String newPassword = mNewPasswordField.getEditableText().toString();
        String newPasswordConfirm = mNewPasswordConfirmField.getEditableText().toString();

        String rejectMessage = "";

        // check new password and new password confirm
        if( !newPassword.equals( newPasswordConfirm ) ) {
            // Appended to the reject message, so any non-empty message blocks the request.
            rejectMessage += getContext().getResources().getString(R.string.error_new_password_confirm_must_match);
        }

        if( rejectMessage.isEmpty() ) {
            final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // Sent as "old_password" and "new_password"; the confirmation value is not sent.
            nameValuePairs.add( new BasicNameValuePair( "old_password", oldPassword ) );
            nameValuePairs.add( new BasicNameValuePair( "new_password", newPassword ) );

            // Shown before the request so a result delivered immediately can still close it.
            showWaitDialog();
            userManager.editUserPassword(nameValuePairs);
        }
        else {
            showDialogUserMessage(getContext().getResources().getString(R.string.error), rejectMessage, false);
        }
    }

    protected void onEditPasswordSuccess() {
        XRLog.d("onEditPasswordSuccess");
        dismissWaitDialog();
        // Passing true makes closing this message also dismiss the password dialog, which then
        // unregisters the listener.
        showDialogUserMessage(
        		getContext().getResources().getString(R.string.success),
        		getContext().getResources().getString(R.string.password_update_success),
        		true);
    }

    protected void onEditPasswordFail(String message) {
        XRLog.d("onEditPasswordFail");
        dismissWaitDialog();
        // The server's message argument is not shown; a fixed failure string is, and the dialog
        // stays open.
        showDialogUserMessage(
        		getContext().getResources().getString(R.string.error),
        		getContext().getResources().getString(R.string.password_update_fail),
        		false);
    }

    protected void showWaitDialog() {
        waitDialog = new VPWaitDialog( getContext(), false, null );
        waitDialog.show();
    }

    protected void dismissWaitDialog() {
        if( waitDialog != null && waitDialog.isShowing() ) {
            waitDialog.dismiss();
        }
        // Cleared so a repeated dismiss does nothing.
        waitDialog = null;
    }

    /**
     * When the flag is true, closing the message dismisses the password dialog, not the activity.
     */
    protected void showDialogUserMessage( String title, String message, final boolean finishActivityOnDismiss ) {
        VPUserMessageDialog dialog = new VPUserMessageDialog( getContext(), title, message, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss( DialogInterface dialogInterface ) {
                if( finishActivityOnDismiss ) {
                	getDialog().dismiss();
                }
            }
        } );
        dialog.show();
    }

}
