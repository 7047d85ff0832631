/*
 * Serves pager items as two-page spreads over a flat page list: item 0 shows only page 0 on the
 * right, and item n shows pages 2n-1 and 2n. When a side is tapped, the adapter records that item
 * and which sides were picked, then clears the selection on every other attached spread. A spread
 * created later gets that state back if it is the selected item. Every item uses the same width
 * fraction.
 */
package com.selsaria.viewerplus.ui.slider.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.ui.slider.views.SliderDoublePageView;

import java.util.List;

public class HorizontalSlidePageAdapter extends PagerAdapter {

    private List<IPage> pages;
    private float pageWidth;
    /**
     * -1 means no item is selected, since no item has that position.
     */
    private int selected = -1;
    boolean leftPageSelection = false;
    boolean rightPageSelection = false;

    public HorizontalSlidePageAdapter(List<IPage> pages, float pageWidth) {
        this.pages = pages;
        this.pageWidth = pageWidth;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        SliderDoublePageView sliderDoublePageView = new SliderDoublePageView(container.getContext());
        sliderDoublePageView.setPage(getLeftPage(position), getRightPage(position), position);

        // Restores the recorded selection when the selected spread is rebuilt after scrolling back
        // into view.
        if (position == selected) {
            sliderDoublePageView.setSelected(leftPageSelection, rightPageSelection);
        }

        sliderDoublePageView.setOnPageSelectedListener(new SliderDoublePageView.OnPageSelectedListener() {
            @Override
            public void onPageSelected(boolean leftOption, boolean rightOption) {
                selected = position;
                leftPageSelection = leftOption;
                rightPageSelection = rightOption;
                unselectOthers(container);
            }
        });
        container.addView(sliderDoublePageView);
        return sliderDoublePageView;
    }

    private void unselectOthers(ViewGroup container) {
        // Casts every child of the container to a spread, so any other child view would throw
        // here.
        for (int i = 0; i < container.getChildCount(); i++) {
            SliderDoublePageView doublePageView = ((SliderDoublePageView) container.getChildAt(i));
            if (doublePageView.getPosition() != selected) {
                doublePageView.unselect();
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        if (pages != null) {
            // Each item after the first holds two pages. With 5 pages this gives 3 items (0 | 1,2
            // | 3,4). With 4 pages it also gives 3, and the last item has page 3 on the left and
            // no right page.
            return (pages.size() / 2) + 1;
        }
        return 0;
    }

    public List<IPage> getPages() {
        return pages;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public float getPageWidth(int position) {
        return this.pageWidth;
    }

    public IPage getLeftPage(int position) {
        if (position == 0) {
            return null;
        } else {
            return pages.get((position * 2) - 1);
        }
    }

    public IPage getRightPage(int position) {
        // Returns null past the end, which happens on the last item when the page count is even.
        if (position * 2 >= pages.size()) {
            return null;
        } else {
            return pages.get(position * 2);
        }
    }


}
