/*
 * A stored digitest tied to an issue, page, area and object, whose report and result text callers
 * may rewrite. It syncs, shows among saved items and sorts against other digitests.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISavedItem;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.Date;

public interface IDigitest extends Wrapper, Synchronizable, ISavedItem, Comparable<IDigitest> {
    int getId();
    Long getIssueId();
    Long getPageId();
    Long getAreaId();
    Long getObjectId();
    String getAppId();

    String getReport();
    void setReport(String report);

    String getResult();
    void setResult(String result);

    /**
     * The area the digitest belongs to.
     */
    Wrapper getObject(Context context);

    Date getTimestamp();
}
