/*
 * Declares storage operations for per-issue local properties. They read all entries as a map keyed
 * by Long, read one by issue id, insert or update one or many entries, and delete by issue id.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.ILocalIssueProperties;

import java.util.List;
import java.util.Map;

public interface ILocalIssuePropertiesDataSource {
    Map<Long, ILocalIssueProperties> getAllIssueLocalProperties();
    ILocalIssueProperties getIssueProperties(Long issueId);
    boolean insertOrUpdateLocalIssueProperties(ILocalIssueProperties localIssueProperties);
    boolean insertOrUpdateMultipleLocalIssueProperties(List<ILocalIssueProperties> localIssuePropertiesList);
    boolean deleteLocalIssueProperties(Long issueId);
}
