/*
 * Converts between highlight kinds and their lowercase string codes; codes other than epub and
 * article resolve to UNKNOWN.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

public enum HighlightType {
    EPUB("epub"),
    ARTICLE("article"),
    UNKNOWN("unknown");

    private String value;

    HighlightType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match; the code "unknown" itself reaches UNKNOWN only through the
     * fallback, and null throws NullPointerException.
     */
    public static HighlightType highlightTypeValue(String value) {
        if (value.equals(EPUB.value)) {
            return EPUB;
        }
        if (value.equals(ARTICLE.value)) {
            return ARTICLE;
        }
        return UNKNOWN;
    }
}
