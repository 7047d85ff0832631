/*
 * Wraps the inner item of a catalog item and adds a type string, returned by getItemType.
 */
package com.selsaria.viewerplus.core.data.catalog;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CatalogItemWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

public class KioskCatalogItem extends CatalogItemWrapper {

    String itemType;
    public KioskCatalogItem(ICatalogItem item, String type){
        super(item.unwrap());
        itemType = type;
    }

    public String getItemType() {
        return itemType;
    }
}
