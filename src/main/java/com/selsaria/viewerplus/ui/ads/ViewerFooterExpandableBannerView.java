/*
 * Shows an ad banner pinned to the bottom of its parent that switches between fully shown and
 * collapsed, where a negative bottom margin pushes the lower 75% of the banner out of view.
 * startBanner reads the banner's duration and shows the banner, collapses it, or shows it and
 * schedules a hide. showBanner and hideBanner post a runnable that changes the layout, plays a 300
 * ms translation and updates isPiedoneShown, which toogleMainContainer and the timed hide read. A
 * press on an opaque banner pixel toggles the state. A translucent view over the lower 75% of an
 * expanded banner opens the ad's web page, and a tap on the surrounding container while expanded
 * collapses it.
 */
package com.selsaria.viewerplus.ui.ads;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;

public class ViewerFooterExpandableBannerView extends RelativeLayout {
    private int bannerWidth = -1;
    private BannerView bannerView;
    private RelativeLayout mainContainer;
    private View clickView;
    private RelativeLayout.LayoutParams clickViewParams;
    private RelativeLayout.LayoutParams bannerViewParams;

    /**
     * Bitmap height recorded each time the banner is fully shown; the click view's top margin is
     * 25% of it, so 200 px gives 50 px.
     */
    private int bannerHeight = -1;
    private int windowWidth = -1;
    // Flag that indicate if the piedone banner is currently shown
    private boolean isPiedoneShown = false;

    /**
     * Read once from bannerView in init, together with mBannerAction; the click view's handler
     * uses these copies.
     */
    private boolean enableClick = true;
    /**
     * Offsets of the last translation passed to animationBanner; with a 200 px banner, hiding runs
     * from 150 to 0 and showing from 0 to 150.
     */
    private int bottomBarFromY;
    private int bottomBarToY;
    // The bannerAction
    private IAction mBannerAction = null;

