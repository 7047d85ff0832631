/*
 * Declares storage of screen captures: fetch one by id, list all, add, update, and delete either
 * one capture, the captures of one page of an issue, or every capture of an issue.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IScreenCapture;

import java.util.List;

/**
 * Contract for screen captures.
 */
public interface IScreenCaptureDataSource {
    IScreenCapture getScreenCapture(Object id);
    List<IScreenCapture> getAllScreenCaptures();
    /**
     * Returns an int while update and delete return booleans.
     */
    int addScreenCapture(IScreenCapture screenCapture);
    boolean updateScreenCapture(IScreenCapture screenCapture);
    boolean deleteScreenCapture(Object id);
    boolean deleteScreenCaptures(Object issueId, Object pageId);
    boolean deleteAllScreenCaptures(Object issueId);
}
