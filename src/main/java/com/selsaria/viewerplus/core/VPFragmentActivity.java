package com.selsaria.viewerplus.core;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.activity.VPBaseActivity;

/**
 * Lets a theme set a dialog-like window size through the VPLifeCycleActivity styleable.
 */
public class VPFragmentActivity extends VPBaseActivity {

    ///DIALOG SIZE properties in pixels
    private int width = -1;
    private int height = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        // Read after super.setContentView, so the window already has its layout values when one
        // side is missing.
        TypedArray attributes = getTheme().obtainStyledAttributes(R.styleable.VPLifeCycleActivity);
        boolean styledAttributeFound = false;
        if (attributes != null) {
            // Only attributes present in the theme are listed, so width or height stays -1 when it
            // is not set.
            final int N = attributes.getIndexCount();
            for (int i = 0; i < N; ++i) {
                int attr = attributes.getIndex(i);
                if(attr == R.styleable.VPLifeCycleActivity_dialogHeight) {
                    // -1 marks a value that could not be read, and that side is then taken from
                    // the current window attributes below.
                    height = attributes.getDimensionPixelSize(attr, -1);
                    styledAttributeFound = true;
                }
                else if(attr == R.styleable.VPLifeCycleActivity_dialogWidth) {
                    width = attributes.getDimensionPixelSize(attr, -1);
                    styledAttributeFound = true;
                }
            }
            attributes.recycle();
        }

        // When both values are -1 the window is left as it is.
        if(styledAttributeFound) {
            //if width == -1 i need to take it from previous Layout
            if(width != -1 && height != -1) {
                //full auto behaviour
                getWindow().setLayout(
                        width,
                        height
                );
            }
            else if(width == -1 && height != -1) {
                //getting width from previous attributes, i expect to have it

                width = getWindow().getAttributes().width;
                // For example, width -1 with height 600 keeps the window's current width and sets
                // height to 600.
                getWindow().setLayout(
                        width,
                        height
                );
            }
            else if(width != -1 && height == -1) {
                //getting height from previous attributes, i expect to have it
                height = getWindow().getAttributes().height;
                getWindow().setLayout(
                        width,
                        height
                );
            }
        }
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
    }

}
