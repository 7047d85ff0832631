/*
 * Gathers the string identifiers for each kind of extra, so code can compare a type value against
 * these constants instead of repeating literals.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras;

/**
 * Tipos de extra
 */
public final class ExtraTypes
{
    //region IDs
    public static final String GALLERY = "gallery";
    public static final String PHOTO360 = "photo360";
    public static final String RICHTEXT = "richText";
    public static final String VIDEO = "video";
    public static final String AUDIO = "audio";
    public static final String LINK = "link";
    public static final String PAGE_LINK = "pageLink";
    public static final String PAGE_SET_LINK = "pageSetLink";
    public static final String SLIDE = "slide";
    public static final String INDEPTH_POPUP = "indepthPopup";
    /**
     * The constant is named GROUPED but its value is "group", so it matches the shorter string,
     * not "grouped".
     */
    public static final String GROUPED = "group";
    public static final String HTML = "html";
    public static final String INTERACTIVE_TEST = "digitest";
    public static final String ATTACHMENT = "fileAttachment";
    //endregion
}
