/*
 * Shows a progress indicator with no title bar over a transparent window background. Every
 * constructor calls init, so only the content of the dialog_progress layout is visible.
 */
package com.selsaria.viewerplus.graphic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.RelativeLayout;

import com.selsaria.viewerplus.R;

public class VPWaitDialog extends Dialog{
	RelativeLayout mMainContainer;

	public VPWaitDialog(Context context) {
		super(context);
		init();
	}

	public VPWaitDialog(Context context, int theme) {
		super(context, theme);
		init();
	}

	public VPWaitDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init();
	}

	private void init(){
		// The window feature has to be requested before setContentView, since the platform refuses
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.color.transparent);
		setContentView(R.layout.dialog_progress);
		mMainContainer = (RelativeLayout)findViewById(R.id.container_progress_newsstand);
	}
	
	public void setBackgroundDrawableResource(int layoutToSet){
		
	}

}
