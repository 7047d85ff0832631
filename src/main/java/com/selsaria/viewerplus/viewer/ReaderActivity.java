/*
 * Builds the reader screen in code and drives a Reader pager with the pages of an issue fetched
 * through the issue manager. onCreate reads the intent, builds the views and registers the status
 * receivers; loadIssue fetches the issue when needed, onIssueReady picks the pages and the start
 * index, and showPages and applyLayout put a new ReaderAdapter in the pager for the current
 * orientation. Each spread change goes through onSpreadSelected, which sets mCurrentPages, the
 * pages the menu tools act on. Drawing, overlays and audio are stopped as pages change or the
 * screen is left, and navigation broadcasts are heard only while resumed.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.multi_index.VPIndexActivityNew;
import com.selsaria.viewerplus.application.viewer.notes.NoteFlowActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleFragmentActivity;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.receivers.BindedPageStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.BookmarkPageStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.ExtraPageLinkReceiver;
import com.selsaria.viewerplus.core.data.receivers.ExtraPagesDownloadStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.receivers.GotoPageSetReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssuePageDownloadedReceiver;
import com.selsaria.viewerplus.core.data.receivers.NoteHyperlinkPageStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.NoteTextPageStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.PunctualNoteEditRequestReceiver;
import com.selsaria.viewerplus.core.data.receivers.StartLinkPageReceiver;
import com.selsaria.viewerplus.core.data.receivers.VPBroadcastReceiver;
import com.selsaria.viewerplus.core.data.service.IssueExtrasDownloadService;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageSet;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2.EventState;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2.ViewerTool;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.ads.ViewerFooterExpandableBannerView;
import com.selsaria.viewerplus.ui.extras.audio.VPAudioPlayerWidget;
import com.selsaria.viewerplus.ui.index.IndexView;
import com.selsaria.viewerplus.ui.mosaic.MosaicView;
import com.selsaria.viewerplus.ui.search.ReaderSearchActivity;
import com.selsaria.viewerplus.ui.slider.SliderView;
import com.selsaria.viewerplus.viewer.marker.VPMarkerToolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The issue reader. Modes by intent: standard (issueId, 0-based pagePosition; "preview" shows only
 * the preview pages) or a list of pages (pageIds/issueIds, from the binder, notes and highlights,
 * with readerPageAlignment). The tool flags of the intent choose the tools of its menu.
 */
public class ReaderActivity extends VPLifeCycleFragmentActivity implements VPTrackerSectionInterface {

    /**
     * Intent keys; pageIds and issueIds are parallel Long arrays read as Serializable, the page at
     * each index belonging to the issue at the same index.
     */
    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PAGE_POSITION = "pagePosition";
    public static final String EXTRA_PAGE_IDS = "pageIds";
    public static final String EXTRA_ISSUE_IDS = "issueIds";
    public static final String EXTRA_PAGE_ALIGNMENT = "readerPageAlignment";
    public static final String EXTRA_PREVIEW = "preview";
    public static final String EXTRA_BACK_BUTTON = "backButtonEnabled";

    /**
     * Request codes told apart in onActivityResult; both screens answer with a 0-based page
     * position.
     */
    protected static final int SEARCH_REQUEST_CODE = 110;
    protected static final int INDEX_REQUEST_CODE = 120;
    /**
     * Holds an index in the page list rather than a spread, so it maps back through
     * getSpreadForIndex whatever the orientation on return.
     */
    private static final String STATE_PAGE_INDEX = "readerPageIndex";

    // Menu tools: item id = index + 1, with the intent flag that enables each
    private static final int TOOL_BOOKMARK = 1, TOOL_BINDER = 2, TOOL_SHARE = 3, TOOL_SEARCH = 4, TOOL_INDEX = 5,
            TOOL_MOSAIC = 6, TOOL_SLIDER = 7, TOOL_RICHTEXT = 8, TOOL_NOTES = 9, TOOL_HYPERLINK = 10,
            TOOL_MARKER = 11, TOOL_PEN = 12, TOOL_EXTRAS = 13, TOOL_LINK_BACK = 14;
    /**
     * Indexed by tool id - 1; TOOL_NOTES and TOOL_HYPERLINK share notesEnabled, and TOOL_LINK_BACK
     * has no entry because onCreateOptionsMenu adds it only while a link origin is set.
     */
    private static final String[] TOOL_FLAGS = {"bookmarkEnabled", "binderEnabled", "shareEnabled", "searchEnabled",
            "indexEnabled", "mosaicEnabled", "sliderEnabled", "richTextEnabled", "notesEnabled", "notesEnabled",
            "markerEnabled", "penEnabled", "enableExtras"};
    /**
     * Same order and length as TOOL_FLAGS and TOOL_ICONS, so one loop index picks flag, title and
     * icon together.
     */
    private static final int[] TOOL_TITLES = {R.string.reader_tool_bookmark, R.string.reader_tool_binder,
            R.string.reader_tool_share, R.string.reader_tool_search, R.string.reader_tool_index, R.string.reader_tool_mosaic,
            R.string.reader_tool_slider, R.string.reader_tool_richtext, R.string.reader_tool_notes,
            R.string.reader_tool_hyperlink, R.string.reader_tool_marker, R.string.reader_tool_pen, R.string.reader_tool_extras};
    /**
     * The bookmark icon is swapped for the filled star when the page shown is bookmarked.
     */
    private static final int[] TOOL_ICONS = {android.R.drawable.btn_star_big_off, android.R.drawable.ic_menu_add,
            android.R.drawable.ic_menu_share, android.R.drawable.ic_menu_search, android.R.drawable.ic_menu_agenda,
            android.R.drawable.ic_menu_gallery, android.R.drawable.ic_menu_view, android.R.drawable.ic_menu_info_details,
            android.R.drawable.ic_menu_edit, android.R.drawable.ic_menu_send, android.R.drawable.ic_menu_crop,
            android.R.drawable.ic_menu_manage, android.R.drawable.ic_menu_slideshow};

