/*
 * Shared base for receipt handling against a web service. Subclasses implement the network
 * operations and their response handlers, while this class persists pending receipts and wraps
 * each operation in an AsyncTask. Pending receipts are kept as JSON strings in a private
 * SharedPreferences file keyed by SKU, so they survive restarts. haveStoredSendReceiptData tells
 * whether any remain. Each executeXAsync method builds its task from the matching getXAsyncTask
 * method and runs it on the thread pool executor, so the abstract operations run off the main
 * thread. The getters return mActiveSubs and mExternalCatalog as they stand, since this class
 * never fills them.
 */
package com.selsaria.viewerplus.core.purchase.receipts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ExternalCatalog;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;

public abstract class BaseReceiptManager
{
    /**
     * Name of the preferences file for pending receipts; every persistence method below opens this
     * same file.
     */
    private static final String PERSISTED_PM_DATA = "send_receipts_data";

    /**
     * In milliseconds: 20 s to connect and 60 s for socket reads. Offered to subclasses, not read
     * in this class.
     */
    protected static final int DEFAULT_CONNECTION_TIMEOUT = 20 * 1000;
    protected static final int DEFAULT_SOCKET_TIMEOUT = 60 * 1000;

    protected Context mContext;
    protected ExternalCatalog mExternalCatalog;
    /**
     * Starts as an empty list, so getCachedActiveSubs returns an empty list rather than null
     * before anything fills it.
     */
    protected List<ActiveSubscription> mActiveSubs = new ArrayList<ActiveSubscription>();

	public BaseReceiptManager(Context context)
    {
		mContext = context;
    }

    public abstract void sendReceipts(final String purchasedSku, final String store, final List<SendReceipt> sendReceiptList);
	public abstract void restoreTransactions(String store, List<SendReceipt> sendReceiptList);
    public abstract void getActiveSubscriptions(String store);
	public abstract void getAuthorizations(String store);
	public abstract void getExternalCatalog(String store);
	public abstract void tryToSendPendingSendReceipts(String store);

    /*****************************************************************/
    /** Receipt Persistence **/
    /*****************************************************************/

	public void storeSendReceiptData(String sku, SendReceipt sendReceiptData)
    {
        XRLog.d("storeSendReceiptData(%s)", sku);
		// Opened through the application instance rather than mContext, so every manager shares
		// one file whatever context it was built with.
		SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(PERSISTED_PM_DATA, Context.MODE_PRIVATE);
		// Check if already persisted
		if (prefs.getAll().containsKey(sku)) {
            XRLog.w("Sku " + sku + " SendReceiptData already persisted");
			// The first stored receipt for a SKU wins. A later one is dropped, not merged, so
			// replacing it needs removeSendReceiptData first.
			return;
        }
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(sku, sendReceiptData.toJson());
		// commit writes synchronously before returning, unlike apply; its success flag is ignored.
		editor.commit();
	}

	public SendReceipt getSendReceiptData(String sku)
    {
        XRLog.d("storeSendReceiptData(%s)", sku);
		SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(PERSISTED_PM_DATA, Context.MODE_PRIVATE);
		// An unknown SKU yields a null string, which is passed to fromJson unchanged.
		String sendReceiptDataStr = prefs.getString(sku, null);

		return SendReceipt.fromJson(sendReceiptDataStr);
	}

	public boolean haveStoredSendReceiptData()
    {
        SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(PERSISTED_PM_DATA, Context.MODE_PRIVATE);
        // Any stored key counts, whatever its value.
        XRLog.d("haveStoredSendReceiptData(%s)", prefs.getAll().keySet().size() > 0);
        return (prefs.getAll().keySet().size() > 0);
	}

	public void removeSendReceiptData(String sku)
    {
        XRLog.d("removeSendReceiptData(%s)", sku);
		SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(PERSISTED_PM_DATA, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Removing a SKU that is not stored leaves the file unchanged.
		editor.remove(sku);
		editor.commit();
	}

    public SharedPreferences getPreferences()
    {
        // Same file the persistence methods use, so callers reading or editing it see and change
        // the pending receipts directly.
        return VPApplication.getInstance().getSharedPreferences(PERSISTED_PM_DATA, Context.MODE_PRIVATE);
    }

    /*****************************************************************/
    /** API Abstractions for WS **/
    /*****************************************************************/

	public void executeSendReceiptsAsync(final String purchasedSku, final String store, final List<SendReceipt> sendReceiptList)
	{
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        getSendReceiptsAsyncTask(purchasedSku, store, sendReceiptList)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returned unstarted so callers can choose how to run it; an AsyncTask instance can be
	 * executed only once.
	 */
	public AsyncTask<Void, Void, Void> getSendReceiptsAsyncTask(final String purchasedSku,
                                                                final String store,
                                                                final List<SendReceipt> sendReceiptList)
    {
	    // onPostExecute does nothing, so any outcome has to be handled inside sendReceipts on the
	    // background thread. The other four task factories below follow the same pattern.
	    return new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
                sendReceipts(purchasedSku, store, sendReceiptList);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) { }
		};
    }

	public void executeRestoreTransactionsAsync(final String store, final List<SendReceipt> sendReceiptList)
	{
        getRestoreTransactionsAsyncTask(store, sendReceiptList)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    public AsyncTask<Void, Void, Void> getRestoreTransactionsAsyncTask(final String store,
                                                                       final List<SendReceipt> sendReceiptList)
    {
        return new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                restoreTransactions(store, sendReceiptList);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) { }
        };
    }

	public void executeGetAuthorizationsAsync(final String store)
	{
        getGetAuthorizationsAsyncTask(store)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public AsyncTask<Void, Void, Void> getGetAuthorizationsAsyncTask(final String store)
	{
        return new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                getAuthorizations(store);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) { }
        };
	}

    public void executeGetActiveSubscriptionsAsync(final String store)
    {
        getGetActiveSubscriptionsAsyncTask(store)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public AsyncTask<Void, Void, Void> getGetActiveSubscriptionsAsyncTask(final String store)
    {
        return new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                getActiveSubscriptions(store);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) { }
        };
    }

    public void executeGetExternalCatalogAsync(final String store)
    {
        getGetExternalCatalogAsyncTask(store)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public AsyncTask<Void, Void, Void> getGetExternalCatalogAsyncTask(final String store)
    {
        return new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                getExternalCatalog(store);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) { }
        };
    }

    /**
     * Hooks that receive the raw response and its body text for each web service operation. The
     * send-receipt hook also gets the SKU that was purchased.
     */
    protected abstract void onSendReceiptServerResponse(String purchasedSku, HttpResponse response, String receiptResponse);


    protected abstract void onRestoreTransactionServerResponse(HttpResponse response, String receiptResponse);

    protected abstract void onGetAuthorizationServerResponse(HttpResponse response, String receiptResponse);

    protected abstract void onGetActiveSubscriptionsServerResponse(HttpResponse response, String receiptResponse);

    protected abstract void onGetExternalCatalogServerResponse(HttpResponse response, String receiptResponse);

    /**
     * Returns the field itself, not a copy, so changes by the caller affect the cached list.
     */
    public List<ActiveSubscription> getCachedActiveSubs()
    {
        return mActiveSubs;
    }

    /**
     * Null until a subclass sets mExternalCatalog.
     */
    public ExternalCatalog getExternalCatalog()
    {
        return mExternalCatalog;
    }
}
