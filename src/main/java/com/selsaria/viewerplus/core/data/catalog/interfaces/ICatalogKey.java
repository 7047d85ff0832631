package com.selsaria.viewerplus.core.data.catalog.interfaces;

import java.io.Serializable;
import java.util.Map;

/**
 * Settings of one catalog entry (newsstand panel); Serializable so it can travel in an intent.
 */
public interface ICatalogKey extends Serializable {

    String getAppId();

    String getLabel();

    String getSectionId();

    boolean isSingleView();

    String[] getMagazineIds();

    boolean isSelectedAtStartUp();

    boolean mainItemAtStartUp();

    /**
     * Every implementation's fields, this map included, must be Serializable, or passing the key
     * in an intent fails.
     */
    Map<String, String> getProperties();
}
