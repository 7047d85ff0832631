/*
 * Adds to a category node an issue list and per-locale names: addLocalizedItem stores a name under
 * a locale, which getLocalizedItem(locale) reads back.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import java.util.List;

public interface ICategoryItemExtended extends ICategoryItem {

    void setIssues(List<? extends ICategoryItem> issues);

    List<? extends ICategoryItem> getIssues();

    String getLocalizedItem();

    String getLocale();

    String getLocalizedItem(String locale);

    String getNotLocalizedItem();

    void addLocalizedItem(String locale, String categoryName);

}
