/*
 * Pages through a list of image URIs in an endless loop, loading each page's image into a plain
 * ImageView through the Universal Image Loader singleton. Positions are mapped back to a URI
 * modulo the list size, and an optional click listener is attached to pages as they are created.
 */
package com.selsaria.viewerplus.ui.extras.gallery;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class VPPhotoGalleryInPlaceAdapter extends PagerAdapter {

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ArrayList<String> mUris;
    private View.OnClickListener mImageClickListener;

    /**
     * Keeps the caller's list, so a pager position maps to the same index the caller uses for its
     * own per-image data.
     */
    public VPPhotoGalleryInPlaceAdapter(ArrayList<String> uris) {
        mUris = uris;
    }

    @Override
    public int getCount() {
        // Unlike the activity adapter, this one is unbounded even for one item; an empty list has
        // no pages, so instantiateItem never takes its modulo by zero.
        return getElementsCount() == 0 ? 0 : Integer.MAX_VALUE;
    }

    public int getElementsCount() {
        return mUris.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return (view == o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Memory caching plus RGB_565, which stores two bytes per pixel instead of four, keeps
        // swiping light; EXIF orientation is honoured.
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().
                cacheInMemory(true).
                considerExifParams(true).
                bitmapConfig(Bitmap.Config.RGB_565).
                build();

        imageLoader.displayImage(mUris.get(position % getElementsCount()), imageView, displayImageOptions);

        container.addView(imageView);
        // The listener is attached only when a page is created, so a listener set later reaches
        // only pages instantiated afterwards.
        if ( mImageClickListener != null ) {
            imageView.setOnClickListener(mImageClickListener);
        }

        return imageView;
    }

    public void setImageClickListener(View.OnClickListener listener) {
        mImageClickListener = listener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View)view);
    }
}
