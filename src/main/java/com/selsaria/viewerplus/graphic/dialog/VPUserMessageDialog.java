/*
 * Shows a plain text message in a titled dialog whose window wraps its content and sits centered
 * on screen. The public constructor calls init, which stores the context and message before
 * calling setContentView. It does so because onCreateView reads both fields to build the TextView.
 * getTextView then returns that same view, so callers can restyle the message after construction.
 */
package com.selsaria.viewerplus.graphic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

public class VPUserMessageDialog extends Dialog {
	private String	mUserMessage;
	private Context	mContext;
	private TextView	mTextView;

	private VPUserMessageDialog(Context context, int theme) {
		super(context, theme);
	}

	private VPUserMessageDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	private VPUserMessageDialog(Context context) {
		super(context);
	}

	/**
	 * The dismiss listener is optional: passing null just skips registering one.
	 */
	public VPUserMessageDialog(Context context, String title, String message, OnDismissListener listener) {
		this(context);
		init(context, title, message, listener);
	}

	private void init(Context context, String title, String message, OnDismissListener listener) {
		mContext = context;
		mUserMessage = message;
		setTitle(title);
		// This must come after mContext and mUserMessage are assigned, because onCreateView builds
		// the TextView from both.
		setContentView(onCreateView());

		Window window = getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		
		if (listener != null)
			setOnDismissListener(listener);
	}

	public TextView getTextView() {
		return mTextView;
	}

	/**
	 * Besides returning the content view, this assigns mTextView, which getTextView returns. A
	 * subclass override that does not set the field leaves getTextView returning null. Padding is
	 * given in raw pixels, 15 on each side.
	 */
	protected View onCreateView() {
		mTextView = new TextView(mContext);
		mTextView.setText(mUserMessage);
		mTextView.setPadding(15, 15, 15, 15);
		mTextView.setGravity(Gravity.CENTER);
		return mTextView;
	}

}
