package com.selsaria.viewerplus.viewer;

import android.graphics.Point;
import android.graphics.Rect;

import java.io.File;

/**
 * One page to render: the single-page PDF file, the area the page is fitted into and whether the
 * file is ciphered. With a patch set, only that part of the page scaled to the patch page size is
 * rendered (zoom).
 */
public class RenderingRequest {

    private final int mId;
    private final File mFile;
    private final Point mAvailableArea;
    private final boolean mCiphered;
    private Point mPatchPageSize;
    private Rect mPatchArea;

    public RenderingRequest(int id, File file, Point availableArea, boolean ciphered) {
        mId = id;
        mFile = file;
        mAvailableArea = availableArea;
        mCiphered = ciphered;
    }

    public int getId() {
        return mId;
    }

    public File getFile() {
        return mFile;
    }

    public Point getAvailableArea() {
        return mAvailableArea;
    }

    public boolean isCiphered() {
        return mCiphered;
    }

    /**
     * Renders only the area of the page drawn at pageSize pixels.
     */
    public void setPatch(Point pageSize, Rect area) {
        mPatchPageSize = pageSize;
        mPatchArea = area;
    }

    public Point getPatchPageSize() {
        return mPatchPageSize;
    }

    public Rect getPatchArea() {
        return mPatchArea;
    }
}
