/*
 * Extends a category node with its issues, a raw item string kept in the row, and per-locale
 * translations of that item. The locale given at construction picks which translation
 * getLocalizedItem returns, while getLocalizedItem(String) looks up any other locale. Translations
 * live in their own map and are filled only through addLocalizedItem, so they stay empty until the
 * caller adds them.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItemExtended;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryWrapperExtended extends CategoryWrapper implements
        ICategoryItemExtended {

    List<? extends ICategoryItem> issues = new ArrayList<ICategoryItem>();
    Map<String, String> localizedItems = new HashMap<String, String>();
    String mLocale;

    public CategoryWrapperExtended(
            String locale,
            long id, Long parentId, String type,
            String categoryName, Integer categoryPosition, String magazineId,
            Integer magazinePosition, String item, List<? extends ICategoryItem> childs,
            List<? extends ICategoryItem> issues) {

        super(id, parentId, type,
                categoryName, categoryPosition, magazineId,
                magazinePosition, childs);
        // Added after the parent constructor has built the row map, since that map does not exist
        // before super returns.
        row.put("item", item);
        mLocale = locale;
        this.issues = issues;
    }

    /**
     * Leaves issues as the initial empty list; the other constructors store the given list, which
     * may be null and, unlike getChilds, is returned as is.
     */
    public CategoryWrapperExtended(String locale, Map<String, Object> row) {
        super(row);
        mLocale = locale;

    }

    public CategoryWrapperExtended(String locale, Map<String, Object> row, List<? extends ICategoryItem> childs, List<? extends ICategoryItem> issues) {
        super(row, childs);
        mLocale = locale;
        this.issues = issues;
    }

    @Override
    public List<? extends ICategoryItem> getIssues() {
        return this.issues;
    }

    @Override
    public void setIssues(List<? extends ICategoryItem> issues) {
        this.issues = issues;
    }

    @Override
    public String getLocale() {
        return mLocale;
    }

    @Override
    public String getNotLocalizedItem() {
        return (String) row.get("item");
    }

    @Override
    public String getLocalizedItem() {
        // Returns null until addLocalizedItem has stored an item for the construction locale.
        return localizedItems.get(mLocale);
    }

    @Override
    public String getLocalizedItem(String locale) {
        return localizedItems.get(locale);
    }

    @Override
    public void addLocalizedItem(String locale, String item) {
        // A second call for the same locale replaces the earlier item.
        localizedItems.put(locale, item);
    }

}
