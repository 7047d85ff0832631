/*
 * Defines the contract for one row in the tray: a LinearLayout that concrete rows extend to bind
 * an ISectionItem with a style string, show or hide a header, switch between selected and
 * unselected, and respond to clicks.
 */
package com.selsaria.viewerplus.ui.tray;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem;

public abstract class AbstractTrayItemView extends LinearLayout {

	public AbstractTrayItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractTrayItemView(Context context) {
		super(context);
	}

	public abstract void setFeature(ISectionItem feature, String style);
	public abstract void showHeader();
	public abstract void hideHeader();
	public abstract void setSelected();
	public abstract void setUnselected();
	public abstract void handleClick(View v);

}
