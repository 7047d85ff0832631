/*
 * Keeps the standard preference row but recolours its title and summary and sets their sizes to 16
 * and 12, keeping references to the row and both text views for subclasses.
 */
package com.selsaria.viewerplus.application.settings.preferences;

import android.content.Context;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsaria.viewerplus.R;

/**
 * Custom Preference class that overrides some basic layout attributes in order to apply
 * the app styled design.
 */
public class VPPreference extends Preference {

	/**
	 * Assigned only in onCreateView, so these are null before the first row view is built or when
	 * the layout lacks the id.
	 */
	protected TextView titleTextView;
	protected TextView summaryTextView;
	protected View mPreferenceView;

	public VPPreference( Context context ) {
		super( context );
	}

	public VPPreference( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public VPPreference( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
	}

	@Override
	protected View onCreateView( ViewGroup parent ) {
		View preference = super.onCreateView( parent );
		mPreferenceView = preference;

		titleTextView = (TextView) preference.findViewById( android.R.id.title );
		if( titleTextView != null ) {
			titleTextView.setTextColor( ContextCompat.getColor(getContext(), R.color.grey_dark) );
			// The single-argument setTextSize uses scaled pixels.
			titleTextView.setTextSize( 16 );
		}
		summaryTextView = (TextView) preference.findViewById( android.R.id.summary );
		if( summaryTextView != null ) {
			summaryTextView.setTextColor( ContextCompat.getColor(getContext(), R.color.grey) );
			summaryTextView.setTextSize( 12 );
		}
		return preference;
	}
}
