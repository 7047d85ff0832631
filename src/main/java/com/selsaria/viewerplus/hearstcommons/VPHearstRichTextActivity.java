/*
 * Shares an article as an image of its first page. onShareActivated looks up the article's pages
 * and requests a render of the first page's PDF at 768x1024. The ciphered flag comes from
 * VPConfiguration, and the listener is registered under the request id. Rendering is only
 * requested when that PDF file exists. onPageRendered checks the id against the shared
 * mRenderingRequest field, stores the bitmap in the system image store, and shares the returned
 * URI with a subject and a plain-text body.
 */
package com.selsaria.viewerplus.hearstcommons;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.selsaria.viewerplus.application.richtext.RichTextActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.hearst.commons.R;
import com.selsaria.viewerplus.viewer.RenderCore;
import com.selsaria.viewerplus.viewer.RenderingRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class VPHearstRichTextActivity extends RichTextActivity {
    private RenderCore.OnPageRenderedListener mOnPageRenderedListener;
    private RenderingRequest mRenderingRequest;
    private Point mAvailableArea;

    @Override
    public void onShareActivated(final ICatalogItem item, final IArticle article) {
        mAvailableArea = new Point(768, 1024);

        mOnPageRenderedListener = new RenderCore.OnPageRenderedListener() {
            @Override
            public void onPageRendered(RenderingRequest request, Bitmap b) {
                VPHearstRichTextActivity.this.onPageRendered(article, item, request, b);
            }
        };
        // The article must have at least one page. An empty list makes get(0) throw an
        // IndexOutOfBoundsException.
        List<IPage> pages = mIssueManager.getIssue().getPagesForArticleId(article.getIssueId(), article.getId());
        // As in the reader, the id is the current millisecond count narrowed to int. Unlike the
        // reader, the ciphered flag is taken from configuration here.
        mRenderingRequest = new RenderingRequest((int) System.currentTimeMillis(), VPApplication
                .getInstance().getFileManager().getIssuePdfPage(article.getIssueId(),pages.get(0).getPosition(), false), mAvailableArea,
                VPConfiguration.getInstance().areCipheredContents());
        RenderCore.getInstance().addOnPageRenderedListener(mRenderingRequest.getId(), mOnPageRenderedListener);
        // The existence check looks up the same file again with the same issue id and first-page
        // position used to build the request.
        if (VPApplication.getInstance().getFileManager()
                    .getIssuePdfPage(article.getIssueId(),pages.get(0).getPosition(), false).exists())
                RenderCore.getInstance().requestRendering(mRenderingRequest);
    }

    private void onPageRendered(IArticle article, ICatalogItem item, RenderingRequest request, Bitmap bitmap) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        // Only the callback for the most recent request proceeds; older ids are ignored.
        if (mRenderingRequest.getId() == request.getId()) {
                if (bitmap != null) {
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        bytes.flush();
                        bytes.close();

                        // insertImage saves the bitmap to the device image store with the title
                        // "Screen". It returns the new item's URI as a string, or null when the
                        // insert fails.
                        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap,
                                "Screen", null);
                        // When the insert fails, the progress container is hidden and nothing is
                        // shared.
                        if (path == null) {
                            containerProgress.setVisibility(View.GONE);
                            return;
                        }

                        // Share intent
                        String shareSubject = getResources().getString(R.string.app_name);
                        String shareBody = getResources().getString(R.string.share_page_facebook_body, ""
                                + article.getTitle(), getResources().getString(R.string.app_name)
                                + " - " + item.getLabel(), getResources().getString(R.string.app_name));
                        shareBody += getResources().getString(R.string.share_page_itunes_link) + getResources().getString(R.string.share_page_google_link) + getResources().getString(R.string.share_page_amazon_link);
                        share.setType("image/jpg");
                        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                        share.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                        // The body goes out as plain text, whereas the reader activity passes it
                        // through Html.fromHtml.
                        share.putExtra(Intent.EXTRA_TEXT, shareBody);
                        containerProgress.setVisibility(View.GONE);
                        startActivity(share);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        }
    }
}
