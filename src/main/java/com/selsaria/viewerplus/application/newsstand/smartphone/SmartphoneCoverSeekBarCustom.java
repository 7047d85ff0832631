/*
 * Draws a cover-position indicator from an inflated layout instead of a SeekBar: a container
 * holding a left spacer and a progress view. setMax sets the container's weight sum to the issue
 * count minus one and widens the progress view to at least one issue's share of the width.
 * setProgress then moves that view by giving the spacer that many weight units. A single issue
 * hides the view.
 */
package com.selsaria.viewerplus.application.newsstand.smartphone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.R;

/**
 * 
 * Custom PageSeekBar - Intended for smartphone NewsStand only
 * 
 * 
 */
public class SmartphoneCoverSeekBarCustom extends LinearLayout {

	int maxIssue;
	private LinearLayout container;
	private View leftSpace;
	private View progress;

	public SmartphoneCoverSeekBarCustom(Context context) {
		super(context);
		setupView();
	}

	public SmartphoneCoverSeekBarCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView();
	}

	public SmartphoneCoverSeekBarCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView();
	}

	private void setupView() {
		// Inflate Local View
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (vi == null) {
			throw new IllegalStateException("Layout inflater cannot be null");
		}
		// Inflating with attachToRoot true adds the layout to this view and returns this view, so
		// the lookups below search its new children.
		View v = vi.inflate(R.layout.smartphone_cover_seekbar, this, true);

		container = (LinearLayout) v.findViewById(R.id.smartphone_progress_container);
		leftSpace = v.findViewById(R.id.smartphone_progress_left_space);
		progress = v.findViewById(R.id.smartphone_progress_size);
	}

	private void initizializeSeekBar(int maxIssue) {
		this.maxIssue = maxIssue;

		// Hide if only one issue
		if (this.maxIssue == 1) {
			this.setVisibility(View.INVISIBLE);
			// INVISIBLE keeps the layout space; the return ends only this helper, so setMax still
			// adjusts the weights afterwards.
			return;
		}

	}

	public synchronized void setMax(int max) {
		initizializeSeekBar(max);
		// For 5 issues the weight sum is 4, so progress values 0 to 4 map onto it.
		container.setWeightSum(max - 1);
		// Widen the bar to at least one issue's share of the container
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) progress.getLayoutParams();
		// Integer division: a 500-pixel container with 5 issues gives a 100-pixel minimum. Before
		// layout the container width is 0, so the width stays unchanged.
		if(layoutParams.width < container.getWidth()/max){
			layoutParams.width = container.getWidth()/max;
			progress.setLayoutParams(layoutParams);
		}
		
	}


	public synchronized void setProgress(int progressValue) {
		// The spacer's weight becomes the progress value, pushing the progress view right:
		// progress 2 with a weight sum of 4 gives the spacer half the weight. The cast requires
		// the spacer to sit in a LinearLayout.
		LinearLayout.LayoutParams test = (LinearLayout.LayoutParams) leftSpace.getLayoutParams();
		test.weight = progressValue;
		leftSpace.setLayoutParams(test);
	}

}
