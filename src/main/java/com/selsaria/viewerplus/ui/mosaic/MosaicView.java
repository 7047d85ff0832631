/*
 * Shows every page of the current issue as a scrolling grid of two-page spreads. Construction
 * inflates the layout and runs init, which picks the column count from portrait or landscape
 * resources, loads the page list from the application's current issue, wraps it in a
 * MosaicDoublePageAdapter and, when a start position was given, scrolls to the spread holding it.
 * onConfigurationChanged repeats only the column choice and keeps the existing adapter.
 * pagePosition is read only inside init, during construction.
 */
package com.selsaria.viewerplus.ui.mosaic;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.ui.mosaic.adapters.MosaicDoublePageAdapter;

import java.util.List;

public class MosaicView extends LinearLayout {

    /**
     * These hold resource ids, not counts; the counts are read from resources each time, so they
     * can differ per device configuration.
     */
    private static final int NUM_COLUMNS_PORTRAIT_RES = R.integer.mosaic_num_columns_portrait;
    private static final int NUM_COLUMNS_LANDSCAPE_RES = R.integer.mosaic_num_columns_landscape;

    private MosaicDoublePageAdapter mosaicAdapter;
    private GridView mosaicView;
    private Context context;

    /**
     * -1 means no start position; the attribute constructor keeps it, so that grid starts at its
     * top.
     */
    private int pagePosition = -1;

    public MosaicView(Context context, int pagePosition) {
        super(context);
        this.context = context;
        this.pagePosition = pagePosition;
        inflate(context, R.layout.activity_mosaic_view, this);
        this.init();
    }

    public MosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.activity_mosaic_view, this);
        this.init();
    }

    /**
     * Only stores the value; init, its only reader, has already run from the constructor, so
     * calling this alone does not scroll the grid.
     */
    public void setPagePosition(int pagePosition) {
        this.pagePosition = pagePosition;
    }

    private void init() {
        mosaicView = (GridView) this.findViewById(R.id.mosaic_grid);
        // Any orientation other than portrait, including landscape and undefined, takes the
        // landscape column count.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mosaicView.setNumColumns(context.getResources().getInteger(NUM_COLUMNS_PORTRAIT_RES));
        } else {
            mosaicView.setNumColumns(context.getResources().getInteger(NUM_COLUMNS_LANDSCAPE_RES));
        }
        // The current catalog item's id selects which pages of the issue are listed.
        Long currentCatalog = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
        List<IPage> pagesList = VPApplication.getInstance().getIssueManager().getIssue().getPages(currentCatalog);
        List<IPage> rightPagesList = VPApplication.getInstance().getIssueManager().getIssue().getPages(pagesList, 0);
        // The adapter builds its cells itself in getView, so this resource id is not inflated for
        // grid cells.
        mosaicAdapter = new MosaicDoublePageAdapter(context, (new TextView(context)).getId(), rightPagesList);
        mosaicView.setAdapter(mosaicAdapter);
        if (pagePosition != -1) {
            // Each cell holds two pages, so integer halving maps a position to its cell: 4 and 5
            // both give cell 2, and 1 gives cell 0.
            mosaicView.setSelection(pagePosition / 2);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the column count changes here; the adapter and its data stay as init built them.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mosaicView.setNumColumns(context.getResources().getInteger(NUM_COLUMNS_PORTRAIT_RES));
        } else {
            mosaicView.setNumColumns(context.getResources().getInteger(NUM_COLUMNS_LANDSCAPE_RES));
        }
    }

}
