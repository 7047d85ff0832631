package com.selsaria.viewerplus.ui.extras.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.ui.extras.VPExtraInPlaceView;

/**
 * A view for playing videos.
 * 
 */
public class VPVideoView extends VPExtraInPlaceView {

	/**
	 * The video controller.
	 */
	private VPVideoController mVideoController;

	/**
	 * The video view itself.
	 */
	private VideoView mVideoView;

	/**
	 * The thumbnail of the video (to be displayed when the video is not playing).
	 */
	private Drawable mThumbnailDrawable;

	/**
	 * Indicates whether the video player has been initialized or not.
	 */
	private boolean isInitialized = false;

	/**
	 * The close button, if one has been enabled.
	 */
	private ImageView mCloseButton;

	public IArea mArea;
	private IExtra mExtra;

	/**
	 * Constructor.
	 * 
	 * @param context
	 */
	public VPVideoView(Context context, IArea area, IExtra theExtra) {
		super(context);

		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		// Neither source is set yet; startVideo prefers the path and falls back to the URI, so one
		// setter must be called before the first tap.
		mPathVideoResource = null;
		mURIVideoResource = null;
		mArea = area;
		mExtra = theExtra;

		// The play icon is the only child until the first tap; startVideo removes it along with
		// everything else.
		addInplaceVideoIcon();
	}

