/*
 * Enumerates ad placements, each paired with the exact string used for it in banner data.
 * getFromString turns such a string back into its constant and falls back to UNKNOWN for anything
 * it does not recognise.
 */
package com.selsaria.viewerplus.core.data.advertising;

public enum BannerPosition {
    SPONSOR_LOGO("sponsorLogo"),
    SPLASH_PAGE("splashPage"),
    CATALOG_BOTTOM_T("catalogBottom-T"),
    CATALOG_BOTTOM_S("catalogBottom-S"),
    INTERSTITIAL("interstitial"),
    PROMOBOX("promoBox"),
    VIEWER_FOOTER_FIXED("viewerFooterFixed"),
    VIEWER_FOOTER_EXPANDABLE("viewerFooterExpandable"),
    VIEWER_PRE_COVER("viewerPreCover"),
    VIEWER_SPLASH("viewerSplash"),
    SECONDEXPERIENCE_PROMOBOX("secondexperience_promobox"),
    KIOSK_BOTTOM("kioskBottom"),
    UNKNOWN("unknown");

    private final String name;

    private BannerPosition(String name) {
        this.name = name;
    }

    /**
     * Returns the data string, such as "catalogBottom-T", not the constant name that Enum.name()
     * gives.
     */
    public String getName() {
        return name;
    }
    /**
     * The comparison is exact and case-sensitive, and name must be non-null. For example,
     * "catalogBottom-T" gives CATALOG_BOTTOM_T, while "CatalogBottom-T" gives UNKNOWN. A new
     * constant needs its own branch here; without one, its string maps to UNKNOWN.
     */
    public static BannerPosition getFromString(String name){
        if(name.equals(SPONSOR_LOGO.name))
            return SPONSOR_LOGO;
        if(name.equals(SPLASH_PAGE.name))
            return SPLASH_PAGE;
        if(name.equals(CATALOG_BOTTOM_T.name))
            return CATALOG_BOTTOM_T;
        if(name.equals(CATALOG_BOTTOM_S.name))
            return CATALOG_BOTTOM_S;
        if(name.equals(KIOSK_BOTTOM.name))
            return KIOSK_BOTTOM;
        if(name.equals(INTERSTITIAL.name))
            return INTERSTITIAL;
        if(name.equals(PROMOBOX.name))
            return PROMOBOX;
        if(name.equals(VIEWER_FOOTER_FIXED.name))
            return VIEWER_FOOTER_FIXED;
        if(name.equals(VIEWER_FOOTER_EXPANDABLE.name))
            return VIEWER_FOOTER_EXPANDABLE;
        if(name.equals(VIEWER_PRE_COVER.name))
            return VIEWER_PRE_COVER;
        if(name.equals(VIEWER_SPLASH.name))
            return VIEWER_SPLASH;
        if(name.equals(SECONDEXPERIENCE_PROMOBOX.name))
            return SECONDEXPERIENCE_PROMOBOX;

        return UNKNOWN;
    }
}
