/*
 * A SeekBar for the smartphone cover strip whose setMax takes an issue count. It keeps one
 * position per issue and restyles the thumb as a flat grey rectangle sized for that count, hiding
 * the bar when there is a single issue.
 */
package com.selsaria.viewerplus.application.newsstand.smartphone;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class SmartphoneCoverSeekBar extends SeekBar{
	
	int maxIssue;
	ShapeDrawable thumb;

	public SmartphoneCoverSeekBar(Context context) {
		super(context);
	}
	
	public SmartphoneCoverSeekBar(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	public SmartphoneCoverSeekBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private void initizializeSeekBar(int maxIssue){
        this.maxIssue=maxIssue;
        thumb= new ShapeDrawable(new RectShape());
        thumb.getPaint().setColor(Color.rgb(95, 87, 88));
        thumb.setIntrinsicHeight(5); 
        
        
        switch(this.maxIssue){
        case 1:
        	this.setVisibility(View.INVISIBLE);
        	break;
        // With two issues the thumb fills the measured width minus 200 pixels, so its size depends
        // on the bar having been measured before setMax.
        case 2: thumb.setIntrinsicWidth(this.getMeasuredWidth()-200); // 200 == Width of two Covers minus the measured width of the seek bar = the width of the seekBar progress bar);
        		this.setThumb(thumb);
        		break;
        default: thumb.setIntrinsicWidth(200); 
        		// Half of the 200-pixel thumb, 100 pixels, is padded on each side, so the track is
        		// inset by half the thumb's width at each end.
        		this.setPadding(thumb.getIntrinsicWidth() / 2, 0, thumb.getIntrinsicWidth() / 2, 0);
                this.setThumb(thumb);
                break;
        }
       
    }
    
    @Override
    public synchronized void setMax(int max) {
        // Positions run from 0 to max-1, one per issue: for 5 issues the bar's maximum is 4.
        super.setMax(max-1);
        initizializeSeekBar(max);
    }
}