    protected IIssueManager mIssueManager;
    protected VPTrackerInterface2 mTracker;
    protected ICatalogItem mCatalogItem;
    protected Reader mReaderView;
    protected Reader.ReaderAdapter mReaderAdapter;
    protected Reader.ReaderConfiguration mReaderConf = new Reader.ReaderConfiguration();
    /**
     * Pages of the spread on screen, left then right, either null; starting as two nulls makes the
     * first spread with a page count as a change in onSpreadSelected.
     */
    protected Pair<IPage, IPage> mCurrentPages = new Pair<>(null, null);
    /**
     * Shown while the issue is fetched and while sharing; it is clickable, so it blocks touches on
     * the pages below.
     */
    protected View mProgressBarContainer;
    protected VPMarkerToolbar mMarkerToolbar;
    protected VPAudioPlayerWidget mAudioPlayer;

    private FrameLayout mOverlayContainer;
    private LinearLayout mFooter;
    private String mAppId;
    private long mIssueId;
    /**
     * A non-null array puts the activity in list mode.
     */
    private Long[] mPageIds;
    private Long[] mIssueIds;
    private boolean mPreview;
    /**
     * -1 on a fresh start, which takes the page from the intent; otherwise the saved page index.
     */
    private int mStartIndex;
    private boolean mExtrasVisible;
    private String mLastSearchTerm = "";
    /**
     * Issue position (1-based) of the page an internal link was followed from, or -1; values above
     * 0 add the link-back menu item.
     */
    private int mLinkOrigin = -1;
    /**
     * The issue's pages, kept with the index to return to while a page set is shown; null outside
     * a page set.
     */
    private List<IPage> mMainPages;
    private int mMainIndex;
    /**
     * Tool being drawn with, null when not drawing; only set after toggleDrawing has created
     * mMarkerToolbar.
     */
    private VPMarkerToolbar.MarkerMode mDrawingMode;

    /** VPActivity life cycle */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIssueManager = VPApplication.getInstance().getIssueManager();
        mTracker = VPApplication.getInstance().getVPTracker2();

        Intent intent = getIntent();
        mAppId = intent.getStringExtra(EXTRA_APP_ID);
        mIssueId = intent.getLongExtra(EXTRA_ISSUE_ID, -1);
        mPreview = intent.getBooleanExtra(EXTRA_PREVIEW, false);
        mPageIds = (Long[]) intent.getSerializableExtra(EXTRA_PAGE_IDS);
        mIssueIds = (Long[]) intent.getSerializableExtra(EXTRA_ISSUE_IDS);
        // Alignment is only taken in list mode: the int is a PageAlignment ordinal, RIGHT when
        // absent.
        if (mPageIds != null) {
            mReaderConf.firstPageAlignInLandscape = Reader.PageAlignment.values()[intent.getIntExtra(EXTRA_PAGE_ALIGNMENT, Reader.PageAlignment.RIGHT.ordinal())];
        }
        mStartIndex = savedInstanceState != null ? savedInstanceState.getInt(STATE_PAGE_INDEX, 0) : -1;
        // The extras flag both shows the extras menu item and sets whether extras start visible.
        mExtrasVisible = intent.getBooleanExtra(TOOL_FLAGS[TOOL_EXTRAS - 1], false);

