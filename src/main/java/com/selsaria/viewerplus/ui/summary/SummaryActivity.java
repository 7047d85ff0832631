/*
 * Shows an issue's table of contents: a list of article rows under a header with the small cover,
 * magazine name and label, set over a blurred copy of the cover. onCreate reads the issue and app
 * ids from the intent. It then calls init, which inflates the layout, looks up the catalog item
 * and builds the adapter, and createAdapter builds the header through setHeader before handing it
 * over. The cover is loaded twice, once into the small image view and once through
 * applyBlurEffect, whose background task crossfades the blurred bitmap into the header container.
 * The running blur task and the last background are kept across runs, so each new blur fades from
 * the previous one.
 */
package com.selsaria.viewerplus.ui.summary;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPFragmentActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPBitmapUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.summary.adapter.SummaryAdapter;

public class SummaryActivity extends VPFragmentActivity implements
		VPTrackerSectionInterface {

	protected String appId;
	public static final String EXTRA_APP_ID = "appId";
	public static final String EXTRA_ISSUE_ID = "item";
	/**
	 * -1 is the fallback when the intent has no issue id, and it is passed unchanged to the
	 * catalog and issue lookups.
	 */
	protected long issueId = -1;
	protected ICatalogItem item;
	private RecyclerView mRecyclerView;
	private View summaryHeader;
	private LinearLayout containerHeader;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * At most one blur task is referenced at a time, and applyBlurEffect cancels an unfinished one
	 * before replacing it.
	 */
	private AsyncTask<Bitmap, Void, Bitmap> blurEffectTask;
	/**
	 * The drawable the next crossfade starts from: null until the first blur completes, then the
	 * last blurred bitmap.
	 */
	private Drawable oldBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only non-tablets are locked to portrait.
		if (!VPUtilities.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setHomeButtonEnabled(true);
			supportActionBar.setDisplayShowTitleEnabled(true);
		}

		// getExtras() is dereferenced directly, so the intent must carry at least one extra.
		issueId = getIntent().getExtras().getLong(EXTRA_ISSUE_ID, -1);
		appId = getIntent().getExtras().getString(EXTRA_APP_ID);
		if (appId == null) {
			// Falls back to the catalog manager's current app when the intent names none.
			appId = VPApplication.getInstance().getCatalogManager()
					.getCurrentAppId();
		}
		XRLog.d("onCreate summary: issueId " + issueId);
		init();

	}

	private void init() {
		// Everything built here is rebuilt when onConfigurationChanged calls init again, including
		// a fresh cover load and blur.
		setContentView(R.layout.activity_summary);
		item = VPApplication.getInstance().getCatalogManager().getCatalog()
				.getIssueForId(appId, issueId);

		mRecyclerView = (RecyclerView) findViewById(R.id.summary_recycler_view);
		createAdapter(mRecyclerView);

	}

	private void setHeader() {
		// Inflated against the recycler view only for its layout params, not attached;
		// createAdapter hands it to the adapter as the parallax header.
		summaryHeader = this.getLayoutInflater().inflate(
				R.layout.view_summary_header, mRecyclerView, false);
		containerHeader = (LinearLayout) summaryHeader
				.findViewById(R.id.container_summary_header);
		ImageView coverSmall = (ImageView) summaryHeader
				.findViewById(R.id.summary_cover);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true).build();

		imageLoader.displayImage(item.getCoverSmallUrl(), coverSmall, options);
		// The same URL is fetched again as a bitmap for the blurred background.
		applyBlurEffect(item.getCoverSmallUrl());
		TextView title = (TextView) summaryHeader
				.findViewById(R.id.summary_magazine_name);
		title.setText(item.getMagazineName());
		TextView label = (TextView) summaryHeader
				.findViewById(R.id.summary_magazine_label);
		label.setText(item.getLabel());
	}

	private void createAdapter(RecyclerView mRecyclerView) {
		IIssueManager jsonReader = VPApplication.getInstance()
				.getIssueManager();
		// The adapter receives this issue's sections and flattens their articles into one row
		// list.
		SummaryAdapter adapter = new SummaryAdapter(jsonReader.getIssue()
				.getSections(issueId), issueId);

		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Must run before setParallaxHeader because it assigns summaryHeader; with the order
		// swapped the header would be null.
		setHeader();
		adapter.setParallaxHeader(summaryHeader, mRecyclerView);

		mRecyclerView.setAdapter(adapter);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		init();
	}

	/**
	 * Its single View parameter fits the signature a layout onClick attribute calls.
	 */
	public void close(View view) {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// The home button enabled in onCreate closes this screen.
		if (itemId == android.R.id.home) {
			finish();
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports a summary open each time the screen returns to the front, not only on first
		// creation.
		VPApplication.getInstance().getVPTracker2()
				.trackAppSectionOpen(VPAppSection.SUMMARY, item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	protected AsyncTask<Bitmap, Void, Bitmap> getNewBlurTask() {
		return new AsyncTask<Bitmap, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Bitmap... params) {
				// Runs on a background thread; the result is only used in onPostExecute on the
				// main thread.
				return VPBitmapUtils.createBlurredImage(80, params[0], 0.3f);
			}

			@Override
			protected void onPostExecute(Bitmap result) {

				// On the first blur there is no earlier image, so the fade starts from a
				// transparent resource.
				if (oldBackground == null)
					oldBackground = getResources().getDrawable(
							R.drawable.transparent_bg_resource);

				BitmapDrawable nb = new BitmapDrawable(getResources(), result);
				Drawable[] drawables = { oldBackground, nb };
				TransitionDrawable trans = new TransitionDrawable(drawables);
				// setBackground is tried only if setBackgroundDrawable throws; if both fail the
				// error is ignored and the transition still starts.
				try {
					containerHeader.setBackgroundDrawable(trans);
				} catch (Exception e) {
					try {
						containerHeader.setBackground(trans);
					} catch (Exception e1) {
					}
				}
				trans.startTransition(300);

				// A later blur, such as after init runs again, then fades from this image rather
				// than from transparent.
				oldBackground = nb;

			}

		};
	}

	protected void applyBlurEffect(String cover) {
		// Start, failure and cancel callbacks are empty, so a failed load leaves the header
		// without a blur.
		ImageLoader.getInstance().loadImage(cover, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String cover, View view, Bitmap bmp) {
				// An AsyncTask can run only once, so every branch creates a new task; only an
				// unfinished, uncancelled one is cancelled first.
				if (blurEffectTask == null) {
					blurEffectTask = getNewBlurTask();
				} else if (blurEffectTask.isCancelled()
						|| blurEffectTask.getStatus().equals(
								AsyncTask.Status.FINISHED)) {
					blurEffectTask = getNewBlurTask();
				} else {
					blurEffectTask.cancel(true);
					blurEffectTask = getNewBlurTask();
				}
				// The serial executor runs blur tasks one after another, never in parallel.
				blurEffectTask.executeOnExecutor(
						AsyncTask.SERIAL_EXECUTOR,
						new Bitmap[] { bmp });
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}

		});
	}

	@Override
	public VPAppSection getSectionName() {
		return null;
	}

}
