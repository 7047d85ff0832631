/*
 * Read-only view of one catalog magazine: ids, name, release period and sharing URL.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

/**
 * One magazine of the catalog.
 */
public interface IMagazine {
    String getId();

    String getName();

    String getPublisherId();

    String getReleasePeriod();

    String getSharingUrl();
}
