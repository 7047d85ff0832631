/*
 * Plays a video full screen in a black RelativeLayout, with a system MediaController and a
 * centered spinner that is hidden once the video is prepared. The launching intent supplies the
 * URI, a start position in milliseconds and the ids used to find the matching extra for tracking.
 * START and END view events are sent on resume and pause when an extra is found. Back stops
 * playback and closes the activity.
 */
package com.selsaria.viewerplus.ui.extras.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;

public class VPVideoPlayerActivity extends Activity {

	public static final String EXTRA_VIDEO_URI = "VIDEO_URI";
	public static final String EXTRA_VIDEO_URL = "VIDEO_URL";
	public static final String EXTRA_VIDEO_TIME = "videoTime";

	public static final String EXTRA_ISSUE_ID = "issueId";
	public static final String EXTRA_PAGE_ID = "pageId";
	public static final String EXTRA_AREA_ID = "areaId";

	private VideoView mVideoView;
	private MediaController mMediaController;
	private IExtra mExtra;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// A translucent window pixel format is set before any content, for the video surface.
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// Video View
		mVideoView = new VideoView(this);
		mVideoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mMediaController =  new MediaController(this);
		mVideoView.setMediaController(mMediaController);
		// Anchoring the controller to the video makes its control bar appear over the video.
		mMediaController.setAnchorView(mVideoView);

		// Progress Bar
		final ProgressBar progressBar = new ProgressBar(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Centered over the video, the spinner shows until onPrepared hides it.
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setLayoutParams(params);

		// Relative Layout
		RelativeLayout relativeLayout = new RelativeLayout(this);
		relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		relativeLayout.setGravity(Gravity.CENTER);
		relativeLayout.setBackgroundColor(Color.BLACK);
		relativeLayout.addView(mVideoView);
		relativeLayout.addView(progressBar);

		Intent intent = getIntent();	

		String videoUrl = intent.getStringExtra(EXTRA_VIDEO_URI);	
		// Advertising actions put their video under EXTRA_VIDEO_URL
		if (videoUrl == null) videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL);
		
		// Missing ids default to -1, and the lookup may then return no extra, which turns tracking
		// off.
		long issueId = intent.getLongExtra(EXTRA_ISSUE_ID, -1L);
		long pageId = intent.getLongExtra(EXTRA_PAGE_ID, -1L);
		long areaId = intent.getLongExtra(EXTRA_AREA_ID, -1L);
		

		// The start offset is in milliseconds and defaults to 0, the beginning.
		int currentPosition = intent.getIntExtra(EXTRA_VIDEO_TIME, 0);
		mExtra = VPApplication.getInstance().getIssueManager().getIssue().getExtraForPageIdAndAreaId(
				issueId, 
				pageId, 
				areaId
				);
		
		XRLog.d("Video URI: " + videoUrl);
		
		mVideoView.setVideoURI(Uri.parse(videoUrl));
		mVideoView.start();
		// A seek issued before preparation is held by VideoView and applied once the media is
		// ready, so playback resumes at the passed position.
		mVideoView.seekTo(currentPosition);

		// Preparation completes in a later callback, so registering the listener after start still
		// catches it.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(MediaPlayer mp) {
				progressBar.setVisibility(View.GONE);
				mMediaController.show();
			}
		});

		setContentView(relativeLayout);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mExtra != null) {
			ICatalogItem catalogItem = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem();
			VPApplication.getInstance().getVPTracker2().trackExtraContentView(catalogItem, mExtra, VPTrackerInterface2.EventState.START);
		}
	}
	
	@Override
	protected void onPause() {
		// Pausing here keeps audio from playing on while another screen is in front.
		mVideoView.pause();
		if (mExtra != null) {
			ICatalogItem catalogItem = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem();
			VPApplication.getInstance().getVPTracker2().trackExtraContentView(catalogItem, mExtra, VPTrackerInterface2.EventState.END);
		}
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Stopping before finish releases the media player right away rather than waiting for
		// teardown.
		mVideoView.stopPlayback();
		finish();
	}
}
