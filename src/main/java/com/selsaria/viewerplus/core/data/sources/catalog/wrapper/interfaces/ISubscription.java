package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import com.selsaria.viewerplus.core.purchase.IPurchasableItem;

/**
 * A subscription to a magazine sold in one store (or in all of them); getDurationUnit is day,
 * week, month or year.
 */
public interface ISubscription extends IPurchasableItem {
    String getSku();

    String getAppName();

    /**
     * Counted in getDurationUnit: a duration of 3 with unit month means three months.
     */
    int getDuration();

    String getDurationUnit();

    String getMagazine();

    String getName();

    boolean isActive();

    String getStore();
}
