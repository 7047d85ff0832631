/*
 * Feeds a list of app-link panel items into a RecyclerView, one NewsstandAppHolder per position.
 * Holders are inflated from the issue thumbnail layout and bound by position, and selection is not
 * tracked for these items.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanelItem;

import java.util.List;

public class RecyclerViewAppAdapter extends VPNewsstandPanelAdapter<NewsstandAppHolder> {

    private List<VPPanelItem> panelItems;
    private MainIssueView mainIssueView;
    ViewGroup mViewGroup;


    public RecyclerViewAppAdapter(List<VPPanelItem> panelItems) {
        this.panelItems = panelItems;
    }

    /**
     * Left empty, so the inherited selection field never changes here and getSelection keeps
     * returning the int default of 0.
     */
    @Override
    public void setSelection(int selection) {

    }

    @Override
    public int getItemCount() {
        // The list must be non-null; the constructor stores the caller's list itself, so later
        // changes to it show up after a notify call.
        return panelItems.size();
    }

    @Override
    public NewsstandAppHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        this.mViewGroup = viewGroup;
        // Inflated with attachToRoot false so RecyclerView adds the view itself while the parent
        // still supplies layout params.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_newsstand_issue_small_holder, viewGroup, false);

        NewsstandAppHolder holder = new NewsstandAppHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(NewsstandAppHolder issueViewSmallHolder, int i) {
        VPPanelItem item = (getItem(i));
        issueViewSmallHolder.setItem(item);
    }

    public VPPanelItem getItem(int position) {
        return panelItems.get(position);

    }
}
