/*
 * Holds the local flags of one issue as a column-name map: downloaded, readable and previewed.
 * Setters change only that map and return the same object, so calls can be chained. Nothing
 * reaches storage until commit() passes the object to the ApplicationUtilsDataSource singleton for
 * insert or update. Rows read from storage are wrapped as they are.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.ILocalIssueProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalIssuePropertiesWrapper implements ILocalIssueProperties {
    private Map<String, Object> row;

    /**
     * Constructors
     */
    public static List<ILocalIssueProperties> wrap(List<Map<String, Object>> rows) {
        List<ILocalIssueProperties> result = new ArrayList<>();
        for(Map<String, Object> row: rows){
            result.add(new LocalIssuePropertiesWrapper(row));
        }
        return result;
    }

    public LocalIssuePropertiesWrapper(Map<String, Object> row) {
        this.row = row;
    }

    /**
     * Every flag starts as false, so a new record never returns null from its getters.
     */
    public LocalIssuePropertiesWrapper(Long issueId) {
        this.row = new HashMap<>();

        this.row.put("issue_id", issueId);
        this.row.put("downloaded", false);
        this.row.put("readable", false);
        this.row.put("previewed", false);
    }

    /**
     * Getters & Setters
     */

    @Override
    public Long getIssueId() {
        return (Long) this.row.get("issue_id");
    }

    @Override
    public Boolean isDownloaded() {
        // A wrapped row without this key gives null, and unboxing that into a boolean throws a
        // NullPointerException.
        return (Boolean) this.row.get("downloaded");
    }

    /**
     * Returns this, so a chain such as setDownloaded(true).setReadable(true).commit() builds the
     * change and then saves it.
     */
    @Override
    public ILocalIssueProperties setDownloaded(Boolean downloaded) {
        this.row.put("downloaded", downloaded);
        return this;
    }

    @Override
    public Boolean isReadable() {
        return (Boolean) this.row.get("readable");
    }

    @Override
    public ILocalIssueProperties setReadable(Boolean readable) {
        this.row.put("readable", readable);
        return this;
    }

    @Override
    public Boolean isPreviewed() {
        return (Boolean) this.row.get("previewed");
    }

    @Override
    public ILocalIssueProperties setPreviewed(Boolean previewed) {
        this.row.put("previewed", previewed);
        return this;
    }

    /**
     * Saves the current row. The boolean returned by the data source is discarded, so a failed
     * write is not reported here.
     */
    @Override
    public void commit() {
        ApplicationUtilsDataSource
                .getInstance()
                .insertOrUpdateLocalIssueProperties(this);
    }

    @Override
    public Map<String, Object> unwrap() {
        return this.row;
    }
}
