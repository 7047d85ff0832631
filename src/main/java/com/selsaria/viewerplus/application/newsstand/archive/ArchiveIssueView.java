/*
 * Shows one purchased issue as a LinearLayout with a cover, label, status tag and a popup menu of
 * read, download, summary and delete actions, which it forwards to the hosting context through
 * IIssueActions. setItem stores the issue and app id, caches the price and loads the cover, then
 * calls refreshItemState. That method sets each menu item's visibility from the catalog's issue
 * state and then updates the tag. In MANAGED, NOT_PURCHASED, FREE and DOWNLOADING states the view
 * removes itself from its parent and skips tag updates from then on. setItem has to run before
 * refreshItemState or any menu action, since both read the stored item and app id.
 */
package com.selsaria.viewerplus.application.newsstand.archive;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActions;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

import java.util.List;

public class ArchiveIssueView extends LinearLayout {

    /**
     * Fetched once when the class loads and shared by every instance.
     */
    private static final VPApplication mApplication = VPApplication.getInstance();
    private TextView label;
    private ImageButton menuButton;
    private ImageView cover;
    private TextView issueTag;
    private PopupMenu popupMenu;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ICatalogItem item;
    private String appId;
    /**
     * Set once the view has removed itself and never reset, so later refreshes on the same
     * instance keep skipping updateTag; only the one-argument constructor assigns it, to the
     * default false.
     */
    private boolean autoDestroyed;
    private View progress;
    /**
     * Taken from the context in init; stays null if that context does not implement IIssueActions.
     */
    IIssueActions mIssueActions;
    /**
     * Cached by setItem and read only by updateTag's NOT_PURCHASED case.
     */
    String price = null;

    /**
     * The same tag colours as ArchiveAdapter: the first for downloaded-style tags, the second for
     * free, purchased and price tags.
     */
    private static final int COLOR_DOWNLOADED = -12995254;
    private static final int COLOR_NOT_DOWNLOADED = -0x10000;

    public ArchiveIssueView(Context context) {
        super(context);
        autoDestroyed = false;
        init(context);
    }

