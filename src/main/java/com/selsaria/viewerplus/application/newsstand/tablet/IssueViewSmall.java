/*
 * Shows one magazine issue as a small thumbnail with a cover image, a label, a tag for price or
 * state, a progress bar and a selection mark. The constructors inflate a layout into this view and
 * look up its children. setItem then binds a catalog item, starts the cover download, installs the
 * click handler and ends by calling refreshItemState. refreshItemState asks the catalog for the
 * issue state and the purchase manager for the price, and updateTag turns that state into tag
 * text, colour and progress visibility. setItem must run before refreshItemState, because
 * refreshItemState reads catalogKey and item.
 */
package com.selsaria.viewerplus.application.newsstand.tablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

/**
 * IssueView component. This UI component is used to describe each view, data and operation related to issue of magazine.
 */
public class IssueViewSmall extends RelativeLayout {

    /**
     * ARGB colour for the tag in the DOWNLOADED, NEED_UPDATE, INCOMPLETE and READABLE states; the
     * leading 0xFF byte makes it fully opaque.
     */
    protected static final int COLOR_DOWNLOADED = 0xFF39B54A;

    /**
     * Stays NOT_PURCHASED until refreshItemState replaces it with the catalog's answer.
     */
    protected IssueState currentState = IssueState.NOT_PURCHASED;
    protected ICatalogItem item;
    protected ImageView cover;
    protected TextView label;
    /**
     * Set by setItem, then overwritten with the purchase manager's price in refreshItemState; a
     * null or empty value makes the NOT_PURCHASED tag show a fallback string instead.
     */
    protected String price;
    protected ICatalogKey catalogKey;
    protected ProgressBar downloadInProgress;
    protected View progress;

    protected TextView issueTag;
    /**
     * Read from configuration in init; when false, updateTag hides the tag in every named state.
     */
    protected boolean showTag = true;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * ARGB colour for the tag in the MANAGED, FREE, NOT_PURCHASED and PURCHASED states, also fully
     * opaque.
     */
    protected static final int COLOR_NOT_DOWNLOADED = 0xFFFF0000;
    private Context context;

    protected boolean selected;
    /**
     * Stays -1 until setItem runs; the click handler reads this field when the click happens, so a
     * later setItem on the same view changes the position that listener reports.
     */
    protected int position = -1;

    public IssueViewSmall(final Context context) {
        this(context, R.layout.view_newsstand_issue_small);
    }

    /**
     * The given layout must contain the child ids that init and refreshItemState look up, or the
     * later calls on those fields fail.
     */
    public IssueViewSmall(final Context context, int layoutId) {
        super(context);
        this.context = context;
        init(layoutId);
    }

    /**
     * Views built from XML always use the small issue layout.
     */
    public IssueViewSmall(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(R.layout.view_newsstand_issue_small);
    }

    private void init(int layoutId) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated children directly under this
        // RelativeLayout, so the findViewById calls below find them.
        inflater.inflate(layoutId, this);
        showTag = VPApplication.getInstance().getVPConfiguration()
                .getValueForKey("newsstand.enableThumbnailPriceTag").boolValue();
        cover = (ImageView) findViewById(R.id.cover);
        label = (TextView) findViewById(R.id.label);

        // Miniature in progress
        downloadInProgress = (ProgressBar) findViewById(R.id.cover_miniature_progress);
        issueTag = (TextView) findViewById(R.id.cover_tag);