	/**
	 * Creates the video view and its controller and adds them to this view.
	 * 
	 * @param context
	 */
	private void initVideoView(Context context) {
		/* Instantiate the VideoView */
		mVideoView = new VideoView(context);
		RelativeLayout.LayoutParams videoViewLayoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		videoViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mVideoView.setLayoutParams(videoViewLayoutParams);

		/* Instantiate the controller */
		mVideoController = new VPVideoController(context);
		RelativeLayout.LayoutParams videoControllerLayoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		videoControllerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mVideoController.setLayoutParams(videoControllerLayoutParams);
		mVideoController.setGravity(RelativeLayout.CENTER_VERTICAL);

		mVideoView.getHolder().setSizeFromLayout();
		mVideoView.setZOrderOnTop(false);

		// On completion the view returns to its idle look (thumbnail plus play icon) and clears
		// isInitialized, so the next tap rebuilds the player from scratch.
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				removeAllViews();
				setThumbnail(mThumbnailDrawable);
				addInplaceVideoIcon();
				if (mCloseButton != null) {
					addView(mCloseButton);
				}
				isInitialized = false;
			}
		});

		// Playback begins only once the media is prepared; starting before this point would fail
		// on a remote URI still loading.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});

		// The path wins over the URI, matching the order used in startVideo. If both are null, the
		// URI branch throws on toString().
		String videoPath = "";
		if (mPathVideoResource != null) {
			videoPath = mPathVideoResource;
		} else if (mURIVideoResource.toString() != null) {
			videoPath = mURIVideoResource.toString();
		}
		mVideoController.setVideoView(mVideoView, videoPath);

		// The controller is added after the video so it draws on top, aligned to the bottom edge.
		addView(mVideoView);
		addView(mVideoController);
	}
	
	/**
	 * Adds video inplace icon to view
	 */
	private void addInplaceVideoIcon()
	{
		// Add play icon image ...
		ImageView hidden = new ImageView(getContext());
		RelativeLayout.LayoutParams layoutIcon = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutIcon.addRule(RelativeLayout.CENTER_IN_PARENT);
		hidden.setLayoutParams(layoutIcon);
		hidden.setImageDrawable(getResources().getDrawable(R.drawable.icon_extra_inplace_video));
		addView(hidden);
	}

	/**
	 * The path of the file containing the video resource.
	 */
	private String mPathVideoResource;

	/**
	 * Returns the path of the video resource.
	 * 
	 * @return
	 */
	public String getPathVideoResource() {
		return mPathVideoResource;
	}

	/**
	 * Sets the path of the video resource.
	 * 
	 * @param pathVideoResource
	 */
	public void setPathVideoResource(String pathVideoResource) {
		mPathVideoResource = pathVideoResource;
	}

	/**
	 * THe URI of the file containing the video.
	 */
	private Uri mURIVideoResource;

	/**
	 * Returns the URI of the video resource.
	 * 
	 * @return
	 */
	public Uri getURIVideoResource() {
		return mURIVideoResource;
	}

	/**
	 * Sets the URI of the video resource.
	 * 
	 * @param uriVideoResource
	 */
	public void setURIVideoResource(Uri uriVideoResource) {
		mURIVideoResource = uriVideoResource;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		/* Make call to parent's callback */
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		/* Set the width */
		int modeWidth = View.MeasureSpec.getMode(widthMeasureSpec);
		// A size is taken from the spec only in EXACTLY mode; with AT_MOST or UNSPECIFIED the size
		// measured by the parent class is kept, so WRAP_CONTENT follows the children.
		int measuredWidth = modeWidth != View.MeasureSpec.EXACTLY ? getMeasuredWidth() : View.MeasureSpec
			.getSize(widthMeasureSpec);

		/* Set the height */
		int modeHeight = View.MeasureSpec.getMode(heightMeasureSpec);
		int measuredHeight = modeHeight != View.MeasureSpec.EXACTLY ? getMeasuredHeight() : View.MeasureSpec
			.getSize(heightMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every layout pass, including one at origin (0, 0), positions the children.
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Set the thumbnail to be displayed when the video is not playing.
	 * 
	 * @param drawable
	 */
	@SuppressLint("NewApi")
	public void setThumbnail(Drawable drawable) {
		mThumbnailDrawable = drawable;

		// setBackgroundDrawable is tried first; setBackground is only used if that call throws.
		try {

			setBackgroundDrawable(drawable);
		} catch (Exception e) {
			try {
				setBackground(drawable);
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stops the parent (for example a pager) from stealing the gesture, so the whole touch
		// sequence reaches this view.
		this.getParent().requestDisallowInterceptTouchEvent(true);
		// The video starts on finger release, not on press, so a drag that began here still ends
		// in a tap action.
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			startVideo();
		}
		// Always consumes the event, so views underneath never receive touches on this area.
		return true;
	}

	/**
	 * Starts the video player.
	 */
	public void startVideo() {
		// Repeated taps while a video is active do nothing; only the completion listener resets
		// this flag.
		if (!isInitialized) {
			/* Release old video view and mVideoController if any */
			removeAllViews();

			initVideoView(getContext());
			if (mCloseButton != null) {
				addView(mCloseButton);
			}
			// A black background replaces the thumbnail during playback; the thumbnail is restored
			// on completion.
			setBackgroundResource(R.color.black);

			/* Load video from local resources if available */
			if (mPathVideoResource != null) {
				mVideoView.setVideoPath(mPathVideoResource);
				XRLog.d("Starting video from file: " + mPathVideoResource);
			} else {
				/* If not, load video from remote source if available */
				mVideoView.setVideoURI(mURIVideoResource);
				XRLog.d("Starting video URL: " + mURIVideoResource);
			}

			/* Start video */
			mVideoController.playVideo();

			// Tracking
			ICatalogItem catalogItem = VPApplication.getInstance().getIssueManager()
				.getIssue().getCatalogItem();
			VPApplication.getInstance().getVPTracker2()
				.trackExtraContentView(catalogItem, mExtra, VPTrackerInterface2.EventState.PUNCTUAL);

			// The flag is set last; if tracking throws, the next tap will rebuild the player
			// again.
			isInitialized = true;
		}
	}

	@Override
	public void setCloseButtonEnabled(boolean enabled) {
		// Passing false adds nothing and does not remove a close button that was added earlier.
		if (enabled) {
			ImageView view = new ImageView(getContext());
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCloseButtonClick(VPVideoView.this);
				}
			});
			view.setImageResource(R.drawable.icon_extra_inplace_close);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			view.setLayoutParams(params);
			addView(view);
			mCloseButton = view;
		}
	}

	/**
	 * Always opaque, so views behind it are not drawn; this relies on the thumbnail or black
	 * background covering the whole area.
	 */
	@Override
	public boolean isOpaque() {
		return true;
	}
}
