package com.selsaria.viewerplus.viewer.marker;

import android.content.Context;
import android.util.AttributeSet;

import com.selsaria.viewerplus.ui.toolbar.ToolbarImageButtonSelectable;

/**
 * A button of the marker toolbar: a toolbar image button with state drawables, selected while
 * its popup or mode is active.
 */
public class VPMarkerWidget extends ToolbarImageButtonSelectable {

	public VPMarkerWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
