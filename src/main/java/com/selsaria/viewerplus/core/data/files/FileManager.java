/*
 * Works out where an issue viewer keeps its files on the device and returns File objects for
 * databases, page PDFs and rasters, articles, extras, banners and resources. Each location is a
 * path template with a root token such as {INTERNAL} and printf slots: %1$s for the issue id and
 * %2$s for the raster dpi. The constructor reads two sets of templates, the configured ones and
 * the previously stored ones, and builds the active paths from the stored set. checkForUpdates
 * compares the two sets, and update moves existing content from the stored locations to the
 * configured ones before it persists the new templates. Most getters create their directory as a
 * side effect, and deleteIssue and unzip manage downloaded issue content inside these locations.
 */
package com.selsaria.viewerplus.core.data.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.configuration.VPConfigurationElement;
import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.DeviceType;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces.IApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.utils.VPFileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * One instance holds the resolved paths in fields, so paths reassigned by update are seen only by
 * this instance; an instance built later reads the templates again from SharedPreferences.
 */
public class FileManager implements IFileManager
{

    private static final String CANREAD_FLAG_FILE_NAME = ".readable";

    private static final String DOWNLOADED_FLAG_FILE_NAME = ".check";
    private static final String PREVIEW_DOWNLOADED_FLAG_FILE_NAME = ".prw";

    protected Context context;
    protected IApplicationUtilsDataSource mAppDataSource;

    /**
     * Resolved directories with no slots left. They are built from the stored templates at
     * construction and reassigned by update only when their own template changed.
     */
    private File baseFilesDir, cacheDir, databasesDir;
    /**
     * Resolved templates that still carry printf slots, formatted on each call with String.valueOf
     * of the issue id, plus the dpi string for issueRastersDir.
     */
    private String issueDatabasesDir, issueDir, issueExternalDir, issueRastersDir, issuePdfDir, issueExtrasDir, issueArticlesDir;
    private String bannerRootDir, resourcesDir;

    private VPConfiguration vpConf;
    /**
     * Private preferences file named after this class. It holds the templates that content was
     * last placed under.
     */
    SharedPreferences shp;

    /**
     * Absolute roots that replaceRootDir substitutes for the five root tokens; they must be set
     * before any template is resolved.
     */
    private String internalRoot, externalRoot, internalCacheRoot, externalCacheRoot, sdCardRoot;

    /**
     * When true, the application descriptor database is named after the current user space id.
     */
    private boolean mIsUserSpaceEnabled;

    /**
     * Catalog file names, each prefixed with the catalog name and an underscore inside the
     * databases directory.
     */
    private static final String CATALOG_DATABASE_NAME = "catalog.sqlite";
    private static final String EXTERNAL_CATALOG_DATABASE_NAME = "ext_catalog.json";

    private static final String STAGING_AREA_DESCRIPTOR_DATABASE_NAME = "staging_area.sqlite";
    private static final String APPLICATION_DESCRIPTOR_DATABASE_NAME = "application.sqlite";
    private static final String NOTEBOOK_DESCRIPTOR_DATABASE_NAME = "notebook.sqlite";
    private static final String TAGS_DESCRIPTOR_DATABASE_NAME = "tags.sqlite";

    /**
     * Configuration keys for explicit locations; an element present under one of these wins over
     * every fallback in initDirectories.
     */
    private static final String CONFIG_BASE_FILE_DIR = "filemanager.baseFileDir";
    private static final String CONFIG_CACHE_DIR = "filemanager.cacheDir";
    private static final String CONFIG_DATABASES_DIR = "filemanager.databasesDir";
    private static final String CONFIG_ISSUE_DATABASES_DIR = "filemanager.issueDatabasesDir";
    private static final String CONFIG_ISSUE_DIR = "filemanager.issueDir";
    private static final String CONFIG_ISSUE_EXTERNAL_DIR = "filemanager.issueExternalDir";
    private static final String CONFIG_ISSUE_RASTERS_DIR = "filemanager.issueRastersDir";
    private static final String CONFIG_ISSUE_PDF_DIR = "filemanager.issuePdfDir";
    private static final String CONFIG_ISSUE_EXTRAS_DIR = "filemanager.issueExtrasDir";
    private static final String CONFIG_ISSUE_ARTICLES_DIR = "filemanager.issueArticlesDir";
    private static final String CONFIG_BANNER_ROOT_DIR = "filemanager.bannerRootDir";
    private static final String CONFIG_RESOURCES_ROOT_DIR = "filemanager.resourcesDir";

    /**
     * Fallback configuration keys, each being the explicit key plus "_default". They are read when
     * no explicit element exists, and their values are also what the stored side falls back to
     * when SharedPreferences has no entry.
     */
    private static final String CONFIG_DEFAULT_BASE_FILE_DIR = CONFIG_BASE_FILE_DIR + "_default";
    private static final String CONFIG_DEFAULT_CACHE_DIR = CONFIG_CACHE_DIR + "_default";
    private static final String CONFIG_DEFAULT_DATABASES_DIR = CONFIG_DATABASES_DIR + "_default";
    private static final String CONFIG_DEFAULT_ISSUE_DATABASES_DIR = CONFIG_ISSUE_DATABASES_DIR + "_default";
    private static final String CONFIG_DEFAULT_ISSUE_DIR = CONFIG_ISSUE_DIR + "_default";
    private static final String CONFIG_DEFAULT_ISSUE_EXTERNAL_DIR = CONFIG_ISSUE_EXTERNAL_DIR + "_default";
    private static final String CONFIG_DEFAULT_ISSUE_RASTERS_DIR = CONFIG_ISSUE_RASTERS_DIR + "_default";
    private static final String CONFIG_DEFAULT_ISSUE_PDF_DIR = CONFIG_ISSUE_PDF_DIR + "_default";
    private static final String CONFIG_DEFAULT_ISSUE_EXTRAS_DIR = CONFIG_ISSUE_EXTRAS_DIR + "_default";
    private static final String CONFIG_DEFAULT_ISSUE_ARTICLES_DIR = CONFIG_ISSUE_ARTICLES_DIR + "_default";
    private static final String CONFIG_DEFAULT_BANNER_ROOT_DIR = CONFIG_BANNER_ROOT_DIR + "_default";
    private static final String CONFIG_DEFAULT_RESOURCES_ROOT_DIR = CONFIG_RESOURCES_ROOT_DIR + "_default";

    /**
     * Preference keys for the templates currently in use. They differ from the configuration keys,
     * for example issueRastersDir for the raster template.
     */
    private static final String SHARED_PREFERENCES_ISSUE_DATABASES_DIR_KEY = "issueDatabasesDir";
    private static final String SHARED_PREFERENCES_ISSUE_DIR_KEY = "issueDir";
    private static final String SHARED_PREFERENCES_ISSUE_EXTERNAL_DIR_KEY = "issueExternalDir";
    private static final String SHARED_PREFERENCES_ISSUE_RASTER_DIR_KEY = "issueRastersDir";
    private static final String SHARED_PREFERENCES_ISSUE_PDF_DIR_KEY = "issuePdfDir";
    private static final String SHARED_PREFERENCES_ISSUE_EXTRAS_DIR_KEY = "issueExtrasDir";
    private static final String SHARED_PREFERENCES_ISSUE_ARTICLES_DIR_KEY = "issueArticlesDir";
    private static final String SHARED_PREFERENCES_BASE_FILE_DIR_KEY = "baseFileDir";
    private static final String SHARED_PREFERENCES_CACHE_DIR_KEY = "cacheDir";
    private static final String SHARED_PREFERENCES_DATABASES_DIR_KEY = "databasesDir";
    private static final String SHARED_PREFERENCES_BANNER_ROOT_DIR_KEY = "bannerRootDir";
    private static final String SHARED_PREFERENCES_RESOURCES_ROOT_DIR_KEY = "resourcesDir";

    /**
     * Subfolder names used by the fixed-path extras lookup and by the screen capture directory.
     */
    private static final String EXTRAS_FOLDER_NAME = "extras";
    private static final String SCREENCAPTURES_FOLDER_NAME = "screencaptures";

    /**
     * Root tokens. replaceRootDir replaces only the first one of these that it finds in a
     * template.
     */
    private static final String ROOT_INTERNAL = "{INTERNAL}";
    private static final String ROOT_EXTERNAL = "{EXTERNAL}";
    private static final String ROOT_INTERNAL_CACHE = "{INTERNAL_CACHE}";
    private static final String ROOT_EXTERNAL_CACHE = "{EXTERNAL_CACHE}";
    private static final String ROOT_SDCARD = "{SDCARD}";

