package com.selsaria.viewerplus.application.multi_index;

import android.content.Context;
import android.view.View;

/**
 * Tap listener for the index lists: the widget's RecyclerItemClickListener handing each tapped row
 * to an OnItemClickListener.
 */
public class RecyclerItemClickListener extends com.selsaria.widget.recyclerview.RecyclerItemClickListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener mListener;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onItemClick(View view, int position) {
        // NO_POSITION is skipped, so a row removed before the tap is delivered never reaches the
        // listener; a null listener drops every tap.
        if (mListener != null && position != android.support.v7.widget.RecyclerView.NO_POSITION) {
            mListener.onItemClick(view, position);
        }
    }
}
