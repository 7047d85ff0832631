/*
 * Connects the app's purchase interface to the Amazon in-app purchasing SDK. startUp registers
 * this object as the SDK listener and calls onSdkAvailable. In sandbox mode that may show dialogs
 * and write a tester file; it then requests user data, and the reply ends startup through the
 * startup listener. Price requests go out in batches, and the replies fill the shared mPricing
 * map, which is cached to a file and announced by broadcast. Purchase and restore replies are
 * handled on pool threads by AsyncTasks that build receipts for the receipt manager and track the
 * purchase started by purchaseItem.
 */
package com.selsaria.viewerplus.core.purchase.store.amazon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.user.VPSubscriptionActivityNew;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.release.IssueRelease;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.AmazonReceipt2;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.utils.VPActionsUtils;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Acts both as the app's purchase manager and as the SDK's PurchasingListener, so every SDK
 * response comes back to this same instance and its shared fields.
 */
public class AmazonPurchaseManager implements IPurchaseManager, PurchasingListener
{
	/** TAG constant **/
	private final static String TAG = AmazonPurchaseManager.class.getSimpleName();

	/** path of sdktesttester json **/
	public static final String AMAZON_SDK_TESTER_FILE_PATH = Environment.getExternalStorageDirectory() + "/amazon.sdktester.json";

	/** currency code **/
	private static final String CURRENCY_CODE = Currency.getInstance(Locale.getDefault()).getCurrencyCode();

	/** VPConfiguration reference **/
	protected VPConfiguration mConfig;

	/** startup finished flag **/
	private boolean mStartUpDone = false;

	/** context instance **/
	private Context mContext;

	/** map of prices **/
	private Map<String, String> mPricing;

	/** receipt manager instance **/
	private BaseReceiptManager mReceiptManager;

	// Amazon Specific Members

	/** context passed at startup **/
	private Context viewOrActivityContext;

	/** startup finished listener **/
	private OnPurchaseManagerStartupFinished onStartUpFinishedListener;


	/**
	* Amazon SDK Sandbox flags
	*/

	private boolean sdkAvailable = false;
	/**
	 * Copied from PurchasingService.IS_SANDBOX_MODE; decides whether writeAmazonSDKTesterJson
	 * shows its dialogs.
	 */
	private boolean sandboxMode = false;

	/**
	 * stores info about the product supported for the device
	 * in Amazon's testing environment
	 */
	private Map<String,AmazonSandboxItem> sandboxItems;

	/**
	 * currently purchased item
	 * it is used for purchase tracking
	 */
	private IPurchasableItem mCurrentPurchase;

	/**
	 * the amazon user
	 */
	private String amazonCurrentUserId;
	/**
	 * Stored by restoreTransactions; PurchaseUpdatesAsyncTask calls it after the last page or a
	 * failed page, then clears it.
	 */
	private OnRestoreTransactionComplete onRestoreTransactionCompleteCallback;
	/**
	 * Activity of the latest purchaseItem call; the ALREADY_PURCHASED branch shows its wait dialog
	 * on it and may finish it.
	 */
	private Activity mPurchaseActivity;


	/**
	 * Takes the receipt manager and configuration from the application singleton, so the
	 * application must be set up first; prices start as an empty map.
	 */
	public AmazonPurchaseManager(Context mContext)
	{
		this.mContext = mContext;
		mPricing = new HashMap<>();
		mReceiptManager = VPApplication.getInstance().getReceiptManager();
		mConfig = VPApplication.getInstance().getVPConfiguration();
	}

	/**
	 * Writes to the Android log under TAG directly, bypassing XRLog.
	 */
	protected void forceInfoLog(String message) {
		Log.i(TAG, message);
	}

	protected void forceDebugLog(String message) {
		Log.d(TAG, message);
	}

	/**
	 * Releases nothing; the listener registered in startUp stays in place.
	 */
	@Override
	public void onDestroy()
	{

	}

