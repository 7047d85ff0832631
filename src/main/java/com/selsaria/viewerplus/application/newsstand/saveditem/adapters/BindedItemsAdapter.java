/*
 * Gives each catalog item a SavedItemsViewGroup row that lists the pages and articles bound to
 * that item. The catalog is asked again on every getView call, so a row shows what is stored at
 * the moment it is drawn.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.application.newsstand.saveditem.SavedItemsViewGroup;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.ArrayList;
import java.util.List;

public class BindedItemsAdapter extends ArrayAdapter<ICatalogItem> {
	
	/*
	 * Attributes
	 */
	
	private static final VPApplication mApplication = VPApplication.getInstance();
	
	private List<ICatalogItem> objects;

	/*
	 * Constructor(s)
	 */
	
	public BindedItemsAdapter(Context context, int textViewId, List<ICatalogItem> objects) {
		super(context, textViewId, objects);
	}
	
	/*
	 * Supers
	 */

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	SavedItemsViewGroup view;
        // A recycled row is cast straight to SavedItemsViewGroup, which holds as long as every row
        // of this list was built by this adapter.
        if (convertView == null) {
        	view = new SavedItemsViewGroup(parent.getContext());
        } else {
            view = (SavedItemsViewGroup) convertView; // a recycled instance
        }
        
        // pages and articles share one list
        List bindedItems = new ArrayList<>();
    	List<IPage> bindedPages = mApplication.getCatalogManager().getCatalog().getBindedPages(getItem(position).getId());
    	List<IArticle> bindedArticles = mApplication.getCatalogManager().getCatalog().getBindedArticles(getItem(position).getId());
    	bindedItems.addAll(bindedPages);
    	bindedItems.addAll(bindedArticles);
    	
    	// The catalog item's magazine name and label head the row, and the combined pages and
    	// articles form its content.
    	view.setBindedItems(getItem(position).getMagazineName(), getItem(position).getLabel(), bindedItems);
        
        return view;
    }
}
