/*
 * Shows a list of RSS items as RecyclerView rows, each with an optional image, a title, a
 * description and a publication date. onCreateViewHolder inflates a row and gives its RssHolder
 * the same item list, so a tap can find its item. onBindViewHolder takes the enclosure URL, or
 * else the image URL, and loads it with Universal Image Loader. Rows with a picture get a one-line
 * title and a four-line description. Rows without one hide the image and allow three title lines
 * and eight description lines. Missing text fields are shown as empty strings.
 */
package com.selsaria.viewerplus.ui.rss.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.rss.RssItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.rss.holder.RssHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RSSAdapter extends RecyclerView.Adapter<RssHolder> {
    /**
     * One formatter serves every row: day without a leading zero, full month name in the default
     * locale, four-digit year and 24-hour time.
     */
    private static SimpleDateFormat OUT_FORMATTER = new SimpleDateFormat("d MMMM yyyy HH:mm");
    private Context context;
    private ArrayList<RssItem> rssItems;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public RSSAdapter(Context context, ArrayList<RssItem> rssItems) {
        this.context = context;
        this.rssItems = rssItems;
    }


    @Override
    public RssHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_rss_item, null);
        // The holder gets the adapter's own list reference, so its click handler reads the item at
        // the row's current adapter position.
        return new RssHolder(context, view, rssItems);
    }

    @Override
    public void onBindViewHolder(RssHolder holder, int position) {
        // The enclosure wins whenever it is non-null. An empty enclosure string is still chosen
        // over the image and is then treated as "no image" by the length check below.
        String enc = null;
        if (rssItems.get(position).getEnclosure() != null)
            enc = rssItems.get(position).getEnclosure();
        else
            enc = rssItems.get(position).getImage();
        // The image is cleared before the asynchronous load starts, so a recycled row does not
        // show the previous item's picture while the new one arrives.
        holder.imgRss.setImageResource(R.drawable.transparent_bg_resource);
        if (enc != null && enc.length() > 0) {
            // The image is cached in memory and on disk, and decoded as RGB_565, which uses two
            // bytes per pixel instead of four.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            imageLoader.displayImage(enc, holder.imgRss, options);
            holder.imgRss.setVisibility(View.VISIBLE);
            holder.titleRss.setPadding(0, 10, 0, 0);
            holder.descriptionRss.setEllipsize(TextUtils.TruncateAt.END);
            holder.descriptionRss.setMaxLines(4);
            holder.titleRss.setEllipsize(TextUtils.TruncateAt.END);
            holder.titleRss.setSingleLine(true);
        } else {
            holder.descriptionRss.setEllipsize(TextUtils.TruncateAt.END);
            holder.descriptionRss.setMaxLines(8);
            holder.titleRss.setEllipsize(TextUtils.TruncateAt.END);
            holder.titleRss.setSingleLine(false);
            // This comes after setSingleLine(false), which resets the line limit, so the
            // three-line cap is the one that stays.
            holder.titleRss.setMaxLines(3);
            holder.imgRss.setVisibility(View.GONE);
        }

        if (rssItems.get(position).getTitle() != null) {
            // The title keeps its HTML formatting as spans, while the description below is reduced
            // to plain text.
            Spanned title = Html.fromHtml(rssItems.get(position).getTitle());
            holder.titleRss.setText(title);

        } else
            holder.titleRss.setText("");


        if (rssItems.get(position).getDescription() != null) {
            String description = VPUtilities.getTextFromHtml(rssItems.get(position).getDescription());
            holder.descriptionRss.setText(description);

        } else
            holder.descriptionRss.setText("");

        // A null date clears the field; otherwise a recycled row would keep the previous item's
        // date.
        if (rssItems.get(position).getPubDate() != null)
            holder.dateRss.setText(OUT_FORMATTER.format(rssItems.get(position).getPubDate()));

        else
            holder.dateRss.setText("");


    }


    @Override
    public int getItemCount() {
        return rssItems.size();
    }
}
