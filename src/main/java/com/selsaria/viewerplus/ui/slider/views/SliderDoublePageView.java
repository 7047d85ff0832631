/*
 * Shows two issue pages side by side as one item of a slider whose parent is a ViewPager. setPage
 * stores the pair and fills each half from the issue data: a page image decoded from a raster
 * file, a bookmark marker, one icon per kind of extra, and the page label. A null page hides its
 * half instead. Tapping a page image broadcasts a go-to-page request, scrolls the parent pager and
 * highlights the page through setSelected, which also informs an optional listener. The view owns
 * the two decoded bitmaps and recycles each one before replacing or dropping it. The tap handlers
 * read the pages stored by setPage, so setPage is expected to run before a page is tapped.
 */
package com.selsaria.viewerplus.ui.slider.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.io.File;
import java.util.List;

public class SliderDoublePageView extends LinearLayout {
    /**
     * Passed unchanged as the size argument to getIssuePageRaster for both pages.
     */
    private static final String RASTER_SIZE = "30";
    /**
     * Typed null used to detach an ImageView's bitmap just before that bitmap is recycled.
     */
    private static final Bitmap BITMAP_NULL = null;

    private ImageView leftPageImageView;
    private ImageView rightPageImageView;
    private ImageView leftBookmark;
    private ImageView rightBookmark;

    private TextView leftPageNumber;
    private TextView rightPageNumber;

    private LinearLayout leftExtraThumbnailContainer;
    private LinearLayout rightExtraThumbnailContainer;

    /**
     * Either page may be null; setPage then hides that half and setSelected refuses to mark it.
     */
    private IPage leftPage;
    private IPage rightPage;

    /**
     * Decoded by setPage and owned by this view: each one is recycled when its side gets a new
     * page or a null page.
     */
    private Bitmap leftRaster;
    private Bitmap rightRaster;
    /**
     * Each flag is true only while its page is non-null and marked, as enforced in setSelected and
     * reset by unselect.
     */
    private boolean leftPageSelection = false;
    private boolean rightPageSelection = false;

    private OnPageSelectedListener onPageSelectedListener;

    /**
     * Only stored by setPage and returned by getPosition; nothing else in this view reads it.
     */
    private int position;

    /**
     * Read once in init, so every go-to-page broadcast from this view carries the app id that was
     * current when the view was built.
     */
    String appId;

    public SliderDoublePageView(Context context) {
        super(context);
        // Both constructors inflate the same layout into this view before init, because init finds
        // its children by id and would get null without it.
        inflate(context, R.layout.popup_slider_double_page, this);
        init();
    }

    public SliderDoublePageView(Context context, AttributeSet attr) {
        super(context, attr);
        inflate(context, R.layout.popup_slider_double_page, this);
        init();
    }

