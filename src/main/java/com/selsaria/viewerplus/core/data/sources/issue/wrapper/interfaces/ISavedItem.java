package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

/**
 * An item that can be listed among the saved items.
 */
public interface ISavedItem
{
    /**
     * Tells a saved items list which SavedItemType kind this item is.
     */
    SavedItemType getSavedItemType();
}
