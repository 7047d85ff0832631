/*
 * Connects to Play Billing in startUp after loading cached prices, and reports the outcome once.
 * populatePrices fetches product details for in-app and subscription skus separately and caches
 * their price texts. purchaseItem launches the billing flow only for skus whose details were
 * fetched, and remembers the item until onPurchasesUpdated takes it. Each completed purchase
 * becomes one SendReceipt per sku, stored and then sent through the receipt manager.
 * restoreTransactions gathers owned in-app items, then subscriptions, and sends them on a
 * background thread. Startup must succeed and populatePrices must have answered before a purchase
 * can start.
 */
package com.selsaria.viewerplus.core.purchase.store.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.release.IssueRelease;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.utils.VPToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Google Play store manager (also used for KOBO): prices from the Play product details, purchases
 * through the Play billing flow, receipts (purchase JSON + signature) sent to the purchases server
 * with store "play". Every callback a caller waits for is called, also on failure.
 */
public class PlaystorePurchaseManager implements IPurchaseManager, PurchasesUpdatedListener
{
	/**
	 * The store name passed to the receipt manager with every send and restore.
	 */
	private static final String STORE = "play";
	/**
	 * Resolved once at class load from the default locale's country, and used for every receipt
	 * and tracking event.
	 */
	private static final String CURRENCY_CODE = Currency.getInstance(Locale.getDefault()).getCurrencyCode();

	private Context mContext;
	protected VPConfiguration mConfig;
	private BaseReceiptManager mReceiptManager;
	private BillingClient mBillingClient;
	/**
	 * Set by finishStartUp. It is true only after a successful setup, and it goes back to false if
	 * the service disconnects later.
	 */
	private boolean mStartUpDone = false;
	/**
	 * Cleared when called, so only the first connection outcome reaches the caller.
	 */
	private OnPurchaseManagerStartupFinished mStartUpListener;

	/** sku -> price text, cached in pricing.json like the other stores **/
	private Map<String, String> mPricing = new HashMap<String, String>();
	/**
	 * Filled only by querySkuDetails, never from the cache. After a restart, purchases and float
	 * prices need populatePrices to answer again.
	 */
	private Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

	/** item of the billing flow in progress **/
	private IPurchasableItem mCurrentPurchase;

	public PlaystorePurchaseManager(Context context)
	{
		mContext = context;
		// Both come from the application singleton, which must be set up before this manager is
		// created.
		mConfig = VPApplication.getInstance().getVPConfiguration();
		mReceiptManager = VPApplication.getInstance().getReceiptManager();
	}

