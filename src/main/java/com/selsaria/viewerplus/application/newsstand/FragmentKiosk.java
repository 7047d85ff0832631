/*
 * Shows the newsstand kiosk screen: a grid of catalog issues for one category at a time, with a
 * cover carousel and a banner above it. onCreateView reads the catalog in buildData before
 * inflating views, because initLayout uses the filtered panel count to decide whether to add a
 * category selector. populateLayout then fills the grid for the current category, sorted by
 * release date, and rebuilds the carousel adapter. A refreshed catalog reruns buildData and
 * populateLayout, and tapping a tab on tablets or a spinner entry on phones swaps the grid
 * adapter. Download, readability and purchase callbacks find the matching on-screen grid cells and
 * redraw them.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.grid.IssueGridAdapter;
import com.selsaria.viewerplus.application.newsstand.issue.AbstractIssueView;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.catalog.comparator.ReleaseDateComparator;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.VPHeaderAbsView;
import com.selsaria.viewerplus.ui.carousel.VPCarousel;
import com.selsaria.viewerplus.ui.carousel.VPCarouselAdapter;
import com.selsaria.viewerplus.ui.carousel.VPCarouselItemView;
import com.selsaria.viewerplus.ui.search.KioskSearchActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The Kiosk Fragment show the published issues grid.
 */
public class FragmentKiosk extends VPBaseNewsstandFragment {
    private TabLayout mCategoryBar;
    private View mTabLayout;
    private AppCompatSpinner mCategorySpinner;
    private View mCategorySpinnerLayout;

    /**
     * Index into mCatalogKeysList of the category shown in the grid. The tab and spinner listeners
     * write it, and populateLayout reads it again after a catalog refresh, so the same category
     * stays selected.
     */
    private int mCurrentTab = 0;

    /**
     * Built in code rather than from the layout, then handed to gridIssues as its adapter view, so
     * the column count and spacing are all set in initLayout.
     */
    private GridView mGridView;

    /**
     * Kept in a field so onConfigurationChanged can remove this exact view and inflate a new one
     * in its place.
     */
    private View bannerLayout;

    /** A {@link LinearLayout} containing a banner of the fragment */
    private LinearLayout bannerContainer;

    private VPHeaderAbsView gridIssues;
    /**
     * Header holding the carousel and its two labels; gridIssues shows it above the grid.
     */
    private View carouselView;

    private VPCarousel carousel;
    private VPCarouselIssuesAdapter adapter;
    private TextView carouselMagazineName;
    private TextView carouselMagazineLabel;

    private String mAppId;
    /**
     * Read from a resource boolean in onCreateView before any layout code unboxes it, and used to
     * choose tabs on tablets or a spinner on phones.
     */
    protected Boolean mIsTablet;
    /**
     * One comparator shared by the grid lists and the carousel list, so both are ordered by
     * release date the same way.
     */
    private ReleaseDateComparator mReleaseDateComparator = new ReleaseDateComparator();

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Read first because buildData passes the app id to the catalog's kiosk issue lookup.
        mAppId = VPApplication.getInstance().getVPConfiguration().getAppId();

