package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * A path drawn on a page; getId is null-checked by callers, hence boxed.
 */
public interface IPath extends IHighlightedItem {
    Integer getId();
    Long getPageId();
    int getSequenceNumber();
    float getThickness();
    int getColor();
    int getAlpha();

    /**
     * getPoints returns an ArrayList, so callers receive a mutable list of PointF.
     */
    void addPoint(PointF point);
    ArrayList<PointF> getPoints();

    String getPointsHash();
}
