package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

/**
 * An area of a page; getX/getY/getWidth/getHeight are scaled to the page size, the raw getters
 * are not.
 */
public interface IArea extends Wrapper
{
    Long getAreaId();

    Long getPageId();

    String getType();

    /**
     * Scaled to the page size, for drawing; the raw getters return the stored values unscaled.
     */
    float getX();

    float getY();

    float getWidth();

    float getHeight();

    float getRawX();

    float getRawY();

    float getRawWidth();

    float getRawHeight();

    String getExtraType();

    String getTitle();

    String getCaption();

    boolean isEmbedded();

    String getViewMode();

    String getDefinition();
}
