/*
 * Dialog preference that shows the user's name read-only plus two agree/disagree radio pairs, one
 * for privacy and one for third-party privacy, then sends both choices to the user manager. The
 * manager's edit listener is registered each time the dialog view is built and removed on dismiss,
 * so results are handled only while the dialog exists. Submitting shows a wait dialog. The
 * callback closes it and then either dismisses the preference dialog on success or shows the
 * failure message while leaving the dialog open.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnEditUserAccountEventListener;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VPEditUserAccountDialogPreference extends DialogPreference {

	/**
	 * Taken from the application in init, which both constructors call.
	 */
	protected AbstractVPUserManager userManager;
	
	// interface
	private EditText mUsernameField;
	/**
	 * Read only in onEditUserAccount; only the two agree buttons are queried, while the disagree
	 * buttons are just set when building the view.
	 */
	private RadioButton mPrivacyAgree;
	private RadioButton mPrivacyDisagree;
	private RadioButton mPrivacyThirdyAgree;
	private RadioButton mPrivacyThirdyDisagree;

	// customer service callbacks
    private OnEditUserAccountEventListener mOnEditUserAccountEventListener;
    
    // modal dialog handling
    private VPWaitDialog waitDialog;
      
	public VPEditUserAccountDialogPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public VPEditUserAccountDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		userManager = VPApplication.getInstance().getUserManager();
  
		// Forwards to the protected handlers so subclasses can override the reactions.
		mOnEditUserAccountEventListener = new OnEditUserAccountEventListener() {
			@Override
			public void onEditAccountSuccess() {
				VPEditUserAccountDialogPreference.this.onEditAccountSuccess();
			}

			@Override
			public void onEditAccountFail(String message) {
				VPEditUserAccountDialogPreference.this.onEditAccountFail(message);
			}
		};
	}
	
	@Override
	protected View onCreateDialogView() {
		View view = super.onCreateDialogView();
		
		mUsernameField       = (EditText) view.findViewById(R.id.username_field);
		mPrivacyAgree        = (RadioButton) view.findViewById(R.id.privacy_agree_radio_button);
		mPrivacyDisagree     = (RadioButton) view.findViewById(R.id.privacy_disagree_radio_button);
		mPrivacyThirdyAgree    = (RadioButton) view.findViewById(R.id.privacy_thirdy_agree_radio_button);
		mPrivacyThirdyDisagree = (RadioButton) view.findViewById(R.id.privacy_thirdy_disagree_radio_button);

		// The name is display only and is never submitted.
		mUsernameField.setEnabled( false );

	      // username field content
	      if(userManager.getUser() != null && VPStringUtilities.checkString(userManager.getUser().getUsername(), 1)) {
	          mUsernameField.setText( userManager.getUser().getUsername() );
	      }
	      else {
	          mUsernameField.setText( "" );
	      }
	      
	      // With no user, both pairs start on disagree.
	      if(userManager.getUser() != null && userManager.getUser().hasAcceptedPrivacy()) {
	          mPrivacyAgree.setChecked(true);
	      }
	      else {
	          mPrivacyDisagree.setChecked(true);
	      }
	      	      
	      if(userManager.getUser() != null && userManager.getUser().hasAcceptedThirdPartyPrivacy()) {
	          mPrivacyThirdyAgree.setChecked(true);
	      }
	      else {
	          mPrivacyThirdyDisagree.setChecked(true);
	      }
	      
		// submit button
		Button submit = (Button) view.findViewById( R.id.submit );
		submit.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEditUserAccount();
			}
		} );
		
		TextView privacyLink = (TextView) view.findViewById( R.id.privacy_link );
		privacyLink.setPaintFlags( privacyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
		privacyLink.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickPrivacyPolicyButton( view );
			}
		} );

	      // Paired with the removal in onDismiss; without it the success and failure handlers are
	      // never called.
	      userManager.addOnEditUserAccountEventListener(mOnEditUserAccountEventListener);

		return view;
	}

	/**
	 * Opens the web view activity with the configured privacy URL under "url" and the localized
	 * title under "label".
	 */
	protected void onClickPrivacyPolicyButton( View v ) {
		VPConfiguration config = VPApplication.getInstance().getVPConfiguration();
		Intent i = new Intent( getContext(), VPWebViewActivity.class );
		i.putExtra( "url", config.getPrivacyURL() );
		i.putExtra( "label", getContext().getResources().getString( R.string.privacy ) );
		getContext().startActivity( i );
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		// Unregistering before super prevents later results from touching a dialog that has
		// already closed.
		userManager.removeOnEditUserAccountEventListener(mOnEditUserAccountEventListener);
		super.onDismiss(dialog);
	}
	
    private void onEditUserAccount() {
        XRLog.d("onSubmit");

        // Boxed so toString() yields "true" or "false" for the request values.
        Boolean privacyAgree = mPrivacyAgree.isChecked();
        Boolean privacyThirdyAgree = mPrivacyThirdyAgree.isChecked();

        String rejectMessage = "";

        if(rejectMessage.isEmpty()) {
            final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // Sent as "privacy3rd" and "privacy", e.g. agree plus third-party disagree gives
            // privacy3rd=false, privacy=true.
            nameValuePairs.add(new BasicNameValuePair("privacy3rd", privacyThirdyAgree.toString()));
            nameValuePairs.add(new BasicNameValuePair("privacy", privacyAgree.toString()));
            // Shown before the request so a result delivered immediately can still find and close
            // it.
            showWaitDialog();
            userManager.editUserAccount(nameValuePairs);
        }
        else {
            XRLog.w( "Form data validation fail!" );
            showUserMessageDialog(getContext().getResources().getString(R.string.error), rejectMessage, false);
        }
    }
	
	protected void onEditAccountSuccess() {
		XRLog.d("onEditAccountSuccess");
		dismissWaitDialog();
		
		// Dismissing the preference dialog also runs onDismiss, which unregisters the listener.
		getDialog().dismiss();
		
	}
	
	protected void onEditAccountFail(String message) {
		XRLog.d("onEditAccountFail");
		dismissWaitDialog();
		// The preference dialog stays open so the user can submit again.
		showUserMessageDialog(getContext().getResources().getString(R.string.error), message, false);
	}

	protected void showWaitDialog() {
		waitDialog = new VPWaitDialog(getContext(), false, null);
		waitDialog.show();
	}
	
	protected void dismissWaitDialog() {
		if(waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		// Cleared so a second call does nothing.
		waitDialog = null;
	}
	
	/**
	 * When the flag is true, closing the message also dismisses the preference dialog; every call
	 * in this class passes false.
	 */
	protected void showUserMessageDialog(String title, String message, final boolean finishActivityOnDismiss) {
		new VPUserMessageDialog(getContext(), title, message, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (finishActivityOnDismiss) {
					getDialog().dismiss();
				}
			}
		}).show();
	}
}
