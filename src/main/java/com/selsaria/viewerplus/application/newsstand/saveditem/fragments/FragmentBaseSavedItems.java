/*
 * Base screen for lists of saved items grouped into tabs. issueMap maps each tab key to its
 * catalog items, and the list shows the selected tab's items through the adapter returned by
 * createAdapter. Subclasses fill issueMap in populateIssueMap and set the empty-state image and
 * texts in setupNoContentResources; here both hooks do nothing. onCreateView finds the views, and
 * onResume reloads the map, resets the adapter, refreshes the empty state and the tabs, and
 * reports that the section was opened.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPTab;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.TypefacedTextView;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentBaseSavedItems extends VPFragment {
	protected TabLayout categoryBar;
	/**
	 * Each key is both the text and the tag of a tab; a key whose list is null is shown as an
	 * empty list.
	 */
	protected Map<String, List<ICatalogItem>> issueMap;
	protected LinearLayout containerNoContentItems;
	protected ImageView icon;
	protected TypefacedTextView label;
	protected TypefacedTextView description;
	protected ListView issueListView;
	/**
	 * An index into getTabs(), so it points at the same tab only while the map's key order stays
	 * the same.
	 */
	protected int lastTabSelected = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// retain this fragment
		this.setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_base_saved_items, container, false);

		this.issueListView = ((ListView) view.findViewById(R.id.saved_items_list));
		this.icon = (ImageView) view.findViewById(R.id.saved_items_no_content_image);
		this.label = (TypefacedTextView) view.findViewById(R.id.saved_items_no_content_label);
		this.description = (TypefacedTextView) view.findViewById(R.id.saved_items_no_content_description);
		this.containerNoContentItems = (LinearLayout) view.findViewById(R.id.container_no_content_items);
		this.categoryBar = (TabLayout) view.findViewById(R.id.container_tab_layout);

		// The map is filled first because setupTabs and setupNoContentItems both read it.
		populateIssueMap();
		setupTabs();
		setupNoContentItems();
		return view;
	}
	
	protected ArrayAdapter<?> createAdapter(int textViewId, List<ICatalogItem> objects){
		// Ignores both arguments and returns an empty adapter; subclasses return one that shows
		// the given items.
		return new ArrayAdapter<ICatalogItem>(getActivity(), 0);
	}
	
    protected void setupActionBar(String title, int iconResId) {
        XRLog.d("setupActionBar - title: " + title + " imgResId: " + iconResId);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(title);
        	actionBar.setLogo(iconResId);
        	actionBar.setSubtitle(null);
        }
    }

	
	protected void setupTabs(){
		initTabs();
	}
	
	protected void initTabs(){
		final List<VPTab> tabList = getTabs();

		if(tabList.size() > 0){
			// The listener is cleared before the tabs are removed and added again, so the rebuild
			// itself neither swaps the adapter nor overwrites lastTabSelected.
			this.categoryBar.setOnTabSelectedListener(null);
			this.categoryBar.removeAllTabs();
			
			for (int i = 0; i < tabList.size(); i++) {
				this.categoryBar.addTab(this.categoryBar.newTab().setText(tabList.get(i).getText()));
			}
			
			this.categoryBar.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					XRLog.d("issueListView "+issueListView+"issueMap - " + issueMap + " tablist " + tabList.get(tab.getPosition()));
					List<ICatalogItem> array = issueMap.get(tabList.get(tab.getPosition()).getTag());
					// A tab whose key maps to null gets an empty list instead of null.
					issueListView.setAdapter(createAdapter(0, array == null ? new ArrayList<>() : array));
					
					lastTabSelected = tab.getPosition();
				}
				
				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
				}
				
				@Override
				public void onTabReselected(TabLayout.Tab tab) {
				}
			});
			// TabLayout selects the first tab added on its own, so selecting tab 0 here counts as
			// a reselect, which does nothing. For that reason the adapter is set directly below
			// for whichever tab is current.
			this.categoryBar.getTabAt(lastTabSelected).select();
			List<ICatalogItem> array = issueMap.get(tabList.get(lastTabSelected).getTag());
			issueListView.setAdapter(createAdapter(0, array == null ? new ArrayList<>() : array));
			
		}
		else{
			// With no tabs, the bar is handled by setupCategoryBar, which in this class hides it
			// because zero tabs is at most one.
			setupCategoryBar();
		}
	}
	
	protected void setupNoContentItems(){
		initNoContentItems();
	}
	
	protected void initNoContentItems(){
		if(issueMap.size() > 0)
			this.containerNoContentItems.setVisibility(View.GONE);
		else{
			setupNoContentResources();
			this.containerNoContentItems.setVisibility(View.VISIBLE);
		}
	}
	
	protected void hideCategoryBar(){
		// A single tab offers no choice, so the bar is shown only when there are two or more tabs.
		if(getTabs().size() <= 1)
			this.categoryBar.setVisibility(View.GONE);
		else
			this.categoryBar.setVisibility(View.VISIBLE);
	}
	
	protected List<VPTab> getTabs(){
		List<VPTab> tabs = new ArrayList<>();
		
		// Tab order follows the iteration order of the map's key set.
		for (String string : issueMap.keySet()) {
			tabs.add(new VPTab(string, string));
		}
		
		return tabs;
	}
	
	protected void setupCategoryBar(){
		hideCategoryBar();		
	}
	
	protected void setupNoContentResources(){
	}
	
	protected void populateIssueMap(){
	}	

	@Override
	public String getName() {
		return FragmentBaseSavedItems.class.getSimpleName();
	}

	@Override
	public VPAppSection getSectionName() {
		return VPAppSection.UNKNOW;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		populateIssueMap();
		if (this.issueMap != null && this.issueMap.size() == 0) {
			// An empty map still gets an adapter over an empty list, so the list drops whatever it
			// showed before. A freshly built TextView has no id set, so the id passed is
			// View.NO_ID.
			issueListView.setAdapter(this.createAdapter(new TextView(getView().getContext()).getId(), new ArrayList<>()));
		} else if (this.issueMap != null) {
			// The map may have shrunk since the tab was chosen. For example, with lastTabSelected
			// at 2 and only two keys left, the index becomes 1, the last tab.
			if(lastTabSelected >= this.issueMap.size()){
				lastTabSelected = this.issueMap.size() - 1;
			}
			issueListView.setAdapter(this.createAdapter(new TextView(getView().getContext()).getId(), issueMap.get(getTabs().get(lastTabSelected).getTag())));
		}
		
		// The empty-state texts are set before setupNoContentItems decides whether to show them;
		// then the tabs and the bar are rebuilt from the reloaded map.
		setupNoContentResources();
		setupNoContentItems();
		setupTabs();
		setupCategoryBar();

	    // Reports the section returned by getSectionName, which subclasses override.
	    VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
	}
}