    public ViewerFooterExpandableBannerView(Context context,
                                            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ViewerFooterExpandableBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewerFooterExpandableBannerView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Decides for each touch whether the banner takes it: it copies the drawing cache and reads
     * the pixel under the finger. A pixel value of 0, or a point outside the bitmap (which
     * throws), returns false so the event goes on to other views.
     */
    private final View.OnTouchListener changeColorListener = new View.OnTouchListener() {

        int pixel;

        public boolean onTouch(View v, MotionEvent event) {

            Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
            try {
                pixel = bitmap.getPixel((int) event.getX(),
                        (int) event.getY());
            } catch (Exception e) {
                pixel = 0;
            }
            if (pixel == 0) {
                bannerView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {

                    }
                });
                return false;
            } else {
                // A non-transparent pixel was touched, so the event is
                // handled here

                switch (event.getAction()) {
                    case MotionEvent.ACTION_OUTSIDE:
                        XRLog.d("Action Outside");
                        break;
                    // Only the press toggles; the listener returns true for every action on an
                    // opaque pixel, so the rest of the gesture is consumed and the banner's own
                    // click handling does not run.
                    case MotionEvent.ACTION_DOWN:
                        XRLog.d("Action Down");
                        toggleFooterExpandableAnimated();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        XRLog.d("Action Move");
                        break;
                    case MotionEvent.ACTION_UP:
                        XRLog.d("Action Up");
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        XRLog.d("Action Cancel");
                        break;
                    case MotionEvent.ACTION_SCROLL:
                        XRLog.d("Action Scroll");
                        break;
                }
                return true;
            }
        }

    };

    private void init(final Context context) {
        inflate(context, R.layout.view_banner_footer_expandable, this);
        mainContainer = (RelativeLayout) findViewById(R.id.main_container);
        clickViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clickView = new View(context);
        mainContainer.addView(clickView, clickViewParams);

        bannerView = (BannerView) findViewById(R.id.banner_footer_expandable);
        bannerView.setDrawingCacheEnabled(true);
        bannerView.setOnTouchListener(changeColorListener);
        bannerView.setScaleType(ImageView.ScaleType.FIT_START);

        bannerViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bannerViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);


        // Before the first layout getMeasuredHeight is 0, which makes the hide height 0; this
        // listener removes itself and runs startBanner again once the banner has been laid out, so
        // the hide height comes from the real size.
        bannerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        bannerView.getViewTreeObserver().removeGlobalOnLayoutListener(
                                this);
                        XRLog.d("onGlobaLayout()");

                        startBanner();

                    }
                });

        // Get the footer expandable action to respond to
        enableClick = bannerView.getEnabledClickable();
        mBannerAction = bannerView.getmBannerAction();
        clickView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.translucent_black_20));
        // Covers the lower 75% of the expanded banner (see setMarginFooterExpandable). A tap acts
        // only for a WEBPAGE action with clicks enabled, opening VPWebViewActivity with the
        // action's URL entry as the url extra.
        clickView.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                XRLog.d("onClick() - clickEnabled " + enableClick);
                if (mBannerAction != null && enableClick) {
                    XRLog.d("bannerAction is not null");
                    if (mBannerAction.getType().equals("WEBPAGE")) {
                        String url = mBannerAction.getDefinition().get("URL");
                        XRLog.d("showing advertise page: " + url);
                        Intent i = new Intent(context, VPWebViewActivity.class);
                        i.putExtra("url", url);
                        context.startActivity(i);
                    }
                }

            }
        });
        startBanner();

    }

    /**
     * While expanded, the whole container is clickable and a tap that no child consumes collapses
     * the banner; while collapsed, it drops its listener and its clickability so it does not take
     * those taps.
     */
    private void toogleMainContainer() {
        XRLog.d("toogleMainContainer - isPiedoneShown: " + isPiedoneShown);
        if (isPiedoneShown) {

            mainContainer.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    hideBanner();
                }
            });
            mainContainer.setClickable(true);
        } else {

            mainContainer.setOnClickListener(null);
            mainContainer.setClickable(false);
        }
    }

    /**
     * Takes its own height only: the banner and its click view are aligned to the bottom, which would
     * otherwise stretch the view to all the height its parent offers, over the content above it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    public boolean hasBanner() {
        return bannerView.hasBanner();
    }


    /**
     * Any non-zero diff comes from getFooterExpandableHeightToHide, e.g. -150 for a 200 px banner,
     * and the click view is hidden along with that part.
     */
    private void setMarginFooterExpandable(int diff) {
        /**
         * 0 displays the whole banner; any other value is used as the
         * (negative) bottom margin that pushes part of the banner out of view.
         **/
        switch (diff) {
            case 0:
                XRLog.d("case 0");
                bannerViewParams.setMargins(0, 0, 0, 0);
                bannerView.setLayoutParams(bannerViewParams);
                // apply the height so we grow the height FIRST
                bannerView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                // Sizes come from the bitmap rather than from the view, read after the measure
                // above.
                bannerWidth = bannerView.getBitmapWidth();
                bannerHeight = bannerView.getBitmapHeight();

                // These rules stretch the click view over the banner's bounds; the top margin
                // below then moves its top edge down by a quarter of the bitmap height, so it
                // covers only the lower 75%, the part the collapsed state hides.
                clickViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                clickViewParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.banner_footer_expandable);
                clickViewParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.banner_footer_expandable);
                clickViewParams.addRule(RelativeLayout.ALIGN_TOP, R.id.banner_footer_expandable);
                clickViewParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.banner_footer_expandable);

                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                windowWidth = size.x;

                clickViewParams.setMargins(0, bannerHeight * 25 / 100, 0, 0);

                clickView.setLayoutParams(clickViewParams);
                clickView.setVisibility(View.VISIBLE);
                break;
            default:
                clickView.setVisibility(View.GONE);
                bannerViewParams.setMargins(0, 0, 0, diff);
                bannerView.setLayoutParams(bannerViewParams);
                break;
        }

    }

    /**
     * Negative 75% of the measured height in integer arithmetic: 201 px gives 15075 / 100 = 150,
     * so -150; it is 0 before the first layout.
     */
    private int getFooterExpandableHeightToHide() {
        return -(bannerView.getMeasuredHeight() * 75 / 100);
    }

    /**
     * Posted, so the layout change, the animation and the flag update run on a later UI pass;
     * isPiedoneShown changes only when the runnable runs, not when this method returns.
     */
    private void hideBanner() {
        post(new Runnable() {
            public void run() {

                XRLog.d("hideBanner - getFooterExpandableHeightToHide(): "
                        + getFooterExpandableHeightToHide());
                setMarginFooterExpandable(getFooterExpandableHeightToHide());
                // With a 200 px banner the margin becomes -150, then the translation runs from 150
                // to 0.
                bottomBarFromY = -getFooterExpandableHeightToHide();
                bottomBarToY = 0;

                XRLog.d("HIDE - BOTTOM FROM " + bottomBarFromY + " TO "
                        + bottomBarToY);
                animationBanner(bottomBarFromY, bottomBarToY);
                isPiedoneShown = false;
                toogleMainContainer();

            }
        });
    }

    /**
     * Resets the margin to 0, which also places the click view, before reading the hide height,
     * then translates from 0 to that height negated, e.g. from 0 to 150 for a 200 px banner.
     */
    private void showBanner() {
        post(new Runnable() {
            public void run() {

                setMarginFooterExpandable(0);
                bottomBarFromY = 0;

                XRLog.d("showBanner - getFooterExpandableHeightToHide(): "
                        + getFooterExpandableHeightToHide());
                bottomBarToY = -getFooterExpandableHeightToHide();

                XRLog.d("SHOW - BOTTOM FROM " + bottomBarFromY + " TO "
                        + bottomBarToY);
                animationBanner(bottomBarFromY, bottomBarToY);
                isPiedoneShown = true;

                toogleMainContainer();

            }
        });

    }

    public void startBanner() {

        // duration -1 -> the banner stays shown
        // duration 0 -> the banner stays collapsed
        // any other duration -> the banner is shown and hidden again after that many seconds
        // No banner (none loaded, none for this position): collapsed, so its container takes no taps from the page
        switch (bannerView.hasBanner() ? bannerView.getmBannerDuration() : 0) {

            case -1:
                showBanner();
                break;

            case 0:
                setMarginFooterExpandable(getFooterExpandableHeightToHide());
                break;

            default:
                // For example, a duration of 5 shows the banner now and checks the flag 5000 ms
                // later.
                showBanner();
                // showBanner sets isPiedoneShown only in a posted runnable, so the flag is read when
                // the hide is due: a banner already collapsed by a tap stays as it is.
                postDelayed(new Runnable() {

                    public void run() {

                        if (isPiedoneShown) {
                            hideBanner();
                        }

                    }
                }, bannerView.getmBannerDuration() * 1000);
                break;

        }

    }

    /**
     * Moves only vertically, by absolute pixel amounts, over 300 ms. setFillAfter would keep the
     * end offset, but the end listener clears the animation, so the banner returns to its laid-out
     * position once the animation finishes.
     */
    private void animationBanner(int bottomBarFromY, int bottomBarToY) {

        TranslateAnimation scaleAnimation = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, bottomBarFromY,
                TranslateAnimation.ABSOLUTE, bottomBarToY);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setDuration(300);

        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {

                bannerView.clearAnimation(); // This remove the initial
                // animation

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {

                bannerView.clearAnimation(); // This remove the animation

            }
        });

        bannerView.startAnimation(scaleAnimation);

    }

    /**
     * Hides/shows the displays footer expandable animated
     */
    protected void toggleFooterExpandableAnimated() {

        XRLog.d("toggleFooterExpandableAnimated");
        if (isPiedoneShown) {
            hideBanner();
        } else {
            showBanner();
        }

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {

        XRLog.d("onConfigurationChanged");
        // Applies the current state again, which replays its animation; when expanded, it also
        // reads the bitmap and display sizes again.
        super.onConfigurationChanged(newConfig);
        if (isPiedoneShown) {
            showBanner();
        } else {
            hideBanner();
        }

    }

}
