/*
 * Reads issue property rows, each a name and value pair tied to an issue id, from string-keyed
 * maps. Callers can either wrap the rows as IIssueProperties objects or flatten them straight into
 * a name-to-value map.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IssuePropertiesWrapper implements IIssueProperties {


    private Map<String, Object> map;

    public IssuePropertiesWrapper(Map<String, Object> map) {
        this.map = map;
    }

    public static List<IIssueProperties> wrap(List<Map<String, Object>> maps) {
        List<IIssueProperties> issueProperties = new ArrayList<IIssueProperties>();
        for (Map<String, Object> item : maps)
            issueProperties.add(new IssuePropertiesWrapper(item));
        return issueProperties;

    }

    /**
     * Wraps each row only to read its name and value, ignoring the issue id. When two rows share a
     * name the later one wins, so rows named "a" with values "1" then "2" yield a map holding "a"
     * to "2".
     */
    public static Map<String, String> toMapProperties(List<Map<String, Object>> maps) {
        Map<String, String> issueProperties = new HashMap<String, String>();
        for (Map<String, Object> item : maps) {
            IssuePropertiesWrapper obj = new IssuePropertiesWrapper(item);
            issueProperties.put(obj.getName(), obj.getValue());
        }
        return issueProperties;

    }

    @Override
    public Long getId() {
        // Reads the "issue_id" key, not "id".
        return (Long) map.get("issue_id");
    }

    @Override
    public String getName() {
        return (String) map.get("name");
    }

    @Override
    public String getValue() {
        return (String) map.get("value");
    }

}
