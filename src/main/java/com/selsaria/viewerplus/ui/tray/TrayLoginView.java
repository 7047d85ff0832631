/*
 * Shows the tray's login area, switching between a not-logged-in container and a greeting
 * container that displays the user's name. On creation it inflates its layout, registers itself
 * for the host's life-cycle callbacks and builds a login listener. onResume syncs the view with
 * the user manager's login state and subscribes that listener, and onPause unsubscribes it, so a
 * login success while resumed switches the view to the greeting.
 */
package com.selsaria.viewerplus.ui.tray;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleCallback;
import com.selsaria.viewerplus.core.VPLifeCycleInterface;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.OnLoginEventListener;
import com.selsaria.viewerplus.core.user.VPUserManager;
import com.selsaria.viewerplus.graphic.TypefacedTextView;

public class TrayLoginView extends LinearLayout implements VPLifeCycleCallback {

	private TypefacedTextView loginTextView;
	private TypefacedTextView userNameTxt;
	private ImageView loginImage;
	private LinearLayout containerNotLoggedUser;
	private LinearLayout containerHelloUser;
	private OnLoginEventListener onLoginEventListener;
	private AbstractVPUserManager userManager;

	public TrayLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TrayLoginView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context c) {
		inflate(c, R.layout.view_tray_login, this);
		// The hosting Context must implement VPLifeCycleInterface; getActivity casts it, so any
		// other context throws ClassCastException here.
		getActivity().registerForLifeCycle(this);
		// Grab the views now that we're creating it
		containerNotLoggedUser = (LinearLayout) this
				.findViewById(R.id.container_not_logged_user);
		this.containerHelloUser = (LinearLayout) this
				.findViewById(R.id.container_hello_user);
		loginTextView = (TypefacedTextView) this
				.findViewById(R.id.tray_login_label);
		userNameTxt = (TypefacedTextView) this
				.findViewById(R.id.tray_login_username_label);
		loginImage = (ImageView) this.findViewById(R.id.tray_login_image);
		userManager = VPApplication.getInstance().getUserManager();
		// Kept in a field so that onPause removes the same instance that onResume added.
		onLoginEventListener = new OnLoginEventListener() {

			@Override
			public void onLoginSuccess() {

				TrayLoginView.this.onLoginSuccess();
			}

			@Override
			public void onLoginFail(String error, VPUserManager.WebServiceStatusCodeResponse resultCode) {

			}
		};
	}

	private VPLifeCycleInterface getActivity() {
		return (VPLifeCycleInterface) getContext();
	}

	private void onLoginSuccess() {
		userLoggedView();
	}

	@Override
	public void onPause() {
		userManager.removeOnLoginEventListener(onLoginEventListener);
	}

	@Override
	public void onResume() {
		// The login state is re-read on every resume, since a login or logout may have happened
		// while paused with the listener detached.
		if (userManager.isUserLoggedIn())
			userLoggedView();
		else
			userNotLoggedView();
		userManager.addOnLoginEventListener(onLoginEventListener);
	}
	
	private void userLoggedView(){
		containerNotLoggedUser.setVisibility(View.GONE);
		containerHelloUser.setVisibility(View.VISIBLE);
		String username = null;
		// Fall back to the username when no display name is set
		if (userManager.getUser().getName() != null && !userManager.getUser().getName().equals("")) {
			username = userManager.getUser().getName();
		} else {
			username = userManager.getUser().getUsername();
		}
		userNameTxt.setText(username);
	}
	
	private void userNotLoggedView()
	{
		containerNotLoggedUser.setVisibility(View.VISIBLE);
		containerHelloUser.setVisibility(View.GONE);		
	}

}
