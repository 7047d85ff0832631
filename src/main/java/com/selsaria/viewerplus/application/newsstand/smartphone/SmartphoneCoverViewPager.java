/*
 * A ViewPager for the smartphone cover strip that adds nothing beyond keeping the context passed
 * to whichever constructor ran.
 */
package com.selsaria.viewerplus.application.newsstand.smartphone;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 
 * ViewPager for the covers - Intended for smartphone NewsStand only
 */
public class SmartphoneCoverViewPager extends ViewPager {

	private Context									context;

	public SmartphoneCoverViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public SmartphoneCoverViewPager(Context context) {
		super(context);
		this.context = context;
	}
}
