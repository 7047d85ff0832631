/*
 * Wraps a string-keyed map that holds one saved note's fields and exposes those fields as typed
 * getters and setters. Constructors either build a new map from typed arguments or adopt a row map
 * as it is, and unwrap hands that same map back, so every setter change is visible to whoever
 * holds it. Notes sort by timestamp. getObject resolves the page or article the note is attached
 * to through the IssueDataSource singleton.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import android.content.Context;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.SavedItemType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteWrapper implements INote {

    /**
     * Backing store for every value. Getters cast straight out of it, so each key must hold the
     * type its getter casts to: Long ids, Float coordinates and String text.
     */
    private Map<String,Object> map;

    /**
     * Wraps each row map without copying it and keeps the list order; an empty list gives an empty
     * list.
     */
    public static List<INote> wrap(List<Map<String,Object>> list){
        List<INote> newList = new ArrayList<INote>();
        for (Map<String,Object> map : list) {
            newList.add(new NoteWrapper(map));
        }

        return newList;
    }

    /**
     * Builds a fresh map with no id or timestamp, so getId returns -1 and getTimestamp returns the
     * current time until those keys are set. The long ids autobox to Long, which matches the casts
     * in getIssueId and getObjectId.
     */
    public NoteWrapper(long issueId, long objId, String appId, NoteType type, NoteContentType contentType, NoteDisplayMode mode, String data) {
        this.map = new HashMap<>();
        map.put("issue_id", issueId);
        map.put("obj_id", objId);
        map.put("app_id", appId);
        // The enums are stored as their values rather than as enum objects; the getters read them
        // back as Strings and map them through noteValue.
        map.put("type", type.getValue());
        map.put("content_type", contentType.getValue());
        map.put("display_mode", mode.getValue());
        map.put("data", data);
    }

    //newly created, has coordinates
    public NoteWrapper(long issueId, long objId, String appId, NoteType type, NoteContentType contentType, NoteDisplayMode mode, String data, float x, float y) {
        this(issueId,objId,appId,type,contentType,mode,data);
        // The float arguments autobox to Float, as getX and getY expect. norm_x and norm_y start
        // at 1, and the explicit (float) cast stores them as Float rather than Integer, so
        // getNormX and getNormY can cast them.
        map.put("x", x);
        map.put("y",y);
        map.put("norm_x", (float)1);
        map.put("norm_y", (float)1);
    }

    /**
     * Keeps the given map by reference, so setters write into the caller's map and unwrap returns
     * that same object.
     */
    public NoteWrapper(Map<String,Object> map){
        this.map = map;
    }

    public Map<String,Object> unwrap(){
        return this.map;
    }

    public int getId(){
        // A missing id key means the note has not been stored yet, and it reads as -1.
        return this.map.get("id") == null ?  -1 : (int)this.map.get("id");
    }

    public void setId(int id){
        this.map.put("id", id);
    }

    public Long getIssueId() {
        return (Long)this.map.get("issue_id");
    }

    public Long getObjectId() {
        return (Long)this.map.get("obj_id");
    }

    public String getAppId() {
        return (String)this.map.get("app_id");
    }

    public Float getX(){
        return (Float)this.map.get("x");
    }
    public Float getY(){
        return (Float)this.map.get("y");
    }
    public Float getNormX(){
        return (Float)this.map.get("norm_x");
    }
    public Float getNormY(){
        return (Float)this.map.get("norm_y");
    }
    public String getData(){
        return (String)this.map.get("data");
    }
    public NoteType getNoteType(){
        return NoteType.noteValue((String)this.map.get("type"));
    }
    public NoteContentType getNoteContentType(){
        return NoteContentType.noteValue((String)this.map.get("content_type"));
    }
    public NoteDisplayMode getDisplayMode() {
        return NoteDisplayMode.noteValue((String) this.map.get("display_mode"));
    }
    public void setData(String data) {
        this.map.put("data", data);
    }
    /**
     * Looks up the target through the IssueDataSource singleton by issue id and object id. PAGE
     * and ARTICLE each pick their own lookup, and any other note type gives null.
     */
    public Wrapper getObject(Context context) {
        IssueDataSource dataSource = IssueDataSource.getInstance();
        switch (getNoteType()) {
            case PAGE:
                return dataSource.getPage(
                        getIssueId(),
                        getObjectId()
                );
            case ARTICLE:
                return dataSource.getArticle(
                        getIssueId(),
                        getObjectId()
                );
            default:
                return null;
        }
    }
    public Date getTimestamp(){
        // A missing timestamp reads as the current time, so an unsaved note compares as if it were
        // made at the moment of the call.
        if (this.map.get("timestamp") == null) return new Date();
        return new Date((Long)this.map.get("timestamp"));
    }

    @Override
    public void setTimestamp(long ts) {
        this.map.put("timestamp", ts);
    }

    public void setX(float x) {
        this.map.put("x", x);
    }

    public void setY(float y) {
        this.map.put("y", y);
    }

    public void setXY(float x, float y) {
        this.map.put("x", x);
        this.map.put("y", y);
    }

    @Override
    public int compareTo(INote note) {
        Date timestamp = this.getTimestamp();
        Date otherTimestamp = note.getTimestamp();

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
        return SavedItemType.NOTE;
    }

    @Override
    public void setDisplayMode(NoteDisplayMode mode) {
        // Stores the enum's value, as the constructor does, so getDisplayMode can read it back
        // through noteValue.
        this.map.put("display_mode",mode.getValue());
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
