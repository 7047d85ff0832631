/*
 * Shows the newsstand as a set of configured panels, with one large issue view, a tab bar or
 * spinner of panels, and a recycler list or smartphone cover pager of that panel's items. On
 * resume it either refetches advertising and then the catalog behind a wait dialog, fills a
 * freshly created layout, or just refreshes the visible items. startUpLayout builds the panel
 * list, wires the category widgets and then calls onSelectPanel, which creates new adapters for
 * the chosen panel. Broadcast receivers are registered in onResume and unregistered in onPause,
 * and each one updates item views by issue id. The selected panel index, item index and edition id
 * are shared by all of these paths and survive configuration changes because the instance is
 * retained.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.panels.FragmentNewsstandPanelsConfigurator;
import com.selsaria.viewerplus.application.newsstand.panels.IssueViewSmallHolder;
import com.selsaria.viewerplus.application.newsstand.panels.RecyclerViewAppAdapter;
import com.selsaria.viewerplus.application.newsstand.panels.RecyclerViewIssueAdapter;
import com.selsaria.viewerplus.application.newsstand.panels.SmartphoneAppViewPagerAdapter;
import com.selsaria.viewerplus.application.newsstand.panels.SmartphoneIssuePagerAdapter;
import com.selsaria.viewerplus.application.newsstand.panels.VPNewsstandPanelAdapter;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverSeekBarCustom;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPager;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingViewSpaceChangedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDescriptorDownloadedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazineEdition;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.utils.VPBitmapUtils;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Fragment che gestisce la parte di newsstand con panels custom
 */
public class FragmentNewsstandPanels extends VPFragment implements RecyclerViewIssueAdapter.OnIssueSelectedListener {

    /**
     * onActivityResult refreshes the newsstand when a result with this request code comes back as
     * RESULT_OK.
     */
    public static final int REQUEST_CODE_RELOAD_CATALOG = 13278;
    /**
     * needCatalogRefresh compares the time since the stored timestamp against this value: 30
     * minutes, which is 1,800,000 ms.
     */
    public static final long REFRESH_CATALOG_FREQUENCY_IN_MILLIS = TimeUnit.MINUTES.toMillis(30);
    /**
     * View che mostra l'elemento selezionato
     */
    private MainIssueView mMainItem;
    /**
     * Recycler view per mostrare tutti gli issue
     */
    private RecyclerView mRecyclerView;
    /**
     * Adapter per la recycler view degli issue
     */
    private VPNewsstandPanelAdapter mRecyclerViewAdapter;
    /**
     * Tab layout per mostrare le categorie disponibili
     */
    private TabLayout mCategoryTabBar;
    /**
     * Either the tab bar or this spinner may be missing from the inflated layout; startUpLayout
     * wires whichever of them is non-null.
     */
    private AppCompatSpinner mCategorySpinner;
    /**
     * ViewPager per smartphone
     */
    private SmartphoneCoverViewPager mSmartphoneCoverPager;
    /**
     * SeekBar per smartphone
     */
    private SmartphoneCoverSeekBarCustom mSmartphoneSeekBar;
    /**
     * Kept so that startUpLayout can remove the listener it added before, rather than piling up
     * listeners each time the layout is repopulated.
     */
    private ViewPager.OnPageChangeListener mCoverPageChangeListener;

    /**
     * Indice della categoria attualmente selezionata
     */
    private int mSelectedPanelPosition = 0;
    /**
     * Indice dell'elemento attualemte selezionato
     */
    private int mSelectedItemPosition = 0;
    /**
     * Id dell'edizione selezionata
     */
    private String mSelectedEditionId = null;


    /**
     * Comunica se è necessario popolare il layout con i dati scaricati o meno
     */
    private boolean mNeedPopulateLayout;
    /**
     * Linear Layout Manager per la lista
     */
    private LinearLayoutManager mRecyclerViewLinearLayoutManger;
    /**
     * Lista pannelli da visualizzare
     */
    private List<VPPanel> mPanelList = new ArrayList<>();
    /**
     * Metodo per indicare a che classe fare riferimento per i parametri di configurazione dell'app
     */
    private FragmentNewsstandPanelsConfigurator fragmentConfigurator;
    /**
     * One dialog is shared by refreshNewsstand and the download-started, download-result and
     * issue-readable receivers, so any of them may dismiss a dialog another one showed.
     */
    protected VPWaitDialog waitDialog;
    /**
     * Background ed effetti
     */
    private ImageView mBackground;
    /**
     * Holds the most recent blur task; applyBlurEffect cancels it while it is still running, and
     * onPause cancels it so no result is applied after pausing.
     */
    private AsyncTask<Bitmap, Void, Bitmap> blurEffectTask;
    /**
     * A single-thread executor runs blur tasks one at a time, in the order they were submitted.
     */
    private ExecutorService BLUR_THREAD_PULL_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Download sections Receivers
     */
    IssueDescriptorDownloadedReceiver issueDescriptorDownloadedReceiver = new IssueDescriptorDownloadedReceiver() {

        // Only the main issue view is refreshed here, and only when it currently shows the issue
        // whose descriptor arrived.
        @Override
        public void onIssueDescriptorDownloaded(Long issueId) {
            XRLog.d("DownloadIssueDescriptor received: " + issueId);
            // Ids are compared through longValue(), because == on two Long objects compares
            // references rather than numbers.
            if (mMainItem != null && mMainItem.getItem() != null && mMainItem.getItem().getId().longValue() == issueId.longValue()) {
                XRLog.d("refreshing...");
                mMainItem.refreshItemState();
            }
        }
    };

