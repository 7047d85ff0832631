/*
 * Hosts a WebView that fills this in-place extra view and loads pages with JavaScript, file access
 * and DOM storage turned on. Measuring takes only exact sizes from the parent, and layout
 * stretches the WebView to the view's full bounds. Touch interception decides, on each event,
 * whether the parent may take over the gesture.
 */
package com.selsaria.viewerplus.ui.extras.html;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.selsaria.viewerplus.ui.extras.VPExtraInPlaceView;

public class VPWebViewInPlace extends VPExtraInPlaceView {

	private WebView mWebView;

	public VPWebViewInPlace(Context context) {
		super(context);
		init(context);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init(Context context) {
		mWebView = new WebView(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(params);

		WebSettings settings = mWebView.getSettings();
		// JELLY_BEAN_MR2 is API 18, so plugin state is only set on older releases.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			settings.setPluginState(WebSettings.PluginState.ON);
		} 

		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		// An initial scale of 1 percent, together with overview mode and a wide viewport, opens
		// pages zoomed out to fit the view's width.
		mWebView.setInitialScale(1); 

		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		
		// An empty anonymous WebChromeClient installs the default chrome behaviour rather than
		// leaving no chrome client.
		mWebView.setWebChromeClient(new WebChromeClient () {});

		addView(mWebView);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Any dimension whose mode is not EXACTLY is measured as 0, so a WRAP_CONTENT parent gets
		// a zero size for it.
		int w = 0, h = 0;

		w = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ?MeasureSpec.getSize(widthMeasureSpec): w);
		h = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ?MeasureSpec.getSize(heightMeasureSpec): h);

		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (mWebView != null) {
			// Adding 0f turns the int size into a float, and it is cast back to int for the layout
			// call.
			final float w = getWidth() + 0f;
			final float h = getHeight() + 0f;

			mWebView.layout((int)0f, (int)0f, (int)w, (int)h);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// A move while this view cannot scroll further right lets the parent intercept, for
		// example to page sideways. Every other event blocks parent interception.
		if(e.getActionMasked() == MotionEvent.ACTION_MOVE && !this.canScrollHorizontally(1)){
			getParent().requestDisallowInterceptTouchEvent(false);
			return super.onInterceptTouchEvent(e);
		}
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.onInterceptTouchEvent(e);
	}

	public void loadUrl(String url) {
		mWebView.loadUrl(url);
	}

	public void destroy() {
		mWebView.destroy();
	}
}
