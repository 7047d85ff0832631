/*
 * Specializes the saved-items screen for binders. populateIssueMap fills the inherited issueMap
 * from the catalog's bound issues, and setupNoContentResources sets the binder icon and texts
 * shown when the list is empty. createAdapter returns the BindedItemsAdapter from the
 * application.newsstand.saveditem.adapters package, not the class of the same name in this
 * package. getName and getSectionName identify the fragment as the BINDER section.
 */
package com.selsaria.viewerplus.hearstcommons;

import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.application.newsstand.saveditem.fragments.FragmentBaseSavedItems;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.hearst.commons.R;

import java.util.List;

public class VPHearstFragmentSavedBinders extends FragmentBaseSavedItems {
    @Override
    public void onResume() {
        // The action bar title and transparent background are set before the base class resume
        // logic runs.
        setupActionBar(getResources().getString(R.string.binded_pages_title), R.drawable.transparent_bg_resource);
        super.onResume();
    }

    @Override
    public void populateIssueMap() {
        // Each call replaces issueMap with whatever the catalog currently reports as bound issues.
        issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getBindedIssues();

    }

    @Override
    protected void setupNoContentResources() {
        icon.setImageResource(R.drawable.icon_nocontent_binder);
        label.setText(R.string.no_content_binder_text);
        description.setText(R.string.no_content_binder_label);
    }

    @Override
    protected ArrayAdapter<?> createAdapter(int resource, List<ICatalogItem> objects) {
        return new com.selsaria.viewerplus.application.newsstand.saveditem.adapters.BindedItemsAdapter(getActivity(), resource, objects);
    }

    @Override
    public String getName() {
        return VPHearstFragmentSavedBinders.class.getSimpleName();
    }

    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.BINDER;
    }
}
