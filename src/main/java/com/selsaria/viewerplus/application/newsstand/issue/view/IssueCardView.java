/*
 * Shows one catalog item as a grid card: it inflates its layout, fills in the names, price and
 * cover, and switches its purchase, download and read buttons and progress widgets to match the
 * item's IssueState. populateLayout fills the card, decides whether the item is an issue, then
 * calls refreshItemState and restoreDownloadProgress. onIssueStateChanged stores the state in
 * mCurrentIssueState and picks coverAsButton, whose click a cover tap replays. Button, menu and
 * cover clicks go to getActions() with the app id that init reads. Download percentages come from
 * the catalog's IssueData and reach the widgets on the UI thread through post.
 */
package com.selsaria.viewerplus.application.newsstand.issue.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.AbstractIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.CatalogNew;
import com.selsaria.viewerplus.core.data.catalog.IssueData;
import com.selsaria.viewerplus.core.data.catalog.KioskCatalogItem;
import com.selsaria.viewerplus.core.data.service.IssueDownloadReferee;

public class IssueCardView extends AbstractIssueView {

  /**
   * String resource ids for readButton: the read text in DELETING, DOWNLOADED and NEED_UPDATE, the
   * can-read text in INCOMPLETE and READABLE, and the downloading text in DOWNLOADING.
   */
  public static final int BUTTON_READ_RES = R.string.read_button;
  public static final int BUTTON_CAN_READ_RES = R.string.can_read_button;
  public static final int BUTTON_DOWNLOADING_RES = R.string.downloading_button;

  protected TextView magazineName;
  protected TextView publisherName;
  protected TextView label;
  protected Button purchaseButton;
  protected Button readButton;
  protected Button downloadButton;
  protected ImageButton issueOptionsButton;
  protected ImageView cover;
  /**
   * Button whose click a cover tap replays, set only when itemIsIssue; DELETING and DOWNLOADING
   * leave it unchanged and disable the cover instead.
   */
  protected Button coverAsButton;
  protected TextView progressText;
  protected ProgressBar progressBar;
  /**
   * Last state given to onIssueStateChanged, null before the first call; the subclass menu reads
   * it to shape its entries.
   */
  protected IssueState mCurrentIssueState;
  /**
   * True only for a KioskCatalogItem whose type matches the ISSUE value; recomputed on each
   * populateLayout.
   */
  protected Boolean itemIsIssue = false;

  // the current app id
  String appId;

  // image loader and options
  protected ImageLoader imageLoader = ImageLoader.getInstance();
  protected DisplayImageOptions options;

  public IssueCardView(Context context, AttributeSet attrs, int defaultStyle) {
    super(context, attrs, defaultStyle);

    // Each constructor builds the same options: covers are cached on disk and decoded as RGB_565,
    // two bytes per pixel with no alpha.
    options = new DisplayImageOptions.Builder()
      .cacheOnDisk(true)
      .bitmapConfig(Bitmap.Config.RGB_565)
      .build();
  }

  public IssueCardView(Context context, AttributeSet attrs) {
    super(context, attrs);

    options = new DisplayImageOptions.Builder()
      .cacheOnDisk(true)
      .bitmapConfig(Bitmap.Config.RGB_565)
      .build();
  }

  public IssueCardView(Context context) {
    super(context);

    options = new DisplayImageOptions.Builder()
      .cacheOnDisk(true)
      .bitmapConfig(Bitmap.Config.RGB_565)
      .build();
  }

  @Override
  protected void inflate() {
    // The layout is attached to this view before init runs, because init's findViewById calls need
    // the inflated children.
    inflate(mContext, R.layout.view_issues_grid_item, this);
    init();
  }

