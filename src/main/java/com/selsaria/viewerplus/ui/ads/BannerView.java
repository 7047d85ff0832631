/*
 * Shows one advertising banner image for the position and orientation set in XML attributes.
 * Construction reads those attributes and, when advertising is enabled, registers with the hosting
 * activity's lifecycle and asks the advertising manager for a bitmap. While resumed, a broadcast
 * receiver re-requests the banner when the banner set changes, when a matching banner finishes
 * downloading, or when this position's banner changes. A tap runs the banner's action through the
 * advertising manager and then the caller's own listener. Optional auto-hide timers set the view
 * to GONE after a delay.
 */
package com.selsaria.viewerplus.ui.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleCallback;
import com.selsaria.viewerplus.core.VPLifeCycleInterface;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.graphic.ImageViewFullySizable;

public class BannerView extends ImageViewFullySizable implements VPLifeCycleCallback {

    private Context context;

    /**
     * True means the orientation follows the device configuration and is re-read on every
     * configuration change. The fixed XML values 0 to 2 set it to false.
     */
    private boolean systemOrientation = true;
    private BannerOrientation mBannerOrientation;
    private BannerPosition mBannerPosition;
    /**
     * When true, construction and broadcasts do not load a banner, so the owner must call
     * requestBanner itself.
     */
    private boolean showExplicit = false;
    private boolean enableClick = true;
    private boolean hasBanner = false;
    /**
     * Null means no banner set is active. requestBanner then does nothing and returns false.
     */
    private String mCurrentBannerSet = null;
    /**
     * Seconds to keep the banner visible as reported by the manager; -1 means no limit.
     */
    private int mBannerDuration = -1;

    /**
     * Caller's listener, stored by the overridden setOnClickListener. It is only reached through
     * the internal listener that requestBanner installs once a bitmap is shown.
     */
    private View.OnClickListener mOnClickListener;

    /**
     * Delay in milliseconds before hiding a freshly shown banner; -1 disables it.
     */
    private int hideAfterMillis = -1;

    OnBannerSetListener listener = null;

    private IAction mBannerAction = null;
    /**
     * The dimensions stay -1 until the first bitmap arrives and keep the last values after the
     * banner is cleared.
     */
    private int bitmapWidth = -1;
    private int bitmapHeight = -1;

    /**
     * The bitmap currently displayed. The previous one is recycled whenever it is replaced or
     * cleared.
     */
    private Bitmap mBitmap = null;

    private VPTrackerEvent2.VPTrackerBannerType mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.UNKNOW;

    /**
     * Registered only between onResume and onPause. Each callback re-reads or filters state and
     * then defers to requestBannerIfNotExplicit.
     */
    AdvertisingReceiver mAdvertisingReceiver = new AdvertisingReceiver() {
        @Override public void onReceiveBannerSetChanged() {
            // The set name is refreshed before requesting, so requestBanner sees the new set or
            // null.
            mCurrentBannerSet = VPApplication.getInstance().getAdvertisingManager().getCurrentBannerSetName();
            XRLog.d("received bannerSetChanged");
            requestBannerIfNotExplicit();
        }

        @Override public void onReceiveBannerDownloadedNotification(String bannerSetName, BannerPosition bannerType,
                BannerOrientation bannerOrientation, DownloadResult downloadResult) {
            // Only a successful download for the current set, this position and this orientation
            // triggers a reload; all other downloads are ignored.
            if (mCurrentBannerSet != null
                    && mCurrentBannerSet.equals(bannerSetName)
                    && bannerType.equals(mBannerPosition)
                    && bannerOrientation.equals(mBannerOrientation)
                    && downloadResult.equals(DownloadResult.SUCCESS)) {
                XRLog.d("received bannerDownloaded notification");
                requestBannerIfNotExplicit();
            }
        }

        @Override public void onReceiveSingleBannerChangedNotification(BannerPosition bannerType) {
            if (mBannerPosition.equals(bannerType)) {
                XRLog.d("received singleBannerChanged: " + bannerType);
                requestBannerIfNotExplicit();
            }
        }
    };

