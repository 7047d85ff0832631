/*
 * Shows a 360-degree photo in place by filling an HTML asset template with the image URI and its
 * pixel size and loading the result into a WebView from the inflated layout. Touches on the
 * WebView keep the parent from intercepting, make the icon visible through a timer and tell a tap
 * from a drag. A tap is passed on as a click on this view.
 */
package com.selsaria.viewerplus.ui.extras.photo360;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.IOException;

public class VPPhoto360View extends RelativeLayout {

	private static final String TEMPLATE_FILEPATH = "Photo360/360.html";

	public IArea mArea;
	private WebView mWebView;
	private ImageView mIconImageView;
	private float mDownPosX, mDownPosY;
	private boolean mMoveOccurred;

	private CountDownTimer mIconTimer = null;

	public VPPhoto360View(Context context, AttributeSet attrs, int defStyle, IArea area) {
		super(context, attrs, defStyle);
		init(area);
	}

	public VPPhoto360View(Context context, AttributeSet attrs, IArea area) {
		super(context, attrs);
		init(area);
	}

	public VPPhoto360View(Context context, IArea area) {
		super(context);
		init(area);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = 0, h = 0;

		// Only EXACTLY specs give a size; any other mode measures as 0.
		w = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : w);
		h = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : h);

		setMeasuredDimension(w, h);
	}

	private void init(IArea area) {
		mArea = area;
		
		inflate(getContext(), R.layout.view_photo360_inplace, this);

		mWebView = (WebView) findViewById(R.id.webview_photo360_inplace);
		mIconImageView = (ImageView) findViewById(R.id.icon_photo360_inplace);

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(params);
		// Touches go to this listener before the WebView handles them.
		mWebView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motion) {
				// This is called on every event so that parents such as pagers do not take over a
				// pan inside the panorama.
				VPPhoto360View.this.getParent().requestDisallowInterceptTouchEvent(true);
				
				// To show Icon when user interact with Webview
				mIconTimer = VPUtilities.handleVisibilityTimer(mIconImageView, mIconTimer, true);
				
				switch(motion.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mMoveOccurred = false;
					mDownPosX = motion.getX();
					mDownPosY = motion.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					// A slop of 3 pixels in either axis marks a drag. For example, a finger that
					// goes down at x 10 and moves to 12 still counts as a tap, but one that moves
					// to 14 does not.
					if ( (Math.abs(motion.getX() - mDownPosX) > 3.f) || (Math.abs(motion.getY() - mDownPosY) > 3.f) ) {
						mMoveOccurred = true;
					}
					break;
				case MotionEvent.ACTION_UP:
					if ( mMoveOccurred != true ) {
						VPPhoto360View.this.performClick();
					}
					break;
				}
				// The result of this view's own onTouchEvent decides whether the event is
				// consumed, so the WebView may never see it.
				return VPPhoto360View.this.onTouchEvent(motion);
			}
		});

		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);

		WebSettings settings = mWebView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
	}

	public void loadImageURI(String imageUri) {
		Point imageSize = VPUtilities.getImageSize(imageUri);
				
		String template = "";
		try {
			// The template's format specifiers are filled in order with the URI, the width and the
			// height.
			template = String.format(VPUtilities.inputStreamToString(getContext().getAssets().open(TEMPLATE_FILEPATH)), imageUri, imageSize.x, imageSize.y);
		} catch (IOException e) {
			// If the asset cannot be read, the template stays empty and an empty page is loaded.
			e.printStackTrace();
		}
		// The asset base URL lets relative paths inside the template resolve to files under the
		// app's assets.
		mWebView.loadDataWithBaseURL("file:///android_asset/", template, "text/html", "UTF-8", "");
	}

	public void destroy() {
		mWebView.destroy();
	}
}