    /**
     * Page name patterns: a zero-padded number of at least three digits, then an extension. Page 7
     * with ".pdf" gives "007.pdf", and page 1234 gives "1234.pdf" because the width is only a
     * minimum.
     */
    private static final String DEFAULT_PDF_STRING_FORMAT = "%03d%s";
    private static final String DEFAULT_RASTER_STRING_FORMAT = "%03d%s";
    private static final String DEFAULT_ARTICLE_STRING_FORMAT = "%03d";

    /**
     * Hidden folder under <cache>/<issueId> returned by getIssuePdfTempDir.
     */
    private static final String PDF_TEMP_FOLDER_NAME = ".tmp";

    /**
     * Configuration keys that may override the three name patterns. An override must accept the
     * same arguments: an int page number and a String extension for PDF and raster names, and a
     * Long for article names.
     */
    private static final String CONFIG_PDF_STRING_FORMAT = "filemanager.pdfFormat";
    private static final String CONFIG_RASTER_STRING_FORMAT = "filemanager.rasterFormat";
    private static final String CONFIG_ARTICLE_STRING_FORMAT = "filemanager.articleFormat";

    private String pdfStringFormat, rasterStringFormat, articleStringFormat;

    /**
     * True when page PDFs are now saved with the .vpp extension instead of .pdf.
     * previouslyCipheredContents is the mode that earlier content may have been saved in, and
     * getIssuePdfPage probes both names only when the two flags differ.
     */
    private boolean cipheredContents;
    private boolean previouslyCipheredContents;

    /**
     * Configured templates, unresolved, with their root tokens intact. checkForUpdates and update
     * compare them with the stored set and persist them.
     */
    String baseFileDirFromVpConfiguration;
    String cacheDirFromVpConfiguration;
    String databasesDirFromVpConfiguration;
    String issueDatabasesDirFromVpConfiguration;
    String issueDirFromVpConfiguration;
    String issueExternalDirFromVpConfiguration;
    String issueRastersDirFromVpConfiguration;
    String issuePdfDirFromVpConfiguration;
    String issueExtrasDirFromVpConfiguration;
    String issueArticlesDirFromVpConfiguration;
    String bannerDirFromVpConfiguration;
    String resourcesDirFromVpConfiguration;

    /**
     * Stored templates that content was last placed under. The active paths are resolved from
     * these and not from the configured set.
     */
    private String baseFileDirFromSharedPreferences;
    private String cacheDirFromSharedPreferences;
    private String databasesDirFromSharedPreferences;
    private String issueDatabasesDirFromSharedPreferences;
    private String issueDirFromSharedPreferences;
    private String issueExternalDirFromSharedPreferences;
    private String issueRastersDirFromSharedPreferences;
    private String issuePdfDirFromSharedPreferences;
    private String issueExtrasDirFromSharedPreferences;
    private String issueArticlesDirFromSharedPreferences;
    private String bannerDirFromSharedPreferences;
    private String resourcesDirFromSharedPreferences;

    /**
     * Needs a Context whose files, cache and external directories resolve, and the VPApplication
     * singleton for configuration and preferences. Every path field is ready when it returns.
     */
    public FileManager(Context context)
    {
        this.context = context;
        mAppDataSource = ApplicationUtilsDataSource.getInstance();

        vpConf = VPApplication.getInstance().getVPConfiguration();
        // Mode 0 is Context.MODE_PRIVATE.
        shp = VPApplication.getInstance().getSharedPreferences(FileManager.class.getSimpleName(), 0);

        // The roots are captured before initDirectories runs, because replaceRootDir substitutes
        // these fields into every template.
        internalRoot = this.context.getFilesDir().getAbsolutePath();
        externalRoot = this.context.getExternalFilesDir(null).getAbsolutePath();
        internalCacheRoot = this.context.getCacheDir().getAbsolutePath();
        externalCacheRoot = this.context.getExternalCacheDir().getAbsolutePath();
        // The SD card root is the shared external storage root, unlike externalRoot, which is the
        // app-specific external files directory.
        sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        mIsUserSpaceEnabled = vpConf.isUserSpaceEnabled();

        cipheredContents = vpConf.areCipheredContents();
        // When the configuration has no "contents.previouslyCipheredContents" key, the previous
        // mode defaults to the current one, so getIssuePdfPage takes its direct branch.
        previouslyCipheredContents = vpConf.getBooleanForKey("contents.previouslyCipheredContents", cipheredContents);

        initDirectories();
    }

