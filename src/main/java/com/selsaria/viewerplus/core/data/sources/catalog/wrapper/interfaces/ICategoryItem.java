/*
 * Declares a category node that can form a tree, with getParentId pointing up and
 * setChilds/getChilds holding children of any ICategoryItem subtype.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.List;

public interface ICategoryItem extends Wrapper {

    long getId();

    String getCategoryName();

    String getMagazineId();

    Integer getCategoryPosition();

    Integer getMagazinePosition();

    String getType();

    Long getParentId();

    void setChilds(List<? extends ICategoryItem> childs);

    List<? extends ICategoryItem> getChilds();

}