    /**
     * A paused download passes a null progress, so refreshItem updates the view state without
     * setting a progress value.
     */
    IssueDownloadPauseReceiver downloadPauseReceiver = new IssueDownloadPauseReceiver() {

        @Override
        public void onIssueDownloadPaused(String appId, Long issueId, boolean isKiosk) {
            XRLog.d("DownloadPause received: " + issueId);
            refreshItem(issueId, null);
        }
    };

    IssueDownloadProgressReceiver downloadProgressReceiver = new IssueDownloadProgressReceiver() {

        @Override
        public void onIssueDownloadProgress(int progress, String appId, Long issueId, boolean isKiosk) {
            // A null id is ignored here because refreshItem unboxes the id with longValue() when
            // it compares it against the shown items.
            if (issueId != null) {
                XRLog.v("DownloadProgress received: " + issueId + " - " + progress + "%");
                refreshItem(issueId, progress);
            }
        }
    };

    IssueDownloadStartedReceiver downloadStartedReceiver = new IssueDownloadStartedReceiver() {

        @Override
        public void onIssueDownloadStarted(String appId, Long issueId, boolean showWaitDialog) {
            // With showWaitDialog, a non-cancellable wait dialog is created on first use and
            // shown; otherwise only the matching item views are refreshed.
            if (showWaitDialog) {
                if (waitDialog == null) {
                    waitDialog = new VPWaitDialog(getActivity());
                    waitDialog.setCancelable(false);
                }
                waitDialog.show();
            } else {
                XRLog.d("DownloadStart received: " + issueId);
                refreshItem(issueId, null);
            }
        }
    };

