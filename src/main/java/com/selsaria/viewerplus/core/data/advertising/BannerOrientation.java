package com.selsaria.viewerplus.core.data.advertising;

/**
 * Orientation of a banner image; the name goes into the banner file name and into the
 * "orientation" parameter of the banner download.
 */
public enum BannerOrientation {
    PORTRAIT("port"),
    LANDSCAPE("land"),
    UNSPECIFIED("any");

    /**
     * Only a field. Enum.name() still returns PORTRAIT, LANDSCAPE or UNSPECIFIED.
     */
    private final String name;

    private BannerOrientation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
