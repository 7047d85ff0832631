/*
 * Shows the saved items of the binder section by plugging binder-specific pieces into
 * FragmentBaseSavedItems: an action bar title, a BindedItemsAdapter, empty-state icon and texts, a
 * section value and the catalog's binded issues. The base class decides when each of these hooks
 * runs.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.fragments;

import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.saveditem.adapters.BindedItemsAdapter;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class FragmentSavedBinders extends FragmentBaseSavedItems {

	@Override
	public void onResume(){
		// The title and background are set before the base class's own resume logic runs.
		super.setupActionBar(getResources().getString(R.string.binded_pages_title),R.drawable.transparent_bg_resource);
		super.onResume();
	}

	@Override
	protected ArrayAdapter<?> createAdapter(int columns, List<ICatalogItem> issuesList) {
		// The adapter is built from getContext(), where the sibling saved-item fragments pass
		// getActivity().
		return new BindedItemsAdapter(getContext(), columns, issuesList);
	}

	@Override
	protected void setupNoContentResources() {
		// Setup No Content Resources
		icon.setImageResource(R.drawable.icon_nocontent_binder);
		label.setText(R.string.no_content_binder_text);
		description.setText(R.string.no_content_binder_label);
	}

	@Override
	public VPAppSection getSectionName() {
		return VPAppSection.BINDER;
	}

	@Override
	public String getName() {
		return FragmentSavedBinders.class.getSimpleName();
	}

	@Override
	public void populateIssueMap() {
		// Each call replaces the issueMap reference with the catalog's current binded issues
		// rather than adding to the old map.
		this.issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getBindedIssues();

	}
}
