/*
 * Connects the app's purchase interface to the Samsung in-app purchase helper. startUp must run
 * first: it loads cached prices from pricing.json, picks production or test mode from
 * configuration and reads the product group id, which the restore and pricing tasks then use. A
 * successful payment, or each restored inbox page, becomes SendReceipt objects handed to the
 * receipt manager under the store name "samsung". Prices are fetched in pages of 15 by a chain of
 * async tasks into a map from sku to price string, which is saved to the cache and announced with
 * a broadcast when the chain ends. Skus have the form group id, dot, item id.
 */
package com.selsaria.viewerplus.core.purchase.store.samsung;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.release.IssueRelease;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.VPReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SamsungPurchaseManager implements IPurchaseManager {

	private static final String TAG = SamsungPurchaseManager.class.getSimpleName();
	/**
	 * The currency is taken from the device's default locale when the class loads, not from the
	 * store's reply, and every receipt built here carries it.
	 */
	private static final String CURRENCY_CODE = Currency.getInstance(Locale.getDefault()).getCurrencyCode();

	/**
	 * Mode values passed to SamsungIapHelper.getInstance; startUp picks one from the sandbox flag.
	 */
	private static final int PRODUCTION = 0;
	private static final int SUCCESSFULLY_TEST = 1;

	BaseReceiptManager mReceiptManager;
	private boolean mStartupComplete = false;
	private Context mContext;
	/**
	 * Set by startUp and read by the restore and pricing tasks; if it stays null, startup reports
	 * failure.
	 */
	private String groupId = null;
	protected VPConfiguration mConfig;
	private int mMode;

	/**
	 * Maps a "group.item" sku to the store's formatted price string; null until loadPricing reads
	 * a cache or populatePrices creates it.
	 */
	private Map<String, String> mPricing;

	public SamsungPurchaseManager(Context context) {

		this.mContext = context;
		mConfig = VPApplication.getInstance().getVPConfiguration();
		mReceiptManager = new VPReceiptManager(mContext);
	}

	protected void forceInfoLog(String message) {

		Log.i(TAG, message);
	}

	protected void forceDebugLog(String message) {

		Log.d(TAG, message);
	}

	@Override
	public boolean isStartUpComplete() {

		return mStartupComplete;
	}

	@Override
	public void startUp(Context applicationContext, OnPurchaseManagerStartupFinished finished) {

		XRLog.i("StartUp");

		boolean samsungSandboxEnabled = mConfig.getSamsungSandboxEnabled();

		// Cached prices are loaded before any fetch, so getPrice can answer from the last saved
		// map before populatePrices runs.
		loadPricing();

		if (samsungSandboxEnabled) {
			mMode = SUCCESSFULLY_TEST;
		}
		else {
			mMode = PRODUCTION;
		}

		groupId = mConfig.getSamsungGroupId();
		// Startup counts as complete only when a group id is configured; the callback below fires
		// synchronously with that result either way.
		if (groupId != null) {
			mStartupComplete = true;
		}

		forceInfoLog("StartUpComplete " + mMode + " PRODUCTION : 0 SUCCSSFULLY_TEST 1");

		finished.onStartupFinished(mStartupComplete);

	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void purchaseItem(final Activity activity, 
			final IPurchasableItem item,
			int requestCode) {

		XRLog.i("purchase item " + item.getSku());

		// Without a configured group id the user gets an alert and no payment starts.
		if (mConfig.getSamsungGroupId() == null) {
			VPAlertsUtils.showAlert(activity, "Non è stato associato nessun gruppo di prodotti Samsung a questa applicazione. Non è possibile procedere all'acquisto");
			return;
		}

		XRLog.i("groupId: " + mConfig.getSamsungGroupId());

		VPApplication.getInstance().getCatalogManager();

		// Only subscription items get a sku here; any other type leaves mainSku null, and the
		// method returns without starting a payment.
		String mainSku = null;
		if (item.getPurchasableItemType().equals(PurchasableItemType.SUBSCRIPTION)) {
			mainSku = item.getSku();
		}

		if (mainSku == null) {
			return;
		}

		// The split below has a limit of 2, so further dots stay in the item part: "g.sub.month"
		// gives ["g", "sub.month"]. A sku with no dot gives one element, and sku[1] throws.
		final String purchasedSku = mainSku;
		// sku is "<group>.<item>"
		final String[] sku = mainSku.split("\\.", 2);

		forceInfoLog("trying to purchase item sku[0] : " + sku[0] + "sku[1] : " + sku[1]);

		SamsungIapHelper.getInstance(activity, mMode).startPayment(sku[0], sku[1], true,
				new OnPaymentListener () {
			@Override
			public void onPayment ( ErrorVo result, PurchaseVo purchaseVo) {

				XRLog.i(result.getErrorString());
				XRLog.i(result.dump());

				// Error code 0 is the only case handled as success; for any other code nothing is
				// stored or sent.
				if (result.getErrorCode() == 0) {

					forceInfoLog("item : " 
							+ sku[0]
									+ " purchased : "
									+ sku[1]
							);
					List<SendReceipt> receipts = new ArrayList<SendReceipt>();

					XRLog.i(purchaseVo.dump());
					// The receipt carries the raw purchase JSON, the item's receipt type, the
					// price narrowed from double to float, the locale currency and the rebuilt
					// "group.item" sku.
					SendReceipt sr = new SendReceipt(purchaseVo.getJsonString(), 
							item.getReceiptType().getValue(), 
							null, 
							new Float(purchaseVo.getItemPrice().doubleValue()).floatValue(), 
							CURRENCY_CODE, 
							sku[0] + "." + sku[1]);

					// The receipt is stored under the item sku first, then sent asynchronously
					// with the purchased sku as key.
					mReceiptManager.storeSendReceiptData(item.getSku(), sr);
					receipts.add(sr);
					mReceiptManager.executeSendReceiptsAsync(purchasedSku, "samsung", receipts);
				}

				switch (item.getReceiptType()) {
				case ISSUE:
					break;
				case SUBSCRIPTION:
					break;
				case UNKOWN:
					break;
				default:
					break;
				}

			}
		});
	}

	@Override
	public void restoreTransactions(OnRestoreTransactionComplete callback) {

		// executeOnExecutor with the shared thread pool lets the task run in parallel rather than
		// queue on the serial AsyncTask executor.
		new SamsungRestoreTransactionsAsyncTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Contain all the logic for restore transactions
	 *
	 */
	private class SamsungRestoreTransactionsAsyncTask extends AsyncTask<Void, Void, Void> {

		/**
		 * These are the inbox window bounds, 1 to 15 for the first page; each follow-up task gets
		 * both bounds moved up by 15.
		 */
		int start = 1;
		int end = 15;
		/**
		 * today, formatted as yyyyMMdd, closes the inbox date range.
		 */
		String today;
		OnRestoreTransactionComplete callback;


		public SamsungRestoreTransactionsAsyncTask(OnRestoreTransactionComplete callback) {
			Date dateNow = new Date();
			SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			today = dateformatYYYYMMDD.format(dateNow);
			this.callback = callback;
		}

		/**
		 * This constructor is used only for follow-up pages, and it carries the same callback
		 * forward.
		 */
		private SamsungRestoreTransactionsAsyncTask(OnRestoreTransactionComplete callback, int start, int end) {

			Date dateNow = new Date();
			SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			today = dateformatYYYYMMDD.format(dateNow);
			this.start = start;
			this.end = end;
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Pending receipts for the store are handed to the receipt manager before the inbox is
			// queried.
			mReceiptManager.tryToSendPendingSendReceipts("samsung");

			// The request is asynchronous: doInBackground returns at once, and the listener
			// decides whether another page or the completion callback follows.
			SamsungIapHelper.getInstance(mContext, mMode).getItemInboxList(groupId, 
					start, 
					end, 
					"20130101", 
					today, 
					new OnGetInboxListener() {

				@Override
				public void onGetItemInbox (ErrorVo errorVo, ArrayList<InboxVo> purchaseList ) {

					XRLog.d(errorVo.getErrorString());
					XRLog.d(errorVo.dump());
					XRLog.d("restore - purchasedItems: " + ((purchaseList != null) ? purchaseList.size() : 0), true);

					if (purchaseList != null) {

						List<SendReceipt> receipts = new ArrayList<SendReceipt>();

						for (InboxVo ivo : purchaseList) {
							XRLog.d(ivo.dump());
							XRLog.d(ivo.getJsonString());

							// Inbox type "02" maps to subscription and "01" to issue; anything
							// else is sent as UNKOWN.
							Values.ReceiptType receiptType = Values.ReceiptType.UNKOWN;

							if (ivo.getType().equals("02")) {
								receiptType = Values.ReceiptType.SUBSCRIPTION;
							} else if (ivo.getType().equals("01")) {
								receiptType = Values.ReceiptType.ISSUE;
							}

							// The sku is rebuilt from the configured group id and the inbox item
							// id, matching the form split in purchaseItem.
							receipts.add(new SendReceipt(
									ivo.getJsonString(), 
									receiptType.getValue(), 
									null, 
									ivo.getItemPrice().floatValue(), 
									CURRENCY_CODE, mConfig.getSamsungGroupId() + "." + ivo.getItemId()
									));
						}
						// Each page's receipts go out in their own call, before the next page is
						// decided.
						mReceiptManager.executeRestoreTransactionsAsync("samsung", receipts);

						// A full page of 15 may have more behind it: start 1, end 15 becomes 16,
						// 30 for the next task. A shorter, empty or null page ends the chain, so
						// the callback runs once, from the last task. If the final page holds
						// exactly 15, one more request is made and its result completes the chain.
						if (purchaseList.size() == 15) {

							start += 15;
							end += 15;

							forceDebugLog("Starting new restore(" + start + "," + end + ")");
							new SamsungRestoreTransactionsAsyncTask(callback, start, end).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

						}
						else {
							callback.onRestoreTransactionComplete();
						}
					}
					else {
						callback.onRestoreTransactionComplete();
					}
				}
			}
					);


			return null;
		}
	}

	@Override
	public void populatePrices(List<? extends IPurchasableItem> items) 
	{
		XRLog.i("populatePrices()");

		// A fresh empty map replaces whatever loadPricing read, so getPrice finds nothing until
		// the first page's listener adds entries.
		mPricing = new HashMap<String, String>();
		new PopulatePricesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public String getPrice(IPurchasableItem item) {

		// For a catalog item, a release listed under the item's sku whose purchase issue ids
		// contain the item's id supplies the price, looked up by the release's own sku. For
		// example, issue 42 found in release "g.pack" returns the price of "g.pack". If no release
		// matches, the lookup falls through to the item's own sku.
		if (item instanceof ICatalogItem) {

			List<IssueRelease> xrs = (List<IssueRelease>) VPApplication.getInstance().getCatalogManager().getCatalog().getIssueReleases().get(item.getSku());
			if (xrs != null && xrs.size() > 0) {
				for (IssueRelease xr : xrs) {
					for (Long issueId : xr.getPurchaseIssueId()) {
						if (issueId.compareTo(((ICatalogItem) item).getId()) == 0) {
							// This returns even when the map has no entry for the release sku,
							// without falling back to the item's sku.
							return mPricing != null ? mPricing.get(xr.getSku()) : null;
						}
					}
				}
			}
		}

		// A null item fails the instanceof test above and ends here with null.
		if (mPricing != null && item != null) {
			XRLog.i("getPrice for sku %s, value: %s", item.getSku(), mPricing.get(item.getSku()));
			return mPricing.get(item.getSku());
		}
		return null;
	}

	@Override
	public Map<String, String> getAllPrices() 
	{
		// The field itself is returned, so callers see entries as a running pricing chain adds
		// them.
		return mPricing;
	}

	@Override
	public VPConfiguration.Store getStore() 
	{
		return VPConfiguration.Store.SAMSUNG;
	}

	@Override
	public void onDestroy() {

	}

	private class PopulatePricesAsyncTask extends AsyncTask<Void, Void, Void> {

		/**
		 * The item window uses the same paging of 15 as the restore task.
		 */
		int start = 1;
		int end = 15;

		public PopulatePricesAsyncTask () {

		}

		private PopulatePricesAsyncTask(int start, int end) {
			this.start = start;
			this.end = end;
		}

		@Override
		protected Void doInBackground(Void... params) {

			XRLog.i("PopulatePrices, doInBackground");

			SamsungIapHelper.getInstance(mContext, mMode).getItemList(groupId, 
					start, 
					end, 
					"10", 
					mMode, 
					new OnGetItemListener () {

				@Override
				public void onGetItem(ErrorVo error, ArrayList<ItemVo> items) {
					XRLog.d("Error:" + error.getErrorString() + " errorCode:" + error.getErrorCode());
					XRLog.d("PurchasableItems: " + ((items != null) ? items.size() : 0));

					VPApplication.getInstance().getCatalogManager();

					if (items != null) {
						for (ItemVo item : items) {

							XRLog.i(item.getJsonString());

							// Only items of type "02", the code the restore task maps to
							// subscriptions, get a price, keyed by group id plus item id.
							if (item.getType().equals("02")) {

								mPricing.put(mConfig.getSamsungGroupId() + "." + item.getItemId(), item.getItemPriceString());
							}
						}

						// A full page starts the next window (16 to 30 after the first). A shorter
						// page saves the map and broadcasts the update once.
						if (items.size() == 15) {

							PopulatePricesAsyncTask.this.start += 15;
							PopulatePricesAsyncTask.this.end += 15;

							XRLog.d("Starting new PopulatePricingAsynchTask(" + start + "," + end + ")");
							new PopulatePricesAsyncTask(start, end).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

						}
						else {
							savePricing();
							PricingUpdatedReceiver.sendBroadcast();
						}
					}
					else {
						// No item list (an IAP error) still ends the pricing, so no one waits for ever.
						savePricing();
						PricingUpdatedReceiver.sendBroadcast();
					}
				}});

			return null;
		}

	}

	private void savePricing() {

		// This is the same cache path that loadPricing reads at startup.
		String fileLocation = VPApplication.getInstance().getFileManager().getCacheDir()  + File.separator + "pricing.json";
		ObjectMapper mapper = new ObjectMapper();

		// The Jackson exceptions are caught before IOException because they are its subclasses.
		// Any failure is only printed, and the in-memory map stays as it is.
		try {
			mapper.writeValue(new File(fileLocation), mPricing);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void loadPricing() {

		String fileLocation = VPApplication.getInstance().getFileManager().getCacheDir()  + File.separator + "pricing.json";

		ObjectMapper mapper = new ObjectMapper();

		// A missing or unreadable file leaves mPricing unchanged, which is null on a first run,
		// since the exceptions are only printed.
		try {
			mPricing = mapper.readValue(new File(fileLocation), new TypeReference<Map<String, String>>() {
			});
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public float getPriceFloat(IPurchasableItem item) {

		return 0.0f;
	}

	@Override
	public String getStorePrettyString() {

		return "Samsung Apps";
	}
}
