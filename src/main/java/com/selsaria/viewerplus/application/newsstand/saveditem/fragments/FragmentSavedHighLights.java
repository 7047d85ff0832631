/*
 * Shows the saved items of the highlights section by filling the hooks of FragmentBaseSavedItems:
 * an action bar title, a HighlightsItemsAdapter, empty-state icon and texts, a section value and
 * the catalog's highlighted issues. The base class decides when each hook is called.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.fragments;

import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.saveditem.adapters.HighlightsItemsAdapter;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class FragmentSavedHighLights extends FragmentBaseSavedItems {

	@Override
	public void onResume(){
		// The title and background are set before the base class's own resume logic runs.
		super.setupActionBar(getResources().getString(R.string.highlighted_pages_title),R.drawable.transparent_bg_resource);
		super.onResume();
	}

	@Override
	protected ArrayAdapter<?> createAdapter(int columns, List<ICatalogItem> issuesList) {
		// The column count and issue list come from the base class and are passed through
		// unchanged.
		return new HighlightsItemsAdapter(getActivity(), columns, issuesList);
	}

	@Override
	protected void setupNoContentResources() {
		// Setup No Content Resources
		icon.setImageResource(R.drawable.icon_nocontent_marker);
		label.setText(R.string.no_content_highlight_text);
		description.setText(R.string.no_content_highlight_label);
	}

	@Override
	public VPAppSection getSectionName() {
		return VPAppSection.HIGHLIGHTS;
	}

	@Override
	public String getName() {
		return FragmentSavedHighLights.class.getSimpleName();
	}

	@Override
	public void populateIssueMap() {
		// Each call swaps issueMap for the catalog's current highlighted issues instead of adding
		// to the old map.
		this.issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getHighlightedIssues();
		
	}
}