        // Views come first because loadIssue shows and hides mProgressBarContainer.
        buildViews();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(intent.getBooleanExtra(EXTRA_BACK_BUTTON, false));
        // Status receivers stay registered until onDestroy, so bookmark, binder, note and download
        // updates reach the pages even while another screen is on top.
        for (VPBroadcastReceiver receiver : mStatusReceivers) receiver.registerReceiver(this);
        loadIssue();
    }

    private void buildViews() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.DKGRAY);
        mReaderView = new Reader(this);
        mReaderView.setId(View.generateViewId());
        // Runs alongside Reader's own listener, which resets the zoom.
        mReaderView.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onSpreadSelected(position);
            }
        });
        mReaderView.setOnZoomListener(new Reader.OnZoomListener() {
            @Override
            public void onZoomChanged(float scale) {
                IPage page = getCurrentPage();
                // Only zooming in is tracked, not a return to scale 1.
                if (scale > 1f && mCatalogItem != null && page != null) mTracker.trackPageZoom(mCatalogItem, page);
            }
        });
        root.addView(mReaderView);
        mOverlayContainer = new FrameLayout(this);
        mOverlayContainer.setVisibility(View.GONE);
        root.addView(mOverlayContainer);
        mFooter = new LinearLayout(this);
        mFooter.setOrientation(LinearLayout.VERTICAL);
        // Bottom footer holding the banner and, once created, the marker toolbar and audio player,
        // which are inserted above it.
        root.addView(mFooter, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The reader's advertising position: the expandable footer banner
        if (VPApplication.getInstance().getVPConfiguration().isAdvertisingEnabled()) mFooter.addView(new ViewerFooterExpandableBannerView(this));
        // Added last so it lies over the pager, overlays and footer.
        FrameLayout progress = new FrameLayout(this);
        progress.setBackgroundColor(0x88000000);
        progress.setClickable(true);
        progress.addView(new ProgressBar(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progress.setVisibility(View.GONE);
        mProgressBarContainer = progress;
        root.addView(progress);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Navigation receivers are registered only while resumed, unlike the status ones.
        for (VPBroadcastReceiver receiver : mNavigationReceivers) receiver.registerReceiver(this);
        // Back from a share screen
        mProgressBarContainer.setVisibility(mReaderAdapter == null ? View.VISIBLE : View.GONE);
        // This START is paired with the END tracked in onPause.
        if (mCatalogItem != null) mTracker.trackReaderView(getSectionName(), mCatalogItem, getCurrentPagesList(), EventState.START);
    }

    @Override
    protected void onPause() {
        for (VPBroadcastReceiver receiver : mNavigationReceivers) receiver.unregisterReceiver(this);
        // Leaving the screen saves any drawing through stopDrawing and stops audio.
        stopDrawing();
        stopAudio();
        if (mCatalogItem != null) mTracker.trackReaderView(getSectionName(), mCatalogItem, getCurrentPagesList(), EventState.END);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (VPBroadcastReceiver receiver : mStatusReceivers) receiver.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE_INDEX, getCurrentIndex());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mReaderAdapter == null) return;
        stopDrawing();
        // Keeps the page shown: its index maps to the spread of the new orientation, e.g. index 4
        // is item 4 in portrait and spread 2 in landscape with RIGHT.
        applyLayout(getCurrentIndex());
        if (mCatalogItem != null) mTracker.trackDeviceRotation(getSectionName(), mCatalogItem);
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost thing first: an overlay, then drawing, then a page set, and only
        // then leaves.
        if (closeOverlay()) return;
        if (mDrawingMode != null) {
            stopDrawing();
        } else if (mMainPages != null) {
            // Leave the page set for the issue's pages
            List<IPage> pages = mMainPages;
            mMainPages = null;
            // mMainPages is cleared before showPages so the next back leaves the activity.
            showPages(pages, mMainIndex);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public VPAppSection getSectionName() {
        return mPreview ? VPAppSection.VIEWER_PREVIEW : VPAppSection.VIEWER;
    }

    /** Pages */
    /**
     * Fetches the issue of the pages when it is not the current one, then lays the pages out.
     */
    private void loadIssue() {
        // The first entry of issueIds when pages are listed and issue ids are given, else the
        // intent's issueId.
        Long issueId = mPageIds != null && mIssueIds != null && mIssueIds.length > 0 ? mIssueIds[0] : mIssueId;
        ICatalogItem current = mIssueManager.getIssue().getCatalogItem();
        // An issue the manager already holds is used without fetching again.
        if (current != null && current.getId().equals(issueId)) {
            onIssueReady();
            return;
        }
        ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId(mAppId, issueId);
        if (item == null) {
            XRLog.e("Reader: issue " + issueId + " not in the catalog");
            // Listed pages are still read from the database
            if (mPageIds != null) onIssueReady(); else finish();
            return;
        }
        mProgressBarContainer.setVisibility(View.VISIBLE);
        mIssueManager.fetchIssue(mAppId, item, new IssueFetchCompleteListener() {
            @Override
            public void onFetchComplete(IIssue issue) {
                // The fetch may end after the activity was closed; nothing is laid out then.
                if (!isFinishing()) onIssueReady();
            }
        });
    }

    private void onIssueReady() {
        mProgressBarContainer.setVisibility(View.GONE);
        mCatalogItem = mIssueManager.getIssue().getCatalogItem();
        List<IPage> pages = getModePages(mIssueManager.getIssue());
        int index = mStartIndex;
        // A saved index takes priority; otherwise list mode starts at index 0.
        if (index < 0) {
            index = 0;
            if (mPageIds == null) {
                // pagePosition is 0-based: the page at issue position pagePosition + 1
                int found = new Reader.ReaderAdapter(pages, false).getIndexForPosition(getIntent().getIntExtra(EXTRA_PAGE_POSITION, 0) + 1);
                // pagePosition 4 looks for issue position 5; a position not shown gives -1,
                // clamped to the first page.
                index = Math.max(0, found);
            }
        }
        showPages(pages, index);
        if (mCatalogItem != null) mTracker.trackAppSectionOpen(getSectionName(), mCatalogItem);
    }

    /**
     * The pages of the mode: the listed pages, or the issue's pages before its first page set
     * (only the preview ones in preview mode).
     */
    protected List<IPage> getModePages(IIssue issue) {
        List<IPage> pages = new ArrayList<>();
        if (mPageIds != null) {
            // Pairs the arrays by index up to the shorter one; ids that find no page are skipped,
            // so the list may hold fewer pages than ids.
            for (int i = 0; i < mPageIds.length && i < mIssueIds.length; i++) {
                IPage page = issue.getPageForId(mIssueIds[i], mPageIds[i]);
                if (page != null) pages.add(page);
            }
            return pages;
        }
        // Standard mode; preview mode keeps only the pages marked preview.
        for (IPage page : issue.getPages(issue.getPages(mIssueId), 0)) {
            if (!mPreview || page.isPreview()) pages.add(page);
        }
        return pages;
    }

    protected void showPages(List<IPage> pages, int index) {
        // A fresh adapter takes the current extras flag but starts with no search terms.
        mReaderAdapter = new Reader.ReaderAdapter(pages, mExtrasVisible);
        applyLayout(index);
        invalidateOptionsMenu();
    }

    /**
     * One page a screen in portrait, spreads in landscape, showing the page at the given index.
     */
    private void applyLayout(int index) {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Detached first, so the old spreads are dropped once
        mReaderView.setAdapter(null);
        mReaderAdapter.setLayout(landscape, mReaderConf.firstPageAlignInLandscape);
        mReaderView.setAdapter(mReaderAdapter);
        // onSpreadSelected is also called directly so mCurrentPages follows the new adapter even
        // when the pager reports no page change; a repeated call returns at once.
        mReaderView.setCurrentItem(mReaderAdapter.getSpreadForIndex(index), false);
        onSpreadSelected(mReaderView.getCurrentItem());
    }

    protected void onSpreadSelected(int spread) {
        IPage left = mReaderAdapter.getItem(mReaderAdapter.getLeftIndex(spread));
        IPage right = mReaderAdapter.getItem(mReaderAdapter.getRightIndex(spread));
        // Compares by identity: a relayout that leaves the same pages on screen changes nothing
        // here.
        if (left == mCurrentPages.first && right == mCurrentPages.second) return;
        stopDrawing();
        stopAudio();
        mCurrentPages = new Pair<>(left, right);
        // Each page shown is announced with selfGenerated true, which this activity's own
        // GotoPageReceiver ignores, and tracked as viewed.
        for (IPage page : getCurrentPagesList()) {
            // Self generated: the progressive download puts this page first
            GotoPageReceiver.sendBroadcast(this, mAppId, page.getIssueId(), page.getId(), page.getPosition(), true);
            if (mCatalogItem != null) mTracker.trackPageView(getSectionName(), mCatalogItem, page, EventState.PUNCTUAL);
        }
        // Rebuilds the menu so the bookmark star follows the new page.
        invalidateOptionsMenu();
    }

    /**
     * Shows the page at an issue position (1-based); false when it is not among the pages shown.
     */
    public boolean goToPosition(int position) {
        // False while pages are loading or when no page has that 1-based position; the pager does
        // not move then.
        if (mReaderAdapter == null) return false;
        int index = mReaderAdapter.getIndexForPosition(position);
        if (index < 0) return false;
        mReaderView.setCurrentItem(mReaderAdapter.getSpreadForIndex(index), false);
        return true;
    }

    protected IPage getCurrentPage() {
        // The left page comes first; the cover spread with RIGHT alignment has only a right page.
        return mCurrentPages.first != null ? mCurrentPages.first : mCurrentPages.second;
    }

    protected ArrayList<IPage> getCurrentPagesList() {
        ArrayList<IPage> pages = new ArrayList<>();
        if (mCurrentPages.first != null) pages.add(mCurrentPages.first);
        if (mCurrentPages.second != null) pages.add(mCurrentPages.second);
        return pages;
    }

    private int getCurrentIndex() {
        // A current page that is null or not in the list gives indexOf -1, clamped to 0.
        return mReaderAdapter != null ? Math.max(0, mReaderAdapter.getPages().indexOf(getCurrentPage())) : 0;
    }

    /**
     * The page views of the spread on screen.
     */
    protected List<PageView> getCurrentPageViews() {
        Reader.SpreadView spread = mReaderView.getCurrentReaderView();
        return spread != null ? spread.getPageViews() : Collections.<PageView>emptyList();
    }

    private List<PageView> getAllPageViews() {
        return mReaderAdapter != null ? mReaderAdapter.getPageViews() : Collections.<PageView>emptyList();
    }

    /** Menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No tools until pages are shown; showPages invalidates the menu once they are.
        if (mReaderAdapter == null) return super.onCreateOptionsMenu(menu);
        if (mLinkOrigin > 0) {
            menu.add(Menu.NONE, TOOL_LINK_BACK, 0, R.string.reader_tool_link_back).setIcon(android.R.drawable.ic_menu_revert)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        boolean bookmarkDefault = VPApplication.getInstance().getVPConfiguration().isBookmarkEnabled();
        for (int i = 0; i < TOOL_FLAGS.length; i++) {
            // Each tool is off unless its intent flag is true, except bookmark, which defaults to
            // the app configuration's setting.
            if (!getIntent().getBooleanExtra(TOOL_FLAGS[i], i == TOOL_BOOKMARK - 1 && bookmarkDefault)) continue;
            // Item id and order i + 1 match the TOOL_ constants that onOptionsItemSelected
            // switches on.
            MenuItem item = menu.add(Menu.NONE, i + 1, i + 1, TOOL_TITLES[i]).setIcon(TOOL_ICONS[i]);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (i + 1 == TOOL_BOOKMARK && isBookmarked(getCurrentPage())) item.setIcon(android.R.drawable.btn_star_big_on);
            if (i + 1 == TOOL_EXTRAS) item.setCheckable(true).setChecked(mExtrasVisible);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up finishes the activity as the back tool does.
            case android.R.id.home: actionBack(null); return true;
            case TOOL_BOOKMARK: actionBookmark(null); return true;
            case TOOL_BINDER: actionBinder(null); return true;
            case TOOL_SHARE: actionShare(null); return true;
            case TOOL_SEARCH: actionSearch(null); return true;
            case TOOL_INDEX: actionIndex(null); return true;
            case TOOL_MOSAIC: actionMosaic(null); return true;
            case TOOL_SLIDER: actionSlider(null); return true;
            case TOOL_RICHTEXT: actionRichText(null); return true;
            case TOOL_NOTES: actionNotes(null); return true;
            case TOOL_HYPERLINK: actionHyperlinkNotes(null); return true;
            case TOOL_MARKER: actionMarker(null); return true;
            case TOOL_PEN: actionPen(null); return true;
            case TOOL_EXTRAS: actionExtras(null); return true;
            case TOOL_LINK_BACK: actionLinkBack(null); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * On phones the tools that do not fit the bar are in the overflow popup.
     */
    protected void hideSmartphoneToolsPopup() {
        closeOptionsMenu();
    }

    private void trackTool(ViewerTool tool) {
        // Tool use is only tracked once the catalog item is known.
        if (mCatalogItem != null) mTracker.trackViewerToolInteraction(mCatalogItem, tool);
    }

    /** Tools */
    public void actionBack(View v) {
        trackTool(ViewerTool.HOME);
        finish();
    }

    private boolean isBookmarked(IPage page) {
        return page != null && mIssueManager.getIssue().getBookmarkForPageId(page.getIssueId(), page.getId()) != null;
    }

    /**
     * Bookmarks the page shown (asking its title) or removes its bookmark.
     */
    public void actionBookmark(View v) {
        IPage page = getCurrentPage();
        if (page == null) return;
        trackTool(ViewerTool.BOOKMARK);
        hideSmartphoneToolsPopup();
        IBookmark bookmark = mIssueManager.getIssue().getBookmarkForPageId(page.getIssueId(), page.getId());
        // Tracked with whether a bookmark already existed, that is, whether this tap removes it.
        if (mCatalogItem != null) mTracker.trackPageBookmark(mCatalogItem, page, bookmark != null);
        if (bookmark == null) {
            // Adding goes through a title screen; the menu star changes when a
            // BookmarkPageStatusReceiver broadcast arrives, as the removal below sends.
            Intent intent = new Intent(this, AddBookmarkTitleActivity.class);
            intent.putExtra("appId", mAppId);
            intent.putExtra("issueId", page.getIssueId().longValue());
            intent.putExtra("pageId", page.getId().longValue());
            startActivity(intent);
        } else {
            mIssueManager.getIssue().deleteBookmark(bookmark);
            BookmarkPageStatusReceiver.sendBroadcast(this, false, page.getId());
            VPToastUtils.showToast(getString(R.string.reader_bookmark_removed));
        }
    }

    public void actionBinder(View v) {
        trackTool(ViewerTool.BINDER);
        hideSmartphoneToolsPopup();
        // Each page of the spread is toggled on its own, so a spread with one page bound and one
        // not ends with the two swapped.
        togglePageBindStatus(mCurrentPages.first);
        togglePageBindStatus(mCurrentPages.second);
    }

    /**
     * Adds the page to the binder or takes it out; null is ignored.
     */
    protected void togglePageBindStatus(IPage page) {
        if (page == null) return;
        IIssue issue = mIssueManager.getIssue();
        boolean binded = issue.isPageBinded(page.getIssueId(), page.getId());
        if (binded) {
            issue.removeBindedPage(page.getIssueId(), page);
        } else {
            issue.bindPage(page.getIssueId(), page);
        }
        // The broadcast carries the new status, the tracker the old one.
        BindedPageStatusReceiver.sendBroadcast(this, !binded, page.getId());
        if (mCatalogItem != null) mTracker.trackPageBind(mCatalogItem, page, binded);
        VPToastUtils.showToast(getString(binded ? R.string.reader_page_unbinded : R.string.reader_page_binded));
    }

    /**
     * Shares the pages shown through onShareActivated, one call per page.
     */
    public void actionShare(View v) {
        trackTool(ViewerTool.SHARE);
        hideSmartphoneToolsPopup();
        List<PageView> pageViews = getCurrentPageViews();
        if (pageViews.isEmpty()) return;
        // Shown before sharing; the default onShareActivated hides it at once, and onResume hides
        // it on return.
        mProgressBarContainer.setVisibility(View.VISIBLE);
        for (PageView pageView : pageViews) {
            if (mCatalogItem != null) mTracker.trackPageShare(mCatalogItem, pageView.getPage(), null);
            onShareActivated(pageView.getPage(), pageView);
        }
    }

    /**
     * Shares one page; this default sends its raster image.
     */
    protected void onShareActivated(IPage page, PageView pageView) {
        mProgressBarContainer.setVisibility(View.GONE);
        // Tries one raster file of the page, then another, and shares nothing when neither exists.
        File raster = VPApplication.getInstance().getFileManager().getIssuePageRaster(page.getIssueId(), "15", page.getPosition());
        if (!raster.exists()) raster = VPApplication.getInstance().getFileManager().getIssuePageRaster(page.getIssueId(), "30", page.getPosition());
        if (!raster.exists()) return;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        // FileProvider serves files only under an authority declared for it; the read grant lets
        // the chosen app open the uri.
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", raster));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, page.getLabel()));
    }

    public void actionSearch(View v) {
        trackTool(ViewerTool.SEARCH);
        hideSmartphoneToolsPopup();
        Intent intent = new Intent(this, ReaderSearchActivity.class);
        // The previous term is passed in; the new one returns through onActivityResult.
        intent.putExtra("", mLastSearchTerm);
        startActivityForResult(intent, SEARCH_REQUEST_CODE);
    }

    /**
     * The index: over the pages on tablets, the index screen (opened at the section of the page
     * shown) on phones.
     */
    public void actionIndex(View v) {
        trackTool(ViewerTool.INDEX);
        hideSmartphoneToolsPopup();
        if (VPUtilities.isTablet()) {
            // On a tablet, index again closes the index overlay; any other overlay is replaced by
            // it.
            if (!closeOverlay(IndexView.class)) showOverlay(new IndexView(this), false);
            return;
        }
        // -1 when there is no page, no article on it, or its first article has no section.
        long sectionId = -1;
        IPage page = getCurrentPage();
        if (page != null) {
            List<IArticle> articles = mIssueManager.getIssue().getArticlesForPagePosition(page.getIssueId(), page.getPosition());
            if (articles != null && !articles.isEmpty() && articles.get(0).getSectionId() != null) sectionId = articles.get(0).getSectionId();
        }
        Intent intent = new Intent(this, VPApplication.getInstance().getVPClassLoader().getIndexActivityClass());
        intent.putExtra(VPIndexActivityNew.CURRENT_SECTION_ID, sectionId);
        startActivityForResult(intent, INDEX_REQUEST_CODE);
    }

    public void actionMosaic(View v) {
        trackTool(ViewerTool.MOSAIC);
        hideSmartphoneToolsPopup();
        IPage page = getCurrentPage();
        // A mosaic overlay closes; otherwise one opens at the page shown, or -1 when there is
        // none.
        if (!closeOverlay(MosaicView.class)) showOverlay(new MosaicView(this, page != null ? page.getPosition() : -1), false);
    }

    public void actionSlider(View v) {
        trackTool(ViewerTool.SLIDER);
        hideSmartphoneToolsPopup();
        if (closeOverlay(SliderView.class)) return;
        SliderView slider = new SliderView(this);
        IPage page = getCurrentPage();
        // Each slider item holds two pages, the first alone
        if (page != null) slider.getViewPager().setCurrentItem(page.getPosition() / 2, false);
        showOverlay(slider, true);
    }

    /**
     * The text of the first article on the page shown.
     */
    public void actionRichText(View v) {
        IPage page = getCurrentPage();
        if (page == null) return;
        trackTool(ViewerTool.RICHTEXT);
        hideSmartphoneToolsPopup();
        List<IArticle> articles = mIssueManager.getIssue().getArticlesForPagePosition(page.getIssueId(), page.getPosition());
        // Nothing opens when no article covers the page; only the first article is shown.
        if (articles == null || articles.isEmpty()) return;
        Intent intent = new Intent(this, VPApplication.getInstance().getVPClassLoader().getRichTextActivityClass());
        intent.putExtra("RICHTEXT_ISSUE_ID", articles.get(0).getIssueId());
        intent.putExtra("RICHTEXT_ARTICLE_ID", articles.get(0).getId());
        startActivity(intent);
    }

    public void actionNotes(View v) {
        trackTool(ViewerTool.NOTE);
        startNoteFlow(getCurrentPage(), NoteContentType.TEXT);
    }

    public void actionHyperlinkNotes(View v) {
        trackTool(ViewerTool.HYPERLINK);
        startNoteFlow(getCurrentPage(), NoteContentType.HYPERLINK);
    }

    private void startNoteFlow(IPage page, NoteContentType type) {
        if (page == null) return;
        hideSmartphoneToolsPopup();
        if (mCatalogItem != null) mTracker.trackPageNote(mCatalogItem, page);
        // noteId 0 opens the page's notes without a particular note.
        startNoteFlow(page.getIssueId(), page.getId(), 0, type);
    }

    /**
     * Opens the notes of a page, on the given note when noteId is not 0; the result comes back to
     * onActivityResult.
     */
    protected void startNoteFlow(long issueId, long pageId, int noteId, NoteContentType type) {
        Intent intent = new Intent(this, NoteFlowActivity.class);
        intent.putExtra(NoteFlowActivity.ISSUE_ID, issueId);
        intent.putExtra(NoteFlowActivity.PAGE_ID, pageId);
        // NOTE_ID is left out for 0, so the note screen gets no note to open.
        if (noteId != 0) intent.putExtra(NoteFlowActivity.NOTE_ID, noteId);
        intent.putExtra(NoteFlowActivity.NOTE_CONTENT_TYPE, type);
        startActivityForResult(intent, NoteFlowActivity.NOTE_FLOW_REQUEST_CODE);
    }

    public void actionMarker(View v) {
        toggleDrawing(VPMarkerToolbar.MarkerMode.MARKER, ViewerTool.MARKER);
    }

    public void actionPen(View v) {
        toggleDrawing(VPMarkerToolbar.MarkerMode.PEN, ViewerTool.PEN);
    }

    /**
     * Draws on the pages shown with the marker toolbar's style; the same tool again stops.
     */
    private void toggleDrawing(VPMarkerToolbar.MarkerMode mode, ViewerTool tool) {
        hideSmartphoneToolsPopup();
        // The same tool again only stops; another tool stops the current one and starts itself.
        boolean stopOnly = mDrawingMode == mode;
        stopDrawing();
        // Nothing starts without a built spread on screen.
        if (stopOnly || getCurrentPageViews().isEmpty()) return;
        trackTool(tool);
        // Built once and reused, inserted above the other footer views.
        if (mMarkerToolbar == null) {
            mMarkerToolbar = new VPMarkerToolbar(this);
            mMarkerToolbar.setOnDoneClickListener(new VPMarkerToolbar.OnDoneClickListener() {
                @Override
                public void onDone() {
                    stopDrawing();
                }
            });
            mMarkerToolbar.setOnDeleteAllClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (PageView pageView : getCurrentPageViews()) pageView.deleteAllDrawings();
                }
            });
            mFooter.addView(mMarkerToolbar, 0);
        }
        closeOverlay();
        mDrawingMode = mode;
        mMarkerToolbar.setMode(mode);
        mMarkerToolbar.setVisibility(View.VISIBLE);
        // Turning paging off also resets the zoom, and the page views then get every touch.
        mReaderView.setPagingEnabled(false);
        for (PageView pageView : getCurrentPageViews()) {
            // Only the pages on screen draw; onSpreadSelected stops drawing when the spread
            // changes.
            pageView.setDrawingToolbar(mMarkerToolbar);
            if (mCatalogItem != null) mTracker.trackPageMarkerSession(mCatalogItem, pageView.getPage(), EventState.START);
        }
    }

    /**
     * Saves the strokes drawn and leaves drawing.
     */
    protected void stopDrawing() {
        if (mDrawingMode == null) return;
        for (PageView pageView : getCurrentPageViews()) {
            pageView.setDrawingToolbar(null);
            if (mCatalogItem != null) mTracker.trackPageMarkerSession(mCatalogItem, pageView.getPage(), EventState.END);
        }
        // The toolbar exists here because mDrawingMode is only set after it is created.
        mMarkerToolbar.savePreferences();
        mMarkerToolbar.setVisibility(View.GONE);
        mReaderView.setPagingEnabled(true);
        mDrawingMode = null;
    }

    /**
     * Shows or hides the extras on the pages.
     */
    public void actionExtras(View v) {
        mExtrasVisible = !mExtrasVisible;
        // Applied to built pages and kept by the adapter for pages built later; the menu is
        // redrawn to update the check.
        if (mReaderAdapter != null) mReaderAdapter.setExtrasEnabled(mExtrasVisible);
        invalidateOptionsMenu();
    }

    /**
     * Back to the page an internal link was followed from.
     */
    public void actionLinkBack(View v) {
        // The origin comes from StartLinkPageReceiver; it is cleared whether or not that page is
        // still shown.
        if (mLinkOrigin > 0) goToPosition(mLinkOrigin);
        mLinkOrigin = -1;
        invalidateOptionsMenu();
    }

    /** Overlays (slider, mosaic, index view) */
    protected void showOverlay(View view, boolean bottom) {
        // One overlay at a time; a bottom overlay wraps its height at the bottom, others fill the
        // screen.
        closeOverlay();
        mOverlayContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                bottom ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM));
        mOverlayContainer.setVisibility(View.VISIBLE);
    }

    protected boolean closeOverlay() {
        // False tells callers such as onBackPressed that there was nothing to close.
        if (mOverlayContainer.getChildCount() == 0) return false;
        mOverlayContainer.removeAllViews();
        mOverlayContainer.setVisibility(View.GONE);
        return true;
    }

    private boolean closeOverlay(Class<? extends View> type) {
        // Only the first child is checked; a different overlay is left open and false returned, so
        // the caller shows its own in its place.
        return mOverlayContainer.getChildCount() > 0 && type.isInstance(mOverlayContainer.getChildAt(0)) && closeOverlay();
    }

    /** Audio, extras */
    /**
     * Plays an audio extra in the footer player.
     */
    public void playAudioResource(String uri, final IExtra extra) {
        // Created once and reused, inserted above the other footer views.
        if (mAudioPlayer == null) {
            mAudioPlayer = new VPAudioPlayerWidget(this, null);
            mFooter.addView(mAudioPlayer, 0);
        }
        // Set anew on each call so the START and END tracking name the extra now playing.
        mAudioPlayer.setOnAudioStateListener(new VPAudioPlayerWidget.OnAudioStateListener() {
            @Override
            public void onPreparing(VPAudioPlayerWidget audioPlayerWidget) {
            }

            @Override
            public void onPause(VPAudioPlayerWidget audioPlayerWidget) {
            }

            @Override
            public void onStop(VPAudioPlayerWidget audioPlayerWidget) {
                if (mCatalogItem != null) mTracker.trackExtraContentView(mCatalogItem, extra, EventState.END);
            }

            @Override
            public void onCompleted(VPAudioPlayerWidget audioPlayerWidget) {
                // Completion is tracked like a stop.
                onStop(audioPlayerWidget);
            }

            @Override
            public void onPlay(VPAudioPlayerWidget audioPlayerWidget) {
                if (mCatalogItem != null) mTracker.trackExtraContentView(mCatalogItem, extra, EventState.START);
            }
        });
        mAudioPlayer.setVisibility(View.VISIBLE);
        mAudioPlayer.setAudioResource(uri);
        mAudioPlayer.play();
    }

    public void stopAudio() {
        // Only a visible player is stopped, so calls with nothing playing do nothing.
        if (mAudioPlayer != null && mAudioPlayer.getVisibility() == View.VISIBLE) {
            mAudioPlayer.stop();
            mAudioPlayer.setVisibility(View.GONE);
        }
    }

    /**
     * Downloads the extras of the pages shown.
     */
    public void downloadExtrasForCurrentPages() {
        List<IPage> pages = getCurrentPagesList();
        if (pages.isEmpty() || mCatalogItem == null) return;
        // The range runs from the first to the last page position of the spread, one page in
        // portrait.
        IssueExtrasDownloadService.downloadExtrasForPages(this, mAppId, mCatalogItem,
                pages.get(0).getPosition(), pages.get(pages.size() - 1).getPosition());
    }

    /** Results */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any note flow result, even a cancel, rebuilds the pins of every built page.
        if (requestCode == NoteFlowActivity.NOTE_FLOW_REQUEST_CODE) {
            // Note written, placed for dragging, or deleted: rebuild the pins
            for (PageView pageView : getAllPageViews()) pageView.refreshNotes();
            return;
        }
        if (resultCode != RESULT_OK || data == null) return;
        int pagePosition = data.getIntExtra(EXTRA_PAGE_POSITION, -1);
        if (requestCode == SEARCH_REQUEST_CODE) {
            String term = data.getStringExtra("");
            mLastSearchTerm = term != null ? term : "";
            // An empty term keeps the previous highlights.
            if (mReaderAdapter != null && mCatalogItem != null && mLastSearchTerm.length() > 0) {
                mReaderAdapter.setSearchTerms(mIssueManager.getIssue().getPageTerms(mCatalogItem.getId(), Collections.singletonList(mLastSearchTerm)));
            }
        }
        // Both screens answer with a 0-based position
        if ((requestCode == SEARCH_REQUEST_CODE || requestCode == INDEX_REQUEST_CODE) && pagePosition >= 0) {
            // 0-based to 1-based: pagePosition 4 goes to issue position 5.
            goToPosition(pagePosition + 1);
        }
    }

    /** Receivers */
    private final VPBroadcastReceiver[] mNavigationReceivers = {
            new GotoPageReceiver() {
                @Override
                public void onGotoPage(String appId, Long issueId, Long pageId, int position, boolean selfGenerated) {
                    // Ignores this activity's own announcements from onSpreadSelected, which would
                    // otherwise loop back.
                    if (selfGenerated) return;
                    closeOverlay();
                    goToPosition(position);
                }
            },
            new GotoPageSetReceiver() {
                @Override
                public void onGotoPageSet(String appId, Long issueId, Long pageSetId) {
                    IPageSet pageSet = mIssueManager.getIssue().getPageSetForId(pageSetId);
                    if (pageSet == null || mCatalogItem == null) return;
                    // Only the first page set saves the issue's pages, so back from nested page
                    // sets returns to the issue, not to the previous set.
                    if (mMainPages == null) {
                        mMainPages = mReaderAdapter.getPages();
                        mMainIndex = getCurrentIndex();
                    }
                    // Page sets open at their first page.
                    showPages(mIssueManager.getIssue().getPagesInPageSet(mCatalogItem.getId(), pageSet), 0);
                }
            },
            new StartLinkPageReceiver() {
                @Override
                public void onStartLinkPage(String appId, Long issueId, Long pageId, int linkPosition) {
                    mLinkOrigin = linkPosition;
                }
            },
            new ExtraPageLinkReceiver() {
                @Override
                public void onReceive() {
                    invalidateOptionsMenu();
                }
            },
            new PunctualNoteEditRequestReceiver() {
                @Override
                public void onPunctualNoteEditRequested(long issueId, long pageId, int noteId) {
                    INote note = mIssueManager.getIssue().getNoteForId(noteId);
                    // A note not found is opened as text.
                    startNoteFlow(issueId, pageId, noteId, note != null ? note.getNoteContentType() : NoteContentType.TEXT);
                }
            }
    };

    private final VPBroadcastReceiver[] mStatusReceivers = {
            new BookmarkPageStatusReceiver() {
                @Override
                public void onBookmarkPageStatusChanged(long pageId, boolean newStatus) {
                    invalidateOptionsMenu();
                }
            },
            new BindedPageStatusReceiver() {
                @Override
                public void onBindPageStatusChanged(long pageId, boolean newStatus) {
                    invalidateOptionsMenu();
                }
            },
            new NoteTextPageStatusReceiver() {
                @Override
                public void onNoteTextPageStatusChanged(long pageId, boolean status) {
                    for (PageView pageView : getAllPageViews()) pageView.refreshNotes();
                }
            },
            new NoteHyperlinkPageStatusReceiver() {
                @Override
                public void onNoteHyperlinkPageStatusChanged(long pageId, boolean status) {
                    for (PageView pageView : getAllPageViews()) pageView.refreshNotes();
                }
            },
            new IssuePageDownloadedReceiver() {
                @Override
                public void onIssuePageDownloaded(long issueId, long pageId, int pagePosition, int downloadedPages, int numPages, int progressPercentage) {
                    for (PageView pageView : getAllPageViews()) {
                        // Only built views of the downloaded page are refreshed.
                        if (pageView.getPage().getId() == pageId && pageView.getPage().getIssueId() == issueId) pageView.refresh();
                    }
                }
            },
            new ExtraPagesDownloadStatusReceiver() {
                @Override
                public void onExtraPagesDownloadStatusChanged(String appId, long issueId, int startPagePosition, int endPagePosition, STATE newStatus) {
                    // Only a finished download refreshes extras, on every built page; progress
                    // updates are ignored.
                    if (newStatus != STATE.DOWNLOADED) return;
                    for (PageView pageView : getAllPageViews()) pageView.refreshExtras();
                }

                @Override
                public void onExtraPagesDownloadProgressChanged(String appId, long issueId, int startPagePosition, int endPagePosition, int downloadProgress) {
                }
            }
    };
}
