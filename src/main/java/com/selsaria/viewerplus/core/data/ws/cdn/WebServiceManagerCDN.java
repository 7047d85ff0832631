/*
 * Builds server routes for a content delivery network by overriding the route getters of
 * WebServiceManager. The catalog, page, preview page and issue descriptor routes put their values
 * into path segments, while the other overrides return the base route unchanged. Each rewritten
 * route ends with getQueryString applied to whatever parameters are left, and getCatalogRoute
 * removes entries from the map it is given before building that query string.
 */
package com.selsaria.viewerplus.core.data.ws.cdn;

import android.content.Context;

import com.selsaria.viewerplus.core.data.ws.Params;
import com.selsaria.viewerplus.core.data.ws.WebServiceManager;

import java.util.Map;

/**
 * Routing management for Content Delivery Network.
 */
public class WebServiceManagerCDN extends WebServiceManager {
    //region Constructors
    public WebServiceManagerCDN(Context context)
    {
        super(context);
    }
    //endregion


    //region Routes region
    @Override
    public String getCatalogRoute(String catalog, Map<String, String> parameters)
    {
        // Platform and type are moved from the query string into the path
        String platform = parameters.get(Params.PLATFORM);
        // Removing the key keeps platform out of the query string; the caller's map is changed in
        // place, so a map reused after this call no longer holds platform or type.
        parameters.remove(Params.PLATFORM);

        String type = parameters.get(Params.TYPE);
        parameters.remove(Params.TYPE);

        // Example: catalog "main", platform "android", type "full" and a remaining map {a=1} give
        // "/catalog/main/android/full" followed by the query string for {a=1}.
        return String.format("/catalog/%1$s", catalog)
                + "/" + platform + "/" + type + getQueryString(parameters);
    }

    @Override
    public String getGetAuthorizationsRoute(Map<String, String> parameters)
    {
        return super.getGetAuthorizationsRoute(parameters);
    }

    @Override
    public String getIssueArticlesRoute(String issueId, Map<String, String> parameters)
    {
        return super.getIssueArticlesRoute(issueId, parameters);
    }

    @Override
    public String getIssueBaseRoute(String catalog, Map<String, String> parameters)
    {
        return super.getIssueBaseRoute(catalog, parameters);
    }

    @Override
    public String getIssuePageRoute(String issueID, String format, String pageSize, String page, Map<String, String> parameters)
    {
        // Only the issue id goes through encodeUtf8; format and page size are placed in the path
        // as given.
        return String.format("/issue/%1$s/page/%2$s/%3$s", encodeUtf8(issueID), format, pageSize)
                + getQueryString(parameters);
    }

    @Override
    public String getIssuePagePreviewRoute(String issueID, String format, String pageSize, String page, Map<String, String> parameters)
    {
        // Same layout as the page route, with a previewPage segment in place of page.
        return String.format("/issue/%1$s/previewPage/%2$s/%3$s", encodeUtf8(issueID), format, pageSize)
                + getQueryString(parameters);
    }

    @Override
    public String getIssueRasterRoute(String issueID, String raster, Map<String, String> parameters)
    {
        return super.getIssueRasterRoute(issueID, raster, parameters);
    }

    @Override
    public String getIssueSearchdataRoute(String issueID, Map<String, String> parameters)
    {
        return super.getIssueSearchdataRoute(issueID, parameters);
    }

    @Override
    public String getIssueRoute(String issueId, Map<String, String> parameters)
    {
        // The descriptor segment ends in a slash, and the query string follows directly after it.
        return String.format("/issue/%1$s", encodeUtf8(issueId))
                + "/descriptor/" + getQueryString(parameters);
    }
    //endregion
}
