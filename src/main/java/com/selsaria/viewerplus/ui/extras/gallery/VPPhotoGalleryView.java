/*
 * Embeds a photo gallery inside a page area. init looks up the area's extra through the issue
 * manager, turns each item into a file or remote URI for VPPhotoGalleryInPlaceAdapter, and stacks
 * the pager, bullets, caption bar and a centred icon. A GestureDetector fed from
 * onInterceptTouchEvent drives the rest: a single tap slides the caption in or out, a double tap
 * opens VPPhotoGalleryActivity at the current image, and the first press is reported to the
 * tracker. mScaleFactor is read by the caption bar, so its text and height follow the scale set
 * from outside.
 */
package com.selsaria.viewerplus.ui.extras.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraData;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.BulletsIndicatorView;
import com.selsaria.viewerplus.ui.extras.VPExtraInPlaceView;

import java.io.File;
import java.util.ArrayList;

public class VPPhotoGalleryView extends VPExtraInPlaceView implements  GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Its page and area ids select the extra here and are passed to the full-screen activity on
     * double tap.
     */
    public IArea mArea;

    private VPPhotoGalleryInPlaceAdapter mAdapter;
    private ViewPager mViewPager;
    /**
     * Scale applied to the caption bar's drawing and measured height; 1.0 leaves the bar unscaled.
     */
    private float mScaleFactor = 1.0f;

    private TextView mCaptionTextView;
    /**
     * Text size is in sp, the setTextSize default, while height and padding are in pixels, all
     * before mScaleFactor is applied.
     */
    private static final float CAPTION_VIEW_TEXT_SIZE = 12;
    private static final int CAPTION_VIEW_HEIGHT = 60;
    private static final int CAPTION_VIEW_ID = 9999;
    private static final int CAPTION_VIEW_PADDING = 5;
    private static final int CAPTION_VIEW_BACKGROUND_COLOR = 0xAA222222;
    private static final int CAPTION_VIEW_TEXT_COLOR = Color.WHITE;

    private ICatalogItem mItem;
    private IExtra extra;
    /**
     * mUris is built from mExtraItems in the same order, so an index into one selects the matching
     * caption in the other.
     */
    private ArrayList<String> mUris;
    private ArrayList<ExtraData> mExtraItems;

    private GestureDetector mGestureDetector;

    private BulletsIndicatorView mBulletsView;
    /**
     * Remembers whether the user hid captions, so page changes do not show them again.
     */
    private boolean haveToDisplayCaption = true;

    public VPPhotoGalleryView(Context context, AttributeSet attrs, IArea pArea) {
        super(context, attrs);
        this.init(pArea, context);
    }
    public VPPhotoGalleryView(Context context, IArea pArea) {
        super(context);
        this.init(pArea, context);
    }

    /**
     * Timer handed to and returned by VPUtilities.handleVisibilityTimer on each press, for the
     * centred icon.
     */
    private CountDownTimer mIconTimer = null;
    private ImageView mIconImageView;


    private void init(IArea pArea, Context context) {
        mGestureDetector = new GestureDetector(context, this);
        setBackgroundColor(Color.BLACK);
        mArea = pArea;
        // getCurrentItem returns an item index instead of the unbounded pager position; for
        // example, position 7 with 3 images returns 1. onDoubleTap and toggleCaptionView read that
        // index.
        mViewPager = new ViewPager(context) {
            @Override
            public int getCurrentItem() {
                PagerAdapter adapter = getAdapter();
                if (adapter instanceof VPPhotoGalleryInPlaceAdapter) {
                    VPPhotoGalleryInPlaceAdapter a = (VPPhotoGalleryInPlaceAdapter)adapter;
                    return super.getCurrentItem() % a.getElementsCount();
                }
                return super.getCurrentItem();
            }
        };

        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        mItem = issueManager.getIssue().getCatalogItem();
        // Same lookup as the activity, keyed by the catalog item id and this area's page and area
        // ids.
        extra = issueManager.getIssue().getExtraForPageIdAndAreaId(mItem.getId(), pArea.getPageId(), pArea.getAreaId());

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {

                // On each selection this sets the bullet and puts the caption in the bar, shows
                // the bar only when captions are not hidden and this image has one, and sends the
                // 1-based index to the tracker.
                int position = index % mAdapter.getElementsCount();
                mBulletsView.setSelectedBullet(position);
                String caption = mExtraItems.get(position).getCaption();

                if (caption == null || caption.length() == 0) {
                    mCaptionTextView.setText("");
                } else {
                    mCaptionTextView.setText(caption);
                }
                if (!haveToDisplayCaption || (caption == null || caption.length() == 0)) {
                    mCaptionTextView.setVisibility(View.GONE);
                } else {
                    mCaptionTextView.setVisibility(View.VISIBLE);
                }

                VPApplication.getInstance().getVPTracker2().trackExtraContentItemView(mItem, extra, position + 1);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        };

        mViewPager.addOnPageChangeListener(pageChangeListener);

        // Items are parsed before any page is selected, because onPageSelected reads mExtraItems.
        mExtraItems = issueManager.parseExtra(extra).getItems();
        mUris = new ArrayList<>();

        for (ExtraData item : mExtraItems) {
            String imageUri;
            if (extra.isEmbedded()) {
                File embeddedFile = VPApplication.getInstance().getFileManager().getIssueExtrasFile(mItem.getId(), item.getFileName());
                String filePath = embeddedFile.getAbsolutePath();
                imageUri = "file://" + filePath;
            }
            else {
                imageUri = item.getBaseUri() + item.getFileName();
            }
            if (imageUri != null) {
                mUris.add(imageUri);
            }
        }

        mAdapter = new VPPhotoGalleryInPlaceAdapter(mUris);
        mViewPager.setAdapter(mAdapter);

        RelativeLayout.LayoutParams dotsViewParams;
        mBulletsView = new BulletsIndicatorView(context);
        // The bullet strip is 30 pixels tall, pinned to the bottom, with one bullet per URI.
        dotsViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 30);
        dotsViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mBulletsView.setLayoutParams(dotsViewParams);
        mBulletsView.setBulletNumber(mAdapter.getElementsCount());

        this.addView(mBulletsView);

        mCaptionTextView = new TextView(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                // Scales from the top-left corner, so a factor below 1 shrinks the text toward
                // that corner.
                float scale = mScaleFactor;
                canvas.scale(scale, scale, 0, 0);
                super.onDraw(canvas);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // Takes the full width and height offered by the parent and scales only the
                // height; a height of 60 with factor 0.5 measures 30 pixels.
                int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
                int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
                setMeasuredDimension(measuredWidth,
                        (int)(measuredHeight * mScaleFactor));
            }
        };

        mCaptionTextView.setTextSize(CAPTION_VIEW_TEXT_SIZE);
        mCaptionTextView.setId(CAPTION_VIEW_ID);
        mCaptionTextView.setBackgroundColor(CAPTION_VIEW_BACKGROUND_COLOR);
        mCaptionTextView.setTextColor(CAPTION_VIEW_TEXT_COLOR);
        mCaptionTextView.setPadding(CAPTION_VIEW_PADDING, CAPTION_VIEW_PADDING, CAPTION_VIEW_PADDING, CAPTION_VIEW_PADDING);

        RelativeLayout.LayoutParams captionTextViewLayoutParams;
        captionTextViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, CAPTION_VIEW_HEIGHT);
        captionTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mCaptionTextView.setLayoutParams(captionTextViewLayoutParams);

        // The pager is added before the caption so the caption is drawn on top of it.
        // onPageSelected(0) is called by hand because setting the adapter does not fire it, and
        // the first caption would otherwise stay unset; an empty gallery has no first page.
        this.addView(mViewPager);
        if (mAdapter.getElementsCount() > 0) {
            pageChangeListener.onPageSelected(0);
        }
        this.addView(mCaptionTextView);

        // The centred icon is added last, so it is drawn above the pager and the caption.
        mIconImageView = new ImageView(this.getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mIconImageView.setLayoutParams(params);
        mIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_extra_inplace_gallery));
        this.addView(mIconImageView);
    }

    /**
     * No redraw or layout is requested here; the new factor shows at the caption bar's next
     * measure and draw.
     */
    public void setScaleFactor(float factor) {
        mScaleFactor = factor;
    }

    private void toggleCaptionView() {
        // A tap on a page without a caption is ignored, so neither the bar nor
        // haveToDisplayCaption changes.
        String caption = mExtraItems.get(mViewPager.getCurrentItem() % mAdapter.getElementsCount()).getCaption();
        if (caption == null || caption.length() == 0) {
            return;
        }

        int curViewHeight = 0;
        int nextViewHeight = mCaptionTextView.getHeight();
        int toDisappear = View.GONE;
        boolean extraVisible = true;

        // Showing sets the bar VISIBLE and slides it from its own height below up to its resting
        // place; hiding sets it GONE and translates from 0 to its height.
        if (mCaptionTextView.getVisibility() == View.GONE) {
            curViewHeight = nextViewHeight;
            nextViewHeight = 0;
            toDisappear = View.VISIBLE;
            extraVisible = true;
        }
        else {
            extraVisible = false;
        }

        TranslateAnimation anim = new TranslateAnimation(
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, curViewHeight, Animation.ABSOLUTE, nextViewHeight);
        anim.setDuration(300);
        // Fill-after holds the end offset until onAnimationEnd clears the animation.
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {}

            @Override
            public void onAnimationRepeat(Animation arg0) {}

            @Override
            public void onAnimationEnd(Animation arg0) {
                mCaptionTextView.clearAnimation();
            }
        });

        mCaptionTextView.setVisibility(toDisappear);
        haveToDisplayCaption = extraVisible;
        mCaptionTextView.startAnimation(anim);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth;
        int measuredHeight;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // Only exact dimensions are kept; any other mode measures as 0, so the parent must give
        // this view an exact size, while super has already measured the children.
        if (widthMode != MeasureSpec.EXACTLY) {
            measuredWidth = 0;
        } else {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            measuredHeight = 0;
        } else {
            measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Stops every ancestor from intercepting the rest of this gesture so swipes reach the
        // pager; the detector sees every event, and super's result keeps normal dispatch to the
        // children.
        getParent().requestDisallowInterceptTouchEvent(true);
        mGestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        Context context = getContext();
        // Opens the full-screen gallery for the same area at the current item index; for 3 images
        // at pager position 7 the activity starts at 1 and shows image 2.
        Intent intent = new Intent(context, VPPhotoGalleryActivity.class);
        intent.putExtra(VPPhotoGalleryActivity.EXTRA_PAGE_ID, mArea.getPageId());
        intent.putExtra(VPPhotoGalleryActivity.EXTRA_AREA_ID, mArea.getAreaId());
        intent.putExtra(VPPhotoGalleryActivity.EXTRA_ITEM_POSITION_START, mViewPager.getCurrentItem());
        context.startActivity(intent);

        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // Runs only once the detector has ruled out a double tap, so toggling the caption never
        // competes with opening the activity.
        toggleCaptionView();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /*********************************** GESTURE ******************************************/

    @Override
    public boolean onDown(MotionEvent e) {
        // Each press passes the icon and the current timer to the utility and keeps the timer it
        // returns.
        mIconTimer = VPUtilities.handleVisibilityTimer(mIconImageView, mIconTimer, true);

        // The first touch on this view is tracked as a view of the extra
        if (!mFirstTouch) {
            mFirstTouch = true;
            VPApplication.getInstance().getVPTracker2().trackExtraContentView(mItem, extra, VPTrackerInterface2.EventState.PUNCTUAL);
            VPApplication.getInstance().getVPTracker2().trackExtraContentItemView(mItem, extra, 1);
        }

        return false;
    }

    /**
     * Set on the first press of this view's lifetime and never reset.
     */
    boolean mFirstTouch = false;

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
