/*
 * Draws one mosaic spread: up to two page thumbnails, each with its label, a bookmark marker and a
 * row of small icons for the kinds of extra content on that page. init inflates the layout, finds
 * the child views, prepares the shared ImageLoader with display options and records the current
 * app id. setPage stores both pages and fills each side from the current issue and file manager,
 * or blanks that side when its page is null; tapping a visible thumbnail broadcasts a request to
 * go to that page. Because extras icons are appended, reset must run before a reused view gets new
 * pages.
 */
package com.selsaria.viewerplus.ui.mosaic.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.List;

public class MosaicDoublePageView extends LinearLayout {

    private ImageLoader imageLoader;
    /**
     * Built once per view in init and reused for every thumbnail load.
     */
    private DisplayImageOptions options;

    private ImageView leftPageImageView;
    private ImageView rightPageImageView;
    private ImageView leftBookmark;
    private ImageView rightBookmark;
    private TextView leftPageNumber;
    private TextView rightPageNumber;
    private LinearLayout leftExtraThumbnailContainer;
    private LinearLayout rightExtraThumbnailContainer;

    private IPage leftPage;
    private IPage rightPage;

    /**
     * Passed as the size argument to getIssuePageRaster when choosing which thumbnail file to
     * load.
     */
    private static final String RASTER_SIZE = "30";

    /**
     * Read once in init; both click handlers send it along with the page they go to.
     */
    String appId;

    /**
     * FIT_CENTER with adjusted view bounds shrinks an image to fit while keeping its aspect ratio.
     */
    public class ExtraThumbnail extends ImageView {

        public ExtraThumbnail(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            this.init();
        }

        public ExtraThumbnail(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.init();
        }

        public ExtraThumbnail(Context context) {
            super(context);
            this.init();
        }

        private void init() {
            this.setScaleType(ScaleType.FIT_CENTER);
            this.setAdjustViewBounds(true);
        }
    }

    public MosaicDoublePageView(Context context) {
        super(context);
        inflate(context, R.layout.activity_mosaic_page, this);
        this.init();
    }

