/*
 * Contract for an item marked as highlighted, identified by app, issue and object id, whose target
 * wrapper is fetched through a Context.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightedItemType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IHighlightedItem extends Wrapper, Synchronizable {
    HighlightedItemType getType();
    String getAppId();
    Long getIssueId();
    Long getObjectId();

    Wrapper getObject(Context context);
}
