/*
 * Presents one bookmark row, held as a column-name map, through the IBookmark interface. Rows
 * loaded from storage are wrapped as they are. New bookmarks are built from their fields, and
 * unwrap() hands the same map back for writing. getObject resolves the bookmarked page or article
 * through the IssueDataSource singleton, using the stored type to choose which.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarkWrapper implements IBookmark {

    /**
     * This map is shared with the caller, not copied, so setters change the caller's row and
     * whatever unwrap() returns.
     */
    private Map<String, Object> map;
    /**
     * Constructors
     */
    public static List<IBookmark> wrap(List<Map<String, Object>> rows) {
        List<IBookmark> result = new ArrayList<>();
        for(Map<String, Object> row: rows){
            result.add(new BookmarkWrapper(row));
        }
        return result;
    }

    public BookmarkWrapper(Map<String, Object> row) {
        this.map = row;
    }

    /**
     * No id or timestamp is put here, so getId gives -1 and getTimestamp gives the current time
     * until those keys are set.
     */
    public BookmarkWrapper(String appId, long issueId, long objId, BookmarkType type, String data) {
        this.map = new HashMap<>();

        this.map.put("app_id", appId);
        this.map.put("issue_id", issueId);
        this.map.put("obj_id", objId);
        // The enum is stored as its string value, which getType converts back.
        this.map.put("type", type.getValue());
        this.map.put("data", data);
    }

    /**
     * Getters
     */
    @Override
    public String getAppId() {
        return (String) this.map.get("app_id");
    }

    @Override
    public int getId() {
        // A missing id yields -1. A present id must be an Integer, because the cast unboxes it
        // directly.
        return this.map.get("id") == null? -1: (int) this.map.get("id");
    }

    @Override
    public Long getIssueId() {
        return (Long) this.map.get("issue_id");
    }

    @Override
    public Long getObjectId() {
        return (Long) this.map.get("obj_id");
    }

    @Override
    public Wrapper getObject(Context context) {
        IssueDataSource dataSource = IssueDataSource.getInstance();
        Wrapper result = null;
        switch (getType()){
            case PAGE:
                result = dataSource.getPage(getIssueId(), getObjectId());
                break;

            case ARTICLE:
                result = dataSource.getArticle(getIssueId(), getObjectId());
                break;
            default:
                return null;
        }

        return result;
    }

    @Override
    public String getData() {
        return (String) this.map.get("data");
    }

    @Override
    public Date getTimestamp() {
        // Without a stored timestamp, each call returns a new Date for the current moment.
        if(this.map.get("timestamp") == null)
            return new Date();

        Long timestamp = (Long) this.map.get("timestamp");
        return new Date(timestamp);
    }

    @Override
    public void setTimestamp(long timestamp){
        this.map.put("timestamp", timestamp);
    }

    @Override
    public BookmarkType getType() {
        return BookmarkType.bookmarkValue((String) this.map.get("type"));
    }

    @Override
    public Map<String, Object> unwrap(){
        return this.map;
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
