package com.selsaria.viewerplus.application.newsstand.issue;

import android.view.View;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

/**
 * Told when the cover of an issue view is tapped.
 */
public interface OnCoverClickListener {

    /**
     * Besides the item, passes the list position and the price string.
     */
    public void onCoverClick(int position, View view, ICatalogItem item, String price);

}
