/*
 * Two kinds of highlighted item, page or article, with no string codes and no UNKNOWN fallback.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

public enum HighlightedItemType {
    PAGE,
    ARTICLE
}