	/**
	 * Purchase results reach this class through onPurchaseResponse, so activity results are not
	 * used.
	 */
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Registers the listener before anything else so SDK replies have a target. The final startup
	 * outcome arrives later, from GetUserIdAsyncTask or the sandbox-not-working handler.
	 */
	@Override
	public void startUp(Context viewOrActivityContext, OnPurchaseManagerStartupFinished onStartUpFinishedListener)
	{
		PurchasingService.registerListener(viewOrActivityContext, this);
		this.viewOrActivityContext = viewOrActivityContext;
		this.onStartUpFinishedListener = onStartUpFinishedListener;
		mStartUpDone = true;

		// The sandbox flag is read only after registerListener has run.
		onSdkAvailable(PurchasingService.IS_SANDBOX_MODE);
	}

	@Override
	public boolean isStartUpComplete()
	{
		return mStartUpDone;
	}

	/**
	 * requestCode is not used. When startup has not run or purchasing is disabled, only a debug
	 * line is logged and the caller gets no callback.
	 */
	@Override
	public void purchaseItem(Activity activity, IPurchasableItem item, int requestCode)
	{
		if (mStartUpDone && mConfig.isPurchasingEnabled())
		{
			forceDebugLog("purchaseItem " + item.getSku());
			this.mCurrentPurchase = item;
			mPurchaseActivity = activity;
			PurchasingService.purchase(item.getSku());
		}
		else
		{
			forceDebugLog("manager not initialized or purchases disabled!");
		}
	}

	/**
	 * Passing true asks for the whole purchase history, not only changes since the last request.
	 * Each returned page is handled by PurchaseUpdatesAsyncTask.
	 */
	@Override
	public void restoreTransactions(OnRestoreTransactionComplete onRestoreTransactionCompleteCallback)
	{
		if (mStartUpDone && mConfig.isPurchasingEnabled())
		{
			this.onRestoreTransactionCompleteCallback = onRestoreTransactionCompleteCallback;
			PurchasingService.getPurchaseUpdates(true);
		}
		else
		{
			forceDebugLog("manager not initialized or purchases disabled!");
			// On the disabled path the callback runs at once, on the caller's thread, so the
			// caller is not left waiting.
			onRestoreTransactionCompleteCallback.onRestoreTransactionComplete();
		}
	}

	/**
	 * SKUs are deduplicated within each batch by the set. An empty list sends no request, and each
	 * batch produces its own onProductDataResponse.
	 */
	@Override
	public void populatePrices(List<? extends IPurchasableItem> items)
	{
		XRLog.d("populate prices, mStartUpDone:" + mStartUpDone);
		if (mStartUpDone && mConfig.isPurchasingEnabled())
		{
			Set<String> productSkus = new HashSet<String>();
			int count = 0;
			for (IPurchasableItem i : items)
			{
				count++;
				// The counter rises before the check, so a batch is flushed before the 90th item
				// is added. For 200 items the calls carry 89, 90 and 21 SKUs.
				if (count % 90 == 0)
				{
					if (productSkus.size() > 0)
					{
						PurchasingService.getProductData(productSkus);
					}
					productSkus = new HashSet<String>();
				}
				productSkus.add( i.getSku() );
			}

			if (productSkus.size() > 0)
				PurchasingService.getProductData(productSkus);
		}
		else
		{
			forceDebugLog("manager not initialized or purchases disabled!");
		}
	}

	/**
	 * Returns null when no price has been loaded for the SKU that is looked up.
	 */
	@Override
	public String getPrice(IPurchasableItem itemSku)
	{

		/**
		 * If itemSku is an instance of ICatalogItem and is available for
		 * subscription
		 */
		if (itemSku instanceof ICatalogItem)
		{
			// Release lists are keyed by the item's own SKU; a null or empty list falls through to
			// a plain lookup of the item's SKU.
			List<IssueRelease> issuesReleases = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueReleases().get(itemSku.getSku());
			if (issuesReleases == null || issuesReleases.size() <= 0)
			{
				/**
				 * If the item is not part of a subscription we'll get its price from the pricing map
				 */
				// Nothing to do here ...
			}
			else
			{
				// The first release whose purchase issue ids contain this item's id decides the
				// price. For example, item id 42 listed in a release with SKU S returns the cached
				// price of S, even if 42 has its own price.
				for (IssueRelease ir : issuesReleases)
				{
					for (Long s : ir.getPurchaseIssueId())
					{
						if (s.compareTo(((ICatalogItem) itemSku).getId()) == 0)
						{
							/**
							 * search the pricing map for subscription's sku
							 */
							return mPricing != null ? mPricing.get(ir.getSku()) : null;
						}
					}
				}
			}
		}

		/**
		 * Get the price from the pricing map
		 */
		return itemSku != null ? mPricing.get(itemSku.getSku()) : null;
	}

