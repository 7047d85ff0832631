/*
 * Restores a saved account from the private "login_manager" preferences when the manager is built
 * and, if both username and password were saved, logs in again with them. The server's login reply
 * is parsed here. On success, a fresh VPUser is built from the JSON body and the session_token
 * header, the password is copied from the request parameters, and storeUserData is called. Three
 * more store keys are added to the subscription label map so those subscriptions get their own
 * names.
 */
package com.selsaria.viewerplus.core.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.networking.MyHttpResponse;
import com.selsaria.viewerplus.core.utils.VPJsonParser;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.hearst.commons.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VPHearstUserManager extends VPUserManager {

	public static final String PARAM_FIRST_NAME = "firstName";
	public static final String PARAM_LAST_NAME = "lastName";

	/**
	 * JSON key under which the login reply carries the user id.
	 */
	protected static final String KEY_SERVER_RESPONSE_USER_ID = "id";


	/**
	 * fetchUserData must run before internalLogin, which logs in only when mUser is non-null; the
	 * extra store labels are added only after that login call has been made.
	 */
	public VPHearstUserManager(Context context) {
		super(context);
		fetchUserData();
		internalLogin();
		subscriptionNaming.put("pressdi", R.string.subscription_pressdi);
		subscriptionNaming.put("altralogica", R.string.subscription_altralogica);
		subscriptionNaming.put("coupon", R.string.subscription_coupon);
	}

	/**
	 * Logs in again with the stored credentials, if any
	 */
	private void internalLogin() {
		XRLog.d("internalLogin");
		if(mUser != null) {
			// Sends the saved username and password as the "username" and "password" fields;
			// handleLoginResponse later reads the password back from this list.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", mUser.getUsername()));
			params.add(new BasicNameValuePair("password", mUser.getPassword()));
			XRLog.d("login with username: " + mUser.getUsername());
			login(params);
		} else {
			XRLog.d("cannot do internalLogin: user is null");
		}
	}

	private void fetchUserData() {
		XRLog.d("fetchUserData");
		SharedPreferences preferences = mContext.getSharedPreferences("login_manager", Context.MODE_PRIVATE);
		String username = preferences.getString("username", null);
		String password = preferences.getString("password", null);
		String id = preferences.getString("user_id", null);
		boolean privacy = preferences.getBoolean("privacy", false);
		boolean privacy3rd = preferences.getBoolean("privacy_third_party", false);
		String sessionToken = preferences.getString("session_token", null);
		// Both counters default to 1 when never saved.
		int availableRequestsCounter = preferences.getInt("available_requests_counter", 1);
		int maxRequestsNum = preferences.getInt("max_requests_num", 1);
		String name = preferences.getString("name", null);
		String gender = preferences.getString("gender", null);
		String email = preferences.getString("email", null);
		String phone = preferences.getString("phone", null);
		String birthdate = preferences.getString("birthdate", null);
		String country = preferences.getString("country", null);
		String city = preferences.getString("city", null);
		String province = preferences.getString("province", null);
		String address = preferences.getString("address", null);
		String zip = preferences.getString("zip", null);

		// A user is restored only when both username and password were saved; otherwise mUser and
		// the request counters are left untouched.
		if(username != null && password != null) {
			mUser = new VPUser();
			mUser.setUsername(username);
			mUser.setPassword(password);
			mUser.setId(id);
			mUser.setHasAcceptedPrivacy(privacy);
			mUser.setHasAcceptedThirdPartyPrivacy(privacy3rd);
			mUser.setSessionToken(sessionToken);
			// Optional profile fields are copied only when VPStringUtilities.checkString(value, 1)
			// accepts them, so a rejected value leaves that VPUser field at its default.
			if (VPStringUtilities.checkString(name, 1)) mUser.setName(name);
			if (VPStringUtilities.checkString(gender, 1)) mUser.setGender(gender);
			if (VPStringUtilities.checkString(email, 1)) mUser.setEmail(email);
			if (VPStringUtilities.checkString(phone, 1)) mUser.setPhone(phone);
			if (VPStringUtilities.checkString(birthdate, 1)) mUser.setBirthdate(birthdate);
			if (VPStringUtilities.checkString(country, 1)) mUser.setCountry(country);
			if (VPStringUtilities.checkString(city, 1)) mUser.setCity(city);
			if (VPStringUtilities.checkString(province, 1)) mUser.setProvince(province);
			if (VPStringUtilities.checkString(address, 1)) mUser.setAddress(address);
			if (VPStringUtilities.checkString(zip, 1)) mUser.setZip(zip);
			mAvailableRequestsCounter = availableRequestsCounter;
			mMaxRequestsNum = maxRequestsNum;
		}
	}

	@Override
	protected VPUserManager.WebServiceStatusCodeResponse handleLoginResponse(List<NameValuePair> params, MyHttpResponse response) {
		// A null response yields null rather than a status code, so callers must tell null apart
		// from UNKNOW_ERROR.
		if (response == null) return null;

		// Stays UNKNOW_ERROR when the body is null or carries no "status" field.
		WebServiceStatusCodeResponse requestStatusCode = WebServiceStatusCodeResponse.UNKNOW_ERROR;
		int statusCode = response.getStatusLine().getStatusCode();
		XRLog.d("login request status code: " + statusCode);
		String rawData = response.getResponseBodyToString();

		if (rawData != null) {
			XRLog.i("login Raw response: " + rawData);

			HashMap<String, Object> responseData = (HashMap<String, Object>)VPJsonParser.jsonToMap(rawData);

			// The status field must be a string holding an integer: a non-string value fails the
			// cast and a non-numeric one makes Integer.parseInt throw.
			String status = (String) responseData.get("status");
			if (status != null) {
				requestStatusCode = WebServiceStatusCodeResponse.valueOf(Integer.parseInt(status));
			}

			// Both conditions must hold to rebuild the user: with HTTP 500 and a SUCCESS status,
			// the method still returns SUCCESS but leaves mUser unchanged and calls no
			// storeUserData.
			if (statusCode == 200 && requestStatusCode == WebServiceStatusCodeResponse.SUCCESS) {
				String sessionToken = null;
				// The token comes from the response header, not the JSON body; without the header
				// the new user's token is null.
				Header sessionHeader = response.getFirstHeader("session_token");
				if (sessionHeader != null) {
					sessionToken = sessionHeader.getValue();
					XRLog.d("session token received");
				}
				String id = (String) responseData.get(KEY_SERVER_RESPONSE_USER_ID);
				String username = (String)responseData.get("username");
				String name = (String)responseData.get(VPHearstUserManager.PARAM_FIRST_NAME);
				String surname = (String)responseData.get(VPHearstUserManager.PARAM_LAST_NAME);
				// Boolean.parseBoolean gives true only for "true" ignoring case, so a missing
				// value counts as not accepted.
				boolean privacy = Boolean.parseBoolean((String)responseData.get("privacy"));
				boolean thirdPartyPrivacy = Boolean.parseBoolean((String)responseData.get("privacy3rd"));

				// Replaces the previous user entirely, so profile fields loaded by fetchUserData
				// but absent from the reply, such as email or address, are not kept.
				mUser = new VPUser();
				mUser.setId(id);
				mUser.setName(name);
				mUser.setSurname(surname);
				mUser.setUsername(username);
				mUser.setHasAcceptedPrivacy(privacy);
				mUser.setHasAcceptedThirdPartyPrivacy(thirdPartyPrivacy);
				mUser.setSessionToken(sessionToken);
				// The reply carries no password, so the first "password" field of the request is
				// copied in; without one the new user has no password.
				for(NameValuePair p:params){
					if(!p.getName().equals("password")) continue;
					mUser.setPassword(p.getValue());
					break;
				}

				// Called after the password is copied so storeUserData sees the complete new user.
				storeUserData();

			}
		}
		return requestStatusCode;
	}
}
