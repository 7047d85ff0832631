/*
 * Declares a supplement magazine linked to its parent magazine by id, with an application name.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IMagazineSupplement extends Wrapper {

    String getSupplementMagazineId();

    String getParentMagazineId();

    String getApplicationName();

}