	@Override
	public void startUp(Context context, OnPurchaseManagerStartupFinished callback)
	{
		XRLog.d("Play startUp");
		// Cached prices are loaded before connecting, so getPrice can answer while billing is
		// still setting up.
		loadPricing();
		mStartUpListener = callback;
		// The billing library requires enablePendingPurchases before build. Pending purchases are
		// later skipped, because only PURCHASED ones are sent.
		mBillingClient = BillingClient.newBuilder(mContext).setListener(this).enablePendingPurchases().build();
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				XRLog.d("Play billing setup: %d %s", billingResult.getResponseCode(), billingResult.getDebugMessage());
				// Only the OK response code counts as success; any other code reports failure.
				finishStartUp(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
			}

			@Override
			public void onBillingServiceDisconnected() {
				XRLog.w("Play billing service disconnected");
				// A disconnect before setup reports failure. A later disconnect only clears
				// mStartUpDone, since the listener has already been used.
				finishStartUp(false);
			}
		});
	}

	/**
	 * Calls the startup listener once, whichever connection callback comes first.
	 */
	private void finishStartUp(boolean success)
	{
		// Set before the listener check, so a disconnect after startup still marks the manager as
		// not ready.
		mStartUpDone = success;
		if (mStartUpListener != null) {
			OnPurchaseManagerStartupFinished listener = mStartUpListener;
			// Cleared before the call, so a second connection callback cannot call the listener
			// again.
			mStartUpListener = null;
			listener.onStartupFinished(success);
		}
	}

	@Override
	public boolean isStartUpComplete()
	{
		return mStartUpDone;
	}

	@Override
	public void onDestroy()
	{
		if (mBillingClient != null) {
			// Skipped when startUp never ran, since the client is built there.
			mBillingClient.endConnection();
		}
	}

	@Override
	public void populatePrices(List<? extends IPurchasableItem> items)
	{
		// Before a successful setup the client may be disconnected or not yet built, so no query
		// is issued. Prices then stay as loaded from the cache.
		if (!mStartUpDone || !mConfig.isPurchasingEnabled()) {
			XRLog.d("manager not initialized or purchases disabled!");
			return;
		}
		List<String> inappSkus = new ArrayList<String>();
		List<String> subsSkus = new ArrayList<String>();
		// Play needs one query per sku type. SUBSCRIPTION items go to SUBS, while CONSUMABLE and
		// NOT_CONSUMABLE items go to INAPP.
		for (IPurchasableItem item : items) {
			if (PurchasableItemType.SUBSCRIPTION.equals(item.getPurchasableItemType())) {
				subsSkus.add(item.getSku());
			} else {
				inappSkus.add(item.getSku());
			}
		}
		querySkuDetails(BillingClient.SkuType.INAPP, inappSkus);
		querySkuDetails(BillingClient.SkuType.SUBS, subsSkus);
	}

	private void querySkuDetails(String skuType, List<String> skus)
	{
		// An empty list issues no query, so there is no save or broadcast for that type.
		if (skus.isEmpty()) {
			return;
		}
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build();
		mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				XRLog.d("Play sku details: %d, items: %d", billingResult.getResponseCode(), skuDetailsList != null ? skuDetailsList.size() : 0);
				// On an error code or a null list nothing is cached, but the save and broadcast
				// below still run.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
					for (SkuDetails details : skuDetailsList) {
						// Keyed by the store's sku string; getPriceFloat and purchaseItem look
						// entries up by item.getSku().
						mSkuDetails.put(details.getSku(), details);
						mPricing.put(details.getSku(), details.getPrice());
					}
				}
				// Saved and broadcast after every response, as the other stores do.
				savePricing();
				// With both types queried, listeners get one broadcast per response, so two in
				// all.
				PricingUpdatedReceiver.sendBroadcast();
			}
		});
	}

	@Override
	public String getPrice(IPurchasableItem item)
	{
		if (item == null) {
			return null;
		}
		// An issue sold through a release is priced with the release sku.
		if (item instanceof ICatalogItem) {
			// The catalog maps an item sku to its releases. For example, an item with id 42 whose
			// sku lists a release whose purchase issue ids contain 42 returns the price of that
			// release's sku.
			List<IssueRelease> releases = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueReleases().get(item.getSku());
			if (releases != null) {
				for (IssueRelease release : releases) {
					for (Long issueId : release.getPurchaseIssueId()) {
						// Compares the ids by value with compareTo.
						if (issueId.compareTo(((ICatalogItem) item).getId()) == 0) {
							return mPricing.get(release.getSku());
						}
					}
				}
			}
		}
		// Falls back to the item's own sku. It returns null when no price was loaded or fetched
		// for that sku.
		return mPricing.get(item.getSku());
	}

	@Override
	public float getPriceFloat(IPurchasableItem item)
	{
		// Reads only fetched details, not release skus or the cache, so it gives 0 for a sku with
		// no details.
		return priceOf(item != null ? mSkuDetails.get(item.getSku()) : null);
	}

	private static float priceOf(SkuDetails details)
	{
		// Play gives micros, so 4990000 / 1000000f = 4.99; missing details give 0.
		return details != null ? details.getPriceAmountMicros() / 1000000f : 0f;
	}

	@Override
	public void purchaseItem(Activity currentActivity, IPurchasableItem item, int requestCode)
	{
		// item must not be null, since its sku is read before any check.
		XRLog.d("purchaseItem " + item.getSku());
		SkuDetails details = mSkuDetails.get(item.getSku());
		// Without details no flow can be built, so the user gets the error toast and listeners get
		// the failed sku.
		if (!mStartUpDone || !mConfig.isPurchasingEnabled() || details == null) {
			XRLog.w("purchase not available for " + item.getSku());
			onPurchaseRefused(item.getSku());
			return;
		}
		// Set before the launch so onPurchasesUpdated can tell which item a result belongs to.
		// Only one attempt is held at a time.
		mCurrentPurchase = item;
		BillingResult result = mBillingClient.launchBillingFlow(currentActivity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
		// A refused launch never reaches onPurchasesUpdated, so cancel tracking, clearing and the
		// failure broadcast all happen here.
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			XRLog.w("billing flow refused: %d %s", result.getResponseCode(), result.getDebugMessage());
			trackPurchase(item, VPTrackerEvent2.VPTrackerEventResult.CANCEL);
			mCurrentPurchase = null;
			onPurchaseRefused(item.getSku());
		}
	}

	private void onPurchaseRefused(String sku)
	{
		// Shows the store error toast and broadcasts the failed sku so waiting screens can react.
		VPToastUtils.showToastWithDuration(R.string.store_error, Toast.LENGTH_LONG);
		SinglePurchaseFailedReceiver.sendBroadcast(sku);
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
	{
		int code = billingResult.getResponseCode();
		XRLog.d("onPurchasesUpdated: %d %s", code, billingResult.getDebugMessage());
		// Taken and cleared at once, so each result matches at most one attempt. An update with no
		// attempt in progress gives null.
		IPurchasableItem item = mCurrentPurchase;
		mCurrentPurchase = null;
		if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				// Pending purchases are skipped; only PURCHASED ones are sent.
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					sendPurchase(purchase);
				}
			}
			// Success is tracked once for the attempted item, even when the list holds several
			// purchases.
			if (item != null) {
				trackPurchase(item, VPTrackerEvent2.VPTrackerEventResult.SUCCESS);
			}
		} else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			// Already bought: a restore resends it to the purchases server.
			restoreTransactions(null);
		} else if (item != null) {
			// Cancels and errors both track CANCEL and broadcast the failure. With no attempt in
			// progress, nothing is reported.
			trackPurchase(item, VPTrackerEvent2.VPTrackerEventResult.CANCEL);
			SinglePurchaseFailedReceiver.sendBroadcast(item.getSku());
		}
	}

	/**
	 * Stores the receipt before sending it, so tryToSendPendingSendReceipts can resend it.
	 */
	private void sendPurchase(Purchase purchase)
	{
		// A purchase may cover several skus, and each gets its own receipt with the same JSON and
		// signature.
		for (String sku : purchase.getSkus()) {
			SkuDetails details = mSkuDetails.get(sku);
			SendReceipt receipt = new SendReceipt(purchase.getOriginalJson(),
					getReceiptType(details).getValue(),
					purchase.getSignature(),
					priceOf(details),
					CURRENCY_CODE,
					sku);
			mReceiptManager.storeSendReceiptData(sku, receipt);
			List<SendReceipt> receipts = new ArrayList<SendReceipt>();
			receipts.add(receipt);
			// Sends a one-element list per sku, without waiting for the result.
			mReceiptManager.executeSendReceiptsAsync(sku, STORE, receipts);
		}
	}

	private Values.ReceiptType getReceiptType(SkuDetails details)
	{
		if (details == null) {
			return Values.ReceiptType.UNKOWN;
		}
		// SUBS details give SUBSCRIPTION (2) and any other type gives ISSUE (1). Missing details
		// give UNKOWN (0).
		return BillingClient.SkuType.SUBS.equals(details.getType()) ? Values.ReceiptType.SUBSCRIPTION : Values.ReceiptType.ISSUE;
	}

	private void trackPurchase(IPurchasableItem item, VPTrackerEvent2.VPTrackerEventResult result)
	{
		// The text price goes through getPrice, including release pricing, while the float price
		// comes only from fetched details.
		String price = getPrice(item);
		float priceValue = getPriceFloat(item);
		if (PurchasableItemType.SUBSCRIPTION.equals(item.getPurchasableItemType())) {
			// Subscriptions and issues use different tracker calls; both report the PLAY store and
			// the locale currency code.
			VPApplication.getInstance().getVPTracker2().trackPurchaseSubscription(VPAppSection.SUBSCRIPTIONS, item.getSku(), price, priceValue, CURRENCY_CODE, VPTrackerEvent2.VPTrackerStore.PLAY, result);
		} else {
			// Items that are not catalog items are tracked with a null catalog item.
			ICatalogItem catalogItem = item instanceof ICatalogItem ? (ICatalogItem) item : null;
			VPApplication.getInstance().getVPTracker2().trackPurchaseIssue(VPAppSection.SUBSCRIPTIONS, item.getSku(), price, catalogItem, priceValue, CURRENCY_CODE, VPTrackerEvent2.VPTrackerStore.PLAY, result);
		}
	}

	@Override
	public VPConfiguration.Store getStore()
	{
		return VPConfiguration.Store.PLAYSTORE;
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The billing flow reports through onPurchasesUpdated, not through activity results.
	}

	/**
	 * Queries the owned in-app items, then the owned subscriptions, sends them to the purchases
	 * server as a restore and calls the callback on the main thread, also when nothing is owned or
	 * the store is not available.
	 */
	@Override
	public void restoreTransactions(final OnRestoreTransactionComplete callback)
	{
		// Filled by the in-app callback, then by the subscription callback, which the first
		// callback starts.
		final List<SendReceipt> receipts = new ArrayList<SendReceipt>();
		if (!mStartUpDone || !mConfig.isPurchasingEnabled()) {
			XRLog.d("manager not initialized or purchases disabled!");
			// Still goes through sendRestore, so pending receipts are retried and the callback
			// still fires.
			sendRestore(receipts, callback);
			return;
		}
		mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
				// The response code is not read here; a null list adds nothing.
				addRestoreReceipts(receipts, purchases, Values.ReceiptType.ISSUE);
				// The subscription query starts only after the in-app one answers, so both results
				// are in receipts before the send.
				mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
						addRestoreReceipts(receipts, purchases, Values.ReceiptType.SUBSCRIPTION);
						sendRestore(receipts, callback);
					}
				});
			}
		});
	}

	private void addRestoreReceipts(List<SendReceipt> receipts, List<Purchase> purchases, Values.ReceiptType type)
	{
		if (purchases == null) {
			return;
		}
		for (Purchase purchase : purchases) {
			// Pending purchases are not restored.
			if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
				continue;
			}
			for (String sku : purchase.getSkus()) {
				// The type comes from the query that found the purchase. The price comes from
				// fetched details, else 0.
				receipts.add(new SendReceipt(purchase.getOriginalJson(), type.getValue(), purchase.getSignature(), priceOf(mSkuDetails.get(sku)), CURRENCY_CODE, sku));
			}
		}
	}

	private void sendRestore(final List<SendReceipt> receipts, final OnRestoreTransactionComplete callback)
	{
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Receipts left from earlier failed sends are retried first, even when nothing is
				// owned.
				mReceiptManager.tryToSendPendingSendReceipts(STORE);
				if (!receipts.isEmpty()) {
					// Runs on the thread pool, off the main thread.
					mReceiptManager.restoreTransactions(STORE, receipts);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// onPostExecute runs on the main thread. A null callback, as on the
				// ITEM_ALREADY_OWNED path, is skipped.
				if (callback != null) {
					callback.onRestoreTransactionComplete();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public Map<String, String> getAllPrices()
	{
		// Returns the live map, not a copy, so later queries change what the caller holds.
		return mPricing;
	}

	@Override
	public String getStorePrettyString()
	{
		return VPConfiguration.Store.PLAYSTORE.getName();
	}

	private void savePricing()
	{
		String fileLocation = VPApplication.getInstance().getFileManager().getCacheDir() + File.separator + "pricing.json";
		try {
			// Writes the whole map each time. A write failure is only logged, and the prices in
			// memory stay.
			new ObjectMapper().writeValue(new File(fileLocation), mPricing);
		} catch (IOException e) {
			XRLog.e("savePricing: " + e.getMessage());
		}
	}

	private void loadPricing()
	{
		File file = new File(VPApplication.getInstance().getFileManager().getCacheDir() + File.separator + "pricing.json");
		if (!file.exists()) {
			return;
		}
		try {
			// Replaces the map as a whole. On a read error the assignment never happens, so the
			// field's initial empty map stays.
			mPricing = new ObjectMapper().readValue(file, new TypeReference<Map<String, String>>() {});
		} catch (IOException e) {
			XRLog.e("loadPricing: " + e.getMessage());
		}
	}
}
