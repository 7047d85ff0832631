/*
 * Shows the issues the current app owns as archive rows, grouped by the keys of issueMap. Each
 * onResume registers the download and purchase receivers and loads the owned issues on a worker
 * thread behind a non-cancelable wait dialog. When the load ends, it builds the empty state and
 * the tabs; onPause removes the receivers and the dialog. The base onResume runs before the load
 * has finished, so setupTabs and setupNoContentItems are empty here and setupCategoryBar always
 * hides the bar, leaving the real setup to onPostExecute. Broadcasts reload issueMap, and pause
 * and result broadcasts also refresh the issue view they concern.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.application.newsstand.VPTab;
import com.selsaria.viewerplus.application.newsstand.archive.ArchiveIssueView;
import com.selsaria.viewerplus.application.newsstand.archive.ArchiveItemsAdapter;
import com.selsaria.viewerplus.application.newsstand.archive.ArchiveViewGroup;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.util.ArrayList;
import java.util.List;

public class FragmentSavedArchive extends FragmentBaseSavedItems {
	
	/**
	 * Read at each resume and used by the background load and by the purchase receiver, whose
	 * callback carries no app id; the other receivers use the app id from their broadcast.
	 */
	private String appId;
	private VPWaitDialog waitDialog;
	
	@Override
	protected void setupCategoryBar() {
		// The bar is always hidden here; onPostExecute shows it again once the load yields more
		// than one tab.
		this.categoryBar.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		appId = VPApplication.getInstance().getCatalogManager().getCurrentAppId();
		
		// setup the title
		setupActionBar(getResources().getString(R.string.archive_pages_title), R.drawable.transparent_bg_resource);
		
		// Registered here and removed in onPause, so each resume and pause pair registers each
		// receiver once.
		registerReceivers(this.getActivity());
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				XRLog.v("onPreExecute");
				super.onPreExecute();
				FragmentSavedArchive.this.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showWaitDialog();
					}
				});
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// Runs on a worker thread; the map is read back on the UI thread in onPostExecute
				// after this returns.
				issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				XRLog.v("onPostExecute");
				super.onPostExecute(result);
				// A fragment left before the load ended has no screen to fill.
				if (!isAdded())
					return;
				// The empty state is set first, then the tabs; initTabs with no keys falls back to
				// setupCategoryBar, which hides the bar.
				initNoContentItems();
				initTabs();
				if(getTabs().size() > 1)
					categoryBar.setVisibility(View.VISIBLE);
				dismissWaitDialog();
			}
		};
		// THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of waiting
		// behind them on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		// The load may still be running here, so the base works on issueMap as it stands now;
		// onPostExecute redoes the empty state and the tabs from the loaded map.
		super.onResume();
	}
	
	/**
	 * Rebuilds the tabs from the current issueMap, then walks the rows the list holds as child
	 * views. Inside each ArchiveViewGroup it walks the flow layout to find the ArchiveIssueView
	 * whose item id equals id, and refreshes that view's state. Only existing child views are
	 * visited, so an issue with no row on screen is not touched here.
	 */
	private void refreshItemView(Long id){

		XRLog.d("refreshItemView "+id);
		
		initTabs();
		
		for (int i = 0; i < issueListView.getChildCount(); i++) {
			if(issueListView.getChildAt(i) instanceof ArchiveViewGroup){
				ArchiveViewGroup archiveViewGroup = (ArchiveViewGroup) issueListView.getChildAt(i);
				
				for (int j = 0; j < archiveViewGroup.getFlowLayout().getChildCount(); j++) {
					if(archiveViewGroup.getFlowLayout().getChildAt(j) instanceof ArchiveIssueView){
						ArchiveIssueView archiveIssueView = (ArchiveIssueView) archiveViewGroup.getFlowLayout().getChildAt(j);
						// Long.compareTo compares values, so two distinct Long objects holding the
						// same id match.
						if(id.compareTo(archiveIssueView.getItem().getId()) == 0){
							archiveIssueView.refreshItemState();
							
							// With a single row left, the list is reset to the first tab's items.
							// With no tabs at all, the list and the bar are hidden and
							// setupNoContentResources shows the empty state.
							if(issueListView.getChildCount() == 1){
								if(getTabs().size() > 0){
									String category = getTabs().get(0).getTag();
									issueListView.setAdapter(this.createAdapter(0, issueMap.get(category)));
								}
								else{
									setupNoContentResources();
									this.issueListView.setVisibility(View.GONE);
									this.categoryBar.setVisibility(View.GONE);
								}
							}
							
							// This break leaves only the loop over the flow layout; the outer loop
							// goes on with the next row.
							break;
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * The started, purchased and readable broadcasts only reload issueMap; the list shows the new
	 * data at the next tab selection or rebuild.
	 */
	IssueDownloadStartedReceiver downloadStartedReceiver = new IssueDownloadStartedReceiver() {
		@Override
		public void onIssueDownloadStarted(String appId, Long id, boolean isUpdate) {
			XRLog.v("downloadStarted");
			issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
		}
	};
	
	ItemPurchasedReceiver itemPurchasedReceiver = new ItemPurchasedReceiver() {
		@Override
		public void onItemPurchased(String itemId) {
			XRLog.v("itemPurchased");
			issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
		}
	};
	
	/**
	 * Reloads the map for the broadcast's app id, then refreshes the view of the paused issue.
	 */
	IssueDownloadPauseReceiver downloadPauseReceiver = new IssueDownloadPauseReceiver() {
		@Override
		public void onIssueDownloadPaused(String appId, Long id, boolean isUpdate) {
			XRLog.v("downloadPause");
			issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
			refreshItemView(id);
		}
	};
	
	/**
	 * Progress is only logged; no view changes here.
	 */
	IssueDownloadProgressReceiver downloadProgressReceiver = new IssueDownloadProgressReceiver() {
		@Override
		public void onIssueDownloadProgress(int progress, String appId, Long id, boolean isUpdate) {
			XRLog.v("downloadProgress");
		}
	};
	
	IssueDownloadResultReceiver downloadResultReceiver = new IssueDownloadResultReceiver() {
		@Override
		public void onIssueDownloadResult(String appId, Long id, IssueDownloadResult result, boolean isUpdate) {
			XRLog.v("downloadResult - " + result);
			issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
			refreshItemView(id);
			
			((VPBaseNewsstandActivity) FragmentSavedArchive.this.getActivity()).handleDownloadResult(result);
		}
	};
	
	IssueReadableReceiver issueReadableReceiver = new IssueReadableReceiver() {
		@Override
		public void onIssueReadable(String appId, Long id, boolean isUpdate) {
			XRLog.v("issueReadable");
			issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId);
		}
	};
	
	private void registerReceivers(Context context){
		downloadPauseReceiver.registerReceiver(context);
		downloadProgressReceiver.registerReceiver(context);
		downloadStartedReceiver.registerReceiver(context);
		downloadResultReceiver.registerReceiver(context);
		issueReadableReceiver.registerReceiver(context);
		itemPurchasedReceiver.registerReceiver(context);
	}
	
	private void unregisterReceivers(Context context){
		downloadPauseReceiver.unregisterReceiver(context);
		downloadProgressReceiver.unregisterReceiver(context);
		downloadStartedReceiver.unregisterReceiver(context);
		downloadResultReceiver.unregisterReceiver(context);
		issueReadableReceiver.unregisterReceiver(context);
		itemPurchasedReceiver.unregisterReceiver(context);
	}

	/**
	 * Receivers are removed before the base pause so no broadcast reaches a paused fragment. The
	 * wait dialog goes with the screen; the next resume loads again and shows it again.
	 */
	@Override
	public void onPause() {
		unregisterReceivers(this.getActivity());
		dismissWaitDialog();
		super.onPause();
	}
	
	/**
	 * A dialog is created only when none is held, so repeated calls show the same one.
	 */
	protected synchronized void showWaitDialog() {
		if (this.waitDialog == null) {
			this.waitDialog = new VPWaitDialog(this.getActivity(), false, null);
			this.waitDialog.setCancelable(false);
		}
		this.waitDialog.show();
	}

	/**
	 * The field is cleared even when the dialog was not showing, so the next showWaitDialog builds
	 * a new dialog for the current activity.
	 */
	protected synchronized void dismissWaitDialog() {
		if (this.waitDialog != null) {
			if (this.waitDialog.isShowing())
				this.waitDialog.dismiss();
		}
		this.waitDialog = null;
	}
	
	@Override
	protected void setupNoContentResources() {
		// Also makes the empty-state container visible, which refreshItemView relies on when no
		// tabs remain.
		icon.setImageResource(R.drawable.icon_nocontent_archive);
		label.setText(R.string.no_content_archive_text);
		description.setText(R.string.no_content_archive_label);		
		containerNoContentItems.setVisibility(View.VISIBLE);
	}

	@Override
	protected ArrayAdapter<?> createAdapter(int textViewId, List<ICatalogItem> objects) {
		// A null list and an empty list both give an adapter over a new empty list, so
		// ArchiveItemsAdapter never receives null even when issueMap.get finds no key.
		if(objects != null && objects.size() > 0)
			return new ArchiveItemsAdapter(getActivity(), textViewId, objects);
		else{
			return new ArchiveItemsAdapter(getActivity(), textViewId, new ArrayList<>());
		}
	}
	
	/**
	 * Left empty so the base onResume does not decide the empty state before the load ends;
	 * onPostExecute calls initNoContentItems instead.
	 */
	@Override
	protected void setupNoContentItems() {
	}
	
    /**
     * Left empty for the same reason; onPostExecute and refreshItemView call initTabs directly.
     */
    @Override
    protected void setupTabs() {
    }

	@Override
	public String getName() {
		return FragmentSavedArchive.class.getSimpleName();
	}

	@Override
	public VPAppSection getSectionName() {
		// Passed to the section-open tracking in the base onResume.
		return VPAppSection.ARCHIVE;
	}
}