    IssueDownloadResultReceiver downloadResultReceiver = new IssueDownloadResultReceiver() {

        @Override
        public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadResult issueDownloadResult, boolean showWaitDialog) {
            XRLog.d("DownloadResult received: " + issueDownloadResult);
            // Either the wait dialog is dismissed or the item is refreshed; in both cases the
            // result is then passed to the host activity, which must be a VPBaseNewsstandActivity
            // for the cast to succeed.
            if (showWaitDialog) {
                if (waitDialog != null) {
                    waitDialog.dismiss();
                }
            } else {
                refreshItem(issueId, null);
            }
            ((VPBaseNewsstandActivity) getActivity()).handleDownloadResult(issueDownloadResult);
        }
    };

    IssueReadableReceiver issueReadableReceiver = new IssueReadableReceiver() {

        @Override
        public void onIssueReadable(final String appId, final Long issueId, boolean isKiosk) {
            XRLog.d("IssueReadable received: " + issueId);
            // For kiosk issues the catalog item is looked up and its issue fetched, and the
            // preview opens only once that fetch completes. Other issues refresh their views and
            // go to the onCanReadIssue hook with a throwaway View.
            if (isKiosk) {
                final ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId(appId, issueId);
                VPApplication.getInstance().getIssueManager().fetchIssue(appId, item, new IssueFetchCompleteListener() {

                    @Override
                    public void onFetchComplete(IIssue issue) {
                        VPApplication.getInstance().getIssueActionsController().readPreview(getActivity(), appId, item);
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                        }
                    }
                });
            } else {
                refreshItem(issueId, null);
                onCanReadIssue(getActivity(), new View(getActivity()), appId, issueId);
            }
        }
    };

    /**
     * Purchases are forwarded to onIssuePurchased, which subclasses can override.
     */
    protected ItemPurchasedReceiver itemPurchasedReceiver = new ItemPurchasedReceiver() {

        @Override
        public void onItemPurchased(String productId) {
            onIssuePurchased(productId);
        }
    };

    /**
     * Empty hook, called by issueReadableReceiver for non-kiosk issues once they become readable;
     * subclasses override it to react.
     */
    protected void onCanReadIssue(Context context, View progressView, String appId, Long issueId) {
    }

    /**
     * Pricing updated receiver
     */
    PricingUpdatedReceiver pricingUpdatedReceiver = new PricingUpdatedReceiver() {

        // A pricing change can affect any shown item, so every visible item is refreshed rather
        // than one looked up by id.
        @Override
        public void onPricingUpdated() {
            XRLog.d("PricingUpdated received");
            refreshVisibleItems();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps the panel list, the selection indexes and the edition id
        // across activity recreation. The host activity must implement
        // FragmentNewsstandPanelsConfigurator; if it does not, the cast exception is logged and
        // fragmentConfigurator stays null.
        super.onCreate(savedInstanceState);
        XRLog.v("onCreate (savedInstanceState: %s)", savedInstanceState);
        setHasOptionsMenu(true);
        this.setRetainInstance(true);

        try {
            fragmentConfigurator = (FragmentNewsstandPanelsConfigurator) getActivity();
        } catch (ClassCastException e) {
            XRLog.e("hosting activity must be implements CatalogKeysInjector class");
        }
        // Storing the current time here means that the first onResume refetches only when the
        // catalog has not been fetched yet, not because of elapsed time.
        saveLastCatalogRefreshTimestamp();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        XRLog.v("onCreateView (savedInstanceState: %s)", savedInstanceState);
        // The layout is inflated also when a saved state is present, since a recreated activity
        // needs a new view.
        View mView = inflater.inflate(R.layout.fragment_newsstand_panel, container, false);
        // Views are only looked up here; nothing is populated until onResume runs startUpLayout.
        initLayout(mView);
        // Marks the new views as empty, so the next onResume fills them through startUpLayout when
        // no catalog refresh is due.
        mNeedPopulateLayout = true;
        return mView;
    }

    protected void initLayout(View v) {
        // Also called from onConfigurationChanged with a newly inflated tree. Any of these views
        // can be absent from the layout, so every user of them checks for null first.
        XRLog.d("initLayout");
        mBackground = (ImageView) v.findViewById(R.id.blur_bg);
        mMainItem = (MainIssueView) v.findViewById(R.id.main_newsstand_item);
        mSmartphoneCoverPager = (SmartphoneCoverViewPager) v.findViewById(R.id.smartphone_cover_view);
        mSmartphoneSeekBar = (SmartphoneCoverSeekBarCustom) v.findViewById(R.id.smartphone_cover_pager_seekbar);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        mCategoryTabBar = (TabLayout) v.findViewById(R.id.tab_layout_category_bar);
        mCategorySpinner = (AppCompatSpinner) v.findViewById(R.id.category_spinner);

    }

    /**
     * Mostra il contenuto appena scaricato
     */
    private void startUpLayout(boolean forceLayoutPopulation) {
        // Fills the current views from the catalog: it filters the panels, wires the tab bar or
        // spinner, the recycler view and the cover pager, then selects the current panel.
        XRLog.v("startUpLayout");
        // Skips the work when the views are already filled, unless a catalog refresh or a
        // configuration change forces a rebuild.
        if (!mNeedPopulateLayout && !forceLayoutPopulation) {
            return;
        }

        // The saved edition filters which issues each panel lists, both here and in onSelectPanel.
        mSelectedEditionId = VPApplication.getInstance().getCatalogManager().getCatalog().getSavedEditionForMagazine(fragmentConfigurator.magazineId());

        // The configured start panel applies only until the user has picked an issue by hand;
        // after that the current panel index is kept across rebuilds.
        if(issueNeverSelected) {
            mSelectedPanelPosition = VPApplication.getInstance().getVPConfiguration().getPanelConfiguration().getStartIndex();
        }
        mPanelList = fragmentConfigurator.getPanels();


        // Panels are collected first and removed afterwards, because removing while iterating with
        // for-each would throw ConcurrentModificationException. Example: three panels where the
        // second is VP_ISSUE with no issues for the edition leave a list of two.
        List<VPPanel> toRemove = new ArrayList<>();
        for (VPPanel panel : mPanelList) {
            XRLog.d("Issues for panel " + panel.getLabel());
            if (panel.getItemType().equals("VP_ISSUE")) {
                List<ICatalogItem> panelList = VPApplication.getInstance().getCatalogManager().getCatalog().getIssuesForPanel(panel, mSelectedEditionId);

                if ((panel.getItemType().equals("VP_ISSUE") || panel.getItemType().equals("VP_SUPPLEMENTS")) && (panelList == null || panelList.size() == 0)) {
                    toRemove.add(panel);
                }
            }
        }
        for (VPPanel toRem : toRemove) {
            mPanelList.remove(toRem);
        }

        // Clamps the index to the filtered list: a start index of 3 with two panels becomes 1. An
        // empty list gives -1, which the tab bar branch returns before using.
        if (mSelectedPanelPosition >= mPanelList.size()) {
            mSelectedPanelPosition = mPanelList.size() - 1;
        }

        if (mCategoryTabBar != null) {
            // Tabs are rebuilt from scratch on every population, so their positions always match
            // mPanelList indexes, and onSelectPanel receives that index.
            mCategoryTabBar.removeAllTabs();

            for (int i = 0; i < mPanelList.size(); i++) {
                TabLayout.Tab newTab = mCategoryTabBar.newTab().setText(mPanelList.get(i).getLocalizedLabel());
                mCategoryTabBar.addTab(newTab);
            }

            mCategoryTabBar.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    onSelectPanel(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });

            // With no panels the method returns here, before the spinner, recycler, pager and
            // onSelectPanel, and before mNeedPopulateLayout is cleared. This only happens when a
            // tab bar exists.
            if (mPanelList == null || mPanelList.size() == 0) {
                return;
            }
            XRLog.d("setting mUserTabBarAction to false");
            mCategoryTabBar.getTabAt(mSelectedPanelPosition).select();
        }

        if (mCategorySpinner != null) {
            // ArrayAdapter shows each VPPanel through its toString() inside the category_label
            // view.
            ArrayAdapter<VPPanel> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.newsstand_category_spinner_item, R.id.category_label, mPanelList);

            // With zero or one panel the spinner is given a transparent background and made
            // non-clickable, so it reads as a plain label.
            if (mPanelList.size() <= 1) {
                mCategorySpinner.setBackgroundResource(R.drawable.transparent_bg_resource);
                mCategorySpinner.setClickable(false);
            }
            mCategorySpinner.setAdapter(spinnerArrayAdapter);

            mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View indexView, int position, long id) {
                    XRLog.d("Parent:" + parent + " View:" + indexView + " position:" + position + " id:" + id);
                    // onSelectPanel has already replaced the pager adapter, so the seek bar is
                    // then sized to the new page count: it is hidden below two pages and reset to
                    // the start. This assumes the cover pager exists whenever the seek bar does.
                    onSelectPanel(position);
                    // changes in autoseekbar: 1)invisibility 2)progress 3)max
                    if(mSmartphoneSeekBar != null) {
                        int pagerSize = mSmartphoneCoverPager.getAdapter().getCount();
                        if(pagerSize >= 2) {
                            mSmartphoneSeekBar.setVisibility(View.VISIBLE);
                        } else {
                            mSmartphoneSeekBar.setVisibility(View.GONE);
                        }
                        mSmartphoneSeekBar.setProgress(0);
                        mSmartphoneSeekBar.setMax(pagerSize);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            mCategorySpinner.setSelection(mSelectedPanelPosition);
        }

        if (mRecyclerView != null) {
            // Portrait shows the issue list as a horizontal strip, landscape as a vertical column.
            mRecyclerViewLinearLayoutManger = new LinearLayoutManager(getActivity().getApplicationContext());
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mRecyclerViewLinearLayoutManger.setOrientation(LinearLayoutManager.HORIZONTAL);
            } else {
                mRecyclerViewLinearLayoutManger.setOrientation(LinearLayoutManager.VERTICAL);
            }

            mRecyclerView.setLayoutManager(mRecyclerViewLinearLayoutManger);
            // Scrolls to the remembered item, which onConfigurationChanged stores before it
            // rebuilds the layout.
            if (mSelectedItemPosition >= 0) {
                mRecyclerView.smoothScrollToPosition(mSelectedItemPosition);
            }
            // Puts the first issue of the first VP_ISSUE panel into the main view, whatever panel
            // is selected.
            selectFirstIssue();
        }


        if (mSmartphoneCoverPager != null) {
            // The previous listener is removed before a new one is added, so the pager holds at
            // most one listener from this fragment.
            if (mCoverPageChangeListener != null) {
                mSmartphoneCoverPager.removeOnPageChangeListener(mCoverPageChangeListener);
            }
            mCoverPageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // When the page changes, the seek bar follows, the ad view space is told which
                    // magazine and issue are shown, the background is blurred from the cover, and
                    // the selection is tracked. Pages of app panels skip everything after the seek
                    // bar.
                    XRLog.d("onPageSelected");

                    mSmartphoneSeekBar.setProgress(position);
                    if (mSmartphoneCoverPager.getAdapter() instanceof SmartphoneIssuePagerAdapter) {
                        ICatalogItem item = ((SmartphoneIssuePagerAdapter) mSmartphoneCoverPager.getAdapter()).getCatalogItem(position);
                        AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), item.getMagazineId(), item.getIssueCode());
                        applyBlurEffect(item.getCoverUrl());
                        VPApplication.getInstance().getVPTracker2().trackNewsstandPanelIssueSelection(item);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
            mSmartphoneCoverPager.addOnPageChangeListener(mCoverPageChangeListener);
        }

        // Always runs, so the adapters are built for the current panel even when no tab bar or
        // spinner is present to trigger it.
        onSelectPanel(mSelectedPanelPosition);

        // Cleared only at the end of a full run, so the early return for an empty panel list
        // leaves the flag as it was.
        mNeedPopulateLayout = false;
    }

    @Override
    public void onResume() {
        // The branches are exclusive: a due catalog refresh takes priority and rebuilds the layout
        // in its callback; otherwise a new, empty layout is filled; otherwise only the visible
        // items' states are refreshed.
        super.onResume();
        XRLog.v("onResume");

        if (needCatalogRefresh()) {
            refreshNewsstand();
        }
        else if (mNeedPopulateLayout) {
            startUpLayout(false);
        }
        else {
            refreshVisibleItems();
        }

        final ActionBar mActionBar = ((VPBaseNewsstandActivity) getActivity()).getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            // A null or empty configured label shows the newsstand logo with an empty title and no
            // subtitle instead of a text title.
            if (fragmentConfigurator.getActionBarLabel() == null || fragmentConfigurator.getActionBarLabel().equals("")) {
                mActionBar.setDisplayShowHomeEnabled(true);
                mActionBar.setDisplayUseLogoEnabled(true);
                mActionBar.setLogo(R.drawable.logo_newsstand_top);
                mActionBar.setTitle("");
                mActionBar.setSubtitle(null);
            } else {
                mActionBar.setTitle(fragmentConfigurator.getActionBarLabel());
            }
            // Any edition id other than "all_mgz" shows that edition's name as the subtitle.
            if (mSelectedEditionId != null && !mSelectedEditionId.equals("all_mgz")) {
                String currentEditionName = VPApplication.getInstance().getCatalogManager().getCatalog().getMagazineEdition(mSelectedEditionId).getName();
                mActionBar.setSubtitle(currentEditionName);
            }
        } else {
            XRLog.d("SupportActionBar is null!");
        }
        // Receivers live only between onResume and onPause, so broadcasts sent while paused do not
        // update this fragment's views.
        registerReceivers(getActivity());
        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
    }

    @Override
    public void onPause() {
        // A cancelled AsyncTask does not run onPostExecute, so cancelling here stops a pending
        // background swap.
        XRLog.v("onPause");
        unregisterReceivers(getActivity());
        if (blurEffectTask != null) {
            blurEffectTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the view tree inside the existing root instead of recreating the fragment: it
        // saves the selected item, inflates the layout again, swaps the children and forces
        // repopulation.
        XRLog.v("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        //Save current selection information before layout change
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerViewAdapter != null) {
            // Read before initLayout replaces mRecyclerView, since the adapter of the old list
            // holds the current selection.
            mSelectedItemPosition = mRecyclerViewAdapter.getSelection();
        }
        // The layout is inflated without a parent and attached by hand below; resource qualifiers
        // choose the variant for the new configuration.
        View mView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_newsstand_panel, null);

        // The fragment's root view must be a ViewGroup, because its children are replaced in
        // place.
        ViewGroup container = ((ViewGroup) getView());
        container.removeAllViews();
        initLayout(mView);

        container.addView(mView);
        startUpLayout(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Besides inflating the menu, this hides the edition switch when the magazine has no
        // editions and shows the saved edition as the action bar subtitle.
        menuInflater.inflate(R.menu.fragment_newsstand_actionbar_menu, menu);

        ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        if (catalog != null) {
            mSelectedEditionId = catalog.getSavedEditionForMagazine(fragmentConfigurator.magazineId());
        }

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            switch (item.getItemId()) {
                case R.id.action_change_edition:
                    // No local editions means nothing to choose from, so the menu item is hidden
                    // and the subtitle cleared.
                    if (buildLocalEditionList().size() == 0) {
                        menu.getItem(i).setVisible(false);
                        ((VPBaseNewsstandActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                    }
                    break;
            }
        }
        XRLog.d("CurrentEdition " + mSelectedEditionId);
        if (mSelectedEditionId != null && !mSelectedEditionId.equals("all_mgz")) {
            String currentEditionName = VPApplication.getInstance().getCatalogManager().getCatalog().getMagazineEdition(mSelectedEditionId).getName();
            ((VPBaseNewsstandActivity) getActivity()).getSupportActionBar().setSubtitle(currentEditionName);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled actions return true to consume the event; other ids go to the superclass.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_refresh_newsstand:
                refreshNewsstand();
                return true;
            case R.id.action_change_edition:
                changeEdition();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 only logs; REQUEST_CODE_RELOAD_CATALOG with RESULT_OK reloads the
        // catalog.
        super.onActivityResult(requestCode, resultCode, data);
        XRLog.d("onActivityResult with requestCode %d, resultCode %d", requestCode, resultCode);
        if (100 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                XRLog.d("REQUEST_CODE_RELOAD_CATALOG");
            }
        } else if (REQUEST_CODE_RELOAD_CATALOG == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                XRLog.d("REQUEST_CODE_RELOAD_CATALOG");
                refreshNewsstand();
            }
        }
    }

    public void refreshNewsstand() {
        // Any open wait dialog is dismissed before a new one replaces the field, so no dialog is
        // left showing without a reference.
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        waitDialog = new VPWaitDialog(getActivity());
        waitDialog.setCancelable(false);
        waitDialog.show();
        // The catalog fetch starts inside the advertising callback whatever its success flag, so
        // ads are fetched before the catalog. The catalog callback rebuilds the layout, hides the
        // dialog and refreshes the main item.
        VPApplication.getInstance().getAdvertisingManager().fetch(new AdvertisingFetchCallback() {
            @Override
            public void onFetchComplete(boolean success) {
                VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
                    @Override
                    public void onFetchComplete(ICatalogNew catalog, DownloadResult downloadResult) {
                        startUpLayout(true);
                        waitDialog.dismiss();
                        if (mMainItem != null) {
                            mMainItem.refreshItemState();
                        }
                        // Only SUCCESS and FAILED send an END tracking event; other results close
                        // no event.
                        if (downloadResult == DownloadResult.SUCCESS) {
                            VPApplication.getInstance().getVPTracker2().
                                    trackCatalogUpdate(VPAppSection.ISSUE_CATALOG, VPTrackerEvent2.VPTrackerEventResult.SUCCESS, VPTrackerInterface2.EventState.END);
                        } else if (downloadResult == DownloadResult.FAILED) {
                            VPApplication.getInstance().getVPTracker2().
                                    trackCatalogUpdate(VPAppSection.ISSUE_CATALOG, VPTrackerEvent2.VPTrackerEventResult.FAIL, VPTrackerInterface2.EventState.END);
                        }
                        // The timestamp is stored after every catalog fetch, whatever its result,
                        // which restarts the 30-minute window.
                        saveLastCatalogRefreshTimestamp();
                    }
                });
            }

            @Override
            public void onPrefetchComplete(boolean success) {

            }
        });
        // The START event is sent right after the fetch starts, before any callback can arrive.
        VPApplication.getInstance().getVPTracker2().trackCatalogUpdate(VPAppSection.ISSUE_CATALOG, null, VPTrackerInterface2.EventState.START);
    }

    protected void selectFirstIssue() {
        // Picks the first VP_ISSUE panel in list order and shows its first issue in the main view.
        VPPanel firstIssuePanel = null;
        for (VPPanel panel : mPanelList) {
            if (panel.getItemType().equals("VP_ISSUE")) {
                firstIssuePanel = panel;
                break;
            }
        }

        if (firstIssuePanel == null || mMainItem == null) {
            return;
        }

        List<ICatalogItem> list = VPApplication.getInstance().getCatalogManager().getCatalog().getIssuesForPanel(firstIssuePanel, mSelectedEditionId);
        // An empty issue list gives a null item, which leaves the main view unchanged.
        ICatalogItem item = list.size() > 0 ? list.get(0) : null;
        String appId;
        if (firstIssuePanel.getItemType().equals("VP_DEMO")) {
            appId = VPApplication.getInstance().getWebservice().getCatalogCredentials().first;
        } else {
            appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        }

        if (item != null) {
            XRLog.d("selecting first issue : " + item.getIssueCode());
            mMainItem.setItem(appId, item);
        }
    }

    private void onSelectPanel(int position) {
        // The index is stored before the empty check, so it is remembered even when there is
        // nothing to draw.
        mSelectedPanelPosition = position;

        //	Redraw items
        if (mPanelList == null || mPanelList.size() <= 0) {
            return;
        }
        VPPanel panel = mPanelList.get(mSelectedPanelPosition);
        XRLog.d("Panel magazines " + panel.getMagazineIds());
        // Issue, demo and supplement panels share one path: their items come from the catalog,
        // filtered by panel and edition.
        if (panel.getItemType().equals("VP_ISSUE") || panel.getItemType().equals("VP_DEMO") || panel.getItemType().equals("VP_SUPPLEMENTS")) {
            List<ICatalogItem> list = VPApplication.getInstance().getCatalogManager().getCatalog().getIssuesForPanel(panel, mSelectedEditionId);
            // Resets an index that does not fit the new list: a remembered index of 5 on a panel
            // of 3 issues becomes 0.
            if (list == null || mSelectedItemPosition >= list.size()) {
                mSelectedItemPosition = 0;
            }
            if (mRecyclerView != null) {
                // A new adapter is created for every panel change and keeps the current item
                // index when it fits the new list, so the selection carries over between panels.
                mRecyclerViewAdapter = new RecyclerViewIssueAdapter(panel, list, mMainItem, mSelectedItemPosition);
                final RecyclerViewIssueAdapter issueAdapter = (RecyclerViewIssueAdapter) mRecyclerViewAdapter;
                issueAdapter.setOnIssueSelectedListener(this);
                // A tap updates the remembered index, notifies the ad view space, blurs the
                // background and tracks the selection. The adapter also reports selections to
                // onIssueSelected through the listener set just above.
                issueAdapter.setOnItemSelectedListener(new VPNewsstandPanelAdapter.OnItemSelectedListener<IssueViewSmallHolder>() {

                    @Override
                    public void onItemSelected(ViewGroup parent, int itemPosition, IssueViewSmallHolder holder) {
                        mSelectedItemPosition = itemPosition;
                        ICatalogItem item = issueAdapter.getItem(itemPosition);
                        XRLog.d("sending viewspace change notification " + item.getMagazineId() + " issue:" + item.getIssueCode());
                        AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), item.getMagazineId(), item.getIssueCode());
                        applyBlurEffect(item.getCoverUrl());
                        VPApplication.getInstance().getVPTracker2().trackNewsstandPanelIssueSelection(item);
                    }
                });
                mRecyclerView.setAdapter(issueAdapter);
                // The selection is applied after the adapter is attached, so the adapter knows
                // which item to mark.
                mRecyclerViewAdapter.setSelection(mSelectedItemPosition);
            }

            if (mSmartphoneCoverPager != null) {
                // The pager adapter comes from an overridable factory that reads the panel at
                // mSelectedPanelPosition, which this method set at its start.
                SmartphoneIssuePagerAdapter spAdapter = instantiateSmartphoneIssuePagerAdapter(list);
                mSmartphoneCoverPager.setAdapter(spAdapter);
                // Announces the item the new pager starts on, at the remembered index, just as a
                // page change would.
                if (mSmartphoneCoverPager.getAdapter() instanceof SmartphoneIssuePagerAdapter && list != null && !list.isEmpty()) {
                    ICatalogItem item = ((SmartphoneIssuePagerAdapter) mSmartphoneCoverPager.getAdapter()).getCatalogItem(mSelectedItemPosition);
                    AdvertisingViewSpaceChangedReceiver.sendBroadcast(getActivity(), item.getMagazineId(), item.getIssueCode());
                    applyBlurEffect(item.getCoverUrl());
                    VPApplication.getInstance().getVPTracker2().trackNewsstandPanelIssueSelection(item);
                }
            }
        } else if (panel.getItemType().equals("APP")) {
            if (mRecyclerView != null) {
                mRecyclerView.setAdapter(new RecyclerViewAppAdapter(panel.getItems()));
            }

            if (mSmartphoneCoverPager != null) {
                SmartphoneAppViewPagerAdapter spAdapter = new SmartphoneAppViewPagerAdapter(getActivity(), panel.getItems());
                mSmartphoneCoverPager.setAdapter(spAdapter);
            }
        } else if (panel.getItemType().equals("WEBSITE")) {

        }

    }

    @Override
    public String getName() {
        // Returns the simple class name.
        return FragmentNewsstandPanels.class.getSimpleName();
    }

    @Override
    public VPAppSection getSectionName() {
        // Reported as the section opened in onResume's tracking call and used when tracking
        // catalog updates.
        return VPAppSection.ISSUE_CATALOG;
    }


    protected SmartphoneIssuePagerAdapter instantiateSmartphoneIssuePagerAdapter(List<ICatalogItem> itemsList) {
        // Subclasses can override this to supply a different pager adapter for issue panels.
        SmartphoneIssuePagerAdapter spAdapter = new SmartphoneIssuePagerAdapter(mPanelList.get(mSelectedPanelPosition), itemsList);
        return spAdapter;
    }

    private void changeEdition() {
        // Shows a single-choice dialog of the magazine's editions, with the saved one preselected.
        // OK saves the checked edition, rebuilds the current panel and updates the subtitle;
        // Cancel changes nothing.
        XRLog.v("actionSelectLocalEdition");
        List<IMagazineEdition> localList = buildLocalEditionList();
        final ArrayAdapter<IMagazineEdition> stringAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, localList);
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.change_edition);
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                XRLog.d("onClick positive button");
                ListView lw = ((AlertDialog) arg0).getListView();
                // The choice is read from the dialog's list at OK time, not from the item click
                // listener.
                mSelectedEditionId = ((IMagazineEdition) lw.getAdapter().getItem(lw.getCheckedItemPosition())).getId();
                VPApplication.getInstance().getCatalogManager().getCatalog().saveEditionForMagazine(fragmentConfigurator.magazineId(), mSelectedEditionId);

                // Rebuilding the current panel lists the issues for the new edition, resetting the
                // item index if it no longer fits.
                onSelectPanel(mSelectedPanelPosition);
                String currentEditionName = VPApplication.getInstance().getCatalogManager().getCatalog().getMagazineEdition(mSelectedEditionId).getName();
                ((VPBaseNewsstandActivity) getActivity()).getSupportActionBar().setSubtitle(currentEditionName);
            }
        });
        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                XRLog.d("onClick negative button");
            }
        });
        // Defaults to the first entry when the saved edition is not in the list, including when no
        // edition is saved.
        int position = 0;
        for (IMagazineEdition edition : localList) {
            if (edition.getId().equals(mSelectedEditionId)) {
                position = localList.indexOf(edition);
                break;
            }
        }
        // The click listener does nothing; a click only moves the check mark, which the OK handler
        // reads.
        b.setSingleChoiceItems(stringAdapter, position, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface which, int which_button) {
            }
        });
        b.setCancelable(true);
        b.show();
    }

    /**
     * Funzione che crea una lista di Edizioni che corrispondono all'ID della testata
     *
     * @return lista di edizioni
     */
    protected List<IMagazineEdition> buildLocalEditionList() {
        // Copies the catalog's editions for the configured magazine into a new list; a null
        // collection becomes an empty list, so callers can test its size.
        XRLog.i("Monohead! buildLocalEditionList- Magazine: " + fragmentConfigurator.magazineId());

        Collection<IMagazineEdition> c = VPApplication.getInstance().getCatalogManager().getCatalog().getMagazineEditions(fragmentConfigurator.magazineId());
        return c != null ? new ArrayList<>(c) : new ArrayList<IMagazineEdition>();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only calls the superclass; state is kept by the retained instance rather than by the
        // bundle.
        super.onSaveInstanceState(outState);
    }


    protected AsyncTask<Bitmap, Void, Bitmap> getNewBlurTask() {
        // A new task is built for each use, because an AsyncTask instance can be executed only
        // once.
        return new AsyncTask<Bitmap, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Bitmap... params) {

                Bitmap blurred = VPBitmapUtils.createBlurredImage(80, params[0], 0.3f);

                return blurred;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // The fragment may have been detached while blurring, so the result is dropped
                // when it is no longer added.
                if (!isAdded()) {
                    return;
                }

                BitmapDrawable blurredDrawable = new BitmapDrawable(VPApplication.getInstance().getResources(), result);

                // When a background is already shown, it cross-fades over 250 ms from the current
                // drawable to the blurred one; otherwise the blurred image is set directly.
                if (mBackground.getDrawable() != null) {
                    Drawable transitionDrawableArray[] = new Drawable[2];
                    transitionDrawableArray[0] = mBackground.getDrawable();
                    transitionDrawableArray[1] = blurredDrawable;

                    TransitionDrawable transitionDrawable = new TransitionDrawable(transitionDrawableArray);
                    mBackground.setImageDrawable(transitionDrawable);
                    transitionDrawable.startTransition(250);

                } else {
                    mBackground.setImageDrawable(blurredDrawable);
                }

            }
        };
    }

    protected void applyBlurEffect(String imageLink) {
        /* effetto sfocatura */
        if (!VPApplication.getInstance().getVPConfiguration().isNewsstandBlurEffectEnabled()) {
            return;
        }
        ImageLoader.getInstance().loadImage(imageLink, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // All three branches end with a fresh task; only a task that is still running and
                // not yet cancelled is cancelled first, so a newer cover replaces an older one
                // still in progress.
                if (blurEffectTask == null) {
                    blurEffectTask = getNewBlurTask();

                } else if (!blurEffectTask.isCancelled() && !blurEffectTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    blurEffectTask.cancel(true);
                    blurEffectTask = getNewBlurTask();
                } else {
                    blurEffectTask = getNewBlurTask();
                }
                // A failed or cancelled image load never reaches this point and leaves the
                // background unchanged.
                blurEffectTask.executeOnExecutor(BLUR_THREAD_PULL_EXECUTOR, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });


    }


    protected void refreshVisibleItems() {

        // Refreshes the main view, every MainIssueView page attached to the pager, and the
        // recycler holders between the first and last visible positions.
        if (mMainItem != null) {
            XRLog.v("refreshVisibleItems main item");
            mMainItem.refreshItemState();
        }
        if (mSmartphoneCoverPager != null) {

            // Only pages the ViewPager currently keeps as children are reached; pages created
            // later get their state when they are built.
            int count = mSmartphoneCoverPager.getChildCount();
            for (int i = 0; i < count; ++i) {
                if (mSmartphoneCoverPager.getChildAt(i) instanceof MainIssueView) {
                    XRLog.v("refreshVisibleItems smartphone item");
                    ((MainIssueView) mSmartphoneCoverPager.getChildAt(i)).refreshItemState();
                }
            }
        }

        if (mRecyclerView != null && mRecyclerViewLinearLayoutManger != null) {
            int first = mRecyclerViewLinearLayoutManger.findFirstVisibleItemPosition();
            int last = mRecyclerViewLinearLayoutManger.findLastVisibleItemPosition();

            for (int i = first; i <= last; i++) {
                RecyclerView.ViewHolder rec = mRecyclerView.findViewHolderForLayoutPosition(i);

                if (rec instanceof IssueViewSmallHolder) {
                    XRLog.v("refreshVisibleItems tablet item");
                    ((IssueViewSmallHolder) rec).refreshItemState();
                }
            }
        }
    }

    protected void refreshItem(Long id, Integer progress) {
        // Refreshes every shown view of the issue with this id, and also sets the download
        // progress when one is given. The id must be non-null because it is unboxed for the
        // comparisons.
        if (mMainItem != null && mMainItem.getItem() != null && mMainItem.getItem().getId().longValue() == id.longValue()) {
            XRLog.v("refreshItem main item");
            mMainItem.refreshItemState();
            if (progress != null) {
                mMainItem.setProgress(progress);
            }

        }
        if (mSmartphoneCoverPager != null) {
            int count = mSmartphoneCoverPager.getChildCount();
            for (int i = 0; i < count; ++i) {
                if (mSmartphoneCoverPager.getChildAt(i) instanceof MainIssueView) {
                    MainIssueView itemView = ((MainIssueView) mSmartphoneCoverPager.getChildAt(i));
                    // This assumes every MainIssueView page holds an item, since its id is read
                    // without a null check.
                    if (itemView.getItem().getId().longValue() == id.longValue()) {
                        XRLog.v("refreshItem smartphone item");
                        itemView.refreshItemState();
                        if (progress != null) {
                            itemView.setProgress(progress);
                        }
                    }
                }
            }
        }
        if (mRecyclerView != null) {
            // Recycler item views are found by tag, which findViewWithTag matches with equals, so
            // an item's tag must be a Long equal to the issue id.
            View child = mRecyclerView.findViewWithTag(id);
            if (child != null) {
                int position = mRecyclerView.getChildLayoutPosition(child);
                RecyclerView.ViewHolder rec = mRecyclerView.findViewHolderForLayoutPosition(position);

                if (rec instanceof IssueViewSmallHolder) {
                    XRLog.v("refreshItem smartphone item");
                    ((IssueViewSmallHolder) rec).refreshItemState();
                }
            }
        }
    }

    protected void onIssuePurchased(String item) {
        // The product id is not used; every visible item is refreshed, since a purchase can change
        // the state of several shown issues.
        XRLog.d("onIssuePurchased received");
        refreshVisibleItems();
    }

    private long getLastOnPauseTimestamp() {
        // With no stored value the current time is returned, which makes the elapsed time zero and
        // the time-based refresh check false.
        return getActivity().getPreferences(Context.MODE_PRIVATE).getLong("onPauseTimestamp", System.currentTimeMillis());
    }

    protected boolean needCatalogRefresh() {
        // True when the catalog was never fetched, or when more than 30 minutes have passed:
        // stored time t and now t + 1,900,000 ms gives 1,900,000 > 1,800,000, so it refreshes.
        return (System.currentTimeMillis() - getLastOnPauseTimestamp() > REFRESH_CATALOG_FREQUENCY_IN_MILLIS) || !VPApplication.getInstance().getCatalogManager().isCatalogFetched();
    }

    private void saveLastCatalogRefreshTimestamp() {
        // commit() writes synchronously, so the value is on disk before the next check reads it.
        getActivity().getPreferences(Context.MODE_PRIVATE).edit().putLong("onPauseTimestamp", System.currentTimeMillis()).commit();
    }

    private void registerReceivers(Context context) {
        // Registers the same eight receivers that unregisterReceivers removes; a receiver added to
        // one list must be added to the other.
        downloadPauseReceiver.registerReceiver(context);
        downloadProgressReceiver.registerReceiver(context);
        downloadStartedReceiver.registerReceiver(context);
        downloadResultReceiver.registerReceiver(context);
        issueReadableReceiver.registerReceiver(context);
        itemPurchasedReceiver.registerReceiver(context);
        issueDescriptorDownloadedReceiver.registerReceiver(context);
        pricingUpdatedReceiver.registerReceiver(context);
    }

    private void unregisterReceivers(Context context) {
        downloadPauseReceiver.unregisterReceiver(context);
        downloadProgressReceiver.unregisterReceiver(context);
        downloadStartedReceiver.unregisterReceiver(context);
        downloadResultReceiver.unregisterReceiver(context);
        issueReadableReceiver.unregisterReceiver(context);
        itemPurchasedReceiver.unregisterReceiver(context);
        issueDescriptorDownloadedReceiver.unregisterReceiver(context);
        pricingUpdatedReceiver.unregisterReceiver(context);
    }
    /**
     * Stays true until the user picks an issue by hand; it makes startUpLayout reapply the start
     * panel and onIssueSelected fall back to the first issue.
     */
    private boolean issueNeverSelected = true;
    @Override
    public void onIssueSelected(String appId, ICatalogItem item, boolean isManual) {
        // A manual selection sets the flag for good. Until then, any selection shows the first
        // issue of the first VP_ISSUE panel; after it, the main view shows the item that was
        // passed in.
        if(isManual) {
            issueNeverSelected = false;
        }
        XRLog.d("issueNeverSelected : "+ issueNeverSelected + " selectedByUser " + isManual);
        if (mMainItem != null) {
            if(issueNeverSelected) {
                XRLog.d("issue selected from recycler view adapter FIRST ISSUE");
                selectFirstIssue();
            } else {
                XRLog.d("issue selected from recycler view adapter " + item.getIssueCode());
                mMainItem.setItem(appId, item);
            }
        }
    }
}
