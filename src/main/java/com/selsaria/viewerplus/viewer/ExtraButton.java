/*
 * Shows a tappable icon for an extra attached to a page area of an issue and, on a tap, hands that
 * extra to the application's extra action controller. The constructor stores the area, extra,
 * issue id, button type and restricted flag, then picks the icon once. The icon is a thumbnail
 * JPEG from the issue's extras directory, a built-in drawable, a density-specific PNG from that
 * directory, or an icon file named by the extra itself. Touches pass through a GestureDetector. A
 * single tap first goes to the click listener, and only when that returns false does the button
 * dispatch on the extra's type.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.utils.VPDeviceUtils;

import java.io.File;

public class ExtraButton extends ImageView implements GestureDetector.OnGestureListener {

    /**
     * Only its extra type is read here, and it alone decides which icon is shown in the
     * thumbnail-fallback, default, bundle and restricted branches.
     */
    public IArea mArea;
    /**
     * Supplies the view mode, page and area ids, and icon name used to build the icon, plus the
     * type string used to dispatch a tap.
     */
    protected IExtra mExtra;

    /**
     * Chooses the icon source when the extra names no icon of its own: built-in drawables, PNG
     * files under the issue's extras directory, or built-in restricted drawables.
     */
    public enum ExtraButtonType {DEFAULT, BUNDLE_PROVIDED, RESTRICTED}

    /**
     * Selects which issue's extras directory the thumbnail and icon files are read from.
     */
    private long mIssueId;
    private final Context mContext;

    private boolean opInProgress = false;
    private final GestureDetector mGestureDetector;
    private ExtraButtonType mExtraButtonType = ExtraButtonType.DEFAULT;
    /**
     * Read only in the bundle-provided branch, where it appends the restricted suffix to the icon
     * file name.
     */
    private boolean mIsRestricted;

    public interface OnClickListener {
        boolean onClick(ExtraButton extra);
    }

    /**
     * The default listener returns false, so until another listener is set every tap falls through
     * to handleExtra.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public boolean onClick(ExtraButton extra) {
            return false;
        }
    };

    /**
     * Base names of bundle-provided icon files. Each is appended to a density folder path,
     * optionally followed by the restricted suffix, and then the PNG extension.
     */
    private static final String icon_audio = "viewer_extra_audio";
    private static final String icon_contenutomultimediale = "viewer_extra_contenutomultimediale";

    private static final String icon_download = "viewer_extra_download";
    private static final String icon_esercizio = "viewer_extra_esercizio";
    private static final String icon_link = "viewer_extra_link";
    private static final String icon_linkinterno = "viewer_extra_linkinterno";

    private static final String icon_plus = "viewer_extra_plus";
    /**
     * Inserted between the base name and the extension, e.g. viewer_extra_video becomes
     * viewer_extra_video_restricted.png.
     */
    private static final String icon_restricted_extension = "_restricted";
    private static final String icon_slide = "viewer_extra_vetrino";
    private static final String icon_testoaggiuntivo = "viewer_extra_testoaggiuntivo";

    private static final String icon_video = "viewer_extra_video";
    private static final String icon_pageset = "viewer_extra_pageset";

    private static final String icon_file_extension = ".png";

    /**
     * The icon is chosen here, before the view is attached, so area and extra must already be set
     * and non-null, and the extra's view mode must not be null. Later changes to them do not
     * redraw the icon.
     */
    public ExtraButton(Context context, IArea area, IExtra extra, long issueId, ExtraButtonType extraButtonType, boolean isRestricted) {
        super(context);
        mContext = context;
        mArea = area;
        mExtra = extra;
        mIssueId = issueId;
        mExtraButtonType = extraButtonType;
        mIsRestricted = isRestricted;
        mGestureDetector = new GestureDetector(context, this);

        graphicSetup();
    }

    /**
     * Branch order matters: a thumbnail view mode wins even when an icon name is set, and the
     * button type is consulted only when the icon name is null, empty or "default". Every branch
     * sets a transparent background.
     */
    private void graphicSetup() {
        setScaleType(ScaleType.FIT_CENTER);

        /* Find the file for the icon */
        String iconPath;

        // A page id of 12 and an area id of 3 give thumbnail_12_3.jpg in the issue's extras
        // directory.
        if (mExtra.getViewMode().equals("thumbnail")) {
            final String thumbnailName = "thumbnail_" + mExtra.getPageId() + "_" + mExtra.getAreaId() + ".jpg";

            final File thumbnailFile = new File(VPApplication.getInstance().getFileManager().getIssueExtrasDir(mIssueId), thumbnailName);
            XRLog.d("thumbnail icon: " + thumbnailFile);
            setBackgroundColor(ContextCompat.getColor(getContext(),R.color.transparent));
            // When the thumbnail is missing, a type-based in-place drawable is used instead; a
            // type outside the four listed keeps the image unset.
            if (thumbnailFile.exists()) {
                /* set the thumbnail as icon background */
                setImageBitmap(BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath()));
            } else {
                /* No thumbnail file, use a default image */
                if (mArea.getExtraType().equalsIgnoreCase("audio")) {
                    setImageResource(R.drawable.icon_extra_inplace_video);
                } else if (mArea.getExtraType().equalsIgnoreCase("gallery")) {
                    setImageResource(R.drawable.icon_extra_inplace_gallery);
                } else if (mArea.getExtraType().equalsIgnoreCase("photo360")) {
                    setImageResource(R.drawable.icon_extra_inplace_photo360);
                } else if (mArea.getExtraType().equalsIgnoreCase("video")) {
                    setImageResource(R.drawable.icon_extra_inplace_video);
                }
            }

        } else if (mExtra.getIcon() == null ||
                mExtra.getIcon().equalsIgnoreCase("default") ||
                mExtra.getIcon().equals("")) {

            if (mExtraButtonType == ExtraButtonType.DEFAULT) {

                XRLog.d("default icon");

                // Types are matched ignoring case, and a type not in this list sets no image.
                if (mArea.getExtraType().equalsIgnoreCase("audio")) {
                    setImageResource(R.drawable.viewer_extra_audio);
                } else if (mArea.getExtraType().equalsIgnoreCase("gallery")) {
                    setImageResource(R.drawable.viewer_extra_gallery);
                } else if (mArea.getExtraType().equalsIgnoreCase("html")) {
                    setImageResource(R.drawable.viewer_extra_info);
                } else if (mArea.getExtraType().equalsIgnoreCase("link")) {
                    setImageResource(R.drawable.viewer_extra_link);
                } else if (mArea.getExtraType().equalsIgnoreCase("photo360")) {
                    setImageResource(R.drawable.viewer_extra_gallery);
                } else if (mArea.getExtraType().equalsIgnoreCase("video")) {
                    setImageResource(R.drawable.viewer_extra_video);
                } else if (mArea.getExtraType().equalsIgnoreCase("pageLink")) {
                    setImageResource(R.drawable.viewer_extra_internal_link);
                } else if (mArea.getExtraType().equalsIgnoreCase("fileAttachment")) {
                    setImageResource(R.drawable.viewer_extra_download);
                } else if (mArea.getExtraType().equalsIgnoreCase("digitest")) {
                    setImageResource(R.drawable.viewer_extra_esercizio);
                } else if (mArea.getExtraType().equalsIgnoreCase("indepthPopup")) {
                    setImageResource(R.drawable.viewer_extra_testoaggiuntivo);
                } else if (mArea.getExtraType().equalsIgnoreCase("group")) {
                    setImageResource(R.drawable.viewer_extra_plus);
                } else if (mArea.getExtraType().equalsIgnoreCase("slide")) {
                    setImageResource(R.drawable.viewer_extra_vetrino);
                } else if (mArea.getExtraType().equalsIgnoreCase("pageSetLink")) {
                    setImageResource(R.drawable.viewer_extra_pageset);
                }

                setBackgroundColor(ContextCompat.getColor(getContext(),R.color.transparent));

            } else if (mExtraButtonType == ExtraButtonType.BUNDLE_PROVIDED) {

                // The density helper receives five folder suffixes and its result completes the
                // folder name; on an xhdpi result the base becomes
                // icons/content_types/drawable-xhdpi/.
                String iconPathBase = "icons/content_types/drawable-" + VPDeviceUtils.getDeviceDensity(VPApplication.staticContext, "","hdpi","xhdpi","xxhdpi","xxxhdpi") + "/";

                if (mArea.getExtraType().equalsIgnoreCase("audio")) {
                    XRLog.d("AUDIO");
                    iconPathBase = iconPathBase + icon_audio;
                } else if (mArea.getExtraType().equalsIgnoreCase("gallery")) {
                    XRLog.d("GALLERY");
                    iconPathBase = iconPathBase + icon_contenutomultimediale;
                } else if (mArea.getExtraType().equalsIgnoreCase("html")) {
                    XRLog.d("HTML");
                    iconPathBase = iconPathBase + icon_contenutomultimediale;
                } else if (mArea.getExtraType().equalsIgnoreCase("link")) {
                    XRLog.d("LINK");
                    iconPathBase = iconPathBase + icon_link;
                } else if (mArea.getExtraType().equalsIgnoreCase("photo360")) {
                    XRLog.d("PHOTO360");
                    iconPathBase = iconPathBase + icon_contenutomultimediale;
                } else if (mArea.getExtraType().equalsIgnoreCase("video")) {
                    XRLog.d("VIDEO");
                    iconPathBase = iconPathBase + icon_video;
                } else if (mArea.getExtraType().equalsIgnoreCase("pageLink")) {
                    XRLog.d("PAGE_LINK");
                    iconPathBase = iconPathBase + icon_linkinterno;
                } else if (mArea.getExtraType().equalsIgnoreCase("fileAttachment")) {
                    XRLog.d("ATTACHMENT");
                    iconPathBase = iconPathBase + icon_download;
                } else if (mArea.getExtraType().equalsIgnoreCase("digitest")) {
                    XRLog.d("INTERACTIVE_TEST");
                    iconPathBase = iconPathBase + icon_esercizio;
                } else if (mArea.getExtraType().equalsIgnoreCase("indepthPopup")) {
                    XRLog.d("INDEPTH_POPUP");
                    iconPathBase = iconPathBase + icon_testoaggiuntivo;
                } else if (mArea.getExtraType().equalsIgnoreCase("group")) {
                    XRLog.d("GROUPED");
                    iconPathBase = iconPathBase + icon_plus;
                } else if (mArea.getExtraType().equalsIgnoreCase("slide")) {
                    XRLog.d("SLIDE");
                    iconPathBase = iconPathBase + icon_slide;
                } else if (mArea.getExtraType().equalsIgnoreCase("pageSetLink")) {
                    XRLog.d("PAGE_SET_LINK");
                    iconPathBase = iconPathBase + icon_pageset;
                }

                /* append the restricted suffix if needed, then the file extension */
                iconPathBase = mIsRestricted ? iconPathBase + icon_restricted_extension : iconPathBase;
                iconPathBase = iconPathBase + icon_file_extension;

                final File iconFile = new File(VPApplication.getInstance().getFileManager().getIssueExtrasDir(this.mIssueId), iconPathBase);

                XRLog.d("bundle provided extra button: " + iconFile.getAbsolutePath());
                setBackgroundColor(ContextCompat.getColor(getContext(),R.color.transparent));

                // BitmapFactory.decodeFile returns null when the file is absent or cannot be
                // decoded, which leaves the button without an image.
                setImageBitmap(BitmapFactory.decodeFile(iconFile.getAbsolutePath()));

            } else if (mExtraButtonType == ExtraButtonType.RESTRICTED) {
                XRLog.d("restricted icon");

                // The drawable id is chosen from the area type; the restricted flag plays no part
                // in this branch.
                int extraIcon = -1;
                if (mArea.getExtraType().equalsIgnoreCase("audio")) {
                    extraIcon = R.drawable.viewer_extra_audio_restricted;
                } else if (mArea.getExtraType().equalsIgnoreCase("gallery")) {
                    extraIcon = R.drawable.viewer_extra_contenutomultimediale_restricted;
                } else if (mArea.getExtraType().equalsIgnoreCase("html")) {
                    extraIcon = R.drawable.viewer_extra_contenutomultimediale_restricted;
                } else if (mArea.getExtraType().equalsIgnoreCase("link")) {
                    extraIcon = R.drawable.viewer_extra_link_restricted;
                } else if (mArea.getExtraType().equalsIgnoreCase("photo360")) {
                    extraIcon = R.drawable.viewer_extra_contenutomultimediale_restricted;
                } else if (mArea.getExtraType().equalsIgnoreCase("video")) {
                    extraIcon = R.drawable.viewer_extra_video_restricted;
                } else if (mArea.getExtraType().equalsIgnoreCase("pageLink")) {
                    extraIcon = R.drawable.viewer_extra_linkinterno_restricted;
                } else if (mArea.getExtraType().equalsIgnoreCase("fileAttachment")) {
                    extraIcon = R.drawable.viewer_extra_download_restricted;
                } else if (mArea.getExtraType().equalsIgnoreCase("digitest")) {
                    extraIcon = R.drawable.viewer_extra_esercizio_restricted;
                } else if (mArea.getExtraType().equalsIgnoreCase("indepthPopup")) {
                    extraIcon = R.drawable.viewer_extra_testoaggiuntivo_restricted;
                } else if (mArea.getExtraType().equalsIgnoreCase("group")) {
                    extraIcon = R.drawable.viewer_extra_plus_restricted;
                }
                setBackgroundColor(ContextCompat.getColor(getContext(),R.color.transparent));
                setImageResource(extraIcon);
            }
        } else {
            /* get file path for icon */
            iconPath = "icons/other/drawable-" + VPDeviceUtils.getDeviceDensity(VPApplication.staticContext, "","hdpi","xhdpi","xxhdpi","xxxhdpi") + "/" + mExtra.getIcon();

            final File iconFile = new File(VPApplication.getInstance().getFileManager().getIssueExtrasDir(this.mIssueId), iconPath);

            XRLog.d("icon: " + mExtra.getIcon());
            XRLog.d("ad hoc icon: " + iconFile.getAbsolutePath());
            setBackgroundColor(ContextCompat.getColor(getContext(),R.color.transparent));
            /* set the ad-hoc icon */
            setImageBitmap(BitmapFactory.decodeFile(iconFile.getAbsolutePath()));
        }
    }

    public void setOnClickListener(OnClickListener mOnClickListener) {
        this.mOnClickListener = mOnClickListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the spec size for any dimension the parent fixes exactly, and keeps ImageView's
        // own measurement for AT_MOST and UNSPECIFIED.
        setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY ? getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY ? getMeasuredHeight() : MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Every event is fed to the gesture detector first so it can recognise taps. For any action
     * other than UP, the parent is told not to intercept, so a scrolling container cannot steal
     * the gesture. Returning false on UP leaves that event unconsumed here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        XRLog.d("onTouchEvent for extra");
        final int action = event.getActionMasked();
        this.mGestureDetector.onTouchEvent(event);

        if (action == MotionEvent.ACTION_UP) {
            return false;
        } else {
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
    }

    /**
     * Returning true on down lets the detector keep tracking the gesture, which it needs in order
     * to report onSingleTapUp later.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    /**
     * Returns false without acting while opInProgress is set. Otherwise a listener returning true
     * consumes the tap, and false lets the default handling run.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {

        XRLog.d("onSingleTapUp!");
        if (opInProgress) {
            return false;
        }

        if (!mOnClickListener.onClick(this)) {
            handleExtra(mExtra);
        }

        return true;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Dispatches on the extra's own type string, not the area's type used for the icon. The first
     * five types are matched case-sensitively and the rest ignoring case. The digitest,
     * indepthPopup and group handlers also receive this button, slide opens through the link
     * handler, photo360 does nothing, and any other type only logs a warning.
     */
    private void handleExtra(IExtra extra) {
        /* get the type of the extra */
        final String tag = extra.getExtraType();
        XRLog.d("Extra type: " + tag);

        if (tag.equals("gallery")) {
            VPApplication.getInstance().getExtraActionController().openExtraGallery(mContext, extra);
        } else if (tag.equals("audio")) {
            VPApplication.getInstance().getExtraActionController().openExtraAudio(mContext, extra);
        } else if (tag.equals("html")) {
            VPApplication.getInstance().getExtraActionController().openExtraHtml(mContext, extra);
        } else if (tag.equals("link")) {
            VPApplication.getInstance().getExtraActionController().openExtraLink(mContext, extra);
        } else if (tag.equals("photo360")) {
            /* photo360 extras are not opened from here */
        } else if (tag.equalsIgnoreCase("video")) {
            VPApplication.getInstance().getExtraActionController().openExtraVideo(mContext, extra);
        } else if (tag.equalsIgnoreCase("pageLink")) {
            VPApplication.getInstance().getExtraActionController().openExtraPageLink(mContext, extra);
        } else if (tag.equalsIgnoreCase("fileAttachment")) {
            VPApplication.getInstance().getExtraActionController().openExtraAttachment(mContext, extra);
        } else if (tag.equalsIgnoreCase("digitest")) {
            VPApplication.getInstance().getExtraActionController().openExtraInteractiveTest(mContext, this, extra);
        } else if (tag.equalsIgnoreCase("indepthPopup")) {
            VPApplication.getInstance().getExtraActionController().openExtraIndepth(mContext, this, extra);
        } else if (tag.equalsIgnoreCase("group")) {
            VPApplication.getInstance().getExtraActionController().openExtraGroup(mContext, this, extra);
        } else if (tag.equalsIgnoreCase("slide")) {
            VPApplication.getInstance().getExtraActionController().openExtraLink(mContext, extra);
        } else if (tag.equalsIgnoreCase("pageSetLink")) {
            VPApplication.getInstance().getExtraActionController().openExtraPageSetLink(mContext, extra);
        } else {
            XRLog.w("Unhandled extra type!");
        }
    }
}
