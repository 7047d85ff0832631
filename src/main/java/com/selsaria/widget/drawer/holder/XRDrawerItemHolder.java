/*
 * Caches the container, label and icon views of one standard drawer row, found once by id in the
 * inflated row so the adapter can bind and restyle them without searching the layout again.
 */
package com.selsaria.widget.drawer.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xrgraphics_lib.R;

public class XRDrawerItemHolder extends RecyclerView.ViewHolder {

    public TextView textView;
    public ImageView imageView;
    public LinearLayout container;

    public XRDrawerItemHolder(View itemView) {

        super(itemView);

        container = (LinearLayout) itemView.findViewById(R.id.container_drawer_item);
        textView = (TextView) itemView.findViewById(R.id.drawer_item_label);
        imageView = (ImageView) itemView.findViewById(R.id.drawer_item_icon);
    }

}
