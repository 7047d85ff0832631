/*
 * Declares a magazine edition with a string id, name, position and default language, linked to its
 * magazine by id.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IMagazineEdition extends Wrapper {
    String getId();

    String getName();

    int getPosition();

    String getMagazineId();

    String getDefaultLanguage();
}
