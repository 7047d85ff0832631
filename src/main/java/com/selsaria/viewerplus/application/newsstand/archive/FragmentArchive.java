/*
 * Shows owned issues split into category tabs, each as a grid of covers sectioned by year, with a
 * per-issue popup menu and multi-select deletion through a contextual action mode. onResume loads
 * the owned-issue map off the main thread while it is still null, then builds the tabs, the item
 * adapter and the sectioned wrapper. Tab changes and finished deletions re-run buildData on the
 * selected category's list and push it into both adapters. Deletion is asynchronous: issue ids go
 * into mIssuesToDelete, and the download-result receiver, registered only between onResume and
 * onPause, removes each on DELETED and refreshes the grid once the set is empty.
 */
package com.selsaria.viewerplus.application.newsstand.archive;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPTab;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActionsController;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class FragmentArchive extends VPFragment implements ArchiveAdapter.OnItemClickListener {

    protected TabLayout categoryBar;
    protected LinearLayout containerNoContentItems;

    private LinearLayout containerTabLayout;
    private VPWaitDialog waitDialog;
    /**
     * Owned issues keyed by category title. It is null until the first background load finishes,
     * and that null is the only condition under which onResume loads again.
     */
    private Map<String, List<ICatalogItem>> issueMap;

    private RecyclerView mRecyclerView;
    private GridLayoutManager mGridLayoutManager;
    private IIssueActionsController mIssueActionController;

    private String mAppId;
    /**
     * Key into the owned-issue map for the visible category. It stays null while no tab is
     * selected, and a lookup that finds nothing falls back to an empty list.
     */
    private Object mSelectedTabTag;

    private ActionMode mActionMode;

    private boolean mIsInSelectionMode;
    /**
     * Ids whose deletion was requested but whose DELETED result has not arrived yet. The grid is
     * rebuilt only when this set becomes empty.
     */
    private HashSet<Long> mIssuesToDelete;
    private ProgressDialog mDeletingProgressDialog;

    private SectionedGridRecyclerViewAdapter mSectionedAdapter;
    private ArchiveAdapter mAdapter;

    /**
     * Number of items covered by the last delete request: the selection size for multi-delete and
     * 1 for a popup delete. It is reset to 0 on resume, and the receiver compares it with the
     * adapter's item count to tell whether the whole category was emptied.
     */
    private int selectedPositionsSize;

    /**
     * Handles broadcasts about issue downloads. SUCCESS only redraws the current data, while
     * DELETED may remove a tab and rebuild the visible list from the catalog.
     */
    IssueDownloadResultReceiver downloadResultReceiver = new IssueDownloadResultReceiver() {
        @Override
        public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadResult downloadResult, boolean download) {
            XRLog.v("downloadResultReceiver - downloadResult - " + downloadResult);
            switch (downloadResult) {
                case SUCCESS:
                    mAdapter.notifyDataSetChanged();
                    break;
                case DELETED:
                    // removing the issue from selected issues set to delete
                    mIssuesToDelete.remove(issueId);
                    // Only the last outstanding deletion triggers the refresh. For example,
                    // deleting three issues rebuilds once, after the third DELETED result.
                    if (mIssuesToDelete.size() == 0) {
                        int selectedTabPosition = categoryBar.getSelectedTabPosition();
                        // mAdapter still holds the list from before deletion at this point. So if
                        // 4 items were shown and 4 were deleted, the sizes match and the tab is
                        // removed.
                        if (selectedPositionsSize == mAdapter.getItemCount()) {
                            // The category is empty. Removing the category
                            categoryBar.removeTabAt(selectedTabPosition);
                            // With zero tabs left the no-content view is shown. With one tab the
                            // bar is hidden, because a single category needs no switching. With
                            // two or more tabs the bar stays visible.
                            switch (categoryBar.getTabCount()) {
                                case 0:
                                    containerTabLayout.setVisibility(View.GONE);
                                    setNoContentResourcesVisibility(View.VISIBLE);
                                    break;
                                case 1:
                                    containerTabLayout.setVisibility(View.GONE);
                                    setNoContentResourcesVisibility(View.GONE);
                                    break;
                                default:
                                    containerTabLayout.setVisibility(View.VISIBLE);
                                    setNoContentResourcesVisibility(View.GONE);
                                    break;
                            }
                        }
                        unselectAllItems();

                        List<SectionedGridRecyclerViewAdapter.Section> sections =
                                new ArrayList<>();
                        // Fetches the owned issues again from the catalog, using the broadcast's
                        // appId rather than the cached issueMap.
                        List<ICatalogItem> catalogItemList = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(appId).get(mSelectedTabTag);
                        if (catalogItemList == null) {
                            catalogItemList = new ArrayList<>();
                        }
                        // buildData reorders catalogItemList in place, so it must run before the
                        // list is handed to the adapter to keep items aligned with section
                        // offsets.
                        buildData(catalogItemList, sections);
                        mAdapter.setData(catalogItemList);
                        mSectionedAdapter.setSections(sections, false);
                        mAdapter.notifyDataSetChanged();
                        if (mDeletingProgressDialog != null) {
                            mDeletingProgressDialog.dismiss();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance keeps issueMap when the activity is recreated, so the null check in
        // onResume skips the background reload.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_archive, container, false);

        containerTabLayout = (LinearLayout) view.findViewById(R.id.container_tab_layout);
        containerNoContentItems = (LinearLayout) view.findViewById(R.id.container_no_content_items);
        categoryBar = (TabLayout) view.findViewById(R.id.tab_layout);
        mIssueActionController = VPApplication.getInstance().getIssueActionsController();
        mAppId = VPApplication.getInstance().getVPConfiguration().getAppId();
        mIssuesToDelete = new HashSet<>();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // The column count comes from a resource that can differ by configuration, and
        // onConfigurationChanged applies it again.
        mGridLayoutManager = new GridLayoutManager(getContext(), getContext().getResources().getInteger(R.integer.num_columns_archive_grid));
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        return view;
    }

    /**
     * Relies on mAdapter and mSectionedAdapter created in onResume's onPostExecute. The listener
     * is attached only after the tabs are added, so the automatic selection of the first added tab
     * does not reach this method before those adapters exist.
     */
    protected void onTabSelected(TabLayout.Tab tab) {
        XRLog.d("onTabSelected: " + tab);
        XRLog.d("onTabSelectedTag: " + tab.getTag());
        mSelectedTabTag = tab.getTag();

        List<SectionedGridRecyclerViewAdapter.Section> sections =
                new ArrayList<>();
        List<ICatalogItem> catalogItemList = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(mAppId).get(mSelectedTabTag);
        if (catalogItemList == null) {
            catalogItemList = new ArrayList<>();
        }
        buildData(catalogItemList, sections);
        XRLog.d("catalogItemList: " + catalogItemList);
        XRLog.d("sections: " + sections);
        mAdapter.setData(catalogItemList);
        mSectionedAdapter.setSections(sections, false);
        mAdapter.notifyDataSetChanged();

         /* End the ActionMode */
        if (mActionMode != null) {
            // Finishing the action mode runs onDestroyActionMode, which clears the selection,
            // because selected positions refer to the previous category's list.
            mActionMode.finish();
        }
    }

    @Override
    public void onCoverClick(View v, int position, ICatalogItem issue) {
        XRLog.v("onCoverClick");

        // In selection mode a tap only toggles the item, and the popup menu is suppressed.
        if (isInSelectionMode()) {
            toggleItemSelection(position);
        } else {
            buildAndShowIssuePopupMenu(v, position, issue);
        }
    }

    @Override
    public boolean onCoverLongClick(View v, int position, ICatalogItem issue) {
        XRLog.v("onCoverLongClick");
        // Every long click toggles its item, but the action mode is started only once. While it is
        // open, further long clicks just change the selection.
        enableSelectionMode();
        toggleItemSelection(position);
        if (mActionMode == null) {
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.setTitle(getString(R.string.archive_select_items));
                    mode.setSubtitle(getString(R.string.archive_selected_items, mAdapter.getSelectedItemCount()));
                    mode.getMenuInflater().inflate(R.menu.fragment_archive_contextual_menu, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Runs again after every invalidate from a selection change. When the last
                    // item is deselected the mode finishes, and onDestroyActionMode then leaves
                    // selection mode.
                    if (mAdapter.getSelectedItemCount() > 0) {
                        mode.setSubtitle(getString(R.string.archive_selected_items, mAdapter.getSelectedItemCount()));
                    } else {
                        mode.finish();
                    }
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_select_all:
                            actionSelectAll(mode, item);
                            break;
                        case R.id.action_delete:
                            actionDelete(mode, item);
                            break;
                    }
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Resets everything the mode set up, so the next long click starts a fresh
                    // action mode.
                    mAdapter.unselectAllItems();
                    disableSelectionMode();
                    mActionMode = null;
                }
            });
        }
        return true;
    }

    protected void actionSelectAll(ActionMode mode, MenuItem item) {
        selectAllItems();
    }

    protected void actionDelete(ActionMode mode, MenuItem item) {
        XRLog.d("actionDelete");
        // Show confirmation dialog to delete items
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.archive_delete_selected_items_alert));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDeleteItemsConfirmed();
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    /**
     * Stores the selection size before sending any request, because the selection is cleared only
     * after all DELETED results arrive. Each issue's download is cancelled before its deletion is
     * requested. The non-cancelable dialog counts every pending id, and the receiver dismisses it
     * once the set is empty.
     */
    protected void onDeleteItemsConfirmed() {
        XRLog.d("onDeleteItemsConfirmed");
        HashSet<Integer> selectedPositions = mAdapter.getSelectedPositions();
        selectedPositionsSize = selectedPositions.size();
        for (Integer position : selectedPositions) {
            ICatalogItem issueForPosition = mAdapter.getItemInPosition(position);
            mIssuesToDelete.add(issueForPosition.getId());
            IssueDownloadService.cancelDownloadIssueWithoutDialog(getActivity(), mAppId, issueForPosition);
            IssueDownloadService.deleteIssue(getActivity(), mAppId, issueForPosition);
        }

        // Show wait dialog while deleting operation is performed
        mDeletingProgressDialog = new ProgressDialog(getContext());
        mDeletingProgressDialog.setTitle(getString(R.string.please_wait));
        mDeletingProgressDialog.setMessage(getString(R.string.archive_deleting_items, mIssuesToDelete.size()));
        mDeletingProgressDialog.setCancelable(false);
        mDeletingProgressDialog.show();
    }

    @Override
    public void onMenuButtonClick(View v, int position, ICatalogItem issue) {
        if (!isInSelectionMode()) {
            buildAndShowIssuePopupMenu(v, position, issue);
        }
    }

    protected void buildAndShowIssuePopupMenu(View v, int position, final ICatalogItem issue) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.inflate(R.menu.issue_purchased_menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int menuOptionTag = item.getItemId();
                if (menuOptionTag == R.id.read_action) {
                    XRLog.v("readAction");
                    mIssueActionController.readIssue(getContext(), null, mAppId, issue);
                    return true;
                } else if (menuOptionTag == R.id.download_action) {
                    XRLog.v("downloadAction");
                    mIssueActionController.downloadIssue(getContext(), null, mAppId, issue);
                    return true;
                } else if (menuOptionTag == R.id.summary_action) {
                    XRLog.v("summaryAction");
                    mIssueActionController.showSummary(getContext(), null, mAppId, issue);
                    return true;
                } else if (menuOptionTag == R.id.delete_action) {
                    XRLog.v("deleteAction");
                    // Counts a popup delete as one item so the receiver can detect an emptied
                    // category. The id is not added to mIssuesToDelete, so the set can already be
                    // empty when the DELETED result arrives, and then the grid refreshes at once.
                    selectedPositionsSize = 1;
                    mIssueActionController.deleteIssue(getContext(), null, mAppId, issue);
                    return true;
                }
                return false;
            }
        });

        // State detection
        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        IssueState issueState = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueState(appId, issue);
        MenuItem readAction = popup.getMenu().findItem(R.id.read_action);
        MenuItem downloadAction = popup.getMenu().findItem(R.id.download_action);
        MenuItem summaryAction = popup.getMenu().findItem(R.id.summary_action);
        MenuItem deleteAction = popup.getMenu().findItem(R.id.delete_action);
        // Download is offered only for PURCHASED. Delete is offered for DOWNLOADED, NEED_UPDATE
        // and INCOMPLETE. Read is offered for those three and for READABLE. Summary follows
        // issue.hasSummary in every listed state, and any other state keeps the inflated menu's
        // own visibility.
        switch (issueState) {
            case PURCHASED:
                readAction.setVisible(false);
                downloadAction.setVisible(true);
                summaryAction.setVisible(issue.hasSummary());
                deleteAction.setVisible(false);
                break;
            case NEED_UPDATE:
            case DOWNLOADED:
                readAction.setVisible(true);
                downloadAction.setVisible(false);
                summaryAction.setVisible(issue.hasSummary());
                deleteAction.setVisible(true);
                break;
            case DOWNLOADING:
                readAction.setVisible(false);
                downloadAction.setVisible(false);
                summaryAction.setVisible(issue.hasSummary());
                deleteAction.setVisible(false);
                break;
            case READABLE:
                readAction.setVisible(true);
                downloadAction.setVisible(false);
                summaryAction.setVisible(issue.hasSummary());
                deleteAction.setVisible(false);
                break;
            case DELETING:
                readAction.setVisible(false);
                downloadAction.setVisible(false);
                summaryAction.setVisible(issue.hasSummary());
                deleteAction.setVisible(false);
                break;
            case INCOMPLETE:
                readAction.setVisible(true);
                downloadAction.setVisible(false);
                summaryAction.setVisible(issue.hasSummary());
                deleteAction.setVisible(true);
                break;
            default:
                break;
        }
        popup.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the column count is updated here, and the adapters keep their data.
        mGridLayoutManager.setSpanCount(getResources().getInteger(R.integer.num_columns_archive_grid));
    }

    /**
     * Groups items by year string, orders the years descending, rewrites catalogItemList in place
     * year by year, and adds one section per year starting at the running offset. For example,
     * with years 2019, 2020, 2019 in that order, the list becomes [2020, 2019a, 2019b] with
     * sections (0, "2020") and (1, "2019"). Order inside a year is kept. Either argument being
     * null returns without changes.
     */
    protected void buildData(List<ICatalogItem> catalogItemList, List<SectionedGridRecyclerViewAdapter.Section> sections) {
        if (catalogItemList == null || sections == null) return;

        Map<String, List<ICatalogItem>> itemsByYear = new HashMap<>();
        for (ICatalogItem catalogItem : catalogItemList) {
            List<ICatalogItem> catalogItemListByYear = itemsByYear.get(String.valueOf(catalogItem.getYear()));
            if (catalogItemListByYear == null) {
                catalogItemListByYear = new ArrayList<>();
                catalogItemListByYear.add(catalogItem);
                itemsByYear.put(String.valueOf(catalogItem.getYear()), catalogItemListByYear);
            } else {
                catalogItemListByYear.add(catalogItem);
            }
        }

        // Offset of the next year's first item in the flat list, which is where its header is
        // inserted.
        int section = 0;
        List<String> years = asSortedList(itemsByYear.keySet());
        catalogItemList.clear();
        for (String year : years) {
            sections.add(new SectionedGridRecyclerViewAdapter.Section(section, year));
            section += itemsByYear.get(year).size();
            catalogItemList.addAll(itemsByYear.get(year));
        }
    }

    /**
     * Sorts a copy so the key set is left as it is. Keys are compared as strings, and reverseOrder
     * puts the highest first, so "2020" comes before "2019".
     */
    private static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
        List<T> list = new ArrayList<>(c);
        java.util.Collections.sort(list, Collections.reverseOrder());
        return list;
    }

    protected boolean isInSelectionMode() {
        return mIsInSelectionMode;
    }

    protected void enableSelectionMode() {
        mIsInSelectionMode = true;
    }

    protected void disableSelectionMode() {
        mIsInSelectionMode = false;
    }

    /**
     * invalidate makes the action mode run onPrepareActionMode again, which updates the
     * selected-count subtitle or ends the mode.
     */
    protected void toggleItemSelection(int position) {
        boolean isSelected = mAdapter.toggleItemSelectionState(position);
        // The recycler view holds section headers too, so the item position is converted to its sectioned position
        Integer sectionedPosition = mSectionedAdapter.positionToSectionedPosition(position);
        RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(sectionedPosition);
        viewHolder.itemView.setSelected(isSelected);
        if (mActionMode != null) {
            mActionMode.invalidate();
        }
    }

    protected void selectAllItems() {
        // Selects in the adapter only, and refreshes the action mode subtitle through invalidate.
        mAdapter.selectAllItems();
        if (mActionMode != null) {
            mActionMode.invalidate();
        }
    }

    protected void unselectAllItems() {
        // Called by the receiver after a completed deletion, so stale positions are dropped before
        // the list is replaced.
        mAdapter.unselectAllItems();
        if (mActionMode != null) {
            mActionMode.invalidate();
        }
    }

    protected void setupActionBar(String title, int resourceLogo) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setTitle(title);
        actionBar.setLogo(resourceLogo);
        actionBar.setSubtitle(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the delete size left over from before the pause, so an earlier request cannot
        // match the current item count.
        selectedPositionsSize = 0;
        // Registered here and unregistered in onPause, so DELETED results that arrive while paused
        // are not handled by this fragment.
        downloadResultReceiver.registerReceiver(getContext());
        setupActionBar(getResources().getString(R.string.archive_pages_title), R.drawable.transparent_bg_resource);
        // Replaces the app id taken from configuration in onCreateView with the catalog manager's
        // current one, and the background load and later actions use this value.
        mAppId = VPApplication.getInstance().getCatalogManager().getCurrentAppId();
        if (issueMap == null) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    showWaitDialog();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // Only the catalog query runs off the main thread. All view and adapter work
                    // waits for onPostExecute.
                    issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getOwnedIssues(mAppId);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Tabs are built first so the selected tab's tag is known before the list is
                    // looked up.
                    initCategoryTabBar();
                    initNoContentItems();

                    int selectedTabPosition = categoryBar.getSelectedTabPosition();
                    // The position is -1 when no tab exists, and then the previous tag is kept,
                    // which on a first load is null and gives an empty list.
                    if (selectedTabPosition != -1) {
                        TabLayout.Tab selectedTab = categoryBar.getTabAt(selectedTabPosition);
                        mSelectedTabTag = selectedTab.getTag();
                    }

                    XRLog.d("selected tab: " + mSelectedTabTag);

                    List<SectionedGridRecyclerViewAdapter.Section> sections =
                            new ArrayList<>();
                    List<ICatalogItem> catalogItemList = issueMap.get(mSelectedTabTag);
                    if (catalogItemList == null) {
                        catalogItemList = new ArrayList<>();
                    }

                    buildData(catalogItemList, sections);
                    XRLog.d("catalogItemList: " + catalogItemList);
                    XRLog.d("sections: " + sections);
                    mAdapter = new ArchiveAdapter(catalogItemList);
                    mAdapter.setHasStableIds(true);
                    mAdapter.setOnItemClickListener(FragmentArchive.this);
                    // Wrap adapter with section headers
                    int sectionResourceId = R.layout.view_archive_section;
                    int textResourceId = R.id.section_text;
                    // Wraps mAdapter so section headers take extra positions in the RecyclerView,
                    // which is why toggleItemSelection converts positions.
                    mSectionedAdapter = new SectionedGridRecyclerViewAdapter(getContext(), sectionResourceId, textResourceId, mRecyclerView, mAdapter, sections);
                    mSectionedAdapter.setHasStableIds(true);
                    //Apply this adapter to the RecyclerView
                    mRecyclerView.setAdapter(mSectionedAdapter);
                    dismissWaitDialog();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, so it matches the registration made after
        // super.onResume.
        downloadResultReceiver.unregisterReceiver(getContext());
        super.onPause();
    }

    protected void initCategoryTabBar() {
        List<VPTab> tabs = getTabs();
        // Tabs are replaced only when the map has categories. With an empty map the existing tabs
        // stay, and the visibility check below still runs.
        if (tabs.size() > 0) {
            categoryBar.removeAllTabs();
            for (int i = 0; i < tabs.size(); i++) {
                TabLayout.Tab tab = categoryBar.newTab();
                tab.setText(tabs.get(i).getText());
                tab.setTag(tabs.get(i).getTag());
                categoryBar.addTab(tab);
            }
        }
        // The bar is shown only for two or more categories, the same rule the receiver applies
        // after removing a tab.
        if (categoryBar.getTabCount() > 1) {
            containerTabLayout.setVisibility(View.VISIBLE);
        } else {
            containerTabLayout.setVisibility(View.GONE);
        }
        categoryBar.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                FragmentArchive.this.onTabSelected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    protected void initNoContentItems() {
        // The empty-state view depends only on whether any category exists, not on the selected
        // tab's item count.
        if (issueMap.size() > 0) {
            setNoContentResourcesVisibility(View.GONE);
        } else {
            setNoContentResourcesVisibility(View.VISIBLE);
        }
    }

    /**
     * One tab per category key, in the map's key iteration order. The title serves as both text
     * and tag, so a tag can be used directly as a map key.
     */
    protected List<VPTab> getTabs() {
        List<VPTab> res = new ArrayList<>();
        for (String title : issueMap.keySet()) {
            res.add(new VPTab(title, title));
        }
        return res;
    }

    /**
     * Reuses the dialog while it exists. dismissWaitDialog nulls it, so the next call builds a new
     * one for the current activity.
     */
    protected synchronized void showWaitDialog() {
        if (waitDialog == null) {
            waitDialog = new VPWaitDialog(getActivity(), false, null);
            waitDialog.setCancelable(false);
        }
        waitDialog.show();
    }

    protected synchronized void dismissWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing())
            waitDialog.dismiss();
        waitDialog = null;
    }

    protected void setNoContentResourcesVisibility(int visibility) {
        containerNoContentItems.setVisibility(visibility);
    }

    @Override
    public String getName() {
        return FragmentArchive.class.getSimpleName();
    }

    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.ARCHIVE;
    }

}
