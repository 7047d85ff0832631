package com.selsaria.viewerplus.core.data.wrapper;

import java.util.Map;

/**
 * A view over one stored row; unwrap returns the backing map, keyed by column name.
 */
public interface Wrapper {
    /**
     * Implementations such as PurchasableProductWrapper return their own backing map, not a copy.
     */
    Map<String, Object> unwrap();
}
