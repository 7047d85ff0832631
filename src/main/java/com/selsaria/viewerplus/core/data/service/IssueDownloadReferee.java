/*
 * Schedules issue downloads in two stages, a base download and a progressive one, each with its
 * own priority queue and its own map of running tasks. runIssueDownloadTask routes a request into
 * one queue by its preview flag and issue state, then fills any free running slots by polling the
 * queues and starting a RefereeDownloadTask on the shared executor. A running base task that
 * reports the issue readable moves into the progressive stage, and each finishing task frees its
 * slot and starts the next queued one. The same lazily created instance also shows the download
 * notifications and keeps per-issue download status overrides.
 */
package com.selsaria.viewerplus.core.data.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService.CanReadCheckCallback;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService.IssueRunnable;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadStatus;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Single shared referee: every queue and running map is an instance field, so callers must go
 * through getInstance to see the same scheduling state.
 */
public class IssueDownloadReferee {
	public static final int MAX_INQUEUE_TASKS = Integer.MAX_VALUE;
	/**
	 * Slot count the scheduling code fills each running map up to, counted separately for the base
	 * and the progressive map.
	 */
	public static final int MAX_RUNNING_TASKS = 1;
	/**
	 * Shared by every RefereeDownloadTask; two threads let one base and one progressive download
	 * run side by side.
	 */
	public static final Executor ISSUE_DOWNLOAD_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
	private static IssueDownloadReferee instance;
	private static boolean DISPLAY_DOWNLOAD_NOTIFICATION = true;

	/**
	 * Creates the instance on the first call; the constructor reads the notification service from
	 * VPApplication.staticContext, so that context must be set before.
	 */
	public static IssueDownloadReferee getInstance() {
		if (instance == null)
			instance = new IssueDownloadReferee();
		return instance;
	}

	// Download runs that are active (MAX_RUNNING_TASKS inside in the map).
	private Map<Long, RefereeDownloadTask> runningIssueBaseDownloads;
	/**
	 * Tasks in the progressive stage, keyed by issue id, filled from progressiveDownloadQueue or
	 * from a base task whose issue became readable.
	 */
	private Map<Long, RefereeDownloadTask> runningIssueProgressiveDownloads;
	// Tasks waiting to be executed.
	private IssueDownloadTaskQueue downloadQueue;
	/**
	 * Holds new progressive requests and also running tasks that were preempted, so a preempted
	 * task resumes when it is polled again.
	 */
	private IssueDownloadTaskQueue progressiveDownloadQueue;
	// Issue download status mappings.
	private Map<Long, IssueDownloadStatus> downloadStatusMapping;
	// Notification settings.
	private android.app.NotificationManager mNotifyManager;
	/**
	 * One builder reused for every issue's notification, so a content intent or auto-cancel set by
	 * one call stays on later builds.
	 */
	private NotificationCompat.Builder mBuilder;
	
