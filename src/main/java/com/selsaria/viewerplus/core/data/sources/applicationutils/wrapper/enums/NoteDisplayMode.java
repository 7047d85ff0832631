/*
 * Converts between note display modes and their string codes; textoverlay is also a
 * NoteContentType code, but each enum parses it on its own.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

public enum NoteDisplayMode {
    PUNCTUAL("punctual"),
    TEXTOVERLAY("textoverlay"),
    FLOAT("float"),
    UNKNOWN("unknown");

    private String value;

    NoteDisplayMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match: "Float" yields UNKNOWN, and a null argument throws
     * NullPointerException.
     */
    public static NoteDisplayMode noteValue(String value) {
        if (value.equals(PUNCTUAL.value)) {
            return PUNCTUAL;
        }
        if (value.equals(TEXTOVERLAY.value)) {
            return TEXTOVERLAY;
        }
        if (value.equals(FLOAT.value)) {
            return FLOAT;
        }
        return UNKNOWN;
    }
}
