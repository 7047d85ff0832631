/*
 * A ViewPager whose items are spreads: ReaderAdapter maps the 0-based page list to spreads, one
 * page each in portrait or a left and right pair in landscape, and builds a SpreadView of
 * PageViews for each item the pager asks for. dispatchTouchEvent feeds every touch to the pinch
 * and pan detectors before the normal pager handling. zoomBy and moveTo scale and translate the
 * spread on screen, while onInterceptTouchEvent and onTouchEvent stop paging while zoomed or while
 * paging is off. When the last finger lifts, onZoomGestureEnd snaps back to scale 1 or tells the
 * pages which part of them is visible.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's pager: one page per screen in portrait, two-page spreads in landscape. Pinching
 * zooms the current spread (paging stops while zoomed, a drag pans it) and the pages then render
 * a sharp patch of what is visible.
 */
public class Reader extends ViewPager {

    /**
     * Side of the first page (the cover) in a landscape spread: RIGHT puts it alone on the right.
     */
    public enum PageAlignment {
        /**
         * The order of these constants matters: ReaderActivity turns an intent int into a value
         * through values(), so 0 is LEFT and 1 is RIGHT.
         */
        LEFT, RIGHT
    }

    /**
     * Holds the layout choice that ReaderActivity passes to ReaderAdapter.setLayout; RIGHT by
     * default, so an untouched configuration shows the cover alone on the right.
     */
    public static class ReaderConfiguration {
        public PageAlignment firstPageAlignInLandscape = PageAlignment.RIGHT;
    }

    /**
     * Called by onZoomGestureEnd when a gesture ends away from scale 1, with the scale that
     * remains (1 after a snap back).
     */
    public interface OnZoomListener {
        void onZoomChanged(float scale);
    }

    /**
     * Upper bound for mScale; zoomBy clamps every product of pinch factors into 1 to 4, so the
     * spread is never shrunk below its fitted size.
     */
    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mPanDetector;
    /**
     * Zoom of the spread on screen, shared by zoomBy, moveTo and onZoomGestureEnd and set back to
     * 1 by resetZoom; above 1 it switches touches from paging to panning.
     */
    private float mScale = 1f;
    /**
     * When false, dispatchTouchEvent skips both detectors and the pager neither intercepts nor
     * handles touches, leaving them all to the page views.
     */
    private boolean mPagingEnabled = true;
    private OnZoomListener mOnZoomListener;

    public Reader(Context context) {
        this(context, null);
    }

