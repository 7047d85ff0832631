/*
 * Declares how callers find the app's on-disk layout: base, resource, configuration, cache and
 * database directories, per-issue directories and files (PDF pages, rasters, articles, extras,
 * screen captures, databases), banner files and catalog databases keyed by application id, plus
 * unzipping archives and deleting an issue. Issue-scoped lookups take the issue as a plain Object,
 * so the compiler does not check what kind of issue object is passed.
 */
package com.selsaria.viewerplus.core.data.files;

import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.DeviceType;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;

import java.io.File;

public interface IFileManager {

    void unzip(File zippedFile, File containingDir);

    /**
     * Same as the two-argument form but with an explicit enableFilters switch.
     */
    void unzip(File zippedFile, File containingDir, boolean enableFilters);

    File getIssueExternalDir(Object issue);

    File getBaseFileDir();

    File getResourcesDir();

    File getDatabasesDir();

    File getConfigurationDir();

    File getRootBannerDir();

    File getBannerDescriptorFile(boolean tablet);

    File getBannerFile(String zoneName, IBanner banner, BannerOrientation orientation, DeviceType deviceType);

    boolean deleteIssue(Object issue);

    File getScreencapturesFile(Object issue, String pageCode);

    File getScreencapturesDir(Object issue);

    File getIssueExtrasFile(Object issue, String extraName);

    File getIssueExtrasDir(Object issue);

    File getIssueTermsDatabase(Object issue);

    File getIssuePdfPage(Object issue, int pageNum, boolean adaptScreenSize);

    File getIssuePdfDir(Object issue);

    File getIssuePdfTempDir(Object issue);

    File getIssuePageRaster(Object issue, String codeCustom, int pageNumber);

    File getIssueRastersDir(Object issue, String codeCustom);

    File getIssueArticlesDir(Object issue);

    File getIssueArticleFile(Object issue, Object articleId);

    String getPaddedPageString(int pageNumber);

    File getIssueDatabasesDir(Object issue);

    File getCatalogDescriptorDatabase(String appId);

    /**
     * Takes the same appId as getCatalogDescriptorDatabase, so both catalog database locations are
     * resolved per application.
     */
    File getExternalCatalogDescriptorDatabase(String appId);

    File getIssueDescriptorDatabase(Object issue);

    File getDownloadedExtrasDatabase(Object issue);

    File getDownloadableExtrasDatabase(Object issue);

    File getIssueDir(Object issue);

    File getCacheDir();

    File getApplicationDescriptorDatabase();
}
