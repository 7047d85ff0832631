/*
 * Contract for a stored highlight: its kind, ids tying it to an app, an issue and a reference, and
 * a data string that can be replaced.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

public interface IHighlight extends Wrapper, Synchronizable {
    HighlightType getType();

    Long getId();
    String getAppId();
    Long getIssueId();

    Long getReferenceId();

    String getData();

    void setData(String data);
}
