/*
 * Playback controls for an in-place VideoView: play/pause, stop, full screen and a seek bar
 * measured in milliseconds. setVideoView must be called before the buttons or playVideo are used,
 * because it wires the listeners and stores the view. While the video plays, a one-second runnable
 * moves the seek bar. Each interaction shows the bar and restarts a 3000 ms hide timer.
 */
package com.selsaria.viewerplus.ui.extras.video;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.selsaria.viewerplus.R;

public class VPVideoController extends LinearLayout {

	private static final int TIME = 1000;
	private static final int TIME_TO_DISAPPEAR = 3000;

	private ImageButton playButton;
	private ImageButton fullscreenButton;
	private ImageButton stopButton;
	private SeekBar videoSeek;

	private Context mContext;
	private VideoView mVideoView;
	private String mVideoUri;

	/**
	 * Created on the constructing thread, normally the UI thread, so hide callbacks run there.
	 */
	Handler mHandler = new Handler();

	/**
	 * Reposts itself every TIME ms only while the video plays, so the chain ends when playback
	 * pauses or stops.
	 */
	private Runnable onEverySecond = new Runnable() {
		public void run() {			
			if (videoSeek != null) {
				videoSeek.setProgress(mVideoView.getCurrentPosition());
			}
			if (mVideoView.isPlaying()) {
				videoSeek.postDelayed(onEverySecond, TIME);
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener mChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (mVideoView == null) {
				return;
			}

			if (!fromUser) {
				// We're not interested in programmatically generated changes to
				// the progress bar's position.
				return;
			}

			// Progress is in milliseconds because the maximum is set to the video duration in
			// onPrepared.
			mVideoView.seekTo(progress);
			
			// Removing the pending hide before posting a new one restarts the 3000 ms countdown
			// instead of stacking timers.
			mHandler.removeCallbacks(mRunnable);
			setVisibility(View.VISIBLE);
			mHandler.postDelayed(mRunnable, TIME_TO_DISAPPEAR);	
		}
	};
	
	private final Runnable mRunnable = new Runnable() {
		public void run() {
			if (getVisibility() == View.VISIBLE) {
				hide();
			}
		}
	};

	public VPVideoController(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public VPVideoController(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	public VPVideoController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		init();
	}

	private void init() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.video_controller, this, true);

		setOrientation(HORIZONTAL);
		setBackgroundResource(R.color.translucent_black_20);
		
		playButton = (ImageButton) findViewById(R.id.play_button);
		stopButton = (ImageButton) findViewById(R.id.stop_button);
		fullscreenButton = (ImageButton) findViewById(R.id.full_screen_button);

		videoSeek = (SeekBar) findViewById(R.id.video_seekBar);
		videoSeek.setOnSeekBarChangeListener(mChangeListener);
	}

	public void setVideoView(VideoView videoView, String videoUrl){
		this.mVideoView = videoView;
		this.mVideoUri = videoUrl;
		playButton.setOnClickListener(new OnClickListener(){		
			@Override
			public void onClick(View v) {
				playVideo();
				
				mHandler.removeCallbacks(mRunnable);
				setVisibility(View.VISIBLE);
				mHandler.postDelayed(mRunnable, TIME_TO_DISAPPEAR);
			}           	
		});

		stopButton.setOnClickListener(new OnClickListener(){		
			@Override
			public void onClick(View v) {
				mVideoView.stopPlayback();
				// Calling resume after stopPlayback reopens the same video, so play can start it
				// again from the beginning.
				mVideoView.resume();
				playButton.setImageResource(R.drawable.icon_extra_inplace_play);
				
				mHandler.removeCallbacks(mRunnable);
				setVisibility(View.VISIBLE);
				mHandler.postDelayed(mRunnable, TIME_TO_DISAPPEAR);
			}           	
		});

		fullscreenButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				launchFullScreenVideo();
			}          	
		});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Rewinding to 0 and resetting the icon leave the control ready to replay.
				mVideoView.seekTo(0);
				videoSeek.setProgress(mVideoView.getCurrentPosition());
				playButton.setImageResource(R.drawable.icon_extra_inplace_play);
			}
		});

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

			@Override
			public void onPrepared(MediaPlayer mp) {
				videoSeek.setMax(mVideoView.getDuration());
				// The seek bar maximum is the duration in milliseconds, and position tracking
				// starts one second after preparation.
				videoSeek.postDelayed(onEverySecond, TIME);				
			}

		});

		mVideoView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Tapping the video toggles the bar. Showing it also arms the auto-hide.
				if (VPVideoController.this.getVisibility() == GONE) {
					mHandler.removeCallbacks(mRunnable);
					VPVideoController.this.show();
					mHandler.postDelayed(mRunnable, TIME_TO_DISAPPEAR);
				} else {
					VPVideoController.this.hide();
				}
				// Returning false leaves the touch for the VideoView's own handling.
				return false;
			}
		});
	}

	protected void launchFullScreenVideo() {		
		Intent fullScreenVideo = new Intent(mContext, VPVideoPlayerActivity.class);

		fullScreenVideo.putExtra(VPVideoPlayerActivity.EXTRA_VIDEO_URI, mVideoUri);
		// The position is passed in milliseconds so the full-screen player can resume at the same
		// point.
		fullScreenVideo.putExtra(VPVideoPlayerActivity.EXTRA_VIDEO_TIME, mVideoView.getCurrentPosition());

		mContext.startActivity(fullScreenVideo);

		// Only the icon is reset here, and the in-place video is not paused by this call.
		playButton.setImageResource(R.drawable.icon_extra_inplace_play);
	}

	public void playVideo() {
		// Toggles playback: a playing video is paused; otherwise playback starts and seek-bar
		// updates resume.
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
			playButton.setImageResource(R.drawable.icon_extra_inplace_play);
		} else {
			mVideoView.start();
			playButton.setImageResource(R.drawable.icon_extra_inplace_pause);
			videoSeek.postDelayed(onEverySecond, TIME);
		}
	}

	public void hide() {
		VPVideoController.this.setVisibility(View.GONE);
	}

	public void show() {
		VPVideoController.this.setVisibility(View.VISIBLE);
	}
}