    /**
     * Builds the configured and the stored template for each location, then resolves the active
     * paths from the stored set. The configured value is the explicit element if there is one,
     * else the "_default" key, else the hard-coded template. The stored value falls back only to
     * the "_default" or hard-coded template, never to the explicit element. Example: the
     * configuration sets filemanager.issueDir to "{EXTERNAL}/%1$s" and preferences are empty. The
     * stored side is then "{INTERNAL}/%1$s", so issueDir resolves under getFilesDir() and
     * checkForUpdates reports a change.
     */
    private void initDirectories()
    {
        VPConfigurationElement baseFileDirElement = vpConf.getValueForKey(CONFIG_BASE_FILE_DIR);
        VPConfigurationElement cacheDirElement = vpConf.getValueForKey(CONFIG_CACHE_DIR);
        VPConfigurationElement databasesDirElement = vpConf.getValueForKey(CONFIG_DATABASES_DIR);
        VPConfigurationElement issueDatabasesDirElement = vpConf.getValueForKey(CONFIG_ISSUE_DATABASES_DIR);
        VPConfigurationElement issueDirElement = vpConf.getValueForKey(CONFIG_ISSUE_DIR);
        VPConfigurationElement issueExternalDirElement = vpConf.getValueForKey(CONFIG_ISSUE_EXTERNAL_DIR);
        VPConfigurationElement issueRastersDirElement = vpConf.getValueForKey(CONFIG_ISSUE_RASTERS_DIR);
        VPConfigurationElement issuePdfDirElement = vpConf.getValueForKey(CONFIG_ISSUE_PDF_DIR);
        VPConfigurationElement issueExtrasDirElement = vpConf.getValueForKey(CONFIG_ISSUE_EXTRAS_DIR);
        VPConfigurationElement issueArticlesDirElement = vpConf.getValueForKey(CONFIG_ISSUE_ARTICLES_DIR);
        VPConfigurationElement bannerDirElement = vpConf.getValueForKey(CONFIG_BANNER_ROOT_DIR);
        VPConfigurationElement resourcesDirElement = vpConf.getValueForKey(CONFIG_RESOURCES_ROOT_DIR);

        // Fallback templates. With the raster default, issue 42 at dpi "30" resolves to
        // <filesDir>/42/30.
        String baseFileDir = vpConf.getStringForKey(CONFIG_DEFAULT_BASE_FILE_DIR, ROOT_INTERNAL);
        String defaultCacheDir = vpConf.getStringForKey(CONFIG_DEFAULT_CACHE_DIR, ROOT_INTERNAL_CACHE);
        String defaultDatabasesDir = vpConf.getStringForKey(CONFIG_DEFAULT_DATABASES_DIR, ROOT_INTERNAL + "/databases");
        String defaultIssueDatabasesDir = vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_DATABASES_DIR, ROOT_INTERNAL + "/databases/%1$s");
        String defaultIssueDir = vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_DIR, ROOT_INTERNAL + "/%1$s");
        String defaultIssueExternalDir = vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_EXTERNAL_DIR, ROOT_SDCARD + "/vp_extras/%1$s");
        String defaultIssueRastersDir = vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_RASTERS_DIR, ROOT_INTERNAL + "/%1$s/%2$s");
        String defaultIssuePdfDir = vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_PDF_DIR, ROOT_INTERNAL + "/%1$s/pdf");
        String defaultIssueExtrasDir = vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_EXTRAS_DIR, ROOT_SDCARD + "/vp_extras/%1$s/extras");
        String defaultIssueArticlesDir = vpConf.getStringForKey(CONFIG_DEFAULT_ISSUE_ARTICLES_DIR, ROOT_INTERNAL + "/%1$s/articles");
        String bannerDir = vpConf.getStringForKey(CONFIG_DEFAULT_BANNER_ROOT_DIR, ROOT_INTERNAL + "/banners");
        String defaultResourcesDir = vpConf.getStringForKey(CONFIG_DEFAULT_RESOURCES_ROOT_DIR, ROOT_EXTERNAL + "/res");

        // Configured set: an explicit element overrides the fallback computed above.
        baseFileDirFromVpConfiguration = (baseFileDirElement != null) ? baseFileDirElement.stringValue() : baseFileDir;
        cacheDirFromVpConfiguration = (cacheDirElement != null) ? cacheDirElement.stringValue() : defaultCacheDir;
        databasesDirFromVpConfiguration = (databasesDirElement != null) ? databasesDirElement.stringValue() : defaultDatabasesDir;
        issueDatabasesDirFromVpConfiguration = (issueDatabasesDirElement != null) ? issueDatabasesDirElement.stringValue() : defaultIssueDatabasesDir;
        issueDirFromVpConfiguration = (issueDirElement != null) ? issueDirElement.stringValue() : defaultIssueDir;
        issueExternalDirFromVpConfiguration = (issueExternalDirElement != null) ? issueExternalDirElement.stringValue() : defaultIssueExternalDir;
        issueRastersDirFromVpConfiguration = (issueRastersDirElement != null) ? issueRastersDirElement.stringValue() : defaultIssueRastersDir;
        issuePdfDirFromVpConfiguration = (issuePdfDirElement != null) ? issuePdfDirElement.stringValue() : defaultIssuePdfDir;
        issueExtrasDirFromVpConfiguration = (issueExtrasDirElement != null) ? issueExtrasDirElement.stringValue() : defaultIssueExtrasDir;
        issueArticlesDirFromVpConfiguration = (issueArticlesDirElement != null) ? issueArticlesDirElement.stringValue() : defaultIssueArticlesDir;
        bannerDirFromVpConfiguration = (bannerDirElement != null) ? bannerDirElement.stringValue() : bannerDir;
        resourcesDirFromVpConfiguration = (resourcesDirElement != null) ? resourcesDirElement.stringValue() : defaultResourcesDir;

        XRLog.v("vpconf: " + baseFileDirFromVpConfiguration);
        XRLog.v("vpconf: " + cacheDirFromVpConfiguration);
        XRLog.v("vpconf: " + databasesDirFromVpConfiguration);
        XRLog.v("vpconf: " + issueDirFromVpConfiguration);
        XRLog.v("vpconf: " + issueExternalDirFromVpConfiguration);
        XRLog.v("vpconf: " + issueRastersDirFromVpConfiguration);
        XRLog.v("vpconf: " + issuePdfDirFromVpConfiguration);
        XRLog.v("vpconf: " + issueExtrasDirFromVpConfiguration);
        XRLog.v("vpconf: " + issueArticlesDirFromVpConfiguration);
        XRLog.v("vpconf: " + bannerDirFromVpConfiguration);
        XRLog.v("vpconf: " + resourcesDirFromVpConfiguration);

        // Stored set. When nothing is stored, the fallback is used, and it equals the configured
        // value whenever no explicit element exists, so a first run without explicit elements
        // reports no change.
        baseFileDirFromSharedPreferences = shp.getString(SHARED_PREFERENCES_BASE_FILE_DIR_KEY, baseFileDir);
        cacheDirFromSharedPreferences = shp.getString(SHARED_PREFERENCES_CACHE_DIR_KEY, defaultCacheDir);
        databasesDirFromSharedPreferences = shp.getString(SHARED_PREFERENCES_DATABASES_DIR_KEY, defaultDatabasesDir);
        issueDatabasesDirFromSharedPreferences = shp.getString(SHARED_PREFERENCES_ISSUE_DATABASES_DIR_KEY, defaultIssueDatabasesDir);
        issueDirFromSharedPreferences = shp.getString(SHARED_PREFERENCES_ISSUE_DIR_KEY, defaultIssueDir);
        issueExternalDirFromSharedPreferences = shp.getString(SHARED_PREFERENCES_ISSUE_EXTERNAL_DIR_KEY, defaultIssueExternalDir);
        issueRastersDirFromSharedPreferences = shp.getString(SHARED_PREFERENCES_ISSUE_RASTER_DIR_KEY, defaultIssueRastersDir);
        issuePdfDirFromSharedPreferences = shp.getString(SHARED_PREFERENCES_ISSUE_PDF_DIR_KEY, defaultIssuePdfDir);
        issueExtrasDirFromSharedPreferences = shp.getString(SHARED_PREFERENCES_ISSUE_EXTRAS_DIR_KEY, defaultIssueExtrasDir);
        issueArticlesDirFromSharedPreferences = shp.getString(SHARED_PREFERENCES_ISSUE_ARTICLES_DIR_KEY, defaultIssueArticlesDir);
        bannerDirFromSharedPreferences = shp.getString(SHARED_PREFERENCES_BANNER_ROOT_DIR_KEY, bannerDir);
        resourcesDirFromSharedPreferences = shp.getString(SHARED_PREFERENCES_RESOURCES_ROOT_DIR_KEY, defaultResourcesDir);

        XRLog.v("shared_prefs: " + baseFileDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + cacheDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + databasesDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + issueDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + issueExternalDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + issueRastersDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + issuePdfDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + issueExtrasDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + issueArticlesDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + bannerDirFromSharedPreferences);
        XRLog.v("shared_prefs: " + resourcesDirFromSharedPreferences);

        // Active paths come from the stored set, so reads keep finding content where it currently
        // is until update relocates it.
        baseFilesDir = new File(replaceRootDir(baseFileDirFromSharedPreferences));
        cacheDir = new File(replaceRootDir(cacheDirFromSharedPreferences));
        databasesDir = new File(replaceRootDir(databasesDirFromSharedPreferences));
        // These keep their printf slots; each getter fills them in per issue.
        issueDatabasesDir = replaceRootDir(issueDatabasesDirFromSharedPreferences);
        issueDir = replaceRootDir(issueDirFromSharedPreferences);
        issueExternalDir = replaceRootDir(issueExternalDirFromSharedPreferences);
        issueRastersDir = replaceRootDir(issueRastersDirFromSharedPreferences);
        issuePdfDir = replaceRootDir(issuePdfDirFromSharedPreferences);
        issueExtrasDir = replaceRootDir(issueExtrasDirFromSharedPreferences);
        issueArticlesDir = replaceRootDir(issueArticlesDirFromSharedPreferences);
        bannerRootDir = replaceRootDir(bannerDirFromSharedPreferences);
        resourcesDir = replaceRootDir(resourcesDirFromSharedPreferences);

        XRLog.v("DIR: " + baseFilesDir.getAbsolutePath());
        XRLog.v("DIR: " + cacheDir.getAbsolutePath());
        XRLog.v("DIR: " + databasesDir.getAbsolutePath());
        XRLog.v("DIR: " + issueDir);
        XRLog.v("DIR: " + issueExternalDir);
        XRLog.v("DIR: " + issueRastersDir);
        XRLog.v("DIR: " + issuePdfDir);
        XRLog.v("DIR: " + issueExtrasDir);
        XRLog.v("DIR: " + issueArticlesDir);
        XRLog.v("DIR: " + bannerRootDir);
        XRLog.v("DIR: " + resourcesDir);

        // Name patterns come only from configuration and are never stored, so changing one does
        // not rename or move existing page files.
        pdfStringFormat = vpConf.getStringForKey(CONFIG_PDF_STRING_FORMAT, DEFAULT_PDF_STRING_FORMAT);
        rasterStringFormat = vpConf.getStringForKey(CONFIG_RASTER_STRING_FORMAT, DEFAULT_RASTER_STRING_FORMAT);
        XRLog.e("RASTER STRING FORMAT : " + rasterStringFormat);
        articleStringFormat = vpConf.getStringForKey(CONFIG_ARTICLE_STRING_FORMAT, DEFAULT_ARTICLE_STRING_FORMAT);
    }

    /**
     * Substitutes an absolute root for the first token found, checking internal, internal cache,
     * external, external cache and sdcard in that order. Every occurrence of that one token is
     * replaced, and any other token is left as literal text. "{INTERNAL_CACHE}" does not contain
     * "{INTERNAL}" because of the closing brace, so this order never mixes the two up. A string
     * with no token, such as an already resolved path, comes back unchanged. Example:
     * "{INTERNAL}/databases/%1$s" becomes "<filesDir>/databases/%1$s".
     */
    private String replaceRootDir(String inputString)
    {
        String result = inputString;

        if (inputString.contains(ROOT_INTERNAL))
            result = inputString.replace(ROOT_INTERNAL, internalRoot);
        else if (inputString.contains(ROOT_INTERNAL_CACHE))
            result = inputString.replace(ROOT_INTERNAL_CACHE, internalCacheRoot);
        else if (inputString.contains(ROOT_EXTERNAL))
            result = inputString.replace(ROOT_EXTERNAL, externalRoot);
        else if (inputString.contains(ROOT_EXTERNAL_CACHE))
            result = inputString.replace(ROOT_EXTERNAL_CACHE, externalCacheRoot);
        else if (inputString.contains(ROOT_SDCARD))
            result = inputString.replace(ROOT_SDCARD, sdCardRoot);

        return result;
    }

    /**
     * Returns true when any configured template differs from its stored counterpart. The
     * comparison is on unresolved strings, so a token form and the same path written out in full
     * count as different. When all twelve pairs match, it rewrites every stored key with the
     * configured value, which on a first run persists the fallback templates. When something
     * differs, it writes nothing here; moving content and persisting are done by update.
     */
    public boolean checkForUpdates()
    {
        XRLog.d("checking for updates");
        boolean somethingChanged = false;

        // Each differing location is logged by name before the combined result is computed.
        if (!baseFileDirFromVpConfiguration.equals(baseFileDirFromSharedPreferences))
            XRLog.d("baseFileDirChanged");

        if (!cacheDirFromVpConfiguration.equals(cacheDirFromSharedPreferences))
            XRLog.d("cacheDirChanged");

        if (!databasesDirFromVpConfiguration.equals(databasesDirFromSharedPreferences))
            XRLog.d("databasesDirChanged");

        if (!issueDatabasesDirFromVpConfiguration.equals(issueDatabasesDirFromSharedPreferences))
            XRLog.d("issueDatabasesDirChanged");

        if (!issueDirFromVpConfiguration.equals(issueDirFromSharedPreferences))
            XRLog.d("issueDirChanged");

        if (!issueExternalDirFromVpConfiguration.equals(issueExternalDirFromSharedPreferences))
            XRLog.d("issueExternalDirChanged");

        if (!issueRastersDirFromVpConfiguration.equals(issueRastersDirFromSharedPreferences))
            XRLog.d("issueRastersDirChanged");

        if (!issuePdfDirFromVpConfiguration.equals(issuePdfDirFromSharedPreferences))
            XRLog.d("issuePdfDirChanged");

        if (!issueExtrasDirFromVpConfiguration.equals(issueExtrasDirFromSharedPreferences))
            XRLog.d("issueExtrasDirChanged");

        if (!issueArticlesDirFromVpConfiguration.equals(issueArticlesDirFromSharedPreferences))
            XRLog.d("issueArticlesDirChanged");

        if (!bannerDirFromVpConfiguration.equals(bannerDirFromSharedPreferences))
            XRLog.d("bannerDirChanged");

        if (!resourcesDirFromVpConfiguration.equals(resourcesDirFromSharedPreferences))
            XRLog.d("resourcesDirChanged");

        // The same twelve comparisons combined, so a single mismatch makes the result true.
        somethingChanged = !(baseFileDirFromVpConfiguration.equals(baseFileDirFromSharedPreferences)
                && cacheDirFromVpConfiguration.equals(cacheDirFromSharedPreferences)
                && databasesDirFromVpConfiguration.equals(databasesDirFromSharedPreferences)
                && issueDatabasesDirFromVpConfiguration.equals(issueDatabasesDirFromSharedPreferences)
                && issueDirFromVpConfiguration.equals(issueDirFromSharedPreferences)
                && issueExternalDirFromVpConfiguration.equals(issueExternalDirFromSharedPreferences)
                && issueRastersDirFromVpConfiguration.equals(issueRastersDirFromSharedPreferences)
                && issuePdfDirFromVpConfiguration.equals(issuePdfDirFromSharedPreferences)
                && issueExtrasDirFromVpConfiguration.equals(issueExtrasDirFromSharedPreferences)
                && issueArticlesDirFromVpConfiguration.equals(issueArticlesDirFromSharedPreferences)
                && bannerDirFromVpConfiguration.equals(bannerDirFromSharedPreferences)
                && resourcesDirFromVpConfiguration.equals(resourcesDirFromSharedPreferences));


        if (!somethingChanged)
        {
            XRLog.d("no updates");
            SharedPreferences.Editor shpEditor = shp.edit();

            shpEditor.putString(SHARED_PREFERENCES_ISSUE_DATABASES_DIR_KEY, issueDatabasesDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_ISSUE_DIR_KEY, issueDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_ISSUE_EXTERNAL_DIR_KEY, issueExternalDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_ISSUE_RASTER_DIR_KEY, issueRastersDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_ISSUE_PDF_DIR_KEY, issuePdfDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_ISSUE_EXTRAS_DIR_KEY, issueExtrasDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_ISSUE_ARTICLES_DIR_KEY, issueArticlesDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_BASE_FILE_DIR_KEY, baseFileDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_CACHE_DIR_KEY, cacheDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_DATABASES_DIR_KEY, databasesDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_BANNER_ROOT_DIR_KEY, bannerDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_RESOURCES_ROOT_DIR_KEY, resourcesDirFromVpConfiguration);

            // commit writes the preferences synchronously.
            shpEditor.commit();
        }

        return somethingChanged;

    }

    /**
     * Moves existing content from each stored location to its configured one, then persists the
     * configured templates and resolves the active paths again. Per-issue locations are formatted
     * with every issue id from CatalogDataSource and moved only when the old directory exists;
     * banner, resources, base, cache and databases are moved as whole directories. On IOException
     * the stack trace is printed and the editor is not committed, so the stored templates stay as
     * before. In that case active fields reassigned before the failure keep their new values.
     * listener.onFinish runs in either case.
     */
    public void update(Context context, OnFinishUpdateListener listener)
    {
        try
        {
            SharedPreferences.Editor shpEditor = shp.edit();
            List<Long> issueIds = CatalogDataSource.getInstance().getIssueIds();

            // Per-issue moves run before the whole-directory moves below. During those later
            // moves, any old per-issue directory is skipped as protected, so it is not carried
            // along with its parent.
            for (Long issueId : issueIds)
            {
                // Only a changed template triggers a move; the comparison is on the unresolved
                // strings.
                if (!issueDatabasesDirFromVpConfiguration.equals(issueDatabasesDirFromSharedPreferences))
                {
                    // The old path is formatted with this issue id: "{INTERNAL}/databases/%1$s"
                    // and id 42 give <filesDir>/databases/42.
                    File oldDir = new File(String.format(replaceRootDir(issueDatabasesDirFromSharedPreferences), String.valueOf(issueId)));

                    if (oldDir.exists())
                    {
                        XRLog.i("moving issueDatabasesDir");
                        // Passing the issue id lets recursiveMove leave this issue's other
                        // locations where they are when they are nested inside the old directory.
                        recursiveMove(oldDir, new File(String.format(replaceRootDir(issueDatabasesDirFromVpConfiguration), String.valueOf(issueId))), issueId);
                    }
                }

                if (!issueDirFromVpConfiguration.equals(issueDirFromSharedPreferences))
                {
                    File oldDir = new File(String.format(replaceRootDir(issueDirFromSharedPreferences), String.valueOf(issueId)));

                    if (oldDir.exists())
                    {
                        XRLog.i("moving issueDir");
                        recursiveMove(oldDir, new File(String.format(replaceRootDir(issueDirFromVpConfiguration), String.valueOf(issueId))), issueId);
                    }
                }

                if (!issueExternalDirFromVpConfiguration.equals(issueExternalDirFromSharedPreferences))
                {
                    File oldDir = new File(String.format(replaceRootDir(issueExternalDirFromSharedPreferences), String.valueOf(issueId)));

                    if (oldDir.exists())
                    {
                        XRLog.i("moving issueExternalDir");
                        recursiveMove(oldDir, new File(String.format(replaceRootDir(issueExternalDirFromVpConfiguration), String.valueOf(issueId))), issueId);
                    }
                }

                // Rasters are moved only for the dpi strings "15" and "30". Other dpi folders,
                // such as the "marker" folder that deleteIssue removes, are not moved here.
                if (!issueRastersDirFromVpConfiguration.equals(issueRastersDirFromSharedPreferences))
                {
                    File oldDir = new File(String.format(replaceRootDir(issueRastersDirFromSharedPreferences), String.valueOf(issueId), "15"));

                    if (oldDir.exists())
                    {
                        XRLog.i("moving rasters 15dpi");
                        recursiveMove(oldDir, new File(String.format(replaceRootDir(issueRastersDirFromVpConfiguration), String.valueOf(issueId), "15")), issueId);
                    }

                    oldDir = new File(String.format(replaceRootDir(issueRastersDirFromSharedPreferences), String.valueOf(issueId), "30"));

                    if (oldDir.exists())
                    {
                        XRLog.i("moving rasters 30dpi");
                        recursiveMove(oldDir, new File(String.format(replaceRootDir(issueRastersDirFromVpConfiguration), String.valueOf(issueId), "30")), issueId);
                    }
                }

                if (!issuePdfDirFromVpConfiguration.equals(issuePdfDirFromSharedPreferences))
                {
                    File oldDir = new File(String.format(replaceRootDir(issuePdfDirFromSharedPreferences), String.valueOf(issueId)));

                    if (oldDir.exists())
                    {
                        XRLog.i("moving issuePdfDir");
                        recursiveMove(oldDir, new File(String.format(replaceRootDir(issuePdfDirFromVpConfiguration), String.valueOf(issueId))), issueId);
                    }
                }

                if (!issueExtrasDirFromVpConfiguration.equals(issueExtrasDirFromSharedPreferences))
                {
                    File oldDir = new File(String.format(replaceRootDir(issueExtrasDirFromSharedPreferences), String.valueOf(issueId)));

                    if (oldDir.exists())
                    {
                        XRLog.i("moving issueExtrasDir");
                        recursiveMove(oldDir, new File(String.format(replaceRootDir(issueExtrasDirFromVpConfiguration), String.valueOf(issueId))), issueId);
                    }
                }

                if (!issueArticlesDirFromVpConfiguration.equals(issueArticlesDirFromSharedPreferences))
                {
                    File oldDir = new File(String.format(replaceRootDir(issueArticlesDirFromSharedPreferences), String.valueOf(issueId)));

                    if (oldDir.exists())
                    {
                        XRLog.i("moving articlesDir");
                        recursiveMove(oldDir, new File(String.format(replaceRootDir(issueArticlesDirFromVpConfiguration), String.valueOf(issueId))), issueId);
                    }
                }
            }

            // Banner and resources do not depend on the issue. They are moved once with the whole
            // issue list, so any issue directory nested inside them is skipped.
            if (!bannerDirFromVpConfiguration.equals(bannerDirFromSharedPreferences))
            {
                File oldDir = new File(replaceRootDir(bannerDirFromSharedPreferences));

                if (oldDir.exists())
                {
                    XRLog.i("moving bannerDir");
                    recursiveMove(oldDir, new File(replaceRootDir(bannerDirFromVpConfiguration)), issueIds);
                }
            }

            if (!resourcesDirFromVpConfiguration.equals(resourcesDirFromSharedPreferences))
            {
                File oldDir = new File(replaceRootDir(resourcesDirFromSharedPreferences));

                if (oldDir.exists())
                {
                    XRLog.i("moving resourcesDir");
                    recursiveMove(oldDir, new File(replaceRootDir(resourcesDirFromVpConfiguration)), issueIds);
                }
            }

            // Per-issue, banner and resources keys are written unconditionally. The base, cache
            // and databases keys below are written only when their own move runs.
            shpEditor.putString(SHARED_PREFERENCES_ISSUE_DATABASES_DIR_KEY, issueDatabasesDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_ISSUE_DIR_KEY, issueDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_ISSUE_EXTERNAL_DIR_KEY, issueExternalDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_ISSUE_RASTER_DIR_KEY, issueRastersDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_ISSUE_PDF_DIR_KEY, issuePdfDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_ISSUE_EXTRAS_DIR_KEY, issueExtrasDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_ISSUE_ARTICLES_DIR_KEY, issueArticlesDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_BANNER_ROOT_DIR_KEY, bannerDirFromVpConfiguration);
            shpEditor.putString(SHARED_PREFERENCES_RESOURCES_ROOT_DIR_KEY, resourcesDirFromVpConfiguration);

            // Each of these three fields is reassigned right after its move, so the next move's
            // protected-directory check already sees the new location of the earlier ones.
            if (!baseFileDirFromVpConfiguration.equals(baseFileDirFromSharedPreferences))
            {
                recursiveMove(new File(replaceRootDir(baseFileDirFromSharedPreferences)), new File(replaceRootDir(baseFileDirFromVpConfiguration)), issueIds);
                shpEditor.putString(SHARED_PREFERENCES_BASE_FILE_DIR_KEY, baseFileDirFromVpConfiguration);
                baseFilesDir = new File(replaceRootDir(baseFileDirFromVpConfiguration));
            }

            if (!cacheDirFromVpConfiguration.equals(cacheDirFromSharedPreferences))
            {
                recursiveMove(new File(replaceRootDir(cacheDirFromSharedPreferences)), new File(replaceRootDir(cacheDirFromVpConfiguration)), issueIds);
                shpEditor.putString(SHARED_PREFERENCES_CACHE_DIR_KEY, cacheDirFromVpConfiguration);
                cacheDir = new File(replaceRootDir(cacheDirFromVpConfiguration));
            }

            if (!databasesDirFromVpConfiguration.equals(databasesDirFromSharedPreferences))
            {
                recursiveMove(new File(replaceRootDir(databasesDirFromSharedPreferences)), new File(replaceRootDir(databasesDirFromVpConfiguration)), issueIds);
                shpEditor.putString(SHARED_PREFERENCES_DATABASES_DIR_KEY, databasesDirFromVpConfiguration);
                databasesDir = new File(replaceRootDir(databasesDirFromVpConfiguration));
            }

            // The templated fields are resolved again only after all moves.
            // checkIfDirIsProtectedDir compares against them and must see the old locations while
            // the old directories are walked.
            issueDatabasesDir = replaceRootDir(issueDatabasesDirFromVpConfiguration);
            issueDir = replaceRootDir(issueDirFromVpConfiguration);
            issueExternalDir = replaceRootDir(issueExternalDirFromVpConfiguration);
            issueRastersDir = replaceRootDir(issueRastersDirFromVpConfiguration);
            issuePdfDir = replaceRootDir(issuePdfDirFromVpConfiguration);
            issueExtrasDir = replaceRootDir(issueExtrasDirFromVpConfiguration);
            issueArticlesDir = replaceRootDir(issueArticlesDirFromVpConfiguration);
            issueArticlesDir = replaceRootDir(issueArticlesDirFromVpConfiguration);
            bannerRootDir = replaceRootDir(bannerDirFromVpConfiguration);
            resourcesDir = replaceRootDir(resourcesDirFromVpConfiguration);

            // Reached only when every move succeeded. An IOException above skips it, leaving the
            // stored templates at their old values.
            shpEditor.commit();

        } catch (IOException e)
        {
            e.printStackTrace();
        }

        // Called on the calling thread after success and failure alike.
        listener.onFinish();
    }

    /**
     * Creates the directory with any missing parents on first access, and returns the File whether
     * or not mkdirs succeeded.
     */
    @Override
    public File getBaseFileDir()
    {
        if (!baseFilesDir.exists())
            baseFilesDir.mkdirs();

        return baseFilesDir;
    }

    @Override
    public File getCacheDir()
    {
        if (!cacheDir.exists())
            cacheDir.mkdirs();

        return cacheDir;
    }

    /**
     * mkdir creates only the last path segment, so this directory is created here only when its
     * parent already exists.
     */
    @Override
    public File getDatabasesDir()
    {
        if (!databasesDir.exists())
            databasesDir.mkdir();

        return databasesDir;
    }

    /**
     * The identifier goes through String.valueOf, so a null identifier yields a folder literally
     * named "null".
     */
    @Override
    public File getIssueDatabasesDir(Object issueIdentifier)
    {
        File folder = new File(String.format(issueDatabasesDir, String.valueOf(issueIdentifier)));

        if (!folder.exists())
            folder.mkdirs();

        return folder;
    }

    /**
     * The file is <catalog>_catalog.sqlite inside the databases directory, which getDatabasesDir
     * may create.
     */
    @Override
    public File getCatalogDescriptorDatabase(String mCatalogName)
    {

        return new File(getDatabasesDir() + File.separator + mCatalogName + "_" + CATALOG_DATABASE_NAME);
    }

    /**
     * The file is <catalog>_ext_catalog.json inside the databases directory.
     */
    @Override
    public File getExternalCatalogDescriptorDatabase(String catalogName)
    {
        return new File(getDatabasesDir() + File.separator + catalogName + "_" + EXTERNAL_CATALOG_DATABASE_NAME);
    }

    /**
     * With user space enabled and a non-empty space id, the name is prefixed with that id, so "u7"
     * gives u7_application.sqlite. Otherwise, including a null or empty id, the shared
     * application.sqlite is used.
     */
    @Override
    public File getApplicationDescriptorDatabase()
    {
        String username = null;
        File result = null;

        if (mIsUserSpaceEnabled)
        {
            VPApplication vpapp = VPApplication.getInstance();
            username = vpapp.getUserSpaceId();

            if (username != null && username.length() > 0)
                result = new File(getDatabasesDir() + File.separator + username + "_" + APPLICATION_DESCRIPTOR_DATABASE_NAME);
        }

        if (result == null)
            result = new File(getDatabasesDir() + File.separator + APPLICATION_DESCRIPTOR_DATABASE_NAME);

        return result;
    }

    /**
     * issue.sqlite and terms.sqlite sit in the per-issue database folder, which this call creates
     * if needed.
     */
    @Override
    public File getIssueDescriptorDatabase(Object issueIdentifier)
    {
        return new File(getIssueDatabasesDir(issueIdentifier) + File.separator + "issue.sqlite");
    }

    @Override
    public File getIssueTermsDatabase(Object issueIdentifier)
    {
        return new File(getIssueDatabasesDir(issueIdentifier) + File.separator + "terms.sqlite");
    }

    /**
     * Both extras databases sit in the issue directory rather than the extras directory, so
     * deleting the extras folder does not remove them; deleteIssue removes them separately.
     */
    @Override
    public File getDownloadableExtrasDatabase(Object issueIdentifier)
    {
        return new File(getIssueDir(issueIdentifier) + File.separator + "extras.sqlite");
    }

    @Override
    public File getDownloadedExtrasDatabase(Object issueId)
    {
        return new File(getIssueDir(issueId) + File.separator + "extras_downloaded.sqlite");
    }

    /**
     * With the default template "{INTERNAL}/%1$s", issue 42 resolves to <filesDir>/42.
     */
    @Override
    public File getIssueDir(Object issueIdentifier)
    {
        File folder = new File(String.format(issueDir, String.valueOf(issueIdentifier)));

        if (!folder.exists())
            folder.mkdirs();

        return folder;
    }

    /**
     * The default template puts this folder under the SD card root, at vp_extras/<id>.
     */
    @Override
    public File getIssueExternalDir(Object issueIdentifier)
    {
        File folder = new File(String.format(issueExternalDir, String.valueOf(issueIdentifier)));

        if (!folder.exists())
            folder.mkdirs();

        return folder;
    }

    /**
     * dpi fills %2$s. A template without that slot gets the same folder for every dpi, because
     * String.format ignores surplus arguments.
     */
    @Override
    public File getIssueRastersDir(Object issueIdentifier, String dpi)
    {
        File folder = new File(String.format(issueRastersDir, String.valueOf(issueIdentifier), dpi));

        if (!folder.exists())
            folder.mkdirs();

        return folder;
    }

    @Override
    public File getIssuePageRaster(Object issueIdentifier, String dpi, int pageNumber)
    {
        XRLog.d("Raster string format : " + rasterStringFormat);
        // The name comes from rasterStringFormat with the page number and ".jpg"; with the
        // default, page 5 gives 005.jpg in the dpi folder.
        return new File(getIssueRastersDir(issueIdentifier, dpi) + File.separator + String.format(rasterStringFormat, pageNumber, ".jpg"));
    }

    @Override
    public File getIssuePdfDir(Object issueIdentifier)
    {
        File folder = new File(String.format(issuePdfDir, String.valueOf(issueIdentifier)));

        if (!folder.exists())
            folder.mkdirs();

        return folder;
    }

    /**
     * The temporary folder is <cache>/<issueId>/.tmp, built from the cache directory rather than
     * from the PDF template.
     */
    @Override
    public File getIssuePdfTempDir(Object issueIdentifier)
    {
        File folder = new File(getCacheDir() + File.separator + issueIdentifier + File.separator + PDF_TEMP_FOLDER_NAME);

        if (!folder.exists())
            folder.mkdirs();

        return folder;
    }

    /**
     * When checkExisting is true, or the cipher mode has not changed, the name follows the current
     * mode: .vpp if ciphered, else .pdf. Otherwise the existing file is looked up, .vpp first and
     * then .pdf, and when neither exists the current-mode name is returned. Example: now
     * unciphered, previously ciphered, page 3: 003.vpp is returned if it exists, else 003.pdf.
     */
    @Override
    public File getIssuePdfPage(Object issueIdentifier, int pageNumber, boolean checkExisting)
    {
        File pdfFile = null;
        String extension;

        if (checkExisting || (cipheredContents == previouslyCipheredContents))
        {
            extension = (cipheredContents) ? ".vpp" : ".pdf";
            pdfFile = new File(getIssuePdfDir(issueIdentifier) + File.separator + String.format(pdfStringFormat, pageNumber, extension));
        } else
        {
            // Check cyphered pdf
            pdfFile = new File(getIssuePdfDir(issueIdentifier) + File.separator + String.format(pdfStringFormat, pageNumber, ".vpp"));

            if (!pdfFile.exists())
            {
                // check non-ciphered pdf
                pdfFile = new File(getIssuePdfDir(issueIdentifier) + File.separator + String.format(pdfStringFormat, pageNumber, ".pdf"));

                if (!pdfFile.exists())
                {
                    // return the path really needed
                    extension = (cipheredContents) ? ".vpp" : ".pdf";
                    pdfFile = new File(getIssuePdfDir(issueIdentifier) + File.separator + String.format(pdfStringFormat, pageNumber, extension));
                }

            }

        }

        return pdfFile;
    }

    /**
     * Builds the path from the shared storage root directly and ignores the configured templates.
     * It matches the default issueExternalDir template.
     */
    public File getIssueExternalDir_old(Object issueIdentifier)
    {
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "vp_extras" + File.separator + issueIdentifier);

        if (!folder.exists())
            folder.mkdirs();

        return folder;
    }

    @Override
    public File getIssueExtrasDir(Object issueIdentifier)
    {
        File folder = new File(String.format(issueExtrasDir, String.valueOf(issueIdentifier)));

        if (!folder.exists())
            folder.mkdirs();

        return folder;
    }

    /**
     * Appends the extras subfolder to that fixed path, which matches the default issueExtrasDir
     * template.
     */
    public File getIssueExtrasDir_old(Object issueIdentifier)
    {
        File folder = new File(getIssueExternalDir_old(issueIdentifier) + File.separator + EXTRAS_FOLDER_NAME);

        if (!folder.exists())
            folder.mkdirs();

        return folder;
    }

    /**
     * fileName is appended as given, so a name containing separators resolves to a nested path.
     */
    @Override
    public File getIssueExtrasFile(Object issueIdentifier, String fileName)
    {

        File file = new File(getIssueExtrasDir(issueIdentifier) + File.separator + fileName);

        return file;
    }

    @Override
    public File getIssueArticlesDir(Object issueIdentifier)
    {
        File folder = new File(String.format(issueArticlesDir, String.valueOf(issueIdentifier)));

        if (!folder.exists())
            folder.mkdirs();

        return folder;
    }

    /**
     * articleIdentifier must be a Long, or the cast throws ClassCastException. With the default
     * pattern, article 12 becomes a file named "012" with no extension.
     */
    @Override
    public File getIssueArticleFile(Object issueIdentifier, Object articleIdentifier)
    {
        return new File(getIssueArticlesDir(issueIdentifier) + File.separator + String.format(articleStringFormat, (Long) articleIdentifier));
    }

    /**
     * Uses mkdir, which works here because getIssueDir has already created the issue folder.
     */
    @Override
    public File getScreencapturesDir(Object issueIdentifier)
    {
        File folder = new File(getIssueDir(issueIdentifier) + File.separator + SCREENCAPTURES_FOLDER_NAME);

        if (!folder.exists())
            folder.mkdir();

        return folder;
    }

    @Override
    public File getScreencapturesFile(Object issueIdentifier, String fileName)
    {
        File imageFile = new File(getScreencapturesDir(issueIdentifier) + File.separator + fileName);
        return imageFile;
    }

    /**
     * Removes an issue's downloaded content and user data, and marks the issue as neither
     * downloaded nor readable in the catalog. Page PDFs and the 15 and 30 dpi rasters are deleted
     * only for pages the application data source does not report as bound, so bound pages keep
     * their files. Returns true on every path through the method, even when individual deletes
     * fail.
     */
    @Override
    public boolean deleteIssue(Object issueId)
    {

        int pageNumber;
        boolean pageBinded;
        File issuePdfPage, rasteredPage15dpi, rasteredPage30dpi;

        for (IPage page_ : IssueDataSource.getInstance().getPages(issueId))
        {
            pageBinded = mAppDataSource.isPageBinded(page_.getId());

            if (!pageBinded)
            {
                pageNumber = page_.getPosition();

                // With checkExisting false, the lookup probes both .vpp and .pdf when the cipher
                // mode changed, so a page saved under the previous mode is still found and
                // removed.
                issuePdfPage = getIssuePdfPage(issueId, pageNumber, false);

                if (issuePdfPage.exists())
                    issuePdfPage.delete();

                rasteredPage30dpi = getIssuePageRaster(issueId, "30", pageNumber);

                if (rasteredPage30dpi.exists())
                    rasteredPage30dpi.delete();

                rasteredPage15dpi = getIssuePageRaster(issueId, "15", pageNumber);

                if (rasteredPage15dpi.exists() && !pageBinded)
                    rasteredPage15dpi.delete();
            }
        }

        // Annotations are deleted for the whole issue, whether or not any of its pages are bound.
        mAppDataSource.deleteAllBookmarks(issueId);
        mAppDataSource.deleteAllNotes(issueId);
        mAppDataSource.deleteAllHighlights(issueId);
        mAppDataSource.deleteAllPaths(issueId);

        // Each getter creates its folder if it is missing, so these calls may create an empty
        // folder just before deleteRecursive removes it.
        deleteRecursive(getIssueExtrasDir(issueId));
        deleteRecursive(getIssueArticlesDir(issueId));

        // The "marker" dpi folder is removed in full. The 15 and 30 dpi folders stay in place and
        // hold any bound pages' rasters.
        deleteRecursive(getIssueRastersDir(issueId, "marker"));

        getIssueTermsDatabase(issueId).delete();

        // The issue id must be a Long here; the property changes are applied by commit.
        VPApplication.getInstance().getCatalogManager().getCatalog().getLocalIssueProperties((Long) issueId).setDownloaded(false).setReadable(false).commit();

        File extrasDownloadable = getDownloadableExtrasDatabase(issueId);
        if (extrasDownloadable != null && extrasDownloadable.exists())
            extrasDownloadable.delete();

        File extrasDownloaded = getDownloadedExtrasDatabase(issueId);
        if (extrasDownloaded != null && extrasDownloaded.exists())
            extrasDownloaded.delete();

        return true;
    }

    /**
     * Deletes the archive after a completed extraction.
     */
    @Override
    public void unzip(File inputFile, File destinationDir)
    {
        unzip(inputFile, destinationDir, true);
    }

    /**
     * Extracts every entry under destinationDir and skips entries whose canonical path falls
     * outside it. An IOException stops extraction, keeps the files already written and keeps the
     * archive. The archive is deleted only when deleteInputAfterFlag is set and the whole stream
     * was read and closed.
     */
    @Override
    public void unzip(File inputFile, File destinationDir, boolean deleteInputAfterFlag)
    {
        boolean completed = false;
        try
        {
            XRLog.d("Starting unzip for: " + inputFile + "to: " + destinationDir);

            FileInputStream fis = new FileInputStream(inputFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;
            int count;
            // Entry data is copied in 1024-byte chunks.
            byte[] buffer = new byte[1024];

            while ((ze = zis.getNextEntry()) != null)
            {
                String filename = ze.getName();

                // Need to create directories if not exists, or it will
                // generate an Exception...
                if (ze.isDirectory())
                {
                    File fmd = new File(destinationDir, filename);
                    // A name such as "../a.txt" resolves above destinationDir, so the entry is
                    // skipped with a warning.
                    if (!isInsideDir(destinationDir, fmd))
                    {
                        XRLog.w("skipping zip entry outside destination: %s", filename);
                        continue;
                    }
                    fmd.mkdirs();
                    continue;
                }

                File currentEntryFile = new File(destinationDir, filename);
                if (!isInsideDir(destinationDir, currentEntryFile))
                {
                    XRLog.w("skipping zip entry outside destination: %s", filename);
                    continue;
                }
                XRLog.d("Current entry path: " + currentEntryFile);
                File currentEntryFileDir = currentEntryFile.getParentFile();
                XRLog.d("Current entry parent path: " + currentEntryFileDir);
                // This also covers file entries whose folders had no directory entry of their own
                // earlier in the archive.
                if (currentEntryFileDir != null
                        && !currentEntryFileDir.exists())
                {
                    currentEntryFileDir.mkdirs();
                }

                // A file already present at this path is overwritten.
                FileOutputStream fout = new FileOutputStream(new File(
                        destinationDir, filename));

                while ((count = zis.read(buffer)) != -1)
                {
                    fout.write(buffer, 0, count);
                }

                // A ZipException while closing one entry is logged, and extraction continues with
                // the next entry.
                try
                {
                    zis.closeEntry();
                } catch (ZipException e)
                {
                    XRLog.w("unable to close current zip entry Name:%s Method:%s isDirectory: %s", ze.getName(), ze.getMethod(), ze.isDirectory());
                    e.printStackTrace();
                }

                fout.close();
            }

            zis.close();
            // Set only after the last entry has been written and the stream closed; the finally
            // block relies on this flag.
            completed = true;
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (deleteInputAfterFlag && completed)
            {
                XRLog.d("deleting " + inputFile + " file...");
                boolean result = inputFile.delete();
                XRLog.d("..." + result);
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The separator is appended to the prefix so that a sibling such as /data/out2 is not accepted
     * for /data/out; the directory itself counts as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException
    {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    /**
     * Moves the files of oldDir into newDir, creating newDir if needed. It descends into each
     * subdirectory that is not protected for this issue, recreates it under newDir and then
     * deletes the old one. File.delete removes only empty directories, so an old subfolder that
     * still holds a protected directory stays behind. oldDir itself is not deleted here, and
     * protected subdirectories are left in place.
     */
    private void recursiveMove(File oldDir, File newDir, Long issueId) throws IOException
    {
        XRLog.v("recursiveMove from: " + oldDir + " to: " + newDir);

        if (!newDir.exists())
            newDir.mkdirs();

        if (oldDir.listFiles() != null)
        {
            for (File f_ : oldDir.listFiles())
            {
                if (!f_.isDirectory())
                {
                    File destFile = new File(newDir, f_.getName());
                    XRLog.v("Move File: " + f_ + " to " + destFile);
                    // VPFileUtils.move receives the target directory rather than the target file;
                    // destFile is used only to log whether the moved file arrived.
                    VPFileUtils.move(f_, newDir);
                    XRLog.v("Exists :" + destFile.exists());
                } else
                {
                    // Example: moving the issue template "{INTERNAL}/%1$s" for issue 42 reaches
                    // <filesDir>/42/pdf. That equals the PDF location for 42, so it is skipped,
                    // left either for the PDF step or where an unchanged PDF template still
                    // points.
                    if (!checkIfDirIsProtectedDir(f_, issueId))
                    {
                        File newSubDir = new File(newDir + File.separator + f_.getName());
                        if (!newSubDir.exists())
                            newSubDir.mkdir();

                        recursiveMove(f_, newSubDir, issueId);
                        XRLog.v("delete old dir: " + f_);
                        f_.delete();
                    }
                }
            }
        }
    }

    /**
     * Same walk as the single-issue overload, but a subdirectory is protected when it belongs to
     * any issue in issueList. Used for the banner, resources, base, cache and databases moves.
     */
    private void recursiveMove(File oldDir, File newDir, List<Long> issueList) throws IOException
    {
        XRLog.v("recursiveMove from: " + oldDir + " to: " + newDir);

        if (!newDir.exists())
            newDir.mkdirs();

        if (oldDir.listFiles() != null)
        {
            for (File f_ : oldDir.listFiles())
            {
                if (!f_.isDirectory())
                {
                    File destFile = new File(newDir, f_.getName());
                    XRLog.v("Move File: " + f_ + " to " + destFile);
                    VPFileUtils.move(f_, newDir);
                    XRLog.v("Exists :" + destFile.exists());
                } else
                {
                    if (!checkIfDirIsProtectedDir(f_, issueList))
                    {
                        File newSubDir = new File(newDir + File.separator + f_.getName());
                        if (!newSubDir.exists())
                            newSubDir.mkdir();

                        recursiveMove(f_, newSubDir, issueList);
                        XRLog.v("delete old dir: " + f_);
                        f_.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns true when file is the base, databases or cache directory, or one of currentIssueId's
     * per-issue directories; rasters are checked only for "15" and "30". The comparison uses exact
     * absolute path strings, so a trailing separator or a "." segment makes two paths differ. A
     * null id limits the check to the three shared directories.
     */
    private boolean checkIfDirIsProtectedDir(File file, Long currentIssueId)
    {
        String fileAbsolutePath = file.getAbsolutePath();

        if (fileAbsolutePath.equals(baseFilesDir.getAbsolutePath()))
            return true;

        if (fileAbsolutePath.equals(databasesDir.getAbsolutePath()))
            return true;

        if (fileAbsolutePath.equals(cacheDir.getAbsolutePath()))
            return true;

        // The templated fields are already resolved, so replaceRootDir returns them unchanged and
        // only the issue id and dpi are filled in.
        if ((currentIssueId != null) && fileAbsolutePath.equals(String.format(replaceRootDir(issueArticlesDir), String.valueOf(currentIssueId))))
            return true;

        if ((currentIssueId != null) && fileAbsolutePath.equals(String.format(replaceRootDir(issueDatabasesDir), String.valueOf(currentIssueId))))
            return true;

        if ((currentIssueId != null) && fileAbsolutePath.equals(String.format(replaceRootDir(issueDir), String.valueOf(currentIssueId))))
            return true;

        if ((currentIssueId != null) && fileAbsolutePath.equals(String.format(replaceRootDir(issueExternalDir), String.valueOf(currentIssueId))))
            return true;

        if ((currentIssueId != null) && fileAbsolutePath.equals(String.format(replaceRootDir(issueRastersDir), String.valueOf(currentIssueId), "15")))
            return true;

        if ((currentIssueId != null) && fileAbsolutePath.equals(String.format(replaceRootDir(issueRastersDir), String.valueOf(currentIssueId), "30")))
            return true;

        if ((currentIssueId != null) && fileAbsolutePath.equals(String.format(replaceRootDir(issuePdfDir), String.valueOf(currentIssueId))))
            return true;

        if ((currentIssueId != null) && fileAbsolutePath.equals(String.format(replaceRootDir(issueExtrasDir), String.valueOf(currentIssueId))))
            return true;

        return false;
    }

    /**
     * The same checks are repeated for every id in issueIds. An empty list leaves only the three
     * shared directories protected.
     */
    private boolean checkIfDirIsProtectedDir(File file, List<Long> issueIds)
    {
        String fileAbsolutePath = file.getAbsolutePath();

        if (fileAbsolutePath.equals(baseFilesDir.getAbsolutePath()))
            return true;

        if (fileAbsolutePath.equals(databasesDir.getAbsolutePath()))
            return true;

        if (fileAbsolutePath.equals(cacheDir.getAbsolutePath()))
            return true;

        // The first matching id returns true, so the order of ids does not change the result.
        for (Long currentIssueId : issueIds)
        {

            if (fileAbsolutePath.equals(String.format(replaceRootDir(issueDatabasesDir), String.valueOf(currentIssueId))))
                return true;

            if (fileAbsolutePath.equals(String.format(replaceRootDir(issueDir), String.valueOf(currentIssueId))))
                return true;

            if (fileAbsolutePath.equals(String.format(replaceRootDir(issueExternalDir), String.valueOf(currentIssueId))))
                return true;

            if (fileAbsolutePath.equals(String.format(replaceRootDir(issueRastersDir), String.valueOf(currentIssueId), "15")))
                return true;

            if (fileAbsolutePath.equals(String.format(replaceRootDir(issueRastersDir), String.valueOf(currentIssueId), "30")))
                return true;

            if (fileAbsolutePath.equals(String.format(replaceRootDir(issuePdfDir), String.valueOf(currentIssueId))))
                return true;

            if (fileAbsolutePath.equals(String.format(replaceRootDir(issueExtrasDir), String.valueOf(currentIssueId))))
                return true;

            if (fileAbsolutePath.equals(String.format(replaceRootDir(issueArticlesDir), String.valueOf(currentIssueId))))
                return true;
        }

        return false;
    }

    /**
     * The banner root has no issue slot; it is created with any missing parents.
     */
    @Override
    public File getRootBannerDir()
    {
        File rootBannerDir = new File(bannerRootDir);

        if (!rootBannerDir.exists())
            rootBannerDir.mkdirs();

        return rootBannerDir;
    }

    @Override
    public File getBannerDescriptorFile(boolean isOld)
    {
        // The file is descriptor.json, or descriptor.json.old when isOld is true, in the banner
        // root.
        return new File(getRootBannerDir() + File.separator + "descriptor.json" + ((isOld) ? ".old" : ""));
    }

    /**
     * Files go under <bannerRoot>/<bannerType>/<position name>, which is created if missing. The
     * base name is the definition's file name when that is non-empty, else the position name. It
     * is followed by "-", the orientation name, the device suffix, "." and the banner type. For
     * example, base "promo", orientation name "landscape", an empty suffix and type "png" give
     * promo-landscape.png.
     */
    @Override
    public File getBannerFile(String bannerType, IBanner banner, BannerOrientation orientation, DeviceType deviceType)
    {
        File bannerFolder = new File(getRootBannerDir() + File.separator + bannerType + File.separator + banner.getPosition().getName());

        if (!bannerFolder.exists())
            bannerFolder.mkdirs();

        File result = null;

        if (banner.getDefinition() != null && banner.getDefinition().getFileName() != null && banner.getDefinition().getFileName().length() > 0)
        {
            result = new File(bannerFolder.getAbsolutePath() + File.separator + banner.getDefinition().getFileName() + "-" + orientation.getName() + deviceType.getSuffix() + "." + banner.getType());
        } else
        {
            result = new File(bannerFolder.getAbsolutePath() + File.separator + banner.getPosition().getName() + "-" + orientation.getName() + deviceType.getSuffix() + "." + banner.getType());
        }
        return result;
    }

    // deletes a file, or a folder with everything inside it
    public static void deleteRecursive(File fileOrDirectory)
    {

        // A null argument is ignored.
        if (fileOrDirectory == null)
            return;

        // Children are removed first, because File.delete removes only empty directories.
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
            {
                deleteRecursive(child);
            }
        }

        // Each entry is renamed to its path plus the current time in milliseconds and then deleted
        // under that name. If the rename fails, the new path does not exist, so nothing is deleted
        // and the original stays.
        File dest_file = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
        fileOrDirectory.renameTo(dest_file);
        dest_file.delete();
    }

    /**
     * Uses the PDF pattern with an empty extension, so page 7 gives "007". A configured PDF
     * pattern must therefore accept that second String argument.
     */
    @Override
    public String getPaddedPageString(int pageNumber)
    {
        return String.format(pdfStringFormat, pageNumber, "");
    }

    @Override
    public File getConfigurationDir()
    {

        // The configs folder sits inside the resources directory and is created with its parents.
        File configDir = new File(getResourcesDir() + File.separator + "configs");
        if (!configDir.exists())
        {
            configDir.mkdirs();
        }

        return configDir;

    }

    /**
     * The default resources template is "{EXTERNAL}/res", which lies under
     * getExternalFilesDir(null).
     */
    @Override
    public File getResourcesDir()
    {
        File resourcesDirFile = new File(resourcesDir);

        if (!resourcesDirFile.exists())
            resourcesDirFile.mkdirs();

        return  resourcesDirFile;
    }

    /**
     * Callback for update. onFinish is invoked once per update call, after success or failure.
     */
    public interface OnFinishUpdateListener
    {
        public void onFinish();
    }
}
