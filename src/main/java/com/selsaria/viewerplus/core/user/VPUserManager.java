/*
 * Manages the app's signed-in user against a remote user-management service, covering login,
 * registration, password and account edits, and coupon and external-subscription submissions. Each
 * public operation starts an AsyncTask whose background step builds a POST request from the
 * default device and app pairs plus the caller's data. It runs the request through the shared
 * MyHttpClient and maps the JSON "status" field to a WebServiceStatusCodeResponse, and
 * onPostExecute reports the result through the matching notify method. The current user is held in
 * mUser and mirrored into a private SharedPreferences file. The constructor restores that file and
 * then logs in again with the stored credentials. A request counter consumed by
 * getUserSessionToken starts a fresh login once it drops below half of its maximum.
 */
package com.selsaria.viewerplus.core.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.networking.MyHttpClient;
import com.selsaria.viewerplus.core.networking.MyHttpRequest;
import com.selsaria.viewerplus.core.networking.MyHttpRequest.MyHttpRequestType;
import com.selsaria.viewerplus.core.networking.MyHttpResponse;
import com.selsaria.viewerplus.core.utils.VPJsonParser;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class VPUserManager extends AbstractVPUserManager {

    /**
     * Keys in the "login_manager" preferences file. storeUserData writes them, deleteUserData
     * removes them and fetchUserData reads them back.
     */
    public static final String PREF_KEY_USER_ID = "user_id";
    public static final String PREF_KEY_USERNAME = "username";
    public static final String PREF_KEY_PASSWORD = "password";
    public static final String PREF_KEY_PRIVACY = "privacy";
    public static final String PREF_KEY_PRIVACY_THIRD_PARTY = "privacy_third_party";
    public static final String PREF_KEY_NAME = "name";

    // Request params
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_PRIVACY = "privacy";
    /**
     * Registration sends the third-party privacy flag under this name, and handleSignInResponse
     * reads the same names back from the request pairs.
     */
    public static final String PARAM_PRIVACY_THIRD_PARTY = "privacy3rd";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_PROVINCE = "prov";
    public static final String PARAM_MAGAZINE_ID = "magazine_id";
    public static final String PARAM_NEW_PASSWORD = "new_password";
    public static final String PARAM_OLD_PASSWORD = "old_password";
    public static final String PARAM_COUPON = "coupon";
    public static final String PARAM_USER_ID = "user_id";
    public static final String PARAM_PRESSDI_CODE = "pressdiCode";
    /**
     * Carries a JSON string built by buildSendExternalSubscriptionRequest from the email, prov and
     * pressdiCode entries of the caller's map.
     */
    public static final String PARAM_DESCRIPTOR = "descriptor";
    // Common request params
    public static final String PARAM_APP_NAME = "app_name";
    /**
     * Every default pair built by getDefaultPostParams uses these names. PARAM_STAGING is sent as
     * a header by getDefaultHeaderParams instead, and PARAM_STORE is also reused with other values
     * by the coupon and subscription builders.
     */
    public static final String PARAM_DEVICE_ID = "device_id";
    public static final String PARAM_PLATFORM = "platform";
    public static final String PARAM_DOMAIN = "domain";
    public static final String PARAM_APP_VERSION = "app_version";
    public static final String PARAM_DEVICE_MODEL = "device_model";
    public static final String PARAM_STORE = "store";
    public static final String PARAM_STAGING = "staging";
    // Shared preferences keys
    protected static final String SHARED_PREFECENCES_KEY = "login_manager";
    public static final String PREF_KEY_SESSION_TOKEN = "session_token";
    /**
     * Both counters are persisted so that the re-login threshold survives a restart. fetchUserData
     * falls back to 1 for each when nothing is stored.
     */
    public static final String PREF_KEY_AVAILABLE_REQUESTS_COUNTER = "available_requests_counter";
    public static final String PREF_KEY_MAX_REQUESTS_NUM = "max_requests_num";
    protected static final String PREF_KEY_GENDER = "gender";
    protected static final String PREF_KEY_EMAIL = "email";
    protected static final String PREF_KEY_PHONE = "phone";
    protected static final String PREF_KEY_BIRTHDATE = "birthdate";
    protected static final String PREF_KEY_COUNTRY = "country";
    protected static final String PREF_KEY_CITY = "city";
    protected static final String PREF_KEY_PROVINCE = "province";
    protected static final String PREF_KEY_ADDRESS = "address";
    protected static final String PREF_KEY_RESPONSE_ZIP = "zip";

    // Server response keys
    protected static final String KEY_SERVER_RESPONSE_USER_ID = "userId";
    protected static final String KEY_SERVER_RESPONSE_SESSION_TOKEN = "session_token";
    protected static final String KEY_SERVER_RESPONSE_RESULT = "status";
    /**
     * The same name is used for the response header and the body field.
     * buildEditUserAccountRequest also sends it as a request header.
     */
    protected static final String KEY_SERVER_HEADER_SESSION_TOKEN = "session_token";
    protected static final String KEY_SERVER_RESPONSE_USERNAME = "username";
    protected static final String KEY_SERVER_RESPONSE_PRIVACY = "privacy";
    protected static final String KEY_SERVER_RESPONSE_PRIVACY_THIRD_PARTY = "privacy3rd";
    protected static final String KEY_SERVER_RESPONSE_GENDER = "gender";
    protected static final String KEY_SERVER_RESPONSE_EMAIL = "email";
    protected static final String KEY_SERVER_RESPONSE_PHONE = "phone";
    protected static final String KEY_SERVER_RESPONSE_BIRTHDATE = "birthdate";
    protected static final String KEY_SERVER_RESPONSE_COUNTRY = "country";
    protected static final String KEY_SERVER_RESPONSE_CITY = "city";
    protected static final String KEY_SERVER_RESPONSE_PROVINCE = "province";
    protected static final String KEY_SERVER_RESPONSE_ADDRESS = "address";
    protected static final String KEY_SERVER_RESPONSE_ZIP = "zip";

    // Endpoints
    private static final String loginEndPoint = "/user/login";
    private static final String signInEndPoint = "/user/linkRegister";
    private static final String editUserPasswordEndPoint = "/user/edit/password";
    private static final String editUserAccountEndPoint = "/user/edit/account";
    private static final String sendCouponEndPoint = "/sendCoupon";
    private static final String sendExternalSubscriptionEndPoint = "/sendExternalSubscription";

    /**
     * Used to open the preferences file and to resolve the string resources shown in failure
     * messages.
     */
    protected Context mContext;

    protected VPConfiguration vpConf;

    /**
     * A single client instance is shared by every background task this class starts.
     */
    protected MyHttpClient mHttpClient;

    /**
     * A null value means no user is logged in, and isUserLoggedIn tests only this. Login and
     * registration handlers replace the object wholesale, and logout clears it.
     */
    protected VPUser mUser;

    /**
     * Both counters start at 1, are reset to 200 after a successful login, and are restored from
     * preferences when a stored user exists. getUserSessionToken decrements the counter and
     * compares it with half of mMaxRequestsNum.
     */
    protected int mMaxRequestsNum = 1;
    protected int mAvailableRequestsCounter = 1;
    /** Coupon outcome of the last registration, read by signIn when it notifies the result. */
    protected String mLastCouponStatusMessage = "";

    /**
     * Order matters here. fetchUserData must run before internalLogin, because internalLogin reads
     * mUser. vpConf and mHttpClient must already be set, because the login task's background step
     * uses both.
     */
    public VPUserManager(Context context) {
        super(context);
        mContext = context;
        vpConf = VPApplication.getInstance().getVPConfiguration();
        mHttpClient = new MyHttpClient(true);
        // Clearing mUser first keeps it null when fetchUserData finds no stored username and
        // password, so internalLogin then only logs.
        mUser = null;
        fetchUserData();
        internalLogin();
    }

    /**
     * Re-sends the username and password held in mUser through login. The outcome goes through the
     * same notify callbacks as a user-started login, so a rejected stored password also triggers
     * logout.
     */
    private void internalLogin() {
        XRLog.d("internalLogin");
        if (mUser != null) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(PARAM_USERNAME, mUser.getUsername()));
            params.add(new BasicNameValuePair(PARAM_PASSWORD, mUser.getPassword()));
            XRLog.d("login with username: " + mUser.getUsername());
            login(params);
        } else {
            XRLog.d("cannot do internalLogin: user is null");
        }
    }

    @Override
    public void login(final List<NameValuePair> parameters) {
        XRLog.d("Login request...");
        new AsyncTask<Void, Void, WebServiceStatusCodeResponse>() {
            @Override
            protected WebServiceStatusCodeResponse doInBackground(Void... params) {
                MyHttpRequest request = buildLoginRequest(parameters);
                XRLog.d("Login request: " + request);
                MyHttpResponse response = mHttpClient.executeRequest(request);
                XRLog.d("Login Response: " + response);

                return handleLoginResponse(parameters, response);
            }

            @Override
            protected void onPostExecute(WebServiceStatusCodeResponse requestStatus) {
                if (requestStatus == null) {
                    XRLog.w("login request fail");
                    String message = mContext.getResources().getString(R.string.network_error);
                    // requestStatus is null on this branch and is passed to the failure callback
                    // unchanged.
                    notifyLoginFail(message, requestStatus);
                } else {
                    if (requestStatus == WebServiceStatusCodeResponse.SUCCESS) {
                        // These resets happen after handleLoginResponse has already called
                        // storeUserData. The values just written to preferences are therefore the
                        // previous counters until the next storeUserData call.
                        mAvailableRequestsCounter = 200;
                        mMaxRequestsNum = 200;
                        XRLog.d("login success!");
                        notifyLoginSuccess();
                    } else {
                        String message = mContext.getResources().getString(requestStatus.getDescription());
                        XRLog.w("login fail! reason: " + message);
                        notifyLoginFail(message, requestStatus);
                        // Logging out after a rejected login clears the stored credentials. As a
                        // result, the next construction of this manager does not retry them
                        // through internalLogin.
                        logout();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The default pairs come first and the caller's pairs follow them. The staging header comes
     * from getDefaultHeaderParams.
     */
    protected MyHttpRequest buildLoginRequest(List<NameValuePair> parameters) {
        MyHttpRequest request = MyHttpRequest.getNewInstance(getLoginBaseURL(),
                MyHttpRequestType.POST);
        request.addPostParams(getDefaultPostParams());
        request.addPostParams(parameters);
        Map<String, String> headerParams = getDefaultHeaderParams();
        if (headerParams != null) {
            request.addHeaderParams(headerParams);
        }
        return request;
    }

    @SuppressWarnings("unchecked")
    protected WebServiceStatusCodeResponse handleLoginResponse(
            List<NameValuePair> requestParameters,
            MyHttpResponse response) {

        // A null response propagates as null, and onPostExecute treats that as a network error
        // rather than a server status.
        if (response == null) {
            return null;
        }

        // This stays UNKNOW_ERROR when the body is null, when it lacks "status", or when the code
        // matches no constant.
        WebServiceStatusCodeResponse webServiceResponse = WebServiceStatusCodeResponse.UNKNOW_ERROR;

        int httpResponseCode = response.getStatusLine().getStatusCode();
        XRLog.d("login request status code: " + httpResponseCode);

        String responseBody = response.getResponseBodyToString();

        if (responseBody != null) {
            XRLog.d("login Raw response: " + responseBody);

            Map<String, Object> body = (HashMap<String, Object>) VPJsonParser.jsonToMap(responseBody);

            // The status must be a decimal integer string, since it goes straight to
            // Integer.parseInt.
            String statusCode = (String) body.get(KEY_SERVER_RESPONSE_RESULT);

            if (statusCode != null) {
                int code = Integer.parseInt(statusCode);
                // valueOf(int) falls back to UNKNOW_ERROR. For example, "102" gives
                // BAD_CREDENTIALS, while "999" gives UNKNOW_ERROR.
                webServiceResponse = WebServiceStatusCodeResponse.valueOf(code);
            }

            // The user is rebuilt only when both the HTTP code is 200 and the status is SUCCESS.
            // An HTTP 200 carrying status "102" returns BAD_CREDENTIALS and leaves mUser as it
            // was.
            if (httpResponseCode == 200 &&
                    webServiceResponse == WebServiceStatusCodeResponse.SUCCESS) {
                String userId;
                String username;
                String gender;
                String email;
                String phone;
                String birthdate;
                String country;
                String city;
                String province;
                String address;
                String zip;
                boolean hasAcceptedPrivacy;
                boolean hasAcceptedThirdPartyPrivacy;
                String sessionToken;

                // The session token header is preferred, and the body field is used only when the
                // header is absent.
                Header sessionTokenHeader = response.getFirstHeader(KEY_SERVER_HEADER_SESSION_TOKEN);
                if (sessionTokenHeader != null) {
                    sessionToken = sessionTokenHeader.getValue();
                    XRLog.d("session token received");
                } else {
                    sessionToken = (String) body.get(KEY_SERVER_RESPONSE_SESSION_TOKEN);
                    XRLog.d("session token from body received");
                }

                userId = (String) body.get(KEY_SERVER_RESPONSE_USER_ID);
                username = (String) body.get(KEY_SERVER_RESPONSE_USERNAME);

                // Boolean.parseBoolean yields true only for "true" in any letter case, so a
                // missing or null field gives false.
                hasAcceptedPrivacy = Boolean.parseBoolean((String) body.get(KEY_SERVER_RESPONSE_PRIVACY));
                hasAcceptedThirdPartyPrivacy = Boolean.parseBoolean((String) body.get(KEY_SERVER_RESPONSE_PRIVACY_THIRD_PARTY));

                gender = (String) body.get(KEY_SERVER_RESPONSE_GENDER);
                email = (String) body.get(KEY_SERVER_RESPONSE_EMAIL);
                phone = (String) body.get(KEY_SERVER_RESPONSE_PHONE);
                birthdate = (String) body.get(KEY_SERVER_RESPONSE_BIRTHDATE);
                country = (String) body.get(KEY_SERVER_RESPONSE_COUNTRY);
                city = (String) body.get(KEY_SERVER_RESPONSE_CITY);
                province = (String) body.get(KEY_SERVER_RESPONSE_PROVINCE);
                address = (String) body.get(KEY_SERVER_RESPONSE_ADDRESS);
                zip = (String) body.get(KEY_SERVER_RESPONSE_ZIP);

                // A fresh VPUser replaces the previous object, so anything held only on the old
                // object is not carried over.
                mUser = new VPUser();
                mUser.setId(userId);
                mUser.setHasAcceptedPrivacy(hasAcceptedPrivacy);
                mUser.setHasAcceptedThirdPartyPrivacy(hasAcceptedThirdPartyPrivacy);
                mUser.setSessionToken(sessionToken);

                // Each optional profile field is copied only when
                // VPStringUtilities.checkString(value, 1) accepts it. A rejected field keeps
                // whatever value a new VPUser starts with.
                if (VPStringUtilities.checkString(gender, 1)) {
                    mUser.setGender(gender);
                }
                if (VPStringUtilities.checkString(email, 1)) {
                    mUser.setEmail(email);
                }
                if (VPStringUtilities.checkString(phone, 1)) {
                    mUser.setPhone(phone);
                }
                if (VPStringUtilities.checkString(birthdate, 1)) {
                    mUser.setBirthdate(birthdate);
                }
                if (VPStringUtilities.checkString(country, 1)) {
                    mUser.setCountry(country);
                }
                if (VPStringUtilities.checkString(city, 1)) {
                    mUser.setCity(city);
                }
                if (VPStringUtilities.checkString(province, 1)) {
                    mUser.setProvince(province);
                }
                if (VPStringUtilities.checkString(address, 1)) {
                    mUser.setAddress(address);
                }
                if (VPStringUtilities.checkString(zip, 1)) {
                    mUser.setZip(zip);
                }


                // The username and password are taken from what the caller sent rather than from
                // the response. This is what lets internalLogin and fetchUserData reuse them
                // later.
                for (NameValuePair pair : requestParameters) {
                    if (pair.getName().equals(PARAM_PASSWORD)) {
                        mUser.setPassword(pair.getValue());
                    }

                    if (pair.getName().equals(PARAM_USERNAME)) {
                        mUser.setUsername(pair.getValue());
                    }
                }

                // The server's username becomes the display name only when the new user has no
                // name yet.
                if (VPStringUtilities.checkString(username, 1)) {
                    if (mUser.getName() == null) {
                        mUser.setName(username);
                    }
                }

                // The user is persisted on the background thread before the status is returned to
                // onPostExecute.
                storeUserData();
            }
            //set the response body
            webServiceResponse.setData(responseBody);
        }

        return webServiceResponse;
    }

    @Override
    public void logout() {
        XRLog.d("logout");
        ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        if (catalog != null) {
            if (mUser != null && mUser.getId() != null) {
                catalog.deleteAuthorizationsWhereAuthId(mUser.getId());
            }
        }

        mUser = null;
        deleteUserData();
        notifyLogoutSuccess();
    }

    @Override
    public void signIn(final List<NameValuePair> parameters) {
        XRLog.d("Sign in REQUEST...");
        new AsyncTask<Void, Void, WebServiceStatusCodeResponse>() {
            // This field is never reassigned. Passing it to handleSignInResponse therefore resets
            // mLastCouponStatusMessage to "" at the start of each registration.
            String couponStatusMessage = "";

            @Override
            protected WebServiceStatusCodeResponse doInBackground(Void... params) {
                MyHttpRequest request = buildSignInRequest(parameters);
                MyHttpResponse response = mHttpClient.executeRequest(request);

                return handleSignInResponse(couponStatusMessage, parameters, response);
            }

            @Override
            protected void onPostExecute(WebServiceStatusCodeResponse requestStatus) {
                if (requestStatus == null) {
                    XRLog.w("sign in request fail");
                    String message = mContext.getResources().getString(R.string.network_error);
                    notifySignInFail(message);
                } else {
                    if (requestStatus == WebServiceStatusCodeResponse.SIGNIN_OK) {
                        XRLog.d("signIn success!");
                        // This message is either "" or the description of a non-SIGNIN_OK
                        // couponStatus found in the response.
                        notifySignInSuccess(mLastCouponStatusMessage);
                    } else {
                        String message = mContext.getResources().getString(
                                requestStatus.getDescription());
                        XRLog.w("signIn fail! reason: " + message);
                        notifySignInFail(message);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * getDefaultPostParams returns a new list on each call, so the caller's pairs can be appended
     * to it directly.
     */
    protected MyHttpRequest buildSignInRequest(List<NameValuePair> parameters) {
        MyHttpRequest request = MyHttpRequest.getNewInstance(getSignInBaseURL(),
                MyHttpRequestType.POST);
        List<NameValuePair> requestParams = getDefaultPostParams();
        requestParams.addAll(parameters);
        request.addPostParams(requestParams);
        Map<String, String> headerParams = getDefaultHeaderParams();
        if (headerParams != null) {
            request.addHeaderParams(headerParams);
        }
        return request;
    }

    @SuppressWarnings("unchecked")
    protected WebServiceStatusCodeResponse handleSignInResponse(
            String couponStatusMessage,
            List<NameValuePair> requestParameters,
            MyHttpResponse response) {

        // The reset happens before the null check, so a network failure also leaves the coupon
        // message empty.
        mLastCouponStatusMessage = couponStatusMessage;
        if (response == null) {
            return null;
        }

        WebServiceStatusCodeResponse webServiceResponse = WebServiceStatusCodeResponse.UNKNOW_ERROR;

        int httpResponseCode = response.getStatusLine().getStatusCode();
        XRLog.d("Sign in request status code: " + httpResponseCode);

        String responseBody = response.getResponseBodyToString();

        if (responseBody != null) {
            XRLog.d("sign in Raw response: " + responseBody);

            Map<String, Object> body = (HashMap<String, Object>) VPJsonParser.jsonToMap(responseBody);

            String statusCode = (String) body.get(KEY_SERVER_RESPONSE_RESULT);

            if (statusCode != null) {
                int code = Integer.parseInt(statusCode);
                webServiceResponse = WebServiceStatusCodeResponse.valueOf(code);
            }

            // Registration succeeds only with HTTP 200 together with status SIGNIN_OK. Any other
            // combination returns the parsed status without touching mUser.
            if (httpResponseCode == 200 &&
                    webServiceResponse == WebServiceStatusCodeResponse.SIGNIN_OK) {
                String userId;
                String username;
                // Unlike login, registration reads the session token only from the header, so it
                // stays null when the header is absent.
                String sessionToken = null;

                Header sessionTokenHeader = response.getFirstHeader(KEY_SERVER_HEADER_SESSION_TOKEN);
                if (sessionTokenHeader != null) {
                    sessionToken = sessionTokenHeader.getValue();
                    XRLog.d("session token received");
                }

                userId = (String) body.get(KEY_SERVER_RESPONSE_USER_ID);
                username = (String) body.get(KEY_SERVER_RESPONSE_USERNAME);

                mUser = new VPUser();
                mUser.setId(userId);
                // The username comes from the response. The password and both privacy flags come
                // from the pairs the caller sent.
                mUser.setUsername(username);
                mUser.setSessionToken(sessionToken);

                for (NameValuePair pair : requestParameters) {
                    if (pair.getName().equals(PARAM_PASSWORD)) {
                        mUser.setPassword(pair.getValue());
                    }

                    if (pair.getName().equals(PARAM_PRIVACY)) {
                        mUser.setHasAcceptedPrivacy(Boolean.parseBoolean(pair.getValue()));
                    }

                    if (pair.getName().equals(PARAM_PRIVACY_THIRD_PARTY)) {
                        mUser.setHasAcceptedThirdPartyPrivacy(Boolean.parseBoolean(pair.getValue()));
                    }
                }

                storeUserData();

                String couponResultString;
                // couponStatus is optional and is decoded with the same enum. Any code other than
                // SIGNIN_OK replaces the message with that code's description. For example, "202"
                // gives the coupon_already_used string, and an unmatched code gives unknow_error.
                couponResultString = (String) body.get("couponStatus");
                if (couponResultString != null) {
                    int couponResultCode = Integer.parseInt(couponResultString);
                    WebServiceStatusCodeResponse couponResult = WebServiceStatusCodeResponse
                            .valueOf(couponResultCode);

                    if (couponResult.compareTo(WebServiceStatusCodeResponse.SIGNIN_OK) != 0) {
                        mLastCouponStatusMessage = mContext.getResources().getString(couponResult.getDescription());
                    }
                }
            }
        }
        return webServiceResponse;
    }

    @Override
    public void editUserPassword(final List<NameValuePair> parameters) {
        XRLog.d("Edit user password REQUEST...");

        if (!isUserLoggedIn()) {
            XRLog.d("User is not logged in");
            String message = "You have to login in order to complete this request";
            notifyEditUserPasswordFail(message);
            return;
        }

        new AsyncTask<Void, Void, WebServiceStatusCodeResponse>() {
            @Override
            protected WebServiceStatusCodeResponse doInBackground(Void... params) {
                MyHttpRequest request = buildEditUserPasswordRequest(parameters);
                MyHttpResponse response = mHttpClient.executeRequest(request);

                return handleEditUserPasswordResponse(parameters, response);
            }

            @Override
            protected void onPostExecute(WebServiceStatusCodeResponse requestStatus) {
                if (requestStatus == null) {
                    XRLog.w("edit user password fail");
                    String message = mContext.getResources().getString(R.string.network_error);
                    notifyEditUserPasswordFail(message);
                } else {
                    if (requestStatus == WebServiceStatusCodeResponse.SUCCESS) {
                        XRLog.d("edit user password success!");
                        notifyEditUserPasswordSuccess();
                    } else {
                        String message = mContext.getResources().getString(
                                requestStatus.getDescription());
                        XRLog.w("edit user password fail! reason: " + message);
                        notifyEditUserPasswordFail(message);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The username from mUser is added before the caller's pairs.
     */
    protected MyHttpRequest buildEditUserPasswordRequest(List<NameValuePair> parameters) {
        List<NameValuePair> requestParams = getDefaultPostParams();
        requestParams.add(new BasicNameValuePair(PARAM_USERNAME, mUser.getUsername()));
        requestParams.addAll(parameters);
        MyHttpRequest request = MyHttpRequest.getNewInstance(getEditUserPasswordBaseURL(),
                MyHttpRequestType.POST);
        request.addPostParams(requestParams);
        Map<String, String> headerParams = getDefaultHeaderParams();
        if (headerParams != null) {
            request.addHeaderParams(headerParams);
        }
        return request;
    }

    @SuppressWarnings("unchecked")
    protected WebServiceStatusCodeResponse handleEditUserPasswordResponse(
            List<NameValuePair> requestParameters,
            MyHttpResponse response) {


        if (response == null) {
            return null;
        }

        WebServiceStatusCodeResponse webServiceResponse = WebServiceStatusCodeResponse.UNKNOW_ERROR;

        int httpResponseCode = response.getStatusLine().getStatusCode();
        XRLog.d("Edit user password request status code: " + httpResponseCode);

        String responseBody = response.getResponseBodyToString();

        if (responseBody != null) {
            XRLog.d("sign in Raw response: " + responseBody);
            Map<String, Object> body = (HashMap<String, Object>) VPJsonParser.jsonToMap(responseBody);

            String statusCode = (String) body.get(KEY_SERVER_RESPONSE_RESULT);

            if (statusCode != null) {
                int code = Integer.parseInt(statusCode);
                webServiceResponse = WebServiceStatusCodeResponse.valueOf(code);
            }

            if (httpResponseCode == 200 &&
                    webServiceResponse == WebServiceStatusCodeResponse.SUCCESS) {
                // Only the first new_password pair is used, and old_password is not kept. The
                // stored password then follows the change, so later internalLogin calls send the
                // new one.
                for (NameValuePair pair : requestParameters) {
                    if (pair.getName().equals(PARAM_NEW_PASSWORD)) {
                        mUser.setPassword(pair.getValue());
                        break;
                    }
                }

                storeUserData();
            }
        }
        return webServiceResponse;
    }

    @Override
    public void editUserAccount(final List<NameValuePair> parameters) {
        XRLog.d("Edit user account REQUEST...");

        if (!isUserLoggedIn()) {
            XRLog.w("User is not logged in");
            String message = "You have to login in order to complete this request";
            notifyEditUserAccountFail(message);
            return;
        }

        new AsyncTask<Void, Void, WebServiceStatusCodeResponse>() {
            @Override
            protected WebServiceStatusCodeResponse doInBackground(Void... params) {
                MyHttpRequest request = buildEditUserAccountRequest(parameters);
                MyHttpResponse response = mHttpClient.executeRequest(request);

                return handleEditUserAccountResponse(parameters, response);
            }

            @Override
            protected void onPostExecute(WebServiceStatusCodeResponse requestStatus) {
                if (requestStatus == null) {
                    XRLog.w("edit user account fail");
                    String message = mContext.getResources().getString(R.string.network_error);
                    notifyEditUserAccountFail(message);
                } else {
                    if (requestStatus == WebServiceStatusCodeResponse.SUCCESS) {
                        XRLog.d("edit user account success!");
                        notifyEditUserAccountSuccess();
                    } else {
                        String message = mContext.getResources().getString(
                                requestStatus.getDescription());
                        XRLog.w("edit user account fail! reason: " + message);
                        notifyEditUserAccountFail(message);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected MyHttpRequest buildEditUserAccountRequest(List<NameValuePair> parameters) {
        List<NameValuePair> requestParams = getDefaultPostParams();
        // The account is identified by user id rather than username.
        requestParams.add(new BasicNameValuePair(PARAM_USER_ID, mUser.getId()));
        requestParams.addAll(parameters);
        MyHttpRequest request = MyHttpRequest.getNewInstance(getEditUserAccountBaseURL(),
                MyHttpRequestType.POST);
        request.addPostParams(requestParams);
        Map<String, String> headerParams = getDefaultHeaderParams();
        if (headerParams != null) {
            request.addHeaderParams(headerParams);
        }
        // Calling getUserSessionToken also consumes one unit of the request counter and may start
        // internalLogin.
        request.setHeaderParam("session_token", getUserSessionToken());
        return request;
    }

    @SuppressWarnings("unchecked")
    protected WebServiceStatusCodeResponse handleEditUserAccountResponse(
            List<NameValuePair> requestParameters,
            MyHttpResponse response) {

        if (response == null) {
            return null;
        }

        WebServiceStatusCodeResponse webServiceResponse = WebServiceStatusCodeResponse.UNKNOW_ERROR;

        int httpResponseCode = response.getStatusLine().getStatusCode();
        XRLog.d("Edit user account request status code: " + httpResponseCode);

        String responseBody = response.getResponseBodyToString();

        if (responseBody != null) {
            XRLog.d("edit account Raw response: " + responseBody);
            Map<String, Object> body = (HashMap<String, Object>) VPJsonParser.jsonToMap(responseBody);

            String statusCode = (String) body.get(KEY_SERVER_RESPONSE_RESULT);

            if (statusCode != null) {
                int code = Integer.parseInt(statusCode);
                webServiceResponse = WebServiceStatusCodeResponse.valueOf(code);
            }

            if (httpResponseCode == 200 &&
                    webServiceResponse == WebServiceStatusCodeResponse.SUCCESS) {
                boolean hasAcceptedPrivacy;
                boolean hasAcceptedThirdPartyPrivacy;

                // The privacy flags are taken from the response rather than the request, and a
                // missing field stores false.
                hasAcceptedPrivacy = Boolean.parseBoolean((String) body.get(KEY_SERVER_RESPONSE_PRIVACY));
                hasAcceptedThirdPartyPrivacy = Boolean.parseBoolean((String) body.get(KEY_SERVER_RESPONSE_PRIVACY_THIRD_PARTY));

                mUser.setHasAcceptedPrivacy(hasAcceptedPrivacy);
                mUser.setHasAcceptedThirdPartyPrivacy(hasAcceptedThirdPartyPrivacy);

                storeUserData();
            }
        }
        return webServiceResponse;
    }

    @Override
    public void sendCoupon(final List<NameValuePair> parameters) {
        XRLog.d("Send coupon REQUEST...");

        if (!isUserLoggedIn()) {
            XRLog.w("User is not logged in");
            String message = "You have to login in order to complete this request";
            notifySendCouponFail(message);
            return;
        }

        new AsyncTask<Void, Void, WebServiceStatusCodeResponse>() {
            @Override
            protected WebServiceStatusCodeResponse doInBackground(Void... params) {
                MyHttpRequest request = buildSendCouponRequest(parameters);
                MyHttpResponse response = mHttpClient.executeRequest(request);

                return handleSendCouponResponse(response);
            }

            @Override
            protected void onPostExecute(WebServiceStatusCodeResponse requestStatus) {
                if (requestStatus == null) {
                    XRLog.w("send coupon fail");
                    String message = mContext.getResources().getString(R.string.network_error);
                    notifySendCouponFail(message);
                } else {
                    if (requestStatus == WebServiceStatusCodeResponse.SUCCESS) {
                        XRLog.d("send coupon success!");
                        notifySendCouponSuccess();
                    } else {
                        String message = mContext.getResources().getString(
                                requestStatus.getDescription());
                        XRLog.w("send coupon fail! reason: " + message);
                        notifySendCouponFail(message);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected MyHttpRequest buildSendCouponRequest(List<NameValuePair> parameters) {
        List<NameValuePair> requestParams = getDefaultPostParams();
        requestParams.add(new BasicNameValuePair(PARAM_USER_ID, mUser.getId()));
        // This adds a second store pair with the value "coupon" after the one already supplied by
        // getDefaultPostParams. No default header is added to this request.
        requestParams.add(new BasicNameValuePair(PARAM_STORE, PARAM_COUPON));
        requestParams.addAll(parameters);

        MyHttpRequest request = MyHttpRequest.getNewInstance(getSendCouponBaseURL(),
                MyHttpRequestType.POST);
        request.addPostParams(requestParams);
        // The session token is fetched through getUserSessionToken, which counts as one request.
        request.setHeaderParam(PREF_KEY_SESSION_TOKEN, getUserSessionToken());
        return request;
    }

    @SuppressWarnings("unchecked")
    protected WebServiceStatusCodeResponse handleSendCouponResponse(MyHttpResponse response) {
        if (response == null) {
            return null;
        }

        WebServiceStatusCodeResponse webServiceResponse = WebServiceStatusCodeResponse.UNKNOW_ERROR;

        int httpResponseCode = response.getStatusLine().getStatusCode();
        XRLog.d("Send coupon request status code: " + httpResponseCode);

        String responseBody = response.getResponseBodyToString();

        if (responseBody != null) {
            XRLog.d("send coupon Raw response: " + responseBody);

            Map<String, Object> body = (HashMap<String, Object>) VPJsonParser.jsonToMap(responseBody);

            String statusCode = (String) body.get(KEY_SERVER_RESPONSE_RESULT);

            if (statusCode != null) {
                int code = Integer.parseInt(statusCode);
                webServiceResponse = WebServiceStatusCodeResponse.valueOf(code);
            }

            // On this endpoint HTTP 200 alone decides success. For example, 200 with status "201"
            // returns SUCCESS, while 500 with "201" returns COUPON_EXPIRED. A null body still
            // gives UNKNOW_ERROR.
            if (httpResponseCode == 200) {
                webServiceResponse = WebServiceStatusCodeResponse.SUCCESS;
            }
        }
        return webServiceResponse;
    }

    @Override
    public void sendExternalSubscription(final HashMap<String, String> parameters) {

        if (!isUserLoggedIn()) {
            XRLog.w("User is not logged in");
            String message = "You have to login in order to complete this request";
            notifySendExternalSubscriptionFail(message);
            return;
        }

        new AsyncTask<Void, Void, WebServiceStatusCodeResponse>() {
            @Override
            protected WebServiceStatusCodeResponse doInBackground(Void... params) {
                MyHttpRequest request = buildSendExternalSubscriptionRequest(parameters);
                MyHttpResponse response = mHttpClient.executeRequest(request);

                XRLog.d("Request : " + request);
                XRLog.d("Response: " + response);

                return handleSendExternalSubscriptionResponse(response);
            }

            @Override
            protected void onPostExecute(WebServiceStatusCodeResponse requestStatus) {
                if (requestStatus == null) {
                    XRLog.w("send external subscription fail");
                    String message = mContext.getResources().getString(R.string.network_error);
                    notifySendExternalSubscriptionFail(message);
                } else {
                    if (requestStatus == WebServiceStatusCodeResponse.SUCCESS) {
                        XRLog.d("send external subscription success!");
                        notifySendExternalSubscriptionSuccess();
                    } else {
                        String message = mContext.getResources().getString(
                                requestStatus.getDescription());
                        XRLog.w("send external subscription fail! reason: " + message);
                        notifySendExternalSubscriptionFail(message);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected MyHttpRequest buildSendExternalSubscriptionRequest(HashMap<String, String> parameters) {

        // When an entry is missing, org.json's put with a null value leaves that key out of the
        // descriptor rather than storing null.
        JSONObject descriptor = new JSONObject();
        try {
            descriptor.put(PARAM_EMAIL, parameters.get(PARAM_EMAIL));
            descriptor.put(PARAM_PROVINCE, parameters.get(PARAM_PROVINCE));
            descriptor.put(PARAM_PRESSDI_CODE, parameters.get(PARAM_PRESSDI_CODE));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The map's store and magazine_id values are appended after the default pairs, so the
        // request carries two store pairs. No default header is added here.
        List<NameValuePair> requestParams = getDefaultPostParams();
        requestParams.add(new BasicNameValuePair(PARAM_USER_ID, mUser.getId()));
        requestParams.add(new BasicNameValuePair(PARAM_STORE, parameters.get(PARAM_STORE)));
        requestParams.add(new BasicNameValuePair(PARAM_MAGAZINE_ID, parameters.get(PARAM_MAGAZINE_ID)));
        requestParams.add(new BasicNameValuePair(PARAM_DESCRIPTOR, descriptor.toString()));
        MyHttpRequest request = MyHttpRequest.getNewInstance(getSendExternalSubscriptionBaseURL(),
                MyHttpRequestType.POST);
        request.addPostParams(requestParams);
        request.setHeaderParam(PREF_KEY_SESSION_TOKEN, getUserSessionToken());

        return request;
    }

    @SuppressWarnings("unchecked")
    protected WebServiceStatusCodeResponse handleSendExternalSubscriptionResponse(MyHttpResponse response) {
        if (response == null) {
            return null;
        }

        WebServiceStatusCodeResponse webServiceResponse = WebServiceStatusCodeResponse.UNKNOW_ERROR;

        int httpResponseCode = response.getStatusLine().getStatusCode();
        XRLog.d("Send external subscription request status code: " + httpResponseCode);

        String responseBody = response.getResponseBodyToString();

        // Here only the body's status decides the result, and the HTTP code is just logged.
        if (responseBody != null) {
            XRLog.d("send external subscription Raw response: " + responseBody);
            Map<String, Object> body = (HashMap<String, Object>) VPJsonParser.jsonToMap(responseBody);

            String statusCode = (String) body.get(KEY_SERVER_RESPONSE_RESULT);

            if (statusCode != null) {
                int code = Integer.parseInt(statusCode);
                webServiceResponse = WebServiceStatusCodeResponse.valueOf(code);
            }

        }

        return webServiceResponse;
    }

    @Override
    public VPUser getUser() {
        return mUser;
    }

    @Override
    public String getUserSessionToken() {
        XRLog.d("getUserSessionToken | availableRequestCounter: "
                + mAvailableRequestsCounter + " | maxRequests: " + mMaxRequestsNum);
        mAvailableRequestsCounter--;
        if (mAvailableRequestsCounter < mMaxRequestsNum / 2) {
            // Every call made while the counter is below half also starts another internalLogin.
            // This continues until a successful login resets both counters to 200.
            internalLogin();
        }
        // mUser must be non-null here. The re-login above is asynchronous, so this call still
        // returns the token held before it.
        return mUser.getSessionToken();
    }

    @Override
    public boolean isUserLoggedIn() {
        return (mUser != null);
    }

    /**
     * Does nothing when no user is set. commit writes synchronously, and the response handlers
     * call this from background threads.
     */
    protected void storeUserData() {
        if (mUser != null) {
            XRLog.d("storeUserData");
            SharedPreferences prefs =
                    mContext.getSharedPreferences(SHARED_PREFECENCES_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_KEY_USERNAME, mUser.getUsername());
            editor.putString(PREF_KEY_PASSWORD, mUser.getPassword());
            editor.putString(PREF_KEY_USER_ID, mUser.getId());
            editor.putBoolean(PREF_KEY_PRIVACY, mUser.hasAcceptedPrivacy());
            editor.putBoolean(PREF_KEY_PRIVACY_THIRD_PARTY, mUser.hasAcceptedThirdPartyPrivacy());
            editor.putString(PREF_KEY_SESSION_TOKEN, mUser.getSessionToken());
            editor.putInt(PREF_KEY_AVAILABLE_REQUESTS_COUNTER, mAvailableRequestsCounter);
            editor.putInt(PREF_KEY_MAX_REQUESTS_NUM, mMaxRequestsNum);
            editor.putString(PREF_KEY_NAME, mUser.getName());
            editor.putString(PREF_KEY_GENDER, mUser.getGender());
            editor.putString(PREF_KEY_EMAIL, mUser.getEmail());
            editor.putString(PREF_KEY_PHONE, mUser.getPhone());
            editor.putString(PREF_KEY_BIRTHDATE, mUser.getBirthdate());
            editor.putString(PREF_KEY_COUNTRY, mUser.getCountry());
            editor.putString(PREF_KEY_CITY, mUser.getCity());
            editor.putString(PREF_KEY_PROVINCE, mUser.getProvince());
            editor.putString(PREF_KEY_ADDRESS, mUser.getAddress());
            editor.putString(PREF_KEY_RESPONSE_ZIP, mUser.getZip());
            editor.commit();
        }
    }

    /**
     * Removes every key that storeUserData writes, in one commit.
     */
    protected void deleteUserData() {
        XRLog.d("removeUserData");
        SharedPreferences prefs =
                mContext.getSharedPreferences(SHARED_PREFECENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(PREF_KEY_USERNAME);
        editor.remove(PREF_KEY_PASSWORD);
        editor.remove(PREF_KEY_USER_ID);
        editor.remove(PREF_KEY_PRIVACY);
        editor.remove(PREF_KEY_PRIVACY_THIRD_PARTY);
        editor.remove(PREF_KEY_SESSION_TOKEN);
        editor.remove(PREF_KEY_AVAILABLE_REQUESTS_COUNTER);
        editor.remove(PREF_KEY_MAX_REQUESTS_NUM);
        editor.remove(PREF_KEY_NAME);
        editor.remove(PREF_KEY_GENDER);
        editor.remove(PREF_KEY_EMAIL);
        editor.remove(PREF_KEY_PHONE);
        editor.remove(PREF_KEY_BIRTHDATE);
        editor.remove(PREF_KEY_COUNTRY);
        editor.remove(PREF_KEY_CITY);
        editor.remove(PREF_KEY_PROVINCE);
        editor.remove(PREF_KEY_ADDRESS);
        editor.remove(PREF_KEY_RESPONSE_ZIP);

        editor.commit();
    }

    /**
     * A stored user is restored only when both username and password are present. Otherwise mUser
     * stays null and both counters keep their field defaults.
     */
    private void fetchUserData() {
        XRLog.d("fetchUserData");
        SharedPreferences prefs =
                mContext.getSharedPreferences(SHARED_PREFECENCES_KEY, Context.MODE_PRIVATE);
        String username = prefs.getString(PREF_KEY_USERNAME, null);
        String password = prefs.getString(PREF_KEY_PASSWORD, null);
        String userId = prefs.getString(PREF_KEY_USER_ID, null);
        boolean hasAcceptedPrivacy = prefs.getBoolean(PREF_KEY_PRIVACY, false);
        boolean hasAcceptedThirdPartyPrivacy =
                prefs.getBoolean(PREF_KEY_PRIVACY_THIRD_PARTY, false);
        String sessionToken = prefs.getString(PREF_KEY_SESSION_TOKEN, null);
        int availableRequestsCounter = prefs.getInt(PREF_KEY_AVAILABLE_REQUESTS_COUNTER, 1);
        int maxRequestsNum = prefs.getInt(PREF_KEY_MAX_REQUESTS_NUM, 1);
        String name = prefs.getString(PREF_KEY_NAME, null);
        String gender = prefs.getString(PREF_KEY_GENDER, null);
        String email = prefs.getString(PREF_KEY_EMAIL, null);
        String phone = prefs.getString(PREF_KEY_PHONE, null);
        String birthdate = prefs.getString(PREF_KEY_BIRTHDATE, null);
        String country = prefs.getString(PREF_KEY_COUNTRY, null);
        String city = prefs.getString(PREF_KEY_CITY, null);
        String province = prefs.getString(PREF_KEY_PROVINCE, null);
        String address = prefs.getString(PREF_KEY_ADDRESS, null);
        String zip = prefs.getString(PREF_KEY_RESPONSE_ZIP, null);

        if (username != null && password != null) {
            mUser = new VPUser();
            mUser.setUsername(username);
            mUser.setPassword(password);
            mUser.setId(userId);
            mUser.setHasAcceptedPrivacy(hasAcceptedPrivacy);
            mUser.setHasAcceptedThirdPartyPrivacy(hasAcceptedThirdPartyPrivacy);
            mUser.setSessionToken(sessionToken);

            if (VPStringUtilities.checkString(name, 1)) {
                mUser.setName(name);
            }
            if (VPStringUtilities.checkString(gender, 1)) {
                mUser.setGender(gender);
            }
            if (VPStringUtilities.checkString(email, 1)) {
                mUser.setEmail(email);
            }
            if (VPStringUtilities.checkString(phone, 1)) {
                mUser.setPhone(phone);
            }
            if (VPStringUtilities.checkString(birthdate, 1)) {
                mUser.setBirthdate(birthdate);
            }
            if (VPStringUtilities.checkString(country, 1)) {
                mUser.setCountry(country);
            }
            if (VPStringUtilities.checkString(city, 1)) {
                mUser.setCity(city);
            }
            if (VPStringUtilities.checkString(province, 1)) {
                mUser.setProvince(province);
            }
            if (VPStringUtilities.checkString(address, 1)) {
                mUser.setAddress(address);
            }
            if (VPStringUtilities.checkString(zip, 1)) {
                mUser.setZip(zip);
            }

            mAvailableRequestsCounter = availableRequestsCounter;
            mMaxRequestsNum = maxRequestsNum;
        }
    }

    /**
     * The URL is rebuilt on each call, so a change to the configured base URL applies to the next
     * request.
     */
    public String getLoginBaseURL() {
        String url = vpConf.getUserManagementBaseUrl();
        url += loginEndPoint;
        return url;
    }

    public String getSignInBaseURL() {
        String url = vpConf.getUserManagementBaseUrl();
        url += signInEndPoint;
        return url;
    }

    public String getSendCouponBaseURL() {
        String url = vpConf.getUserManagementBaseUrl();
        url += sendCouponEndPoint;
        return url;
    }

    public String getEditUserPasswordBaseURL() {
        String url = vpConf.getUserManagementBaseUrl();
        url += editUserPasswordEndPoint;
        return url;
    }

    public String getEditUserAccountBaseURL() {
        String url = vpConf.getUserManagementBaseUrl();
        url += editUserAccountEndPoint;
        return url;
    }

    public String getSendExternalSubscriptionBaseURL() {
        String url = vpConf.getUserManagementBaseUrl();
        url += sendExternalSubscriptionEndPoint;
        return url;
    }

    // -------------------------------------------------------------------------------------- //
    // ------------------------------- Utility and parsing functions ------------------------ //
    // -------------------------------------------------------------------------------------- //

    protected List<NameValuePair> getDefaultPostParams() {
        // Returns a new list on each call, which is why the request builders can append to it.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PARAM_APP_NAME, vpConf.getAppId()));
        params.add(new BasicNameValuePair(PARAM_DEVICE_ID, VPUtilities.getAndroidDeviceId()));
        // The platform is always sent as the literal "and".
        params.add(new BasicNameValuePair(PARAM_PLATFORM, "and"));
        params.add(new BasicNameValuePair(PARAM_DOMAIN, vpConf.getDomain()));
        params.add(new BasicNameValuePair(PARAM_APP_VERSION, VPUtilities.getAppVersionName()));
        params.add(new BasicNameValuePair(PARAM_DEVICE_MODEL, VPUtilities.getDeviceModel()));
        params.add(new BasicNameValuePair(PARAM_STORE, vpConf.getStore().getWSStoreString()));
        return params;
    }

    /**
     * This implementation always returns a non-null map, so the null checks in the request
     * builders never skip the header. The staging flag is sent as the string "true" or "false".
     */
    protected Map<String, String> getDefaultHeaderParams() {
        Map<String, String> headerParams = new HashMap<String, String>();
        String staging;
        if (vpConf.isStagingModeEnabled()) {
            staging = "true";
        } else {
            staging = "false";
        }
        XRLog.i("********************** ATTENZIONE: STAGING MODE " + staging + " **********************");
        headerParams.put(PARAM_STAGING, staging);
        return headerParams;
    }

    /**
     * Returns null when the entity is null or when getContent throws one of the caught exceptions,
     * which are printed and not rethrown.
     */
    protected InputStream getResponseContent(HttpEntity entity) {
        if (entity == null) {
            return null;
        }

        InputStream stream = null;
        try {
            stream = entity.getContent();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return stream;
    }

    /**
     * Maps the numeric status codes found in server responses to string resources used in failure
     * messages. The mutable data field is shared by every use of a constant.
     */
    public enum WebServiceStatusCodeResponse {

        UNKNOW_ERROR(-1, R.string.unknow_error),
        SUCCESS(0, R.string.success),
        USERNAME_ALREADY_USED(101, R.string.username_already_used),
        BAD_CREDENTIALS(102, R.string.bad_credentials),
        INTERNAL_SERVER_ERROR(103, R.string.internal_server_error),
        MAX_DEVICES_REACHED(104, R.string.max_devices_reached),
        INVALID_SESSION_TOKEN(105, R.string.invalid_session_token),
        UNACTIVE(107, R.string.unactive_user),
        SIGNIN_OK(1007, R.string.success),
        SIGNIN_KO(108, R.string.signin_unable_registration_reason),
        COUPON_EXPIRED(201, R.string.coupon_expired),
        COUPON_ALREADY_USED(202, R.string.coupon_already_used),
        COUPON_NOT_FOUND(203, R.string.coupon_not_found),
        STORE_ERROR(204, R.string.store_error),
        PRESSDI_CODE_INVALID_PARAMETERS(301, R.string.unknow_error),
        PRESSDI_CODE_ALREADY_USED(302, R.string.pressdi_code_already_used),
        PRESSDI_CODE_NOT_FOUND(303, R.string.pressdi_code_not_found);
        protected final int descriptionRes;
        protected final int code;
        /**
         * Set by handleLoginResponse to the raw response body and never cleared.
         */
        protected String data;

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        WebServiceStatusCodeResponse(int code, int descriptionRes) {
            this.code = code;
            this.descriptionRes = descriptionRes;
        }

        public int getCode() {
            return code;
        }

        public int getDescription() {
            return descriptionRes;
        }

        /**
         * Scans the constants in declaration order and returns the first one whose code matches,
         * falling back to UNKNOW_ERROR. For example, 203 returns COUPON_NOT_FOUND, and 0 returns
         * SUCCESS.
         */
        public static WebServiceStatusCodeResponse valueOf(int code) {
            WebServiceStatusCodeResponse enums = UNKNOW_ERROR;
            for (WebServiceStatusCodeResponse e : values()) {
                if (e.code == code) {
                    enums = e;
                    break;
                }
            }

            return enums;
        }
    }

}
