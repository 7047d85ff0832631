/*
 * Spinner that tells whether a selection came from the user's touch. Touching the view raises a
 * flag. setOnItemSelectedListener wraps the caller's listener so the flag can be read through
 * isActionByUser while the callback runs, and clears it afterwards. Selections made from code
 * without a preceding touch therefore report false.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class UserSelectedAbsSpinner extends AppCompatSpinner implements View.OnTouchListener {

    public UserSelectedAbsSpinner(Context context) {
        super(context);
    }

    public UserSelectedAbsSpinner(Context context, int mode) {
        super(context, mode);
    }

    public UserSelectedAbsSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserSelectedAbsSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public UserSelectedAbsSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    public UserSelectedAbsSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, mode, popupTheme);
    }

    /**
     * Set by onTouch and cleared by the wrapping listener after each callback.
     */
    boolean actionByUser = false;

    public boolean isActionByUser() {
        return actionByUser;
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        // Registering the spinner as its own touch listener replaces any touch listener set on it
        // before.
        setOnTouchListener(this);
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The caller's listener runs before the flag is reset, so it can still read
                // isActionByUser. A null listener is skipped.
                if (listener != null) listener.onItemSelected(parent,view,position,id);
                actionByUser = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (listener != null) listener.onNothingSelected(parent);
                // Cleared after the callback, as in onItemSelected.
                actionByUser = false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        actionByUser = true;
        // Returning false leaves the touch unconsumed, so the spinner still opens and handles it
        // normally.
        return false;
    }
}