    public BannerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(attrs);
    }

    public BannerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(attrs);
    }

    public void setListener(OnBannerSetListener listener) {
        this.listener = listener;
    }

    public OnBannerSetListener getListener() {
        return listener;
    }

    protected VPConfiguration vpConf;

    /**
     * Runs from both constructors, before any lifecycle callback. The context must implement
     * VPLifeCycleInterface when advertising is enabled, because getActivity casts it.
     */
    @SuppressWarnings("UnusedAssignment")
    private void init(AttributeSet attrs) {

        vpConf = VPApplication.getInstance().getVPConfiguration();

        // getIndexCount and getIndex cover only the attributes actually set in XML, so absent ones
        // keep the local and field defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VPAdvertising);

        // Position -1 matches no case below, so mBannerPosition stays null and the tracker type
        // stays UNKNOW. Orientation 3 means follow the device.
        int position = -1;
        int orientation = 3;
        if (a != null) {
            final int N = a.getIndexCount();
            for (int i = 0; i < N; i++) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.VPAdvertising_position) {
                    position = a.getInt(R.styleable.VPAdvertising_position, -1);
                } else if (attr == R.styleable.VPAdvertising_orientation) {
                    orientation = a.getInt(R.styleable.VPAdvertising_orientation, 2);
                } else if (attr == R.styleable.VPAdvertising_autoHideMillis) {
                    hideAfterMillis = a.getInt(R.styleable.VPAdvertising_autoHideMillis, -1);
                } else if (attr == R.styleable.VPAdvertising_showExplicit) {
                    showExplicit = a.getBoolean(R.styleable.VPAdvertising_showExplicit, false);
                } else if (attr == R.styleable.VPAdvertising_enableClick) {
                    enableClick = a.getBoolean(R.styleable.VPAdvertising_enableClick, true);
                }
            }
            a.recycle();
        }

        // Codes 0, 1 and 2 fix the orientation. Code 3 derives it from the current configuration;
        // for example, with no attribute on a landscape device, the result is LANDSCAPE with
        // systemOrientation true.
        switch (orientation) {
            case 0:
                mBannerOrientation = BannerOrientation.PORTRAIT;
                systemOrientation = false;
                break;
            case 1:
                mBannerOrientation = BannerOrientation.LANDSCAPE;
                systemOrientation = false;
                break;
            case 2:
                mBannerOrientation = BannerOrientation.UNSPECIFIED;
                systemOrientation = false;
                break;
            case 3:
                // During construction systemOrientation still holds its initial true, so the
                // current configuration decides here.
                if (systemOrientation == true) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mBannerOrientation = BannerOrientation.PORTRAIT;
                    } else {
                        mBannerOrientation = BannerOrientation.LANDSCAPE;
                    }
                }
                systemOrientation = true;
                break;
        }

        // Each XML position code selects both the banner slot requested from the manager and the
        // slot type reported to the tracker.
        switch (position) {
            case 0:
                mBannerPosition = BannerPosition.PROMOBOX;
                mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.PROMOBOX;
                break;
            case 1:
                mBannerPosition = BannerPosition.INTERSTITIAL;
                mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.VIEWER_INTERSTITIAL;
                break;
            case 2:
                mBannerPosition = BannerPosition.CATALOG_BOTTOM_T;
                mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.CATALOG_BOTTOM_TALL;
                break;
            case 3:
                mBannerPosition = BannerPosition.CATALOG_BOTTOM_S;
                mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.CATALOG_BOTTOM_SHORT;
                break;
            case 4:
                mBannerPosition = BannerPosition.SPLASH_PAGE;
                mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.SPLASH_PAGE;
                break;
            case 5:
                mBannerPosition = BannerPosition.SPONSOR_LOGO;
                mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.SPONSOR_LOGO;
                break;
            case 6:
                mBannerPosition = BannerPosition.VIEWER_FOOTER_FIXED;
                mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.VIEWER_FOOTER_FIXED;
                break;
            case 7:
                mBannerPosition = BannerPosition.VIEWER_FOOTER_EXPANDABLE;
                mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.VIEWER_FOOTER_EXPANDABLE;
                break;
            case 8:
                mBannerPosition = BannerPosition.VIEWER_PRE_COVER;
                mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.VIEWER_PRE_COVER;
                break;
            case 9:
                mBannerPosition = BannerPosition.VIEWER_SPLASH;
                mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.VIEWER_SPLASH;
                break;
            case 10:
                mBannerPosition = BannerPosition.SECONDEXPERIENCE_PROMOBOX;
                mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.SECOND_EXPERIENCE_PROMOBOX;
                break;
            case 11:
                mBannerPosition = BannerPosition.KIOSK_BOTTOM;
                mBannerTypeTracker = VPTrackerEvent2.VPTrackerBannerType.KIOSK_BOTTOM;
                break;
        }

        mCurrentBannerSet = VPApplication.getInstance().getAdvertisingManager().getCurrentBannerSetName();

        XRLog.d("create banner: " + mBannerPosition + " - orientation: " + mBannerOrientation);
        // With advertising disabled the view is hidden and never registers for the lifecycle, so
        // the receiver is never registered either.
        if (vpConf.isAdvertisingEnabled()) {
            getActivity().registerForLifeCycle(this);
            requestBannerIfNotExplicit();
        } else {
            hideBanner();
        }

    }

    private void requestBannerIfNotExplicit() {
        if (!showExplicit) {
            requestBanner();
        }
    }

    /**
     * Loads the bitmap, action and duration for this position and orientation. Returns true only
     * when a bitmap was found and shown; a missing bitmap hides the view and clears the image.
     */
    public boolean requestBanner() {
        XRLog.d("requestBanner - %s", mCurrentBannerSet);
        if (mCurrentBannerSet != null) {
            Bitmap bitmap =
                    VPApplication.getInstance().getAdvertisingManager().requestBanner(mBannerPosition, mBannerOrientation);
            mBannerAction = VPApplication.getInstance().getAdvertisingManager().requestBannerAction(mBannerPosition);
            mBannerDuration =
                    VPApplication.getInstance().getAdvertisingManager().requestBannerDuration(mBannerPosition);
            XRLog.d("Bitmap %s, action: %s, duration: %s", bitmap, mBannerAction, mBannerDuration);
            // Duration is in seconds; for example, 5 schedules a hide after 5000 ms. The
            // expandable viewer footer is never hidden by duration.
            if (mBannerDuration != -1) {
                XRLog.d("mBannerDuration: " + mBannerDuration);
                if (mBannerPosition != BannerPosition.VIEWER_FOOTER_EXPANDABLE) {
                    hideBanner(mBannerDuration * 1000);
                }
            }
            if (bitmap != null) {
                bitmapWidth = bitmap.getWidth();
                bitmapHeight = bitmap.getHeight();
                // Set through super so the overridden setOnClickListener keeps holding only the
                // caller's listener. The banner action runs only when an action exists and clicks
                // are enabled, while the caller's listener runs either way.
                super.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        XRLog.d("onClick() - clickEnabled " + enableClick + " Banner type:" + mBannerPosition);
                        if (mBannerAction != null && enableClick) {
                            VPApplication.getInstance()
                                    .getAdvertisingManager()
                                    .handleBannerClick(mBannerAction, mBannerPosition, mBannerTypeTracker);
                        }

                        if (mOnClickListener != null) {
                            mOnClickListener.onClick(v);
                        }
                    }
                });
                hasBanner = true;
                // Making the view visible also records a banner view with the tracker.
                showBanner();
                this.setImageBitmap(bitmap);
                this.buildDrawingCache(true);
                // The old bitmap is recycled only after the new one is set on the view.
                if (this.mBitmap != null) {
                    mBitmap.recycle();
                }
                this.mBitmap = bitmap;
                XRLog.d("bannerSetted");
                if (listener != null) {
                    listener.onBannerSettedListener();
                }
                // Independent of the duration timer, so both delays can be pending and the earlier
                // one hides the banner.
                hideBanner(hideAfterMillis);
                return true;
            } else {
                hideBanner();
                if (this.mBitmap != null) {
                    mBitmap.recycle();
                }

                this.mBitmap = null;
                this.destroyDrawingCache();
                this.setImageBitmap(mBitmap);
                this.buildDrawingCache(true);
            }
        }
        return false;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        this.mOnClickListener = l;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public boolean getEnabledClickable() {
        return enableClick;
    }

    public int getmBannerDuration() {
        return mBannerDuration;
    }

    /**
     * -1 means never hide. Any other value posts a hide on this view's handler after that many
     * milliseconds.
     */
    private void hideBanner(int millis) {
        if (millis != -1) {
            this.postDelayed(new Runnable() {
                @Override public void run() {
                    hideBanner();
                }
            }, millis);
        }
    }

    /**
     * Tracks the view under the context's section name when the context implements
     * VPTrackerSectionInterface, or UNKNOW otherwise. The image name falls back to the banner
     * position's name when there is no file name.
     */
    private void showBanner() {
        XRLog.d("showBanner: " + mBannerPosition + ", campaign: " + mCurrentBannerSet);
        this.setVisibility(View.VISIBLE);
        final IBanner banner = VPApplication.getInstance().getAdvertisingManager().requestBannerData(mBannerPosition);
        if (banner != null) {
            String imageName =
                    (banner.getFileName() != null) ? banner.getFileName() : banner.getPosition().getName();
            VPAppSection sectionName = VPAppSection.UNKNOW;
            if (context instanceof VPTrackerSectionInterface) {
                sectionName = ((VPTrackerSectionInterface) context).getSectionName();
            }
            VPApplication.getInstance()
                    .getVPTracker2()
                    .trackBannerView(sectionName, mCurrentBannerSet, imageName, mBannerTypeTracker);
        }
    }

    /**
     * GONE means the hidden banner takes no layout space.
     */
    private void hideBanner() {
        XRLog.d("hideBanner: " + mBannerPosition + ", campaign: " + mCurrentBannerSet);
        this.setVisibility(View.GONE);
    }

    public boolean hasBanner() {
        return hasBanner;
    }

    public IAction getmBannerAction() {
        return mBannerAction;
    }

    public BannerOrientation getmBannerOrientation() {
        return mBannerOrientation;
    }

    /**
     * Does not reload; the new orientation applies on the next requestBanner.
     */
    public void setmBannerOrientation(BannerOrientation mBannerOrientation) {
        this.mBannerOrientation = mBannerOrientation;
    }

    public BannerPosition getmBannerPosition() {
        return mBannerPosition;
    }

    public void setmBannerPosition(BannerPosition mBannerPosition) {
        this.mBannerPosition = mBannerPosition;
    }

    public boolean isSystemOrientation() {
        return systemOrientation;
    }

    /**
     * Only affects later configuration changes; construction has already chosen the orientation.
     */
    public void setSystemOrientation(boolean systemDependent) {
        this.systemOrientation = systemDependent;
    }

    public int getHideAfterMillis() {
        return hideAfterMillis;
    }

    public void setHideAfterMillis(int hideAfterMillis) {
        this.hideAfterMillis = hideAfterMillis;
    }

    public boolean isShowExplicit() {
        return showExplicit;
    }

    public void setShowExplicit(boolean showExplicit) {
        this.showExplicit = showExplicit;
    }

    /**
     * Pausing stops all broadcast-driven reloads until onResume registers the receiver again.
     */
    @Override public void onPause() {
        mAdvertisingReceiver.unregisterReceiver(context);
    }

    @Override public void onResume() {
        mAdvertisingReceiver.registerReceiver(context);
    }

    /**
     * Called each time requestBanner shows a new bitmap, after the bitmap is set.
     */
    public interface OnBannerSetListener {
        void onBannerSettedListener();
    }

    private VPLifeCycleInterface getActivity() {
        return  (VPLifeCycleInterface) getContext();
    }

    /**
     * Only device-following banners react, by re-reading the orientation and calling requestBanner
     * directly, even when showExplicit is true.
     */
    @Override protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (systemOrientation) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mBannerOrientation = BannerOrientation.PORTRAIT;
            } else {
                mBannerOrientation = BannerOrientation.LANDSCAPE;
            }
            requestBanner();
        }
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }
}
