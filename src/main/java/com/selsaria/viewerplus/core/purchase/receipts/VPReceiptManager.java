/*
 * Sends store purchase receipts to the app's purchase server and fetches authorizations, active
 * subscriptions and an external catalog from it, using blocking Apache HttpClient calls. Each
 * request starts from the webservice's default parameters and adds the store and app name; a
 * logged-in user with a non-empty id also adds that id, and any logged-in user's session token
 * goes in a header. Each network method reads the body into a string and passes it, with the raw
 * response, to a matching on...ServerResponse callback. That callback parses it with Jackson and
 * writes the result into the catalog, into inherited fields or out as broadcasts. Active
 * subscriptions and the external catalog are also written to files in the app's cache directory,
 * and those files are read back when no body arrives.
 */
package com.selsaria.viewerplus.core.purchase.receipts;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.AmazonReceipt2;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ExternalCatalog;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.purchase.store.play.util.Base64;
import com.selsaria.viewerplus.core.purchase.store.play.util.Base64DecoderException;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The protected onInject hooks called by the fetch methods are empty here; an override sees each
 * request after the session header (and, for receipts, the body) is set, so it can add or replace
 * headers before execution.
 */
public class VPReceiptManager extends BaseReceiptManager{

	private static final String TAG = "VPReceiptManager";

	/**
	 * Read once from the application singleton in the constructor; supplies the catalog platform,
	 * app id and purchases base URL for every request built below.
	 */
	private VPConfiguration mConfiguration;

	/**
	 * VPApplication must already be initialised, because the configuration is taken from it here.
	 */
	public VPReceiptManager(Context context) {
		super(context);
		this.mConfiguration = VPApplication.getInstance().getVPConfiguration();
	}

	/**
	 * Logs through android.util.Log under TAG rather than XRLog; used for request URLs, request
	 * bodies and raw server replies.
	 */
	protected void forceInfoLog(String message) {
		Log.i(TAG,message);
	}

	protected void forceDebugLog(String message) {
		Log.d(TAG,message);
	}

	/**
	 * Resends every entry returned by getPreferences: each value is parsed as a SendReceipt JSON
	 * string and sent on its own in a one-element list, together with its preference key so the
	 * response handler can look it up and remove it.
	 */
	@Override
	public void tryToSendPendingSendReceipts(String store){
		SharedPreferences sp = getPreferences();
		Map<String,?> receipts = sp.getAll();
		for(String key:receipts.keySet()){
			// Values are read with getString, so every entry in these preferences is expected to
			// be a string.
			SendReceipt sr = SendReceipt.fromJson(sp.getString(key, null));
			List<SendReceipt> sendReceipts = new ArrayList<SendReceipt>();
			sendReceipts.add(sr);
			executeSendReceiptsAsync(key, store, sendReceipts);
		}
	}

