/*
 * Runs issue downloads, cancellations, deletions and preview downloads as an IntentService. Static
 * helpers build intents that carry an IssueAction, the issue id and the app id, and onHandleIntent
 * dispatches each one on the service's worker thread. Download and preview requests are wrapped in
 * an IssueRunnable and handed to IssueDownloadReferee. When that runnable runs, it checks the
 * issue's stored state and takes either the full path (downloadIssue with downloadIssueBuild) or
 * the resume path (progressiveDownloadIssue with buildProgressiveDownloadExecutor). Both paths
 * fetch CDN codes and a ticket, run a DownloadRunnableExecutor, and turn its outcome into a
 * referee status, catalog flags, stored IssueData byte counts, broadcasts and system
 * notifications. The executor, failure flag, ticket, readable flag and page byte counts are
 * instance fields that each run overwrites and the callbacks read while it runs.
 */
package com.selsaria.viewerplus.core.data.service;

import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.IssueData;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.enums.IssueAction;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadStatus;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnableExecutor;
import com.selsaria.viewerplus.core.data.service.runnable.IssueDownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.service.runnable.ProgressiveDownloadRunnable;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class IssueDownloadService extends IntentService {
  /**
   * Intent extra keys shared by the static helpers that build intents and the handlers that read
   * them. The issue id travels as a long, the app id as a string and the action as a serializable
   * IssueAction.
   */
  public static final String EXTRA_ISSUE_ID = "issueId";
  public static final String EXTRA_ACTION = "action";
  public static final String EXTRA_APP_ID = "appId";
  /**
   * Passed to the IntentService constructor, which uses it to name the worker thread that runs
   * onHandleIntent.
   */
  protected static final String SERVICE_NAME = "IssueDownloadService";

  /**
   * Reset to false at the start of every downloadIssue and progressiveDownloadIssue run and set by
   * sendIssueReadableNotification. While it is true, an INTERRUPTED result is not tracked as a
   * CANCEL event.
   */
  protected boolean mCanReadIssueNotificationSent = false;
  /**
   * Read once when the service is constructed. A preview IssueRunnable compares the issue's
   * magazine id against it to decide whether a preview without local state gets the full download
   * path.
   */
  protected String mPreviewMagazineId = VPApplication.getInstance().getVPConfiguration().getPreviewMagazineId();

  /**
   * Latest ticket seen. It is written by the ticket request, by before-start callbacks and by the
   * full path's finish listener, and it is never cleared between runs. Before the executor runs,
   * it is added as a "ticket" header to every runnable.
   */
  protected String mTicket;
  /**
   * Refreshed from VPConfiguration at the start of every handler. downloadIssueBuild reads it to
   * pick either the zipped pages runnable or a ProgressiveDownloadRunnable.
   */
  protected boolean isProgressiveDownloadEnabled = false;

  /**
   * Given a new false flag at the start of each run. The executor's required-failure listener sets
   * it, and checkCanceled reads it, so checkCanceled relies on a run having assigned it.
   */
  protected AtomicBoolean requiredDownloadWasFail;

  /**
   * Last percentage broadcast. A value equal to it is dropped: for example, 40, 40, 41 produces
   * broadcasts for 40 and 41 only.
   */
  private long lastProgress = 0;

  /**
   * Static, so it is read from the configuration once per class load rather than per download.
   */
  private static final boolean extrasEnabled = VPApplication.getInstance().getVPConfiguration().areExtrasEnabled();
  /**
   * Executor of the most recent run, replaced by each downloadIssue or progressiveDownloadIssue
   * call. canReadCheck, getDownloadRunnableExecutor and IssueRunnable.getCurrentProgressPercentage
   * all read whichever executor is current.
   */
  private DownloadRunnableExecutor mDownloadIssueExecutor;

  /**
   * Preview flag carried by every broadcast; handlePreview sets it true, and handleDownload and
   * handleDelete set it false. It is separate from the per-call preview argument, which only
   * decides whether a system notification is shown.
   */
  private boolean downloadingPreview = false;

  /**
   * Size and received bytes of the pages download. persistIssueDownloadData stores them next to
   * the executor totals, and progressiveDownloadIssue restores them from stored IssueData.
   */
  protected long pagesLength = 0;
  protected long pagesDownloadedBytes = 0;

  /**
   * Last parsed CDN code map. requestCdnCodes assigns and returns it, so a null or unparsable
   * response leaves the previous run's map in place, or null on the first run.
   */
  private HashMap<String, String> mCdnCodes;
  private ObjectMapper jsonMapper = new ObjectMapper();

  public IssueDownloadService() {
    super(SERVICE_NAME);
    XRLog.d("create IssueDownloadService service: " + this);

  }

  @Override
  public void onDestroy() {
    XRLog.d("stop service IssueDownloadService service: " + this);
    super.onDestroy();
  }

  /**
   * With no connection it shows a toast and returns without starting the service or tracking.
   * Otherwise the START tracking event is sent before startService, but only when the context
   * implements VPTrackerSectionInterface and can name its section; any other context just logs a
   * warning.
   */
  public static void downloadIssue(final Context context, final String appId, final ICatalogItem item) {
    if (!VPUtilities.isConnectionAvailable()) {
      VPToastUtils.showToast(R.string.connection_not_available);
      return;
    }

    Intent intent = new Intent(context, IssueDownloadService.class);
    intent.putExtra(IssueDownloadService.EXTRA_ACTION, IssueAction.ISSUE_DOWNLOAD);
    intent.putExtra(IssueDownloadService.EXTRA_ISSUE_ID, item.getId());
    intent.putExtra(IssueDownloadService.EXTRA_APP_ID, appId);

    if (context instanceof VPTrackerSectionInterface) {
      VPAppSection section = ((VPTrackerSectionInterface) context).getSectionName();
      XRLog.d("context is instanceof VPTrackerSectionInterface: %s", context.getClass().getSimpleName());
      VPApplication.getInstance().getVPTracker2().trackIssueBaseDownload(section, item, null, VPTrackerInterface2.EventState.START);
    } else {
      XRLog.w("context is not instanceof VPTrackerSectionInterface: %s. Cannot Track IssueBaseDownload", context.getClass().getSimpleName());
    }

    context.startService(intent);
  }

  /**
   * Shows a confirmation dialog, and only its OK button sends the cancel intent; the cancel button
   * only dismisses. The issue label is wrapped in double quotes and formatted into the interrupt
   * message resource.
   */
  public static void cancelDownloadIssue(final Context context, final String appId, final ICatalogItem item) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(context, IssueDownloadService.class);
        intent.putExtra(IssueDownloadService.EXTRA_ACTION,
            IssueAction.ISSUE_DOWNLOAD_CANCEL);
        intent.putExtra(IssueDownloadService.EXTRA_ISSUE_ID, item.getId());
        intent.putExtra(IssueDownloadService.EXTRA_APP_ID, appId);

        context.startService(intent);
      }
    });
    builder.setNegativeButton(context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.setCancelable(true);

    String issueLabel = "\"" + item.getLabel() + "\"";
    builder.setMessage(String.format(context.getString(R.string.interrupt_downloading_issue_msg), issueLabel));

    builder.show();
  }

  /**
   * Sends the same cancel intent as the dialog's OK button, without asking first.
   */
  public static void cancelDownloadIssueWithoutDialog(Context context,
                                                      String appId,
                                                      ICatalogItem item) {
    Intent intent = new Intent(context, IssueDownloadService.class);
    intent.putExtra(IssueDownloadService.EXTRA_ACTION,
        IssueAction.ISSUE_DOWNLOAD_CANCEL);
    intent.putExtra(IssueDownloadService.EXTRA_ISSUE_ID,
        item.getId());
    intent.putExtra(IssueDownloadService.EXTRA_APP_ID, appId);

    context.startService(intent);
  }

  /**
   * Has the same connectivity check as downloadIssue but sends no tracking event. The intent
   * carries ISSUE_DOWNLOAD_PREVIEW, which onHandleIntent routes to handlePreview.
   */
  public static void downloadIssuePreview(Context context, String appId, ICatalogItem item) {
    if (!VPUtilities.isConnectionAvailable()) {
      VPToastUtils.showToast(R.string.connection_not_available);
      return;
    }

    Intent intent = new Intent(context, IssueDownloadService.class);
    intent.putExtra(IssueDownloadService.EXTRA_ACTION, IssueAction.ISSUE_DOWNLOAD_PREVIEW);
    intent.putExtra(IssueDownloadService.EXTRA_APP_ID, appId);
    intent.putExtra(IssueDownloadService.EXTRA_ISSUE_ID, item.getId());

    context.startService(intent);
  }

  /**
   * Unlike downloadIssue, there is no connectivity check, and the deletion is tracked after
   * startService. A context that does not implement VPTrackerSectionInterface is skipped silently.
   */
  public static void deleteIssue(final Context context, final String appId, final ICatalogItem item) {
    Intent intent = new Intent(context, IssueDownloadService.class);
    intent.putExtra(EXTRA_ACTION, IssueAction.ISSUE_DELETE);
    intent.putExtra(EXTRA_ISSUE_ID, item.getId());
    intent.putExtra(EXTRA_APP_ID, appId);

    context.startService(intent);
    if (context instanceof VPTrackerSectionInterface) {
      VPAppSection section = ((VPTrackerSectionInterface) context).getSectionName();
      XRLog.d("context is instanceof VPTrackerSectionInterface: %s", context.getClass().getSimpleName());
      VPApplication.getInstance().getVPTracker2().trackIssueDeletion(section, item);
    }
  }

  /**
   * Returns null until a run has built an executor, and afterwards returns the executor of the
   * latest run.
   */
  public DownloadRunnableExecutor getDownloadRunnableExecutor() {
    return mDownloadIssueExecutor;
  }

  /**
   * IntentService calls this on its single worker thread, one intent at a time. The action is read
   * back as the serializable IssueAction, and values without a case are ignored.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    IssueAction issueAction = (IssueAction) extras.getSerializable(EXTRA_ACTION);

    switch (issueAction) {
      case ISSUE_DOWNLOAD:
        handleDownload(intent);
        break;
      case ISSUE_DOWNLOAD_CANCEL:
        handleDownloadCancel(intent);
        break;
      case ISSUE_DELETE:
        handleDelete(intent);
        break;
      case ISSUE_DOWNLOAD_PREVIEW:
        handlePreview(intent);
        break;
      default:
        break;
    }
  }

  /**
   * Does not download anything itself; it wraps the issue in a non-preview IssueRunnable and lets
   * the referee decide. ALREADY_RUNNING and FULL_QUEUE become result broadcasts without a system
   * notification (preview argument true). SUCCESS sends a pause broadcast and marks the issue
   * DOWNLOADING.
   */
  private void handleDownload(Intent intent) {
    isProgressiveDownloadEnabled = VPConfiguration.getInstance().isProgressiveDownloadEnabled();

    Bundle extras = intent.getExtras();
    long issueId = extras.getLong(EXTRA_ISSUE_ID);
    String appId = extras.getString(EXTRA_APP_ID);

    // Must be set before any broadcast below, because every broadcast reads this shared flag, not
    // the runnable's own preview value.
    downloadingPreview = false;

    XRLog.d("Launching download - issueId:" +
        issueId +
        " appId:" +
        appId
    );

    // The catalog item found here is what the runnable and every notification use for this issue.
    ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
    ICatalogItem primitiveIssue = catalog.getIssueForId(appId, issueId);

    IssueRunnable runnable = new IssueRunnable(appId, catalog, primitiveIssue, false);

    IssueDownloadReferee.RefereeResponse response = IssueDownloadReferee.getInstance().runIssueDownloadTask(issueId, runnable);
    switch (response) {
      case ALREADY_RUNNING:
        sendDownloadResultNotification(appId, primitiveIssue, IssueDownloadResult.ALREADY_RUNNING, true, false);
        break;

      case SUCCESS:
        sendDownloadPauseNotification(appId, primitiveIssue, true);
        updateIssueDownloadStatus(primitiveIssue.getId(), IssueDownloadStatus.DOWNLOADING);
        break;

      case FULL_QUEUE:
        sendDownloadResultNotification(appId, primitiveIssue, IssueDownloadResult.FULL_QUEUE, true, false);
        break;

      default:
        break;
    }
  }

  /**
   * Only REMOVED_FROM_QUEUE is reported here: the task never ran, so status and result are sent at
   * once. For CANCELED, the running path reports the outcome when it sees isCanceled, either in
   * downloadIssue's cancellation branch or in progressiveDownloadIssue's INTERRUPTED case.
   */
  private void handleDownloadCancel(Intent intent) {
    XRLog.d("POPOP handleDownloadCancel");
    isProgressiveDownloadEnabled = VPConfiguration.getInstance().isProgressiveDownloadEnabled();

    Bundle extras = intent.getExtras();
    long issueId = extras.getLong(EXTRA_ISSUE_ID);
    String appId = extras.getString(EXTRA_APP_ID);

    XRLog.d("POPOP Cancel download - issueId:" +
        issueId +
        " appId:" +
        appId
    );

    ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
    ICatalogItem issue = catalog.getIssueForId(appId, issueId);

    IssueDownloadReferee.RefereeResponse response = IssueDownloadReferee.getInstance().cancelIssueDownloadTask(issueId);
    switch (response) {
      case REMOVED_FROM_QUEUE:
        updateIssueDownloadStatus(issueId, IssueDownloadStatus.NOT_DOWNLOADED);
        // Sent with the preview argument true, so there is only a broadcast and no system
        // notification. Being INTERRUPTED, it also tracks a CANCEL event unless the readable flag
        // is set.
        sendDownloadResultNotification(appId, issue, IssueDownloadResult.INTERRUPTED, true, false);
        XRLog.d("POPOP handleDownloadCancel() removed from queue: " + issueId);
        break;

      case CANCELED:
        XRLog.d("POPOP handleDownloadCancel() canceled download: " + issueId);
        break;

      case ALREADY_CANCELED:
        XRLog.d("POPOP handleDownloadCancel() already canceled: " + issueId);
        break;

      default:
        break;
    }
  }

  /**
   * Status DELETING and a pause broadcast happen in onPreExecute, the file deletion in
   * doInBackground, and the stored data reset, NOT_DOWNLOADED status and DELETED result in
   * onPostExecute. The handler returns as soon as the task is started, so the deletion completes
   * after onHandleIntent has returned. The task runs on AsyncTask's thread pool executor.
   */
  private void handleDelete(Intent intent) {
    isProgressiveDownloadEnabled = VPConfiguration.getInstance().isProgressiveDownloadEnabled();

    Bundle extras = intent.getExtras();
    long issueId = extras.getLong(EXTRA_ISSUE_ID);
    final String appId = extras.getString(EXTRA_APP_ID);

    downloadingPreview = false;

    XRLog.d("Cancel download - issueId:" +
        issueId +
        " appId:" +
        appId
    );

    ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
    final ICatalogItem issue = catalog.getIssueForId(appId, issueId);

    // Never changed after creation, so onPostExecute persists a total length of 0.
    final AtomicLong totalLength = new AtomicLong(0);
    // Cleared so that the persist in onPostExecute, which reads these fields, stores zero page
    // sizes as well.
    pagesLength = 0;
    pagesDownloadedBytes = 0;

    new AsyncTask<Void, Void, Void>() {
      @Override
      protected void onPreExecute() {
        updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DELETING);
        sendDownloadPauseNotification(appId, issue, true);
      }

      @Override
      protected Void doInBackground(Void... params) {
        VPApplication.getInstance().getFileManager().deleteIssue(issue.getId());
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        // Stores an all-zero IssueData for the issue, so a later progressive resume restores zero
        // totals instead of the deleted download's progress.
        persistIssueDownloadData(issue.getId(), totalLength.get(), 0);
        updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
        sendDownloadResultNotification(appId, issue, IssueDownloadResult.DELETED, false, false);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Marks broadcasts as preview and queues a preview IssueRunnable. The referee's response is not
   * examined here, so no queue or already-running result is broadcast for previews.
   */
  private void handlePreview(Intent intent) {
    isProgressiveDownloadEnabled = VPConfiguration.getInstance().isProgressiveDownloadEnabled();

    Bundle extras = intent.getExtras();
    long issueId = extras.getLong(EXTRA_ISSUE_ID);
    String appId = extras.getString(EXTRA_APP_ID);

    downloadingPreview = true;

    XRLog.d("Launching download - issueId:" +
        issueId +
        " appId:" +
        appId
    );

    ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
    ICatalogItem primitiveIssue = catalog.getIssueForId(appId, issueId);

    boolean preview = true;
    IssueRunnable runnable = new IssueRunnable(appId, catalog, primitiveIssue, preview);

    IssueDownloadReferee.getInstance().runIssueDownloadTask(issueId, runnable);
  }

  /**
   * The broadcast carries the shared downloadingPreview flag, while the referee's progress
   * notification is shown only when the preview argument is false. The int is widened to long only
   * for the comparison with lastProgress.
   */
  public void sendDownloadProgressUpdateNotification(String appId, ICatalogItem item, int percents, boolean preview) {
    if ((long) percents != lastProgress) {
      XRLog.d("Sending update progress for : " + appId + " - issueId: " + item.getId() + " - " + percents);

      IssueDownloadProgressReceiver.sendBroadcast(VPApplication.staticContext, percents, appId, item.getId(), downloadingPreview);
      lastProgress = percents;
      if (!preview) {
        IssueDownloadReferee.getInstance().displayDownloadUpdateNotification(item, percents);
      }
    }
  }

  /**
   * Broadcasts the start, and for non-preview calls asks the referee to show its started
   * notification.
   */
  public void sendDownloadStartedNotification(String appId, ICatalogItem item, boolean preview) {
    XRLog.d("Sending download started : " + appId + " - issueId: " + item.getId());

    IssueDownloadStartedReceiver.sendBroadcast(VPApplication.staticContext, appId, item.getId(), downloadingPreview);
    if (!preview) {
      IssueDownloadReferee.getInstance().displayDownloadStartedNotification(item);
    }
  }

  /**
   * For non-preview calls this shows the same referee notification as
   * sendDownloadStartedNotification; only the broadcast receiver differs.
   */
  public void sendDownloadPauseNotification(String appId, ICatalogItem item, boolean preview) {
    XRLog.d("Sending download pause : " + appId + " - issueId: " + item.getId());

    IssueDownloadPauseReceiver.sendBroadcast(VPApplication.staticContext, appId, item.getId(), downloadingPreview);
    if (!preview) {
      IssueDownloadReferee.getInstance().displayDownloadStartedNotification(item);
    }
  }


  /**
   * The broadcast always goes out. An INTERRUPTED result also closes the download tracking with
   * CANCEL, unless this run already tracked SUCCESS through sendIssueReadableNotification.
   * canRetry is passed only to the system notification, which is skipped for preview calls.
   */
  public void sendDownloadResultNotification(String appId, ICatalogItem item, IssueDownloadResult downloadResult, boolean preview, boolean canRetry) {
    XRLog.d("Sending download result : " + appId + " - issueId: " + item.getId() + " result:" + downloadResult);

    IssueDownloadResultReceiver.sendBroadcast(VPApplication.staticContext, appId, item.getId(), downloadResult, downloadingPreview);
    if (downloadResult == IssueDownloadResult.INTERRUPTED && !mCanReadIssueNotificationSent) {
      VPApplication.getInstance().getVPTracker2().trackIssueBaseDownload(null, item, VPTrackerEvent2.VPTrackerEventResult.CANCEL, VPTrackerInterface2.EventState.END);
    }
    if (!preview) {
      IssueDownloadReferee.getInstance().displayDownloadResultNotification(item, downloadResult, canRetry);
    }
  }

  /**
   * The readable broadcast and the success tracking event fire at most once per download run,
   * however many runnables finish.
   */
  public synchronized void sendIssueReadableNotification(final String appId, ICatalogItem item, boolean preview) {
    // The check and the set below run under the instance lock, so two finish callbacks cannot both
    // get past it.
    if (mCanReadIssueNotificationSent) {
      return;
    }

    // The catalog is marked readable and committed before the broadcast, so any receiver that
    // queries the local issue properties already sees the new value.
    VPApplication.getInstance().getCatalogManager().getCatalog().getLocalIssueProperties(item.getId()).setReadable(true).commit();

    IssueReadableReceiver.sendBroadcast(appId, item.getId(), preview);
    mCanReadIssueNotificationSent = true;
    VPApplication.getInstance().getVPTracker2().trackIssueBaseDownload(null, item, VPTrackerEvent2.VPTrackerEventResult.SUCCESS, VPTrackerInterface2.EventState.END);
  }

  /**
   * The status lives in the referee; the service only forwards changes to it.
   */
  public void updateIssueDownloadStatus(long issueId, IssueDownloadStatus downloadStatus) {
    IssueDownloadReferee.getInstance().updateIssueDownloadStatus(issueId, downloadStatus);
  }

  /**
   * Combines the given totals with the current page fields into one IssueData snapshot. Progress
   * callbacks, finish listeners and handleDelete's onPostExecute all call it, and synchronized
   * keeps each snapshot built under the instance lock.
   */
  public synchronized void persistIssueDownloadData(long issueId, long totalLength, long downloadedBytes) {
    IssueData issueData = new IssueData();
    issueData.issueId = issueId;
    issueData.totalLength = totalLength;
    issueData.pagesLength = pagesLength;
    issueData.downloadedBytes = downloadedBytes;
    issueData.pagesDownloadedBytes = pagesDownloadedBytes;
    VPApplication.getInstance().getCatalogManager().getCatalog().setIssueData(issueData);
  }

  /**
   * Writes an all-zero IssueData but leaves the pagesLength and pagesDownloadedBytes fields
   * untouched, so the next persist uses whatever they hold.
   */
  public synchronized void resetIssueDownloadData(long issueId) {
    IssueData issueData = new IssueData();
    issueData.issueId = issueId;
    issueData.totalLength = 0;
    issueData.pagesLength = 0;
    issueData.downloadedBytes = 0;
    issueData.pagesDownloadedBytes = 0;
    VPApplication.getInstance().getCatalogManager().getCatalog().setIssueData(issueData);
  }

  /**
   * A required download failure counts as cancellation too. Every runnable that polls
   * isCancelledCallback through this method therefore stops once any required part of the current
   * run has failed.
   */
  public boolean checkCanceled(IssueRunnable runnable) {
    return runnable.canceled || runnable.canceledByReferee || requiredDownloadWasFail.get();
  }

  /**
   * The articles download is marked required only when the issue manager lists at least one
   * article for this issue.
   */
  public boolean checkArticlesRequired(ICatalogItem issue) {
    return VPApplication.getInstance().getIssueManager().getIssue().getArticles(issue.getId()).size() > 0;
  }

  /**
   * Extras are required only when extras are enabled in the configuration and at least one extra
   * of the issue is embedded; the loop stops at the first embedded one. When extras are disabled,
   * the list is not fetched at all.
   */
  public boolean checkExtrasRequired(ICatalogItem issue) {
    boolean artifactsRequired = false;

    if (extrasEnabled) {
      for (IExtra extra : VPApplication.getInstance().getIssueManager().getIssue().getAllExtras(issue.getId())) {
        if (extra.isEmbedded()) {
          artifactsRequired = true;
          break;
        }
      }
    }

    return artifactsRequired;
  }

  /**
   * True when every IssueDownloadRunnable in the current executor reports getCanRead; other
   * runnable types, such as the pages runnables, are skipped. An executor with no such runnables
   * gives true.
   */
  public boolean canReadCheck(CanReadCheckCallback canReadCheckCallback) {
    boolean canRead = true;
    for (DownloadRunnable runnable : mDownloadIssueExecutor.getDownloadRunnables()) {
      if (runnable instanceof IssueDownloadRunnable) {
        if (!((IssueDownloadRunnable) runnable).getCanRead()) {
          canRead = false;
          break;
        }
      }
    }
    return canRead;
  }

  /**
   * The task handed to the referee. It is an inner class, so it reaches the service's fields and
   * methods directly. It holds the issue, a priority that starts at 0 and is changed only through
   * setPriority, and two cancel flags that the download paths read to decide how to end.
   */
  public class IssueRunnable implements Runnable {
    String appId;
    Long issueId;
    ICatalogItem issue;
    ICatalogNew catalog;
    private int priority = 0;
    /**
     * Set by cancelByUser. At the end of a run this flag leads to NOT_DOWNLOADED and an
     * INTERRUPTED result with retry allowed.
     */
    boolean canceled = false;
    /**
     * Set by cancelByReferee. This flag leads to status DOWNLOADING and a pause broadcast instead
     * of an interrupted result, and the full path keeps its stored progress.
     */
    boolean canceledByReferee = false;
    boolean preview = false;

    /**
     * Null until setCanReadCheckCallback is called. Both the progressive pages callback in
     * downloadIssueBuild and its call to onCanRead depend on it being set.
     */
    CanReadCheckCallback canReadCheckCallback;

    public IssueRunnable(String appId, ICatalogNew catalog, ICatalogItem issue, boolean isPreview) {
      this.appId = appId;
      // The issue id is taken from the catalog item, so a null item fails here, at construction
      // time.
      this.issueId = issue.getId();
      this.issue = issue;
      this.preview = isPreview;
    }

    public ICatalogItem getIssue() {
      return issue;
    }

    public Long getIssueId() {
      return issueId;
    }

    public String getAppId() {
      return appId;
    }

    public int getPriority() {
      return priority;
    }

    public void setPriority(int priority) {
      this.priority = priority;
    }

    /**
     * Reports the service-wide required-failure flag as well as this runnable's own two flags.
     */
    public boolean isCanceled() {
      return checkCanceled(this);
    }

    public void cancelByUser() {
      canceled = true;
    }

    public void cancelByReferee() {
      canceledByReferee = true;
    }

    /**
     * The path is chosen from the issue's current state. Without preview, INCOMPLETE, READABLE and
     * DOWNLOADED resume progressively, and every other state gets the full download. With preview,
     * those three states also resume; any other state gets the full download only when the
     * magazine id equals mPreviewMagazineId, and otherwise the progressive path.
     */
    @Override
    public void run() {
      if (preview) {
        IssueState issueState = getIssueState();

        switch (issueState) {
          case INCOMPLETE:
          case READABLE:
          case DOWNLOADED: {
            progressiveDownloadIssue(appId, issue, this, preview);
          }
          // This break follows the block shared by the three grouped cases, so it ends all of them
          // and prevents falling into default.
          break;

          default: {
            if (issue.getMagazineId().equals(mPreviewMagazineId)) {
              downloadIssue(appId, issue, this, preview);
            } else {
              progressiveDownloadIssue(appId, issue, this, preview);
            }
          }
        }
      } else {
        IssueState issueState = getIssueState();

        switch (issueState) {
          case INCOMPLETE:
          case READABLE:
          case DOWNLOADED: {
            progressiveDownloadIssue(appId, issue, this, preview);
          }
          break;

          default:
            downloadIssue(appId, issue, this, preview);
            break;
        }
      }
    }

    /**
     * Queried when run is called, not when the runnable was queued, so state changes made while it
     * waited decide the path.
     */
    public IssueState getIssueState() {
      return VPApplication.
          getInstance().
          getCatalogManager().
          getCatalog().
          getIssueState(appId, issue);
    }

    public CanReadCheckCallback getCanReadCheckCallback() {
      return canReadCheckCallback;
    }

    public void setCanReadCheckCallback(CanReadCheckCallback canReadCheckCallback) {
      this.canReadCheckCallback = canReadCheckCallback;
    }

    public void setPreview(boolean preview) {
      this.preview = preview;
    }

    public boolean isPreview() {
      return preview;
    }

    /**
     * Reads the service's current executor rather than one tied to this runnable, and returns 0
     * while no executor exists.
     */
    public int getCurrentProgressPercentage() {
      int percentage = 0;
      if (mDownloadIssueExecutor != null) {
        percentage = mDownloadIssueExecutor.getCurrentProgressPercentage();
      }
      return percentage;
    }
  }

  /**
   * onCanRead is called by downloadIssueBuild's progressive pages callback after canReadCheck
   * passes and the readable notification has been sent.
   */
  public interface CanReadCheckCallback {
    void onCanRead();
  }

  /**
   * Runs the CDN codes request synchronously on the calling thread, then parses the JSON response
   * as an object of string values, for example {"k":"v"} becomes a map with k mapped to v. If the
   * response is null or parsing throws, mCdnCodes keeps its earlier value; the error is only
   * logged.
   */
  private HashMap<String, String> requestCdnCodes(ICatalogItem issue) {
    IWebService ws = VPApplication.getInstance().getWebservice();
    final DownloadRunnable getCDNCodesRunnable = ws.getCDNCodes(issue);
    getCDNCodesRunnable.run();

    String rawJson = getCDNCodesRunnable.getResponseData();

    XRLog.d("CDN CODES raw: " + rawJson);

    if (rawJson != null) {
      TypeReference<HashMap<String,String>> typeRef = new TypeReference<HashMap<String,String>>() {};

      try {
        mCdnCodes = jsonMapper.readValue(rawJson, typeRef);
      } catch (IOException e) {
        XRLog.e("IOException: Error on parsing json of CDN CODES! -> " + e.getMessage());
      }
    }

    return mCdnCodes;
  }

  /**
   * Full download path, run on the thread that executes the IssueRunnable. It fetches CDN codes,
   * builds the executor, resets flags and stored data, fetches the ticket, attaches it, calls
   * head, broadcasts the start, runs the executor, and then classifies the outcome. The result
   * checks read the runnables after run returns, so they see the state in which run left them.
   */
  protected void downloadIssue(final String appId, final ICatalogItem issue, final IssueRunnable issueRunnable, boolean preview) {
    XRLog.d("downloadIssue");
    VPApplication.getInstance().getFileManager();
    final ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();

    mCdnCodes = requestCdnCodes(issue);
    mDownloadIssueExecutor = downloadIssueBuild(appId, issue, issueRunnable, preview, mCdnCodes);
    // Must exist before the executor runs, because the failure listener sets it and checkCanceled
    // reads it during the run. The listeners read the field, not a captured instance, so assigning
    // it after building the executor still works.
    requiredDownloadWasFail = new AtomicBoolean(false);
    mCanReadIssueNotificationSent = false;

    // Clears stored byte counts, so progress from an earlier run is not shown as the starting
    // point.
    resetIssueDownloadData(issue.getId());
    updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);

    // get ticket
    VPApplication.getInstance()
        .getWebservice()
        .getTicket(issue, new OnProgressUpdateCallback() {
          @Override
          public void onProgressUpdate(int progressValue, long progressSize) {
            //NOP
          }

          @Override
          public void onDownloadFinish(DownloadResult downloadResult, boolean needResumeSupport, File downloadedFile) {
            //NOP
          }

          @Override
          public void onBeforeDownloadStart(long contentLength, int responseCode, HashMap<String, String> headers) {
            // The ticket is taken only when the response has a "ticket" header; otherwise mTicket
            // keeps the value from an earlier run.
            String ticket = headers.get("ticket");
            if (ticket != null) {
              mTicket = ticket;
            }
          }

          @Override
          public boolean isCancelledCallback() {
            return false;
          }
        }).run();

    // The ticket request above ran synchronously, so mTicket now holds this run's ticket or an
    // older one. The header is added only when some ticket is known.
    if (mTicket != null) {
      HashMap<String, String> header = new HashMap<String, String>();
      header.put("ticket", mTicket);

      for (DownloadRunnable runnable : mDownloadIssueExecutor.getDownloadRunnables()) {
        runnable.addHeaderParams(header);
      }
    }

    // Called after the headers are attached and before the start broadcasts, on the same runnables
    // that run below.
    mDownloadIssueExecutor.head();

    // The started broadcast is followed by a pause broadcast. For non-preview calls, both show the
    // referee's started notification.
    sendDownloadStartedNotification(appId, issue, preview);
    sendDownloadPauseNotification(appId, issue, preview);

    mDownloadIssueExecutor.run();

    // Sent after run returns. It is dropped if 0 was already the last value, and either way it
    // leaves lastProgress at 0.
    sendDownloadProgressUpdateNotification(appId, issue, 0, preview);

    // A required failure ends the run as NOT_DOWNLOADED and unreadable. The result is
    // AUTHENTICATION_ERROR if any runnable got HTTP 403 and FAILED otherwise; for example, a 404
    // on the descriptor gives FAILED. The preview argument here is false, so a system notification
    // is shown.
    if (requiredDownloadWasFail.get()) {
      updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
      catalog.getLocalIssueProperties(issue.getId()).setReadable(false).commit();
      boolean forbidden = false;
      for (DownloadRunnable runnable : mDownloadIssueExecutor.getDownloadRunnables()) {
        if (runnable.getResponseCode() == 403) {
          forbidden = true;
          break;
        }
      }

      sendDownloadResultNotification(appId, issue, forbidden ? IssueDownloadResult.AUTHENTICATION_ERROR : IssueDownloadResult.FAILED, false, false);

    } else {
      // Only runnables with a success result code and HTTP 200 are inspected. Among those, a
      // non-SUCCESS result from a ProgressiveDownloadRunnable makes the download partial, and one
      // from any other runnable makes it a failure and ends the loop.
      if (!issueRunnable.isCanceled()) {
        boolean allDownloadsSuccess = true;
        boolean isFullOfflineFilesDownloaded = true;

        for (DownloadRunnable runnable : mDownloadIssueExecutor.getDownloadRunnables()) {
          if (runnable.isSuccessResultCode()) {
            if (runnable.getResponseCode() == 200) {
              if (runnable.getResult() != DownloadResult.SUCCESS) {
                XRLog.d("%s - responseCode %d - DownloadResult %s",
                    runnable.getName(), runnable.getResponseCode(), runnable.getResult());

                // an unfinished progressive page download still counts as a partial success
                if (runnable instanceof ProgressiveDownloadRunnable) {
                  isFullOfflineFilesDownloaded = false;
                } else {
                  allDownloadsSuccess = false;
                  break;
                }
              }
            }
          }
        }

        // Full success sets the downloaded flag, status DOWNLOADED and result SUCCESS. A partial
        // download leaves the flag untouched and reports status NOT_DOWNLOADED with result
        // INTERRUPTED.
        if (allDownloadsSuccess) {
          if (isFullOfflineFilesDownloaded) {
            catalog.getLocalIssueProperties(issue.getId()).setDownloaded(true).commit();
          }
          updateIssueDownloadStatus(issue.getId(), isFullOfflineFilesDownloaded ? IssueDownloadStatus.DOWNLOADED : IssueDownloadStatus.NOT_DOWNLOADED);
          sendDownloadResultNotification(appId, issue, isFullOfflineFilesDownloaded ? IssueDownloadResult.SUCCESS : IssueDownloadResult.INTERRUPTED, false, false);
        } else {
          // A failed optional or non-page part marks the issue unreadable and reports FAILED.
          catalog.getLocalIssueProperties(issue.getId()).setReadable(false).commit();
          updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
          sendDownloadResultNotification(appId, issue, IssueDownloadResult.FAILED, false, false);
        }
      } else {
        XRLog.d("runnable canceled");
        // A user cancel reports INTERRUPTED with retry allowed. Stored progress and the readable
        // flag are cleared only if some IssueDownloadRunnable cannot yet read. A referee cancel
        // keeps status DOWNLOADING and sends a pause broadcast.
        if (!issueRunnable.canceledByReferee) {
          XRLog.d("canceledByUser");
          updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
          sendDownloadResultNotification(appId, issue, IssueDownloadResult.INTERRUPTED, preview, true);
          XRLog.d("canReadCheck:%s", canReadCheck(issueRunnable.getCanReadCheckCallback()));
          if (!canReadCheck(issueRunnable.getCanReadCheckCallback())) {
            resetIssueDownloadData(issue.getId());
            catalog.getLocalIssueProperties(issue.getId()).setReadable(false).commit();
          }
        } else {
          XRLog.d("canceledByReferee");
          updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);
          sendDownloadPauseNotification(appId, issue, preview);
        }
      }
    }
  }

  /**
   * Builds the full-path executor with one runnable each for descriptor, raster, articles, search
   * data and extras, plus one for pages. Pages come as a zip unless progressive download is
   * enabled, in which case a ProgressiveDownloadRunnable whose callbacks keep the page byte counts
   * persisted is used. The boolean passed with each runnable is true for descriptor, raster,
   * search data and pages, and the result of the articles or extras check for the other two.
   */
  protected DownloadRunnableExecutor downloadIssueBuild(final String appId,
                                                        final ICatalogItem issue,
                                                        final IssueRunnable issueRunnable,
                                                        final boolean preview,
                                                        final HashMap<String, String> mCdnCodes) {
    IWebService webservice = VPApplication.getInstance().getWebservice();
    final DownloadRunnableExecutor downloadIssueExecutor = new DownloadRunnableExecutor(1);

    IssueDownloadRunnable downloadIssueRunnable = webservice.downloadIssueDescriptor(issue, this, issueRunnable, mCdnCodes);
    IssueDownloadRunnable downloadRasterRunnable = webservice.downloadIssueRaster(issue, "30", this, issueRunnable, mCdnCodes);
    IssueDownloadRunnable downloadArticlesRunnable = webservice.downloadIssueArticles(issue, this, issueRunnable, mCdnCodes);
    IssueDownloadRunnable downloadSearchDataRunnable = webservice.downloadIssueSearchData(issue, this, issueRunnable, mCdnCodes);
    IssueDownloadRunnable downloadExtrasRunnable = webservice.downloadIssueExtras(issue, this, issueRunnable, mCdnCodes);

    DownloadRunnable downloadPagesRunnable;
    if (!isProgressiveDownloadEnabled) {
      downloadPagesRunnable = webservice.downloadIssuePagesZip(issue, this, issueRunnable, mCdnCodes);
    } else {
      // Each page progress callback stores the page byte count and persists the executor's totals
      // with it, so progressiveDownloadIssue can restore them later.
      downloadPagesRunnable = new ProgressiveDownloadRunnable(this, appId, issue, new OnProgressUpdateCallback() {
        @Override
        public void onProgressUpdate(int progressValue, long progressSize) {
          XRLog.d("progressiveDownloadProgressSize: " + progressSize);
          pagesDownloadedBytes = progressSize;
          persistIssueDownloadData(issue.getId(),
              downloadIssueExecutor.getTotalLength().get(),
              downloadIssueExecutor.getDownloadedBytes()
          );
        }

        @Override
        public void onDownloadFinish(DownloadResult downloadResult, boolean needResumeSupport, File downloadedFile) {
          // After a successful page download, a pause broadcast is sent when
          // checkIfOnlyOneTaskIsRunning reports true. The readable notification and onCanRead
          // follow only when every IssueDownloadRunnable can read, whatever the page result was.
          if (downloadResult.equals(DownloadResult.SUCCESS)) {
            if (downloadIssueExecutor.checkIfOnlyOneTaskIsRunning()) {
              sendDownloadPauseNotification(appId, issue, preview);
            }
          }
          if (canReadCheck(issueRunnable.getCanReadCheckCallback())) {
            sendIssueReadableNotification(appId, issue, preview);
            issueRunnable.getCanReadCheckCallback().onCanRead();
          }
        }

        @Override
        public void onBeforeDownloadStart(long contentLength, int responseCode, HashMap<String, String> headers) {
          String ticket = headers.get("ticket");
          if (ticket != null) {
            mTicket = ticket;
          }
          XRLog.d("ProgressiveDownloadRunnable - onBeforeDownloadStartCallback - pagesLength " + contentLength);
          // The page content length becomes pagesLength and is persisted immediately, before any
          // page bytes arrive.
          pagesLength = contentLength;
          persistIssueDownloadData(
              issue.getId(),
              downloadIssueExecutor.getTotalLength().get(),
              downloadIssueExecutor.getDownloadedBytes()
          );
        }

        @Override
        public boolean isCancelledCallback() {
          // Lets the pages runnable stop on a user cancel, a referee cancel or a required failure
          // elsewhere in the run.
          return checkCanceled(issueRunnable);
        }
      }, preview, mCdnCodes);
    }

    downloadIssueExecutor.putDownloadRunnable(downloadIssueRunnable, true);
    downloadIssueExecutor.putDownloadRunnable(downloadRasterRunnable, true);
    downloadIssueExecutor.putDownloadRunnable(downloadSearchDataRunnable, true);
    downloadIssueExecutor.putDownloadRunnable(downloadArticlesRunnable, checkArticlesRequired(issue));
    downloadIssueExecutor.putDownloadRunnable(downloadExtrasRunnable, checkExtrasRequired(issue));
    downloadIssueExecutor.putDownloadRunnable(downloadPagesRunnable, true);

    // Logs each runnable's status and the totals in MiB, bytes divided by 1024 twice; for example,
    // 5242880 bytes prints 5.00Mb. The downloaded figure adds the executor's common progress size.
    // It then forwards the total percentage, which is dropped when it repeats the previous value.
    downloadIssueExecutor.setOnProgressUpdate(new DownloadRunnableExecutor.OnTotalProgressChangedListener() {
      @Override
      public void onProgressChanged(int progressValue) {
        XRLog.i("-----------------DOWNLOAD STATUS------------------------");
        for (DownloadRunnable runnable : downloadIssueExecutor.getDownloadRunnables()) {
          runnable.printDownloadStatus();
        }
        XRLog.i("-----------------TOTAL DOWNLOAD STATUS------------------");
        XRLog.i(
            String.format("Total Size: %.2fMb Downloaded: %.2fMb",
                (float) downloadIssueExecutor.getTotalLength().get() / 1024 / 1024,
                (float) (downloadIssueExecutor.getDownloadedBytes() + downloadIssueExecutor.getCommonProgressSize().get()) / 1024 / 1024
            ));
        XRLog.i("-----------------EOF DOWNLOAD STATUS--------------------");

        sendDownloadProgressUpdateNotification(appId, issue, progressValue, preview);
      }
    });

    downloadIssueExecutor.setOnRequiredDownloadWasFailListener(new DownloadRunnableExecutor.OnRequiredDownloadWasFailListener() {
      @Override
      public void onRequiredDownloadWasFail(DownloadRunnable runnable) {
        // Seen by checkCanceled while the run continues and by downloadIssue after run returns.
        requiredDownloadWasFail.set(true);
      }
    });

    downloadIssueExecutor.setOnDownloadFinishListener(new DownloadRunnableExecutor.OnDownloadFinishListener() {
      @Override
      public void onDownloadFinish(DownloadRunnable runnable) {
        XRLog.d("reset need update flag");
        // Clears the issue's need-update flag every time any runnable finishes, whatever its
        // result.
        VPApplication.getInstance()
            .getCatalogManager()
            .getCatalog()
            .setNeedUpdateForIssue(appId, issue.getId(), false);
        if (runnable instanceof IssueDownloadRunnable) {
          // Replaces mTicket with the finished runnable's ticket, without a null check.
          mTicket = ((IssueDownloadRunnable) runnable).getTicket();
        }
      }
    });

    return downloadIssueExecutor;
  }

  /**
   * Resume path, used for previews and for issues with existing local state. It sends a pause
   * broadcast, restores stored totals and page counts into the new executor and fields (zeros when
   * nothing is stored), and resets the run flags. It then fetches the ticket, attaches it and runs
   * the executor. Outcomes are reported from the finish listener below rather than after run
   * returns.
   */
  public void progressiveDownloadIssue(
      final String appId,
      final ICatalogItem issue,
      final IssueRunnable runnable,
      final boolean preview) {

    final Long issueId = issue.getId();

    sendDownloadPauseNotification(appId, issue, preview);

    final ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();

    //Restore progress
    XRLog.d("restoring progress for issue:" + issueId);
    // Read before the executor is built, and applied to that executor and to the page fields just
    // after.
    IssueData restoredData = catalog.getIssueData(issueId);

    mCdnCodes = requestCdnCodes(issue);
    mDownloadIssueExecutor = buildProgressiveDownloadExecutor(appId, issue, runnable, preview, mCdnCodes);
    XRLog.d("restored data:" + restoredData);

    if (restoredData != null) {
      mDownloadIssueExecutor.setTotalLength(restoredData.totalLength);
      mDownloadIssueExecutor.setDownloadedBytes(restoredData.downloadedBytes);

      pagesLength = restoredData.pagesLength;
      pagesDownloadedBytes = restoredData.pagesDownloadedBytes;
    } else {
      pagesLength = 0;
      pagesDownloadedBytes = 0;
    }

    requiredDownloadWasFail = new AtomicBoolean(false);
    mCanReadIssueNotificationSent = false;

    // Preview runs leave the referee status as it is.
    if (!preview) {
      updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);
    }
    mDownloadIssueExecutor.setOnDownloadFinishListener(new DownloadRunnableExecutor.OnDownloadFinishListener() {
      @Override
      public void onDownloadFinish(DownloadRunnable _runnable) {
        // Only the progressive runnable's finish is handled, and the builder adds only that
        // runnable. Inside the listener, runnable is the IssueRunnable and _runnable is the
        // download runnable.
        if (_runnable instanceof ProgressiveDownloadRunnable) {
          ProgressiveDownloadRunnable downloadRunnable = (ProgressiveDownloadRunnable) _runnable;
          DownloadResult result = downloadRunnable.getResult();
          XRLog.d("downloadFinish " + _runnable + " result " + result);

          VPApplication.getInstance().getFileManager();
          if (!preview) {
            // Non-preview outcomes: SUCCESS sets the downloaded flag, status DOWNLOADED and result
            // SUCCESS. FAILED gives NOT_DOWNLOADED with result INTERRUPTED and no retry.
            // INTERRUPTED reports something only when the IssueRunnable was canceled: a user
            // cancel gives INTERRUPTED with retry, and a referee cancel keeps DOWNLOADING and
            // broadcasts pause.
            switch (result) {
              case SUCCESS: {
                catalog.getLocalIssueProperties(issue.getId()).setDownloaded(true).commit();
                updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADED);
                sendDownloadResultNotification(appId, issue, IssueDownloadResult.SUCCESS, preview, false);
              } break;

              case FAILED: {
                updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
                sendDownloadResultNotification(appId, issue, IssueDownloadResult.INTERRUPTED, preview, false);
              } break;

              case INTERRUPTED: {
                if (runnable.isCanceled()) {
                  if (!runnable.canceledByReferee) {
                    updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
                    sendDownloadResultNotification(appId, issue, IssueDownloadResult.INTERRUPTED, preview, true);
                  } else {
                    updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);
                    sendDownloadPauseNotification(appId, issue, preview);
                  }
                }
              }
              break;

              default:
                break;
            }
          }
          // Stores the final totals for non-preview runs, so the next resume starts from them.
          if (!preview) {
            persistIssueDownloadData(issue.getId(),
                mDownloadIssueExecutor.getTotalLength().get(),
                mDownloadIssueExecutor.getDownloadedBytes()
            );
          }
        }
      }
    });

    // get ticket
    VPApplication.getInstance()
        .getWebservice()
        .getTicket(issue, new OnProgressUpdateCallback() {
          @Override
          public void onProgressUpdate(int progressValue, long progressSize) {
            //NOP
          }

          @Override
          public void onDownloadFinish(DownloadResult downloadResult, boolean needResumeSupport, File downloadedFile) {
            //NOP
          }

          @Override
          public void onBeforeDownloadStart(long contentLength, int responseCode, HashMap<String, String> headers) {
            String ticket = headers.get("ticket");
            if (ticket != null) {
              mTicket = ticket;
            }
          }

          @Override
          public boolean isCancelledCallback() {
            return false;
          }
        }).run();

    HashMap<String, String> header = new HashMap<String, String>();
    header.put("ticket", mTicket);

    for (DownloadRunnable runnable2 : mDownloadIssueExecutor.getDownloadRunnables()) {
      runnable2.addHeaderParams(header);
    }

    // Results from this call arrive through the finish listener set above.
    mDownloadIssueExecutor.run(); // download all

  }


  /**
   * Builds a one-runnable executor around a ProgressiveDownloadRunnable, passing true as its
   * boolean. Its callbacks persist page progress for non-preview runs, capture the ticket, report
   * cancellation through checkCanceled, and forward total progress. Required failures set the
   * shared flag, which checkCanceled then reports.
   */
  protected DownloadRunnableExecutor buildProgressiveDownloadExecutor(
      final String appId,
      final ICatalogItem issue,
      final IssueRunnable issueRunnable,
      final boolean preview,
      final HashMap<String, String> mCdnCodes
  ) {
    final DownloadRunnableExecutor downloadRunnableExecutor = new DownloadRunnableExecutor(1);

    ProgressiveDownloadRunnable downloadRunnable = new ProgressiveDownloadRunnable(this, appId, issue, new OnProgressUpdateCallback() {
      @Override
      public void onProgressUpdate(int progressValue, long progressSize) {
        XRLog.d("on progress update: " + progressSize);
        // Preview runs neither update the page counters nor persist anything, so stored IssueData
        // for the issue is unchanged by a preview.
        if (!preview) {
          XRLog.d("progressiveDownloadProgressSize: " + progressSize);
          pagesDownloadedBytes = progressSize;
          // Integer division, so for example 3,500,000 bytes logs as 3.
          XRLog.d("onProgressUpdate - persistIssueDownloadData - downloadedBytes: %sMb",
              downloadRunnableExecutor.getDownloadedBytes() / 1024 / 1024);
          persistIssueDownloadData(issue.getId(),
              downloadRunnableExecutor.getTotalLength().get(),
              downloadRunnableExecutor.getDownloadedBytes()
          );
        }
      }

      @Override
      public void onDownloadFinish(DownloadResult downloadResult, boolean needResumeSupport, File downloadedFile) {
        XRLog.d("download of " + downloadedFile + " finish with result " + downloadResult);
        // A finished preview is announced so the newsstand opens it; its stored state stays as it was.
        if (preview && downloadResult == DownloadResult.SUCCESS) {
          IssueReadableReceiver.sendBroadcast(appId, issue.getId(), true);
        }
      }

      @Override
      public void onBeforeDownloadStart(long contentLength, int responseCode, HashMap<String, String> headers) {
        // The ticket is taken only when the "ticket" header is present; otherwise the earlier
        // value stays.
        String ticket = headers.get("ticket");
        if (ticket != null) {
          mTicket = ticket;
        }
      }

      @Override
      public boolean isCancelledCallback() {
        return checkCanceled(issueRunnable);
      }
    }, preview, mCdnCodes);

    downloadRunnableExecutor.setOnProgressUpdate(new DownloadRunnableExecutor.OnTotalProgressChangedListener() {
      @Override
      public void onProgressChanged(int i) {
        // Forwarded unchanged; the duplicate filtering happens in
        // sendDownloadProgressUpdateNotification.
        sendDownloadProgressUpdateNotification(appId, issue, i, preview);
      }
    });

    downloadRunnableExecutor.setOnRequiredDownloadWasFailListener(new DownloadRunnableExecutor.OnRequiredDownloadWasFailListener() {
      @Override
      public void onRequiredDownloadWasFail(DownloadRunnable runnable) {
        requiredDownloadWasFail.set(true);
      }
    });

    downloadRunnableExecutor.putDownloadRunnable(downloadRunnable, true);
    return downloadRunnableExecutor;
  }
}
