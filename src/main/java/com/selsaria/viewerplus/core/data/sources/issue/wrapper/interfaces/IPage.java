/*
 * Exposes a page's identity within its issue, its display size and flags, and the local files for
 * its thumbnail and PDF, on top of the Wrapper and ISavedItem contracts.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.io.File;

public interface IPage extends Wrapper, ISavedItem
{
    //region Data
    Long getId();

    Long getIssueId();

    int getPosition();

    String getLabel();

    boolean isPreview();

    float getWidth();

    float getHeight();

    boolean isRaster();

    File getThumbFile();

    File getPDFFile();
    //endregion
}
