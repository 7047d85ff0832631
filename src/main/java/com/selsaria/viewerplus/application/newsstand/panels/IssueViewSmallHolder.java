/*
 * Binds one catalog issue to a small thumbnail row in a RecyclerView, showing a cover image loaded
 * asynchronously, label text, a status tag and a progress indicator. setItem stores the item and
 * price, starts the cover load and then calls refreshItemState. refreshItemState re-reads the
 * issue state from the catalog and the price from the purchase manager before updateTag maps that
 * state onto the tag and progress views. Selection is kept in a flag and shown by toggling a
 * selection-shape view, either at once during a refresh or posted to the view's queue by
 * setIssueSelected. Whether the tag is shown at all comes from a configuration key read once per
 * holder in the constructor.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

public class IssueViewSmallHolder extends RecyclerView.ViewHolder {

    /**
     * Opaque ARGB tag text colors: the first is used for DOWNLOADED, NEED_UPDATE, READABLE and
     * INCOMPLETE, the second for PURCHASED, NOT_PURCHASED, FREE and MANAGED.
     */
    protected static final int COLOR_DOWNLOADED = 0xff39B54A;
    protected static final int COLOR_NOT_DOWNLOADED = 0xffff0000;

    protected static final String FREE = "FREE";

    /**
     * Starts as NOT_PURCHASED until refreshItemState replaces it with the catalog's state for the
     * bound item.
     */
    protected IssueState currentState = IssueState.NOT_PURCHASED;

    protected ICatalogItem item;
    /**
     * Set by setItem, then replaced on each refreshItemState with the purchase manager's value;
     * updateTag reads it only for NOT_PURCHASED.
     */
    protected String price;

    protected boolean selected;
    public ImageView cover;
    public TextView label;
    public TextView issueTag;
    public ProgressBar downloadInProgress;
    protected View progress;
    /**
     * When false, updateTag hides the tag in every state its switch handles.
     */
    protected boolean showTag = true;
    VPConfiguration vpConf;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private View view;

    public IssueViewSmallHolder(View v) {
        super(v);
        view = v;
        // Configuration and view lookups happen once here, since RecyclerView reuses the holder
        // for many items.
        vpConf = VPApplication.getInstance().getVPConfiguration();
        showTag = vpConf.getValueForKey("newsstand.enableThumbnailPriceTag").boolValue();
        cover = (ImageView) v.findViewById(R.id.cover);
        label = (TextView) v.findViewById(R.id.label);
        downloadInProgress = (ProgressBar) v.findViewById(R.id.cover_miniature_progress);
        issueTag = (TextView) v.findViewById(R.id.cover_tag);
        progress = v.findViewById(R.id.cover_progress_bar);
        selected = false;
    }

    public void setItem(ICatalogItem item, String price, boolean selected) {
        this.item = item;
        this.price = price;
        this.selected = selected;

        // Reset to the placeholder first so a recycled holder does not keep the previous issue's
        // cover while the new one loads.
        cover.setImageResource(R.drawable.issue_placeholder);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Cached in memory and on disk and decoded as RGB_565, which uses two bytes per pixel
        // instead of the four of ARGB_8888.
        imageLoader.displayImage(item.getCoverSmallUrl(), cover, options);

        // Made visible again because updateTag may have hidden it for an earlier item; updateTag
        // hides it again when showTag is false.
        issueTag.setVisibility(View.VISIBLE);
        label.setText(item.getLabel());

        // Must run after the fields are set because it reads item and selected; it also overwrites
        // the price argument with the purchase manager's current price.
        refreshItemState();
    }

    public void setOnCoverClickListener(View.OnClickListener listener) {
        cover.setOnClickListener(listener);
    }

    public ICatalogItem getItem() {
        return item;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Requires a bound item; being public, it can redraw the tag and selection shape after a state
     * change without rebinding.
     */
    public void refreshItemState() {
        // The lookup uses the configuration's app id for every item.
        currentState = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueState(vpConf.getAppId(), item);
        price = VPApplication.getInstance().getPurchaseManager().getPrice(getItem());
        updateTag();
        // Applied directly here, unlike setIssueSelected, which posts the change.
        if (selected) {
            view.findViewById(R.id.selected_shape).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.selected_shape).setVisibility(View.GONE);
        }
    }

    /**
     * States other than those listed leave the tag and progress views untouched.
     */
    protected void updateTag() {
        switch (getCurrentState()) {
            case DOWNLOADED:
                if (showTag) {
                    issueTag.setText(view.getContext().getResources().getString(R.string.tag_issue_downloaded));
                    issueTag.setTextColor(COLOR_DOWNLOADED);
                } else
                    issueTag.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
            // With the tag enabled, its text and color stay as the previous call left them; only
            // the progress view is shown.
            case DOWNLOADING:
                if (!showTag)
                    issueTag.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                break;
            case PURCHASED:
                if (showTag) {
                    issueTag.setText(view.getContext().getResources().getString(R.string.tag_issue_purchased));
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                } else
                    issueTag.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
            case NOT_PURCHASED:
                if (showTag) {
                    // A null or empty price falls back to a fixed resource string; any other price
                    // string is shown as is.
                    if (price!=null && !price.equals(""))
                        issueTag.setText(price);
                    else
                        issueTag.setText(R.string.tag_not_purchased_if_price_not_available);
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                } else
                    issueTag.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
            case FREE:
                if (showTag) {
                    issueTag.setText(R.string.tag_issue_free);
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                } else
                    issueTag.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
            case NEED_UPDATE:
                if (showTag) {
                    issueTag.setText(view.getContext().getResources().getString(R.string.tag_issue_downloaded));
                    issueTag.setTextColor(COLOR_DOWNLOADED);
                } else
                    issueTag.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
            // Shows the downloaded tag but, unlike DOWNLOADED, keeps the progress view visible.
            case READABLE:
                if (showTag) {
                    issueTag.setText(view.getContext().getResources().getString(R.string.tag_issue_downloaded));
                    issueTag.setTextColor(COLOR_DOWNLOADED);
                } else
                    issueTag.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                break;
            // Handled like DOWNLOADING: the tag text is not changed and progress is shown.
            case DELETING:
                if (!showTag)
                    issueTag.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                break;
            case INCOMPLETE:
                if (showTag) {
                    issueTag.setText(view.getContext().getResources().getString(R.string.tag_issue_downloaded));
                    issueTag.setTextColor(COLOR_DOWNLOADED);
                } else
                    issueTag.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
            case MANAGED:
                if (showTag) {
                    issueTag.setText(view.getContext().getResources().getString(R.string.tag_managed));
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                } else
                    issueTag.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the flag at once but posts the visibility change to the view's message queue, so it
     * runs on the UI thread after the current pass; each posted runnable uses its own captured
     * value, so quick successive calls apply in order.
     */
    public void setIssueSelected(final boolean selected) {
        this.selected = selected;
        view.post(new Runnable() {
            @Override
            public void run() {
                if (selected) {
                    view.findViewById(R.id.selected_shape).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.selected_shape).setVisibility(View.GONE);
                }
            }
        });
    }

    public IssueState getCurrentState() {
        return currentState;
    }

    public View getView() {
        return view;
    }
}
