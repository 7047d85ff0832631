/*
 * A compound view that inflates its own layout into itself and then shows one label and a
 * FlowLayout of ArchiveIssueView children built from catalog items. All three constructors go
 * through init, so label and views are set before setItems can run, and setItems replaces the
 * whole content on each call.
 */
package com.selsaria.viewerplus.application.newsstand.archive;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.FlowLayout;

import java.util.List;

public class ArchiveViewGroup extends LinearLayout {

    private TextView label;
    private FlowLayout views;

    public ArchiveViewGroup(Context context) {
        super(context);
        init(context);
    }

    public ArchiveViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ArchiveViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_archive_viewgroup, this);
        views = (FlowLayout) findViewById(R.id.archive_viewgroup_flow_layout);
        label = (TextView) findViewById(R.id.archive_view_group_label);
    }

    /**
     * Clears the flow before adding, so repeated calls never stack old views on new ones, and an
     * empty list leaves only the label. Each child is bound with the catalog manager's current app
     * id, which is read again for every item.
     */
    public void setItems(String label, List<ICatalogItem> items) {
        this.label.setText(label);
        views.removeAllViews();
        for (ICatalogItem item : items) {
            ArchiveIssueView value = new ArchiveIssueView(getContext());
            value.setItem(item, VPApplication.getInstance().getCatalogManager().getCurrentAppId());
            views.addView(value);
        }
    }

    public FlowLayout getFlowLayout() {
        return views;
    }
}
