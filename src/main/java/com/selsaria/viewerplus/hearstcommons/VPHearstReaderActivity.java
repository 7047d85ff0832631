/*
 * Shares a reader page as an image. onShareActivated builds a rendering request for the page's PDF
 * file at a fixed 768x1024 area. It registers a listener under the request id and asks RenderCore
 * to render only if the file exists. When the bitmap arrives, onPageRendered writes it as a JPEG
 * to the file manager's cache directory, builds a subject and an HTML body from string resources,
 * hides the progress container and starts an ACTION_SEND intent. The mRenderingRequest field links
 * the two steps, because only a callback carrying its id gets through.
 */
package com.selsaria.viewerplus.hearstcommons;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.hearst.commons.R;
import com.selsaria.viewerplus.viewer.PageView;
import com.selsaria.viewerplus.viewer.ReaderActivity;
import com.selsaria.viewerplus.viewer.RenderCore;
import com.selsaria.viewerplus.viewer.RenderingRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VPHearstReaderActivity extends ReaderActivity {

    private RenderCore.OnPageRenderedListener mOnPageRenderedListener;
    private RenderingRequest mRenderingRequest;
    private Point mAvailableArea;

    @Override
    protected void onShareActivated(final IPage page, final PageView pageView) {
        // The render target is always 768 wide by 1024 tall, whatever the screen size.
        mAvailableArea = new Point(768, 1024);

        mOnPageRenderedListener = new RenderCore.OnPageRenderedListener() {
            @Override
            public void onPageRendered(RenderingRequest request, Bitmap b) {
                VPHearstReaderActivity.this.onPageRendered(page, pageView, request, b);
            }
        };
        // The id is the current time in milliseconds narrowed to int, which keeps only the low 32
        // bits. Two requests made in the same millisecond would get the same id.
        mRenderingRequest = new RenderingRequest((int) System.currentTimeMillis(), pageView.mPdfPage.getFile(), mAvailableArea, false);
        RenderCore.getInstance().addOnPageRenderedListener(mRenderingRequest.getId(), mOnPageRenderedListener);
        // If the PDF file is missing, the listener stays registered but nothing is rendered, so no
        // share follows.
        if (pageView.mPdfPage.getFile().exists())
            RenderCore.getInstance().requestRendering(mRenderingRequest);
    }

    private void onPageRendered(IPage page, PageView pageView, RenderingRequest request, Bitmap bitmap) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        // Callbacks whose id differs from the latest request are ignored, for example those left
        // from an earlier share tap.
        if (mRenderingRequest.getId() == request.getId()) {
            if (pageView != null)
                if (bitmap != null) {
                    try {
                        // The file name is the page id plus ".jpg". A page with id 12 goes to the
                        // cache directory as 12.jpg, and sharing it again overwrites that file.
                        String file_path = VPApplication.getInstance().getFileManager().getCacheDir().getAbsolutePath() + File.separator + page.getId() + ".jpg";
                        FileOutputStream fOut = new FileOutputStream(file_path);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                        fOut.close();
                        String shareSubject = getResources().getString(R.string.app_name);
                        // The body format gets the page label, then the app name joined to the
                        // issue label with " - ", then the app name again. Store link strings are
                        // appended afterwards.
                        String shareBody = getResources().getString(R.string.share_page_facebook_body, ""
                                + page.getLabel(), getResources().getString(R.string.app_name)
                                + " - " + mIssueManager.getIssue().getCatalogItem().getLabel(), getResources().getString(R.string.app_name));
                        shareBody += getResources().getString(R.string.share_page_itunes_link) + getResources().getString(R.string.share_page_google_link) + getResources().getString(R.string.share_page_amazon_link);
                        share.setType("image/jpg");
                        if (file_path != null)
                            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file_path));
                        share.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                        share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareBody));
                        mProgressBarContainer.setVisibility(View.GONE);
                        startActivity(share);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    /**
     * Queries the content URI and returns the MediaStore DATA column of the first row.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = this.getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        return cursor.getString(idx);
    }
}
