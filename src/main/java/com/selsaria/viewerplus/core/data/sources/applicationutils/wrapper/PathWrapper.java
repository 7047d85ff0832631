/*
 * Wraps a string-keyed map that holds one freehand path drawn on a page: its order, stroke
 * thickness, colour, alpha and points. The points are kept in the map as one comma-separated
 * string of alternating x and y values. serializePoints writes that string, addPoint appends to
 * it, and deserializePoints parses it back into PointF objects on each read. A path always belongs
 * to a page, so getObject and getObjectId resolve to that page.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightedItemType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IPath;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PathWrapper implements IPath {

    private Map<String, Object> map;

    public static List<IPath> wrap(List<Map<String,Object>> list){
        List<IPath> newList = new ArrayList<IPath>();
        for (Map<String,Object> map : list) {
            newList.add(new PathWrapper(map));
        }

        return newList;
    }

    @Override
    public Map<String, Object> unwrap() {
        return this.map;
    }

    public PathWrapper(Map<String, Object> map) {
        this.map = map;
    }

    /**
     * Builds the map for a new path. The points go in as one serialized string rather than a list,
     * and no id is set, so getId returns -1.
     */
    public PathWrapper(String appId, int sequenceNumber, Long issueId, Long pageId, float thickness, int color, int alpha, ArrayList<PointF> points) {
        this.map = new HashMap<String,Object>();
        this.map.put("app_id",appId);
        this.map.put("sequence_number",sequenceNumber);
        this.map.put("issue_id",issueId);
        this.map.put("page_id",pageId);
        this.map.put("thickness", thickness);
        this.map.put("color", color);
        this.map.put("alpha", alpha);
        this.map.put("points", serializePoints(points));
    }

    @Override
    public Integer getId() {
        return this.map.get("id") == null ?  -1 : (int)this.map.get("id");
    }

    @Override
    public int getSequenceNumber() {
        // Unboxes directly, so the sequence_number key must be present; the same holds for
        // thickness, color and alpha.
        return (int)this.map.get("sequence_number");
    }

    @Override
    public Long getIssueId() {
        return (Long)this.map.get("issue_id");
    }

    public String getAppId() {
        return (String)this.map.get("app_id");
    }

    @Override
    public Long getPageId() {
        return (Long)this.map.get("page_id");
    }

    @Override
    public float getThickness(){
        return (float)this.map.get("thickness");
    }

    @Override
    public int getColor() {
        return (int)this.map.get("color");
    }

    @Override
    public int getAlpha(){
        return (int)this.map.get("alpha");
    }

    @Override
    public void addPoint(PointF point){
        // Appends one x,y pair in the trailing-comma format that serializePoints writes, without
        // rebuilding the whole string. For example, "1.0,2.0," plus the point (3,4) becomes
        // "1.0,2.0,3.0,4.0,".
        String srzPoints = (String)this.map.get("points");
        srzPoints += point.x + "," + point.y + ",";

        this.map.put("points",srzPoints);
    }

    @Override
    public ArrayList<PointF> getPoints() {
        // Parses the stored string on every call, so each call returns a new list and editing that
        // list does not change the path; use addPoint to extend it.
        String srzPoints = (String)this.map.get("points");
        return deserializePoints(srzPoints);
    }

    /**
     * Writes each point as x then y, each followed by a comma, in Java's float-to-string form. The
     * points (1.5,2) and (3,4) give "1.5,2.0,3.0,4.0,", and an empty list gives an empty string.
     */
    public String serializePoints(ArrayList<PointF> pPoints){
        String srzPoints = "";
        for (PointF pointF : pPoints) {
            srzPoints += pointF.x + "," + pointF.y + ",";
        }
        Log.v("","serializePoints: " + srzPoints);
        return srzPoints;
    }

    public ArrayList<PointF> deserializePoints(String pSrzPoints) {
        Log.v("", "deserializePoints: " + pSrzPoints);
        ArrayList<PointF> points = new ArrayList<>();
        PointF point = null;
        int index = 0;
        // Tokens alternate x and y, and index counts only non-empty tokens. An even index starts a
        // point with y set to 0, and the next odd token fills in y and adds the point. An empty
        // token from ",," is skipped without advancing index, and a final x with no y is dropped,
        // so "1.0,2.0,3.0," yields one point.
        for (String pointF : pSrzPoints.split(",")) {
            if (pointF.isEmpty()) continue;
            if (index % 2 != 0) {
                point.y = Float.parseFloat(pointF);
                points.add(point);
            }
            else point = new PointF(Float.parseFloat(pointF), 0);
            index++;
        }
        return points;
    }

    @Override
    public HighlightedItemType getType() {
        // Paths always report PAGE, and getObjectId returns the page id, matching the page lookup
        // in getObject.
        return HighlightedItemType.PAGE;
    }

    @Override
    public Long getObjectId() {
        return this.getPageId();
    }

    @Override
    public Wrapper getObject(Context context) {
        return IssueDataSource.getInstance().getPage(
                this.getIssueId(),
                this.getPageId()
        );
    }

    @Override
    public String getSynchId() {
        return (String)this.map.get("synchId");
    }

    @Override
    public void setSynchId(String synchId) {
        this.map.put("synchId",synchId);
    }

    public void setTimestamp(long timestamp) {
        // paths do not store a timestamp
        return;
    }
    @Override
    public String getPointsHash() {
        // Hashes the serialized points string, so two paths with the same points in the same order
        // and the same float formatting give the same hash.
        return VPUtilities.md5((String)this.map.get("points"));
    }

    @Override
    public String toString() {
        return "PathWrapper(" + this.getId() + ", seq=" + this.getSequenceNumber() + ", points(md5)=" + VPUtilities.md5((String)this.map.get("points")) + ")";
    }

    public String getUserId() {
        return (String)this.map.get("userId");
    }

    public void setUserId(String userId) {
        this.map.put("userId",userId);
    }
}
