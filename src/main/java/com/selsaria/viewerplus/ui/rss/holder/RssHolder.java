/*
 * Holds the image, title, description and date views of one RSS row, looked up by id when the
 * holder is built. The whole row is its own click listener. A tap finds the row's current adapter
 * position, takes that item from the list shared with the adapter and shows it in a
 * VPRssItemDetailsDialog with a translucent, title-less theme.
 */
package com.selsaria.viewerplus.ui.rss.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.rss.RssItem;
import com.selsaria.viewerplus.ui.rss.VPRssItemDetailsDialog;

import java.util.ArrayList;

public class RssHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public ImageView imgRss;
    public TextView titleRss;
    public TextView descriptionRss;
    public TextView dateRss;
    private ArrayList<RssItem> rssItems;
    private Context context;

    public RssHolder(Context context, View itemView, ArrayList<RssItem> rssItems) {
        super(itemView);
        this.rssItems = rssItems;
        this.context = context;
        itemView.setOnClickListener(this);
        imgRss = (ImageView) itemView.findViewById(R.id.rss_item_image);
        titleRss = (TextView) itemView.findViewById(R.id.rss_item_title);
        descriptionRss = (TextView) itemView.findViewById(R.id.rss_item_description);
        dateRss = (TextView) itemView.findViewById(R.id.rss_item_date);
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        // getAdapterPosition returns NO_POSITION while the row is being removed or its data has
        // changed but not yet been laid out. Indexing the list with it would throw, so the tap is
        // ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        VPRssItemDetailsDialog dialog = new VPRssItemDetailsDialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setItem(rssItems.get(position));
        dialog.show();

    }
}
