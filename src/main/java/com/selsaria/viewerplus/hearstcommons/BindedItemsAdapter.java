/*
 * Builds one list row per catalog item, showing that item's binded pages. getView reuses a
 * recycled row when it gets one. It looks up the item's pages in the application catalog by item
 * id and passes the magazine name, the label and those pages to the row.
 */
package com.selsaria.viewerplus.hearstcommons;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISavedItem;

import java.util.ArrayList;
import java.util.List;

public class BindedItemsAdapter extends ArrayAdapter<ICatalogItem> {
    private static final VPApplication mApplication = VPApplication.getInstance();

    public BindedItemsAdapter(Context context, int resource, List<ICatalogItem> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VPHearstSavedItemsViewGroup row;
        // The cast of a recycled view holds because this adapter only ever creates
        // VPHearstSavedItemsViewGroup rows.
        if (convertView == null) {
            row = new VPHearstSavedItemsViewGroup(parent.getContext());
        } else {
            row = (VPHearstSavedItemsViewGroup) convertView;
        }
        // The catalog's pages are copied into a fresh list, so each row gets its own list rather
        // than the collection the catalog returned.
        List<ISavedItem> bindedPages = new ArrayList<ISavedItem>();
        bindedPages.addAll(mApplication.getCatalogManager().getCatalog().getBindedPages(getItem(position).getId()));
        row.setBindedItems(getItem(position).getMagazineName(), getItem(position).getLabel(), bindedPages);
        return row;
    }

}
