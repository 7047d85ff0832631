/*
 * Exposes a row of per-issue reader settings, its direction values and its landscape and portrait
 * page counts, through IIssueReaderProperties, with a static helper that wraps a list of rows in
 * order.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IssueReaderPropertiesWrapper implements IIssueReaderProperties {

    private Map<String, Object> map;

    public IssueReaderPropertiesWrapper(Map<String, Object> map) {
        this.map = map;
    }

    public static List<IIssueReaderProperties> wrap(List<Map<String, Object>> maps) {
        List<IIssueReaderProperties> issueProperties = new ArrayList<IIssueReaderProperties>();
        for (Map<String, Object> item : maps)
            issueProperties.add(new IssueReaderPropertiesWrapper(item));
        return issueProperties;

    }

    @Override
    public Long getIssueId() {
        return (Long) map.get("issue_id");
    }

    @Override
    public int getHDirection() {
        // Each int getter unboxes its value, so a row missing that key throws NullPointerException
        // rather than returning zero.
        return (Integer) map.get("h_direction");
    }

    @Override
    public int getVDirection() {
        return (Integer) map.get("v_direction");
    }

    @Override
    public int getNumPagesLandscape() {
        // Reads the "landscape_pages" key; the portrait count below reads "portrait_pages".
        return (Integer) map.get("landscape_pages");
    }

    @Override
    public int getNumPagesPortrait() {
        return (Integer) map.get("portrait_pages");
    }

}
