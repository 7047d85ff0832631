/*
 * Footer ad banner that slides between an expanded state, showing its whole image, and a collapsed
 * state in which a negative bottom margin leaves only the strip down to the handle's bottom edge
 * on screen. Each time the inner BannerView reports a new banner, the handle's rectangle is found
 * by scanning pixels of the view's drawing cache. The starting state then comes from the banner's
 * duration or, after a configuration change, from mShowed. Touches are routed by the colour under
 * the finger: background pixels feed a detector that collapses on tap, the handle toggles, and
 * other pixels fall through to the banner itself.
 */
package com.selsaria.viewerplus.ui.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;

public class FooterExpandableBannerView extends RelativeLayout {
    private RelativeLayout mainContainer;
    private BannerView bannerView;
    /**
     * True while expanded; set by showBanner and hideBanner and read by the touch routing to
     * decide whether a tap on background collapses the banner.
     */
    private boolean mShowed = false;
    /**
     * Handle bounds in banner-bitmap pixels; null until located and cleared for each new banner.
     * Its bottom sets how far a collapse slides (cache height minus bottom).
     */
    private Rect manigliaRect = null;
    private LayoutParams bannerViewParams, clickViewParams;
    private GestureDetector outGestureDetector, manigliaGestureDetector;
    /**
     * Set by onConfigurationChanged so the next banner layout restores a state instead of
     * rerunning startBanner; cleared once used.
     */
    private boolean mConfigurationChanged = false;

    public FooterExpandableBannerView(Context context) {
        super(context);
        init(context);
    }

    public FooterExpandableBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FooterExpandableBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        XRLog.i("init");
        inflate(context, R.layout.view_banner_footer_expandable, this);
        mainContainer = (RelativeLayout) findViewById(R.id.main_container);
        bannerView = (BannerView) findViewById(R.id.banner_footer_expandable);
        // The drawing cache must stay enabled: locateManiglia, the touch listener and the
        // hide/show height calculations all read pixels or size from it.
        bannerView.setDrawingCacheEnabled(true);
        bannerView.setScaleType(ImageView.ScaleType.FIT_START);



        // Shared params reused by setMarginFooterExpandable; only the bottom margin changes, so
        // the banner stays anchored to the parent's bottom.
        bannerViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bannerViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        bannerView.setOnTouchListener(changeColorListener);
        bannerView.setListener(new BannerView.OnBannerSetListener() {
            @Override
            public void onBannerSettedListener() {
                XRLog.i("BannerSettedListener");
                // A new image invalidates both the old handle position and the cached pixels, so
                // both are discarded before relocating.
                manigliaRect = null;
                bannerView.destroyDrawingCache();
                (FooterExpandableBannerView.this).post(new Runnable() {
                    @Override
                    public void run() {
                        if (bannerView.getDrawingCache() != null) {
                            XRLog.d("onGlobalLayout - drawingCache not is null");
                            locateManiglia(Bitmap.createBitmap(bannerView.getDrawingCache(true)));
                            // When no handle was found nothing moves; the banner stays where it
                            // is.
                            if (manigliaRect != null) {
                                // Restore path: onConfigurationChanged forces mShowed to false, so
                                // this normally collapses unless something expanded the banner in
                                // between.
                                if (mConfigurationChanged) {
                                    if (mShowed) showBanner();
                                    else hideBanner();
                                    mConfigurationChanged = false;
                                } else startBanner();
                            }
                        } else
                            XRLog.d("drawing cache is null - Bitmap : " + bannerView.getBitmap() + " - visibility : " + bannerView.getVisibility() + "|" + getVisibility());
                    }

                });
            }
        });