	@Override
	public float getPriceFloat(IPurchasableItem item) {
		return 0;
	}





	/**
	 * Returns the live map rather than a copy, so later price updates show through; loadPricing
	 * can swap it for a new map.
	 */
	@Override
	public Map<String, String> getAllPrices()
	{
		return mPricing;
	}

	@Override
	public VPConfiguration.Store getStore() {
		return VPConfiguration.Store.AMAZON;
	}

	@Override
	public String getStorePrettyString() {
		return "Amazon App Store";
	}

	/**
	 * Amazon methods
	 */

	/**
	 * Create the default json file specifying the products supported for the
	 * device in the current Amazon's testing environment
	 */
	public void onSdkAvailable(boolean isSandboxMode)
	{
		forceDebugLog("Amazon IAP available - isSandboxMode:"+ isSandboxMode);
		sdkAvailable = true;
		sandboxMode = isSandboxMode;
		// Outside sandbox mode the dismiss listener runs at once, so user data is requested
		// immediately. In sandbox mode the request waits until the override dialog closes.
		writeAmazonSDKTesterJson(viewOrActivityContext, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				PurchasingService.getUserData();
			}
		}, new OnSandboxNotWorkingListener() {
			@Override
			public void handle() {
				onStartUpFinishedListener.onStartupFinished(false);
				forceDebugLog("Amazon sandbox not working!");
			}
		});

		// Runs without waiting for the dialogs; a readable cache file replaces the empty map, so
		// prices from a previous run are available at once.
		loadPricing();
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		GetUserIdAsyncTask task = new GetUserIdAsyncTask();
		// The thread pool executor lets several SDK replies be processed in parallel instead of
		// one after another; the same holds for the other response handlers.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		forceInfoLog("onItemDataResponse received");
		new ItemDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		// A null response is dropped, so no receipt or tracking event is produced for it.
		if(response != null) {
			new PurchaseAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		new PurchaseUpdatesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
	}

	/**
	 * The argument is a package name; a NameNotFoundException from the package manager means it is
	 * not installed.
	 */
	private boolean isAppInstalled(String uri) {
		PackageManager pm = mContext.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Handles three cases. In sandbox mode with the tester app installed, a dialog asks to
	 * overwrite the tester file: OK writes it and Cancel skips it, and either way the dismiss
	 * listener runs. In sandbox mode without the tester, OK opens the store page and reports the
	 * sandbox as not working. Outside sandbox mode, the dismiss listener runs directly.
	 */
	public void writeAmazonSDKTesterJson(final Context context, final DialogInterface.OnDismissListener dialogDismissListener, final OnSandboxNotWorkingListener sandboxNotWorkingListener) {

		XRLog.d("writing amazon.sdktester.json" + " sdkAvailable:" + sdkAvailable + " sandboxMode:" + sandboxMode);
		if ( sandboxMode )
		{
			// Check if SDK Tester is installed
			if (isAppInstalled("com.amazon.sdktestclient")) {
				AlertDialog.Builder sandboxOverrideDialog = new AlertDialog.Builder(context);
				sandboxOverrideDialog.setMessage(R.string.amazon_sandbox_sdktester_override_message);
				sandboxOverrideDialog.setTitle("Amazon Sandbox Environment");
				sandboxOverrideDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Rebuilt on every OK, so the file holds only SKUs in the current catalog.
						sandboxItems = new HashMap<>();

						List<ICatalogItem> items = VPApplication.getInstance().getCatalogManager().getCatalog().getAllIssues(VPApplication.getInstance().getCatalogManager().getCurrentAppId());
						XRLog.d("items:"+items.size());

						// create sandbox environment data for each issue
						for (ICatalogItem item : items) {
							// Every issue of the current app is listed as an entitlement priced 1,
							// with a fixed icon URL and no parent.
							AmazonSandboxItem sandboxItem = new AmazonSandboxItem(
									"ENTITLED",
									1,
									item.getMagazineName(),
									item.getLabel(),
									"http://some.image.it/image.png",
									null);

							XRLog.i("amazon test item: " + item.getIssueCode());
							sandboxItems.put(item.getSku(), sandboxItem);
						}

						// create sandbox environment data for each subscription
						for (ISubscription subs : VPApplication.getInstance().getCatalogManager().getCatalog().getSubscriptions(VPApplication.getInstance().getCatalogManager().getCurrentAppId())) {
							// Subscriptions are listed with price 8 and a shared parent name; a
							// subscription SKU equal to an issue SKU replaces the issue entry.
							AmazonSandboxItem sandboxItem = new AmazonSandboxItem(
									"SUBSCRIPTION",
									8,
									"Abbonamento a " + subs.getMagazine(),
									subs.getDuration() + " " + subs.getDurationUnit(),
									"http://some.image.it/image.png",
									"subscriptionparent");

							sandboxItems.put(subs.getSku(), sandboxItem);
						}

						ObjectMapper mapper = new ObjectMapper();
						// Drops null fields, so issue entries are written without a
						// subscriptionParent key.
						mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

						try {
							// Write errors are only printed; the finally block still dismisses the
							// dialog, so startup goes on either way.
							mapper.writeValue(new File(AMAZON_SDK_TESTER_FILE_PATH), sandboxItems);
						} catch (JsonGenerationException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// dismissing the dialog calls PurchasingService.getUserData()
							dialog.dismiss();
						}
					}
				});
				sandboxOverrideDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				// The dismiss listener is attached to the built dialog, so OK, Cancel and a
				// back-press dismissal all lead to the user-data request.
				Dialog sandboxOverrideDialogInstance = sandboxOverrideDialog.create();
				sandboxOverrideDialogInstance.setOnDismissListener(dialogDismissListener);
				sandboxOverrideDialogInstance.show();
			} else {
				AlertDialog.Builder customDialog = new AlertDialog.Builder(context);
				customDialog.setMessage(R.string.amazon_sandbox_sdktester_sdk_not_available);
				customDialog.setTitle("Amazon Sandbox Environment");
				customDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						VPActionsUtils.actionStoreLink(context, "com.amazon.sdktestclient");
						dialog.dismiss();
						sandboxNotWorkingListener.handle();
					}
				});
				// This dialog has no dismiss listener; only its OK button reports the failure
				// through sandboxNotWorkingListener.
				customDialog.create().show();
			}
		}
		else
		{
			// Passes a null dialog; the listener set up in onSdkAvailable ignores its argument.
			dialogDismissListener.onDismiss(null);
		}
	}

	/**
	 * This class is used to define the content of
	 * an item json element in amazon sandbox environment
	 *
	 */
	private class AmazonSandboxItem
	{
		/**
		 * Jackson finds these package-private fields through the public getters below, so the JSON
		 * keys follow the getter names.
		 */
		String itemType;
		String title;
		String description;
        String smallIconUrl;
        String subscriptionParent;
		long price;

		/**
		 * No-argument constructor, kept next to the setters for bean-style creation.
		 */
		public AmazonSandboxItem() {}

		public AmazonSandboxItem(String itemType, long price, String title, String description, String smallIconUrl, String subscriptionParent)
		{
			this.itemType = itemType;
			this.price = price;
			this.title = title;
			this.description = description;
			this.smallIconUrl = smallIconUrl;
            this.subscriptionParent = subscriptionParent;
		}

		public String getItemType() {
			return itemType;
		}

		public void setItemType(String itemType) {
			this.itemType = itemType;
		}

		/**
		 * Widens the stored long to float; because serialisation goes through this getter, the
		 * price is written as a floating-point number.
		 */
		public float getPrice() {
			return price;
		}

		public void setPrice(long price) {
			this.price = price;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getSmallIconUrl() {
			return smallIconUrl;
		}

		public void setSmallIconUrl(String smallIconUrl) {
			this.smallIconUrl = smallIconUrl;
		}

		public String getSubscriptionParent() {
			return subscriptionParent;
		}

		public void setSubscriptionParent(String subscriptionParent) {
			this.subscriptionParent = subscriptionParent;
		}
	}

	/**
	 * Writes the whole map to pricing.json in the file manager's cache directory, the same path
	 * loadPricing reads; errors are only printed.
	 */
	private void savePricing() {
		String mPricingFilePath = VPApplication.getInstance().getFileManager().getCacheDir() + File.separator + "pricing.json";
		ObjectMapper mapper = new ObjectMapper();

		try {
			mapper.writeValue(new File(mPricingFilePath), mPricing);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On any read or parse failure, such as a missing file on the first run, mPricing keeps its
	 * current map.
	 */
	private void loadPricing() {
		String mPricingFilePath = VPApplication.getInstance().getFileManager().getCacheDir() + File.separator + "pricing.json";
		ObjectMapper mapper = new ObjectMapper();
		try {
			mPricing = mapper.readValue(new File(mPricingFilePath), new TypeReference<Map<String, String>>(){});
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * This class extends AsyncTask to handle the response received from
	 * GetUserId basic service
	 *
	 */
	private class GetUserIdAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean>
	{
		/**
		 * Runs on a pool thread; the stored user id is later compared with the user on every
		 * purchase and update response.
		 */
		@Override
		protected Boolean doInBackground(UserDataResponse... params)
		{
			XRLog.d("GetUserIdAsynchTask ...");

			boolean response = false;
			UserDataResponse receivedResponse = params[0];
			// On failure the user id stays unchanged and the startup listener is told false.
			if(receivedResponse.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL)
			{
				String userId = receivedResponse.getUserData().getUserId();

				forceDebugLog("onGetUserIdResponse: " + userId);

				setAmazonCurrentUserId(userId);

				response = true;
			}
			else
			{
				forceDebugLog("onGetUserIdResponse: Unable to get user ID.");
			}

			return response;
		}

		/**
		 * Runs on the UI thread and reports the outcome to the startup listener exactly once per
		 * user-data reply.
		 */
		@Override
		protected void onPostExecute(Boolean response)
		{
			super.onPostExecute(response);
			if(response) {
				mStartUpDone = true;
				onStartUpFinishedListener.onStartupFinished(true);
			} else {
				onStartUpFinishedListener.onStartupFinished(false);
			}
		}
	}

	/**
	 * This class extends AsyncTask to handle the response received from
	 * Purchase basic service
	 *
	 */
	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean>
	{
		/**
		 * Filled in by doInBackground and read by onPostExecute; they keep their defaults (price
		 * 0, null receipt and type) when the purchase did not succeed.
		 */
		float price = 0;
		Receipt receipt = null;
		ProductType itemType;
		String transactionId = null;
		@Override
		protected Boolean doInBackground(PurchaseResponse... params)
		{
			boolean response = false;
			PurchaseResponse receivedResponse = params[0];

			String currentUserId = getAmazonCurrentUserId();

			// If the response belongs to a different account, that account becomes current and an
			// incremental update request restores its purchases. Before startup ends the stored id
			// may still be null, so the first response always sets it.
			if (!receivedResponse.getUserData().getUserId().equals(currentUserId)) {
				setAmazonCurrentUserId(receivedResponse.getUserData().getUserId());
				PurchasingService.getPurchaseUpdates(false);
			}

			switch(receivedResponse.getRequestStatus())
			{
				case SUCCESSFUL:
					receipt = receivedResponse.getReceipt();
					transactionId = receivedResponse.getReceipt().getReceiptId();

					forceDebugLog("currency code: "+ CURRENCY_CODE +" purchase: " + receipt.getSku() + " price: " + mPricing.get(receipt.getSku()));
					try
					{
                        // The price is recovered from the cached display string using the default
                        // locale's currency format. In a US locale "$1.99" becomes 1.99. A string
                        // that does not fit the format raises ParseException and leaves the price
                        // at 0.
                        String numericPrice = mPricing.get(receipt.getSku());
						if(numericPrice != null)
						{
							price = NumberFormat.getCurrencyInstance().parse(mPricing.get(receipt.getSku())).floatValue();
						}
					}
					catch (ParseException e)
					{
						XRLog.e("An error occurred while parsing price on PurchaseAsynchTask");
						e.printStackTrace();
					}

					catch (NullPointerException e)
					{

					}


					// The product type picks the receipt type sent to the server, and
					// onPostExecute also uses it to choose issue or subscription tracking.
					itemType = receipt.getProductType();
					switch (itemType)
					{
						case ENTITLED:
							AmazonReceipt2 amazonIssueReceipt = new AmazonReceipt2(receipt.getProductType(),
									receipt.getSku(),
									receipt.getPurchaseDate(),
									receipt.getCancelDate(),
									receipt.getReceiptId(),
									getAmazonCurrentUserId());

							SendReceipt issueSendReceipt = new SendReceipt(amazonIssueReceipt.toJson(),
									Values.ReceiptType.ISSUE.getValue(),
									null,
									price,
									CURRENCY_CODE,
									null);
							
							// The receipt is stored under its product id before it is sent;
							// pending receipts are retried by tryToSendPendingSendReceipts when
							// each purchase-updates page is handled.
							mReceiptManager.storeSendReceiptData(amazonIssueReceipt.getProductId(), issueSendReceipt);

							List<SendReceipt> issueReceipts = new ArrayList<SendReceipt>();
							issueReceipts.add(issueSendReceipt);
							mReceiptManager.sendReceipts(amazonIssueReceipt.getProductId(), "amazon", issueReceipts);
							response = true;
							break;
						// Same store-then-send order as for issues, with the subscription receipt
						// type and the receipt's cancel date.
						case SUBSCRIPTION:
							AmazonReceipt2 subscriptionReceipt = new AmazonReceipt2(receipt.getProductType(),
									receipt.getSku(),
									receipt.getPurchaseDate(),
									receipt.getCancelDate(),
									receipt.getReceiptId(),
									getAmazonCurrentUserId());

							SendReceipt subscriptionSendReceipt = new SendReceipt(subscriptionReceipt.toJson(),
									Values.ReceiptType.SUBSCRIPTION.getValue(),
									null,
									price,
									CURRENCY_CODE,
									null);

							mReceiptManager.storeSendReceiptData(subscriptionReceipt.getProductId(), subscriptionSendReceipt);
							List<SendReceipt> subscriptionReceipts = new ArrayList<>();
							subscriptionReceipts.add(subscriptionSendReceipt);
							forceInfoLog("subscription " + receipt.getSku() + " purchased");
							mReceiptManager.sendReceipts(subscriptionReceipt.getProductId(), "amazon", subscriptionReceipts);
							response = true;
							break;
						// Other product types count as success but produce no receipt.
						default:
							response = true;
							break;
					}
					break;
				// Runs a full restore. When it ends, a wait dialog is shown on the purchase
				// activity while the catalog is fetched again. The dialog is then dismissed and,
				// on the subscription screen, the activity is closed.
				case ALREADY_PURCHASED:
					// We are trying to purchase an already purchased item
					restoreTransactions(new OnRestoreTransactionComplete() {
						@Override
						public void onRestoreTransactionComplete() {
							final VPWaitDialog dialog = new VPWaitDialog(mPurchaseActivity);
							mPurchaseActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.show();
								}
							});
							VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
								@Override
								public void onFetchComplete(ICatalogNew catalog, DownloadResult result) {
									XRLog.d("onFetchComplete");
									mPurchaseActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											dialog.dismiss();
											if (mPurchaseActivity instanceof VPSubscriptionActivityNew) {
												mPurchaseActivity.finish();
											}
										}
									});
								}
							});
						}
					});
					// Counted as success, so tracking reports SUCCESS for an already owned item.
					response = true;
					break;
				// Failed or unsupported requests return false, which tracking reports as CANCEL.
				default:
					break;
			}

			return response;
		}

		@Override
		protected void onPostExecute(Boolean response)
		{
			super.onPostExecute(response);

			// this purchase was part of a restore transaction so the currentpurchase is null.
			// used for tracking detection
			if (mCurrentPurchase == null)
			{
				return;
			}

			VPTrackerInterface2 vpTracker2 = VPApplication.getInstance().getVPTracker2();

			// no receipt is available when the purchase did not succeed
			ICatalogItem itemMetadata = receipt != null ? VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForSku(mConfig.getAppId(), receipt.getSku()) : null;

			// Maps the boolean result onto the tracker's SUCCESS or CANCEL outcome.
			VPTrackerEvent2.VPTrackerEventResult result = response ? VPTrackerEvent2.VPTrackerEventResult.SUCCESS : VPTrackerEvent2.VPTrackerEventResult.CANCEL;

			// Consumable and entitled receipts are tracked as issue purchases; every other case
			// goes to subscription tracking.
			if(itemType == ProductType.CONSUMABLE || itemType == ProductType.ENTITLED) {
				vpTracker2.trackPurchaseIssue(VPAppSection.SUBSCRIPTIONS, transactionId, mCurrentPurchase.getSku(), itemMetadata, price, CURRENCY_CODE, VPTrackerEvent2.VPTrackerStore.AMAZON, result);
			} else {
				vpTracker2.trackPurchaseSubscription(VPAppSection.SUBSCRIPTIONS, transactionId, mCurrentPurchase.getSku(), price, CURRENCY_CODE, VPTrackerEvent2.VPTrackerStore.AMAZON, result);
			}

			// Cleared so later responses, such as those from a restore, are not tracked against
			// this purchase.
			mCurrentPurchase = null;

		}
	}


	/**
	 * Handles one page of purchase updates. Receipts for the current user are handed to the
	 * receipt manager one at a time, and the next page is requested while more remain.
	 */
	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
		/**
		 * Stays true when the response is for another user or failed; onPostExecute then relies on
		 * the false result to finish the restore.
		 */
		boolean isMore = true;
		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
			// Retries stored receipts on every page, before the user check.
			mReceiptManager.tryToSendPendingSendReceipts("amazon");
			boolean response = false;

			PurchaseUpdatesResponse receivedResponse = params[0];
			String currentUserId = getAmazonCurrentUserId();

			// Responses for another account are ignored; they end a pending restore unsent.
			if(!receivedResponse.getUserData().getUserId().equals(currentUserId)) {
				return false;
			}

			AmazonReceipt2 amazonReceipt;
			Receipt receipt;
			switch(receivedResponse.getRequestStatus()) {
				case SUCCESSFUL:
					// Each receipt is sent in its own one-element list; product types other than
					// entitlement and subscription are skipped.
					for(Receipt rec: receivedResponse.getReceipts()) {
						float price = 0;

						forceDebugLog("currency code: "+ CURRENCY_CODE +" purchase: " + rec.getSku() + " price: " + mPricing.get(rec.getSku()));

						receipt = rec;
						if(mPricing.get(rec.getSku()) != null)
						{
							try
							{
								NumberFormat n = NumberFormat.getCurrencyInstance();
								price = n.parse(mPricing.get(rec.getSku())).floatValue();
							} catch (ParseException e)
							{
								XRLog.e("An error occurred while parsing price on PurchaseUpdatesAsynchTask");
								e.printStackTrace();
							}
						}

                        SendReceipt sendReceipt;

						switch (rec.getProductType()) {
							case ENTITLED:


								// Entitlements are sent without a cancel date, while subscriptions
								// below keep theirs.
								amazonReceipt = new AmazonReceipt2(receipt.getProductType(),
										receipt.getSku(),
										receipt.getPurchaseDate(),
										null,
										receipt.getReceiptId(),
										getAmazonCurrentUserId());

								sendReceipt = new SendReceipt(amazonReceipt.toJson(),
										Values.ReceiptType.ISSUE.getValue(),
										null,
										price,
										CURRENCY_CODE,
										null);

								List<SendReceipt> issueReceipts = new ArrayList<SendReceipt>();
								issueReceipts.add(sendReceipt);
								// Issue receipts use restoreTransactions, while subscriptions use
								// executeRestoreTransactionsAsync.
								mReceiptManager.restoreTransactions("amazon", issueReceipts);
								break;
							case SUBSCRIPTION:
								amazonReceipt = new AmazonReceipt2(receipt.getProductType(),
										receipt.getSku(),
										receipt.getPurchaseDate(),
										receipt.getCancelDate(),
										receipt.getReceiptId(),
										getAmazonCurrentUserId());

								sendReceipt = new SendReceipt(amazonReceipt.toJson(),
										Values.ReceiptType.SUBSCRIPTION.getValue(),
										null,
										price,
										CURRENCY_CODE,
										null);

								List<SendReceipt> subscriptionReceipts = new ArrayList<SendReceipt>();
								subscriptionReceipts.add(sendReceipt);
								mReceiptManager.executeRestoreTransactionsAsync("amazon", subscriptionReceipts);
								break;
						}
					}

					// Asks for the next page with reset false; the restore callback waits until a
					// page reports no more data.
					isMore = receivedResponse.hasMore();
					if (isMore) {
						PurchasingService.getPurchaseUpdates(false);
					}

					response = true;
					break;
				case FAILED:
					break;
				default:
					break;
			}

			return response;
		}

		@Override
		protected void onPostExecute(Boolean response) {
			super.onPostExecute(response);
			// The callback fires after the last page or a failed response, and is cleared so it
			// runs once.
			if (!response || false == isMore) {
				if (onRestoreTransactionCompleteCallback != null) {
					onRestoreTransactionCompleteCallback.onRestoreTransactionComplete();
				}
				onRestoreTransactionCompleteCallback = null;
			}
		}
	}

	/**
	 * This class extends AsyncTask to handle the response received from
	 * ItemData basic service
	 *
	 */
	private class ItemDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Boolean>
	{

		/**
		 * Only a SUCCESSFUL reply changes prices; any other status leaves the map as it was.
		 */
		@Override
		protected Boolean doInBackground(ProductDataResponse... params)
		{
			XRLog.d("ItemDataAsyncTask - doInBackground");
			boolean response = false;
			ProductDataResponse receivedResponse = params[0];
			switch(receivedResponse.getRequestStatus())
			{
				case SUCCESSFUL:
					Map<String,Product> items = receivedResponse.getProductData();
					// Locks the map because several product-data replies can be handled at once on
					// the thread pool.
					synchronized (mPricing) {
						for (String key : items.keySet()) {
							Product i = items.get(key);

							// Keyed by the product's own SKU; a repeated SKU overwrites the older
							// price.
							mPricing.put(i.getSku(), i.getPrice());

							forceDebugLog(String.format("Item (%s): %s\n Type: %s\n SKU: %s\n Price: %s\n " +
											"Description: %s\n",
									key,
									i.getTitle(),
									i.getProductType(),
									i.getSku(),
									i.getPrice(),
									i.getDescription()));
						}
					}
					response = true;
					break;
				default:
					break;
			}

			return response;
		}

		/**
		 * Runs on the UI thread whatever the request status, so the cache file is rewritten and
		 * the broadcast sent even when no price changed.
		 */
		@Override
		protected void onPostExecute(Boolean response) {
			super.onPostExecute(response);

			XRLog.d("sending ItemDataSuccessEvent | pricing" + String.valueOf(mPricing));

			// Saves the whole map, including entries loaded from the earlier cache.
			savePricing();

			PricingUpdatedReceiver.sendBroadcast();
		}
	}

	/**
	 * Returns the Amazon's userId of the currently logged in user
	 *
	 * @return current user Id
	 */
	public String getAmazonCurrentUserId()
	{
		return amazonCurrentUserId;
	}

	/**
	 * Also called from purchase responses when the SDK reports a different account.
	 */
	public void setAmazonCurrentUserId(String amazonCurrentUserId) {
		this.amazonCurrentUserId = amazonCurrentUserId;
	}

	/**
	 * Used by writeAmazonSDKTesterJson when sandbox mode is on but the tester app is missing; the
	 * handler in onSdkAvailable reports a failed startup.
	 */
	public interface OnSandboxNotWorkingListener {
		public void handle();
	}
}
