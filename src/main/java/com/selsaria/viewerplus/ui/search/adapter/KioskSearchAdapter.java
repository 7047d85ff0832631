/*
 * Shows a list of catalog items as issue cards: each row inflates the issue card layout and hands
 * its catalog item to the holder's card view. The item count is the list's size.
 */
package com.selsaria.viewerplus.ui.search.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.ui.search.holder.KioskSearchHolder;

import java.util.List;

public class KioskSearchAdapter  extends RecyclerView.Adapter<KioskSearchHolder>{

    /**
     * The list is kept by reference, not copied. Changes made by the caller show up once the
     * adapter is notified.
     */
    private List<ICatalogItem> uniqueIssuesGrid;

    public KioskSearchAdapter(List<ICatalogItem> uniqueIssuesGrid) {
        this.uniqueIssuesGrid = uniqueIssuesGrid;
    }

    @Override
    public KioskSearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_issue_card_view, parent, false);
        return new KioskSearchHolder(v);
    }

    @Override
    public void onBindViewHolder(KioskSearchHolder holder, int position) {
        ICatalogItem item = uniqueIssuesGrid.get(position);

        // The first argument is passed as null; only the item is supplied.
        holder.issueCardView.setItem(null, item);
    }

    @Override
    public int getItemCount() {
        return uniqueIssuesGrid.size();
    }
}
