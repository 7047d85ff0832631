/*
 * Enumerates the app's screens and viewer sub-views, pairing each constant with a fixed string
 * name that getName returns; UNKNOW carries an empty string, so it is the only section with no
 * usable name.
 */
package com.selsaria.viewerplus.core;

public enum VPAppSection {

    UNKNOW(""),

    SPLASH("splash"),
    ADV_SPLASH("adv_splash"),

    ISSUE_CATALOG("issuecatalog"),
    MAGAZINE_CATALOG("magazinecatalog"),

    SUMMARY("summary"),
    WEBSITE("website"),
    ARCHIVE("archive"),
    NEWS("news"),
    BINDER("binder"),
    BOOKMARKS("bookmarks"),
    HIGHLIGHTS("highlights"),
    NOTES("notes"),
    LOCATOR("locator"),
    SETTINGS("settings"),
    SUBSCRIPTIONS("subscriptions"),
    LOGIN("login"),
    CONTACTS("contacts"),
    CREDITS("credits"),
    FAQ("faq"),
    PRIVACY("privacy"),
    TERMS("terms"),

    VIEWER("viewer"),
    VIEWER_PREVIEW("viewerpreview"),
    VIEWER_MOSAIC("v_mosaic"),
    VIEWER_INDEX("v_index"),
    VIEWER_SLIDER("v_slider"),
    VIEWER_SEARCH("v_search"),
    VIEWER_RICH_TEXT("v_richtext"),

    VIEWER_HELP("v_help");
    private final String mSectionName;

    VPAppSection(String sectionName) {
        mSectionName = sectionName;
    }

    /**
     * Returns the string given at declaration, which does not always match the constant's
     * spelling, e.g. VIEWER_MOSAIC gives v_mosaic.
     */
    public String getName() {
        return mSectionName;
    }

}
