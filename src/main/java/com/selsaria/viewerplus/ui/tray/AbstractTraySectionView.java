/*
 * Base LinearLayout for a tray section whose subclasses implement show and hide; both are
 * package-private, so only classes in this package can call them.
 */
package com.selsaria.viewerplus.ui.tray;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class AbstractTraySectionView extends LinearLayout {

	public AbstractTraySectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractTraySectionView(Context context) {
		super(context);
	}
	
	abstract void show();
	abstract void hide();

}
