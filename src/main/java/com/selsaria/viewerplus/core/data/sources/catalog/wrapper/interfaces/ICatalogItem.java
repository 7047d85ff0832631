/*
 * Declares the read-only view of one catalog entry: ids, label, free, published and test flags,
 * export and release dates, magazine and edition links, cover URLs, language, teaser and rank
 * fields, on top of the Wrapper and IPurchasableItem contracts.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;

import java.util.Date;

public interface ICatalogItem extends Wrapper, IPurchasableItem {

    Long getId();

    String getLabel();

    boolean isFree();

    boolean isPublished();

    Date getLatestExport();

    Date getReleaseDate();

    int getYear();

    String getNumber();

    String getMagazineId();

    String getMagazineEditionId();

    boolean isTest();

    @Override
    String getSku();

    String getCoverSmallUrl();

    String getCoverUrl();

    String getLanguage();

    String getTeaser();

    boolean hasSummary();

    boolean hasPreview();

    String getMagazineName();

    String getIssueCode();

    String getPublisherName();

    int getReleaseRank();

    int getReleaseId();
}