	/**
	 * Read once from VPConfiguration at construction; later configuration changes are not seen by
	 * this instance.
	 */
	boolean isProgressiveDownloadEnabled = false;
	private IssueDownloadReferee() {
		mNotifyManager = (NotificationManager)VPApplication.staticContext.getSystemService(VPApplication.staticContext.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(VPApplication.staticContext);
		runningIssueBaseDownloads = new HashMap<Long, RefereeDownloadTask>();
		runningIssueProgressiveDownloads = new HashMap<Long, RefereeDownloadTask>();
		downloadQueue = new IssueDownloadTaskQueue();
		progressiveDownloadQueue = new IssueDownloadTaskQueue();
		downloadStatusMapping = new HashMap<>();
		isProgressiveDownloadEnabled = VPConfiguration.getInstance().isProgressiveDownloadEnabled();
	}

	public enum RefereeResponse {
		SUCCESS, ALREADY_RUNNING, FULL_QUEUE, CANCELED, REMOVED_FROM_QUEUE, ALREADY_CANCELED
	}

	/**
	 * Queue keyed by issue id, so adding a runnable whose id is already present replaces the
	 * earlier one, and order comes from getPriority rather than from insertion.
	 */
	private class IssueDownloadTaskQueue implements Queue<IssueRunnable> {
		Map<Long, IssueRunnable> data;

		public IssueDownloadTaskQueue() {
			super();
			data = new HashMap<>();
		}

		/**
		 * One line per entry as id-issueCode-state, in hash-map order.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (Long key : data.keySet()) {
				sb.append(key + "-" + data.get(key).getIssue().getIssueCode() + "-" + data.get(key).getIssueState() + "\n");
			}
			return sb.toString();
		}

		@Override
		public boolean add(IssueRunnable object) {
			return data.put(object.getIssueId(), object) != null ? true : false;
		}

		@Override
		public boolean addAll(Collection<? extends IssueRunnable> arg0) {
			for (IssueRunnable issueRunnable : arg0) {
				data.put(issueRunnable.getIssueId(), issueRunnable);
			}
			return true;
		}

		/**
		 * Compares each boxed key by value with the primitive id.
		 */
		public boolean containsKey(long issueId) {
			for (Long key : data.keySet()) {
				if(key.compareTo(issueId) == 0) return true;
			}
			return false;
		}
		
		@Override
		public boolean contains(Object object) {
			// Matches through the runnable's equals, not by issue id as containsKey does.
			return data.containsValue(object);
		}

		@Override
		public boolean containsAll(Collection<?> arg0) {
			for (Object object : arg0) {
				if(! data.containsValue(object)) return false;
			}
			return true;
		}

		@Override
		public Iterator<IssueRunnable> iterator() {
			return data.values().iterator();
		}

		@Override
		public Object[] toArray() {
			return data.values().toArray();
		}

		@Override
		public <T> T[] toArray(T[] arg0) {
			return data.values().toArray(arg0);
		}

		@Override
		public IssueRunnable element() {
			IssueRunnable head = null;
			// Picks the entry with the smallest priority value; on a tie the first one met in hash
			// order stays.
			for (Long key : data.keySet()) {
				if (head == null)
					head = data.get(key);
				else if (head.getPriority() > data.get(key).getPriority())
					head = data.get(key);
			}
			return head;
		}

		@Override
		public boolean offer(IssueRunnable object) {
			return false;
		}

		@Override
		public IssueRunnable peek() {
			IssueRunnable head = null;
			for (Long key : data.keySet()) {
				if (head == null)
					head = data.get(key);
				else if (head.getPriority() > data.get(key).getPriority())
					head = data.get(key);
			}
			return head;
		}

		@Override
		public IssueRunnable poll() {
			// Picks the entry with the largest priority value; the strict comparison below keeps
			// the first one met on a tie. Example: entries with priorities 3 and 4 yield the 4,
			// which is how a runnable raised to a running task's priority plus one gets ahead of
			// that task when both sit in the queue.
			int minPriority = Integer.MIN_VALUE;
			IssueRunnable selected = null;
			for (Long key : data.keySet()) {
				IssueRunnable current = data.get(key);
				if (selected == null) {
					selected = current;
					minPriority = current.getPriority();
				} else if(current.getPriority() > minPriority) {
					selected = current;
					minPriority = current.getPriority();
				}
			}
			if (selected != null) {
				data.remove(selected.getIssueId());
				// Clears both cancel flags so a runnable stopped earlier through cancelByReferee
				// or cancelByUser runs again once dequeued.
				selected.canceled = false;
				selected.canceledByReferee = false;
			}
			return selected;
		}

		@Override
		public IssueRunnable remove() {
			IssueRunnable head = null;
			for (Long key : data.keySet()) {
				if (head == null)
					head = data.get(key);
				else if (head.getPriority() > data.get(key).getPriority())
					head = data.get(key);
			}
			// Takes the same smallest-priority entry as peek and removes it by its issue id.
			head = data.remove(head.getIssueId());
			return head;
		}

		@Override
		public void clear() {
			data.clear();
		}

		@Override
		public boolean isEmpty() {
			return data.isEmpty();
		}

		@Override
		public boolean remove(Object object) {
			if (object instanceof IssueRunnable) {
				IssueRunnable issueRunnable = (IssueRunnable) object;
				// Removes whatever is stored under the runnable's issue id.
				data.remove(issueRunnable.getIssueId());
				return true;
			}
			return false;
		}

		@Override
		public boolean removeAll(Collection<?> arg0) {
			return false;
		}

		@Override
		public boolean retainAll(Collection<?> arg0) {
			return false;
		}

		@Override
		public int size() {
			return data.size();
		}
	}

	/**
	 * Runs one IssueRunnable on the executor and, when it ends, frees its slot in a running map
	 * and starts the next queued runnable of that stage.
	 */
	public class RefereeDownloadTask extends AsyncTask<Void, Void, IssueRunnable> {
		IssueRunnable runnable = null;

		public RefereeDownloadTask(IssueRunnable runnable) {
			this.runnable = runnable;
			// The callback lets a base download hand the issue over to the progressive stage as
			// soon as it can be read, without waiting for the task to finish.
			this.runnable.setCanReadCheckCallback(new CanReadCheckCallback() {
				@Override
				public void onCanRead() {
					logRefereeStatus();
					// Remove from running base downloads.
					RefereeDownloadTask downloadTask = runningIssueBaseDownloads.remove(runnable.getIssueId());
					if (downloadTask != null) {
						// If there is a slot in the map.
						if (runningIssueProgressiveDownloads.size() < MAX_RUNNING_TASKS) {
							// The same task keeps running; only the map that counts it changes.
							runningIssueProgressiveDownloads.put(downloadTask.getRunnable().getIssueId(), downloadTask);
						} else {
							// With no free progressive slot and progressive download enabled, the
							// download is stopped by the referee and queued so it resumes from the
							// progressive queue; with it disabled the task is only dropped from
							// the base map.
							if (isProgressiveDownloadEnabled) {
								// Interrupt the running object, and put it into queue.
								downloadTask.getRunnable().cancelByReferee();
								progressiveDownloadQueue.add(downloadTask.getRunnable());
							}
						}
						// Schedule new base download.
						if (!downloadQueue.isEmpty()) {
							IssueRunnable runnable = downloadQueue.poll();
							RefereeDownloadTask task = new RefereeDownloadTask(runnable);
							runningIssueBaseDownloads.put(runnable.getIssueId(), task);
							task.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
						}
					}
					logRefereeStatus();
				}
			});
		}

		@Override
		protected IssueRunnable doInBackground(Void... arg0) {
			// Runs the download on the executor thread; AsyncTask then passes the runnable to
			// onPostExecute on the main thread.
			runnable.run();
			return runnable;
		}

		@Override
		protected void onPostExecute(IssueRunnable result) {
			logRefereeStatus();
			IssueState issueState = result.getIssueState();
			// A preview run only occupies a progressive slot, so only that slot is freed and
			// refilled.
			if (runnable.preview) {
				runningIssueProgressiveDownloads.remove(result.getIssueId());
				// Schedule new preview run.
				if (!progressiveDownloadQueue.isEmpty()) {
					IssueRunnable runnable = progressiveDownloadQueue.poll();
					RefereeDownloadTask task = new RefereeDownloadTask(runnable);
					runningIssueProgressiveDownloads.put(runnable.getIssueId(), task);
					task.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
				}
			} else {
				if(isProgressiveDownloadEnabled){
					// These states mean the run had reached the progressive stage, so its
					// progressive slot is freed; any other state frees the base slot instead.
					if (issueState.equals(IssueState.INCOMPLETE) || issueState.equals(IssueState.READABLE) || issueState.equals(IssueState.DOWNLOADED) || issueState.equals(IssueState.NEED_UPDATE)) {
						// Remove from progressive download execution queue.
						runningIssueProgressiveDownloads.remove(result.getIssueId());
						// Schedule new download.
						if (!progressiveDownloadQueue.isEmpty()) {
							IssueRunnable runnable = progressiveDownloadQueue.poll();
							RefereeDownloadTask task = new RefereeDownloadTask(runnable);
							runningIssueProgressiveDownloads.put(runnable.getIssueId(), task);
							task.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
						}
					} else {
						// Remove from base download execution queue.
						runningIssueBaseDownloads.remove(result.getIssueId());
						// Schedule new base download.
						if (!downloadQueue.isEmpty()) {
							IssueRunnable runnable = downloadQueue.poll();
							RefereeDownloadTask task = new RefereeDownloadTask(runnable);
							runningIssueBaseDownloads.put(runnable.getIssueId(), task);
							task.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
						}
					}
				} else {
					// Remove from base download execution queue.
					runningIssueBaseDownloads.remove(result.getIssueId());
					// With progressive download disabled the task may be counted in either map, so
					// both removals run; the next progressive runnable starts only if this task
					// held a progressive slot.
					if (runningIssueProgressiveDownloads.remove(result.getIssueId()) != null && !progressiveDownloadQueue.isEmpty()) {
						IssueRunnable next = progressiveDownloadQueue.poll();
						RefereeDownloadTask nextTask = new RefereeDownloadTask(next);
						runningIssueProgressiveDownloads.put(next.getIssueId(), nextTask);
						nextTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
					}
					// Schedule new base download.
					if (!downloadQueue.isEmpty()) {
						IssueRunnable runnable = downloadQueue.poll();
						RefereeDownloadTask task = new RefereeDownloadTask(runnable);
						runningIssueBaseDownloads.put(runnable.getIssueId(), task);
						task.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
					}
				}
			}
			logRefereeStatus();
		}

		public IssueRunnable getRunnable() {
			return runnable;
		}
	}

	/**
	 * Queues the request in the stage matching its preview flag and issue state, then starts
	 * queued work in any free slot of both stages, even when the request itself was not queued.
	 */
	public RefereeResponse runIssueDownloadTask(Long issueId, IssueRunnable runnable) {

		logRefereeStatus();
		// Replaced by the result of one of the handlers below.
		RefereeResponse response = RefereeResponse.FULL_QUEUE;
		if(runnable.preview){
			response = handleIssuePreviewDownloadTask(issueId, runnable);
		} else {
			response = handleIssueStandardDownloadTask(issueId, runnable);
		}
		if (runningIssueBaseDownloads.size() < MAX_RUNNING_TASKS) {
			// The bound is re-evaluated on each pass while the map grows. Example with
			// MAX_RUNNING_TASKS 1 and an empty map: i=0 < 1 starts one task, the size becomes 1,
			// then i=1 < 0 ends the loop.
			for (int i = 0; i < MAX_RUNNING_TASKS - runningIssueBaseDownloads.size(); i++) {
				if (!downloadQueue.isEmpty()) {
					IssueRunnable task = downloadQueue.poll();
					RefereeDownloadTask downloadTask = new RefereeDownloadTask(task);
					runningIssueBaseDownloads.put(task.getIssueId(), downloadTask);
					downloadTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
				}
			}
		}
		if(runningIssueProgressiveDownloads.size() < MAX_RUNNING_TASKS) {
			for (int i = 0; i < MAX_RUNNING_TASKS - runningIssueProgressiveDownloads.size(); i++) {
				if (!progressiveDownloadQueue.isEmpty()) {
					IssueRunnable task = progressiveDownloadQueue.poll();
					RefereeDownloadTask downloadTask = new RefereeDownloadTask(task);
					runningIssueProgressiveDownloads.put(task.getIssueId(), downloadTask);
					downloadTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
				}
			}
		}
		logRefereeStatus();
		return response;
	}
	
	/**
	 * Preview requests skip the issue-state checks and go straight to the progressive stage.
	 */
	private RefereeResponse handleIssuePreviewDownloadTask(Long issueId, IssueRunnable runnable){
		RefereeResponse response = RefereeResponse.FULL_QUEUE;
		// If is running return response already running
		if (runningIssueProgressiveDownloads.containsKey(issueId)) {
			response = RefereeResponse.ALREADY_RUNNING;
		} else if (progressiveDownloadQueue.contains(runnable)) {
			// Raise the queued runnable above the lowest-priority running task and preempt that task.
			RefereeDownloadTask tempTask = getMinPrioDownloadTask(runningIssueProgressiveDownloads);
			// Raises the entry stored under issueId, which may be another object than the one
			// passed in. Example: a running task with priority 3 sets the queued entry to 4 and is
			// re-queued with 3, so poll picks the 4 first.
			progressiveDownloadQueue.data.get(issueId).setPriority(tempTask.getRunnable().getPriority() + 1);
			tempTask.getRunnable().cancelByReferee();
			progressiveDownloadQueue.add(tempTask.getRunnable());
			response = RefereeResponse.ALREADY_RUNNING;
		} else {
			if (progressiveDownloadQueue.size() <= MAX_INQUEUE_TASKS) {
				if (runningIssueProgressiveDownloads.size() >= MAX_RUNNING_TASKS) {
					// No free slot: preempt the lowest-priority running task.
					RefereeDownloadTask tempTask = getMinPrioDownloadTask(runningIssueProgressiveDownloads);
					// A new request gets the same bump: one above the lowest running priority,
					// with the preempted task queued behind it.
					runnable.setPriority(tempTask.getRunnable().getPriority() + 1);
					progressiveDownloadQueue.add(runnable);
					tempTask.getRunnable().cancelByReferee();
					progressiveDownloadQueue.add(tempTask.getRunnable());
				} else {
					progressiveDownloadQueue.add(runnable);
				}
				response = RefereeResponse.SUCCESS;
			} else {
				response = RefereeResponse.FULL_QUEUE;
			}
		}
		return response;
	}

	/**
	 * States not listed, and downloaded issues with every page present, queue nothing and leave
	 * the response at FULL_QUEUE.
	 */
	private RefereeResponse handleIssueStandardDownloadTask(Long issueId, IssueRunnable runnable){
		RefereeResponse response = RefereeResponse.FULL_QUEUE;
		// Check if the read can be started immediatelly or put in queue.
		switch (runnable.getIssueState()) {
			case INCOMPLETE:
				response = handleProgressiveDownloadTask(issueId, runnable);
				break;
			case FREE:
			case NOT_PURCHASED:
			case MANAGED:
			case PURCHASED:
				response = handleIssueBaseDownload(issueId, runnable);
				break;
			case DOWNLOADED:
			case READABLE:
			case NEED_UPDATE:
				// If not all PDF pages are present, rerun the progressive download process.
				int downloadedPages = VPApplication.getInstance().getFileManager().getIssuePdfDir(issueId).list().length;
				int allPages = VPApplication.getInstance().getIssueManager().getIssue().getPages(issueId).size();
				if (downloadedPages < allPages) {
					response = handleProgressiveDownloadTask(issueId, runnable);
				}
				break;
			default:
				break;
		}
		return response;
	}
	
	/**
	 * Same steps as the preview handler, used for standard requests whose issue state shows pages
	 * still to fetch.
	 */
	private RefereeResponse handleProgressiveDownloadTask(Long issueId, IssueRunnable runnable){
		RefereeResponse response = RefereeResponse.FULL_QUEUE;
		if (runningIssueProgressiveDownloads.containsKey(issueId)) {
			response = RefereeResponse.ALREADY_RUNNING;
		} else if (progressiveDownloadQueue.contains(runnable)) {
			// Raise the queued runnable above the lowest-priority running task and preempt that task.
			RefereeDownloadTask tempTask = getMinPrioDownloadTask(runningIssueProgressiveDownloads);
			progressiveDownloadQueue.data.get(issueId).setPriority(tempTask.getRunnable().getPriority() + 1);
			tempTask.getRunnable().cancelByReferee();
			progressiveDownloadQueue.add(tempTask.getRunnable());
			response = RefereeResponse.ALREADY_RUNNING;
		} else {
			if (progressiveDownloadQueue.size() <= MAX_INQUEUE_TASKS) {
				if (runningIssueProgressiveDownloads.size() >= MAX_RUNNING_TASKS) {
					// No free slot: preempt the lowest-priority running task.
					RefereeDownloadTask tempTask = getMinPrioDownloadTask(runningIssueProgressiveDownloads);
					runnable.setPriority(tempTask.getRunnable().getPriority() + 1);
					progressiveDownloadQueue.add(runnable);
					tempTask.getRunnable().cancelByReferee();
					progressiveDownloadQueue.add(tempTask.getRunnable());
				} else {
					progressiveDownloadQueue.add(runnable);
				}
				response = RefereeResponse.SUCCESS;
			} else {
				response = RefereeResponse.FULL_QUEUE;
			}
		}
		return response;
	}
	
	private RefereeResponse handleIssueBaseDownload(Long issueId, IssueRunnable runnable){
		RefereeResponse response = RefereeResponse.FULL_QUEUE;
		// A queued entry counts as running too, so a repeated request neither replaces nor
		// re-prioritises it.
		if(runningIssueBaseDownloads.containsKey(issueId) || downloadQueue.contains(runnable)){
			response = RefereeResponse.ALREADY_RUNNING;
		} else {
			if (downloadQueue.size() <= MAX_INQUEUE_TASKS) {
				// Add to queue.
				downloadQueue.add(runnable);
				response = RefereeResponse.SUCCESS;
			} else {
				// The queue is full.
				response = RefereeResponse.FULL_QUEUE;
			}
		}
		return response;
	}

	/**
	 * Checks running base, queued base, running progressive, then queued progressive; the first
	 * match decides the response. Running tasks are only signalled through cancelByUser, and their
	 * slot is freed when their onPostExecute runs.
	 */
	public RefereeResponse cancelIssueDownloadTask(Long issueId) {
		if (runningIssueBaseDownloads.containsKey(issueId)) {
			RefereeDownloadTask issueDownload = runningIssueBaseDownloads.get(issueId);
			issueDownload.getRunnable().cancelByUser();
			return RefereeResponse.CANCELED;
		} else if (downloadQueue.data.containsKey(issueId)) {
			downloadQueue.data.remove(issueId);
			return RefereeResponse.REMOVED_FROM_QUEUE;
		} else if (runningIssueProgressiveDownloads.containsKey(issueId)) {
			RefereeDownloadTask issueDownload = runningIssueProgressiveDownloads.get(issueId);
			issueDownload.getRunnable().cancelByUser();
			// A preempted copy of the same issue may sit in the progressive queue, so it is
			// dropped to keep it from being restarted.
			progressiveDownloadQueue.data.remove(issueId);
			return RefereeResponse.CANCELED;
		} else if (progressiveDownloadQueue.data.containsKey(issueId)) {
			progressiveDownloadQueue.data.remove(issueId);
			return RefereeResponse.REMOVED_FROM_QUEUE;
		}
		return RefereeResponse.ALREADY_CANCELED;
	}
	
	/**
	 * Looks only at the two queues; an issue whose task is running gives false.
	 */
	public boolean isInQueue(Long issueId){
		return downloadQueue.data.containsKey(issueId) ||
				progressiveDownloadQueue.data.containsKey(issueId);
	}

	/**
	 * Returns the percentage indicates the issue download progress
	 * @param issueId
	 * @return percentage
	 */
	public int getIssueDownloadProgressPercentage(Long issueId){
		// Only queued runnables are consulted; a running or unknown issue yields 0.
		if(downloadQueue.containsKey(issueId)){
			return downloadQueue.data.get(issueId).getCurrentProgressPercentage();
		}else if(progressiveDownloadQueue.containsKey(issueId)){
			return progressiveDownloadQueue.data.get(issueId).getCurrentProgressPercentage();
		}
		return 0;
	}

	/**
	 * Returns null for an empty map; because of <=, a tie goes to the last entry met in hash
	 * order.
	 */
	private RefereeDownloadTask getMinPrioDownloadTask(Map<Long, RefereeDownloadTask> data) {
		RefereeDownloadTask selected = null;
		int minPriority = Integer.MAX_VALUE;
		for (Long key : data.keySet()) {
			int currentPrority = data.get(key).getRunnable().getPriority();
			if (currentPrority <= minPriority) {
				minPriority = currentPrority;
				selected = data.get(key);
			}
		}
		return selected;
	}

	private void logRefereeStatus() {
	}
	
	/**
	 * The notification id is the issue id as an int, so each issue updates one notification;
	 * progress is shown as a share of 100.
	 */
	public void displayDownloadUpdateNotification(ICatalogItem issue, int progress){
		if(DISPLAY_DOWNLOAD_NOTIFICATION ){
			mBuilder.setContentTitle(issue.getMagazineName() + "-" +  issue.getLabel())
			    .setContentText(VPApplication.staticContext.getText(R.string.downloading_button))
			    .setSmallIcon(android.R.drawable.stat_sys_download)
			    .setProgress(100, progress, false);
			mNotifyManager.notify(issue.getId().intValue(), mBuilder.build());
		}
	}
	
	public void displayDownloadStartedNotification(ICatalogItem issue){
		if(DISPLAY_DOWNLOAD_NOTIFICATION ){
			mBuilder.setContentTitle(issue.getMagazineName() + "-" + issue.getLabel())
			    .setContentText(VPApplication.staticContext.getText(R.string.downloading_button))
			    .setSmallIcon(android.R.drawable.stat_sys_download)
			    .setProgress(100, 0, true);
			// Tapping the notification opens the newsstand activity, reusing an instance already
			// on top through CLEAR_TOP and SINGLE_TOP.
			Intent notificationIntent = new Intent(VPApplication.staticContext, VPApplication.getInstance().getVPClassLoader().getNewsstandActivityClass());
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intent = PendingIntent.getActivity(VPApplication.staticContext, 0,
					notificationIntent, 0);
			mBuilder.setContentIntent(intent);
			mNotifyManager.notify(issue.getId().intValue(), mBuilder.build());
		}
	}
	
	public void displayDownloadResultNotification(ICatalogItem item, IssueDownloadResult result, boolean autoCancel){
		if(DISPLAY_DOWNLOAD_NOTIFICATION ){
			// setProgress(0, 0, false) takes the progress bar off the final notification.
			mBuilder.setContentTitle(item.getMagazineName() + "-" + item.getLabel())
		    .setSmallIcon(android.R.drawable.stat_sys_download_done)
		    .setProgress(0, 0, false);
			switch (result) {
			case AUTHENTICATION_ERROR:
			case FAILED:
				mBuilder.setContentText(VPApplication.staticContext.getText(R.string.download_issue_failed_msg));
				mBuilder.setAutoCancel(true);
				mNotifyManager.notify(item.getId().intValue(), mBuilder.build());
				break;
			case SUCCESS:
				mBuilder.setContentText(VPApplication.staticContext.getText(R.string.download_issue_downloaded_msg));
				mBuilder.setAutoCancel(true);
				mNotifyManager.notify(item.getId().intValue(), mBuilder.build());
				break;
			case DELETED:
				// DELETED removes the notification; result values not listed post nothing.
				mNotifyManager.cancel(item.getId().intValue());
				break;
			case INTERRUPTED:
				if (autoCancel) {
					mNotifyManager.cancel(item.getId().intValue());
				} else {
					mBuilder.setContentText(VPApplication.staticContext.getText(R.string.download_issue_interrupted_msg));
					mBuilder.setAutoCancel(true);
					mNotifyManager.notify(item.getId().intValue(), mBuilder.build());
				}
				break;
			}
		}
	}

	/**
	 * A status stored through updateIssueDownloadStatus overrides the catalogue's downloaded flag.
	 */
	public IssueDownloadStatus getIssueDownloadStatus(Context context, Long issueId) {
		VPApplication.getInstance().getFileManager();
		IssueDownloadStatus issueDownloadStatus = VPApplication.getInstance().getCatalogManager().getCatalog().getLocalIssueProperties(
				issueId).isDownloaded() ? IssueDownloadStatus.DOWNLOADED : IssueDownloadStatus.NOT_DOWNLOADED;
		return downloadStatusMapping.get(issueId) != null ? downloadStatusMapping.get(issueId) : issueDownloadStatus;
	}
	
	/**
	 * Entries stay until overwritten; nothing here removes them.
	 */
	public void updateIssueDownloadStatus(Long issueId, IssueDownloadStatus status) {
		downloadStatusMapping.put(issueId, status);
	}
}