    public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
        this.onPageSelectedListener = onPageSelectedListener;
    }

    public OnPageSelectedListener getOnPageSelectedListener() {
        return onPageSelectedListener;
    }

    private void init() {
        appId = VPApplication.getInstance().getIssueManager().getCurrentAppId();

        leftPageImageView = (ImageView) findViewById(R.id.mosaic_left_page);
        rightPageImageView = (ImageView) findViewById(R.id.mosaic_right_page);

        leftBookmark = (ImageView) findViewById(R.id.mosaic_left_page_bookmark);
        rightBookmark = (ImageView) findViewById(R.id.mosaic_right_page_bookmark);

        leftExtraThumbnailContainer = (LinearLayout) findViewById(R.id.slider_extra_thumbnail_container_left);
        rightExtraThumbnailContainer = (LinearLayout) findViewById(R.id.slider_extra_thumbnail_container_right);

        leftPageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The broadcast carries the page's issue id, page id and position; the parent
                // pager is then scrolled to the item holding that page.
                GotoPageReceiver.sendBroadcast(v.getContext(),
                        appId,
                        leftPage.getIssueId(),
                        leftPage.getId(),
                        leftPage.getPosition());
                // each slider item shows two pages
                int position1 = leftPage.getPosition() / 2;
                ((ViewPager) getParent()).setCurrentItem(position1, true);

                // In portrait only the tapped left page is marked; in landscape both halves are
                // marked, each subject to its page being non-null.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    setSelected(true, false);
                else
                    setSelected(true, true);

            }
        });

        rightPageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GotoPageReceiver.sendBroadcast(v.getContext(),
                        appId,
                        rightPage.getIssueId(),
                        rightPage.getId(),
                        rightPage.getPosition());
                // Integer division maps page positions 2k and 2k+1 to slider item k, so a right
                // page at position 5 moves the pager to item 2. The cast needs this view's direct
                // parent to be a ViewPager.
                int position = rightPage.getPosition() / 2;
                ((ViewPager) getParent()).setCurrentItem(position, true);

                // Mirrors the left handler: portrait marks only the right page, landscape marks
                // both halves.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    setSelected(false, true);
                else
                    setSelected(true, true);
            }
        });

        leftPageNumber = (TextView) findViewById(R.id.mosaic_left_page_number);
        rightPageNumber = (TextView) findViewById(R.id.mosaic_right_page_number);
    }

    /**
     * Rebinds the view to a new pair of pages, which lets one instance be reused for different
     * slider items. Each side is handled on its own. A non-null page gets its raster, extras,
     * bookmark state and label; a null page has its half hidden and its bitmap freed.
     */
    public void setPage(IPage leftPage, IPage rightPage, int position) {
        this.position = position;

        this.leftPage = leftPage;
        this.rightPage = rightPage;

        // addExtraThumbnail only appends icons, so without this reset icons from earlier pages
        // would pile up on a reused view.
        leftExtraThumbnailContainer.removeAllViews();
        rightExtraThumbnailContainer.removeAllViews();

        if (leftPage != null) {

            // Looked up by issue id and page id; it is used only to show or hide the bookmark
            // marker further down.
            IBookmark bookmark = VPApplication.getInstance().getIssueManager().getIssue().getBookmarkForPageId(leftPage.getIssueId(), leftPage.getId());

            // The old bitmap is detached from the ImageView before recycle, because drawing a
            // recycled Bitmap throws. Keeping this order matters.
            if (leftRaster != null) {
                leftPageImageView.setImageBitmap(BITMAP_NULL);
                leftRaster.recycle();
                leftRaster = null;
            }

            File rasterFile = VPApplication.getInstance().getFileManager().getIssuePageRaster(leftPage.getIssueId(), RASTER_SIZE, leftPage.getPosition());
            // BitmapFactory.decodeFile returns null for a missing or undecodable file, which
            // leaves the image view empty rather than failing.
            leftRaster = BitmapFactory.decodeFile(rasterFile.getAbsolutePath());
            leftPageImageView.setVisibility(VISIBLE);
            leftPageImageView.setImageBitmap(leftRaster);

            List<IExtra> extraList = VPApplication.getInstance().getIssueManager().getIssue().getExtrasForPageId(leftPage.getIssueId(), leftPage.getId());
            // Icons are appended to the container, which was emptied at the start of setPage.
            addExtraThumbnail(extraList, leftExtraThumbnailContainer);

            if (bookmark != null)
                leftBookmark.setVisibility(View.VISIBLE);
            else
                leftBookmark.setVisibility(View.GONE);

            leftPageNumber.setVisibility(VISIBLE);
            // Concatenating with an empty string turns the label into text of any type; a null
            // label shows as "null".
            leftPageNumber.setText("" + leftPage.getLabel());
        } else {
            // INVISIBLE, unlike GONE, keeps the half's space in the layout while hiding it.
            leftPageImageView.setVisibility(INVISIBLE);
            leftPageNumber.setVisibility(INVISIBLE);
            leftBookmark.setVisibility(GONE);

            // The bitmap is freed even when the half is hidden, so a page that was shown earlier
            // does not keep its memory.
            if (leftRaster != null) {
                leftPageImageView.setImageBitmap(BITMAP_NULL);
                leftRaster.recycle();
                leftRaster = null;
            }
        }

        // The right side repeats the left side's steps with its own views and bitmap field.
        if (rightPage != null) {

            IBookmark bookmark = VPApplication.getInstance().getIssueManager().getIssue().getBookmarkForPageId(rightPage.getIssueId(), rightPage.getId());

            if (rightRaster != null) {
                rightPageImageView.setImageBitmap(BITMAP_NULL);
                rightRaster.recycle();
                rightRaster = null;
            }

            File rasterFile = VPApplication.getInstance().getFileManager().getIssuePageRaster(rightPage.getIssueId(), RASTER_SIZE, rightPage.getPosition());
            rightRaster = BitmapFactory.decodeFile(rasterFile.getAbsolutePath());
            rightPageImageView.setVisibility(VISIBLE);
            rightPageImageView.setImageBitmap(rightRaster);

            List<IExtra> extraList = VPApplication.getInstance().getIssueManager().getIssue().getExtrasForPageId(rightPage.getIssueId(), rightPage.getId());
            addExtraThumbnail(extraList, rightExtraThumbnailContainer);

            if (bookmark != null)
                rightBookmark.setVisibility(View.VISIBLE);
            else
                rightBookmark.setVisibility(View.GONE);

            rightPageNumber.setVisibility(VISIBLE);
            rightPageNumber.setText("" + rightPage.getLabel());
        } else {
            rightPageImageView.setVisibility(INVISIBLE);
            rightPageNumber.setVisibility(INVISIBLE);
            rightBookmark.setVisibility(View.INVISIBLE);

            if (rightRaster != null) {
                rightPageImageView.setImageBitmap(BITMAP_NULL);
                rightRaster.recycle();
                rightRaster = null;
            }
        }

    }

    public IPage getLeftPage() {
        return leftPage;
    }

    public IPage getRightPage() {
        return rightPage;
    }

    /**
     * Each flag is masked by its page being present. For example, setSelected(true, true) with a
     * null rightPage highlights only the left half. The listener is told before the views are
     * updated and receives the arguments as passed.
     */
    public void setSelected(boolean left, boolean right) {
        leftPageSelection = left && leftPage != null;
        rightPageSelection = right && rightPage != null;

        if (onPageSelectedListener != null)
            onPageSelectedListener.onPageSelected(left, right);

        // A marked half shows its selection overlay and a bold page number; an unmarked half hides
        // the overlay with GONE and uses a normal typeface.
        if (leftPageSelection) {
            findViewById(R.id.mosaic_left_page_selection).setVisibility(VISIBLE);
            leftPageNumber.setTypeface(null, Typeface.BOLD);
        } else {
            findViewById(R.id.mosaic_left_page_selection).setVisibility(GONE);
            leftPageNumber.setTypeface(null, Typeface.NORMAL);
        }

        if (rightPageSelection) {
            findViewById(R.id.mosaic_right_page_selection).setVisibility(VISIBLE);
            rightPageNumber.setTypeface(null, Typeface.BOLD);
        } else {
            findViewById(R.id.mosaic_right_page_selection).setVisibility(GONE);
            rightPageNumber.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Clears both highlights like setSelected(false, false) but never calls the listener, so use
     * it when the change should not be reported.
     */
    public void unselect() {
        leftPageSelection = false;
        rightPageSelection = false;
        if (leftPageSelection) {
            findViewById(R.id.mosaic_left_page_selection).setVisibility(VISIBLE);
            leftPageNumber.setTypeface(null, Typeface.BOLD);
        } else {
            findViewById(R.id.mosaic_left_page_selection).setVisibility(GONE);
            leftPageNumber.setTypeface(null, Typeface.NORMAL);
        }

        if (rightPageSelection) {
            findViewById(R.id.mosaic_right_page_selection).setVisibility(VISIBLE);
            rightPageNumber.setTypeface(null, Typeface.BOLD);
        } else {
            findViewById(R.id.mosaic_right_page_selection).setVisibility(GONE);
            rightPageNumber.setTypeface(null, Typeface.NORMAL);
        }
    }

    public int getPosition() {
        return position;
    }

    /**
     * First reduces the extras to one flag per known type, so duplicates give a single icon. It
     * then appends icons in the fixed order of the checks below, not in list order. For example,
     * the list video, link, video yields a link icon followed by a video icon. An empty list adds
     * nothing, and a null list or null type throws NullPointerException.
     */
    private void addExtraThumbnail(List<IExtra> extras, LinearLayout extraThumbnailContainer) {
        boolean hasLink = false;
        boolean hasHtml = false;
        boolean hasGallery = false;
        boolean hasVideo = false;
        boolean hasAudio = false;
        boolean hasPhoto360 = false;
        boolean hasIndepthPopup = false;
        boolean hasDigitest = false;
        boolean hasFileAttachment = false;
        boolean hasSlide = false;
        boolean hasPageSetLink = false;

        for (IExtra extra : extras) {
            String extraType = extra.getExtraType();

            // Type names are matched exactly and case-sensitively; an unknown type is logged at
            // debug level and gets no icon.
            if (extraType.equals("link"))
                hasLink = true;
            else if (extraType.equals("html"))
                hasHtml = true;
            else if (extraType.equals("video"))
                hasVideo = true;
            else if (extraType.equals("gallery"))
                hasGallery = true;
            else if (extraType.equals("photo360"))
                hasPhoto360 = true;
            else if (extraType.equals("audio"))
                hasAudio = true;
            else if (extraType.equals("fileAttachment"))
                hasFileAttachment = true;
            else if (extraType.equals("indepthPopup"))
                hasIndepthPopup = true;
            else if (extraType.equals("digitest"))
                hasDigitest = true;
            else if (extraType.equals("slide"))
                hasSlide = true;
            else if (extraType.equals("pageSetLink"))
                hasPageSetLink = true;
            else
                XRLog.d("Unknow extra type: " + extraType);
        }

        // With a null root, inflate returns the layout's root view, which the cast requires to be
        // an ImageView. Each icon is a fresh view, since one view cannot be added to a parent
        // twice.
        if (hasLink) {
            ImageView extraThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            extraThumbnail.setImageResource(R.drawable.icon_extra_small_link);
            extraThumbnailContainer.addView(extraThumbnail);
        }

        if (hasHtml) {
            ImageView extraThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            extraThumbnail.setImageResource(R.drawable.icon_extra_small_info);
            extraThumbnailContainer.addView(extraThumbnail);
        }

        if (hasGallery) {
            ImageView extraThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            extraThumbnail.setImageResource(R.drawable.icon_extra_small_gallery);
            extraThumbnailContainer.addView(extraThumbnail);
        }

        if (hasVideo) {
            ImageView extraThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            extraThumbnail.setImageResource(R.drawable.icon_extra_small_video);
            extraThumbnailContainer.addView(extraThumbnail);
        }

        if (hasAudio) {
            ImageView extraThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            extraThumbnail.setImageResource(R.drawable.icon_extra_small_audio);
            extraThumbnailContainer.addView(extraThumbnail);
        }

        if (hasPhoto360) {
            ImageView extraThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            extraThumbnail.setImageResource(R.drawable.icon_extra_small_photo360);
            extraThumbnailContainer.addView(extraThumbnail);
        }

        if (hasIndepthPopup) {
            ImageView extraThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            extraThumbnail.setImageResource(R.drawable.icon_extra_small_testoaggiuntivo);
            extraThumbnailContainer.addView(extraThumbnail);
        }

        if (hasDigitest) {
            ImageView extraThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            extraThumbnail.setImageResource(R.drawable.icon_extra_small_esercizio);
            extraThumbnailContainer.addView(extraThumbnail);
        }

        if (hasFileAttachment) {
            ImageView extraThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            extraThumbnail.setImageResource(R.drawable.icon_extra_small_download);
            extraThumbnailContainer.addView(extraThumbnail);
        }

        if (hasSlide) {
            ImageView extraThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            extraThumbnail.setImageResource(R.drawable.icon_extra_small_vetrino);
            extraThumbnailContainer.addView(extraThumbnail);
        }

        if (hasPageSetLink) {
            ImageView extraThumbnail = (ImageView) inflate(getContext(), R.layout.activity_mosaic_extra_thumbnail, null);
            extraThumbnail.setImageResource(R.drawable.icon_extra_small_pageset);
            extraThumbnailContainer.addView(extraThumbnail);
        }
    }

    /**
     * Called on every setSelected call, including those made by page taps, with the left and right
     * flags as requested.
     */
    public interface OnPageSelectedListener {
        void onPageSelected(boolean left, boolean right);
    }
}
