/*
 * Holds one category node as a row map plus a list of child nodes, so a category tree can be built
 * either from database rows or from explicit values. The field constructor writes each value into
 * a new map under the same keys the getters read, so both construction paths are read the same
 * way. Children are kept apart from the row and can be replaced at any time through setChilds.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryWrapper implements ICategoryItem {

    Map<String, Object> row;
    /**
     * Starts as an empty list, which the map-only constructor keeps; the other constructors and
     * setChilds may replace it with null.
     */
    List<? extends ICategoryItem> childs = new ArrayList<ICategoryItem>();

    public CategoryWrapper(
            long id, Long parentId, String type,
            String categoryName, Integer categoryPosition, String magazineId,
            Integer magazinePosition, List<? extends ICategoryItem> childs) {

        row = new HashMap<String, Object>();
        // The long id is boxed to Long here, which is the type getId casts back to.
        row.put("id", id);
        row.put("parent", parentId);
        row.put("type", type);
        row.put("category_name", categoryName);
        row.put("category_position", categoryPosition);
        row.put("magazine_id", magazineId);
        row.put("magazine_position", magazinePosition);
        this.childs = childs;
    }

    public CategoryWrapper(Map<String, Object> row) {
        this.row = row;

    }

    public CategoryWrapper(Map<String, Object> row, List<? extends ICategoryItem> childs) {
        this(row);
        this.childs = childs;
    }

    @Override
    public Map<String, Object> unwrap() {
        return this.row;
    }

    @Override
    public long getId() {
        // Unboxes to long, so a row without an id throws NullPointerException.
        return (Long) row.get("id");
    }

    @Override
    public Long getParentId() {
        return (Long) row.get("parent");
    }

    @Override
    public String getType() {
        return (String) row.get("type");
    }

    @Override
    public String getCategoryName() {
        return (String) row.get("category_name");
    }

    @Override
    public Integer getCategoryPosition() {
        return (Integer) row.get("category_position");
    }

    @Override
    public String getMagazineId() {
        return (String) row.get("magazine_id");
    }

    @Override
    public Integer getMagazinePosition() {
        return (Integer) row.get("magazine_position");
    }

    @Override
    public List<? extends ICategoryItem> getChilds() {
        // When no list is set, a new empty list is returned on each call, so items added to it are
        // not kept.
        return childs != null ? childs : new ArrayList<ICategoryItem>();
    }

    @Override
    public void setChilds(List<? extends ICategoryItem> childs) {
        this.childs = childs;
    }

}
