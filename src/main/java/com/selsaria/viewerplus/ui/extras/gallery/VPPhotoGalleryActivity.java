/*
 * Shows an issue extra as a full-screen, swipeable photo gallery. onCreate reads a page id, area
 * id and start position from the Intent, asks the shared issue manager for the matching extra and
 * its parsed items, and passes them to the inner pager adapter. That adapter loops through the
 * items by taking pager positions modulo the item count. The bullet indicator, the 1-based
 * selectedImage and the tracker calls all use that same modulo. isCaptionDisplayed is shared by
 * the adapter and toggleCaptionView, so captions stay shown or hidden as pages are created and
 * destroyed, while onResume and onPause bracket each viewing session with START and END tracker
 * events.
 */
package com.selsaria.viewerplus.ui.extras.gallery;

import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraData;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.graphic.BulletsIndicatorView;
import com.selsaria.viewerplus.graphic.TypefacedTextView;

import java.io.File;
import java.util.ArrayList;

public class VPPhotoGalleryActivity extends AppCompatActivity {

    /**
     * Intent extra keys; the page and area ids are read as longs and the start position as an int,
     * and each defaults to -1 when absent.
     */
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_AREA_ID = "areaId";
    public static final String EXTRA_ITEM_POSITION_START = "itemPositionStart";

    private VPPhotoGalleryAdapter mAdapter;
    private ViewPager mViewPager;

    /**
     * Read by instantiateItem and flipped by toggleCaptionView, so pages created after a toggle
     * start with the same caption visibility.
     */
    private boolean isCaptionDisplayed = true;
    /**
     * 1-based index of the image on screen, sent to the tracker; it stays 1 unless a start
     * position or a page change sets it.
     */
    private int selectedImage = 1;
    // Qualified: inside the activity, SupportActivity.ExtraData would hide the import
    private ArrayList<com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraData> mExtraItems;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Fixed action bar title; the subtitle stays empty unless the extra has a non-empty title.
     */
    private String galleryTitle = "Gallery";
    private String gallerySubitle = "";

    private int totalImage;
    private BulletsIndicatorView mBulletsView;
    private ICatalogItem item;
    private IExtra mExtra;


    private IIssueManager issueManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        issueManager = VPApplication.getInstance().getIssueManager();
        setContentView(R.layout.activity_photogallery);

        long pageId = getIntent().getLongExtra(EXTRA_PAGE_ID,-1);
        long areaId =  getIntent().getLongExtra(EXTRA_AREA_ID, -1);
        int itemPositionStart = getIntent().getIntExtra(EXTRA_ITEM_POSITION_START, -1);
        // The extra is found from the current issue's catalog id plus the page and area ids, so
        // this activity needs the issue manager to already hold an open issue.
        long issueId = issueManager.getIssue().getCatalogItem().getId();
        mExtra = issueManager.getIssue().getExtraForPageIdAndAreaId(issueId, pageId, areaId);
        mExtraItems = issueManager.parseExtra(mExtra).getItems();

        mViewPager = (ViewPager)findViewById(R.id.gallery_activity_pager);
        mAdapter = new VPPhotoGalleryAdapter();
        mViewPager.setAdapter(mAdapter);

        mBulletsView = (BulletsIndicatorView)findViewById(R.id.bullets_view);
        // Real number of images, not the adapter's page count, which can be Integer.MAX_VALUE.
        totalImage = mAdapter.getElementCount();
        mBulletsView.setBulletNumber(totalImage);

        // The start position is applied before the page listener is attached, so the bullets and
        // selectedImage are set here by hand, and the totalImage guard avoids a modulo by zero;
        // for example, start 4 with 3 images gives 4 % 3 + 1 = image 2 and bullet index 1.
        if (itemPositionStart > -1) {
            mViewPager.setCurrentItem(itemPositionStart);
            if (totalImage > 0) {
                selectedImage = (mViewPager.getCurrentItem() % totalImage) + 1;
                mBulletsView.setSelectedBullet(selectedImage - 1);
            }
        }

        item = issueManager.getIssue().getCatalogItem();

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Maps the unbounded pager position back to an item: with 3 images, position 5
                // gives image 3 and bullet 2, and each selection is tracked as an item view.
                selectedImage = (position % mAdapter.getElementCount()) +1;
                mBulletsView.setSelectedBullet(position % mAdapter.getElementCount());

