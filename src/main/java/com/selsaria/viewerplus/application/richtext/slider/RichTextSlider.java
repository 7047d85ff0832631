/*
 * Lays out one view per adapter item in a row inside a horizontally scrolling container and tracks
 * which of them is selected. Item views are built when init runs, from a constructor or from
 * setAdapter, by calling the adapter's getView with no view to reuse. Each view gets a click
 * handler that forwards to the click listener and then, if set, to the selection listener. The
 * default click listener and setSelectedItem share mLastSelection to move the selected state from
 * the previous child to the new one.
 */
package com.selsaria.viewerplus.application.richtext.slider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class RichTextSlider extends HorizontalScrollView {
    private ListAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;
    /**
     * Sole child of the scroll view; every item view is added here in adapter order, so adapter
     * positions match child indexes.
     */
    private LinearLayout container;
    /**
     * Index into container of the child last marked selected; both the default click listener and
     * setSelectedItem read it to clear that child's state first.
     */
    private int mLastSelection;

    public RichTextSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }



    public RichTextSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public RichTextSlider(Context context) {
        super(context);

        init();
    }

    /**
     * Runs from every constructor, where adapter is still null so the row stays empty, and again
     * from setAdapter.
     */
    private void init() {
        container = new LinearLayout(getContext());
        container.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container);
        if (adapter != null) {
            for (int i = 0; i < this.adapter.getCount(); i++) {
                final View miniature = this.adapter.getView(i, null, this.container);
                container.addView(miniature);
                final int position = i;
                miniature.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both listeners are called with a null parent; the selection listener is
                        // skipped while it is null.
                        onItemClickListener.onItemClick(null, miniature, position, v.getId());
                        if (onItemSelectedListener != null) {
                            onItemSelectedListener.onItemSelected(null, miniature, position, v.getId());
                        }
                    }
                });
            }
        }
        // Reinstalls the default listener on every call, so setAdapter replaces any click listener
        // a caller set earlier.
        setOnItemClickListener(getDefaultOnItemClickListener());
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        // Reset to 0 because the old children are removed; the next selection change clears child
        // 0's state first.
        mLastSelection = 0;
        // Drops the old container with its item views before init builds a new one.
        removeAllViews();
        init();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Replacing the default listener also drops its highlight handling, so clicks no longer change
     * which child is selected.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private AdapterView.OnItemClickListener getDefaultOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (container.getChildAt(mLastSelection).isSelected()) {
                    container.getChildAt(mLastSelection).setSelected(false);
                }
                view.setSelected(true);
                mLastSelection = position;
            }
        };
    }

    /**
     * Moves the selection without a click: for example, setSelectedItem(3) after child 1 was
     * selected clears child 1, selects child 3, stores 3, then notifies the selection listener
     * with a null parent.
     */
    public void setSelectedItem(int position) {
        if (container.getChildAt(mLastSelection).isSelected()) {
            container.getChildAt(mLastSelection).setSelected(false);
        }
        final View child = container.getChildAt(position);
        child.setSelected(true);
        mLastSelection = position;
        onItemSelectedListener.onItemSelected(null, child, position, child.getId());
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public AdapterView.OnItemSelectedListener getOnItemSelectedListener() {
        return onItemSelectedListener;
    }


}
