/*
 * Base RecyclerView adapter for newsstand panels that holds one selected position and an optional
 * item listener; subclasses decide when to fire the listener and what setSelection does beyond
 * storing the index.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class  VPNewsstandPanelAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Not initialized here, so it starts at 0 unless a subclass sets it.
     */
    protected int mCurrentSelection;
    protected OnItemSelectedListener<VH> mOnItemSelectedListener;

    public int getSelection() {
        return mCurrentSelection;
    }

    public void setSelection(int selection) {
        mCurrentSelection = selection;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<VH> listener) {
        mOnItemSelectedListener = listener;
    }

    public OnItemSelectedListener<VH> getOnItemSelectedListener() {
        return mOnItemSelectedListener;
    }

    public interface OnItemSelectedListener<VH> {
        void onItemSelected(ViewGroup parent, int position, VH item);
    }

}
