/*
 * Hosts the multi-index fragment, forwarding the section id from the launching intent to each
 * fragment it shows. While the activity is resumed, a goto-page broadcast ends it with RESULT_OK
 * and the chosen page position as its result. The receiver is registered in onResume and
 * unregistered in onPause, so only the foreground instance reacts. Each resume also records an
 * index-open event for the current issue's catalog item.
 */
package com.selsaria.viewerplus.application.multi_index;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleFragmentActivity;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

public class VPIndexActivityNew extends VPLifeCycleFragmentActivity {

    /**
     * Serves both as the intent extra key and as the fragment argument key. A missing extra yields
     * -1.
     */
    public static final String CURRENT_SECTION_ID = "CURRENT_SECTION_ID";
    long currentSectionID;

    private FragmentTransaction fm;

    protected TabLayout tabLayout;
    /**
     * Only position is used: the result extra pagePosition holds position - 1, so position 5
     * returns 4.
     */
    private GotoPageReceiver mGotoPageReceiver = new GotoPageReceiver() {
        @Override
        public void onGotoPage(String from, Long pageId, Long articleOid, int position, boolean previewOnIndex) {
                Intent intent = new Intent();
                intent.putExtra("pagePosition", position - 1);
                VPIndexActivityNew.this.setResult(RESULT_OK, intent);
                finish();
        }
    };

    /**
     * Parallel to fragmentsIndex, where entry i titles fragment i. getTabsCount counts titles, so
     * both arrays must stay the same length.
     */
    int[] tabTitleResources = {R.string.index_general};
    VPFragment[] fragmentsIndex = {new FragmentMultiIndex()};

    protected int lastTabSelected = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentSectionID = getIntent().getLongExtra(CURRENT_SECTION_ID, -1);
        setContentView(R.layout.activity_multi_index);
        setupActionBar();
        // Shows the fragment at lastTabSelected, which is 0 on creation.
        showFragment(fragmentsIndex[lastTabSelected]);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The action bar's home button behaves exactly like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected int getTabsCount() {
        return tabTitleResources.length;
    }

    protected CharSequence getTabTitle(int position) {
        return getResources().getString(tabTitleResources[position]);
    }

    /**
     * Rebuilds the tabs from tabTitleResources, then shows the fragment for lastTabSelected.
     */
    private void initTabs() {
        tabLayout = (TabLayout) findViewById(R.id.container_tab_layout);
        tabLayout.removeAllTabs();
        for (int i = 0; i < getTabsCount(); i++) {
            tabLayout.addTab(tabLayout.newTab().setText(getTabTitle(i)));
        }

        // The listener is attached after the tabs are added, so adding tabs triggers no
        // showFragment. Only later tab selections swap fragments and update lastTabSelected.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showFragment(fragmentsIndex[tab.getPosition()]);
                lastTabSelected = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        showFragment(fragmentsIndex[lastTabSelected]);
    }

    /**
     * Overwrites the fragment's arguments with the current section id each time, then swaps it
     * into main_fragment. The commit runs asynchronously.
     */
    public void showFragment(VPFragment fragment) {
        Bundle args = new Bundle();
        args.putLong(CURRENT_SECTION_ID, currentSectionID);
        fragment.setArguments(args);
        fm = getSupportFragmentManager().beginTransaction();
        fm.replace(R.id.main_fragment, fragment);
        fm.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGotoPageReceiver.registerReceiver(this);
        ICatalogItem catalogItem = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem();
        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(VPAppSection.VIEWER_INDEX, catalogItem);
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause so no goto-page result arrives after the activity
        // leaves the foreground.
        mGotoPageReceiver.unregisterReceiver(this);
        super.onPause();
    }
}