        mIsTablet = getResources().getBoolean(R.bool.isTablet);
        // Must run before initLayout, which reads mCatalogKeysList.size() to decide whether to
        // attach the category selector header.
        buildData();
        View view = inflater.inflate(R.layout.fragment_kiosk_new, container, false);
        initLayout(view, inflater);
        populateLayout();
        return view;
    }

    /**
     * Initialize all layout
     * 
     * @param view
     *            The {@link View} containing all layout
     * @param inflater
     */
    private void initLayout(View view, LayoutInflater inflater) {
        // Inflated with no parent, so the layout_ attributes on the banner's root are ignored and
        // the container's defaults apply.
        bannerLayout = inflater.inflate(R.layout.fragment_kiosk_new_banner, null);
        bannerContainer = (LinearLayout) view.findViewById(R.id.banner_container);
        bannerContainer.addView(bannerLayout);

        gridIssues = (VPHeaderAbsView) view.findViewById(R.id.kiosk_grid);

        carouselView = inflater.inflate(R.layout.view_carousel_layout, null, false);
        carousel = (VPCarousel) carouselView.findViewById(R.id.carousel);
        carouselMagazineName = (TextView) carouselView.findViewById(R.id.carousel_magazine_name);
        carouselMagazineLabel = (TextView) carouselView.findViewById(R.id.carousel_issue_label);

        // blurBg is an inherited field and is bound here to the fragment layout's background
        // image.
        blurBg = (ImageView) view.findViewById(R.id.blur_bg);

        mGridView = new GridView(getActivity());
        // The column count comes from orientation-specific integer resources;
        // onConfigurationChanged repeats this choice when the orientation changes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mGridView.setNumColumns(getResources().getInteger(R.integer.num_columns_grid_port));
        }
        else {
            mGridView.setNumColumns(getResources().getInteger(R.integer.num_columns_grid_land));
        }
        // Spacing is 10dp converted to pixels; phones get a top padding of 20dp, twice the other
        // sides, while tablets get 10dp on all four sides.
        int dimension = VPUtilities.dpToPx(getActivity(), 10);
        mGridView.setHorizontalSpacing(dimension);
        mGridView.setVerticalSpacing(dimension);
        if (!mIsTablet) {
            mGridView.setPadding(dimension, dimension * 2, dimension, dimension);
        }
        else {
            mGridView.setPadding(dimension, dimension, dimension, dimension);
        }

        // The carousel is the primary header, and the category selector becomes a secondary header
        // only when more than one category is left. With a single category the selector is still
        // inflated, so the populate methods can use it, but it is never shown.
        gridIssues.setAdapterView(mGridView);
        gridIssues.addHeaderView(carouselView);
        if (mIsTablet) { // this setting is just for tablet
            // Inflated against gridIssues without attaching, so the root's layout parameters are
            // resolved for that parent.
            mTabLayout = getActivity().getLayoutInflater().inflate(
                    R.layout.view_newsstand_category_tab_layout, gridIssues, false);
            mCategoryBar = (TabLayout) mTabLayout.findViewById(R.id.tab_layout_category_bar);
            if (mCatalogKeysList.size() > 1) {
                gridIssues.addSecondaryHeaderView(mTabLayout);
            }
        }
        else {
            mCategorySpinnerLayout = getActivity().getLayoutInflater().inflate(
                    R.layout.view_newsstand_category_spinner, gridIssues, false);
            mCategorySpinner = (AppCompatSpinner) mCategorySpinnerLayout
                    .findViewById(R.id.category_spinner);
            if (mCatalogKeysList.size() > 1) {
                gridIssues.addSecondaryHeaderView(mCategorySpinnerLayout);
            }
        }
    }

    private void populateLayout() {

        // If the catalog returned no kiosk issue map, nothing is populated, including the
        // carousel.
        if (mItemsMap != null) {

            if (mIsTablet) {
                populateTabletLayout();
            }
            else {
                populateSmartphoneLayout();
            }

            // Show the grid for the current category
            if (mCatalogKeysList.size() > 0 && mCurrentTab < mCatalogKeysList.size()) {

                // buildData keeps only panels with a non-empty list, so this lookup finds a list.
                // The sort happens in place and reorders the list stored in mCategorizedItems.
                List<ICatalogItem> list = mCategorizedItems
                        .get(mCatalogKeysList.get(mCurrentTab).getId());
                Collections.sort(list, mReleaseDateComparator);

                // The second argument is the id of a freshly created TextView, which is View.NO_ID
                // because none was assigned.
                final IssueGridAdapter adapterGrid = new IssueGridAdapter(getActivity(),
                        new TextView(getActivity()).getId(), mCategorizedItems.get(mCatalogKeysList
                                .get(mCurrentTab).getId()) == null ? new ArrayList<ICatalogItem>()
                                : list);
                gridIssues.setAdapter(adapterGrid);
            }

            // Detaches the previous adapter from page events before it is replaced, otherwise both
            // the old and new adapters would react to every page change after a refresh.
            if (adapter != null) {
                carousel.removeOnPageChangeListener(adapter);
            }
            // A new adapter is built on every populate, so carousel contents follow the latest
            // catalog.
            initCarouselAdapter();
            carousel.setAdapter(adapter);
            carousel.addOnPageChangeListener(adapter);
            carousel.setCurrentItem(adapter.getFirstPage());
        }
    }

    private void initCarouselAdapter() {
        // Despite its name, this list is sorted by release date, not reversed, and is used only
        // when the catalog defines no carousel items.
        List<ICatalogItem> reversedList = new ArrayList<ICatalogItem>(mItemsMap.values());

        List<ICatalogItem> carouselItems = VPApplication.getInstance().getCatalogManager()
                .getCatalog().getCarousel();
        XRLog.d("carousel issues :" + carouselItems);
        Collections.sort(reversedList, mReleaseDateComparator);
        List<ICatalogItem> finalList = new LinkedList<ICatalogItem>();
        List<ICatalogItem> tmpList = new LinkedList<ICatalogItem>();
        // Both branches use the same reordering: index 0 and every odd index go into finalList in
        // order, and even indices from 2 upward are collected and appended in reverse. For items A
        // B C D E F this gives A B D F, then E C, so A B D F E C. Null entries are skipped.
        int i = 0;

        if (carouselItems.size() > 0) {
            for (i = 0; i < carouselItems.size(); i++) {
                if (i % 2 == 0 && i != 0) {
                    if (carouselItems.get(i) != null) {
                        tmpList.add(carouselItems.get(i));
                    }
                }
                else {
                    if (carouselItems.get(i) != null) {
                        finalList.add(carouselItems.get(i));
                    }
                }
            }
            for (int j = tmpList.size() - 1; j >= 0; j--) {
                finalList.add(tmpList.get(j));
            }

            // Configured carousel items take priority over the kiosk issue list.
            adapter = new VPCarouselIssuesAdapter(getActivity(), carousel, finalList);
        }
        else {
            for (i = 0; i < reversedList.size(); i++) {
                if (i % 2 == 0 && i != 0) {
                    if (reversedList.get(i) != null) {
                        tmpList.add(reversedList.get(i));
                    }
                }
                else {
                    if (reversedList.get(i) != null) {
                        finalList.add(reversedList.get(i));
                    }
                }
            }
            for (int j = tmpList.size() - 1; j >= 0; j--) {
                finalList.add(tmpList.get(j));
            }

            adapter = new VPCarouselIssuesAdapter(getActivity(), carousel, finalList);
        }
    }

    /**
     * Populate Layout for Tablet
     */
    protected void populateTabletLayout() {
        XRLog.d("populateTabletLayout mCatalogKeysList.size(): " + mCatalogKeysList.size());
        // Clears old tabs so that repeated calls after a catalog refresh do not duplicate them.
        mCategoryBar.removeAllTabs();
        // Tabs are added before the listener is attached, so TabLayout's automatic selection of
        // the first added tab does not reach onTabSelected; populateLayout sets the initial grid
        // instead.
        for (int i = 0; i < mCatalogKeysList.size(); i++) {
            mCategoryBar.addTab(mCategoryBar.newTab().setText(
                    mCatalogKeysList.get(i).getLocalizedLabel()));
        }

        if (mCatalogKeysList.size() == 0) {
            // With no categories, the adapter is cleared on mGridView directly, while the other
            // paths set it through gridIssues.
            mGridView.setAdapter(null);
        }

        // Management of the click to the Tab
        mCategoryBar.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Stores the position so a later populateLayout, after a refresh, shows the same
                // category.
                mCurrentTab = tab.getPosition();

                List<ICatalogItem> list = mCategorizedItems.get(mCatalogKeysList
                        .get(mCurrentTab).getId());
                Collections.sort(list, mReleaseDateComparator);

                XRLog.d("Tablet - getCategorizedItems(" + mCatalogKeysList.get(mCurrentTab).getId()
                        + ") - " + mCatalogKeysList.get(mCurrentTab).getLocalizedLabel()
                        + " - issues :" + list);

                IssueGridAdapter adapterGrid = new IssueGridAdapter(getActivity(),
                        new TextView(getActivity()).getId(), mCategorizedItems.get(mCatalogKeysList
                                .get(mCurrentTab).getId()) == null ? new ArrayList<ICatalogItem>()
                                : list);
                gridIssues.setAdapter(adapterGrid);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

        });
    }

    /**
     * Populate Layout for Smartphone
     */
    protected void populateSmartphoneLayout() {
        XRLog.d("populateSmartphoneLayout mCatalogKeysList.size(): " + mCatalogKeysList.size());
        // ArrayAdapter writes each VPPanel's toString() into the category_label view of every
        // spinner row.
        ArrayAdapter<VPPanel> categoryAdapter = new ArrayAdapter<VPPanel>(getActivity(),
                R.layout.newsstand_category_spinner_item, R.id.category_label, mCatalogKeysList);
        mCategorySpinner.setAdapter(categoryAdapter);

        if (mCatalogKeysList.size() == 0) {
            mGridView.setAdapter(null);
        }
        mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same flow as the tablet tab listener: record the position, sort that category's
                // list in place by release date, then install a new grid adapter.
                mCurrentTab = position;

                List<ICatalogItem> list = mCategorizedItems.get(mCatalogKeysList
                        .get(mCurrentTab).getId());
                Collections.sort(list, mReleaseDateComparator);

                XRLog.d("Smartphone - getCategorizedItems(" + mCatalogKeysList.get(mCurrentTab).getId()
                        + ") - " + mCatalogKeysList.get(mCurrentTab).getLocalizedLabel()
                        + " - issues :" + list);

                IssueGridAdapter adapterGrid = new IssueGridAdapter(getActivity(),
                        new TextView(getActivity()).getId(), mCategorizedItems.get(mCatalogKeysList
                                .get(mCurrentTab).getId()) == null ? new ArrayList<ICatalogItem>()
                                : list);
                gridIssues.setAdapter(adapterGrid);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    private void buildData() {
        // Every field built here is replaced, not merged, so a refresh drops categories and issues
        // that are no longer in the catalog.
        mItemsMap = VPApplication.getInstance().getCatalogManager().getCatalog()
                .getKioskIssues(mAppId);
        mCategorizedItems = getCategorizedItems();
        mCatalogKeysList = new ArrayList<VPPanel>(VPApplication.getInstance()
                .getCatalogManager().getCatalog().getKioskPanels());
        // Iterates over a copy because removing from mCatalogKeysList while looping over it
        // directly would throw ConcurrentModificationException.
        List<VPPanel> tmpArray = new ArrayList<VPPanel>(mCatalogKeysList);

        // Drops panels whose category has no list or an empty list; for example, panels news,
        // sport and extra with extra mapping to an empty list leave news and sport. Every
        // remaining panel therefore has a non-empty list in mCategorizedItems.
        for (VPPanel panel : tmpArray) {
            if (mCategorizedItems.get(panel.getId()) == null
                    || mCategorizedItems.get(panel.getId()).size() == 0) {
                mCatalogKeysList.remove(panel);
            }
        }

        XRLog.d("Data builded! mCatalogKeysList " + mCatalogKeysList);
    }

    /**
     * Rebuilds data and contents but does not rerun initLayout, so whether the selector header is
     * shown still depends on the panel count at creation time.
     */
    @Override
    protected void onRefreshCatalogComplete() {
        super.onRefreshCatalogComplete();
        buildData();
        populateLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host activity to be a VPBaseNewsstandActivity; the title is
        // blanked so only the logo shows.
        ActionBar actionBar = ((VPBaseNewsstandActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setLogo(R.drawable.logo_newsstand_top);
            actionBar.setTitle("");
        }
        // Redraws visible cells because download or purchase state may have changed while the
        // fragment was not resumed.
        refreshGridItems();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // /////////////////////////additional code for view states management//////////////////////////

    /**
     * Refresh all drawable states for all grid items
     */
    private void refreshGridItems() {
        // Only covers children currently attached to the grid, that is, the cells on screen.
        for (int i = 0; i < mGridView.getChildCount(); i++) {
            LinearLayout issueView = (LinearLayout) mGridView.getChildAt(i);
            issueView.refreshDrawableState();
            try {
                // Children that are not AbstractIssueView only have the cast failure logged, and
                // the loop goes on.
                AbstractIssueView oneIssueView = (AbstractIssueView) issueView;
                oneIssueView.refreshItemState();
            }
            catch (ClassCastException cce) {
                XRLog.e("ClassCastException");
            }
        }
    }

    /**
     * Find a concrete {@link AbstractIssueView} inside a grid that meets the condition
     * 
     * @param issueId
     *            The {@link Long} id value of the issue to find
     * @return An {@link AbstractIssueView} that contains an issue with the specified id
     */
    private AbstractIssueView getIssueViewFromGrid(Long issueId) {
        // A linear scan over the visible children, matching ids with Long.compareTo. It returns
        // null when the issue's cell is not on screen, and callers then skip the update.
        for (int i = 0; i < mGridView.getChildCount(); i++) {
            View view = mGridView.getChildAt(i);
            if (view instanceof AbstractIssueView) {
                AbstractIssueView issueView = (AbstractIssueView) view;
                if (issueView.getItem().getId().compareTo(issueId) == 0) {
                    return issueView;
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Replacing the banner with a fresh inflation lets it pick up orientation-specific layout
        // resources. This callback runs only when the activity handles configuration changes
        // itself.
        this.bannerContainer.removeView(bannerLayout);
        this.bannerLayout = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_kiosk_new_banner,
                null);
        this.bannerContainer.addView(bannerLayout);
        // Only the column count follows the new orientation; the padding chosen in initLayout is
        // left unchanged.
        if (this.gridIssues != null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mGridView.setNumColumns(getResources().getInteger(R.integer.num_columns_grid_port));
            }
            else {
                mGridView.setNumColumns(getResources().getInteger(R.integer.num_columns_grid_land));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_kiosk_actionbar_menu, menu);
        // The search action is added in code only when the configuration enables kiosk search, and
        // is always shown as an action-bar icon.
        if (VPConfiguration.getInstance().isSearchKioskEnabled()) {
            MenuItem searchIssuesMenuItem = menu.add(getActivity().getResources().getString(
                    R.string.menu_search));
            searchIssuesMenuItem.setIcon(R.drawable.ic_kiosk_search);
            searchIssuesMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            searchIssuesMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem arg0) {
                    searchIssues();
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Only the refresh action is handled here; every other item goes to the superclass.
        if (id == R.id.action_refresh_newsstand) {
            this.refreshNewsstand();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // /////////////////////////actionbar buttons handling//////////////////////////

    /**
     * Start search activity
     */
    private void searchIssues() {
        Intent intent = new Intent(getActivity(), KioskSearchActivity.class);
        startActivity(intent);
    }

    /**
     * Returns the kiosk items grouped by category id
     */
    protected Map<String, List<ICatalogItem>> getCategorizedItems() {
        // buildData uses this map both to fill the grid lists and to drop panels that have no
        // issues; subclasses may return a different grouping.
        return VPApplication.getInstance().getCatalogManager().getCatalog()
                .getKioskCategorizedItems();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.MAGAZINE_CATALOG;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return FragmentKiosk.class.getSimpleName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onIssueDownloadPaused(String appId, Long issueId, boolean isForPreview) {
        super.onIssueDownloadPaused(appId, issueId, isForPreview);
        // Redraws the cell of the paused issue, if it is visible, so it shows the paused state.
        AbstractIssueView issueView = getIssueViewFromGrid(issueId);
        if (issueView != null) {
            issueView.refreshDrawableState();
            issueView.refreshItemState();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onIssueDownloadProgressChange(int progress, String appId, Long issueId,
            boolean isForPreview) {
        super.onIssueDownloadProgressChange(progress, appId, issueId, isForPreview);
        // Progress for an issue whose cell is off screen is dropped; the state is refreshed before
        // the new progress value is set.
        AbstractIssueView issueView = getIssueViewFromGrid(issueId);
        if (issueView != null) {
            issueView.refreshItemState();
            issueView.setProgress(progress);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onIssueDownloadStart(String appId, Long issueId,
            boolean isForPreview) {
        super.onIssueDownloadStart(appId, issueId, isForPreview);
        // Preview downloads show a wait dialog instead of updating the grid;
        // onIssueDownloadResultChange or the fetch callback in onIssueReadable dismisses it.
        if (isForPreview) {
            showWaitDialog();
        }
        else {
            AbstractIssueView issueView = getIssueViewFromGrid(issueId);
            if (issueView != null) {
                issueView.refreshItemState();
                issueView.refreshDrawableState();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onIssueDownloadResultChange(String appId, Long issueId,
            IssueDownloadResult issueDownloadResult, boolean isForPreview) {
        // The superclass is not called here. The host activity receives the result whether or not
        // the download was a preview.
        if (isForPreview) {
            dismissWaitDialog();
        }
        else {
            AbstractIssueView issueView = getIssueViewFromGrid(issueId);
            if (issueView != null) {
                issueView.refreshItemState();
                issueView.refreshDrawableState();
            }
        }
        ((VPBaseNewsstandActivity) getActivity()).handleDownloadResult(issueDownloadResult);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onIssueReadable(final String appId,
            final Long issueId, boolean isReadableForCurrentUser) {
        super.onIssueReadable(appId, issueId, isReadableForCurrentUser);
        // A readable issue is fetched, and when the fetch completes its preview opens and the wait
        // dialog from onIssueDownloadStart is dismissed. Otherwise only the cell's drawable state
        // is refreshed.
        if (isReadableForCurrentUser) {
            final ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog()
                    .getIssueForId(appId, issueId);
            VPApplication.getInstance().getIssueManager()
                    .fetchIssue(appId, item, new IssueFetchCompleteListener() {
                        @Override
                        public void onFetchComplete(final IIssue fetchedIssue) {
                            VPApplication.getInstance().getIssueActionsController()
                                    .readPreview(getActivity(), appId, item);
                            dismissWaitDialog();
                        }
                    });
        }
        else {
            AbstractIssueView issueView = getIssueViewFromGrid(issueId);
            if (issueView != null) {
                issueView.refreshDrawableState();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onIssuePurchased(String appId) {
        super.onIssuePurchased(appId);
        // The callback carries only an app id, not an issue id, so every visible issue cell is
        // refreshed.
        for (int i = 0; i < mGridView.getChildCount(); i++) {
            View view = mGridView.getChildAt(i);
            if (view instanceof AbstractIssueView) {
                AbstractIssueView issueView = (AbstractIssueView) view;
                issueView.refreshDrawableState();
                issueView.refreshItemState();
            }
        }
    }

    // /////////////////////////CAROUSEL CLASS//////////////////////////////

    /**
     * Adapter for the carousel
     */
    private class VPCarouselIssuesAdapter extends VPCarouselAdapter<ICatalogItem> {

        /**
         * {@inheritDoc}
         */
        public VPCarouselIssuesAdapter(Context context, VPCarousel carousel,
                List<ICatalogItem> list) {
            super(context, carousel, list);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected VPCarouselItemView<ICatalogItem> getNewItemView(Context context) {
            return new CarouselIssueView(context);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // The small cover URL feeds the blur background, and the magazine name and label show
            // the selected item's text.
            String imageUrl = this.getItem(position).getCoverSmallUrl();
            applyBlurEffect(imageUrl);
            carouselMagazineName.setText(this.getItem(position).getMagazineName());
            carouselMagazineLabel.setText(this.getItem(position).getLabel());
        }

        @Override
        protected void onCarouselItemViewAction(VPCarouselItemView<ICatalogItem> itemView,
                int position) {
            ICatalogItem selectedItem = getItem(position);
            // Reads the app id from the configuration again; it is the same source that filled
            // mAppId.
            final String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
            mActions.showMonohead(null, appId, selectedItem, null);
        }
    }

    /** Item view for magazines carousel */
    private class CarouselIssueView extends VPCarouselItemView<ICatalogItem> {
        /**
         * Uses the image loader's shared singleton rather than a loader of its own.
         */
        private ImageLoader imageLoader = ImageLoader.getInstance();

        /**
         * {@inheritDoc}
         */
        public CarouselIssueView(Context context) {
            super(context);
        }

        /**
         * {@inheritDoc}
         */
        public CarouselIssueView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void init(Context context) {
            inflate(context, R.layout.view_carousel_issue, this);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setItem(ICatalogItem item, float pageOffset) {
            // Covers are cached on disk and decoded as RGB_565, which uses 2 bytes per pixel
            // instead of 4 for ARGB_8888.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
            .build();

            // A null item leaves whatever image the view already shows, but the scale still
            // follows pageOffset.
            if (item != null) {
                this.imageLoader.displayImage(item.getCoverSmallUrl(),
                (ImageView) findViewById(R.id.view_carousel_cover), options);
            }
            setScaleBoth(pageOffset);
        }
    }

}
