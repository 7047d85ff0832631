/*
 * Maps the string codes page and article to bookmark kinds and back, with UNKNOWN as the fallback
 * for any other code.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

public enum BookmarkType {
    PAGE("page"),
    ARTICLE("article"),
    UNKNOWN("unknown");

    private String value;

    BookmarkType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Compares case-sensitively, so "Page" gives UNKNOWN, and a null argument throws
     * NullPointerException.
     */
    public static BookmarkType bookmarkValue(String value) {
        if (value.equals(PAGE.value)) {
            return PAGE;
        }
        if (value.equals(ARTICLE.value)) {
            return ARTICLE;
        }
        return UNKNOWN;
    }
}
