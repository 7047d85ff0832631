/*
 * Exposes one magazine row, held as a string-keyed map, through IMagazine by casting the value
 * under each key on every call; wrap converts a list of rows into wrappers in the same order.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MagazineWrapper implements IMagazine {

    private Map<String, Object> map;

    public MagazineWrapper(Map<String, Object> map) {
        this.map = map;
    }

    /**
     * A null list throws; each map is wrapped as is without copying, so later changes to a map
     * show through its wrapper.
     */
    public static List<IMagazine> wrap(List<Map<String, Object>> maps) {
        List<IMagazine> magazines = new ArrayList<IMagazine>();
        for (Map<String, Object> item : maps)
            magazines.add(new MagazineWrapper(item));
        return magazines;

    }

    @Override
    public String getId() {
        return (String) map.get("id");
    }

    @Override
    public String getPublisherId() {
        return (String) map.get("publisher_id");
    }

    @Override
    public String getName() {
        return (String) map.get("name");
    }

    @Override
    public String getReleasePeriod() {
        return (String) map.get("release_period");
    }

    @Override
    public String getSharingUrl() {
        return (String) map.get("sharing_url");
    }

}
