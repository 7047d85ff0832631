/*
 * Presents one digitest row, held as a column-name map, through IDigitest. The row records a
 * report and a result tied to an issue, page, area and object. Rows are wrapped as loaded, or
 * built from their fields, and unwrap() returns the same map for storage. Instances are ordered by
 * timestamp. getObject resolves the area through the IssueDataSource singleton.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IDigitest;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.SavedItemType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DigitestWrapper implements IDigitest {

    /**
     * This map is shared with the caller, so setters write straight into the row that unwrap()
     * returns.
     */
    private Map<String, Object> map;

    /**
     * Constructors
     */

    public static List<IDigitest> wrap(List<Map<String, Object>> rows) {
        List<IDigitest> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            result.add(new DigitestWrapper(row));
        }
        return result;
    }

    public DigitestWrapper(Map<String, Object> row) {
        this.map = row;
    }

    /**
     * No id or timestamp is stored here, so getId gives -1 and getTimestamp gives the current time
     * until they are set.
     */
    public DigitestWrapper(long issue_id, long page_id, long area_id, long obj_id, String app_id, String report, String result) {

        this.map = new HashMap<>();

        this.map.put("issue_id", issue_id);
        this.map.put("page_id", page_id);
        this.map.put("area_id", area_id);
        this.map.put("obj_id", obj_id);
        this.map.put("app_id", app_id);
        this.map.put("report", report);
        this.map.put("result", result);
    }

    @Override
    public Map<String, Object> unwrap() {
        return map;
    }

    /**
     * Setters & Getters
     */
    @Override
    public int getId() {
        // A missing id gives -1. A present id must be an Integer, since the cast unboxes it.
        return this.map.get("id") == null ? -1 : (int) this.map.get("id");
    }

    @Override
    public Long getIssueId() {
        return (Long) this.map.get("issue_id");
    }

    @Override
    public Long getPageId() {
        return (Long) this.map.get("page_id");
    }

    @Override
    public Long getAreaId() {
        return (Long) this.map.get("area_id");
    }

    @Override
    public Long getObjectId() {
        return (Long) this.map.get("obj_id");
    }

    @Override
    public String getAppId() {
        return (String) this.map.get("app_id");
    }

    @Override
    public String getReport() {
        return (String) this.map.get("report");
    }

    @Override
    public void setReport(String data) {
        this.map.put("report", data);
    }

    @Override
    public String getResult() {
        return (String) this.map.get("result");
    }

    @Override
    public void setResult(String data) {
        this.map.put("result", data);
    }

    @Override
    public Wrapper getObject(Context context) {

        IssueDataSource dataSource = IssueDataSource.getInstance();
        // Resolution uses the issue id and the area id. The stored object id plays no part here.
        Wrapper wrapper = dataSource.getArea(getIssueId(), getAreaId());
        return wrapper;
    }

    @Override
    public Date getTimestamp() {
        // Without a stored timestamp, each call returns the current time.
        if (this.map.get("timestamp") == null) {
            return new Date();
        }
        Long timestamp = (Long) this.map.get("timestamp");
        return new Date(timestamp);
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.map.put("timestamp", timestamp);
    }

    /**
     * Orders the items oldest first by timestamp. For example, 1000 against 2000 gives -1, equal
     * times give 0, and 2000 against 1000 gives 1. An item with no stored timestamp counts as the
     * current time, so it usually sorts after stored ones.
     */
    @Override
    public int compareTo(IDigitest digitest) {
        Date first = this.getTimestamp();
        Date second = digitest.getTimestamp();

        if (first.after(second)) {
            return 1;
        }
        if (first.before(second)) {
            return -1;
        }
        return 0;

    }

    /**
     * ISavedItem
     */
    @Override
    public SavedItemType getSavedItemType() {
        // Reports the saved-item type as SCREEN_CAPTURE, and callers that switch on SavedItemType
        // see that value.
        return SavedItemType.SCREEN_CAPTURE;
    }

    @Override
    public String getSynchId() {
        return (String) this.map.get("synchId");
    }

    @Override
    public void setSynchId(String synchId) {
        this.map.put("synchId", synchId);
    }

    @Override
    public String getUserId() {
        return (String) this.map.get("userId");
    }

    @Override
    public void setUserId(String userId) {
        this.map.put("userId", userId);
    }
}
