/*
 * Supplies carousel pages, optionally repeating the item list so the user can swipe a long way in
 * either direction, and resizes the two pages involved in a swipe between small and full scale.
 * Each page view is tagged with its adapter position so scroll callbacks can find it with
 * findViewWithTag. The width of each page is derived from the carousel's measured width and a
 * cover-width dimension. Subclasses create the page views and handle taps on the centred page.
 */
package com.selsaria.viewerplus.ui.carousel;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.R;

import java.util.List;

public abstract class VPCarouselAdapter<T> extends PagerAdapter implements
        ViewPager.OnPageChangeListener {

    public static final float SMALL_SCALE = 0.8f;
    public static final float BIG_SCALE = 1f;
    public static final float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;
    /**
     * In circular mode the page count is the item count times LOOPS and the first page is the
     * middle one; 5 items give 5000 pages starting at 2500, which maps to item 0.
     */
    public static final int LOOPS = 1000;

    private VPCarouselItemView<T> current;
    private VPCarouselItemView<T> next;
    private float scale;
    private boolean mIsCircular = true;
    private VPCarousel carousel;

    List<T> items;
    Context context;

    public VPCarouselAdapter(Context context, VPCarousel carousel, List<T> items) {
        this.items = items;
        this.context = context;
        this.carousel = carousel;
    }

    protected abstract VPCarouselItemView<T> getNewItemView(Context context);

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // Only the start page is created at full size; the others start small and onPageScrolled
        // resizes them as the user swipes.
        if (position == getFirstPage())
            scale = BIG_SCALE;
        else
            scale = SMALL_SCALE;
        final int realPoition = position % items.size();
        final VPCarouselItemView<T> view = getNewItemView(container.getContext());
        view.setItem(items.get(realPoition), scale);
        // The tag holds the adapter position so getCoverView can find this page again.
        view.setTag(position);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                VPCarouselItemView<T> clickedView = (VPCarouselItemView<T>) view;
                int pos = position;
                // Tapping the centred page runs the subclass action with the item index; tapping a
                // side page scrolls to it and shrinks every child, and onPageScrolled grows the
                // target during the scroll.
                if (pos == carousel.getCurrentItem())
                    onCarouselItemViewAction(clickedView, realPoition);
                else {
                    carousel.setCurrentItem(pos, true);
                    for (int i = 0; i < carousel.getChildCount(); i++) {
                        ((VPCarouselItemView) carousel.getChildAt(i))
                                .setScaleBoth(SMALL_SCALE);
                    }
                }
            }
        });
        container.addView(view);
        return view;
    }

    public void setCircular(boolean isCircular) {
        this.mIsCircular = isCircular;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        if (mIsCircular)
            return items.size() * LOOPS;
        return items.size();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageSelected(int arg0) {
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

        // v is the fraction scrolled from page i toward page i + 1; at 0.5 both pages get scale
        // 0.9, and at 1 the current page reaches 0.8 and the next 1.
        if (v >= 0f && v <= 1f) {
            current = getCoverView(i);
            next = getCoverView(i + 1);

            if (current != null) {
                current.setScaleBoth(BIG_SCALE - DIFF_SCALE * v);
                current.invalidate();
            }
            if (next != null) {
                next.setScaleBoth(SMALL_SCALE + DIFF_SCALE * v);
                next.invalidate();
            }
        }
    }

    @Override
    public float getPageWidth(int position) {
        // The number of pages per screen is the carousel width divided by the cover width in
        // integer pixels: 1080 / 300 = 3 gives 1/3 each. A cover wider than the carousel gives
        // 1/0, infinity, and an exact fit gives 1, and both become 0.6; before measuring, each
        // page takes 0.2.
        if (carousel.isMeasured()) {
            float w = 1f / (carousel.getmWidth() / carousel.getContext()
                    .getResources()
                    .getDimensionPixelSize(R.dimen.carousel_cover_width));
            if (w >= 1f)
                w = 0.6f;
            return w;
        } else
            return 0.2f;
    }

    public int getFirstPage() {
        if (mIsCircular)
            return items.size() * LOOPS / 2;
        return 0;
    }

    public T getItem(int position) {
        final int realPoition = position % items.size();
        return items.get(realPoition);
    }

    private VPCarouselItemView<T> getCoverView(int position) {
        return (VPCarouselItemView) carousel.findViewWithTag(position);
    }

    protected abstract void onCarouselItemViewAction(VPCarouselItemView<T> view,
                                                     int position);

    /**
     * POSITION_NONE makes every notifyDataSetChanged, including the one VPCarousel issues when its
     * width changes, destroy and recreate all live pages so they pick up the new page width.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
