/*
 * Downloads the catalog in the background and rebuilds the in-memory catalog from it. It then
 * fetches subscriptions and authorizations and, for a logged-in user, saves the set of skus that
 * user may read. fetchCatalog must finish before isPurchased and requestDescriptor are used, since
 * both read mCatalog, which fetchCatalog assigns. Issue descriptors are downloaded one at a time
 * through a priority queue keyed by issue id; each finished task starts the next. Purchase checks
 * combine a publisher-supplied map with the catalog's stored authorizations.
 */
package com.selsaria.viewerplus.core.data.catalog;

import android.content.Context;
import android.os.AsyncTask;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.files.FileManager;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.IssueDescriptorDownloadedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CatalogManager implements ICatalogManager{

	protected Context mContext;
	protected ICatalogNew mCatalog;
	/**
	 * Keyed by sku; replaced as a whole by populatePublisherPurchases and checked before catalog
	 * authorizations in isPurchased.
	 */
	protected Map<String, Object> publisherPurchases = new HashMap<String, Object>();
	protected List<ActiveSubscription> activeSubs = new ArrayList<ActiveSubscription>();
	/**
	 * Becomes true only in onPostExecute, after the new catalog has been initialised.
	 */
	protected boolean mFetched = false;
	protected IFileManager mFileManager;
	protected VPConfiguration mConf;
	protected String currentAppId;
	protected String currentPlatform;

	public CatalogManager(Context ctx){
		mContext = ctx;
		mConf = VPApplication.getInstance().getVPConfiguration();
		mFileManager = VPApplication.getInstance().getFileManager();
		// Read once here, so a later configuration fetch does not change the app id or platform
		// this manager uses.
		currentAppId = mConf.getAppId();
		currentPlatform = mConf.getCatalogPlatform();
	}

	@Override
	public void fetchCatalog(final CatalogFetchCompleteListener listener){
		AsyncTask<Void, Integer, ICatalogNew> task = new AsyncTask<Void, Integer, ICatalogNew>(){
			// Carries the catalog download result from doInBackground to onPostExecute, where it
			// is passed to the listener.
			DownloadResult result = null;

			@Override
			protected ICatalogNew doInBackground(Void... params) {
				XRLog.i("STARTING catalog fetch");
				// Only the cancellation check does work: it lets the catalog download stop when
				// this task is cancelled.
				OnProgressUpdateCallback progressCallback = new OnProgressUpdateCallback() {

					@Override
					public void onProgressUpdate(int percentage, long bytesDownloaded) {
					}

					@Override
					public boolean isCancelledCallback() {
						return isCancelled();
					}

					@Override
					public void onDownloadFinish(DownloadResult result, boolean gzipDownloaded, File file) {
					}

					@Override
					public void onBeforeDownloadStart(long contentLength, int statusCode, HashMap<String, String> headers) {
					}
				};

				// The outcome is only logged; nothing later in this method depends on it.
				VPApplication.getInstance().getVPConfiguration().fetchConfiguration(new VPConfiguration.OnFetchConfigurationListener() {
					@Override
					public void onFetchComplete() {
						XRLog.i("fetchConfiguration SUCCESS");
					}

					@Override
					public void onFetchFail() {
						XRLog.e("fetchConfiguration FAIL");
					}
				});



				DownloadRunnable runnable = VPApplication.getInstance().getWebservice().downloadCatalog(currentAppId, progressCallback);
				// run() executes the download on this background thread, so the result read next
				// is final.
				runnable.run();

				result = runnable.getResult();

				XRLog.i("Catalog download result: " + result);

				XRLog.i("STARTING getExternalCatalog");

				IPurchaseManager manager = VPApplication.getInstance().getPurchaseManager();
				BaseReceiptManager receiptManager = VPApplication.getInstance().getReceiptManager();


				receiptManager.getExternalCatalog(manager.getStore().getWSStoreString());
				// A new catalog is built whether or not the download succeeded; subclasses can
				// supply their own through onCreateCatalog.
				mCatalog = onCreateCatalog();
				// File migration runs only after a successful catalog download.
				if (result.equals(DownloadResult.SUCCESS))
					migrateFiles();

				XRLog.i("STARTING getActiveSubscriptions");

				receiptManager.getActiveSubscriptions(manager.getStore().getWSStoreString());
				activeSubs = receiptManager.getCachedActiveSubs();



				receiptManager.getAuthorizations(manager.getStore().getWSStoreString());
				// For a logged-in user, readable skus are gathered from three sources: purchased
				// issue codes, the unlock-all flag and the authorization map.
				if(VPApplication.getInstance().getUserManager().isUserLoggedIn()){
                    List<String> codesList = VPApplication.getInstance().getUserManager().getCustomerPurchasedItems();
                    List<String> issueSkus = new ArrayList<String>();

                    // Authorized skus from issue codes listed in fetched map
                    XRLog.d("CustomerPurchases: "+codesList);
					String userId = VPApplication.getInstance().getUserManager().getUser().getId();

                    // Purchase codes with no matching issue in the catalog are skipped.
                    for(String purchase : codesList){
						ICatalogItem item = mCatalog.getIssueWithIssueCode(currentAppId, purchase);
						if(item != null){
							issueSkus.add(item.getSku());
						}
                    }
					// With unlock-all set, every issue's sku is added once, skipping those already
					// listed.
					if(VPApplication.getInstance().getUserManager().getUser().getUnlockAllIssues()){
						XRLog.d("Authorized all issues :"+currentAppId+", issues:"+mCatalog.getAllIssues(currentAppId));
						for(ICatalogItem item : mCatalog.getAllIssues(currentAppId)){
							XRLog.d("Authorized Sku:"+item.getSku());
							if (!issueSkus.contains(item.getSku())) {
								XRLog.d("add Authorized Sku:" + item.getSku());
								issueSkus.add(item.getSku());
							}
						}
					}

					// Authorized skus from fetched autorization map
					Map<String, String> skusToIdAuth = getCatalog().getAllAuthorizations();
					Iterator<String> i = skusToIdAuth.keySet().iterator();

					while(i.hasNext()){
						String sku = i.next();
						String auth = skusToIdAuth.get(sku);
						// A sku counts when its authorization value equals the user id; for
						// example, an entry mapping a sku to the user's id adds that sku.
						if(auth.equals(userId)){
							issueSkus.add(sku);
						}
					}

                    XRLog.d("Authorized Skus: "+issueSkus);
                    ReceiptResponse response = new ReceiptResponse(false, null, issueSkus);

                    // Saving authorizations
					Map<String, ReceiptResponse> externalAuthorizations = new HashMap<String, ReceiptResponse>();
                    // The whole list is stored under the current user's id.
                    externalAuthorizations.put(userId, response);

                    XRLog.d("Saving external auths");
					getCatalog().savePurchaseAuthorizations(externalAuthorizations);
				}

				XRLog.d("Returning "+mCatalog);
				return mCatalog;
			}

			@Override
			protected void onPostExecute(final ICatalogNew catalog) {
				super.onPostExecute(catalog);
				XRLog.i("CatalogManager fetch complete " + mCatalog);
				((CatalogNew)mCatalog).init();
				mFetched = true;

				// The listener is optional and is called even when the download failed, with that
				// result passed along.
				if(listener != null){
					listener.onFetchComplete(mCatalog, result);
				}
			}
		};

		// The shared thread pool lets this fetch run alongside other AsyncTasks instead of waiting
		// in the default serial queue.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean isCatalogFetched(){
		return mFetched;
	}
	
	@Override
	public ICatalogNew getCatalog(){
		return mCatalog;
	}

	@Override
	public String getCurrentAppId() {
		return currentAppId;
	}
	
	@Override
	public boolean isPurchased(String sku){
		
		if(publisherPurchases.containsKey(sku))
			return true;
		
		// Reached only when no publisher purchase exists, and needs mCatalog to be set by a
		// finished fetch.
		return mCatalog.getAuthorizationId(sku) != null;
	}
	
	@Override
	public Object getPublisherPurchaseData(String sku){
		return publisherPurchases.get(sku);
	}
	
	@Override
	public void populatePublisherPurchases(Map<String, Object> map){
		// A null map becomes an empty one, so isPurchased can always call containsKey.
		publisherPurchases = map == null ? new HashMap<String, Object>() : map; 
	}
	
	/**
	 * Subclasses may override this, but must return a CatalogNew because onPostExecute casts to
	 * it.
	 */
	protected ICatalogNew onCreateCatalog(){
		XRLog.d("onCreateCatalog for appId: "+currentAppId);
		return new CatalogNew(mContext, currentAppId);
	}

	private void migrateFiles(){

		// Migration is on unless the configuration sets this key to false.
		if(!mConf.getBooleanForKey("filemanager.enableMigrationTask", true))
			return;


		// Only the concrete FileManager supports update checks; other implementations skip
		// migration.
		if(mFileManager instanceof FileManager){
			FileManager fileManager = (FileManager) mFileManager;

			if(fileManager.checkForUpdates()){
				fileManager.update(mContext, new FileManager.OnFinishUpdateListener() {
					@Override
					public void onFinish() {
					}
				});
			}
		}

	}

	/**
	 * A single worker thread, so at most one descriptor download runs at a time.
	 */
	private static final Executor DESCRIPTORS_DOWNLOAD_EXECUTOR = Executors.newFixedThreadPool(1);
	
	private IssueDescriptorDownloadQueue descriptorsQueue = new IssueDescriptorDownloadQueue();
	private List<Long> runningDownloadDescriptorTasks = new ArrayList<Long>();


	/**
	 * Priority starts at 0 and rises each time the same issue is requested again while still
	 * queued.
	 */
	private class IssueDescriptorDownloadTask extends AsyncTask<Void, Void, DownloadResult>{

		private ICatalogItem item;
		private ICatalogNew catalog;
		private int prio = 0;

		public IssueDescriptorDownloadTask(ICatalogItem item, ICatalogNew catalog){
			this.item = item;
			this.catalog = catalog;
		}

		@Override
		protected DownloadResult doInBackground(Void... params) {
			return downloadIssueDescriptorSynch(item, catalog);
		}

		@Override
		protected void onPostExecute(DownloadResult result) {
			// Listeners are told by broadcast only on success, with the issue id.
			if(result.equals(DownloadResult.SUCCESS)){
				IssueDescriptorDownloadedReceiver.sendBroadcast(mContext, item.getId());
			}
			// Removes this issue from the running list, then starts the highest-priority queued
			// task, so the queue drains one task after another.
			runningDownloadDescriptorTasks.remove(item.getId());
			if(descriptorsQueue.peek() != null){
				IssueDescriptorDownloadTask nextDownloadTask = descriptorsQueue.poll();
				nextDownloadTask.executeOnExecutor(DESCRIPTORS_DOWNLOAD_EXECUTOR);
				runningDownloadDescriptorTasks.add(nextDownloadTask.item.getId());
			}
		}

		public void incrementPrio(){
			prio++;
		}

		public int getPrio(){
			return prio;
		}

	}

	@Override
	public void requestDescriptor(ICatalogItem issue){
		downloadIssueDescriptorAsynch(issue, mCatalog);
	}

	private void downloadIssueDescriptorAsynch(ICatalogItem issue, ICatalogNew catalog){
		XRLog.i("downloadIssueDescriptorAsynch - Issue " + issue);
		// A download is queued when the issue's latest export is newer than the saved date, or its
		// descriptor database file is missing. For example, export date Tuesday against saved date
		// Monday queues it; equal dates with the file present do not.
		if(issue != null && (issue.getLatestExport().after(catalog.getSavedIssueDate(currentAppId, issue.getId())) || !mFileManager.getIssueDescriptorDatabase(issue.getId()).exists())){
			XRLog.i("downloadIssueDescriptorAsynch - " + issue.getIssueCode());
			IssueDescriptorDownloadTask task = new IssueDescriptorDownloadTask(issue, catalog);
			descriptorsQueue.add(task);
			// A task starts here only when nothing is running; otherwise the running task's
			// onPostExecute starts the next one.
			if(runningDownloadDescriptorTasks.size() == 0){
				if(descriptorsQueue.peek() != null){
					runningDownloadDescriptorTasks.add(issue.getId());
					descriptorsQueue.poll().executeOnExecutor(DESCRIPTORS_DOWNLOAD_EXECUTOR);
				}
			}
		}else{
			XRLog.d("downloadIssueDescriptorAsynch - descriptor "+(issue != null ? issue.getIssueCode() : null)+" already downloaded and updated");
		}
	}

	/**
	 * download issueDescriptor synchronously and save latestExport date, ONLY on completion of download
	 */
	private DownloadResult downloadIssueDescriptorSynch(final ICatalogItem issue, final ICatalogNew catalog){
		XRLog.d("downloadIssueDescriptorSynch - downloading issueDescriptor for issue "+issue.getIssueCode());

		DownloadRunnable runnable = VPApplication.getInstance().getWebservice().downloadIssueDescriptor(issue, new OnProgressUpdateCallback() {

			@Override
			public void onProgressUpdate(int percentage, long bytesDownloaded) {
				//DON'T DO ANYTHING
			}

			@Override
			public boolean isCancelledCallback() {
				return false;
			}

			@Override
			public void onDownloadFinish(DownloadResult result, boolean gzipDownloaded, File file) {

				// The downloaded archive is unpacked into the issue's database directory.
				if(result.equals(DownloadResult.SUCCESS)){
					mFileManager.unzip(file, mFileManager.getIssueDatabasesDir(issue.getId()), true);

				}else{
					// A failed download's file is deleted so it is not left in place.
					if(file.exists())
						file.delete();
				}
			}

			@Override
			public void onBeforeDownloadStart(long contentLength, int statusCode, HashMap<String, String> headers) {
				//DON'T DO ANYTHING

			}
		}, null);

		runnable.run();

		DownloadResult result = runnable.getResult();

		// The date is saved only on success, so a failed issue still passes the check in
		// downloadIssueDescriptorAsynch and is downloaded again on the next request.
		if(result.equals(DownloadResult.SUCCESS)){
			catalog.saveNewIssueDate(currentAppId, issue.getId(), issue.getLatestExport());
		}

		return result;
	}

	/**
	 * Holds at most one task per issue id, and hands out tasks by highest priority, not arrival
	 * order.
	 */
	private class IssueDescriptorDownloadQueue implements Queue<IssueDescriptorDownloadTask>{
		
		Map<Long, IssueDescriptorDownloadTask> queue = new HashMap<Long, CatalogManager.IssueDescriptorDownloadTask>();

		@Override
		public boolean addAll(Collection<? extends IssueDescriptorDownloadTask> collection){
			return false;
		}

		@Override
		public void clear(){
			synchronized (this) {
				queue.clear();				
			}			
		}

		@Override
		public boolean contains(Object object) {
			synchronized (this) {
				return queue.containsKey(object);				
			}			
		}

		@Override
		public boolean containsAll(Collection<?> collection) {
			return false;
		}

		@Override
		public boolean isEmpty() {
			synchronized (this) {
				return queue.isEmpty();
			}			
		}

		@Override
		public Iterator<IssueDescriptorDownloadTask> iterator() {
			return queue.values().iterator();
		}

		@Override
		public boolean remove(Object object) {
			return false;
		}

		@Override
		public boolean removeAll(Collection<?> collection) {
			return false;
		}

		@Override
		public boolean retainAll(Collection<?> collection) {
			return false;
		}

		@Override
		public int size() {
			synchronized (this) {
				return queue.size();
			}
		}

		@Override
		public Object[] toArray() {
			return null;
		}

		@Override
		public <T> T[] toArray(T[] array) {
			return null;
		}

		@Override
		public boolean add(IssueDescriptorDownloadTask object) {
			synchronized (this) {
				// A repeat request for a queued issue bumps the existing task's priority instead
				// of queuing a second task.
				if(queue.containsKey(object.item.getId())){
					queue.get(object.item.getId()).incrementPrio();
				}
				else{
					queue.put(object.item.getId(), object);
				}
			}
			return true;
		}

		@Override
		public IssueDescriptorDownloadTask element() {
			
			return null;
		}

		@Override
		public boolean offer(IssueDescriptorDownloadTask object) {
			return false;
		}

		@Override
		public IssueDescriptorDownloadTask peek() {
			synchronized (this) {
				return getTaskWithMaxPrio();
			}
		}

		@Override
		public IssueDescriptorDownloadTask poll() {
			synchronized (this) {
				return removeTaskWithMaxPrio();
			}
		}

		@Override
		public IssueDescriptorDownloadTask remove() {
			synchronized (this) {
				return removeTaskWithMaxPrio();
			}
		}
		
		/**
		 * Scans every task for the highest priority. Starting at -1 lets a priority-0 task win,
		 * and the strict comparison makes ties go to the first task in HashMap order, not
		 * insertion order. For example, with A at 0 and B at 2, B is returned.
		 */
		private IssueDescriptorDownloadTask getTaskWithMaxPrio(){
			int maxPrio = -1;
			Long idTaskToReturn = null;
			for(IssueDescriptorDownloadTask currentTask : queue.values()){
				if(currentTask.getPrio() > maxPrio){
					idTaskToReturn = currentTask.item.getId();
					maxPrio = currentTask.getPrio();
				}
			}
			if(idTaskToReturn != null){
				XRLog.i("IssueDescriptorDownloadQueue - Peeking issueDownloadTask " + idTaskToReturn);
				return queue.get(idTaskToReturn);
			}
			else{
				return null;
			}
		}

		/**
		 * Uses the same selection as getTaskWithMaxPrio, but removes the chosen task from the map.
		 */
		private IssueDescriptorDownloadTask removeTaskWithMaxPrio(){
			int maxPrio = -1;
			Long idTaskToReturn = null;
			for(IssueDescriptorDownloadTask currentTask : queue.values()){
				if(currentTask.getPrio() > maxPrio){
					idTaskToReturn = currentTask.item.getId();
					maxPrio = currentTask.getPrio();
				}
			}
			if(idTaskToReturn != null){
				XRLog.i("IssueDescriptorDownloadQueue - Polling issueDownloadTask " + idTaskToReturn);
				return queue.remove(idTaskToReturn);
			}
			else{
				return null;
			}
		}

	}
	

}
