/*
 * Presents one highlight row, held as a column-name map, through IHighlight. A row comes either
 * from storage, wrapped as is, or from the field constructor, and unwrap() returns that same map.
 * The highlight type is kept as its string value and converted back on read.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighLightWrapper implements IHighlight {

    private Map<String, Object> row;

    public static List<IHighlight> wrap(List<Map<String, Object>> rows) {
        List<IHighlight> result = new ArrayList<>();
        for(Map<String, Object> row: rows){
            result.add(new HighLightWrapper(row));
        }

        return result;
    }

    /**
     * The objectId argument is stored under the "referenceId" key, which getReferenceId reads. No
     * id is set, so getId returns null until the row gains one.
     */
    public HighLightWrapper(HighlightType type, long objectId, long issueId, String appId, String data) {
        this.row = new HashMap<>();

        this.row.put("type", type.getValue());
        this.row.put("referenceId", objectId);
        this.row.put("issue_id", issueId);
        this.row.put("app_id", appId);
        this.row.put("data", data);
    }

    public HighLightWrapper(Map<String, Object> row) {
        this.row = row;
    }

    @Override
    public Map<String, Object> unwrap() {
        return this.row;
    }

    @Override
    public Long getId() {
        // The id is cast to Long, so the stored value must be a Long or null. A missing id gives
        // null rather than -1.
        return (Long) row.get("id");
    }

    @Override
    public Long getReferenceId() {
        return (Long) row.get("referenceId");
    }

    @Override
    public Long getIssueId() {
        return (Long) row.get("issue_id");
    }

    @Override
    public String getAppId() {
        return (String) row.get("app_id");
    }

    @Override
    public String getData() {
        // A missing data key gives null.
        return this.row.get("data") != null? (String) this.row.get("data"): null;
    }

    @Override
    public void setData(String data) {
        this.row.put("data", data);
    }

    /**
     * The row keeps no timestamp, so the value passed in is dropped.
     */
    @Override
    public void setTimestamp(long timestamp) {
        //No timestamp to set
    }

    @Override
    public String getSynchId(){
        return (String) this.row.get("synchId");
    }

    @Override
    public void setSynchId(String synchId){
        this.row.put("synchId", synchId);
    }

    @Override
    public String getUserId() {
        return (String) row.get("userId");
    }

    @Override
    public void setUserId(String userId) {
        row.put("userId", userId);
    }

    @Override
    public HighlightType getType() {
        // Converts the stored string back through HighlightType.highlightTypeValue.
        return HighlightType.highlightTypeValue((String) row.get("type"));
    }
}
