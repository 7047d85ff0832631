/*
 * Gives each catalog item a SavedItemsViewGroup row listing its highlighted items. These are read
 * from the catalog by the item's id each time the row is drawn.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.application.newsstand.saveditem.SavedItemsViewGroup;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class HighlightsItemsAdapter extends ArrayAdapter<ICatalogItem> {
	
	/*
	 * Attributes
	 */
	
	private static final VPApplication mApplication = VPApplication.getInstance();
	
	private List<ICatalogItem> objects;

	/*
	 * Constructor(s)
	 */
	
	public HighlightsItemsAdapter(Context context, int textViewId, List<ICatalogItem> objects) {
		super(context, textViewId, objects);
	}
	
	/*
	 * Supers
	 */

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	SavedItemsViewGroup view;
        // A reused row is cast to SavedItemsViewGroup, which relies on this list holding only rows
        // of that type.
        if (convertView == null) {
        	view = new SavedItemsViewGroup(parent.getContext());
        } else {
            view = (SavedItemsViewGroup) convertView; // a recycled instance
        }
        
        // The highlights are fetched anew on every call rather than kept in the adapter, so a row
        // shows the catalog's current state.
        List<IHighlightedItem> highlightedItems = mApplication.getCatalogManager().getCatalog().getHighlightedItems(getItem(position).getId());
    	
    	view.setHighlightsItems(getItem(position).getMagazineName(), getItem(position).getLabel(), highlightedItems);
        
        return view;
    }
}
