/*
 * Renders one newsstand issue as a large card with its cover, texts, price and a set of action
 * buttons whose visibility and enabled state follow the issue's current state. inflate loads the
 * layout and, outside the layout editor, runs init, which reads configuration flags, finds the
 * child views and wires each click to the matching call on getActions(). populateLayout fills
 * texts and cover for the current item, then calls refreshItemState and restoreDownloadProgress.
 * onIssueStateChanged picks a button set per IssueState and then applies configuration-wide
 * overrides. Download progress is taken from the catalog's IssueData and applied to the bar on the
 * UI thread.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.IssueData;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.service.IssueDownloadReferee;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazineEdition;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.graphic.ImageViewFullySizable;

import java.util.List;

public class MainIssueView extends AbstractIssueView {

	/**
	 * Label resources used by onIssueStateChanged: READ is shown for DOWNLOADED, NEED_UPDATE and
	 * DELETING, CAN_READ for INCOMPLETE and READABLE, and the interrupt button reads CANCEL while
	 * DOWNLOADING, RESUME when INCOMPLETE and INTERRUPT when READABLE.
	 */
	private static final int BUTTON_READ_RES = R.string.read_button;
	private static final int BUTTON_CAN_READ_RES = R.string.can_read_button;
	private static final int BUTTON_DOWNLOADING_RES = R.string.downloading_button;
	private static final int BUTTON_CANCEL_RES = R.string.cancel_button;
	private static final int BUTTON_INTERRUPT_RES = R.string.interrupt_button;
	private static final int BUTTON_RESUME_RES = R.string.resume_button;

	/**
	 * Static fields are resolved once, when the class is initialized, and are shared by every
	 * instance, so the application instance must already exist before this class is first used.
	 */
	private static final VPApplication mApplication = VPApplication.getInstance();
	private static final ICatalogManager mCatalogManager = VPApplication.getInstance().getCatalogManager();

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	protected ImageViewFullySizable cover;
	protected ImageButton summaryButton, previewButton, deleteButton;
	protected Button purchaseButton, subscribeButton, downloadButton, readButton, interruptButton;
	protected TextView label, teaser, magazineName, needUpdate;
	protected TextView editionName;
	protected IFileManager fileManager;
	private View overlay;
	private ProgressBar progressBar;
	private TextView progressText;

	/**
	 * Read once in init; onIssueStateChanged uses these cached values, while populateLayout
	 * re-reads the summary flag from the configuration each time.
	 */
	private boolean mPurchasingEnabled, mSubscriptionEnabled;
	private boolean mSummaryEnabled;
	private boolean mPreviewAlwaysEnabled;
        
	/**
	 * Set per item by populateLayout and read by onIssueStateChanged to hide the subscribe button
	 * when categorized subscriptions are on but the item's magazine has none.
	 */
	private boolean categorizedSubscriptionsEnabled = false;
	private boolean itemMagazineHasSubs = false;

	public MainIssueView(Context context) {
		super(context);
	}

	public MainIssueView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainIssueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void inflate() {
		inflate(mContext, R.layout.view_newsstand_issue_big, this);

		// In the layout editor only the layout is inflated; init is skipped because it reads the
		// application configuration and catalog-backed state.
		if (isInEditMode())
			return;

		init();
	}

	protected void init() {
		mPurchasingEnabled = mApplication.getVPConfiguration().isPurchasingEnabled();
		mSubscriptionEnabled = mApplication.getVPConfiguration().isSubscriptionEnabled();
		mSummaryEnabled = mApplication.getVPConfiguration().isSummaryEnabled();
		mPreviewAlwaysEnabled = mApplication.getVPConfiguration().isPreviewAlwaysEnabled();

		cover = (ImageViewFullySizable) findViewById(R.id.cover);
		summaryButton = (ImageButton) findViewById(R.id.summary_button);
		previewButton = (ImageButton) findViewById(R.id.preview_button);
		purchaseButton = (Button) findViewById(R.id.purchase_button);
		subscribeButton = (Button) findViewById(R.id.subscribe_button);
		downloadButton = (Button) findViewById(R.id.download_button);
		readButton = (Button) findViewById(R.id.read_button);
		deleteButton = (ImageButton) findViewById(R.id.delete_button);
		interruptButton = (Button) findViewById(R.id.interrupt_button);

		label = (TextView) findViewById(R.id.label);
		teaser = (TextView) findViewById(R.id.teaser);
		magazineName = (TextView) findViewById(R.id.magazine_name);
		needUpdate = (TextView) findViewById(R.id.need_update_icon);
		editionName = (TextView) findViewById(R.id.edition_name);

		// Subscribe starts hidden; only the NOT_PURCHASED and MANAGED branches of
		// onIssueStateChanged can show it again.
		subscribeButton.setVisibility(View.GONE);

		cover.setOnClickListener(getOnCoverClickListener());
		previewButton.setOnClickListener(getOnPreviewClickListener());
		purchaseButton.setOnClickListener(getOnPurchaseClickListener());
		subscribeButton.setOnClickListener(getOnSubscribeClickListener());
		downloadButton.setOnClickListener(getOnDownloadClickListener());
		readButton.setOnClickListener(getOnReadClickListener());
		deleteButton.setOnClickListener(getOnDeleteClickListener());
		interruptButton.setOnClickListener(getOnInterruptClickListener());
		summaryButton.setOnClickListener(getOnSummaryClickListener());

		progressBar = (ProgressBar) findViewById(R.id.cover_progress_bar);
		overlay = findViewById(R.id.cover_downloading_overlay);
		progressText = (TextView) findViewById(R.id.cover_progress_text);
		progressText.setText("");

		setVisibility(View.INVISIBLE);
	}

	protected View.OnClickListener getOnCoverClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A cover tap acts only for NOT_PURCHASED, where it behaves like the purchase
				// button; in all other states it does nothing.
				if (getCurrentState() == IssueState.NOT_PURCHASED) {
					getActions().purchaseIssue(MainIssueView.this, appId, getItem());
				}

			}
		};
	}

	protected View.OnClickListener getOnReadClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				getActions().readIssue(MainIssueView.this, appId, getItem());

			}
		};
	}

	protected View.OnClickListener getOnSubscribeClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				getActions().subscribe(MainIssueView.this, appId, getItem());

			}
		};
	}

	protected View.OnClickListener getOnDownloadClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				getActions().downloadIssue(MainIssueView.this, appId, getItem());

			}
		};
	}

	protected View.OnClickListener getOnDeleteClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				getActions().deleteIssue(MainIssueView.this, appId, getItem());

			}
		};
	}

	protected View.OnClickListener getOnInterruptClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// One button serves two roles: in INCOMPLETE it resumes the download, in any other
				// state it interrupts it. Unlike the other listeners, it passes the clicked view
				// instead of this card.
				if (getCurrentState().equals(IssueState.INCOMPLETE)) {
					getActions().resumeDownload(v, appId, getItem());
				} else {
					getActions().interruptDownload(v, appId, getItem());
				}

			}
		};
	}

	protected View.OnClickListener getOnSummaryClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				getActions().showSummary(MainIssueView.this, appId, getItem());

			}
		};
	}

	protected View.OnClickListener getOnPreviewClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				getActions().previewIssue(MainIssueView.this, appId, getItem());

			}
		};
	}

	protected View.OnClickListener getOnPurchaseClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				getActions().purchaseIssue(MainIssueView.this, appId, getItem());

			}
		};
	}

	@Override
	protected void populateLayout() {
            // These flags are reset for each item, so a reused view does not keep the values of
            // the item it showed before.
            categorizedSubscriptionsEnabled = false;
            itemMagazineHasSubs = false;
            // The subscription lookup happens only with categorized subscriptions enabled; a null
            // or empty list leaves itemMagazineHasSubs false.
            if(VPApplication.getInstance().getVPConfiguration().isCategorizedSubscriptionsEnabled()){
                categorizedSubscriptionsEnabled = true;
                List<ISubscription> magazineSubscriptions = VPApplication.getInstance().getCatalogManager().getCatalog().getMagazineSubscriptions(getItem().getMagazineId());
                if(magazineSubscriptions != null && magazineSubscriptions.size() > 0){
                    itemMagazineHasSubs = true;
                }
            }
            
		magazineName.setText(getItem().getMagazineName());
		label.setText(getItem().getLabel());
		teaser.setText(getItem().getTeaser());

		String purchaseLabel = mContext.getResources().getString(R.string.purchase_button);

		// With a price and a state other than MANAGED, the price is appended after two spaces,
		// e.g. a price of "2.99" gives the purchase label followed by "  2.99". MANAGED or a null
		// price shows the bare label.
		if (getPrice() != null) {
			if (getCurrentState() == IssueState.MANAGED) {
				purchaseButton.setText(purchaseLabel);
			} else {
				purchaseButton.setText(purchaseLabel + "  " + getPrice());
			}
		} else {
			purchaseButton.setText(purchaseLabel);
		}

		// When summaries are disabled the button's visibility is left as the layout defines it.
		if (mApplication.getVPConfiguration().isSummaryEnabled()) {
			if (getItem().hasSummary()) {
				summaryButton.setVisibility(View.VISIBLE);
			} else {
				summaryButton.setVisibility(View.GONE);
			}
		}

		// The placeholder is set first so that a reused view does not keep showing the previous
		// item's cover while the new one loads. The options cache the image on disk and decode it
		// as RGB_565, two bytes per pixel and no alpha.
		cover.setImageResource(R.drawable.issue_placeholder);
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader.displayImage(getItem().getCoverUrl(), cover, options);
		refreshItemState();
		// restoreDownloadProgress reads getCurrentState, so it runs after refreshItemState.
		restoreDownloadProgress();

	}

	/**
	 * Sets the progress bar from the stored IssueData. DOWNLOADING is always indeterminate;
	 * otherwise the percent counts issue and page bytes together against totalLength, e.g. 300 +
	 * 200 downloaded of 2000 gives 500 * 100 / 2000 = 25. A missing IssueData or a totalLength of
	 * 0 falls back to indeterminate, which also avoids dividing by zero.
	 */
	public void restoreDownloadProgress() {
		IssueData issueData = mCatalogManager.getCatalog().getIssueData(getItem().getId());
		if (getCurrentState().equals(IssueState.DOWNLOADING)) {
			setProgressIndeterminate();
		} else if (issueData != null) {
			if (issueData.totalLength != 0) {
				XRLog.v("Restoring download progress...");
				XRLog.v("downloaded bytes:" + issueData.downloadedBytes + " of " + issueData.totalLength);
				XRLog.v("pages downloaded bytes:" + issueData.pagesDownloadedBytes + " of " + issueData.pagesLength);
				// The 100L keeps the multiplication in long arithmetic, and the cast truncates, so
				// 24.9% shows as 24.
				int percent = (int) ((issueData.downloadedBytes + issueData.pagesDownloadedBytes) * 100L / issueData.totalLength);
				XRLog.v("percentage:" + percent);
				setProgress(percent);
			} else {
				setProgressIndeterminate();
			}
		} else {
			setProgressIndeterminate();
		}
	}

	@Override
	protected void onIssueStateChanged(IssueState state) {
		// Each branch sets the visibility of every action view it handles, so switching states
		// does not leave buttons from the previous state on screen. The checks after the switch
		// then override individual buttons for all states.
		switch (state) {
		case NOT_PURCHASED:
			readButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			// Preview is offered when the issue has one or when configuration forces it; the same
			// rule is used for PURCHASED, NEED_UPDATE and FREE.
			if (hasPreview() || mPreviewAlwaysEnabled) {
				previewButton.setVisibility(View.VISIBLE);
			} else {
				previewButton.setVisibility(View.GONE);
			}
			purchaseButton.setVisibility(View.VISIBLE);
			subscribeButton.setVisibility(View.VISIBLE);
			overlay.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			interruptButton.setVisibility(View.GONE);
			break;
		case PURCHASED:
			purchaseButton.setVisibility(View.GONE);
			subscribeButton.setVisibility(View.GONE);
			readButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			if (hasPreview() || mPreviewAlwaysEnabled) {
				previewButton.setVisibility(View.VISIBLE);
			} else {
				previewButton.setVisibility(View.GONE);
			}
			downloadButton.setVisibility(View.VISIBLE);
			overlay.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			interruptButton.setVisibility(View.GONE);
			break;
		case DOWNLOADING:
			purchaseButton.setVisibility(View.GONE);
			subscribeButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			previewButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
			// While downloading, delete and read stay visible but disabled, and read shows the
			// downloading label.
			deleteButton.setEnabled(false);
			readButton.setVisibility(View.VISIBLE);
			readButton.setEnabled(false);
			readButton.setText(BUTTON_DOWNLOADING_RES);
			overlay.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			interruptButton.setVisibility(View.VISIBLE);
			interruptButton.setText(BUTTON_CANCEL_RES);
			// Redraws the bar from stored progress whenever the card enters a download-related
			// state, so a reused view does not keep an old value.
			restoreDownloadProgress();
			break;
		case INCOMPLETE:
			purchaseButton.setVisibility(View.GONE);
			subscribeButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			previewButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
			// INCOMPLETE allows both reading what is there and deleting, unlike READABLE below,
			// where delete stays disabled.
			deleteButton.setEnabled(true);
			readButton.setVisibility(View.VISIBLE);
			readButton.setEnabled(true);
			readButton.setText(BUTTON_CAN_READ_RES);
			overlay.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			interruptButton.setVisibility(View.VISIBLE);
			interruptButton.setText(BUTTON_RESUME_RES);
			restoreDownloadProgress();
			break;
		case READABLE:
			purchaseButton.setVisibility(View.GONE);
			subscribeButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			previewButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setEnabled(false);
			readButton.setVisibility(View.VISIBLE);
			readButton.setEnabled(true);
			readButton.setText(BUTTON_CAN_READ_RES);
			overlay.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			interruptButton.setVisibility(View.VISIBLE);
			interruptButton.setText(BUTTON_INTERRUPT_RES);
			restoreDownloadProgress();
			break;
		case DOWNLOADED:
			purchaseButton.setVisibility(View.GONE);
			subscribeButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			previewButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setEnabled(true);
			readButton.setVisibility(View.VISIBLE);
			readButton.setEnabled(true);
			readButton.setText(BUTTON_READ_RES);
			overlay.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			interruptButton.setVisibility(View.GONE);
			break;
		case NEED_UPDATE:
			purchaseButton.setVisibility(View.GONE);
			subscribeButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			if (hasPreview() || mPreviewAlwaysEnabled) {
				previewButton.setVisibility(View.VISIBLE);
			} else {
				previewButton.setVisibility(View.GONE);
			}
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setEnabled(true);
			readButton.setVisibility(View.VISIBLE);
			readButton.setEnabled(true);
			readButton.setText(BUTTON_READ_RES);
			overlay.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			interruptButton.setVisibility(View.GONE);
			// The update marker is shown only when update feedback is configured; within this
			// method, only the DELETING branch hides it again.
			if (!mApplication.getVPConfiguration().isFeedbackUpdateIssueEnabled()) {
				break;
			}
			needUpdate.setVisibility(View.VISIBLE);
			break;
		case DELETING:
			purchaseButton.setVisibility(View.GONE);
			subscribeButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			previewButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setEnabled(false);
			readButton.setVisibility(View.VISIBLE);
			readButton.setEnabled(false);
			readButton.setText(BUTTON_READ_RES);
			overlay.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			interruptButton.setVisibility(View.GONE);
			if (mApplication.getVPConfiguration().isFeedbackUpdateIssueEnabled()) {
				needUpdate.setVisibility(View.GONE);
			}
			// Deleting shows the overlay with an indeterminate bar and no interrupt button, since
			// there is no percentage to report.
			setProgressIndeterminate();
			break;
		case MANAGED:
			Resources resources = getResources();
			readButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			// MANAGED takes its button visibility from boolean resources instead of the runtime
			// configuration, and preview here also requires hasPreview, ignoring
			// mPreviewAlwaysEnabled.
			if (hasPreview() && resources.getBoolean(R.bool.state_managed_preview_button_visible)) {
				previewButton.setVisibility(View.VISIBLE);
			} else {
				previewButton.setVisibility(View.GONE);
			}
			if (resources.getBoolean(R.bool.state_managed_purchase_button_visible)) {
				purchaseButton.setVisibility(View.VISIBLE);
			} else {
				purchaseButton.setVisibility(View.GONE);
			}
			if (resources.getBoolean(R.bool.state_managed_subscribe_button_visible)) {
				subscribeButton.setVisibility(View.VISIBLE);
			} else {
				subscribeButton.setVisibility(View.GONE);

			}
			overlay.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			interruptButton.setVisibility(View.GONE);
			break;
		case FREE:
			purchaseButton.setVisibility(View.GONE);
			subscribeButton.setVisibility(View.GONE);
			readButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			if (hasPreview() || mPreviewAlwaysEnabled) {
				previewButton.setVisibility(View.VISIBLE);
			} else {
				previewButton.setVisibility(View.GONE);
			}
			downloadButton.setVisibility(View.VISIBLE);
			overlay.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			interruptButton.setVisibility(View.GONE);
			break;
		default:
			break;

		}

		// Overrides applied after any branch: subscribe is hidden if either purchasing or
		// subscriptions are disabled, or if categorized subscriptions are on and the item's
		// magazine has none.
		if (!mPurchasingEnabled || !mSubscriptionEnabled) {
			subscribeButton.setVisibility(View.GONE);
		}
                if(categorizedSubscriptionsEnabled && !itemMagazineHasSubs){
                    subscribeButton.setVisibility(View.GONE);
                }

		if (mSummaryEnabled) {
			if (getItem().hasSummary()) {
				summaryButton.setVisibility(View.VISIBLE);
			} else {
				summaryButton.setVisibility(View.GONE);
			}
		}

		// editionName is null-checked because findViewById returns null when the inflated layout
		// has no edition_name view. An unknown edition id hides the label.
		String magazineEditionId = getItem().getMagazineEditionId();
		IMagazineEdition magazineEdition = VPApplication.getInstance().getCatalogManager().getCatalog().getMagazineEdition(magazineEditionId);
		if (magazineEdition != null) {
			if (editionName != null) {
				editionName.setText(magazineEdition.getName());
				editionName.setVisibility(View.VISIBLE);
			}
		} else {
			if (editionName != null) {
				editionName.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Makes every action view ignore taps except interruptButton, which is not in this list and
	 * stays clickable while the others are locked.
	 */
	@Override
	public void lockButtons() {
		cover.setClickable(false);
		summaryButton.setClickable(false);
		previewButton.setClickable(false);
		purchaseButton.setClickable(false);
		subscribeButton.setClickable(false);
		downloadButton.setClickable(false);
		readButton.setClickable(false);
		deleteButton.setClickable(false);
	}

	@Override
	public void unlockButtons() {
		cover.setClickable(true);
		summaryButton.setClickable(true);
		previewButton.setClickable(true);
		purchaseButton.setClickable(true);
		subscribeButton.setClickable(true);
		downloadButton.setClickable(true);
		readButton.setClickable(true);
		deleteButton.setClickable(true);
	}

	/**
	 * Clears the text so no stale percentage stays next to the spinning bar.
	 */
	public void setProgressIndeterminate() {
		progressBar.setIndeterminate(true);
		progressText.setText("");
	}

	@Override
	public void setProgress(int percent) {
		// Copied to a final local so the anonymous Runnable can capture it.
		final int progress = percent;
		// post queues the update on the view's UI thread, so callers on other threads can report
		// progress. While IssueDownloadReferee still has the issue queued, the bar stays
		// indeterminate and keeps its old value, but the text is still set to the new percent.
		post(new Runnable() {
			@Override
			public void run() {
                boolean inQueue = IssueDownloadReferee.getInstance().isInQueue(getItem().getId());
                progressBar.setIndeterminate(inQueue);
                if (!inQueue) {
                    progressBar.setProgress(progress);
                }

                progressText.setText(progress + "%");
			}
		});
	}

}
