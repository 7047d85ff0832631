package com.selsaria.viewerplus.core.data.issue;

import android.content.Context;
import android.os.AsyncTask;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraDefinition;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;

import java.io.IOException;

/**
 * Holds a single current issue for the app and delegates download, delete and cancel operations to
 * IssueDownloadService.
 */
public class IssueManager implements IIssueManager {

    //=============================================================================================
    // Vars
    //=============================================================================================
    private VPConfiguration conf = VPApplication.getInstance().getVPConfiguration();
    /**
     * Kept so that getIssue, clear and the fetch task can build issues after construction.
     */
    private Context context;
    /**
     * The current Issue Instance. There can be only one Issue per IssueManager, not thread safe
     */
    private IIssue issue;
    /**
     * The current application id (filled in by {@link #fetchIssue} and {@link #setCurrentAppId})
     */
    private String appId;
    /**
     * Created lazily on the first call to parseExtra and reused for every call after that.
     */
    private ObjectMapper extraMapper;

    //=============================================================================================
    // Constructor
    //=============================================================================================

    public IssueManager(Context context) {
        this.context = context;
    }

    //=============================================================================================
    // Interface Implementation
    //=============================================================================================

    @Override
    public IIssue getIssue() {
        // Before any fetch completes, getIssue returns a new empty issue each time it is called,
        // and does not store it in the field.
        if (issue == null) {
            return onCreateIssue(context, null, null);
        }
        return issue;
    }

    @Override
    public String getCurrentAppId() {
        return appId;
    }

    @Override
    public void setCurrentAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public void fetchIssue(String appId, ICatalogItem item, IssueFetchCompleteListener listener) {
        // The task reads this field while it runs in the background, so a later fetch or
        // setCurrentAppId before it starts can change the appId it uses.
        this.appId = appId;
        // Runs on the shared thread pool instead of the serial executor, so several fetches can
        // overlap and whichever finishes last becomes the current issue.
        new FetchAsynchTask(item, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void clear() {
        // Clear stores an empty Issue built directly, without going through onCreateIssue, so
        // subclass overrides do not apply here.
        this.issue = new Issue(context, null, null);
    }

    @Override
    public ExtraDefinition parseExtra(IExtra extra) {

        // Get the string extra definition
        String definition = extra.getDefinition();

        // Parse the extra definition
        if (extraMapper == null) {
            extraMapper = new ObjectMapper();
        }

        // Any failure while reading the JSON is printed and the method returns null, so callers
        // must handle a null definition.
        try {
            return extraMapper.readValue(definition, ExtraDefinition.class);
        } catch (JsonParseException | JsonMappingException jpe) {
            jpe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return null;
    }

    //=============================================================================================

    /**
     * Method internally used for inheritance of {IssueManager} and {@link IIssue}.
     * Individual applications implementation can override this method if they wish to implement their specific {@link Issue} inherited wrapper
     * instance.
     *
     * @param context  - The context
     * @param appId    - The id of the targeted application
     * @param catalogItem - The catalog item representing this issue
     * @return The {@link IIssue} corresponding to this issue
     */
    protected IIssue onCreateIssue(Context context, String appId, ICatalogItem catalogItem) {
        // Subclasses override this method to supply their own Issue subtype, and the fetch task
        // creates issues through it.
        return new Issue(context, appId, catalogItem);
    }

    @Override
    public void deleteIssue(Context context, String appId, ICatalogItem catalogItem) {
        IssueDownloadService.deleteIssue(context, appId, catalogItem);
    }

    @Override
    public void downloadIssue(Context context, String appId, ICatalogItem issue) {
        IssueDownloadService.downloadIssue(context, appId, issue);
    }

    @Override
    public void cancelIssueDownload(Context context, String appId, ICatalogItem catalogItem) {
        IssueDownloadService.cancelDownloadIssue(context, appId, catalogItem);
    }

    @Override
    public void downloadIssuePreview(Context context, String appId, ICatalogItem catalogItem) {
        IssueDownloadService.downloadIssuePreview(context, appId, catalogItem);
    }

    //=============================================================================================

    /**
     * AsyncTask used to fetch the issue in background and execute listener on UI thread
     */
    private class FetchAsynchTask extends AsyncTask<Void, Integer, IIssue> {

        ICatalogItem item;
        IssueFetchCompleteListener listener;

        /**
         * The listener may be null, in which case the fetch only updates the current issue.
         */
        public FetchAsynchTask(ICatalogItem item, IssueFetchCompleteListener listener) {
            this.item = item;
            this.listener = listener;
        }

        @Override
        protected IIssue doInBackground(Void... params) {
            // Create new concrete issue for application, but can be accessed from core class
            return onCreateIssue(context, appId, item);
        }

        @Override
        protected void onPostExecute(IIssue issue) {
            // The result is assigned on the UI thread, after the background work has finished.
            IssueManager.this.issue = issue;

            // Notify listener if any when complete
            if (listener != null) listener.onFetchComplete(issue);
        }
    }
}
