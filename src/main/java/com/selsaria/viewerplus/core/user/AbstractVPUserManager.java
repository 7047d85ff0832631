/*
 * Holds the shared state of a user manager and passes the outcome of each account operation on to
 * registered listeners. Subclasses implement the abstract operations (login, logout, sign-in,
 * password and account edits, coupons, external subscriptions). Each one reports its result by
 * calling the matching protected notify method, which calls every listener of that kind in the
 * order it was added. The listener lists, the purchased-items list and the store-to-label map are
 * all created in the constructor, so subclasses can add store labels after calling super. The
 * restricted-user flag and the request parameter key names are plain settings exposed to callers.
 */
package com.selsaria.viewerplus.core.user;

import android.content.Context;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public abstract class AbstractVPUserManager {
	/**
	 * Default form-field names returned by getParamUserIdKey and getParamSessionTokenKey; a
	 * subclass changes them by overriding those getters, not these constants.
	 */
	private static final String DEFAULT_PARAM_USER_ID = "user_id";
	private static final String DEFAULT_PARAM_SESSION_TOKEN = "session_token";

	/**
	 * Starts false in the constructor and changes only through setRestrictedUser.
	 */
	protected boolean mRestrictedUser;

	/**
	 * Used to resolve store label strings in getSubscriptionName; protected so subclasses can
	 * reach shared preferences and resources through it.
	 */
	protected Context mContext;

	/**
	 * One list per event kind; ArrayList keeps insertion order and allows the same listener twice,
	 * in which case it is called twice per event.
	 */
	private ArrayList<OnLoginEventListener> mOnLoginEventListeners;
	private ArrayList<OnLogoutEventListener> mOnLogoutEventListeners;
	private ArrayList<OnSignInEventListener> mOnSignInEventListeners;
	private ArrayList<OnEditUserPasswordEventListener> mOnEditUserPasswordEventListeners;
	private ArrayList<OnSendCouponEventListener> mOnSendCouponEventListeners;
	private ArrayList<OnSendExternalSubscriptionEventListener> mOnSendExternalSubscriptionEventListeners;
	private ArrayList<OnEditUserAccountEventListener> mOnEditUserAccountEventListeners;
	private ArrayList<OnFetchCustomerCatalogEventListener> mOnFetchCustomerCatalogEventListeners;

	/**
	 * Starts empty; setCustomerPurchasedItems replaces the reference with the caller's list, so
	 * later changes to that list show through getCustomerPurchasedItems.
	 */
	private List<String> mCustomerPurchasedItems;

	/**
	 * Maps a store key, as returned by ActiveSubscription.getStore(), to the string resource id of
	 * its display name; subclasses add entries after super() returns.
	 */
	protected Map<String,Integer> subscriptionNaming = new HashMap<String, Integer>();

	/**
	 * The three base store labels are filled first, and every listener list is allocated here, so
	 * the add, remove and notify methods always find a list to work on.
	 */
	public AbstractVPUserManager(Context context) {
		subscriptionNaming.put("play", R.string.subscription_play);
		subscriptionNaming.put("amazon", R.string.subscription_amazon);
		subscriptionNaming.put("samsung", R.string.subscription_samsung);

		mContext = context;

		mRestrictedUser = false;

		mOnLoginEventListeners = new ArrayList<OnLoginEventListener>();
		mOnLogoutEventListeners = new ArrayList<OnLogoutEventListener>();
		mOnSignInEventListeners = new ArrayList<OnSignInEventListener>();
		mOnEditUserPasswordEventListeners = new ArrayList<OnEditUserPasswordEventListener>();
		mOnSendCouponEventListeners = new ArrayList<OnSendCouponEventListener>();
		mOnSendExternalSubscriptionEventListeners = new ArrayList<OnSendExternalSubscriptionEventListener>();
		mOnEditUserAccountEventListeners = new ArrayList<OnEditUserAccountEventListener>();
		mOnFetchCustomerCatalogEventListeners = new ArrayList<OnFetchCustomerCatalogEventListener>();

		mCustomerPurchasedItems = new ArrayList<String>();
	}

	/**
	 * Returns the stored list itself, not a copy, so callers that modify it change the manager's
	 * state.
	 */
	public List<String> getCustomerPurchasedItems() {
		return mCustomerPurchasedItems;
	}

	public void setCustomerPurchasedItems(List<String> items) {
		mCustomerPurchasedItems = items;
	}

	/**
	 * Looks the store key up in subscriptionNaming: a store of "amazon" returns the localized
	 * R.string.subscription_amazon text, while an unknown or null key yields the literal,
	 * unlocalized "Other".
	 */
	public String getSubscriptionName(ActiveSubscription pItem)
	{
		Integer lResID = subscriptionNaming.get(pItem.getStore());
		if(lResID == null)
		{
			return "Other";
		}
		return mContext.getResources().getString(lResID);
	}

	/**************************/
	/* Dispatch events method */
	/**************************/

	protected void notifyLoginSuccess() {
		// Each notify method walks its list with a for-each iterator, so a listener must not add
		// or remove listeners of the same kind from inside its callback, as the ArrayList iterator
		// would throw ConcurrentModificationException. Listeners run synchronously on the calling
		// thread.
		for (OnLoginEventListener listener : mOnLoginEventListeners) {
			listener.onLoginSuccess();
		}
	}

	/**
	 * The failure description and the web service status code reach every login listener
	 * unchanged.
	 */
	protected void notifyLoginFail(String description, VPUserManager.WebServiceStatusCodeResponse requestStatusCode) {
		for (OnLoginEventListener listener : mOnLoginEventListeners) {
			listener.onLoginFail(description, requestStatusCode);
		}
	}

	protected void notifyLogoutSuccess() {
		for (OnLogoutEventListener listener : mOnLogoutEventListeners) {
			listener.onLogout();
		}
	}

	/**
	 * resendUsername is passed through to each listener as given.
	 */
	protected void notifySignInSuccess(String resendUsername) {
		for (OnSignInEventListener listener : mOnSignInEventListeners) {
			listener.onSignInSuccess(resendUsername);
		}
	}

	protected void notifySignInFail(String description) {
		for (OnSignInEventListener listener : mOnSignInEventListeners) {
			listener.onSignInFail(description);
		}
	}

	protected void notifyEditUserPasswordSuccess() {
		for (OnEditUserPasswordEventListener listener : mOnEditUserPasswordEventListeners) {
			listener.onEditPasswordSuccess();
		}
	}

	protected void notifyEditUserPasswordFail(String description) {
		for (OnEditUserPasswordEventListener listener : mOnEditUserPasswordEventListeners) {
			listener.onEditPasswordFail(description);
		}
	}

	protected void notifyEditUserAccountSuccess() {
		for (OnEditUserAccountEventListener listener : mOnEditUserAccountEventListeners) {
			listener.onEditAccountSuccess();
		}
	}

	protected void notifyEditUserAccountFail(String description) {
		for (OnEditUserAccountEventListener listener : mOnEditUserAccountEventListeners) {
			listener.onEditAccountFail(description);
		}
	}

	protected void notifySendCouponSuccess() {
		for (OnSendCouponEventListener listener : mOnSendCouponEventListeners) {
			listener.onSendCouponSuccess();
		}
	}

	protected void notifySendCouponFail(String description) {
		for (OnSendCouponEventListener listener : mOnSendCouponEventListeners) {
			listener.onSendCouponFail(description);
		}
	}

	protected void notifySendExternalSubscriptionSuccess() {
		for (OnSendExternalSubscriptionEventListener listener : mOnSendExternalSubscriptionEventListeners) {
			listener.onSendExternalSubscriptionSuccess();
		}
	}

	protected void notifySendExternalSubscriptionFail(String description) {
		for (OnSendExternalSubscriptionEventListener listener : mOnSendExternalSubscriptionEventListeners) {
			listener.onSendExternalSubscriptionFail(description);
		}
	}

	/**
	 * Fires only if a subclass overriding fetchCustomerCatalog calls it, since the base
	 * fetchCustomerCatalog does nothing.
	 */
	protected void notifyFetchCustomerCatalogSuccess() {
		for (OnFetchCustomerCatalogEventListener listener : mOnFetchCustomerCatalogEventListeners) {
			listener.onFetchCustomerCatalogSuccess();
		}
	}

	protected void notifyFetchCustomerCatalogFail(String description) {
		for (OnFetchCustomerCatalogEventListener listener : mOnFetchCustomerCatalogEventListeners) {
			listener.onFetchCustomerCatalogFail(description);
		}
	}

	/*************************/
	/* Add event listeners */
	/*************************/

	public void addOnLoginEventListener(OnLoginEventListener listener) {
		// No duplicate check: adding the same listener twice makes it receive each login event
		// twice.
		mOnLoginEventListeners.add(listener);
	}

	public boolean removeOnLoginEventListener(OnLoginEventListener listener) {
		// ArrayList.remove drops only the first entry that matches by equals, and returns false
		// when the listener was not registered.
		return mOnLoginEventListeners.remove(listener);
	}

	public void addOnLogoutEventListener(OnLogoutEventListener listener) {
		mOnLogoutEventListeners.add(listener);
	}

	public boolean removeOnLogoutEventListener(OnLogoutEventListener listener) {
		return mOnLogoutEventListeners.remove(listener);
	}

	public void addOnSignInEventListener(OnSignInEventListener listener) {
		mOnSignInEventListeners.add(listener);
	}

	public boolean removeOnSignInEventListener(OnSignInEventListener listener) {
		return mOnSignInEventListeners.remove(listener);
	}

	public void addOnEditUserPasswordEventListener(OnEditUserPasswordEventListener listener) {
		mOnEditUserPasswordEventListeners.add(listener);
	}

	public boolean removeOnEditUserPasswordEventListener(OnEditUserPasswordEventListener listener) {
		return mOnEditUserPasswordEventListeners.remove(listener);
	}

	public void addOnEditUserAccountEventListener(OnEditUserAccountEventListener listener) {
		mOnEditUserAccountEventListeners.add(listener);
	}

	public boolean removeOnEditUserAccountEventListener(OnEditUserAccountEventListener listener) {
		return mOnEditUserAccountEventListeners.remove(listener);
	}

	public void addOnSendCouponEventListener(OnSendCouponEventListener listener) {
		mOnSendCouponEventListeners.add(listener);
	}

	public boolean removeOnSendCouponEventListener(OnSendCouponEventListener listener) {
		return mOnSendCouponEventListeners.remove(listener);
	}

	public void addOnSendExternalSubscriptionEventListener(OnSendExternalSubscriptionEventListener listener) {
		mOnSendExternalSubscriptionEventListeners.add(listener);
	}

	public boolean removeOnSendExternalSubscriptionEventListener(OnSendExternalSubscriptionEventListener listener) {
		return mOnSendExternalSubscriptionEventListeners.remove(listener);
	}

	public void addOnFetchCustomerCatalogEventListener(OnFetchCustomerCatalogEventListener listener) {
		mOnFetchCustomerCatalogEventListeners.add(listener);
	}

	public boolean removeOnFetchCustomerCatalogEventListener(OnFetchCustomerCatalogEventListener listener) {
		return mOnFetchCustomerCatalogEventListeners.remove(listener);
	}

	/******************/
	/* abstract stuff */
	/******************/

	public abstract void login(List<NameValuePair> params);
	public abstract void logout();
	public abstract void signIn(List<NameValuePair> params);
	public abstract void editUserPassword(List<NameValuePair> params);
	public abstract void editUserAccount(List<NameValuePair> params);
	/**
	 * Unlike the other operations, takes its request fields as a String map rather than a
	 * NameValuePair list.
	 */
	public abstract void sendExternalSubscription(HashMap<String, String> params);
	public abstract void sendCoupon(List<NameValuePair> params);
	/**
	 * These two have empty bodies instead of being abstract, so a subclass that does not override
	 * them does nothing and fires no events.
	 */
	public void fetchCustomerSubscriptions(List<NameValuePair> params) {}
	public void fetchCustomerCatalog(List<NameValuePair> params) {}
	public abstract boolean isUserLoggedIn();
	public abstract VPUser getUser();
	public abstract String getUserSessionToken();

	/**
	 * Public and non-final, so a subclass can return a different parameter name for the user id.
	 */
	public String getParamUserIdKey() {
		return DEFAULT_PARAM_USER_ID;
	}

	public String getParamSessionTokenKey() {
		return DEFAULT_PARAM_SESSION_TOKEN;
	}

	/**
	 * Only stores the flag; no other method in this class reads it.
	 */
	public void setRestrictedUser(boolean restrictedUser) {
		mRestrictedUser = restrictedUser;
	}

	public boolean isRestrictedUser() {
		return mRestrictedUser;
	}
}
