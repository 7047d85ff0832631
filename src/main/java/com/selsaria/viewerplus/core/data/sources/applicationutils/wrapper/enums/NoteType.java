/*
 * Converts between note kinds, page or article, and their string codes, with UNKNOWN for any code
 * not recognised.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

public enum NoteType {
    PAGE("page"),
    ARTICLE("article"),
    UNKNOWN("unknown");

    private String value;

    NoteType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Calls equals on the argument, so null throws NullPointerException.
     */
    public static NoteType noteValue(String value) {
        if (value.equals(PAGE.value)) {
            return PAGE;
        }
        if (value.equals(ARTICLE.value)) {
            return ARTICLE;
        }
        return UNKNOWN;
    }
}
