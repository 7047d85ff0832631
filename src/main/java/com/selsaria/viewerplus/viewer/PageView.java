/*
 * Stacks views over one page: the page image, the zoom patch, extra views and note pins, with
 * extras and pins inserted just below the marker overlay. The size comes from mRatio, taken from
 * the page size or else from the loaded raster. childRect computes each child's rectangle in both
 * measure and layout. Rendering goes through RenderCore: requestPage and updatePatch register this
 * view under a request id. onPageRendered then compares the returned request by identity with
 * mPageRequest and mPatchRequest, so results of replaced or cleared requests are ignored. Search
 * term boxes are painted after the children in dispatchDraw.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraData;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraDefinition;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;
import com.selsaria.viewerplus.ui.extras.gallery.VPPhotoGalleryView;
import com.selsaria.viewerplus.ui.extras.html.VPWebViewInPlace;
import com.selsaria.viewerplus.ui.extras.photo360.VPPhoto360View;
import com.selsaria.viewerplus.ui.extras.video.VPVideoView;
import com.selsaria.viewerplus.viewer.marker.VPMarkerToolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One page of the reader, sized to the page's proportions. It shows the page raster at once, then
 * the page PDF rendered by RenderCore to its size, and a sharper patch of the visible part while
 * zoomed. Over the page it holds the extras of its areas, the punctual note pins, the boxes of the
 * searched terms and the marker strokes.
 */
public class PageView extends FrameLayout implements RenderCore.OnPageRenderedListener {

    /**
     * The page PDF behind this view.
     */
    public static class PdfPage {
        private final File mFile;
        private final IPage mPage;

        public PdfPage(File file, IPage page) {
            mFile = file;
            mPage = page;
        }

        public File getFile() {
            return mFile;
        }

        public IPage getPage() {
            return mPage;
        }
    }

    /**
     * Width over height used until a real ratio is known.
     */
    private static final float DEFAULT_RATIO = 0.75f;

    /**
     * Null for raster pages, which then only ever show the raster image.
     */
    public PdfPage mPdfPage;

    private final IPage mPage;
    private final IIssueManager mIssueManager;
    private final IFileManager mFileManager;
    private final ImageView mImageView;
    private final ImageView mPatchView;
    private final MarkerOverlayView mMarkerView;
    private Patch mPatch;
    /**
     * Extra views mapped to their areas, so childRect can place them and refreshExtras can remove
     * them.
     */
    private final Map<View, IArea> mAreaViews = new HashMap<>();
    private final List<PunctualNoteView> mNoteViews = new ArrayList<>();
    private final List<IPageTerm> mTerms = new ArrayList<>();
    private final Paint mTermPaint = new Paint();
    /**
     * Width divided by height. A value of 0 means unknown, and onMeasure then falls back to
     * DEFAULT_RATIO.
     */
    private float mRatio;
    private boolean mExtrasEnabled;
    private RenderingRequest mPageRequest;
    private RenderingRequest mPatchRequest;

    public PageView(Context context, IPage page, boolean extrasEnabled) {
        super(context);
        mPage = page;
        mIssueManager = VPApplication.getInstance().getIssueManager();
        mFileManager = VPApplication.getInstance().getFileManager();
        setWillNotDraw(false);
        setBackgroundColor(Color.WHITE);
        mTermPaint.setColor(0x66FFEB3B);

        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mImageView);
        mPatchView = new ImageView(context);
        mPatchView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Stays hidden until a patch bitmap arrives in onPageRendered.
        mPatchView.setVisibility(GONE);
        addView(mPatchView);
        // The stroke overlay stays the top child; it only takes touches while drawing
        mMarkerView = new MarkerOverlayView(context, page);
        addView(mMarkerView);

