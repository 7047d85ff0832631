/*
 * Builds the HTTP requests the viewer uses to fetch catalogs, issue files, advertising and
 * configuration. Each request comes back as a DownloadRunnable, or as an IssueDownloadRunnable
 * that also carries an unzip callback, and the caller runs it; only the two test-catalog methods
 * run their own downloads. Most download methods start from getDefaultParams and then add custom
 * params, the logged-in user's id, the sku and the authorization id. An overridable onPrepare hook
 * can then edit params and headers, and the base URL is joined to a route built from the template
 * constants and getQueryString. Test-catalog state lives in a SharedPreferences file: a stored app
 * id switches getDefaultParams to test mode. The file manager, user manager and ciphered flag are
 * static and reset by each constructor call.
 */
package com.selsaria.viewerplus.core.data.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.files.FileManager;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.IssueDownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class WebServiceManager implements IWebService {

    /**
     * Name of the SharedPreferences file and the two keys under which loginTestCatalog stores the
     * test catalog's app id and password; isTestCatalogActive treats a stored app id as the on
     * switch.
     */
    public static final String TEST_CATALOG_PREFERENCES = "login";
    public static final String TEST_CATALOG_PASSWORD = "testPassword";
    public static final String TEST_CATALOG_APP_ID = "appId";

    /**
     * Read once when the class is loaded, so the application instance and its configuration must
     * exist before any code touches this class; instances keep their own copy in
     * multiServerSupport.
     */
    public static final boolean multiServer = VPApplication.getInstance().getVPConfiguration().getMultiServerSupport();
    public static final String GET_AUTHORIZATIONS = "/getAuthorizations";
    public static final String GET_ACTIVE_SUBSCRIPTIONS = "/getActiveSubscriptions";
    public static final String SEND_RECEIPTS = "/sendReceipts";
    /**
     * Templates use positional %1$s, %2$s placeholders filled by String.format in the route
     * methods below; for example UPDATE_CONFIGURATION with app id X gives
     * /application/X/update/configuration.
     */
    public static final String UPDATE_CONFIGURATION = "/application/%1$s/update/configuration";
    public static final String ADVERTISING_DESCRIPTOR = "/advertising/%1$s/descriptor";
    public static final String ADVERTISING_BANNER = "/advertising/%1$s/%2$s/%3$s";

    public static final String GET_DOWNLOAD_TICKET = "/authorizationTicket/%1$s";
    public static final String CDN_CODES = "/getCDNCodes/issue/%1$s";
    /** id issue, cover type */
    public static final String ISSUE_COVER = "/issue/%1$s/cover/%2$s";

    /** id issue, page format */
    public static final String ISSUE_PAGES = "/issue/%1$s/pages/%2$s";
    /**
     * Each /issue template takes the issue code as %1$s, and every route method that fills one
     * URL-encodes that code first through encodeUtf8.
     */
    public static final String ISSUE = "/issue/%1$s";
    public static final String ISSUE_BASE = "/issue/%1$s/pdf";
    public static final String ISSUE_PAGES_SIZE = "/issue/%1$s/pdfSize";
    /** id issue, position page, page format, page size */
    public static final String ISSUE_PAGE = "/issue/%1$s/page/%2$s/%3$s/%4$s";

    /** id issue, extra resource name*/
    public static final String ISSUE_EXTRAS_RESOURCE = "/issue/%1$s/extras/%2$s";
    /** id issue */
    public static final String ISSUE_EXTRAS = "/issue/%1$s/extras";
    public static final String ISSUE_EXTRAS_COMMON = "/issue/%1$s/extras/common";
    /** id issue, position page */
    public static final String ISSUE_EXTRAS_PAGE = "/issue/%1$s/extras/page/%2$s";
    public static final String ISSUE_ARTICLES = "/issue/%1$s/articles";
    /** id issue */
    public static final String ISSUE_SEARCHDATA = "/issue/%1$s/searchdata";
    /** id issue , raster scale */
    public static final String ISSUE_RASTER = "/issue/%1$s/raster/%2$s";
    /**
     * The only route template with no placeholder; getExternalCatalogRoute still passes it through
     * String.format, which returns it unchanged.
     */
    public static final String EXTERNAL_CATALOG = "/user/getExternalCatalog";
    /** %1$s = catalogId */
    public static final String CATALOG = "/catalog/%1$s";

    /**
     * Static, so shared by all instances and overwritten each time the constructor runs; the
     * anonymous unzip callbacks read mFileManager when the download finishes, not when the
     * runnable is created.
     */
    private static IFileManager mFileManager;
    private static AbstractVPUserManager mUserManager;
    /**
     * When true, single-page and whole-issue page downloads request the vpp format instead of pdf.
     */
    private static boolean mCipheredContents;

    private VPConfiguration conf;
    /**
     * Instance copy of the multi-server setting; getServerBaseUrl consults it to choose between
     * the configured contents server and a numbered server.
     */
    private boolean multiServerSupport = false;

    /**
     * Computed once at class load and sent as device_id in both default parameter sets.
     */
    protected static final String androidDeviceId = VPUtilities.getAndroidDeviceId();

    /**
     * Caches the configuration and pulls the file manager, user manager and ciphered flag from the
     * application; since those three are static, constructing a second instance replaces the
     * values the first one sees.
     */
    public WebServiceManager(Context context) {
        this.context = context;
        conf = VPApplication.getInstance().getVPConfiguration();
        multiServerSupport = conf.getMultiServerSupport();
        mFileManager = VPApplication.getInstance().getFileManager();
        mUserManager = VPApplication.getInstance().getUserManager();
        mCipheredContents = conf.areCipheredContents();
    }

    /**
     * Result listener for loginTestCatalog: the download callback there calls either
     * onLoginSuccess or onLoginFail from onDownloadFinish.
     */
    public static interface LoginCatalogListener {
        public void onLoginSuccess();

        public void onLoginFail();
    }

    /**
     * Builds the CDN codes request against the user-management base URL rather than the per-issue
     * server from getServerBaseUrl. The runnable gets no destination file and no progress
     * callback, only the tag CDN_CODES_ plus the issue code. The user id goes into the query
     * string and the session token into a header, and both are added only while a user is logged
     * in.
     */
    @Override
    public DownloadRunnable getCDNCodes(ICatalogItem item) {
        XRLog.d("getCDNCodes");

        Map<String, String> params;
        String scope = conf.getCatalogPlatform();
        params = getDefaultParams(scope);

        // sku and format=json are sent on every CDN codes request, whatever the login state.
        params.put("sku", item.getSku());
        params.put("format", "json");

        // auth_id is added only when the catalog holds an authorization for this sku; a null id
        // leaves the parameter out entirely.
        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        if (authorizationId != null) {
            params.put("auth_id", authorizationId);
        }

        Map<String, String> headers = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headers.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        // The hook runs after all standard parameters are in place, so an override sees them and
        // can replace or remove any of them before the URL is built.
        onPrepareGetCDNCodes(params, headers);

        String url = conf.getUserManagementBaseUrl() + getCDNCodesRoute(item.getIssueCode(), params);

        XRLog.d("getCDNCodes URL : " + url);

        return new DownloadRunnable("CDN_CODES_" + item.getIssueCode(), url, null, null, headers);
    }

    /**
     * Requests a download ticket for the issue from the server chosen by getServerBaseUrl for the
     * item's id. Parameters are assembled like the issue content downloads, but no
     * injectTestParams call follows the hook.
     */
    @Override
    public DownloadRunnable getTicket(ICatalogItem item, OnProgressUpdateCallback callback) {
        XRLog.d("getTicket");

        Map<String, String> params;
        String scope = conf.getCatalogPlatform();
        params = getDefaultParams(scope);

        Map<String, String> headers = new HashMap<String, String>();
        // Sets app_name to the configured app id, the same value getDefaultParams has already
        // stored under that key.
        params.put("app_name", conf.getAppId());
        if (mUserManager.isUserLoggedIn()) {
            params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headers.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        params.put("sku", item.getSku());
        if (authorizationId != null) {
            params.put("auth_id", authorizationId);
        }

        XRLog.d("issue:" + item);

        onPrepareGetTicket(params, headers);

        String url = getServerBaseUrl(item.getId()) + getDownloadTicketRoute(item.getIssueCode(), params);
        XRLog.d("getTicket URL : " + url);

        // Every ticket is written to the same .ticket file in the base directory, whatever the
        // issue; only the runnable tag carries the issue code.
        File path = mFileManager.getBaseFileDir();
        File dest = new File(path + File.separator + ".ticket");
        return new DownloadRunnable("TICKET_" + item.getIssueCode(), url, dest, callback, headers);
    }

    /**
     * Fetches a catalog descriptor from the contents server. No user id, sku or session token is
     * attached, so the caller is identified only by the default parameters. While a test catalog
     * is active those include type=test and the stored test password, which is how
     * loginTestCatalog gets its credentials to the server.
     */
    @Override
    public DownloadRunnable downloadCatalog(String catalogId, OnProgressUpdateCallback callback) {
        XRLog.d("downloadCatalog: " + catalogId);

        Map<String, String> params;
        String scope = conf.getCatalogPlatform();
        params = getDefaultParams(scope);

        Map<String, String> headers = new HashMap<String, String>();

        onPrepareDownloadCatalog(params, headers);

        // catalogId is formatted into the path as given, without the URL encoding applied to issue
        // codes.
        String url = conf.getContentsWS() + getCatalogRoute(catalogId, params);

        // The destination is the file manager's per-catalog descriptor database path, so
        // downloading the same catalog again targets the same file.
        File dest = mFileManager.getCatalogDescriptorDatabase(catalogId);

        return new DownloadRunnable("CATALOG_" + catalogId, url, dest, callback, headers);
    }

    /**
     * Returns a plain DownloadRunnable for the zipped issue descriptor with no unzip step, so the
     * archive stays at the destination. customParams are applied after the defaults, so they
     * replace any default with the same key. No user credentials, sku or test parameters are added
     * after the hook.
     */
    @Override
    public DownloadRunnable downloadIssueDescriptor(ICatalogItem item, OnProgressUpdateCallback callback, HashMap<String, String> customParams) {

        XRLog.d("downloadIssueDescriptor");

        Map<String, String> params;
        String scope = conf.getCatalogPlatform();
        params = getDefaultParams(scope);

        if (customParams != null) {
            params.putAll(customParams);
        }

        Map<String, String> headers = new HashMap<String, String>();

        onPrepareDownloadIssueDescriptor(params, headers);

        String url = getServerBaseUrl(item.getId()) + getIssueRoute(item.getIssueCode(), params);
        XRLog.d("Descriptor url " + url);

        File path = mFileManager.getBaseFileDir();
        // Destination is the issue code plus _descriptor.zip in the base directory, the same path
        // the overload below uses.
        File dest = new File(path + File.separator + item.getIssueCode() + "_descriptor.zip");
        return new DownloadRunnable("DESCRIPTOR_" + item.getIssueCode(), url, dest, callback, headers);
    }

    /**
     * Same request as the overload above, but wrapped in an IssueDownloadRunnable tied to the
     * download service and issue runnable. Its unzip callback expands the archive into the issue's
     * databases directory once the download completes.
     */
    @Override
    public IssueDownloadRunnable downloadIssueDescriptor(final ICatalogItem item, IssueDownloadService service, IssueDownloadService.IssueRunnable issueRunnable, HashMap<String, String> customParams) {

        XRLog.d("downloadIssueDescriptor");

        Map<String, String> params;
        String scope = conf.getCatalogPlatform();
        params = getDefaultParams(scope);

        if (customParams != null) {
            params.putAll(customParams);
        }

        Map<String, String> headers = new HashMap<String, String>();

        onPrepareDownloadIssueDescriptor(params, headers);

        String url = getServerBaseUrl(item.getId()) + getIssueRoute(item.getIssueCode(), params);

        XRLog.d("Descriptor url " + url);

        File path = mFileManager.getBaseFileDir();
        File dest = new File(path + File.separator + item.getIssueCode() + "_descriptor.zip");
        IssueDownloadRunnable downloadIssueDescriptorRunnable = new IssueDownloadRunnable(service, issueRunnable, new IssueDownloadRunnable.UnzipCallback() {

            @Override
            public void unzip(File file) {
                // item is final so the anonymous callback can capture it; the target directory is
                // resolved when unzip runs, through the static file manager current at that
                // moment.
                mFileManager.unzip(file, mFileManager.getIssueDatabasesDir(item.getId()), true);
            }
        }, "DESCRIPTOR_" + item.getIssueCode(), url, dest, headers);
        return downloadIssueDescriptorRunnable;
    }

    /**
     * Downloads one page of an issue to the file given by getIssuePdfPage. The preview flag only
     * selects which route method builds the path; both get the padded position, the format and a
     * null size. String.format renders that null as the text null, so for issue ABC, a padded
     * position such as 003 and format pdf the path is /issue/ABC/page/003/pdf/null followed by the
     * query string.
     */
    @Override
    public DownloadRunnable downloadIssuePagePdf(ICatalogItem item, IPage page, OnProgressUpdateCallback callback,
                                                 HashMap<String, String> customParams, boolean preview) {

        XRLog.d("downloadIssuePagePdf");

        Map<String, String> params;
        String scope = conf.getCatalogPlatform();
        params = getDefaultParams(scope);

        if (customParams != null) {
            params.putAll(customParams);
        }

        Map<String, String> headers = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headers.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        params.put("sku", item.getSku());
        if (authorizationId != null) {
            params.put("auth_id", authorizationId);
        }

        XRLog.d("issue:" + item + " page:" + page);

        onPrepareDownloadIssuePagePdf(params, headers);

        // injectTestParams runs after the hook, so while a test catalog is active an override
        // cannot drop or change type and test_password.
        injectTestParams(params, headers);

        String format;
        // Ciphered installations fetch vpp files; downloadIssuePagesZip and its unzip step make
        // the same choice from the same flag.
        if (mCipheredContents) {
            format = "vpp";
        } else {
            format = "pdf";
        }

        String url;
        if(preview)
            url = getServerBaseUrl(item.getId()) + getIssuePagePreviewRoute(item.getIssueCode(), mFileManager.getPaddedPageString(page.getPosition()), format, null, params);
        else
            url = getServerBaseUrl(item.getId()) + getIssuePageRoute(item.getIssueCode(), mFileManager.getPaddedPageString(page.getPosition()), format, null, params);


        XRLog.d("downloadIssuePagePdf URL : " + url);

        File dest = mFileManager.getIssuePdfPage(page.getIssueId(), page.getPosition(), true);

        // The tag uses the raw position, for example PAGE 3, while the URL uses the padded page
        // string.
        return new DownloadRunnable("PAGE " + page.getPosition(), url, dest, callback, headers);
    }

    /**
     * Re-applies the test-catalog parameters that getDefaultParams already set, so they survive
     * any custom parameter or onPrepare override that replaced them. headers is accepted but left
     * untouched. When no test catalog is active nothing changes, so a request keeps whatever type
     * the earlier steps left.
     */
    protected void injectTestParams(Map<String, String> params, Map<String, String> headers) {
        if (isTestCatalogActive()) {
            Pair<String, String> credentials = getCatalogCredentials();

            params.put("type", "test");
            params.put("test_password", credentials.second);
        }
    }

    /**
     * Fetches the issue's common extras archive. The runnable gets the code list 200 and 404, as
     * the other extras and the articles downloads do, while the descriptor, search data, raster
     * and pages downloads pass no list.
     */
    @Override
    public IssueDownloadRunnable downloadIssueExtrasCommon(final ICatalogItem item, IssueDownloadService service, IssueDownloadService.IssueRunnable issueRunnable) {
        XRLog.d("downloadIssueExtraCommons");

        Map<String, String> params;
        String scope = conf.getCatalogPlatform();
        params = getDefaultParams(scope);

        Map<String, String> headers = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headers.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        // restricted is true when the user manager reports a restricted user or a test catalog is
        // active, and false otherwise; it is always sent, never omitted.
        if (VPApplication.getInstance().getUserManager().isRestrictedUser() || isTestCatalogActive()) {
            params.put("restricted", "true");
        } else {
            params.put("restricted", "false");
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        params.put("sku", item.getSku());
        if (authorizationId != null) {
            params.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssueExtrasCommon(params, headers);

        injectTestParams(params, headers);

        String url = getServerBaseUrl(item.getId()) + getIssueExtrasCommon(item.getIssueCode(), params);

        // Shares the _extras.zip destination name with downloadIssueExtras, so both write the same
        // file for a given issue.
        File dest = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_extras.zip");

        return new IssueDownloadRunnable(service, issueRunnable, new IssueDownloadRunnable.UnzipCallback() {

            @Override
            public void unzip(File file) {
                // Creates the extras directory first, then unzips into its parent; where files
                // land under that parent is decided by the paths stored inside the archive.
                File databaseDir = VPApplication.getInstance().getFileManager().getIssueExtrasDir(item.getId());
                if (!databaseDir.exists()) {
                    databaseDir.mkdirs();
                }
                mFileManager.unzip(file, new File(databaseDir.getParent()), true);
            }
        }, "EXTRAS_COMMON_" + item.getIssueCode(), url, dest, headers, new int[]{200, 404});
    }

    /**
     * Fetches the extras archive of a single page as a plain DownloadRunnable with the 200/404
     * code list; nothing here unzips it. Restricted and test parameters follow the same rules as
     * the common extras.
     */
    @Override
    public DownloadRunnable downloadIssueExtrasPage(ICatalogItem item, int position, OnProgressUpdateCallback callback) {
        XRLog.d("downloadIssueExtrasPage");

        Map<String, String> params;
        String scope = conf.getCatalogPlatform();
        params = getDefaultParams(scope);

        Map<String, String> headers = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headers.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        if (VPApplication.getInstance().getUserManager().isRestrictedUser() || isTestCatalogActive()) {
            params.put("restricted", "true");
        } else {
            params.put("restricted", "false");
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        params.put("sku", item.getSku());
        if (authorizationId != null) {
            params.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssueExtrasPage(params, headers);

        injectTestParams(params, headers);

        String url = getServerBaseUrl(item.getId()) + getIssueExtrasPage(item.getIssueCode(), mFileManager.getPaddedPageString(position), params);
        XRLog.d("downloadIssueExtrasPage URL : " + url);

        // The position is padded for the URL but used raw in the file name and tag; position 7
        // gives the issue code plus _extras_page_7.zip.
        File dest = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_extras_page_" + position + ".zip");

        return new DownloadRunnable("EXTRAS_" + item.getIssueCode() + "_PAGE_" + position, url, dest, callback, headers, new int[]{200, 404});
    }

    /**
     * Downloads the issue's page size data to a file named the issue code plus _pages_size, with
     * no extension and no unzip step. Parameters are built in the same order as the page download:
     * defaults, custom, user, sku and auth id, hook, then test parameters.
     */
    @Override
    public DownloadRunnable downloadIssuePdfsSize(ICatalogItem item, OnProgressUpdateCallback callback,
                                                  HashMap<String, String> customParams) {

        XRLog.d("downloadIssuePdfsSize");

        Map<String, String> params;
        String scope = conf.getCatalogPlatform();
        params = getDefaultParams(scope);

        if (customParams != null) {
            params.putAll(customParams);
        }

        Map<String, String> headers = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headers.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        params.put("sku", item.getSku());
        if (authorizationId != null) {
            params.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssuePdfSize(params, headers);

        injectTestParams(params, headers);

        String url = getServerBaseUrl(item.getId()) + getIssuePdfsSizeRoute(item.getIssueCode(), params);

        XRLog.d("downloadIssuePdfsSize URL : " + url);

        File dest = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_pages_size");

        return new DownloadRunnable("PAGES_SIZE_" + item.getIssueCode(), url, dest, callback, headers);
    }

    /**
     * Fetches the advertising descriptor into ads.json.part in the cache directory. extraParams
     * serves as the header map: it is passed as the hook's headers argument and as the runnable's
     * headers.
     */
    @Override
    public DownloadRunnable downloadAdvertisingDescriptor(HashMap<String, String> extraParams,
                                                          OnProgressUpdateCallback callback) {
        XRLog.d("downloadAdvertisingDescriptor");

        Map<String, String> params;
        String scope = conf.getCatalogPlatform();
        params = getDefaultParams(scope);

        onPrepareDownloadAdvertisingDescriptor(params, extraParams);

        String url;
        // With the banner.enabledBannerTest flag on, a fixed URL replaces the built one, so
        // params, including any hook changes, are not sent.
        if (conf.getBooleanForKey("banner.enabledBannerTest", false)) {
            url = "https://banner-test.example/ads.json";
        } else {
            url = conf.getContentsWS()
                    + getAdvertisingDescriptorDownloadRoute(VPApplication.getInstance().getVPConfiguration().getAppId(), params);
        }

        XRLog.d("URL DESCRIPTOR: " + url);

        File dest = new File(mFileManager.getCacheDir() + File.separator + "ads.json.part");

        return new DownloadRunnable("ADV_DESCRIPTOR", url, dest, callback, extraParams);
    }

    /**
     * Requests configuration updates for the given version and saves the response as conf.tar in
     * the cache directory. It uses getDefaultUpdateConfParams, so no test parameters, user data or
     * hook are involved. customParams are passed as the runnable's headers, and only the code 200
     * is listed.
     */
    @Override
    public DownloadRunnable updateConfiguration(HashMap<String, String> customParams, int version, OnProgressUpdateCallback callback) {
        XRLog.d("updateConfiguration");

        Map<String, String> params = getDefaultUpdateConfParams(conf.getCatalogPlatform(), version);

        String url = conf.getContentsWS() + getDownloadConfigurationRoute(conf.getAppId(), params);

        XRLog.d("updateConfiguration url:" + url);

        DownloadRunnable runnable = new DownloadRunnable("UPDATE_CONFIGURATION", url, new File(mFileManager.getCacheDir() + File.separator + "conf.tar"), callback, customParams, new int[]{200});
        return runnable;
    }

    /**
     * Downloads one banner: app id, type and size go into the path, and format and orientation
     * into the query string.
     */
    @Override
    public DownloadRunnable downloadBanner(String appId, String type, String size, String format, String orientation, OnProgressUpdateCallback callback) {
        XRLog.d("downloadBanner");

        Map<String, String> params;
        String scope = conf.getCatalogPlatform();
        params = getDefaultParams(scope);

        params.put("format", format);
        params.put("orientation", orientation);

        Map<String, String> headers = new HashMap<String, String>();

        onPrepareDownloadBanner(params, headers);

        String url = conf.getContentsWS() + getAdvertisingBannerDownloadRoute(appId, type, size, params);

        XRLog.d("URL BANNER: " + url);

        // The destination name embeds type and size, so type top with size 320x50 gives
        // ads.top_320x50.part and banners of different type or size keep separate files.
        File dest = new File(mFileManager.getCacheDir() + File.separator + "ads." + type + "_" + size + ".part");

        return new DownloadRunnable("ADV_BANNER_" + type + "_" + size, url, dest, callback, headers);
    }

    /**
     * Stores the credentials before building the request. This order matters because
     * downloadCatalog calls getDefaultParams, which adds type=test and test_password only once
     * isTestCatalogActive sees the stored app id. The app id also serves as the catalog id. The
     * download then runs on the AsyncTask thread pool, and any outcome other than SUCCESS with
     * HTTP 200 clears the credentials again and reports onLoginFail.
     */
    public void loginTestCatalog(final String appId, final String password, final LoginCatalogListener listener) {
        Context context = VPApplication.getInstance();
        SharedPreferences saved = context.getSharedPreferences(TEST_CATALOG_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saved.edit();
        editor.putString(TEST_CATALOG_APP_ID, appId);
        editor.putString(TEST_CATALOG_PASSWORD, password);
        // commit stores the values synchronously; its boolean result is not checked.
        editor.commit();

        final DownloadRunnable runnable = downloadCatalog(appId, new OnProgressUpdateCallback() {

            // Filled by onBeforeDownloadStart; if that is never called the value stays 0, and the
            // login counts as failed even on a SUCCESS result.
            private int responseCode = 0;

            @Override
            public void onProgressUpdate(int currentProgress, long downloadSpeedKBS) {

            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean fromCache, File file) {
                if (result.equals(DownloadResult.SUCCESS) && responseCode == 200) {
                    listener.onLoginSuccess();
                } else {
                    Context context = VPApplication.getInstance();
                    SharedPreferences saved = context.getSharedPreferences(TEST_CATALOG_PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = saved.edit();
                    // A null value passed to putString removes the key, so after a failed login
                    // isTestCatalogActive returns false again.
                    editor.putString(TEST_CATALOG_APP_ID, null);
                    editor.putString(TEST_CATALOG_PASSWORD, null);
                    editor.commit();
                    listener.onLoginFail();
                }
            }

            @Override
            public void onBeforeDownloadStart(long downloadSize, int responseCode, HashMap<String, String> headerFields) {
                this.responseCode = responseCode;
            }

            @Override
            public boolean isCancelledCallback() {
                return false;
            }
        });

        // run() executes on a pool thread, so loginTestCatalog returns at once and the outcome
        // arrives only through the listener.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                runnable.run();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A test catalog counts as active exactly when an app id is stored; the password is not
     * checked and may be absent while the catalog is active.
     */
    @Override
    public boolean isTestCatalogActive() {
        Context context = VPApplication.getInstance();
        SharedPreferences saved = context.getSharedPreferences(TEST_CATALOG_PREFERENCES, Context.MODE_PRIVATE);
        String appId = saved.getString(TEST_CATALOG_APP_ID, null);
        return appId != null;
    }

    /**
     * Reads the stored app id before clearing both entries, then downloads that catalog again.
     * Because the entries are already gone, getDefaultParams now sends type=production and no test
     * password. The download runs in the background and its callbacks ignore every result.
     */
    public void logoutTestCatalog() {
        Context context = VPApplication.getInstance();
        SharedPreferences saved = context.getSharedPreferences(TEST_CATALOG_PREFERENCES, Context.MODE_PRIVATE);
        String appId = saved.getString(TEST_CATALOG_APP_ID, null);

        SharedPreferences.Editor editor = saved.edit();
        editor.putString(TEST_CATALOG_APP_ID, null);
        editor.putString(TEST_CATALOG_PASSWORD, null);
        editor.commit();

        final DownloadRunnable runnable = downloadCatalog(appId, new OnProgressUpdateCallback() {
            @Override
            public void onProgressUpdate(int currentProgress, long downloadSpeedKBS) {

            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean fromCache, File file) {

            }

            @Override
            public void onBeforeDownloadStart(long downloadSize, int responseCode, HashMap<String, String> headerFields) {
            }

            @Override
            public boolean isCancelledCallback() {
                return false;
            }
        });

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                runnable.run();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the stored app id as first and the password as second, either of them null when not
     * stored; injectTestParams and getDefaultParams read only second.
     */
    @Override
    public Pair<String, String> getCatalogCredentials() {
        Context context = VPApplication.getInstance();
        SharedPreferences saved = context.getSharedPreferences(TEST_CATALOG_PREFERENCES, Context.MODE_PRIVATE);
        String appId = saved.getString(TEST_CATALOG_APP_ID, null);
        String password = saved.getString(TEST_CATALOG_PASSWORD, null);
        return new Pair<String, String>(appId, password);
    }

    /*****************************************************/
    /***************** INTERNAL METHODS ******************/
    /*****************************************************/

    private Context context;

    /**
     * Without multi-server support every id maps to the configured contents server. id is a Long,
     * so with multi-server support on a null id is unboxed and throws NullPointerException.
     */
    @Override
    public String getServerBaseUrl(Long id) {
        String serverBase = conf.getContentsWS();

        // Subtracting the remainder by 10^16 and then dividing keeps the leading digits. An id of
        // 30000000000000123 gives server 3, and any id below 10^16 gives 0.
        if (multiServerSupport) {
            serverBase = "https://vp-pro{N}.contents.example/ViewerplusWS";
            // the server number is given by the leading digits of the id
            serverBase = serverBase.replace("{N}", String.valueOf((id - id % 10000000000000000L) / 10000000000000000L));
        }
        return serverBase;
    }

    /**
     * Fetches the issue's articles archive with the usual issue content parameters. The unzip
     * callback expands it into the parent of the articles directory, so the archive's own paths
     * place the files.
     */
    @Override
    public IssueDownloadRunnable downloadIssueArticles(final ICatalogItem item, IssueDownloadService service, IssueDownloadService.IssueRunnable issueRunnable, HashMap<String, String> customParams) {
        XRLog.d("downloadIssueArticles");

        Map<String, String> params;
        String scope = conf.getCatalogPlatform();
        params = getDefaultParams(scope);

        if (customParams != null) {
            params.putAll(customParams);
        }

        Map<String, String> headers = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headers.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        params.put("sku", item.getSku());
        if (authorizationId != null) {
            params.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssueArticles(params, headers);

        injectTestParams(params, headers);

        String url = getServerBaseUrl(item.getId()) + getIssueArticlesRoute(item.getIssueCode(), params);

        XRLog.d("downloadIssueArticles URL " + url);

        File dest = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_articles.zip");

        IssueDownloadRunnable downloadIssueArticles = new IssueDownloadRunnable(service, issueRunnable, new IssueDownloadRunnable.UnzipCallback() {
            @Override
            public void unzip(File file) {
                File databaseDir;
                databaseDir = mFileManager.getIssueArticlesDir(item.getId());
                mFileManager.unzip(file, new File(databaseDir.getParent()), true);
            }
        }, "ARTICLES_" + item.getIssueCode(), url, dest, headers, new int[]{200, 404});
        return downloadIssueArticles;
    }

    /**
     * Fetches the full extras archive under the same restricted rule as the common extras; only
     * the route, hook and tag differ, and both write the _extras.zip destination.
     */
    @Override
    public IssueDownloadRunnable downloadIssueExtras(final ICatalogItem item, IssueDownloadService service, IssueDownloadService.IssueRunnable issueRunnable, HashMap<String, String> customParams) {

        XRLog.d("downloadIssueExtras");

        Map<String, String> params;
        String scope = conf.getCatalogPlatform();
        params = getDefaultParams(scope);

        if (customParams != null) {
            params.putAll(customParams);
        }

        Map<String, String> headers = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headers.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        if (VPApplication.getInstance().getUserManager().isRestrictedUser() || isTestCatalogActive()) {
            params.put("restricted", "true");
        } else {
            params.put("restricted", "false");
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        params.put("sku", item.getSku());
        if (authorizationId != null) {
            params.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssueExtras(params, headers);

        injectTestParams(params, headers);

        String url = getServerBaseUrl(item.getId()) + getIssueExtrasRoute(item.getIssueCode(), params);

        File dest = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_extras.zip");

        return new IssueDownloadRunnable(service, issueRunnable, new IssueDownloadRunnable.UnzipCallback() {

            @Override
            public void unzip(File file) {
                File databaseDir = VPApplication.getInstance().getFileManager().getIssueExtrasDir(item.getId());
                if (!databaseDir.exists()) {
                    databaseDir.mkdirs();
                }
                mFileManager.unzip(file, new File(databaseDir.getParent()), true);
            }
        }, "EXTRAS_" + item.getIssueCode(), url, dest, headers, new int[]{200, 404});
    }

    /**
     * Fetches the search terms archive to _terms.zip and unzips it straight into the issue's
     * databases directory, the same directory the descriptor archive is expanded into.
     */
    @Override
    public IssueDownloadRunnable downloadIssueSearchData(final ICatalogItem item, IssueDownloadService service, IssueDownloadService.IssueRunnable issueRunnable, HashMap<String, String> customParams) {
        XRLog.d("downloadIssueSearchData");

        Map<String, String> params;
        String scope = conf.getCatalogPlatform();
        params = getDefaultParams(scope);

        if (customParams != null) {
            params.putAll(customParams);
        }

        Map<String, String> headers = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headers.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        params.put("sku", item.getSku());
        if (authorizationId != null) {
            params.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssueSearchData(params, headers);

        injectTestParams(params, headers);

        String url = getServerBaseUrl(item.getId()) + getIssueSearchdataRoute(item.getIssueCode(), params);
        XRLog.d("downloadIssueSearchData URL : " + url);

        File dest = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_terms.zip");

        IssueDownloadRunnable downloadIssueSearchDataRunnable = new IssueDownloadRunnable(service, issueRunnable, new IssueDownloadRunnable.UnzipCallback() {
            @Override
            public void unzip(File file) {
                File databaseDir = mFileManager.getIssueDatabasesDir(item.getId());
                mFileManager.unzip(file, databaseDir, true);
            }
        }, "SEARCHDATA_" + item.getIssueCode(), url, dest, headers);
        return downloadIssueSearchDataRunnable;
    }

    /**
     * scale appears in the route, the destination name and the tag: scale 2 for issue ABC gives
     * ABC_raster2.zip and tag RASTERS_ABC_2, so downloads at different scales keep separate files.
     */
    @Override
    public IssueDownloadRunnable downloadIssueRaster(final ICatalogItem item, String scale, IssueDownloadService service, IssueDownloadService.IssueRunnable issueRunnable, HashMap<String, String> customParams) {
        XRLog.d("downloadIssueRaster");

        Map<String, String> params;
        String scope = conf.getCatalogPlatform();
        params = getDefaultParams(scope);

        if (customParams != null) {
            params.putAll(customParams);
        }

        Map<String, String> headers = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headers.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        params.put("sku", item.getSku());
        if (authorizationId != null) {
            params.put("auth_id", authorizationId);
        }

        onPrepareDownloadIssueRaster(params, headers);

        injectTestParams(params, headers);

        String url = getServerBaseUrl(item.getId()) + getIssueRasterRoute(item.getIssueCode(), scale, params);
        XRLog.d("downloadIssueSearchData URL " + url);

        File dest = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_raster" + scale + ".zip");

        IssueDownloadRunnable downloadIssueSearchDataRunnable = new IssueDownloadRunnable(service, issueRunnable, new IssueDownloadRunnable.UnzipCallback() {
            @Override
            public void unzip(File file) {
                File databaseDir = mFileManager.getIssueRastersDir(item.getId(), "30");
                mFileManager.unzip(file, databaseDir, true);
            }
        }, "RASTERS_" + item.getIssueCode() + "_" + scale, url, dest, headers);
        return downloadIssueSearchDataRunnable;
    }

    /**
     * Fetches all pages of the issue as one archive in vpp or pdf format. The format goes straight
     * to the route, so the hook cannot change it.
     */
    @Override
    public IssueDownloadRunnable downloadIssuePagesZip(final ICatalogItem item, IssueDownloadService service, IssueDownloadService.IssueRunnable issueRunnable, HashMap<String, String> customParams) {
        XRLog.d("downloadIssuePagesZip");

        Map<String, String> params;
        String scope = conf.getCatalogPlatform();
        params = getDefaultParams(scope);

        if (customParams != null) {
            params.putAll(customParams);
        }

        Map<String, String> headers = new HashMap<String, String>();
        if (mUserManager.isUserLoggedIn()) {
            params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser().getId());
            headers.put(mUserManager.getParamSessionTokenKey(), mUserManager.getUserSessionToken());
        }

        String authorizationId = VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId(item.getSku());
        params.put("sku", item.getSku());
        if (authorizationId != null) {
            params.put("auth_id", authorizationId);
        }

        String format;
        if (mCipheredContents) {
            format = "vpp";
        } else {
            format = "pdf";
        }

        onPrepareDownloadIssuePagesZip(params, headers);

        injectTestParams(params, headers);

        String url = getServerBaseUrl(item.getId()) + getIssuePagesRoute(item.getIssueCode(), format, params);
        XRLog.d("downloadIssuePagesZip URL : " + url);

        File dest = new File(mFileManager.getBaseFileDir() + File.separator + item.getIssueCode() + "_pages.zip");

        return new IssueDownloadRunnable(service, issueRunnable, new IssueDownloadRunnable.UnzipCallback() {
            @Override
            public void unzip(File file) {
                // Removes any existing pages directory first, so no earlier pages remain and the
                // rename below finds no existing target.
                if (mFileManager.getIssuePdfDir(item.getId()).exists()) {
                    FileManager.deleteRecursive(mFileManager.getIssuePdfDir(item.getId()));
                }
                File issuePdfDir = new File(mFileManager.getIssuePdfDir(item.getId()).getParent());
                if (!issuePdfDir.exists()) {
                    issuePdfDir.mkdirs();
                }

                String format;
                if (mCipheredContents) {
                    format = "vpp";
                } else {
                    format = "pdf";
                }

                // A directory named after the format sits next to the pages directory, and the
                // archive is unzipped into their common parent.
                File issuePdfDirTMP = new File(mFileManager.getIssuePdfDir(item.getId()).getParent(), format);
                if (!issuePdfDirTMP.exists()) {
                    issuePdfDirTMP.mkdirs();
                }
                mFileManager.unzip(file, new File(mFileManager.getIssuePdfDir(item.getId()).getParent()), true);
                XRLog.d("rename list files: " + issuePdfDirTMP.list());
                XRLog.d("rename %s in %s", issuePdfDirTMP.getAbsolutePath(), mFileManager.getIssuePdfDir(item.getId()).getAbsolutePath());
                // When the pages directory is itself named after the format the two paths are
                // equal and nothing moves; otherwise the format-named directory is renamed to the
                // pages directory.
                if (!issuePdfDirTMP.equals(mFileManager.getIssuePdfDir(item.getId()))) {
                    issuePdfDirTMP.renameTo(mFileManager.getIssuePdfDir(item.getId()));
                    XRLog.d("rename list files: " + mFileManager.getIssuePdfDir(item.getId()));
                }
            }
        }, "PAGES_" + item.getIssueCode(), url, dest, headers);
    }

    /*****************************************************/
    /*********** OVERRIDE MONITOR ************************/
    /*****************************************************/

    public String getCDNCodesRoute(String issueCode, Map<String, String> params) {
        // Encodes the issue code before formatting, so a code of A B becomes A+B in the path.
        return String.format(WebServiceManager.CDN_CODES, encodeUtf8(issueCode)) + getQueryString(params);
    }

    /**
     * Each hook is empty here and is called once by its download method after the standard
     * parameters and headers are set. For the page, extras, size, articles, search data, raster
     * and pages downloads the call comes before injectTestParams. A subclass edits both maps in
     * place.
     */
    @Override
    public void onPrepareGetCDNCodes(Map<String, String> params, Map<String, String> headers) {

    }

    @Override
    public void onPrepareDownloadCatalog(Map<String, String> params, Map<String, String> headers) {

    }

    @Override
    public void onPrepareDownloadIssueDescriptor(Map<String, String> params, Map<String, String> headers) {

    }

    @Override
    public void onPrepareDownloadIssuePdfSize(Map<String, String> params, Map<String, String> headers) {

    }

    /**
     * Receives the caller's extraParams as its headers map, the same map the runnable then sends
     * as headers.
     */
    @Override
    public void onPrepareDownloadAdvertisingDescriptor(Map<String, String> params, Map<String, String> headers) {

    }

    @Override
    public void onPrepareDownloadBanner(Map<String, String> params, Map<String, String> headers) {

    }

    @Override
    public void onPrepareDownloadIssueExtrasCommon(Map<String, String> params, Map<String, String> headers) {

    }

    @Override
    public void onPrepareDownloadIssuePagesZip(Map<String, String> params, Map<String, String> headers) {

    }

    @Override
    public void onPrepareDownloadIssuePagePdf(Map<String, String> params, Map<String, String> headers) {

    }

    @Override
    public void onPrepareDownloadIssueExtras(Map<String, String> params, Map<String, String> headers) {

    }

    /**
     * The ticket request applies no test parameters after this hook, so changes made here reach
     * the URL as they are.
     */
    @Override
    public void onPrepareGetTicket(Map<String, String> params, Map<String, String> headers) {

    }

    @Override
    public void onPrepareDownloadIssueExtrasPage(Map<String, String> params, Map<String, String> headers) {

    }

    @Override
    public void onPrepareDownloadIssueRaster(Map<String, String> params, Map<String, String> headers) {

    }

    @Override
    public void onPrepareDownloadIssueSearchData(Map<String, String> params, Map<String, String> headers) {

    }

    @Override
    public void onPrepareDownloadIssueArticles(Map<String, String> params, Map<String, String> headers) {

    }

    /*****************************************************/
    /***************** ROUTE METHODS *********************/
    /*****************************************************/

    @Override
    public String getCatalogRoute(String catalogId, Map<String, String> params) {
        // The catalog id is inserted unencoded; with params the result reads
        // /catalog/ID?device_id=... and so on.
        return String.format(WebServiceManager.CATALOG, catalogId) + getQueryString(params);
    }

    @Override
    public String getExternalCatalogRoute(Map<String, String> params) {
        return String.format(WebServiceManager.EXTERNAL_CATALOG) + getQueryString(params);
    }

    @Override
    public String getDownloadTicketRoute(String issueCode, Map<String, String> params) {
        // Adds a slash between path and query and does not encode the issue code, giving
        // /authorizationTicket/ABC/?... for code ABC.
        return String.format(WebServiceManager.GET_DOWNLOAD_TICKET, issueCode) + "/" + getQueryString(params);
    }

    @Override
    public String getIssueRoute(String issueCode, Map<String, String> params) {
        // Also inserts a slash before the query, giving /issue/ABC/?..., unlike the other issue
        // routes.
        return String.format(WebServiceManager.ISSUE, encodeUtf8(issueCode)) + "/" + getQueryString(params);
    }

    @Override
    public String getIssueBaseRoute(String issueCode, Map<String, String> params) {
        return String.format(WebServiceManager.ISSUE_BASE, encodeUtf8(issueCode)) + getQueryString(params);
    }

    @Override
    public String getIssuePagesRoute(String issueCode, String bit, Map<String, String> params) {
        // bit receives the vpp or pdf format chosen by downloadIssuePagesZip.
        return String.format(WebServiceManager.ISSUE_PAGES, encodeUtf8(issueCode), bit) + getQueryString(params);
    }

    @Override
    public String getIssuePageRoute(String issueCode, String page, String bit, String size, Map<String, String> params) {
        // page is the padded position string and bit the format; size is inserted as given, and a
        // null size appears as the text null.
        return String.format(WebServiceManager.ISSUE_PAGE, encodeUtf8(issueCode), page, bit, size) + getQueryString(params);
    }

    @Override
    public String getIssuePagePreviewRoute(String issueCode, String page, String bit, String size, Map<String, String> params) {
        // Formats the same template with the same arguments as getIssuePageRoute, so preview and
        // full requests differ here only if a subclass overrides one of the two methods.
        return String.format(WebServiceManager.ISSUE_PAGE, encodeUtf8(issueCode), page, bit, size) + getQueryString(params);
    }

    @Override
    public String getIssuePdfsSizeRoute(String issueCode, Map<String, String> params) {
        return String.format(WebServiceManager.ISSUE_PAGES_SIZE, encodeUtf8(issueCode)) + getQueryString(params);
    }

    @Override
    public String getIssueCoverRoute(String issueCode, String type, Map<String, String> params) {
        return String.format(WebServiceManager.ISSUE_COVER, encodeUtf8(issueCode), type) + getQueryString(params);
    }

    @Override
    public String getIssueExtrasRoute(String issueCode, Map<String, String> params) {
        return String.format(WebServiceManager.ISSUE_EXTRAS, encodeUtf8(issueCode)) + getQueryString(params);
    }

    @Override
    public String getIssueExtrasResourceRoute(String issueCode, String resourceName, Map<String, String> params) {
        return String.format(WebServiceManager.ISSUE_EXTRAS_RESOURCE, encodeUtf8(issueCode), resourceName) + getQueryString(params);
    }

    @Override
    public String getIssueExtrasCommon(String issueCode, Map<String, String> params) {
        return String.format(WebServiceManager.ISSUE_EXTRAS_COMMON, encodeUtf8(issueCode)) + getQueryString(params);
    }

    @Override
    public String getIssueExtrasPage(String issueCode, String page, Map<String, String> params) {
        return String.format(WebServiceManager.ISSUE_EXTRAS_PAGE, encodeUtf8(issueCode), page) + getQueryString(params);
    }

    @Override
    public String getIssueArticlesRoute(String issueCode, Map<String, String> params) {
        return String.format(WebServiceManager.ISSUE_ARTICLES, encodeUtf8(issueCode)) + getQueryString(params);
    }

    @Override
    public String getIssueRasterRoute(String issueCode, String scale, Map<String, String> params) {
        return String.format(WebServiceManager.ISSUE_RASTER, encodeUtf8(issueCode), scale) + getQueryString(params);
    }

    @Override
    public String getIssueSearchdataRoute(String issueCode, Map<String, String> params) {
        return String.format(WebServiceManager.ISSUE_SEARCHDATA, encodeUtf8(issueCode)) + getQueryString(params);
    }

    @Override
    public String getSendReceiptsRoute(Map<String, String> params) {
        // These routes have no placeholders and append the query string directly to the constant
        // path.
        return SEND_RECEIPTS + getQueryString(params);
    }

    @Override
    public String getGetAuthorizationsRoute(Map<String, String> params) {
        return GET_AUTHORIZATIONS + getQueryString(params);
    }

    @Override
    public String getActiveSubscriptions(Map<String, String> params) {
        return GET_ACTIVE_SUBSCRIPTIONS + getQueryString(params);
    }

    @Override
    public String getAdvertisingDescriptorDownloadRoute(String appId, Map<String, String> params) {
        // The app id is inserted without URL encoding.
        return String.format(ADVERTISING_DESCRIPTOR, appId) + getQueryString(params);
    }

    @Override
    public String getAdvertisingBannerDownloadRoute(String appId, String type, String size, Map<String, String> params) {
        return String.format(ADVERTISING_BANNER, appId, type, size) + getQueryString(params);
    }

    @Override
    public String getDownloadConfigurationRoute(String appId, Map<String, String> params) {
        return String.format(UPDATE_CONFIGURATION, appId) + getQueryString(params);
    }

    /**
     * Builds a fresh map on each call, so callers can add to it freely. type and test_password
     * come from the application's registered web service rather than this instance, so the
     * registered object decides test mode.
     */
    @Override
    public Map<String, String> getDefaultParams(String scope) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("device_id", androidDeviceId);
        params.put("platform", scope);
        params.put("app_name", VPApplication.getInstance().getVPConfiguration().getAppId());
        params.put("app_version", VPUtilities.getAppVersionName());
        params.put("device_model", VPUtilities.getDeviceModel());
        params.put("store", VPApplication.getInstance().getVPConfiguration().getStore().getWSStoreString());
        params.put("domain", VPApplication.getInstance().getVPConfiguration().getDomain());

        // With a stored test app id the map gains type=test and the stored password; otherwise it
        // gets type=production and no test_password key.
        if (VPApplication.getInstance().getWebservice().isTestCatalogActive()) {
            params.put("type", "test");
            params.put("test_password", VPApplication.getInstance().getWebservice().getCatalogCredentials().second);
        } else {
            params.put("type", "production");
        }

        return params;
    }

    /**
     * Builds the configuration-update parameters; scope becomes platform and version is sent as v.
     * Brand and model come from android.os.Build. Unlike getDefaultParams it sends no domain, type
     * or test password.
     */
    @Override
    public Map<String, String> getDefaultUpdateConfParams(String scope, int version) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("app_name", VPApplication.getInstance().getVPConfiguration().getAppId());
        params.put("app_version", VPUtilities.getAppVersionName());
        params.put("device_id", androidDeviceId);
        params.put("platform", scope);

        params.put("v", String.valueOf(version));

        params.put("device_brand", android.os.Build.MANUFACTURER);
        params.put("device_model", android.os.Build.MODEL);
        // device_type follows the isTablet boolean resource, the same flag that adds the tablet
        // prefix in getResourcesIdentifier.
        if (VPApplication.getInstance().getResources().getBoolean(R.bool.isTablet)) {
            params.put("device_type", "tablet");
        } else {
            params.put("device_type", "smartphone");
        }
        params.put("store", VPApplication.getInstance().getVPConfiguration().getStore().getWSStoreString());

        params.put("language", WebServiceManager.getDeviceLanguageString());

        String resources = getResourcesIdentifier();
        // Every identifier getResourcesIdentifier can produce is a key of the table, so the lookup
        // always finds a value; a tablet at xxxhdpi yields
        // sw533dp-xxxhdpi,xxxhdpi,sw533dp-xxhdpi,xxhdpi.
        resources = FALLBACK_RESOURCES_IDENTIFIER.get(resources);
        params.put("resources", resources);

        return params;
    }

    /**
     * Maps a resources identifier to a comma-separated list ordered from the requested bucket to
     * its fallbacks. Tablet keys add the matching non-tablet bucket after the tablet one, and only
     * the xxxhdpi entries add xxhdpi fallbacks.
     */
    private static final HashMap<String, String> FALLBACK_RESOURCES_IDENTIFIER = new HashMap<String, String>();

    static {
        FALLBACK_RESOURCES_IDENTIFIER.put("mdpi", "mdpi");
        FALLBACK_RESOURCES_IDENTIFIER.put("sw533dp-mdpi", "sw533dp-mdpi,mdpi");
        FALLBACK_RESOURCES_IDENTIFIER.put("hdpi", "hdpi");
        FALLBACK_RESOURCES_IDENTIFIER.put("sw533dp-hdpi", "sw533dp-hdpi,hdpi");
        FALLBACK_RESOURCES_IDENTIFIER.put("xhdpi", "xhdpi");
        FALLBACK_RESOURCES_IDENTIFIER.put("sw533dp-xhdpi", "sw533dp-xhdpi,xhdpi");
        FALLBACK_RESOURCES_IDENTIFIER.put("xxhdpi", "xxhdpi");
        FALLBACK_RESOURCES_IDENTIFIER.put("sw533dp-xxhdpi", "sw533dp-xxhdpi,xxhdpi");
        FALLBACK_RESOURCES_IDENTIFIER.put("xxxhdpi", "xxxhdpi,xxhdpi");
        FALLBACK_RESOURCES_IDENTIFIER.put("sw533dp-xxxhdpi", "sw533dp-xxxhdpi,xxxhdpi,sw533dp-xxhdpi,xxhdpi");
    }

    /**
     * Returns a sw533dp- prefix for tablets plus a bucket from densityDpi: up to 160 is mdpi, up
     * to 213 hdpi, up to 320 xhdpi, up to 400 xxhdpi, and anything above xxxhdpi. A phone at 240
     * dpi gives xhdpi; a tablet at 480 dpi gives sw533dp-xxxhdpi.
     */
    private static String getResourcesIdentifier() {
        String identifier = VPApplication.getInstance().getResources().getBoolean(R.bool.isTablet) ? "sw533dp-" : "";
        // width holds the screen density in dots per inch, not a width.
        int width = VPApplication.getInstance().getResources().getDisplayMetrics().densityDpi;
        if (width <= 120) {
            identifier += "mdpi";
        } else if (width <= 160) {
            identifier += "mdpi";
        } else if (width <= 213) {
            identifier += "hdpi";
        } else if (width <= 320) {
            identifier += "xhdpi";
        } else if (width <= 400) {
            identifier += "xxhdpi";
        } else if (width <= 560) {
            identifier += "xxxhdpi";
        } else {
            identifier += "xxxhdpi";
        }
        return identifier;
    }

    private static String getDeviceLanguageString() {
        // Returns only the language code of the default locale, such as en, with no country part.
        return Locale.getDefault().getLanguage();
    }

    /**
     * Always prefixes ?, even when composeQueryString returns an empty string for a null or empty
     * map.
     */
    public static final String getQueryString(Map<String, String> params) {
        return "?" + composeQueryString(params);
    }

    /**
     * Joins key=value pairs with &, URL-encoding the values but not the keys. Order follows the
     * map's key iteration, which is unspecified for the HashMaps built here, so sku=A B and
     * format=json give sku=A+B&format=json or the reverse.
     */
    public static final String composeQueryString(Map<String, String> params) {
        if (params == null) return "";
        Iterator<String> it = params.keySet().iterator();
        StringBuilder sb = new StringBuilder("");
        while (it.hasNext()) {
            String key = it.next();
            try {
                sb.append(key + "=" + URLEncoder.encode(params.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 support is required on every Java platform, so this raw-value fallback is
                // not reached in practice.
                sb.append(key + "=" + params.get(key));
            }
            // The separator goes only between pairs, so the string never ends with &.
            if (it.hasNext()) {
                sb.append("&");
            }
        }
        return sb.toString();
    }

    /**
     * Uses form encoding for path segments: spaces become + and slashes become %2F, so an issue
     * code cannot add path levels.
     */
    protected static String encodeUtf8(String str) {
        try {
            str = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // the string is returned unencoded
        }
        return str;
    }
}