    public ArchiveIssueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ArchiveIssueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this view as root attaches the layout's children to it, so the
        // findViewById calls below search them.
        inflate(context, R.layout.view_purchased_issue, this);
        label = (TextView) findViewById(R.id.view_purchased_issue_label);
        cover = (ImageView) findViewById(R.id.view_purchased_issue_cover);
        menuButton = (ImageButton) findViewById(R.id.view_purchased_issue_button_menu);
        // menuButton is found first because the popup is anchored to it; the button and the cover
        // both open this same menu.
        popupMenu = createOptionsMenu();
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                popupMenu.show();
            }
        });
        cover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                popupMenu.show();
            }
        });

        issueTag = (TextView) findViewById(R.id.view_purchased_issue_tag);
        progress = findViewById(R.id.cover_progress_bar);
        // The cast fails when the view is built with a context that does not implement
        // IIssueActions; the error is only logged.
        try {
            mIssueActions = (IIssueActions) context;
        } catch (ClassCastException e) {
            XRLog.e("Activity must implement IIssueActions interface!!");
        }
    }

    private PopupMenu createOptionsMenu() {
        // Anchored on menuButton so the menu opens next to it; the listener maps each known menu
        // id to one IIssueActions call and returns true, or false for any other id.
        final PopupMenu result = new PopupMenu(getContext(), menuButton);
        result.inflate(R.menu.issue_purchased_menu);
        result.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int key = item.getItemId();
                if (key == R.id.read_action) {
                    XRLog.v("readAction");
                    // The menu button, not the menu item, is passed on as the clicked view.
                    getOnReadClickListener().onClick(menuButton);
                    return true;
                }
                if (key == R.id.download_action) {
                    XRLog.v("downloadAction");
                    getOnDownloadClickListener().onClick(menuButton);
                    return true;
                }
                if (key == R.id.summary_action) {
                    XRLog.v("summaryAction");
                    getOnSummaryClickListener().onClick(menuButton);
                    return true;
                }
                if (key == R.id.delete_action) {
                    XRLog.v("deleteAction");
                    getOnDeleteClickListener().onClick(menuButton);
                    return true;
                }
                return false;
            }
        });
        return result;
    }

    public void setItem(ICatalogItem i, final String appId) {
        this.item = i;
        this.appId = appId;
        // The price is read once here, so a later price change appears only after setItem is
        // called again.
        price = mApplication.getPurchaseManager().getPrice(item);

        // Unlike the RecyclerView adapter, covers here are cached in memory and on disk.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)      // default: disabled
                .cacheOnDisk(true)      // default: disabled
                .considerExifParams(true) // default: disabled
                .bitmapConfig(Bitmap.Config.RGB_565)
                        // default: ARGB_8888; see Bitmap.Config for more config info
                .build();

        imageLoader.displayImage(
                item.getCoverSmallUrl(),
                cover,
                options
        );

        label.setText(item.getLabel());
        // Runs last so the tag and menu reflect the item just stored.
        refreshItemState();

    }

    public ICatalogItem getItem() {
        return item;
    }

    /**
     * Needs setItem first, since it reads appId and item to get the state and the issue's
     * articles.
     */
    public void refreshItemState() {
        IssueState state = mApplication.getCatalogManager().getCatalog().getIssueState(appId, item);

        List<IArticle> articles = mApplication.getIssueManager().getIssue().getArticles(item.getId());
        // True when the issue has at least one article; this alone decides whether the summary
        // entry shows in every branch below.
        boolean hasSummary = (item != null && articles != null && articles.size() > 0);

        // Each branch that does not remove the view walks every menu entry, and entries with ids
        // not handled here always end up visible; a state with no case leaves the menu unchanged.
        switch (state) {
            // READABLE: read is shown, download and delete are hidden.
            case READABLE:
                for(int i = 0; i < popupMenu.getMenu().size(); i++) {
                    MenuItem menuItem = popupMenu.getMenu().getItem(i);
                    int id = menuItem.getItemId();
                    if(id == R.id.read_action) {
                        menuItem.setVisible(true);
                        continue;
                    }

                    if(id == R.id.download_action) {
                        menuItem.setVisible(false);
                        continue;
                    }

                    if(id == R.id.summary_action) {
                        if(hasSummary) {
                            menuItem.setVisible(true);
                        } else {
                            menuItem.setVisible(false);
                        }
                        continue;
                    }

                    if(id == R.id.delete_action) {
                        menuItem.setVisible(false);
                        continue;
                    }

                    menuItem.setVisible(true);
                }
                break;

            // These states remove the view; if it had a ViewGroup parent, autoDestroyed becomes
            // true and the tag update below is skipped.
            case MANAGED:
            case NOT_PURCHASED:
            case FREE:
                autoDestroy();
                break;

            case DOWNLOADING:
                autoDestroy();
                break;

            // DOWNLOADED and NEED_UPDATE: read and delete are shown, download is hidden.
            case DOWNLOADED:
            case NEED_UPDATE:
                for(int i = 0; i < popupMenu.getMenu().size(); i++) {
                    MenuItem menuItem = popupMenu.getMenu().getItem(i);
                    int id = menuItem.getItemId();
                    if(id == R.id.read_action) {
                        menuItem.setVisible(true);
                        continue;
                    }

                    if(id == R.id.download_action) {
                        menuItem.setVisible(false);
                        continue;
                    }

                    if(id == R.id.summary_action) {
                        if(hasSummary) {
                            menuItem.setVisible(true);
                        } else {
                            menuItem.setVisible(false);
                        }
                        continue;
                    }

                    if(id == R.id.delete_action) {
                        menuItem.setVisible(true);
                        continue;
                    }

                    menuItem.setVisible(true);
                }
                break;

            // PURCHASED: download is shown, read and delete are hidden.
            case PURCHASED:
                for(int i = 0; i < popupMenu.getMenu().size(); i++) {
                    MenuItem menuItem = popupMenu.getMenu().getItem(i);
                    int id = menuItem.getItemId();
                    if(id == R.id.read_action) {
                        menuItem.setVisible(false);
                        continue;
                    }

                    if(id == R.id.download_action) {
                        menuItem.setVisible(true);
                        continue;
                    }

                    if(id == R.id.summary_action) {
                        if(hasSummary) {
                            menuItem.setVisible(true);
                        } else {
                            menuItem.setVisible(false);
                        }
                        continue;
                    }

                    if(id == R.id.delete_action) {
                        menuItem.setVisible(false);
                        continue;
                    }

                    menuItem.setVisible(true);
                }
                break;

            // DELETING: read, download and delete are all hidden, leaving at most the summary
            // entry of the known actions.
            case DELETING:
                for(int i = 0; i < popupMenu.getMenu().size(); i++) {
                    MenuItem menuItem = popupMenu.getMenu().getItem(i);
                    int id = menuItem.getItemId();
                    if(id == R.id.read_action) {
                        menuItem.setVisible(false);
                        continue;
                    }

                    if(id == R.id.download_action) {
                        menuItem.setVisible(false);
                        continue;
                    }

                    if(id == R.id.summary_action) {
                        if(hasSummary) {
                            menuItem.setVisible(true);
                        } else {
                            menuItem.setVisible(false);
                        }
                        continue;
                    }

                    if(id == R.id.delete_action) {
                        menuItem.setVisible(false);
                        continue;
                    }

                    menuItem.setVisible(true);
                }
                break;

            // INCOMPLETE uses the same visibility as DOWNLOADED: read and delete are shown,
            // download is hidden.
            case INCOMPLETE:
                for(int i = 0; i < popupMenu.getMenu().size(); i++) {
                    MenuItem menuItem = popupMenu.getMenu().getItem(i);
                    int id = menuItem.getItemId();
                    if(id == R.id.read_action) {
                        menuItem.setVisible(true);
                        continue;
                    }

                    if(id == R.id.download_action) {
                        menuItem.setVisible(false);
                        continue;
                    }

                    if(id == R.id.summary_action) {
                        if(hasSummary) {
                            menuItem.setVisible(true);
                        } else {
                            menuItem.setVisible(false);
                        }
                        continue;
                    }

                    if(id == R.id.delete_action) {
                        menuItem.setVisible(true);
                        continue;
                    }

                    menuItem.setVisible(true);
                }
                break;
        }

        // A FREE issue inside a ViewGroup, for example, is removed above and its tag is never set,
        // while a detached view still gets the free tag.
        if (!autoDestroyed) {
            updateTag(state);
        }
    }


    /**
     * Sets the tag text, the tag colour and the progress bar for one state; it is protected, so
     * subclasses may override it.
     */
    protected void updateTag(IssueState state) {
        switch(state){
            case FREE:
                issueTag.setText(R.string.tag_issue_free);
                issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                progress.setVisibility(View.GONE);
                break;

            case PURCHASED:
                issueTag.setText(R.string.tag_issue_purchased);
                issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                progress.setVisibility(View.GONE);
                break;

            case NEED_UPDATE:
            case DOWNLOADED:
                issueTag.setText(getResources().getString(R.string.tag_issue_downloaded));
                issueTag.setTextColor(COLOR_DOWNLOADED);
                progress.setVisibility(View.GONE);
                break;

            // Downloading shows the progress bar with a free or purchased tag chosen by
            // item.isFree.
            case DOWNLOADING:
                progress.setVisibility(View.VISIBLE);
                if(item.isFree()){
                    issueTag.setText(R.string.tag_issue_free);
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                } else {
                    issueTag.setText(R.string.tag_issue_purchased);
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                }
                break;

            case READABLE:
                progress.setVisibility(View.VISIBLE);
                issueTag.setText(getResources().getString(R.string.tag_issue_downloaded));
                issueTag.setTextColor(COLOR_DOWNLOADED);
                break;

            // Unlike ArchiveAdapter, DELETING here shows the free or purchased tag instead of the
            // downloaded one, with the progress bar visible.
            case DELETING:
                progress.setVisibility(View.VISIBLE);
                if(item.isFree()){
                    issueTag.setText(R.string.tag_issue_free);
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                } else {
                    issueTag.setText(R.string.tag_issue_purchased);
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                }
                break;

            case INCOMPLETE:
                issueTag.setText(getResources().getString(R.string.tag_issue_downloaded));
                issueTag.setTextColor(COLOR_DOWNLOADED);
                progress.setVisibility(View.GONE);
                break;

            case NOT_PURCHASED:
                // A null or empty price falls back to a fixed zero-price text.
                if(price != null && !price.equals("")) {
                    issueTag.setText(price);
                } else {
                    issueTag.setText("0,00 €");
                }
                issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                progress.setVisibility(View.GONE);
                break;
            // States with no case, such as MANAGED, leave the tag and progress bar unchanged.
            default:
                break;

        }
    }

    /**
     * Each getter returns a new listener that reads appId and item at click time, so it acts on
     * whatever setItem stored last.
     */
    protected View.OnClickListener getOnReadClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIssueActions.readIssue(v, appId, item);
            }
        };
    }

    protected View.OnClickListener getOnDownloadClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIssueActions.downloadIssue(v, appId, item);
            }
        };
    }

    protected View.OnClickListener getOnDeleteClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIssueActions.deleteIssue(v, appId, item);
            }
        };
    }

    protected View.OnClickListener getOnSummaryClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIssueActions.showSummary(v, appId, item);
            }
        };
    }

    /**
     * Removes the view only when its parent is a ViewGroup; with no parent nothing changes and
     * autoDestroyed stays false.
     */
    private void autoDestroy() {
        if(getParent() != null && getParent() instanceof ViewGroup) {
            ((ViewGroup)getParent()).removeView(this);
            autoDestroyed = true;
        }
    }
}
