/*
 * Caches the container and label of one section-header row, found by id when the row is inflated,
 * along with the context passed in by the adapter; the adapter sets only the label text.
 */
package com.selsaria.widget.drawer.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xrgraphics_lib.R;

public class XRDrawerSectionHeaderHolder extends RecyclerView.ViewHolder {

    public Context context;
    public TextView textView;
    public LinearLayout container;

    public XRDrawerSectionHeaderHolder(Context context, View itemView) {

        super(itemView);

        this.context = context;

        container = (LinearLayout) itemView.findViewById(R.id.container_drawer_section_header);
        textView = (TextView) itemView.findViewById(R.id.drawer_section_header_label);
    }

}
