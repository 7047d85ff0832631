/*
 * Exposes one magazine edition row, a string-keyed map, through IMagazineEdition by casting the
 * value stored under each key, and hands the same map back from unwrap.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazineEdition;

import java.util.Map;

public class MagazineEditionWrapper implements IMagazineEdition {

    Map<String, Object> row = null;

    public MagazineEditionWrapper(Map<String, Object> row) {
        this.row = row;
    }

    @Override
    public String getId() {
        return (String) row.get("id");
    }

    @Override
    public String getMagazineId() {
        return (String) row.get("magazine_id");
    }

    @Override
    public String getName() {
        return (String) row.get("name");
    }

    @Override
    public String getDefaultLanguage() {
        return (String) row.get("default_language");
    }

    @Override
    public int getPosition() {
        // Unboxes to int, so a missing position throws NullPointerException.
        return (Integer) row.get("position");
    }

    @Override
    public Map<String, Object> unwrap() {
        return this.row;
    }

    @Override
    public String toString() {
        // Shows the edition name, which is null if the row has none.
        return this.getName();
    }


}
