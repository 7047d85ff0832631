/*
 * Extends the reader with page sharing and binder toggling. actionShare asks RenderCore to render
 * the visible left and/or right PDF pages, keeping each pending request in a field.
 * onSharingPageRendered, reached through one shared listener, writes each result as a JPEG into
 * the cache. Once both pending fields are cleared, it sends a single ACTION_SEND intent: either
 * the two pages joined side by side or the single page, with text built from string resources.
 * actionBinder toggles the bind status of the current spread, and in portrait it works out which
 * page would face the shown one.
 */
package com.selsaria.viewerplus.hearstcommons.reader;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.View;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.hearst.commons.R;
import com.selsaria.viewerplus.viewer.PageView;
import com.selsaria.viewerplus.viewer.Reader;
import com.selsaria.viewerplus.viewer.ReaderActivity;
import com.selsaria.viewerplus.viewer.RenderCore;
import com.selsaria.viewerplus.viewer.RenderingRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VPHearstReaderActivity extends ReaderActivity
{

    /** Variables */
    /** Sharing */
    private String mLeftBitmapFilepath;
    /**
     * The rendered JPEG paths persist between callbacks until the share intent is sent, then are
     * reset to null.
     */
    private String mRightBitmapFilepath;
    /**
     * Each field is non-null only while its render is pending. Callbacks are matched against them
     * by reference identity.
     */
    private RenderingRequest mLeftShareRenderingRequest;
    private RenderingRequest mRightShareRenderingRequest;
    // Rendering area
    private Point mAvailableArea = new Point(1024, 1024);
    // Listeners
    private RenderCore.OnPageRenderedListener mOnPageRenderedListener = new RenderCore.OnPageRenderedListener()
    {
        @Override
        public void onPageRendered(RenderingRequest request, Bitmap bitmap)
        {
            onSharingPageRendered(request, bitmap);
        }
    };

    /** VPActivity life cycle */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(vmPolicy);
    }
    
    /** Business methods */
    @Override
    public void actionShare(View v)
    {
        XRLog.d("actionShare");
        
        if (mCatalogItem != null) mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.SHARE);

        // Get pages
        PageView leftPageView = mReaderView.getCurrentReaderView().getPageViewLeft();
        PageView rightPageView = mReaderView.getCurrentReaderView().getPageViewRight();

        hideSmartphoneToolsPopup();

        // Sanitize
        mLeftShareRenderingRequest = null;
        mRightShareRenderingRequest = null;

        // Render pages
        if (leftPageView != null && leftPageView.mPdfPage != null && leftPageView.mPdfPage.getFile().exists())
        {
            mLeftShareRenderingRequest = new RenderingRequest(RenderCore.getInstance().nextRequestId(), leftPageView.mPdfPage.getFile(), mAvailableArea, true);
            // The listener is registered before the request is queued, so it is already in place
            // when rendering completes.
            RenderCore.getInstance().addOnPageRenderedListener(mLeftShareRenderingRequest.getId(), mOnPageRenderedListener);
            RenderCore.getInstance().requestRendering(mLeftShareRenderingRequest);
        }
        if (rightPageView != null && rightPageView.mPdfPage != null && rightPageView.mPdfPage.getFile().exists())
        {
            mRightShareRenderingRequest = new RenderingRequest(RenderCore.getInstance().nextRequestId(), rightPageView.mPdfPage.getFile(), mAvailableArea, true);
            RenderCore.getInstance().addOnPageRenderedListener(mRightShareRenderingRequest.getId(), mOnPageRenderedListener);
            RenderCore.getInstance().requestRendering(mRightShareRenderingRequest);
        }
    }
    
    /** Callbacks */
    /** Sharing */
    protected void onSharingPageRendered(RenderingRequest request, Bitmap bitmap)
    {
        // Check source
        if (request != mLeftShareRenderingRequest && request != mRightShareRenderingRequest) return;

        XRLog.d("onSharingPageRendered");

        // Get file path
        if (request == mLeftShareRenderingRequest)
        {
            mLeftBitmapFilepath = VPApplication.getInstance().getFileManager().getCacheDir().getAbsolutePath() + File.separator + "sharing_left_page.jpg";
            writeBitmapToDisk(bitmap, mLeftBitmapFilepath);

            // The listener is removed once the page has been rendered.
            RenderCore.getInstance().removeOnPageRenderedListener(mLeftShareRenderingRequest.getId(), mOnPageRenderedListener);

            mLeftShareRenderingRequest = null;
        }
        if (request == mRightShareRenderingRequest)
        {
            mRightBitmapFilepath = VPApplication.getInstance().getFileManager().getCacheDir().getAbsolutePath() + File.separator + "sharing_right_page.jpg";
            writeBitmapToDisk(bitmap, mRightBitmapFilepath);

            RenderCore.getInstance().removeOnPageRenderedListener(mRightShareRenderingRequest.getId(), mOnPageRenderedListener);

            mRightShareRenderingRequest = null;
        }

        // Execute sharing intent
        if (mRightShareRenderingRequest != null || mLeftShareRenderingRequest != null) return;
        // The combined image is the sum of the two widths by the left page's height, with the
        // right page drawn at x equal to the left width. Example, two 700x1000 pages give
        // 1400x1000. A taller right page is cropped at the bottom.
        if (mLeftBitmapFilepath != null && mRightBitmapFilepath != null)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap leftBitmap = BitmapFactory.decodeFile(mLeftBitmapFilepath, options);
            Bitmap rightBitmap = BitmapFactory.decodeFile(mRightBitmapFilepath, options);
            Bitmap combinedBitmap = Bitmap.createBitmap(leftBitmap.getWidth() + rightBitmap.getWidth(), leftBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(combinedBitmap);
            canvas.drawBitmap(leftBitmap, 0.0f, 0.0f, null);
            canvas.drawBitmap(rightBitmap, leftBitmap.getWidth(), 0.0f, null);

            // Fixed cache file names mean each share overwrites the previous files.
            String bitmapPath = VPApplication.getInstance().getFileManager().getCacheDir().getAbsolutePath() + File.separator + "sharing_pages.jpg";
            writeBitmapToDisk(combinedBitmap, bitmapPath);
            launchSharingIntent(bitmapPath, "");
        }
        else if (mLeftBitmapFilepath != null)
        {
            launchSharingIntent(mLeftBitmapFilepath, "");
        }
        else if (mRightBitmapFilepath != null)
        {
            launchSharingIntent(mRightBitmapFilepath, "");
        }
        // Unset files
        mRightBitmapFilepath = null;
        mLeftBitmapFilepath = null;
    }

    /**
     * Writes a JPEG at quality 85. On IOException the stack trace is printed and the caller goes
     * on to use the path anyway.
     */
    private void writeBitmapToDisk(Bitmap bitmap, String filepath)
    {
        FileOutputStream output;
        try
        {
            output = new FileOutputStream(filepath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);
            output.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The first body part is formatted with the title, "app name - catalog label", and the app
     * name. Three fixed link strings are appended, and the whole body is sent as Spanned text
     * produced by Html.fromHtml.
     */
    private void launchSharingIntent(String bitmapFilepath, String bitmapTitle)
    {
        String shareHtmlBody1 = getResources().getString(R.string.share_page_facebook_body, bitmapTitle,
                getResources().getString(R.string.app_name) + " - " + mIssueManager.getIssue().getCatalogItem().getLabel(), getResources().getString(R.string.app_name));
        String shareHtmlBody2 = getResources().getString(R.string.share_page_itunes_link);
        String shareHtmlBody3 = getResources().getString(R.string.share_page_google_link);
        String shareHtmlBody4 = getResources().getString(R.string.share_page_amazon_link);
        String shareHtmlBody = shareHtmlBody1 + shareHtmlBody2 + shareHtmlBody3 + shareHtmlBody4;
        String shareHtmlSubject = getResources().getString(R.string.app_name);

        // Prepare sharing request
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/jpg");
        if (bitmapFilepath != null)
        {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + bitmapFilepath));
        }
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareHtmlSubject);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(shareHtmlBody));

        // Launch sharing request
        mProgressBarContainer.setVisibility(View.GONE);
        startActivity(shareIntent);
    }

    /**
     * Toggles saved status for the pages of the current spread. In portrait with no left page,
     * nothing is toggled.
     */
    @Override
    public void actionBinder(View v)
    {
        XRLog.d("actionBinder");
        
        if (mCatalogItem != null) mTracker.trackViewerToolInteraction(mCatalogItem, VPTrackerInterface2.ViewerTool.BINDER);

        IPage leftPage = mCurrentPages.first;
        IPage rightPage = mCurrentPages.second;

        hideSmartphoneToolsPopup();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // In landscape mode, simply toggle both pages.
            togglePageBindStatus(leftPage);
            togglePageBindStatus(rightPage);
        }
        else
        { // In portrait mode, we have a bit more work to do...
            if (leftPage != null)
            {
                if (mReaderConf.firstPageAlignInLandscape == Reader.PageAlignment.RIGHT)
                {
                    // Either leftPage is page 1 and then rightPage is null, or
                    // leftPage is on the right and rightPage is on the left.
                    // If they are not null, we can imagine a non existing
                    // currentPageR...
                    int currentPageR_pos = leftPage.getPosition();
                    // Works from the page's position. Example, position 5 pairs with adapter item
                    // 3, while position 4 pairs with adapter item 4.
                    IPage currentPageR = currentPageR_pos % 2 == 1 ? mReaderAdapter.getItem(currentPageR_pos - 2) : mReaderAdapter.getItem(currentPageR_pos);

                    togglePageBindStatus(leftPage);
                    togglePageBindStatus(currentPageR);
                }
                else
                { // In split landscape mode the binder uses both portrait pages
                    // The page shown and the one it faces in landscape, where each spread starts
                    // at an even index.
                    int currentPage_index = mReaderAdapter.getPages().indexOf(leftPage);
                    togglePageBindStatus(leftPage);
                    togglePageBindStatus(mReaderAdapter.getItem(currentPage_index % 2 == 0 ? currentPage_index + 1 : currentPage_index - 1));
                }
            }
        }
    }

}
