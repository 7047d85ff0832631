/*
 * Sorts catalog items newest release date first, then by ascending release rank, then by ascending
 * id, so items sharing a date and rank still get a fixed order.
 */
package com.selsaria.viewerplus.core.data.catalog.comparator;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.Comparator;

public class ReleaseDateComparator implements Comparator<ICatalogItem> {

    @Override
    public int compare(ICatalogItem lhs, ICatalogItem rhs) {
        int result;

        // Descending order for releaseDate
        result = rhs.getReleaseDate().compareTo(lhs.getReleaseDate());
        // A non-zero date result decides alone; rank only breaks ties, and comparing rhs before
        // lhs above makes later dates sort first.
        if (result != 0) return result;

        // Ascending order for releaseRank
        result = new Long(lhs.getReleaseRank()).compareTo(new Long(rhs.getReleaseRank()));
        if (result != 0) return result;

        // Ascending order for id
        result = lhs.getId().compareTo(rhs.getId());
        return result;
    }
}
