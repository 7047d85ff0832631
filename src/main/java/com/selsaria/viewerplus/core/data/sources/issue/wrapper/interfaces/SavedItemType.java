/*
 * The kinds an ISavedItem reports for the saved items list.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

public enum SavedItemType
{
    PAGE,
    ARTICLE,
    NOTE,
    SCREEN_CAPTURE
}