	/**
	 * Posts the receipts as a JSON array with restore=false, then always calls
	 * onSendReceiptServerResponse for key. If the request failed, response and body are both null,
	 * which the handler treats as a failed send.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void sendReceipts(String key,String store, List<SendReceipt> sendReceipts){

		XRLog.d("sendReceipts");

		Map<String,String> defaultParams =  VPApplication.getInstance().getWebservice().getDefaultParams(mConfiguration.getCatalogPlatform());
		defaultParams.put("store",store);
		defaultParams.put("app_name", mConfiguration.getAppId());
		// store is compared with equals, so it must not be null; only "amazon" adds
		// store_version=2.
		if(store.equals("amazon")){
			defaultParams.put("store_version", "2");
		}
		defaultParams.put("restore", "false");
		AbstractVPUserManager u = VPApplication.getInstance().getUserManager();
		// The user id is sent only when the user is logged in and has a non-empty id, while the
		// session token header below needs only the logged-in state.
		if(u.isUserLoggedIn() && u.getUser().getId()!=null && !u.getUser().getId().equals("")){
			defaultParams.put(u.getParamUserIdKey(),u.getUser().getId());
		}
		
		// The route is built from the finished parameter map, so every parameter must be added
		// before this call.
		String route = VPApplication.getInstance().getWebservice().getSendReceiptsRoute(defaultParams);
		String url = mConfiguration.getPurchasesURL()+route;

		HttpResponse response = null;
		String data = null;
		ObjectMapper mapper = new ObjectMapper();

		try {
			// Jackson serialises the whole list, so the body is a JSON array even for the single
			// receipt sent from tryToSendPendingSendReceipts.
			data = mapper.writeValueAsString(sendReceipts);
			forceInfoLog("POST "+ url +"\n"+data);


			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParameters = httpClient.getParams();
			// Timeouts are in milliseconds: 20 s to connect, 60 s waiting for data on the socket.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);
			HttpPost httpPost = new HttpPost(url);

			if(u.isUserLoggedIn()){
				httpPost.setHeader(u.getParamSessionTokenKey(), u.getUserSessionToken());
			}

			httpPost.setEntity(new StringEntity(data,"UTF-8"));
			// Runs after the token header and body are set, so an override can add headers or
			// replace either before execution.
			onInjectSendReceiptsHttpRequest(httpPost);
			response = httpClient.execute(httpPost);
		} catch (IOException e) {
			e.printStackTrace();	
		}

		String responseData = null;
		try{
			if(response!=null){
				// The entity stream is read to the end into a single string before the handler
				// sees it.
				responseData = VPUtilities.inputStreamToString(response.getEntity().getContent());
			}
			onSendReceiptServerResponse(key, response, responseData);
		}catch(IllegalStateException e){
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public void restoreTransactions(String store, List<SendReceipt> sendReceipts){

		XRLog.d("restoreTransactions");

		Map<String,String> defaultParams =  VPApplication.getInstance().getWebservice().getDefaultParams(mConfiguration.getCatalogPlatform());
		defaultParams.put("store",store);
		defaultParams.put("app_name", mConfiguration.getAppId());
		if(store.equals("amazon")){
			defaultParams.put("store_version", "2");
		}
		defaultParams.put("restore", "true");
		AbstractVPUserManager u = VPApplication.getInstance().getUserManager();
		if(u.isUserLoggedIn() && u.getUser().getId()!=null && !u.getUser().getId().equals("")){
			defaultParams.put(u.getParamUserIdKey(),u.getUser().getId());
		}

		String route = VPApplication.getInstance().getWebservice().getSendReceiptsRoute(defaultParams);
		String url = mConfiguration.getPurchasesURL()+route;

		HttpResponse response = null;
		String data = null;
		ObjectMapper mapper = new ObjectMapper();

		try {
			data = mapper.writeValueAsString(sendReceipts);
			forceInfoLog("POST "+ url +"\n"+data);

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);
			HttpPost httpPost = new HttpPost(url);

			if(u.isUserLoggedIn()){
				httpPost.setHeader(u.getParamSessionTokenKey(), u.getUserSessionToken());
			}

			httpPost.setEntity(new StringEntity(data,"UTF-8"));

			response = httpClient.execute(httpPost);
		} catch (IOException e) {
			e.printStackTrace();	
		}

		String responseData = null;
		try{
			if(response!=null){
				responseData = VPUtilities.inputStreamToString(response.getEntity().getContent());
			}
			onRestoreTransactionServerResponse(response, responseData);
		}catch(IllegalStateException e){
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the server about every authorization id the catalog knows, sent together as one
	 * comma-separated receipts parameter, and passes the reply to
	 * onGetAuthorizationServerResponse.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void getAuthorizations(String store){

		Map<String,String> defaultParams =  VPApplication.getInstance().getWebservice().getDefaultParams(mConfiguration.getCatalogPlatform());
		defaultParams.put("store",store);
		defaultParams.put("app_name", mConfiguration.getAppId());
		AbstractVPUserManager u = VPApplication.getInstance().getUserManager();
		
		if(u.isUserLoggedIn() && u.getUser().getId()!=null && !u.getUser().getId().equals("")){
			XRLog.d("UserId: %s", u.getUser().getId());
			defaultParams.put(u.getParamUserIdKey(),u.getUser().getId());
		}

		List<String> receipts = VPApplication.getInstance().getCatalogManager().getCatalog().getAllAuthorizationsIds();
		StringBuilder rcptsStr = new StringBuilder();
		String[] rcpts = receipts.toArray(new String[receipts.size()]);
		// Puts a comma between neighbours and none at the end: ["a","b","c"] gives "a,b,c", a
		// single id gives itself, and an empty list gives "".
		for(int i = 0; i < rcpts.length; i++){
			rcptsStr.append(rcpts[i]);
			if(i<rcpts.length -1){
				rcptsStr.append(",");
			}
		}
		defaultParams.put("receipts", rcptsStr.toString());

		String route = VPApplication.getInstance().getWebservice().getGetAuthorizationsRoute(defaultParams);

		String url = mConfiguration.getPurchasesURL()+route;
		forceInfoLog("GET: "+url);

		HttpResponse response = null;

		try{
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);

			HttpGet httpGet = new HttpGet(url);

			if(u.isUserLoggedIn()){
				XRLog.d("getAuthorizations, user is logged, set header session_token");
				httpGet.setHeader(u.getParamSessionTokenKey(), u.getUserSessionToken());
			}

			// Runs after the session header is set, just before the GET is executed.
			onInjectGetAuthorizationHttpRequest(httpGet);

			response = httpClient.execute(httpGet);

		}catch (IOException e) {
			e.printStackTrace();	
		}

		String responseData = null;
		try{
			if(response!=null){
				responseData = VPUtilities.inputStreamToString(response.getEntity().getContent());
			}
			onGetAuthorizationServerResponse(response, responseData);
		}catch(IllegalStateException e){
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches active subscriptions for the same comma-joined authorization ids. A received body is
	 * written to the "activeSubscriptions" cache file; when no body arrives, the last cached copy
	 * is used instead.
	 */
	@Override
	public void getActiveSubscriptions(String store){

		XRLog.d("getActiveSubscriptions");
		Map<String,String> defaultParams =  VPApplication.getInstance().getWebservice().getDefaultParams(mConfiguration.getCatalogPlatform());
		defaultParams.put("store",store);
		defaultParams.put("app_name", mConfiguration.getAppId());
		AbstractVPUserManager u = VPApplication.getInstance().getUserManager();

		if(u.isUserLoggedIn() && u.getUser().getId()!=null && !u.getUser().getId().equals("")){
			defaultParams.put(u.getParamUserIdKey(),u.getUser().getId());
		}

		List<String> receipts = VPApplication.getInstance().getCatalogManager().getCatalog().getAllAuthorizationsIds();
		StringBuilder rcptsStr = new StringBuilder();
		String[] rcpts = receipts.toArray(new String[receipts.size()]);
		for(int i = 0; i < rcpts.length; i++){
			rcptsStr.append(rcpts[i]);
			if(i<rcpts.length -1){
				rcptsStr.append(",");
			}
		}
		defaultParams.put("receipts", rcptsStr.toString());

		String route = VPApplication.getInstance().getWebservice().getActiveSubscriptions(defaultParams);

		String url = mConfiguration.getPurchasesURL()+route;
		forceInfoLog("GET "+url);

		HttpResponse response = null;
		DefaultHttpClient httpClient = null;
		File cacheDir = mContext.getCacheDir();
		File activeSubscriptionsCacheFile = new File(cacheDir, "activeSubscriptions");

		try{

			httpClient = new DefaultHttpClient();
			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);

			HttpGet httpGet = new HttpGet(url);

			if(u.isUserLoggedIn()){
				httpGet.setHeader(u.getParamSessionTokenKey(), u.getUserSessionToken());
			}

			// Override point for extra headers on the subscriptions GET, called after the session
			// header is set.
			onInjectGetActiveSubscriptionsHttpRequest(httpGet);

			response = httpClient.execute(httpGet);

		}catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();	
		} finally {
			// The connection manager is shut down on every path, whether execute succeeded or
			// threw.
			if(httpClient!=null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		String responseData = null;
		try{
			if(response!=null){
				responseData = VPUtilities.inputStreamToString(response.getEntity().getContent());
			}
			//check if receive from Network
			if(responseData==null){
				// A null body falls back to the cache file. If that file does not exist, the
				// FileNotFoundException is caught as an IOException, the handler gets null, and an
				// empty subscription list results.
				responseData = VPUtilities.inputStreamToString(new FileInputStream(activeSubscriptionsCacheFile));
			}else{
				//write response into file
				VPUtilities.writeStringToFile(responseData, activeSubscriptionsCacheFile, true);
			}
		}catch(IllegalStateException e){
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Sits outside both try blocks, so the handler runs on every path, including when both the
		// network and the cache fail.
		onGetActiveSubscriptionsServerResponse(response, responseData);
	}

	/**
	 * Same fetch-then-cache pattern as getActiveSubscriptions with the "externalCatalog" file, but
	 * the body is read inside the try, and failures are logged through XRLog instead of printed.
	 */
	@Override
	public void getExternalCatalog(String store) {

		XRLog.i("getExternalCatalog(%s)",store);
		Map<String,String> defaultParams =  VPApplication.getInstance().getWebservice().getDefaultParams(mConfiguration.getCatalogPlatform());
		defaultParams.put("store",store);
		defaultParams.put("app_name", mConfiguration.getAppId());

		AbstractVPUserManager u = VPApplication.getInstance().getUserManager();

		if(u.isUserLoggedIn() && u.getUser().getId()!=null && !u.getUser().getId().equals("")){
			defaultParams.put(u.getParamUserIdKey(),u.getUser().getId());
		}

		String route = VPApplication.getInstance().getWebservice().getExternalCatalogRoute(defaultParams);
		String url = mConfiguration.getPurchasesURL()+route;
		forceInfoLog("GET "+url);

		HttpResponse response = null;
        DefaultHttpClient httpClient = null;
        File cacheDir = mContext.getCacheDir();
        File externalCatalogCacheFile = new File(cacheDir, "externalCatalog");

		String responseData = null;

        try{
            httpClient = new DefaultHttpClient();
            HttpParams httpParameters = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
            HttpConnectionParams.setSoTimeout(httpParameters, 60000);

            HttpGet httpGet = new HttpGet(url);

            if(u.isUserLoggedIn()){
                httpGet.setHeader(u.getParamSessionTokenKey(), u.getUserSessionToken());
            }

            onInjectGetExternalCatalogHttpRequest(httpGet);

            response = httpClient.execute(httpGet);

            // read the body before the connection manager is shut down
            if(response!=null){
                responseData = VPUtilities.inputStreamToString(response.getEntity().getContent());
            }

		}catch (MalformedURLException e) {
			XRLog.e("MalformedURLException: "+e.getMessage());
		} catch (IOException e) {
			XRLog.e("IOException: "+e.getMessage());
		} catch (IllegalStateException e) {
			XRLog.e("IllegalStateException: "+e.getMessage());
		} finally {
			if(httpClient!=null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

        // With no network body the cached copy is read; if it is missing, the stack trace is
        // printed and the handler receives null.
        if(responseData==null){
            XRLog.i("Reading externalCatalogCache : "+externalCatalogCacheFile);
            try {
                responseData = VPUtilities.inputStreamToString(new FileInputStream(externalCatalogCacheFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }else{
            XRLog.i("writing externalCatalog to cache file: %s ",externalCatalogCacheFile);
            // Only a non-null body reaches the cache, so a failed request never overwrites the
            // last good copy.
            VPUtilities.writeStringToFile(responseData,externalCatalogCacheFile,true);
        }
		// A null data value here makes the handler set mExternalCatalog to null.
		onGetExternalCatalogServerResponse(response, responseData);
	}

	/**
	 * Parses data as a single ExternalCatalog object. The inherited mExternalCatalog is
	 * overwritten on every call, so null or unparseable data replaces any catalog loaded earlier
	 * with null.
	 */
	@Override
	protected void onGetExternalCatalogServerResponse(HttpResponse response,String data) {

		if(response!=null){
			forceInfoLog("onGetExternalCatalogServerResponse CODE: " + response.getStatusLine().getStatusCode());
		}
		forceInfoLog("onGetExternalCatalogServerResponse: " + data);

		ExternalCatalog externalCatalog = null;

		if(data != null ){
			ObjectMapper mapper = new ObjectMapper();
			try {
				externalCatalog = mapper.readValue(data,
						new TypeReference<ExternalCatalog>() {
				});
			} catch (JsonParseException e) {
				XRLog.e("JsonParseException: "+e.getMessage());
			} catch (JsonMappingException e) {
				XRLog.e("JsonMappingException: "+e.getMessage());
			} catch (IOException e) {
				XRLog.e("IOException: "+e.getMessage());
			}
		}

		mExternalCatalog = externalCatalog;
	}


	/**
	 * Parses a JSON object whose keys map to ReceiptResponse values and saves it as the catalog's
	 * purchase authorizations; with null or unparseable data an empty map is saved.
	 */
	@Override
	protected void onGetAuthorizationServerResponse(HttpResponse response,String data) {

		if(response!=null){
			forceInfoLog("onGetAuthorizationServerResponse CODE: " + response.getStatusLine().getStatusCode());
		}
		forceInfoLog("onGetAuthorizationServerResponse: " + data);

		Map<String,ReceiptResponse> mappedResponse = new HashMap<String, ReceiptResponse>();

		if(data != null ){
			ObjectMapper mapper = new ObjectMapper();
			try {
				mappedResponse = mapper.readValue(data,
						new TypeReference<Map<String,ReceiptResponse>>() {
				});
			} catch (JsonParseException e) {
				XRLog.e("JsonParseException: "+e.getMessage());
			} catch (JsonMappingException e) {
				XRLog.e("JsonMappingException: "+e.getMessage());
			} catch (IOException e) {
				XRLog.e("IOException: "+e.getMessage());
			}
		}

		// An entry under the literal string key "null" is dropped so it is never saved as an
		// authorization.
		if(mappedResponse.containsKey("null")){
			mappedResponse.remove("null");
		}

		XRLog.d("mappedResponse: "+mappedResponse);

		VPApplication.getInstance().getCatalogManager().getCatalog().savePurchaseAuthorizations(mappedResponse);
	}

	/**
	 * Expects a JSON array of ActiveSubscription. The inherited mActiveSubs is replaced by the
	 * parsed list, or by an empty list when data is null or does not parse.
	 */
	@Override
	protected void onGetActiveSubscriptionsServerResponse(HttpResponse response,String data) {
		forceInfoLog("onGetActiveSubscriptionsServerResponse: "+data);

		// Despite its m prefix this is a local variable; the field written at the end is
		// mActiveSubs.
		List<ActiveSubscription> mActiveSubscriptions = new ArrayList<ActiveSubscription>();

		if(data != null ){
			ObjectMapper mapper = new ObjectMapper();
			try {
				mActiveSubscriptions = mapper.readValue(data,
						new TypeReference<List<ActiveSubscription>>() {
				});
			} catch (JsonParseException e) {
				XRLog.e("JsonParseException: "+e.getMessage());
			} catch (JsonMappingException e) {
				XRLog.e("JsonMappingException: "+e.getMessage());
			} catch (IOException e) {
				XRLog.e("IOException: "+e.getMessage());
			}
		}

		XRLog.d("Active subs: "+mActiveSubscriptions);
		mActiveSubs = mActiveSubscriptions;
	}

	/**
	 * Saves the restored authorizations, then broadcasts ItemPurchasedReceiver once for every SKU
	 * of every entry, so a SKU listed under two receipts is broadcast twice. Unlike
	 * onSendReceiptServerResponse, an empty map is still saved and no failure broadcast is sent.
	 */
	@Override
	protected void onRestoreTransactionServerResponse(HttpResponse response,String data) {

		forceInfoLog("onRestoreTransactionServerResponse: " + data);

		Map<String,ReceiptResponse> mappedResponse = new HashMap<String, ReceiptResponse>();

		if(data != null ){
			ObjectMapper mapper = new ObjectMapper();
			try {
				mappedResponse = mapper.readValue(data,
						new TypeReference<Map<String,ReceiptResponse>>() {
				});
			} catch (JsonParseException e) {
				XRLog.e("JsonParseException: "+e.getMessage());
			} catch (JsonMappingException e) {
				XRLog.e("JsonMappingException: "+e.getMessage());
			} catch (IOException e) {
				XRLog.e("IOException: "+e.getMessage());
			}
		}

		if(mappedResponse != null){
			VPApplication.getInstance().getCatalogManager().getCatalog().savePurchaseAuthorizations(mappedResponse);

			Iterator<String> keysIterator = mappedResponse.keySet().iterator();
			while(keysIterator.hasNext()){
				String key = keysIterator.next();
				ReceiptResponse r = mappedResponse.get(key);
				for(String sku: r.getSkus()){
					ItemPurchasedReceiver.sendBroadcast(sku);
				}
			}
		}


	}

	/**
	 * Handles the answer for one pending receipt stored under key. A non-empty map counts as
	 * success: authorizations are saved, each SKU is broadcast, an Amazon purchase is reported
	 * fulfilled and removeSendReceiptData runs. Any other outcome, including the null data
	 * sendReceipts passes after a network error, broadcasts SinglePurchaseFailedReceiver with key
	 * and does not remove the stored receipt.
	 */
	@Override
	protected void onSendReceiptServerResponse(String key,HttpResponse response, String data) {
		forceInfoLog("onSendReceiptServerResponse: " + data);

		Map<String,ReceiptResponse> mappedResponse = new HashMap<String, ReceiptResponse>();

		if(data != null ){
			ObjectMapper mapper = new ObjectMapper();
			try {
				mappedResponse = mapper.readValue(data,
						new TypeReference<Map<String,ReceiptResponse>>() {
				});
			} catch (JsonParseException e) {
				XRLog.e("JsonParseException: "+e.getMessage());
			} catch (JsonMappingException e) {
				XRLog.e("JsonMappingException: "+e.getMessage());
			} catch (IOException e) {
				XRLog.e("IOException: "+e.getMessage());
			}
		}

		if(mappedResponse!= null && mappedResponse.keySet().size()>0){

			VPApplication.getInstance().getCatalogManager().getCatalog().savePurchaseAuthorizations(mappedResponse);

			Iterator<String> keysIterator = mappedResponse.keySet().iterator();
			while(keysIterator.hasNext()){
				String k = keysIterator.next();
				ReceiptResponse r = mappedResponse.get(k);
				for(String sku: r.getSkus()){
					ItemPurchasedReceiver.sendBroadcast(sku);
				}
			}

			// If no stored receipt is found under key, fulfilment and the subscription broadcast
			// are skipped, but removeSendReceiptData still runs.
			SendReceipt item = getSendReceiptData(key);
			if(item != null) {
                // On the Amazon store the stored receipt string is Base64 of AmazonReceipt2 JSON;
                // its receiptId is reported to PurchasingService as FULFILLED only after the
                // server has confirmed it. A decode error is printed and fulfilment is skipped,
                // yet the entry is still removed below.
                if (VPApplication.getInstance().getVPConfiguration().getStore().equals(VPConfiguration.Store.AMAZON)) {
                    XRLog.i("AmazonReceipt: "+item.getReceipt());
                    try {
                        String json = new String(Base64.decode(item.getReceipt()));
                        AmazonReceipt2 amazonReceipt2 = AmazonReceipt2.fromJson(json);
						PurchasingService.notifyFulfillment(amazonReceipt2.getReceiptId(), FulfillmentResult.FULFILLED);
                    } catch (Base64DecoderException e) {
                        e.printStackTrace();
                    }
                }

                // For a subscription receipt, the preference key itself is also broadcast as
                // purchased, in addition to the SKUs broadcast above.
                if(item.getType() == Values.ReceiptType.SUBSCRIPTION.getValue()){
                    ItemPurchasedReceiver.sendBroadcast(key);
                }
			}
            removeSendReceiptData(key);
		}else{
			XRLog.e("Failed sendReceipts");
			SinglePurchaseFailedReceiver.sendBroadcast(key);
		}
	}

	/**
	 * Empty by default; getAuthorizations calls it just before executing the GET.
	 */
	protected void onInjectGetAuthorizationHttpRequest(HttpGet httpGet) {
	}

	/**
	 * Empty by default; getExternalCatalog calls it after the session header is set.
	 */
	protected void onInjectGetExternalCatalogHttpRequest(HttpGet httpGet) {
        
    }

	/**
	 * Empty by default; sendReceipts calls it after the JSON body has been attached.
	 */
	protected void onInjectSendReceiptsHttpRequest(HttpPost httpPost) {

	}

	protected void onInjectRestoreTransactionsHttpRequest(HttpPost httpPost) {

	}

    /**
     * Empty by default; getActiveSubscriptions calls it just before executing the GET.
     */
    protected void onInjectGetActiveSubscriptionsHttpRequest(HttpGet httpGet) {
    }

}
