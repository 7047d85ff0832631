/*
 * Gives each catalog item a SavedItemsViewGroup row listing the notes stored for that issue. The
 * notes are fetched from the catalog by the item's id on every getView call.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.application.newsstand.saveditem.SavedItemsViewGroup;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class NotesItemsAdapter extends ArrayAdapter<ICatalogItem> {
	
	/*
	 * Attributes
	 */
	
	private static final VPApplication mApplication = VPApplication.getInstance();
	
	private List<ICatalogItem> objects;

	/*
	 * Constructor(s)
	 */
	
	public NotesItemsAdapter(Context context, int textViewId, List<ICatalogItem> objects) {
		super(context, textViewId, objects);
	}
	
	/*
	 * Supers
	 */

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	SavedItemsViewGroup view;
        // A reused row is cast to SavedItemsViewGroup, which holds only while every row in this
        // list is of that type.
        if (convertView == null) {
        	view = new SavedItemsViewGroup(parent.getContext());
        } else {
            view = (SavedItemsViewGroup) convertView; // a recycled instance
        }
        
        List<INote> notes = mApplication.getCatalogManager().getCatalog().getIssueNotes(getItem(position).getId());
    	
    	// The magazine name and label of the item at this position head the row, and its notes
    	// fill it.
    	view.setNotesItems(getItem(position).getMagazineName(), getItem(position).getLabel(), notes);
        
        return view;
    }
}
