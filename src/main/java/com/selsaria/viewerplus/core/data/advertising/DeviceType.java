package com.selsaria.viewerplus.core.data.advertising;

/**
 * Device class a banner image is made for; the suffix goes into the banner file name and into the
 * "format" parameter of the banner download.
 */
public enum DeviceType {
    /**
     * Each suffix begins with an underscore so it can be appended straight to a base file name.
     */
    SMARTPHONE_LOW("_phone_low"),
    SMARTPHONE_HD("_phone_hd"),
    SMARTPHONE_FULL_HD("_phone_fullhd"),
    TABLET_HD("_tab_hd"),
    TABLET_FULL_HD("_tab_fullhd");

    private final String suffix;

    private DeviceType(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }
}