                VPApplication.getInstance().getVPTracker2().trackExtraContentItemView(item, mExtra, selectedImage);
            }
        });

        if (!mExtra.getTitle().isEmpty()) {
            gallerySubitle = mExtra.getTitle();
        }

        setupActionBar();
    }

    /**
     * Runs after onCreate has chosen the subtitle; it does nothing when there is no support action
     * bar, and it sets a subtitle only when one was found.
     */
    private void setupActionBar() {
        ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setTitle(this.galleryTitle);
            if (!this.gallerySubitle.equals("")) {
                supportActionBar.setSubtitle(this.gallerySubitle);
            }
        }
    }

    @Override
    protected void onPause() {
        // END is sent before super.onPause and pairs with the START sent in onResume, so each
        // visible period of the activity is one tracked session.
        VPApplication.getInstance().getVPTracker2().trackExtraContentView(item, mExtra, VPTrackerInterface2.EventState.END);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume re-reports the image currently selected, not only the images reached by
        // swiping.
        VPApplication.getInstance().getVPTracker2().trackExtraContentView(item, mExtra, VPTrackerInterface2.EventState.START);
        VPApplication.getInstance().getVPTracker2().trackExtraContentItemView(item, mExtra, selectedImage);
    }

    /**
     * Inflates one layout per position and removes it on destroy, using the page view itself as
     * the page key.
     */
    private class VPPhotoGalleryAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // With two or more images the count is Integer.MAX_VALUE, so swiping never reaches an
            // end; with zero or one image the pager has exactly that many pages.
            return mExtraItems.size() <= 1 ? mExtraItems.size() : Integer.MAX_VALUE;
        }

        public int getElementCount() {
            return mExtraItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return (view == o);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            LayoutInflater inflater = (LayoutInflater)container.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent; the page is attached to the container only at the end of
            // this method.
            RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.activity_photogallery_image, null);
            final ImageView imageView = (ImageView)layout.findViewById(R.id.image);

            // Tapping an image toggles captions on every page, not only on this one.
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    toggleCaptionView();
                }
            });

            // Position modulo item count picks the image; for example, position 7 with 3 images
            // shows item 1.
            com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraData item = mExtraItems.get(position % mExtraItems.size());

            // Embedded extras are read by file path from the issue's local extras files; other
            // extras are downloaded from the base URI plus the file name.
            if (mExtra.isEmbedded()) {
                long itemId = issueManager.getIssue().getCatalogItem().getId();
                File filesDir = VPApplication.getInstance().getFileManager().getIssueExtrasFile(itemId, item.getFileName());
                String filepath = filesDir.getAbsolutePath();
                XRLog.d("Image filepath : " + filepath);
                imageView.setImageURI(Uri.parse(filepath));
            }
            else {
                String imageUrl = item.getBaseUri() + item.getFileName();
                XRLog.d("Downloading Image from URL : " + imageUrl);

                // The placeholder shows until the loader finishes, and disk caching keeps the
                // download for later pages that repeat the same image.
                imageView.setImageResource(R.drawable.issue_placeholder);
                DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().
                        cacheOnDisk(true).
                        build();
                imageLoader.displayImage(imageUrl, imageView, displayImageOptions);
            }

            String caption = item.getCaption();
            TypefacedTextView captionView = (TypefacedTextView)layout.findViewById(R.id.caption);

            // Captions are HTML and are rendered with Html.fromHtml; a null or empty caption
            // leaves the caption view as inflated.
            if (caption != null && !caption.equals("")) {
                XRLog.d("Caption: " + caption);
                Spanned spanned = Html.fromHtml(caption);
                captionView.setPaintFlags(captionView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                captionView.setText(spanned);
            }

            // Pages built while captions are hidden start hidden, because toggleCaptionView only
            // reaches pages that already exist.
            if (!isCaptionDisplayed) {
                captionView.setVisibility(View.INVISIBLE);
            }

            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // The object returned by instantiateItem is the layout itself, so it can be removed
            // directly.
            container.removeView((View)view);
        }
    }

    /**
     * Flips caption visibility on every page the pager currently holds, off-screen neighbours
     * included, then flips isCaptionDisplayed so that pages created later match.
     */
    private void toggleCaptionView() {
        int itemCount = mViewPager.getChildCount();

        if (isCaptionDisplayed) {
            for (int i = 0; i < itemCount; i++) {
                ((RelativeLayout)mViewPager.getChildAt(i)).findViewWithTag("captionView").setVisibility(View.INVISIBLE);
            }
            isCaptionDisplayed = false;
        }
        else {
            for (int i = 0; i < itemCount; i++) {
                ((RelativeLayout)mViewPager.getChildAt(i)).findViewWithTag("captionView").setVisibility(View.VISIBLE);
            }
            isCaptionDisplayed = true;
        }
    }

    /**
     * Closes the activity; the View parameter matches the signature an XML onClick handler needs.
     */
    public void actionBack(View view) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The action bar home button behaves as back; every other menu item is reported as not
        // handled.
        int thisActivitHomeId = android.R.id.home;
        if (itemId == thisActivitHomeId) {
            onBackPressed();
            return  true;
        }

        return false;
    }
}