    public MosaicDoublePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.activity_mosaic_page, this);
        this.init();
    }

    private void init() {
        // Universal Image Loader's shared instance has to be initialised before displayImage is
        // called on it.
        imageLoader = ImageLoader.getInstance();
        // Thumbnails are cached in memory for rescrolling, EXIF orientation is honoured, and
        // RGB_565 uses 2 bytes per pixel instead of 4, with no alpha.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        appId = VPApplication.getInstance().getIssueManager().getCurrentAppId();
        leftPageImageView = (ImageView) this.findViewById(R.id.mosaic_left_page);
        rightPageImageView = (ImageView) this.findViewById(R.id.mosaic_right_page);
        leftBookmark = (ImageView) this.findViewById(R.id.mosaic_left_page_bookmark);
        rightBookmark = (ImageView) this.findViewById(R.id.mosaic_right_page_bookmark);
        leftPageNumber = (TextView) this.findViewById(R.id.mosaic_left_page_number);
        rightPageNumber = (TextView) this.findViewById(R.id.mosaic_right_page_number);
        leftExtraThumbnailContainer = (LinearLayout) this.findViewById(R.id.mosaic_left_extras_container);
        rightExtraThumbnailContainer = (LinearLayout) this.findViewById(R.id.mosaic_right_extras_container);
        // The handlers read leftPage and rightPage at tap time, so they follow the latest setPage;
        // the broadcast carries the app id, issue id, page id and position. A null side is
        // INVISIBLE and so gets no taps.
        leftPageImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                GotoPageReceiver
                        .sendBroadcast(MosaicDoublePageView.this.getContext(), MosaicDoublePageView.this.appId, leftPage.getIssueId(),
                                leftPage.getId(), leftPage.getPosition());
            }
        });
        rightPageImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                GotoPageReceiver.sendBroadcast(MosaicDoublePageView.this.getContext(), MosaicDoublePageView.this.appId, rightPage.getIssueId(),
                        rightPage.getId(), rightPage.getPosition());
            }
        });
    }

    public void setPage(IPage leftPage, IPage rightPage) {
        this.leftPage = leftPage;
        this.rightPage = rightPage;
        if (leftPage != null) {
            // A non-null bookmark for this page id means the page is bookmarked and the marker is
            // shown.
            IBookmark Leftbookmark = VPApplication.getInstance().getIssueManager().getIssue()
                    .getBookmarkForPageId(leftPage.getIssueId(), leftPage.getId());
            String urlLeftPage = "file://"
                    + VPApplication.getInstance().getFileManager().getIssuePageRaster(leftPage.getIssueId(), RASTER_SIZE, leftPage.getPosition())
                            .getAbsolutePath();
            leftPageImageView.setVisibility(VISIBLE);
            // The placeholder replaces any bitmap left from a reused spread while the real
            // thumbnail loads asynchronously.
            leftPageImageView.setImageResource(R.drawable.issue_placeholder);
            imageLoader.displayImage(urlLeftPage, leftPageImageView, options);
            List<IExtra> leftExtras = VPApplication.getInstance().getIssueManager().getIssue()
                    .getExtrasForPageId(leftPage.getIssueId(), leftPage.getId());
            // Icons are appended, so a reused view must have had reset called before this.
            this.addExtraThumbnail(leftExtras, leftExtraThumbnailContainer);
            if (Leftbookmark != null) {
                leftBookmark.setVisibility(VISIBLE);
            } else {
                leftBookmark.setVisibility(GONE);
            }
            leftPageNumber.setVisibility(VISIBLE);
            // String concatenation turns the label into text whatever its type.
            leftPageNumber.setText("" + leftPage.getLabel());
        } else {
            // INVISIBLE, not GONE, keeps the empty half's space so the other page stays on its own
            // side; this is the case for cell 0's left side.
            leftPageImageView.setVisibility(INVISIBLE);
            leftPageNumber.setVisibility(INVISIBLE);
            leftBookmark.setVisibility(GONE);
        }
        if (rightPage != null) {
            IBookmark Rightbookmark = VPApplication.getInstance().getIssueManager().getIssue()
                    .getBookmarkForPageId(rightPage.getIssueId(), rightPage.getId());
            String urlRightPage = "file://"
                    + VPApplication.getInstance().getFileManager()
                            .getIssuePageRaster(rightPage.getIssueId(), RASTER_SIZE, rightPage.getPosition()).getAbsolutePath();
            rightPageImageView.setVisibility(VISIBLE);
            rightPageImageView.setImageResource(R.drawable.issue_placeholder);
            imageLoader.displayImage(urlRightPage, rightPageImageView, options);
            List<IExtra> rightExtras = VPApplication.getInstance().getIssueManager().getIssue()
                    .getExtrasForPageId(rightPage.getIssueId(), rightPage.getId());
            this.addExtraThumbnail(rightExtras, rightExtraThumbnailContainer);
            if (Rightbookmark != null) {
                rightBookmark.setVisibility(VISIBLE);
            } else {
                rightBookmark.setVisibility(GONE);
            }
            rightPageNumber.setVisibility(VISIBLE);
            rightPageNumber.setText("" + rightPage.getLabel());
        } else {
            // As on the left, the empty right half keeps its width; this happens on the last cell
            // of an even-sized page list.
            rightPageImageView.setVisibility(INVISIBLE);
            rightPageNumber.setVisibility(INVISIBLE);
            rightBookmark.setVisibility(GONE);
        }
    }

    public IPage getLeftPage() {
        return leftPage;
    }

    public IPage getRightPage() {
        return rightPage;
    }

    /**
     * Only the extras containers need clearing, because setPage rewrites images, labels and
     * visibility on every call.
     */
    public void reset() {
        leftExtraThumbnailContainer.removeAllViews();
        rightExtraThumbnailContainer.removeAllViews();
    }

    private void addExtraThumbnail(List<IExtra> extras, LinearLayout extraThumbnailsContainer) {

        // One flag per known type, so any number of extras of the same type yields a single icon.
        boolean hasLinkIcon = false;
        boolean hasInfoIcon = false;
        boolean hasGalleryIcon = false;
        boolean hasVideoIcon = false;
        boolean hasAudioIcon = false;
        boolean hasPhoto360Icon = false;
        boolean hasTestoAggiuntivoIcon = false;
        boolean hasEsercizioIcon = false;
        boolean hasDownloadIcon = false;
        boolean hasPlusIcon = false;
        boolean hasVetrinoIcon = false;
        boolean hasPageSetLinkIcon = false;

        // extras must not be null; an empty list adds no icons.
        for (IExtra extra : extras) {
            String type = extra.getExtraType();
            if (type.equals("link")) {
                hasLinkIcon = true;
            } else if (type.equals("html")) {
                hasInfoIcon = true;
            } else if (type.equals("video")) {
                hasVideoIcon = true;
            } else if (type.equals("gallery")) {
                hasGalleryIcon = true;
            } else if (type.equals("photo360")) {
                hasPhoto360Icon = true;
            } else if (type.equals("audio")) {
                hasAudioIcon = true;
            } else if (type.equals("fileAttachment")) {
                hasDownloadIcon = true;
            } else if (type.equals("indepthPopup")) {
                hasTestoAggiuntivoIcon = true;
            } else if (type.equals("digitest")) {
                hasEsercizioIcon = true;
            } else if (type.equals("group")) {
                hasPlusIcon = true;
            } else if (type.equals("slide")) {
                hasVetrinoIcon = true;
            } else if (type.equals("pageSetLink")) {
                hasPageSetLinkIcon = true;
            } else {
                // Unrecognised types are logged and otherwise ignored.
                XRLog.w("Unknow extra type: " + type);
            }
        }

        // add one small icon for each extra type found
        if (hasLinkIcon) {
            // Icons follow this fixed order, not the list order, and addExtraSmallIcon caps each
            // container at six, so the later types are the first dropped: a page with all twelve
            // types shows only link, info, gallery, video, audio and photo360.
            this.addExtraSmallIcon(extraThumbnailsContainer, R.drawable.icon_extra_small_link);
        }
        if (hasInfoIcon) {
            this.addExtraSmallIcon(extraThumbnailsContainer, R.drawable.icon_extra_small_info);
        }
        if (hasGalleryIcon) {
            this.addExtraSmallIcon(extraThumbnailsContainer, R.drawable.icon_extra_small_gallery);
        }
        if (hasVideoIcon) {
            this.addExtraSmallIcon(extraThumbnailsContainer, R.drawable.icon_extra_small_video);
        }
        if (hasAudioIcon) {
            this.addExtraSmallIcon(extraThumbnailsContainer, R.drawable.icon_extra_small_audio);
        }
        if (hasPhoto360Icon) {
            this.addExtraSmallIcon(extraThumbnailsContainer, R.drawable.icon_extra_small_photo360);
        }
        if (hasTestoAggiuntivoIcon) {
            this.addExtraSmallIcon(extraThumbnailsContainer, R.drawable.icon_extra_small_testoaggiuntivo);
        }
        if (hasEsercizioIcon) {
            this.addExtraSmallIcon(extraThumbnailsContainer, R.drawable.icon_extra_small_esercizio);
        }
        if (hasDownloadIcon) {
            this.addExtraSmallIcon(extraThumbnailsContainer, R.drawable.icon_extra_small_download);
        }
        if (hasPlusIcon) {
            this.addExtraSmallIcon(extraThumbnailsContainer, R.drawable.icon_extra_small_plus);
        }
        if (hasVetrinoIcon) {
            this.addExtraSmallIcon(extraThumbnailsContainer, R.drawable.icon_extra_small_vetrino);
        }
        if (hasPageSetLinkIcon) {
            this.addExtraSmallIcon(extraThumbnailsContainer, R.drawable.icon_extra_small_pageset);
        }
    }

    private void addExtraSmallIcon(LinearLayout extraThumbnailsContainer, int icon) {
        // At most six icons per container; further calls return without adding anything.
        if (extraThumbnailsContainer.getChildCount() < 6) {
            // With a null parent, inflate returns the layout's root view, which has to be an
            // ImageView for this cast to hold.
            ImageView extraThumbnailImage = (ImageView) inflate(this.getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            extraThumbnailImage.setImageResource(icon);
            extraThumbnailsContainer.addView(extraThumbnailImage);
        }
    }

}
