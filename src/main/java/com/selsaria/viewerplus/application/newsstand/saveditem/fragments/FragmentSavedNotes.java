/*
 * Shows the saved notes section by filling the hooks of FragmentBaseSavedItems: a notes action bar
 * title, a NotesItemsAdapter, empty-state icon and texts, a section value and the catalog's
 * annotated issues. The base class decides when each hook is called.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.fragments;

import android.widget.ArrayAdapter;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.saveditem.adapters.NotesItemsAdapter;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class FragmentSavedNotes extends FragmentBaseSavedItems {

	@Override
	public void onResume(){
		// The title and background are set before the base class's own resume logic runs.
		super.setupActionBar(getResources().getString(R.string.tray_notes),R.drawable.transparent_bg_resource);
		super.onResume();
	}

	@Override
	protected ArrayAdapter<?> createAdapter(int columns, List<ICatalogItem> issuesList) {
		return new NotesItemsAdapter(getActivity(), columns, issuesList);
	}

	@Override
	protected void setupNoContentResources() {
		// Setup No Content Resources
		icon.setImageResource(R.drawable.icon_nocontent_notes);
		label.setText(R.string.no_content_note_text);
		description.setText(R.string.no_content_note_label);
	}

	@Override
	public VPAppSection getSectionName() {
		return VPAppSection.NOTES;
	}

	@Override
	public String getName() {
		return FragmentSavedNotes.class.getSimpleName();
	}

	@Override
	public void populateIssueMap() {
		// Each call swaps issueMap for the catalog's current annotated issues instead of adding to
		// the old map.
		this.issueMap = VPApplication.getInstance().getCatalogManager().getCatalog().getAnnotatedIssues();
		// Logs the string form of the map just assigned, at debug level.
		XRLog.d("issueMap :"+this.issueMap);
		
	}
}