    public Reader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each scale step multiplies the current scale by the step's factor, around the fingers'
        // focus point.
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // Scroll distances are the finger movement since the previous event, so subtracting them
        // from the translation makes the spread follow the finger, within the bounds moveTo
        // enforces.
        mPanDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                SpreadView spread = getCurrentReaderView();
                if (spread != null) moveTo(spread, spread.getTranslationX() - distanceX, spread.getTranslationY() - distanceY);
                return true;
            }
        });
        // A new spread always starts unzoomed; resetZoom also clears the zoom and patches of the
        // spread just left, so it shows at scale 1 when reached again.
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                resetZoom();
            }
        });
    }

    /**
     * The spread on screen, or null before the pages are laid out.
     */
    public SpreadView getCurrentReaderView() {
        // Looks the spread up among the views the adapter has built, keyed by pager item; an item
        // not instantiated yet gives null.
        ReaderAdapter adapter = (ReaderAdapter) getAdapter();
        return adapter != null ? adapter.getView(getCurrentItem()) : null;
    }

    /**
     * Off while drawing: the pages then get every touch.
     */
    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
        // Switching modes always drops the zoom, so drawing starts on an unzoomed spread.
        resetZoom();
    }

    public void setOnZoomListener(OnZoomListener listener) {
        mOnZoomListener = listener;
    }

    public float getScale() {
        return mScale;
    }

    private boolean isZoomed() {
        // Counting a pinch in progress as zoomed keeps the pager from turning pages when a pinch
        // starts at scale 1.
        return mScale > 1f || mScaleDetector.isInProgress();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detectors see each event first; super is still called, so the pages and the pager's
        // own handling get the same events.
        if (mPagingEnabled) {
            mScaleDetector.onTouchEvent(event);
            // Pan is only fed while zoomed and not pinching, so the two gestures never move the
            // spread at once.
            if (mScale > 1f && !mScaleDetector.isInProgress()) mPanDetector.onTouchEvent(event);
            // Only the last finger's lift ends the gesture; a finger leaving a pinch arrives as
            // ACTION_POINTER_UP and does not.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) onZoomGestureEnd();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves the touch with the page views, which can draw or handle taps
        // while the pager stays put.
        if (!mPagingEnabled || isZoomed()) return false;
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mPagingEnabled) return false;
        if (isZoomed()) {
            // A page drag begun before the pinch is settled back
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            // Zoomed touches are all consumed here, so a pan never drags the pager to another
            // spread.
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        SpreadView spread = getCurrentReaderView();
        if (spread == null) return;
        // At mScale 3 a factor of 1.5 gives 4.5, clamped to 4; at mScale 1 a factor of 0.8 stays
        // at 1.
        float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
        // Keep the focus point still: offsets are measured from the spread's centre
        float dx = focusX - (spread.getLeft() - getScrollX() + spread.getWidth() / 2f);
        float dy = focusY - (spread.getTop() - getScrollY() + spread.getHeight() / 2f);
        float ratio = scale / mScale;
        mScale = scale;
        spread.setScaleX(scale);
        spread.setScaleY(scale);
        // Keeps the focus point in place: from scale 1 to 2 with dx 100 and translation 0, the
        // ratio 2 gives 100 - 2 × 100 = -100, and the point 100 px right of centre is drawn at 2 ×
        // 100 - 100 = 100 again.
        moveTo(spread, dx - ratio * (dx - spread.getTranslationX()), dy - ratio * (dy - spread.getTranslationY()));
    }

    private void moveTo(SpreadView spread, float x, float y) {
        // The scaled spread sticks out by (scale - 1) × size / 2 on each side, so the translation
        // is clamped to that: a 1000 px wide spread at scale 2 may move 500 px either way, and at
        // scale 1 not at all.
        float maxX = (mScale - 1f) * spread.getWidth() / 2f;
        float maxY = (mScale - 1f) * spread.getHeight() / 2f;
        spread.setTranslationX(Math.max(-maxX, Math.min(maxX, x)));
        spread.setTranslationY(Math.max(-maxY, Math.min(maxY, y)));
    }

    private void onZoomGestureEnd() {
        SpreadView spread = getCurrentReaderView();
        // Nothing to do when no spread is built or the gesture left the scale at 1.
        if (spread == null || mScale == 1f) return;
        // A zoom under 1.05 snaps back to 1, so a slight pinch does not leave paging switched off.
        if (mScale < 1.05f) {
            resetZoom();
        } else {
            // The part of the spread on screen, in the spread's own coordinates
            float w = spread.getWidth(), h = spread.getHeight();
            float tx = spread.getTranslationX(), ty = spread.getTranslationY();
            // Inverts scaling about the centre plus translation: spread x = w/2 + (screen x - w/2
            // - tx) / scale. With w 1000, scale 2 and tx -100, the screen's 0 to 1000 is spread x
            // 300 to 800, a width of w / scale.
            spread.updatePatches(mScale, new Rect(Math.round(w / 2 + (-w / 2 - tx) / mScale), Math.round(h / 2 + (-h / 2 - ty) / mScale),
                    Math.round(w / 2 + (w / 2 - tx) / mScale), Math.round(h / 2 + (h / 2 - ty) / mScale)));
        }
        // Also reached after the snap back, with scale 1.
        if (mOnZoomListener != null) mOnZoomListener.onZoomChanged(mScale);
    }

    public void resetZoom() {
        mScale = 1f;
        ReaderAdapter adapter = (ReaderAdapter) getAdapter();
        if (adapter == null) return;
        // Every built spread is reset, not only the one on screen, so neighbours the pager keeps
        // show unzoomed; the adapter's map is read directly since both classes are nested in
        // Reader.
        for (int i = 0; i < adapter.mViews.size(); i++) {
            SpreadView spread = adapter.mViews.valueAt(i);
            spread.setScaleX(1f);
            spread.setScaleY(1f);
            spread.setTranslationX(0);
            spread.setTranslationY(0);
            spread.updatePatches(1f, null);
        }
    }

    /**
     * One screen of the reader: a single page, or a left and a right page meeting in the middle
     * (either may be missing).
     */
    public static class SpreadView extends ViewGroup {

        /**
         * Either page may be null; the single-page layout places only mLeft.
         */
        private final PageView mLeft;
        private final PageView mRight;
        /**
         * Chooses between two half-width slots meeting at the centre and one full-width slot.
         */
        private final boolean mDoublePage;

        public SpreadView(Context context, PageView left, PageView right, boolean doublePage) {
            super(context);
            mLeft = left;
            mRight = right;
            mDoublePage = doublePage;
            if (left != null) addView(left);
            if (right != null) addView(right);
        }

        public PageView getPageViewLeft() {
            return mLeft;
        }

        public PageView getPageViewRight() {
            return mRight;
        }

        /**
         * A new list each call, left before right, with missing pages left out; empty when neither
         * page exists.
         */
        public List<PageView> getPageViews() {
            List<PageView> views = new ArrayList<>();
            if (mLeft != null) views.add(mLeft);
            if (mRight != null) views.add(mRight);
            return views;
        }

        /**
         * visible is the part on screen in spread coordinates; null or scale 1 drops the patches.
         */
        public void updatePatches(float scale, Rect visible) {
            for (PageView page : getPageViews()) {
                if (visible == null || scale <= 1f) {
                    page.clearPatch();
                } else {
                    // Copied before offsetting so each page gets the rect in its own coordinates:
                    // visible 300 to 800 with a right page laid out at 500 becomes -200 to 300.
                    Rect inPage = new Rect(visible);
                    inPage.offset(-page.getLeft(), -page.getTop());
                    page.updatePatch(scale, inPage);
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            // Each page may take at most half the width in a spread, or all of it alone, and at
            // most the full height; the page picks its size within that.
            int slot = mDoublePage ? width / 2 : width;
            for (PageView page : getPageViews()) {
                page.measure(MeasureSpec.makeMeasureSpec(slot, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l, height = b - t;
            if (!mDoublePage) {
                // Single-page mode centres mLeft: a width of 1000 and a 600 px page give a left
                // edge of 200.
                if (mLeft != null) place(mLeft, (width - mLeft.getMeasuredWidth()) / 2, height);
                return;
            }
            // The left page ends at the centre and the right page starts there, so the pages meet
            // at the fold whatever their widths: width 1000 and a 400 px left page place it from
            // 100 to 500.
            if (mLeft != null) place(mLeft, width / 2 - mLeft.getMeasuredWidth(), height);
            if (mRight != null) place(mRight, width / 2, height);
        }

        private void place(PageView page, int left, int height) {
            // Pages shorter than the spread are centred vertically.
            int top = (height - page.getMeasuredHeight()) / 2;
            page.layout(left, top, left + page.getMeasuredWidth(), top + page.getMeasuredHeight());
        }
    }

    /**
     * The pages shown, in order, and their grouping in screens (spreads). Indexes are 0-based in
     * the page list; spreads are the pager's items.
     */
    public static class ReaderAdapter extends PagerAdapter {

        private final List<IPage> mPages;
        /**
         * Spreads the pager has built, keyed by item: filled by instantiateItem, emptied by
         * destroyItem, and read for zooming and by ReaderActivity for page views.
         */
        private final SparseArray<SpreadView> mViews = new SparseArray<>();
        private boolean mDoublePage;
        private PageAlignment mAlignment = PageAlignment.RIGHT;
        /**
         * Kept with the search terms so page views built later get the same settings as those
         * updated before.
         */
        private boolean mExtrasEnabled;
        private List<IPageTerm> mTerms;

        public ReaderAdapter(List<IPage> pages, boolean extrasEnabled) {
            mPages = pages;
            mExtrasEnabled = extrasEnabled;
        }

        /**
         * Two pages a screen (landscape) with the cover on the given side, or one.
         */
        public void setLayout(boolean doublePage, PageAlignment alignment) {
            mDoublePage = doublePage;
            mAlignment = alignment;
            // With getItemPosition returning POSITION_NONE, this drops every built spread and
            // rebuilds it for the new layout.
            notifyDataSetChanged();
        }

        public List<IPage> getPages() {
            return mPages;
        }

        /**
         * The page at an index of the list, null outside it.
         */
        public IPage getItem(int index) {
            return index >= 0 && index < mPages.size() ? mPages.get(index) : null;
        }

        @Override
        public int getCount() {
            int pages = mPages.size();
            if (pages == 0 || !mDoublePage) return pages;
            // RIGHT puts the cover alone on the right of spread 0, so 10 pages make 6 spreads, the
            // last holding page 9 alone on the left; LEFT pairs from the start, so 9 pages make 5,
            // the last holding page 8 alone.
            return mAlignment == PageAlignment.RIGHT ? pages / 2 + 1 : (pages + 1) / 2;
        }

        /**
         * Index of the page on the left of a spread (the only page in portrait); may be outside
         * the list.
         */
        public int getLeftIndex(int spread) {
            if (!mDoublePage) return spread;
            // With RIGHT, spread 0 gives -1 (no left page) and spread 3 gives 5; with LEFT, spread
            // 3 gives 6.
            return mAlignment == PageAlignment.RIGHT ? spread * 2 - 1 : spread * 2;
        }

        /**
         * Index of the page on the right of a spread, -1 in portrait; may be outside the list.
         */
        public int getRightIndex(int spread) {
            if (!mDoublePage) return -1;
            // With RIGHT, spread 3 gives 6; with LEFT, 7. Past the end the index falls outside the
            // list and getItem returns null.
            return mAlignment == PageAlignment.RIGHT ? spread * 2 : spread * 2 + 1;
        }

        public int getSpreadForIndex(int index) {
            if (!mDoublePage) return index;
            // Inverse of the two index methods: with RIGHT, index 0 is spread 0 and indexes 1 and
            // 2 are spread 1; with LEFT, indexes 0 and 1 are spread 0.
            return mAlignment == PageAlignment.RIGHT ? (index + 1) / 2 : index / 2;
        }

        /**
         * Index of the page with the given (1-based) issue position, -1 when it is not shown.
         */
        public int getIndexForPosition(int position) {
            // Linear scan in which the first page with that position wins.
            for (int i = 0; i < mPages.size(); i++) {
                if (mPages.get(i).getPosition() == position) return i;
            }
            return -1;
        }

        public SpreadView getView(int spread) {
            return mViews.get(spread);
        }

        /**
         * Every page view built (the one on screen and its neighbours).
         */
        public List<PageView> getPageViews() {
            List<PageView> views = new ArrayList<>();
            // Only spreads still in mViews, so views the pager has destroyed are never included.
            for (int i = 0; i < mViews.size(); i++) views.addAll(mViews.valueAt(i).getPageViews());
            return views;
        }

        public void setExtrasEnabled(boolean enabled) {
            mExtrasEnabled = enabled;
            for (PageView view : getPageViews()) view.setExtrasEnabled(enabled);
        }

        public void setSearchTerms(List<IPageTerm> terms) {
            mTerms = terms;
            for (PageView view : getPageViews()) view.setSearchTerms(terms);
        }

        private PageView createPageView(Context context, int index) {
            IPage page = getItem(index);
            // An index outside the list, such as -1 for the cover spread's left side or the right
            // index in portrait, gives no view.
            if (page == null) return null;
            PageView view = new PageView(context, page, mExtrasEnabled);
            view.setSearchTerms(mTerms);
            return view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int spread) {
            // Both page views are built anew for each item; a missing page gives a null slot that
            // SpreadView leaves out.
            SpreadView view = new SpreadView(container.getContext(), createPageView(container.getContext(), getLeftIndex(spread)),
                    createPageView(container.getContext(), getRightIndex(spread)), mDoublePage);
            container.addView(view);
            mViews.put(spread, view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int spread, Object object) {
            container.removeView((View) object);
            // The entry is removed only while it still holds this object, so a spread already
            // rebuilt under the same item is not lost.
            if (mViews.get(spread) == object) mViews.remove(spread);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every item counts as changed, so notifyDataSetChanged makes the pager destroy and
            // re-instantiate all spreads.
            return POSITION_NONE;
        }
    }
}
