/*
 * Supplies a grid of catalog issues, one IssueCardView per item, binding each card to the item at
 * its position. getView reuses recycled views and calls instantiateIssueView only when nothing is
 * recycled, so subclasses can change the card type by overriding that one method.
 */
package com.selsaria.viewerplus.application.newsstand.grid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.selsaria.viewerplus.application.newsstand.issue.view.IssueCardView;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class IssueGridAdapter extends ArrayAdapter<ICatalogItem> {

    private List<ICatalogItem> mItemList;

    public IssueGridAdapter(Context context, int resource, List<ICatalogItem> objects) {
        super(context, resource, objects);
        mItemList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IssueCardView issueView;
        if (convertView == null) {
            issueView = instantiateIssueView(parent.getContext());
            // Only new cards get these fill-the-cell params. Recycled cards keep the params they
            // were given when they were first created.
            issueView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        } else {
            issueView = (IssueCardView) convertView;
        }
        // Rebinds on every call, including for reused views, and passes null as the appId.
        issueView.setItem(null, getItem(position));

        return issueView;
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public ICatalogItem getItem(int position) {
        // With 5 items, position 7 maps to index 2. Positions below getCount() map to themselves.
        int index = position % mItemList.size();
        return mItemList.get(index);
    }

    protected IssueCardView instantiateIssueView(Context context) {
        return new IssueCardView(context);
    }

}
