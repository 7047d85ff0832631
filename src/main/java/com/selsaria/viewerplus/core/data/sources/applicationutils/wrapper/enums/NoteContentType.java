/*
 * Converts between kinds of note content and their lowercase string codes, so a stored code can be
 * read back into a constant with noteValue and written out again with getValue.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

public enum NoteContentType {
    TEXT("text"),
    TEXTOVERLAY("textoverlay"),
    AUDIO("audio"),
    HYPERLINK("hyperlink"),
    UNKNOWN("unknown");

    private String value;

    NoteContentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Checks the four known codes in turn; anything else, including a different case such as
     * "Text", gives UNKNOWN, and null throws NullPointerException.
     */
    public static NoteContentType noteValue(String value) {
        if (value.equals(TEXT.value)) {
            return TEXT;
        }
        if (value.equals(TEXTOVERLAY.value)) {
            return TEXTOVERLAY;
        }
        if (value.equals(AUDIO.value)) {
            return AUDIO;
        }
        if (value.equals(HYPERLINK.value)) {
            return HYPERLINK;
        }
        return UNKNOWN;
    }
}
