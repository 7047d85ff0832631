/*
 * Base fragment for newsstand screens that relays download, readability and purchase broadcasts to
 * overridable hooks, refreshes the catalog behind a wait dialog, and fades in a blurred copy of an
 * image as background. onCreate builds seven receivers, each forwarding to a protected hook that
 * here only logs, so subclasses override hooks rather than receivers. The receivers are registered
 * in onResume and unregistered in onPause, so events arrive only while the fragment is resumed.
 * Blur tasks run one at a time on the serial executor, and a newer image cancels a task still
 * pending or running.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActions;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.utils.VPBitmapUtils;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VPBaseNewsstandFragment extends VPFragment {
    protected Map<String, ICatalogItem> mItemsMap = new HashMap<String, ICatalogItem>();
    protected List<VPPanel> mCatalogKeysList = new ArrayList<VPPanel>();
    protected Map<String, List<ICatalogItem>> mCategorizedItems = new HashMap<String, List<ICatalogItem>>();

    protected IIssueActions mActions;

    /**
     * onPostExecute of a blur task sets its drawable here, so a subclass has to assign this view
     * before the first blur completes.
     */
    protected ImageView blurBg;

    /**
     * The latest blur task, kept so that applyBlurEffect can cancel it when a newer image arrives.
     */
    protected AsyncTask<Bitmap, Void, Bitmap> blurEffectTask;
    /**
     * The last blurred drawable shown, and the starting layer of the next cross-fade.
     */
    protected Drawable oldBackground;

    private IssueDownloadPauseReceiver mDownloadPauseReceiver;
    private IssueDownloadProgressReceiver mDownloadProgressReceiver;
    private IssueDownloadResultReceiver mDownloadResultReceiver;
    private IssueDownloadStartedReceiver mDownloadStartedReceiver;
    private IssueReadableReceiver mIssueReadableReceiver;
    private ItemPurchasedReceiver mItemPurchasedReceiver;
    private SinglePurchaseFailedReceiver mPurchaseFailed;

    /**
     * Created lazily by showWaitDialog and set to null by dismissWaitDialog, so each show after a
     * dismiss builds a new dialog for the current activity.
     */
    protected VPWaitDialog mWaitDialog;

    /**
     * Relies on onCreate having built every receiver; onResume calls this and onPause calls the
     * unregister counterpart, which keeps each registration paired.
     */
    protected void onRegisterReceivers(Context context) {
        mDownloadPauseReceiver.registerReceiver(context);
        mDownloadProgressReceiver.registerReceiver(context);
        mDownloadStartedReceiver.registerReceiver(context);
        mDownloadResultReceiver.registerReceiver(context);
        mIssueReadableReceiver.registerReceiver(context);
        mItemPurchasedReceiver.registerReceiver(context);
        mPurchaseFailed.registerReceiver(context);
    }

    protected void onUnregisterReceivers(Context context) {
        mDownloadPauseReceiver.unregisterReceiver(context);
        mDownloadProgressReceiver.unregisterReceiver(context);
        mDownloadStartedReceiver.unregisterReceiver(context);
        mDownloadResultReceiver.unregisterReceiver(context);
        mIssueReadableReceiver.unregisterReceiver(context);
        mItemPurchasedReceiver.unregisterReceiver(context);
        mPurchaseFailed.unregisterReceiver(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // With the instance retained across activity recreation, onCreate is not called again, so
        // the receivers and cached fields are built once per fragment instance.
        setRetainInstance(true);

        // Each anonymous receiver only forwards its arguments to the hook of the same event.
        mDownloadStartedReceiver = new IssueDownloadStartedReceiver() {
            @Override
            public void onIssueDownloadStarted(String itemId, Long issueId, boolean isSuccess) {
                VPBaseNewsstandFragment.this.onIssueDownloadStart(itemId, issueId, isSuccess);
            }
        };
        mDownloadPauseReceiver = new IssueDownloadPauseReceiver() {
            @Override
            public void onIssueDownloadPaused(String itemId, Long issueId, boolean isSuccess) {
                VPBaseNewsstandFragment.this.onIssueDownloadPaused(itemId, issueId, isSuccess);
            }
        };
        mDownloadProgressReceiver = new IssueDownloadProgressReceiver() {
            @Override
            public void onIssueDownloadProgress(int progress, String itemId, Long issueId, boolean isSuccess) {
                VPBaseNewsstandFragment.this.onIssueDownloadProgressChange(progress, itemId, issueId, isSuccess);
            }
        };
        mDownloadResultReceiver = new IssueDownloadResultReceiver() {
            @Override
            public void onIssueDownloadResult(String itemId, Long issueId, IssueDownloadResult result, boolean isSuccess) {
                VPBaseNewsstandFragment.this.onIssueDownloadResultChange(itemId, issueId, result, isSuccess);
            }
        };
        mIssueReadableReceiver = new IssueReadableReceiver() {
            @Override
            public void onIssueReadable(String itemId, Long issueId, boolean isSuccess) {
                VPBaseNewsstandFragment.this.onIssueReadable(itemId, issueId, isSuccess);
            }
        };
        mItemPurchasedReceiver = new ItemPurchasedReceiver() {
            @Override
            public void onItemPurchased(String itemId) {
                VPBaseNewsstandFragment.this.onIssuePurchased(itemId);
            }
        };
        mPurchaseFailed = new SinglePurchaseFailedReceiver() {
            @Override
            public void onSinglePurchaseFailed(String itemId) {
                VPBaseNewsstandFragment.this.onIssuePurchasedFailed(itemId);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        onRegisterReceivers(getActivity());

        // getSectionName returns null here unless a subclass overrides it, and that value is what
        // the tracker receives.
        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
    }

    @Override
    public void onPause() {
        onUnregisterReceivers(getActivity());
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement IIssueActions, a warning is logged and mActions
            // is left unassigned.
            mActions = (IIssueActions) activity;
        } catch (ClassCastException e) {
            XRLog.w("hosting activity must implements IIssueActions interface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Shows the wait dialog, requests a catalog fetch and tracks a START event. The listener
     * tracks the END event, calls onRefreshCatalogComplete and dismisses the dialog.
     */
    protected void refreshNewsstand() {
        showWaitDialog();
        VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
            @Override
            public void onFetchComplete(ICatalogNew catalog, DownloadResult result) {
                // Only SUCCESS and FAILED produce an END event; any other DownloadResult skips
                // tracking but still runs the completion hook and the dismiss.
                if (result == DownloadResult.SUCCESS)
                    VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(getSectionName(), VPTrackerEvent2.VPTrackerEventResult.SUCCESS, VPTrackerInterface2.EventState.END);
                else if (result == DownloadResult.FAILED)
                    VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(getSectionName(), VPTrackerEvent2.VPTrackerEventResult.FAIL, VPTrackerInterface2.EventState.END);

                onRefreshCatalogComplete();
                dismissWaitDialog();
            }
        });
        VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(getSectionName(), null, VPTrackerInterface2.EventState.START);
    }

    /**
     * Each of these hooks only logs here; subclasses override them to update their views.
     */
    protected void onIssueDownloadStart(String itemId, Long issueId, boolean isSuccess) {
        XRLog.d("onIssueDownloadStart: " + issueId);
    }

    protected void onIssueDownloadPaused(String itemId, Long issueId, boolean isSuccess) {
        XRLog.d("onIssueDownloadPaused: " + issueId);
    }

    protected void onIssueDownloadProgressChange(int progress, String itemId, Long issueId, boolean isSuccess) {
        // Both placeholders are %d, filled with the Long issue id and the int progress.
        XRLog.d("onIssueDownloadProgressChange: %d - progress %d", issueId, progress);
    }

    protected void onIssuePurchased(String itemId) {
        XRLog.d("onIssuePurchased: "+itemId);
    }

    protected void onIssuePurchasedFailed(String itemId) {
        XRLog.d("onIssuePurchasedFailed: "+itemId);
    }

    protected void onIssueDownloadResultChange(String itemId, Long issueId, IssueDownloadResult result, boolean isSuccess) {
        XRLog.d("onIssueDownloadResultChange: %d - %s", issueId, result);
    }

    protected void onIssueReadable(String itemId, Long issueId, boolean isSuccess) {
        XRLog.d("onIssueReadable: " + issueId);
    }

    protected void onRefreshCatalogComplete() {
        XRLog.d("onRefreshCatalogComplete");
    }


    /**
     * A fresh task is built each time because an AsyncTask instance can execute only once.
     */
    protected AsyncTask<Bitmap, Void, Bitmap> getNewBlurTask() {
        return new AsyncTask<Bitmap, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Bitmap... bitmaps) {
                // Blurs only the first bitmap passed to executeOnExecutor.
                return VPBitmapUtils.createBlurredImage(80, bitmaps[0], 0.3f);
            }

            @Override
            protected void onPostExecute(Bitmap blurImage) {
                // bail if detached
                if (!isAdded())
                    return;

                BitmapDrawable result = new BitmapDrawable(VPApplication.getInstance().getResources(), blurImage);
                // With a previous background, a two-layer TransitionDrawable fades from old to new
                // over 300 ms; the first blur is set directly with no fade.
                if (oldBackground != null) {
                    Drawable[] layers = new Drawable[]{
                            oldBackground,
                            result
                    };
                    TransitionDrawable td = new TransitionDrawable(layers);
                    blurBg.setImageDrawable(td);
                    td.startTransition(300);
                } else {
                    blurBg.setImageDrawable(result);
                }
                oldBackground = result;
            }
        };
    }

    /**
     * Does nothing unless kiosk blur is enabled in the configuration. Failed or cancelled image
     * loads are ignored, so the current background stays.
     */
    protected void applyBlurEffect(String imageUrl) {
        if(VPApplication.getInstance().getVPConfiguration().isKioskBlurEffectEnabled()){
            ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Every branch ends with a new task; only a task that is neither cancelled nor
                    // finished is cancelled first, with interruption. Two images loading in quick
                    // succession leave only the second blur to run.
                    if(blurEffectTask == null){
                        blurEffectTask = getNewBlurTask();
                    }else if(blurEffectTask.isCancelled() || blurEffectTask.getStatus().equals(AsyncTask.Status.FINISHED)){
                        blurEffectTask = getNewBlurTask();
                    }else{
                        blurEffectTask.cancel(true);
                        blurEffectTask = getNewBlurTask();
                    }

                    // The serial executor runs blur tasks one after another, so two blurs never
                    // run at once.
                    blurEffectTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    /**
     * Synchronized on this fragment together with dismissWaitDialog. It returns without showing
     * anything while detached, and the dialog cannot be cancelled by the user during the fetch.
     */
    protected synchronized void showWaitDialog() {
        if (getActivity() == null)
            return;

        if (mWaitDialog == null) {
            mWaitDialog = new VPWaitDialog(getActivity());
            mWaitDialog.setCancelable(false);
        }

        if (!mWaitDialog.isShowing()) {
            mWaitDialog.show();
        }
    }

    protected synchronized void dismissWaitDialog() {
        if (mWaitDialog != null) {
            if (mWaitDialog.isShowing())
                mWaitDialog.dismiss();
        }
        // Reset even when the dialog was not showing, so the next showWaitDialog creates a new
        // one.
        mWaitDialog = null;
    }

    @Override
    public String getName() {
        // Returns this base class's simple name for subclasses too, unless they override it.
        return VPBaseNewsstandFragment.class.getSimpleName();
    }

    @Override
    public VPAppSection getSectionName() {
        // Null here; subclasses override it to name the section passed to the tracker in onResume
        // and refreshNewsstand.
        return null;
    }
}