  /**
   * Initialize members after loading the layout.
   */
  protected void init() {

    magazineName = (TextView) findViewById(R.id.magazine_name);
    publisherName = (TextView) findViewById(R.id.publisher_name);
    label = (TextView) findViewById(R.id.label);

    // read, download and purchase buttons
    purchaseButton = (Button) findViewById(R.id.purchase_button);
    readButton = (Button) findViewById(R.id.read_button);
    downloadButton = (Button) findViewById(R.id.download_button);

    issueOptionsButton = (ImageButton) findViewById(R.id.issue_options_menu);

    // cover
    cover = (ImageView) findViewById(R.id.cover);

    // Each listener only forwards to a protected onClick method, so a subclass changes a click by
    // overriding that method.
    purchaseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickPurchaseButton(view);
      }
    });

    readButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickReadButton(view);
      }
    });

    downloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickDowloadButton(view);
      }
    });

    issueOptionsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickOptionsButton(view);
      }
    });

    cover.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickCover(view);
      }
    });

    // progress stuff
    progressText = (TextView) findViewById(R.id.cover_progress_text);
    progressBar = (ProgressBar) findViewById(R.id.cover_progress_bar);
    // Read once here and passed to every getActions() call, so clicks depend on init having run.
    appId = VPApplication.getInstance().getVPConfiguration().getAppId();
  }

  @Override
  protected void onIssueStateChanged(IssueState state) {
    mCurrentIssueState = state;

    XRLog.d("onIssueStateChanged " + state);

    // Each case sets every button's visibility; the switch has no default, so any state not listed
    // leaves the widgets as they were.
    switch (state) {
      case DELETING:
        purchaseButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        readButton.setVisibility(View.VISIBLE);
        readButton.setEnabled(false);
        readButton.setText(BUTTON_READ_RES);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        // With the cover disabled, a tap cannot reach coverAsButton while the issue is being
        // deleted.
        if (itemIsIssue) {
          cover.setEnabled(false);
        }
        // Deleting has no byte count, so the bar spins and its text is cleared.
        setProgressIndeterminate();
        break;
      case FREE:
        purchaseButton.setVisibility(View.GONE);
        readButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        if (itemIsIssue) {
          cover.setEnabled(true);
          coverAsButton = downloadButton;
        }
        break;
      case PURCHASED:
        purchaseButton.setVisibility(View.GONE);
        readButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        if (itemIsIssue) {
          cover.setEnabled(true);
          coverAsButton = downloadButton;
        }
        break;
      case DOWNLOADING:
        purchaseButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        readButton.setVisibility(View.VISIBLE);
        readButton.setEnabled(false);
        // The read button stays visible but disabled, showing the downloading text in place of the
        // download button.
        readButton.setText(BUTTON_DOWNLOADING_RES);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        if (itemIsIssue) {
          cover.setEnabled(false);
        }
        // Shows the stored percentage at once rather than waiting for the next setProgress call.
        restoreDownloadProgress();
        break;
      case INCOMPLETE:
        purchaseButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        readButton.setVisibility(View.VISIBLE);
        readButton.setEnabled(true);
        // A partly downloaded issue can already be read, so the button is enabled and the progress
        // bar stays visible.
        readButton.setText(BUTTON_CAN_READ_RES);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        if (itemIsIssue) {
          cover.setEnabled(true);
          coverAsButton = readButton;
        }
        restoreDownloadProgress();
        break;
      case DOWNLOADED:
      // DOWNLOADED and NEED_UPDATE share one layout: read enabled and progress hidden.
      case NEED_UPDATE:
        purchaseButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        readButton.setVisibility(View.VISIBLE);
        readButton.setEnabled(true);
        readButton.setText(BUTTON_READ_RES);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        if (itemIsIssue) {
          cover.setEnabled(true);
          coverAsButton = readButton;
        }
        break;
      case NOT_PURCHASED:
      // MANAGED shows the purchase button, exactly as NOT_PURCHASED does.
      case MANAGED:
        readButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        purchaseButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        if (itemIsIssue) {
          cover.setEnabled(true);
          coverAsButton = purchaseButton;
        }
        break;
      case READABLE:
        purchaseButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        readButton.setVisibility(View.VISIBLE);
        readButton.setEnabled(true);
        readButton.setText(BUTTON_CAN_READ_RES);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        if (itemIsIssue) {
          cover.setEnabled(true);
          coverAsButton = readButton;
        }
        restoreDownloadProgress();
        break;
    }
    // Only non-issue cards show the options button; issue cards hide it in every state.
    if (itemIsIssue) {
      issueOptionsButton.setVisibility(View.GONE);
    } else {
      issueOptionsButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void populateLayout() {
    // With no item, the card keeps whatever it showed before.
    if (getItem() == null) {
      return;
    }
    // Reset on each call so a value from an earlier item never carries over.
    itemIsIssue = false;
    if (getItem() instanceof KioskCatalogItem && (((KioskCatalogItem)getItem()).getItemType().equals(CatalogNew.ItemType.ISSUE.getValue()))){
      itemIsIssue = true;
    }
    XRLog.d("Item is issue : " + itemIsIssue);
    magazineName.setText(getItem().getMagazineName());
    label.setText(getItem().getLabel());
    publisherName.setText(getItem().getPublisherName());

    String purchaseText = mContext.getResources().getString(R.string.purchase_button);
    // The price follows the button text after two spaces; for text T and price P the button reads
    // "T  P".
    if (getPrice() != null) {
      purchaseButton.setText(purchaseText + "  " + getPrice());
    } else {
      purchaseButton.setText(purchaseText);
    }

    // The placeholder is set first so an earlier cover never shows while the loader fetches the
    // small cover, which then replaces it.
    cover.setImageResource(R.drawable.issue_placeholder);
    imageLoader.displayImage(getItem().getCoverSmallUrl(), cover, options);

    // State goes first so the progress widgets are shown or hidden before their values are
    // restored.
    refreshItemState();
    restoreDownloadProgress();
  }

  public void restoreDownloadProgress() {
    // Download data is looked up in the catalog by item id; no entry means no byte counts, so the
    // bar spins instead.
    IssueData data = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueData(getItem().getId());
    if (data != null) {
      // A totalLength of 0 skips the update, which avoids dividing by zero and leaves the bar
      // unchanged.
      if (data.totalLength != 0L) {
        XRLog.v("Restoring download progress...");
        XRLog.v("downloaded bytes:" + data.downloadedBytes + " of " + data.totalLength);
        XRLog.v("pages downloaded bytes:" + data.pagesDownloadedBytes + " of " + data.pagesLength);
        // Issue bytes and page bytes are summed and scaled to a whole percent, truncated: 3000
        // plus 1000 of 8000 gives 400000 / 8000 = 50, and 7999 of 8000 gives 99.
        int progress = (int) (100 * (data.downloadedBytes + data.pagesDownloadedBytes) / data.totalLength);
        XRLog.v("percentage:" + progress);
        setProgress(progress);
      }
    } else {
      setProgressIndeterminate();
    }
  }

  public void setProgressIndeterminate() {
    progressBar.setIndeterminate(true);
    // Clears the text so an earlier percentage doesn't stay next to a spinning bar.
    progressText.setText("");
  }

  @Override
  public void setProgress(final int progress) {
    // Posting runs the update on the view's UI thread, so download callbacks from other threads
    // may call this.
    post(new Runnable() {
      @Override
      public void run() {
        // A download still waiting in the referee's queue shows a spinning bar, and its percent
        // text is still written.
        boolean isInQueue = IssueDownloadReferee.getInstance().isInQueue(getItem().getId());

        progressBar.setIndeterminate(isInQueue);
        if (!isInQueue) {
          progressBar.setProgress(progress);
        }
        progressText.setText(progress + "%");
      }
    });
  }

  @Override
  public void lockButtons() {
    // Only clickability changes, not enabled state or visibility; onClickCover checks isClickable,
    // so locked buttons also stop cover taps.
    readButton.setClickable(false);
    purchaseButton.setClickable(false);
    downloadButton.setClickable(false);
  }

  @Override
  public void unlockButtons() {
    readButton.setClickable(true);
    purchaseButton.setClickable(true);
    downloadButton.setClickable(true);
  }

  protected void showMonohead() {
    getActions().showMonohead(this, appId, getItem(), null);
  }

  protected PopupMenu onCreateIssueOptionsMenu(View anchor) {
    // The popup is anchored to issueOptionsButton.
    PopupMenu popupMenu = new PopupMenu(getContext(), issueOptionsButton);
    popupMenu.inflate(R.menu.issue_kiosk_options_menu);
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Only the all-issues entry is handled; any other entry returns false, so the click is not
        // consumed.
        if (item.getItemId() == R.id.all_issues_option) {
          showMonohead();
          return true;
        }
        return false;
      }
    });
    return popupMenu;
  }

  protected void onClickOptionsButton(View view) {
    onCreateIssueOptionsMenu(view).show();
  }

  protected void onClickReadButton(View view) {
    getActions().readIssue(this, appId, getItem());
  }

  protected void onClickDowloadButton(View view) {
    getActions().downloadIssue(this, appId, getItem());
  }

  protected void onClickPurchaseButton(View view) {
    getActions().purchaseIssue(this, appId, getItem());
  }

  protected void onClickCover(View view) {
    // Issue cards replay the button picked by the current state, and only if it is clickable;
    // other items open showMonohead instead.
    if (itemIsIssue) {
      if (coverAsButton.isClickable()) {
        coverAsButton.performClick();
      }
    } else {
      showMonohead();
    }
  }
}
