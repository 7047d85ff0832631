package com.selsaria.widget.drawer;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Drawer panel: a vertical list of rows and, pinned below it, an optional footer. The list exists
 * from construction, so an adapter can reach it before setAdapter.
 */
public class XRDrawer extends LinearLayout {

    private RecyclerView mRecyclerView;
    private LinearLayout mFooterContainer;

    public XRDrawer(Context context) {
        super(context);
        init(context);
    }

    public XRDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        mFooterContainer = new LinearLayout(context);
        mFooterContainer.setOrientation(VERTICAL);
        addView(mFooterContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    public void addFooterView(View footer) {
        mFooterContainer.addView(footer);
    }
}
