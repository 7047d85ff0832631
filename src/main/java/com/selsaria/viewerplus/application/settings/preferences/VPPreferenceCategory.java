/*
 * Builds the category header from the superclass view and restyles it with the app's "medium"
 * typeface, a fixed grey and 14dip text. It also forces each row to fill the list width.
 */
package com.selsaria.viewerplus.application.settings.preferences;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.selsaria.viewerplus.graphic.VPFontManager;

/**
 * Custom PreferenceCategory class that overrides some basic layout attributes in order to apply
 * the app styled design.
 */
public class VPPreferenceCategory extends PreferenceCategory {
	public VPPreferenceCategory( Context context ) {
		super( context );
	}

	public VPPreferenceCategory( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public VPPreferenceCategory( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
	}

	@Override
	protected View onCreateView( ViewGroup parent ) {
		Typeface tf = VPFontManager.getInstance( getContext() ).getTypeFace( "medium" );
		// Casting assumes the inherited header view is a TextView; any other view type throws
		// ClassCastException here.
		TextView textView = (TextView) super.onCreateView( parent );
		textView.setTextColor( Color.parseColor( "#999999" ) );
		// Given in dip, so unlike VPPreference the size does not follow the user's font scale.
		textView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 14 );
		textView.setTypeface( tf );
		return textView;
	}

	@Override
	public View getView( View preference, ViewGroup parent ) {
		View view = super.getView( preference, parent );

		// Replaces the layout params on every getView call, giving full width and content height
		// inside the list.
		view.setLayoutParams( new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT ) );

		return view;
	}
}
