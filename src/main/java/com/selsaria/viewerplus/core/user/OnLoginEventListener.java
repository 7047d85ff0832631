/*
 * Receives a login attempt's outcome: success, or failure with description and status code.
 */
package com.selsaria.viewerplus.core.user;

public abstract class OnLoginEventListener {

	public abstract void onLoginSuccess();

	public abstract void onLoginFail(String description, VPUserManager.WebServiceStatusCodeResponse requestStatusCode);
}
