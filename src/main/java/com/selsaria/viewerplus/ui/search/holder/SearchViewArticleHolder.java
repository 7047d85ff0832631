/*
 * Caches the child views of an article row in search results, so an adapter can fill the section,
 * title, author and teaser text and show or hide the separator without repeated lookups.
 */
package com.selsaria.viewerplus.ui.search.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.graphic.TypefacedTextView;

public class SearchViewArticleHolder extends RecyclerView.ViewHolder {

    public LinearLayout container;
    public TypefacedTextView section;
    public TypefacedTextView title;
    public TypefacedTextView author;
    public TypefacedTextView teaser;
    public View separator;

    public View itemView;
    private Context context;

    /**
     * The context and root view are kept in fields. Each child is found by id once per row, and a
     * layout without one of these ids leaves that field null.
     */
    public SearchViewArticleHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        this.itemView = itemView;
        section = (TypefacedTextView) itemView.findViewById(R.id.item_article_section);
        title = (TypefacedTextView) itemView.findViewById(R.id.item_article_title);
        author = (TypefacedTextView) itemView.findViewById(R.id.item_article_author);
        teaser = (TypefacedTextView) itemView.findViewById(R.id.item_article_teaser);
        container = (LinearLayout) itemView.findViewById(R.id.item_article_container_label);
        separator = itemView.findViewById(R.id.item_article_separator);
    }

}