        progress = findViewById(R.id.cover_progress_bar);
        selected = false;
    }

    /**
     * Can be called again on a reused view, so each call resets the cover, the tag visibility and
     * the click handler left by the previous item.
     */
    public void setItem(final int position, final ICatalogKey catalogKey, final ICatalogItem item, final String price,
            final OnCoverClickListener listener, boolean selected) {
        this.item = item;
        this.price = price;
        this.catalogKey = catalogKey;
        this.selected = selected;
        this.position = position;

        // Shows the placeholder first so the previous item's cover does not stay visible while the
        // new image loads.
        cover.setImageResource(R.drawable.issue_placeholder);
        // Covers are cached in memory and on disk and rotated by their EXIF data; RGB_565 stores 2
        // bytes per pixel instead of 4, so a 200x300 cover takes 120,000 bytes rather than
        // 240,000.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        imageLoader.displayImage(item.getCoverSmallUrl(), cover, options);

        // A previous updateTag may have set the tag to GONE; making it visible here lets updateTag
        // decide again for the new item.
        issueTag.setVisibility(View.VISIBLE);
        cover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is read from the field rather than the parameter, so the value from the
                // latest setItem is reported.
                listener.onCoverClick(IssueViewSmall.this.position, IssueViewSmall.this, item, price);
            }
        });

        label.setText(item.getLabel());

        // Also replaces the price argument with the purchase manager's price.
        refreshItemState();
    }

    /**
     * Gets the related item
     * 
     * @return item bounded to the view
     */
    public ICatalogItem getItem() {
        return this.item;
    }

    /**
     * Returns the price
     * 
     * @return the price
     */
    public String getPrice() {
        return price;
    }

    /**
     * This methods is used to refresh the state of the item
     */
    public void refreshItemState() {
        // catalogKey and item must be set by setItem before this runs.
        currentState = VPApplication.getInstance().getCatalogManager().getCatalog()
                .getIssueState(catalogKey.getAppId(), item);
        price = VPApplication.getInstance().getPurchaseManager().getPrice(getItem());
        updateTag();
        // Whether the selection shape shows depends only on the flag stored by setItem.
        if (selected) {
            findViewById(R.id.selected_shape).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.selected_shape).setVisibility(GONE);
        }
    }

    /** Return position of the view */
    public int getPosition() {
        return this.position;
    }

    /**
     * This is responsible to update the tag related to issue information. Developers shall redefine this method to
     * override the default behaviour of visualization
     */
    protected void updateTag() {
        // Example with showTag true: NOT_PURCHASED with a price of "1.99" shows "1.99", and with
        // "" shows the fallback string; a state not listed here changes nothing.
        switch (getCurrentState()) {
            case MANAGED: {
                if (showTag) {
                    issueTag.setText(context.getResources().getString(R.string.tag_managed));
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                } else {
                    issueTag.setVisibility(View.GONE);
                }
                progress.setVisibility(GONE);
                break;
            }
            case NEED_UPDATE:
            case DOWNLOADED: {
                if (showTag) {
                    issueTag.setText(getResources().getString(R.string.tag_issue_downloaded));
                    issueTag.setTextColor(COLOR_DOWNLOADED);
                } else {
                    issueTag.setVisibility(View.GONE);
                }
                progress.setVisibility(GONE);
                break;
            }
            // The tag text stays as the previous state left it; only the progress bar is shown.
            case DOWNLOADING: {
                if (!showTag) {
                    issueTag.setVisibility(View.GONE);
                }
                progress.setVisibility(VISIBLE);
                break;
            }
            case INCOMPLETE:
                if (showTag) {
                    issueTag.setText(getResources().getString(R.string.tag_issue_downloaded));
                    issueTag.setTextColor(COLOR_DOWNLOADED);
                } else {
                    issueTag.setVisibility(View.GONE);
                }
                progress.setVisibility(GONE);
                break;
            // Uses the downloaded tag like DOWNLOADED, but keeps the progress bar visible.
            case READABLE:
                if (showTag) {
                    issueTag.setText(getResources().getString(R.string.tag_issue_downloaded));
                    issueTag.setTextColor(COLOR_DOWNLOADED);
                } else {
                    issueTag.setVisibility(View.GONE);
                }
                progress.setVisibility(VISIBLE);
                break;
            // As with DOWNLOADING, only the progress bar changes while the tag text stays as it
            // was.
            case DELETING:
                if (!showTag) {
                    issueTag.setVisibility(View.GONE);
                }
                progress.setVisibility(VISIBLE);
                break;
            case FREE: {
                if (showTag) {
                    issueTag.setText(R.string.tag_issue_free);
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                } else {
                    issueTag.setVisibility(View.GONE);
                }
                progress.setVisibility(GONE);
                break;
            }
            // An empty price is treated like a missing one.
            case NOT_PURCHASED:
                if (showTag) {
                    if (price == null || price.equals("")) {
                        issueTag.setText(R.string.tag_not_purchased_if_price_not_available);
                    } else {
                        issueTag.setText(price);

                    }
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                } else {
                    issueTag.setVisibility(View.GONE);
                }
                progress.setVisibility(GONE);
                break;
            case PURCHASED:
                if (showTag) {
                    issueTag.setText(getResources().getString(R.string.tag_issue_purchased));
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                } else {
                    issueTag.setVisibility(View.GONE);
                }
                progress.setVisibility(GONE);
                break;
            default:
                break;
        }

    }

    /**
     * Returns the current state of item linked to the view
     * 
     * @return current state of item linked to the view
     */
    public IssueState getCurrentState() {
        return currentState;
    }

}
