/*
 * Pager of two-page spreads for the open issue. Each constructor loads the issue's pages from the
 * application's issue manager, then init picks an item width for the current orientation and
 * installs a new adapter. On a configuration change the existing child views are removed and init
 * runs again, so the adapter and width follow the new orientation.
 */
package com.selsaria.viewerplus.ui.slider.views;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.ui.slider.adapter.HorizontalSlidePageAdapter;

import java.util.List;

public class HorizontalSlidePage extends ViewPager {
    private List<IPage> pages;
    private float sliderPageWidthLand;
    private float sliderPageWidthPort;

    public HorizontalSlidePage(Context context) {
        super(context);

        long catalogIsssueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
        pages = VPApplication.getInstance().getIssueManager().getIssue().getPages(catalogIsssueId);
        // The pages go through getPages with 0, the same call SliderView uses to find its last
        // page, so the section ranges and the spreads index the same kind of list.
        pages = VPApplication.getInstance().getIssueManager().getIssue().getPages(pages, 0);

        init();
    }

    public HorizontalSlidePage(Context context, AttributeSet attrs) {
        super(context, attrs);

        long catalogIsssueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
        pages = VPApplication.getInstance().getIssueManager().getIssue().getPages(catalogIsssueId);
        pages = VPApplication.getInstance().getIssueManager().getIssue().getPages(pages, 0);

        init();

    }

    /**
     * The width fraction comes from dimension resources, with separate portrait and landscape
     * values. Turning off child clipping lets content drawn past an item's bounds stay visible,
     * and spreads sit edge to edge with no margin.
     */
    private void init() {
        sliderPageWidthLand = getResources().getDimension(R.dimen.slider_page_width_land);
        sliderPageWidthPort = getResources().getDimension(R.dimen.slider_page_width_port);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setAdapter(new HorizontalSlidePageAdapter(pages, sliderPageWidthPort));
        } else {
            setAdapter(new HorizontalSlidePageAdapter(pages, sliderPageWidthLand));
        }
        setClipChildren(false);
        setPageMargin(0);
        setPageMarginDrawable(null);
        hackScrollerSpeed();
    }

    private void hackScrollerSpeed() {

    }


    //handling orientation change
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Existing spread views are removed before init installs a new adapter, so the pager
        // starts again from an empty set of children.
        removeAllViews();
        init();
    }
}