        // Only a single tap on the handle counts, toggling between expanded and collapsed; the
        // other callbacks consume nothing.
        manigliaGestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onManigliaClicked();
                return true;
            }

            // Inutili
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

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
        });


        // Fed touches that land on background while expanded; a single tap then collapses the
        // banner, other gestures are only logged.
        outGestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                XRLog.d("onDown");
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                XRLog.d("onSingleTapUp");
                if (mShowed) {
                    hideBanner();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                XRLog.d("onScroll");
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                XRLog.d("onLongPress");
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                XRLog.d("onFling");
                return false;
            }
        });


        // While expanded the container swallows every touch and a tap anywhere collapses; while
        // collapsed it returns false so touches reach views beneath.
        mainContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                XRLog.d("mainContainer onTouch");
                if (mShowed) {
                    outGestureDetector.onTouchEvent(event);
                    return true;
                } else return false;
            }
        });


        // At construction manigliaRect is still null, so any hide here goes through hideBanner's
        // fallback that reruns the banner-set listener.
        startBanner();
    }

    /**
     * Duration picks the initial state: -1 expands only if an image is present and never
     * auto-collapses, 0 collapses, and any other value expands and then collapses after that many
     * seconds, e.g. 5 schedules hideBanner after 5000 ms.
     */
    private void startBanner() {
        XRLog.i("startBanner - duration: " + bannerView.getmBannerDuration());
        switch (bannerView.getmBannerDuration()) {
            case -1:
                if (bannerView.getBitmap() != null)
                    showBanner();
                break;
            case 0:
                hideBanner();
                break;
            default:
                showBanner();
                if (mShowed)
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideBanner();
                        }
                    }, bannerView.getmBannerDuration() * 1000);
                break;
        }
    }

    // Finds the handle by scanning the second pixel row for opaque pixels, then walks down beside it
    private void locateManiglia(Bitmap bitmap) {
        int y = 1;
        int x = 0;
        XRLog.d("Bitmap size: (%s,%s)", bitmap.getWidth(), bitmap.getHeight());
        // Without a banner image there is no handle to find, so the rectangle stays null and
        // callers treat the handle as not located.
        if (bannerView.getBitmap() == null) {
            manigliaRect = null;
            return;
        }
        // Example: a 100 px wide cache whose row 1 is opaque only from x=40 to x=59 gives
        // start.x=40.
        for (x = 0; x < bitmap.getWidth(); x++) {
            int c = bitmap.getPixel(x, y);
            // Zero (fully transparent) and the translucent_black_20 colour both count as
            // background; any other pixel is part of the image.
            if (c != 0 && c != ContextCompat.getColor(getContext(), R.color.translucent_black_20))
                break;
        }
        Point start = new Point(x, y);
        // Scanning right to left, the same row stops at x=59.
        for (x = bitmap.getWidth() - 1; x > start.x; x--) {
            int c = bitmap.getPixel(x, y);
            if (c != 0 && c != ContextCompat.getColor(getContext(), R.color.translucent_black_20))
                break;
        }
        Point end = new Point(x, y);
        // The bottom is the first opaque row in the column just right of the right edge; that
        // column is kept inside the bitmap when the handle reaches its right edge.
        for (y = 1; y < bitmap.getHeight(); y++) {
            int c = bitmap.getPixel(Math.min(x + 1, bitmap.getWidth() - 1), y);
            if (c != 0 && c != ContextCompat.getColor(getContext(), R.color.translucent_black_20))
                break;
        }
        end = new Point(x, y);
        manigliaRect = new Rect();
        // If column 60 is first opaque at y=30, the rectangle is (40,1,59,30); Rect.contains
        // excludes the right and bottom edges, so taps on column 59 or row 30 miss it.
        manigliaRect.set(start.x, start.y, end.x, end.y);
        XRLog.i("maniglia located at " + manigliaRect);
    }


    private OnTouchListener changeColorListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Reads the colour under the finger from the current drawing cache, locating the
            // handle first if it is not yet known.
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            if (manigliaRect == null) {
                locateManiglia(bitmap);
            }
            XRLog.i("onTouch (%s,%s)", motionEvent.getX(), motionEvent.getY());
            int px = (int) motionEvent.getX(), py = (int) motionEvent.getY();
            // Touches outside the bitmap bounds read as 0 and are treated as background.
            int clickedColor = (px >= 0 && py >= 0 && px < bitmap.getWidth() && py < bitmap.getHeight()) ? bitmap.getPixel(px, py) : 0;
            // Background pixels are consumed and go to the outside detector, so a tap there
            // collapses an expanded banner.
            if (clickedColor == 0 || clickedColor == ContextCompat.getColor(FooterExpandableBannerView.this.getContext(), R.color.translucent_black_20)) {
                outGestureDetector.onTouchEvent(motionEvent);
                return true;
            } else if (manigliaRect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                manigliaGestureDetector.onTouchEvent(motionEvent);
                return true;
            }
            // Opaque pixels outside the handle are not consumed, so the banner's own click
            // handling receives them.
            return false;
        }
    };

    private boolean isInManiglia(int x, int y) {
        return manigliaRect.contains(x, y);
    }

    protected void onManigliaClicked() {
        XRLog.i("Maniglia clicked!!!");
        toggleFooterExpandableAnimated();
    }

    public boolean hasBanner() {
        return bannerView.hasBanner();
    }

    private void hideBanner() {
        if (manigliaRect != null) {
            XRLog.d("hideBanner - bannerHeight:%s - manigliaHeight:%s", bannerView.getDrawingCache().getHeight(), manigliaRect.bottom);
            // Example: cache height 200 and handle bottom 30 give a bottom margin of -170, pushing
            // 170 px below the parent's bottom edge so only the top 30 px stay visible; the
            // translation runs from -170 to 0.
            animationBanner(-(bannerView.getDrawingCache().getHeight() - manigliaRect.bottom), 0);
            setMarginFooterExpandable(-(bannerView.getDrawingCache(true).getHeight() - manigliaRect.bottom));
        } else {
            XRLog.i("maniglia not located!");
            // Without a handle position the banner-set listener is rerun, which relocates the
            // handle on the next frame and then picks a state; mShowed is still cleared below.
            bannerView.getListener().onBannerSettedListener();
        }
        mShowed = false;
    }

    private void showBanner() {
        if (manigliaRect != null) {
            XRLog.d("showBanner - bannerHeight:%s - manigliaHeight:%s", bannerView.getDrawingCache().getHeight(), manigliaRect.bottom);
            animationBanner(0, -(bannerView.getDrawingCache().getHeight() - manigliaRect.bottom));
            // Clearing the margin brings the whole image back above the parent's bottom edge.
            setMarginFooterExpandable(0);
        } else {
            setMarginFooterExpandable(0);
        }
        mShowed = true;
    }

    private void setMarginFooterExpandable(int margin) {
        if (margin != 0) {
            // A negative bottom margin under ALIGN_PARENT_BOTTOM pushes the banner partly below
            // the container.
            bannerViewParams.setMargins(0, 0, 0, margin);
            bannerView.setLayoutParams(bannerViewParams);
        } else {
            XRLog.d("case 0");
            bannerViewParams.setMargins(0, 0, 0, 0);
            bannerView.setLayoutParams(bannerViewParams);
            bannerView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int width = bannerView.getBitmapWidth();
            int height = bannerView.getBitmapHeight();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int windowWidth = size.x;
        }
    }

    private void animationBanner(int from, int to) {
        // Vertical-only translation in absolute pixels over one second; fillAfter holds the end
        // offset until the end listener clears the animation.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, from, Animation.ABSOLUTE, to);
        animation.setFillAfter(true);
        animation.setDuration(1000);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                bannerView.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bannerView.clearAnimation();
            }
        });

        bannerView.startAnimation(animation);
    }

    /**
     * Reached from a single tap on the handle; flips between the two states based on mShowed.
     */
    protected void toggleFooterExpandableAnimated() {
        XRLog.d("toggleFooterExpandableAnimated");
        if (mShowed) hideBanner();
        else
            showBanner();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        XRLog.d("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // No relayout happens here; the flag is consumed the next time the banner-set callback
        // finds a handle.
        mConfigurationChanged = true;
        mShowed = false;
    }

}
