/*
 * A WebView subclass whose three constructors all call an empty init hook, so it behaves as a
 * plain WebView.
 */
package com.selsaria.viewerplus.ui.extras.photo360;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class VPPhoto360WebView extends WebView {

	public VPPhoto360WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public VPPhoto360WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VPPhoto360WebView(Context context) {
		super(context);
		init();
	}

	/**
	 * Shared setup point for every constructor; it does nothing yet.
	 */
	private void init() {
	}
}
