/*
 * Wraps a string-keyed map that holds one saved screen capture: its issue, object and app ids, a
 * title, a data string and sync details. Constructors either build a new map or adopt a row map by
 * reference, and unwrap returns that same map. Captures sort by timestamp. getObject resolves the
 * whole issue through the CatalogDataSource singleton.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IScreenCapture;
import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.SavedItemType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreenCaptureWrapper implements IScreenCapture {

    private Map<String,Object> map;

    public static List<IScreenCapture> wrap(List<Map<String,Object>> list){
        List<IScreenCapture> newList = new ArrayList<IScreenCapture>();
        for (Map<String,Object> map : list) {
            newList.add(new ScreenCaptureWrapper(map));
        }

        return newList;
    }

    /**
     * Builds a new capture with no id or timestamp. The long ids autobox to Long, which matches
     * the casts in getIssueId and getObjectId.
     */
    public ScreenCaptureWrapper(long issueId, long objId, String appId, String title, String data){
        map = new HashMap<String,Object>();
        map.put("issue_id",issueId);
        map.put("obj_id",objId);
        map.put("app_id",appId);
        map.put("title",title);
        map.put("data",data);
    }

    /**
     * Keeps the map by reference, so setters write into the caller's map and unwrap returns it.
     */
    public ScreenCaptureWrapper(Map<String,Object> map){
        this.map = map;
    }

    public Map<String,Object> unwrap(){
        return map;
    }

    public int getId(){
        // A missing id means the capture is not stored yet, and it reads as -1.
        return this.map.get("id") == null ?  -1 : (int)this.map.get("id");
    }
    public Long getIssueId(){
        return (Long)this.map.get("issue_id");
    }
    public Long getObjectId(){
        return (Long)this.map.get("obj_id");
    }
    public String getAppId(){
        return (String)this.map.get("app_id");
    }
    public String getTitle(){
        return (String)this.map.get("title");
    }
    public void setTitle(String title){
        this.map.put("title", title);
    }
    public String getData(){
        return (String)this.map.get("data");
    }
    public void setData(String data){
        this.map.put("data",data);
    }
    public Wrapper getObject(Context context) {
        // Resolves the whole issue by app id and issue id rather than by object id; the object id
        // plays no part in this lookup.
        return CatalogDataSource.getInstance().getIssue(getAppId(), getIssueId());
    }

    public Date getTimestamp(){
        // A missing timestamp reads as the current time, so an unsaved capture compares as if it
        // were made at the moment of the call.
        if (this.map.get("timestamp") == null) return new Date();
        return new Date((Long)this.map.get("timestamp"));
    }

    public void setTimestamp(long ts) {
        this.map.put("timestamp", ts);
    }

    /**
     * Orders captures oldest first. Timestamps 1000 and 2000 ms give -1 for this capture, the
     * reverse gives 1, and equal times give 0.
     */
    public int compareTo(IScreenCapture sc) {
        Date timestamp = this.getTimestamp();
        Date otherTimestamp = sc.getTimestamp();

        if (timestamp.after(
                otherTimestamp
        )) return 1;
        else if (timestamp.before(
                otherTimestamp
        )) return -1;
        else return 0;
    }

    @Override
    public SavedItemType getSavedItemType() {
        return SavedItemType.SCREEN_CAPTURE;
    }

    public String getSynchId() {
        return (String)this.map.get("synchId");
    }

    public void setSynchId(String synchId) {
        this.map.put("synchId",synchId);
    }

    public String getUserId() {
        return (String)this.map.get("userId");
    }

    public void setUserId(String userId) {
        this.map.put("userId",userId);
    }
}
