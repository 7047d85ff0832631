/*
 * Login screen fragment that sends the entered username and password to the user manager and, on
 * success, fetches the catalog before notifying the host activity. The host must implement
 * OnLoginSuccess, which onAttach enforces. It must also be a VPLoginActivityNew, because the
 * support action bar is obtained through that cast. The fragment is retained across configuration
 * changes and keeps its login listener from onCreate to onDestroy, so a result arriving
 * mid-rotation or while paused is still handled. A wait dialog is shown when login is pressed and
 * closed on failure or once the catalog fetch finishes.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPBaseFragment;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnLoginEventListener;
import com.selsaria.viewerplus.core.user.VPUserManager;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VPLoginFragment extends VPBaseFragment  {

    /**
     * Implemented by the host activity, which is notified once login and the catalog fetch have
     * both completed.
     */
    public interface OnLoginSuccess {
		public void onLoginSuccess();
	}

	/**
	 * Set in onAttach; a retained fragment is reattached to each new activity, which refreshes
	 * this reference.
	 */
	protected OnLoginSuccess mOnLoginSuccessActivityCallback;
    
    // user manager
    protected AbstractVPUserManager mUserManager;
    
    // interface
    protected EditText mUserField;
    protected EditText mPasswordField;

    // customer service callbacks
    private OnLoginEventListener onLoginEventListener;
    
    protected View mainView	= null;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host activity as callback for a successful login
        	mOnLoginSuccessActivityCallback = (OnLoginSuccess) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.getClass().getName()
                    + " must implement " + OnLoginSuccess.class.getName());
        }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// ensures fragment is retained across screen orientation changes
		setRetainInstance(true);


        mUserManager = VPApplication.getInstance().getUserManager();
        
        onLoginEventListener = new OnLoginEventListener() {
            @Override
			public void onLoginSuccess() {
            	VPLoginFragment.this.onLoginSuccess();
            }

            @Override
			public void onLoginFail(String message, VPUserManager.WebServiceStatusCodeResponse code) {
            	VPLoginFragment.this.onLoginFail(message, code);
            }
        };
        // The listener stays registered until onDestroy so a login result arriving while paused
        // is still delivered and the wait dialog is closed.
        mUserManager.addOnLoginEventListener(onLoginEventListener);
		
		// action bar up navigation
      ActionBar actionBar =  ((VPLoginActivityNew)getActivity()).getSupportActionBar();
      if(actionBar != null) {
          actionBar.setDisplayHomeAsUpEnabled(true);
          actionBar.setHomeButtonEnabled(true);
      }
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// force handset on portrait mode
		if(VPUtilities.isSmartphone()) {
			// Applied at each view creation, locking smartphones to portrait.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		mainView = inflater.inflate( R.layout.dialog_login, container, false );
        mUserField = (EditText) mainView.findViewById(R.id.username_field);
        mPasswordField = (EditText) mainView.findViewById(R.id.password_field);
        
        // login button
        Button loginButton = (Button) mainView.findViewById( R.id.login_button );
        loginButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, only a toast appears; no wait dialog is shown and no request is
                // made.
                if (!VPUtilities.isConnectionAvailable()) {
                    VPToastUtils.showToastWithDuration(R.string.connection_not_available, Toast.LENGTH_LONG);
                } else {
                	// The wait dialog must exist before actionLogin, since the empty-field path
                	// calls onLoginFail at once and that dismisses it.
                	showWaitDialog(getActivity(), false);
					actionLogin();
                }
            }
        } );
        
        return mainView;
		
	}
	
	@Override
	public void onResume() {
		super.onResume();

        ActionBar actionBar =  ((VPLoginActivityNew)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.login);
        }
        
        // Reports the login section as opened on every resume, including returns from the
        // background.
        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(VPAppSection.LOGIN);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
        // Matches the registration in onCreate.
        mUserManager.removeOnLoginEventListener(onLoginEventListener);
	}

	protected void actionLogin() {
        String user = mUserField.getText().toString();
        String password = mPasswordField.getText().toString();
        XRLog.d("login: " + user);

        // Either field empty fails locally with the empty_data message and a null code, e.g. user
        // "a" with an empty password; the else branch runs only when both are non-empty.
        if ((user != null && user.length() == 0) || (password != null && password.length() == 0)) {
            onLoginFail(getResources().getString(R.string.empty_data), null);
        } else if (user != null && user.length() > 0 && password != null && password.length() > 0) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Sent as "username" and "password".
            params.add(new BasicNameValuePair("username", user));
            params.add(new BasicNameValuePair("password", password));
            mUserManager.login(params);
        }
    }
	
    protected void onLoginSuccess() {
        XRLog.d("onLoginSuccess!");

        // fetch catalog and proceed
        VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
            @Override
            public void onFetchComplete(ICatalogNew catalog, DownloadResult result) {
            	dismissWaitDialog();
            	mOnLoginSuccessActivityCallback.onLoginSuccess();
            }
        });

        // track
        VPApplication.getInstance().getVPTracker2().trackUserLogin(true, mUserField.getText().toString());
    }

    protected void onLoginFail(String message, VPUserManager.WebServiceStatusCodeResponse code) {
        XRLog.d("onLoginFail!");
        dismissWaitDialog();
        // Shows the server or local message under the login error title, with no dismiss action.
        showUserMessageDialog(getActivity(), getActivity().getResources().getString(R.string.user_login_error), message, null);

        // track
        VPApplication.getInstance().getVPTracker2().trackUserLogin( false, mUserField.getText().toString() );
    }
    
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // Up pops the activity's fragment back stack instead of finishing the activity.
	            getActivity().getFragmentManager().popBackStack();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
