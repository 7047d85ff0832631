/*
 * Gives each catalog item a SavedItemsViewGroup row listing the bookmarks saved for it. The
 * bookmarks are looked up in the catalog by the item's id on each getView call.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.application.newsstand.saveditem.SavedItemsViewGroup;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class BookmarkItemsAdapter extends ArrayAdapter<ICatalogItem> {
	
	/*
	 * Attributes
	 */
	
	private static final VPApplication mApplication = VPApplication.getInstance();

	/*
	 * Constructor(s)
	 */
	
	public BookmarkItemsAdapter(Context context, int textViewId, List<ICatalogItem> objects) {
		super(context, textViewId, objects);
	}
	
	/*
	 * Supers
	 */

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	SavedItemsViewGroup view;
        // A row is reused when the list offers one; the cast relies on every row of this list
        // being a SavedItemsViewGroup.
        if (convertView == null) {
        	view = new SavedItemsViewGroup(parent.getContext());
        } else {
            view = (SavedItemsViewGroup) convertView; // a recycled instance
        }
        
    	List<IBookmark> bookmarks = mApplication.getCatalogManager().getCatalog().getBookmarks(getItem(position).getId());
    	
    	// Each getItem(position) call reads the same item, whose magazine name and label become
    	// the heading above its bookmarks.
    	view.setBookmarksItems(getItem(position).getMagazineName(), getItem(position).getLabel(), bookmarks);
        
        return view;
    }
}