        // Both sides must be positive; otherwise the ratio stays unknown for loadRaster to fill
        // from the bitmap.
        mRatio = page.getWidth() > 0 && page.getHeight() > 0 ? page.getWidth() / page.getHeight() : 0;
        if (!page.isRaster()) {
            // The PDF file may not exist yet; requestPage and updatePatch check for it before
            // rendering.
            mPdfPage = new PdfPage(mFileManager.getIssuePdfPage(page.getIssueId(), page.getPosition(), false), page);
        }
        // The raster is loaded first so the page shows something before any render. The notes and
        // extras added next go below the marker overlay added above.
        loadRaster();
        refreshNotes();
        setExtrasEnabled(extrasEnabled);
        // Punctual notes are dropped here (the pins are direct children)
        setOnDragListener(new MyNoteDragListener(context));
    }

    public IPage getPage() {
        return mPage;
    }

    private IIssue issue() {
        return mIssueManager.getIssue();
    }

    private void loadRaster() {
        // Prefers the "15" raster and falls back to "30". If neither exists or decoding returns
        // null, the image view is left as it was.
        File raster = mFileManager.getIssuePageRaster(mPage.getIssueId(), "15", mPage.getPosition());
        if (!raster.exists()) raster = mFileManager.getIssuePageRaster(mPage.getIssueId(), "30", mPage.getPosition());
        Bitmap bitmap = raster.exists() ? BitmapFactory.decodeFile(raster.getAbsolutePath()) : null;
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
            // Only when the page has no usable size does the raster's own shape set the
            // proportions, with a new layout to apply them.
            if (mRatio == 0) {
                mRatio = (float) bitmap.getWidth() / bitmap.getHeight();
                requestLayout();
            }
        }
    }

    /**
     * Shows the page again, e.g. once its PDF has been downloaded.
     */
    public void refresh() {
        loadRaster();
        requestPage();
    }

    private void requestPage() {
        // Earlier page and patch requests are dropped first, so a late result cannot overwrite the
        // new one.
        cancelRequests();
        // Needs a laid-out size; onSizeChanged calls this again once one exists.
        if (mPdfPage == null || getWidth() == 0 || getHeight() == 0 || !mPdfPage.getFile().exists()) return;
        mPageRequest = new RenderingRequest(RenderCore.getInstance().nextRequestId(), mPdfPage.getFile(),
                new Point(getWidth(), getHeight()), mPdfPage.getFile().getName().endsWith(".vpp"));
        RenderCore.getInstance().addOnPageRenderedListener(mPageRequest.getId(), this);
        RenderCore.getInstance().requestRendering(mPageRequest);
    }

    /**
     * Renders the part of the page seen at the given zoom; visible is in this view's coordinates.
     */
    public void updatePatch(float scale, Rect visible) {
        if (mPdfPage == null || !mPdfPage.getFile().exists() || getWidth() == 0) return;
        Rect area = new Rect(visible);
        // At scale 1 or below, or when the visible rect misses the page, any patch is dropped.
        // intersect also clips area to the page.
        if (scale <= 1f || !area.intersect(0, 0, getWidth(), getHeight())) {
            clearPatch();
            return;
        }
        // Only the newest patch request stays registered; the page request is left untouched.
        if (mPatchRequest != null) RenderCore.getInstance().removeOnPageRenderedListener(mPatchRequest.getId(), this);
        mPatchRequest = new RenderingRequest(RenderCore.getInstance().nextRequestId(), mPdfPage.getFile(),
                new Point(getWidth(), getHeight()), mPdfPage.getFile().getName().endsWith(".vpp"));
        // Asks for the page size at this zoom and the visible part in zoomed pixels. Example: a
        // 500x700 view at scale 2 with visible (100,200,300,400) asks for page 1000x1400 and area
        // (200,400,600,800).
        mPatchRequest.setPatch(new Point(Math.round(getWidth() * scale), Math.round(getHeight() * scale)),
                new Rect(Math.round(area.left * scale), Math.round(area.top * scale), Math.round(area.right * scale), Math.round(area.bottom * scale)));
        RenderCore.getInstance().addOnPageRenderedListener(mPatchRequest.getId(), this);
        RenderCore.getInstance().requestRendering(mPatchRequest);
    }

    public void clearPatch() {
        if (mPatchRequest != null) RenderCore.getInstance().removeOnPageRenderedListener(mPatchRequest.getId(), this);
        mPatchRequest = null;
        mPatch = null;
        mPatchView.setImageBitmap(null);
        mPatchView.setVisibility(GONE);
    }

    @Override
    public void onPageRendered(RenderingRequest request, Bitmap bitmap) {
        // A null bitmap changes nothing, and the request fields stay set.
        if (bitmap == null) return;
        // Identity checks ignore results of requests that were since replaced or cleared.
        if (request == mPageRequest) {
            mPageRequest = null;
            mImageView.setImageBitmap(bitmap);
        } else if (request == mPatchRequest) {
            mPatchRequest = null;
            mPatch = new Patch(bitmap, request.getPatchPageSize(), request.getPatchArea());
            mPatchView.setImageBitmap(mPatch.bitmap);
            mPatchView.setVisibility(VISIBLE);
            // A new layout is needed so childRect moves the patch view onto its area.
            requestLayout();
        }
    }

    private void cancelRequests() {
        if (mPageRequest != null) RenderCore.getInstance().removeOnPageRenderedListener(mPageRequest.getId(), this);
        mPageRequest = null;
        clearPatch();
    }

    /**
     * Shows or hides the extras of the page areas: in-place views for "inplace" extras, buttons
     * for the others.
     */
    public void setExtrasEnabled(boolean enabled) {
        mExtrasEnabled = enabled;
        refreshExtras();
    }

    public void refreshExtras() {
        // In-place web and 360 views are destroyed, not just removed.
        for (View view : mAreaViews.keySet()) {
            if (view instanceof VPWebViewInPlace) ((VPWebViewInPlace) view).destroy();
            if (view instanceof VPPhoto360View) ((VPPhoto360View) view).destroy();
            removeView(view);
        }
        mAreaViews.clear();
        // Extras need a positive page width because childRect divides by it when placing areas.
        if (!mExtrasEnabled || mPage.getWidth() <= 0 || issue() == null) return;
        for (IArea area : issue().getAreasForPageId(mPage.getIssueId(), mPage.getId())) {
            IExtra extra = issue().getExtraForPageIdAndAreaId(mPage.getIssueId(), mPage.getId(), area.getAreaId());
            if (extra == null) continue;
            View view = createExtraView(area, extra);
            mAreaViews.put(view, area);
            // Inserted below the marker overlay, so strokes draw over extras.
            addView(view, indexOfChild(mMarkerView));
        }
    }

    private View createExtraView(IArea area, IExtra extra) {
        long issueId = mPage.getIssueId();
        // An in-place gallery always gets its own view, while video, photo360 and html also need a
        // location. Everything else falls through to a button.
        if ("inplace".equals(extra.getViewMode())) {
            String location = extraLocation(extra);
            String type = extra.getExtraType();
            if ("gallery".equalsIgnoreCase(type)) {
                return new VPPhotoGalleryView(getContext(), area);
            } else if ("video".equalsIgnoreCase(type) && location != null) {
                VPVideoView video = new VPVideoView(getContext(), area, extra);
                // A location starting with "/" is a local file path; anything else is parsed as a
                // URI.
                if (location.startsWith("/")) video.setPathVideoResource(location);
                else video.setURIVideoResource(Uri.parse(location));
                return video;
            } else if ("photo360".equalsIgnoreCase(type) && location != null) {
                VPPhoto360View photo = new VPPhoto360View(getContext(), area);
                photo.loadImageURI(location);
                return photo;
            } else if ("html".equalsIgnoreCase(type) && location != null) {
                VPWebViewInPlace web = new VPWebViewInPlace(getContext());
                web.loadUrl(location.startsWith("/") ? "file://" + location : location);
                return web;
            }
        }
        ExtraButton.ExtraButtonType type;
        // If the issue's extras folder has an icons/content_types directory, every button gets the
        // bundle-provided type regardless of restriction.
        if (new File(mFileManager.getIssueExtrasDir(issueId), "icons/content_types").isDirectory()) {
            type = ExtraButton.ExtraButtonType.BUNDLE_PROVIDED;
        } else {
            type = extra.isRestricted() ? ExtraButton.ExtraButtonType.RESTRICTED : ExtraButton.ExtraButtonType.DEFAULT;
        }
        return new ExtraButton(getContext(), area, extra, issueId, type, extra.isRestricted());
    }

    /**
     * The extra's file: a local path when embedded (an HTML folder ends with its index page),
     * else the remote URL.
     */
    private String extraLocation(IExtra extra) {
        ExtraDefinition definition = mIssueManager.parseExtra(extra);
        ExtraData data = definition != null ? definition.getFirstItem() : null;
        if (data == null) return null;
        // Extras that are neither embedded nor assets are addressed by base URI plus file name.
        // All others resolve inside the issue's extras folder.
        if (!extra.isEmbedded() && !data.isAsset()) return data.getBaseUri() + data.getFileName();
        String path = mFileManager.getIssueExtrasFile(mPage.getIssueId(), data.getFileName()).getAbsolutePath();
        if (data.isAsset() && !path.endsWith(".html")) {
            // An asset folder gets its index file appended, or index.html when none is set; a path
            // already ending in .html is kept as is.
            path += "/" + (data.getIndexFile() != null && data.getIndexFile().length() > 0 ? data.getIndexFile() : "index.html");
        }
        return path;
    }

    /**
     * Rebuilds the punctual note pins of the page.
     */
    public void refreshNotes() {
        for (PunctualNoteView pin : mNoteViews) removeView(pin);
        mNoteViews.clear();
        if (issue() == null) return;
        for (INote note : issue().getPunctualNotes(mPage.getIssueId(), mPage.getId())) {
            PunctualNoteView pin = new PunctualNoteView(getContext(), note);
            mNoteViews.add(pin);
            // Pins go below the marker overlay. childRect reads each pin's position from its note.
            addView(pin, indexOfChild(mMarkerView));
        }
    }

    /**
     * Outlines the given terms found on this page (others are ignored).
     */
    public void setSearchTerms(List<IPageTerm> terms) {
        mTerms.clear();
        if (terms != null) {
            for (IPageTerm term : terms) {
                // Terms of other pages are skipped, and so are terms with a null page id, because
                // equals returns false for null.
                if (mPage.getId().equals(term.getPageId())) mTerms.add(term);
            }
        }
        invalidate();
    }

    /**
     * Marker and pen: a toolbar starts drawing with its style, null saves and stops.
     */
    public void setDrawingToolbar(VPMarkerToolbar toolbar) {
        // Passing null saves the new strokes, while switching straight to another toolbar keeps
        // them unsaved in memory.
        if (toolbar == null) mMarkerView.save();
        mMarkerView.setToolbar(toolbar);
    }

    public void deleteAllDrawings() {
        mMarkerView.deleteAll();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float ratio = mRatio > 0 ? mRatio : DEFAULT_RATIO;
        // Fit the page proportions inside the space given
        if (width / ratio > height) {
            // Example: 1000x1000 with ratio 0.75 gives 1000 / 0.75 = 1333 > 1000, so the width
            // becomes 750.
            width = Math.round(height * ratio);
        } else {
            height = Math.round(width / ratio);
        }
        setMeasuredDimension(width, height);
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            childRect(child, width, height, rect);
            // Each child is forced to exactly its rectangle, the same one onLayout places it in.
            child.measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            childRect(child, right - left, bottom - top, rect);
            child.layout(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    /**
     * Where a child goes: areas scaled from page units, pins at their note's relative position
     * (top-left corner), the patch on the zoomed part, the rest over the whole page.
     */
    private void childRect(View child, int width, int height, Rect out) {
        IArea area = mAreaViews.get(child);
        if (area != null) {
            // Areas are in page units. The scale is pixels per page unit, taken from the width
            // alone. refreshExtras only adds area views when the page width is positive.
            float scale = width / mPage.getWidth();
            out.set(Math.round(area.getX() * scale), Math.round(area.getY() * scale),
                    Math.round((area.getX() + area.getWidth()) * scale), Math.round((area.getY() + area.getHeight()) * scale));
        } else if (child instanceof PunctualNoteView) {
            INote note = ((PunctualNoteView) child).getNoteData();
            Number x = note.getX();
            Number y = note.getY();
            // Note coordinates are fractions of the page. A missing one puts that edge of the pin
            // at the page centre.
            int left = Math.round((x != null ? x.floatValue() : 0.5f) * width);
            int top = Math.round((y != null ? y.floatValue() : 0.5f) * height);
            // Pins keep their natural size, measured here without limits.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            out.set(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        } else if (child == mPatchView && mPatch != null) {
            // The patch area is in zoomed page pixels
            float scale = (float) width / mPatch.patchViewSize.x;
            out.set(Math.round(mPatch.patchArea.left * scale), Math.round(mPatch.patchArea.top * scale),
                    Math.round(mPatch.patchArea.right * scale), Math.round(mPatch.patchArea.bottom * scale));
        } else {
            out.set(0, 0, width, height);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size needs a fresh render at that size.
        if (w > 0 && h > 0) requestPage();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mTerms.isEmpty() || mPage.getWidth() <= 0) return;
        // Term boxes are in page units like areas, scaled by view width over page width.
        float scale = getWidth() / mPage.getWidth();
        for (IPageTerm term : mTerms) {
            canvas.drawRect(term.getX() * scale, term.getY() * scale,
                    (term.getX() + term.getWidth()) * scale, (term.getY() + term.getHeight()) * scale, mTermPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters from RenderCore so no render result reaches a detached view.
        cancelRequests();
        super.onDetachedFromWindow();
    }
}
