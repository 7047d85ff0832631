/*
 * A stored screen capture with an int id and a timestamp that syncs, shows among saved items and
 * sorts against others.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISavedItem;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.Date;

public interface IScreenCapture extends Wrapper, Synchronizable, ISavedItem, Comparable<IScreenCapture> {
    int getId();
    Date getTimestamp();
}
