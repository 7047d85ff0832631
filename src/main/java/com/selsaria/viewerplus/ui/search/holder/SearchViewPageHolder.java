/*
 * Caches the child views of a page row in search results, made of a cover image with page and
 * header text, so an adapter can bind them without repeated lookups.
 */
package com.selsaria.viewerplus.ui.search.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.graphic.TypefacedTextView;

public class SearchViewPageHolder extends RecyclerView.ViewHolder {

    public TypefacedTextView page;
    public ImageView cover;
    public TypefacedTextView header;
    public LinearLayout container;
    public View separator;

    public View itemView;
    private Context context;

    /**
     * The page field is bound to the issue-title view id. Each lookup runs once per row, and a
     * missing id leaves its field null.
     */
    public SearchViewPageHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        this.itemView = itemView;
        container = (LinearLayout) itemView.findViewById(R.id.main_container);
        page = (TypefacedTextView) itemView.findViewById(R.id.item_issue_title);
        cover = (ImageView) itemView.findViewById(R.id.item_issue_cover);
        header = (TypefacedTextView) itemView.findViewById(R.id.item_issue_header);
        separator = itemView.findViewById(R.id.item_issue_separator);
    }

}
