/*
 * Keeps in-memory caches of one app's catalog (issues, magazines, editions, subscriptions,
 * releases, authorizations and the kiosk layout), built from a catalog data source and an
 * application data source. The constructor creates both sources. init() then rebuilds every cache
 * in dependency order, and postCachingRoutines() purges downloaded issues that are no longer in
 * the catalog. Several lookups answer this app's id from the caches and send other app ids to the
 * data source. Most issue lists pass through applyFilterCriteria, which filters by language,
 * authorization and edition. Per-device choices and flags (saved editions, issue dates, update
 * flags, download byte counts) live in SharedPreferences, and saving an edition rebuilds the kiosk
 * caches.
 */
package com.selsaria.viewerplus.core.data.catalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Pair;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.settings.VPUserPreference;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.catalog.comparator.ReleaseDateComparator;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.service.IssueDownloadReferee;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadStatus;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces.IApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.LocalIssuePropertiesWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.ILocalIssueProperties;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.interfaces.ICatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.release.IssueRelease;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CategoryWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.IssuePropertiesWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazineEdition;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProductRelease;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.PurchaseCase;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;
import com.selsaria.viewerplus.core.utils.VPDeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CatalogNew implements ICatalogNew {
	/**
	 * Marker files inside an issue directory, checked only during the one-time migration in
	 * makeIssueCache to seed the readable, downloaded and previewed flags.
	 */
	private static final String PREVIEW_DOWNLOADED_FLAG_FILE_NAME = ".prw";
	/**
	 * SharedPreferences file names: issue_info holds download byte counts per issue id,
	 * mag_editions the chosen edition per magazine id, and issues_date and issues_updates hold
	 * values under magId_issueId keys.
	 */
	private static final String ISSUE_INFO_PREFERENCES = "issue_info";
	private static final String CANREAD_FLAG_FILE_NAME = ".readable";
	private static final String DOWNLOADED_FLAG_FILE_NAME = ".check";
	/**
	 * Sentinel id meaning every magazine or every edition; filterIssuesByEdition returns its input
	 * untouched for it, and getSavedEditionForMagazine falls back to it.
	 */
	protected static final String ALL_MGZ = "all_mgz";
	private static final String MAGAZINE_EDITIONS = "mag_editions";
	private static final String ISSUES_DATE = "issues_date";
	private static final String ISSUES_NEED_UPDATE = "issues_updates";

	/**
	 * Type strings matched against ICategoryItem.getType() in makeKioskCache and stored on each
	 * KioskCatalogItem, to tell a single-issue entry from a latest-issue-of-magazine entry.
	 */
	public enum ItemType {
		ISSUE("issue"), MAGAZINE("magazine");

		private final String mItemType;

		private ItemType(String type) {
			this.mItemType = type;
		}
		
		public String getValue() {
			return mItemType;
		}
	};

	protected Context mContext;
	/**
	 * Every issue of this app as returned by the data source, unfiltered; replaced by
	 * makeIssueCache and shared by reference into panelCatalog for VP_ISSUE panels without
	 * magazine ids.
	 */
	protected List<ICatalogItem> allIssues = new ArrayList<ICatalogItem>();
	protected Map<String, IMagazine> magazinesMapping = new HashMap<String, IMagazine>();
	/**
	 * Lookups by issue code, sku and id, built from allIssues; when two issues share a key, the
	 * later one in allIssues wins.
	 */
	protected Map<String, ICatalogItem> mIssueByIssueCodeMapping = new HashMap<String, ICatalogItem>();
	protected Map<String, ICatalogItem> mIssueBySkuMapping = new HashMap<String, ICatalogItem>();
	protected Map<Long, ICatalogItem> mIssueByIdMapping = new HashMap<Long, ICatalogItem>();
	/**
	 * Per-issue local flags keyed by issue id; loaded from the application data source and
	 * extended lazily by getLocalIssueProperties with in-memory wrappers.
	 */
	protected Map<Long, ILocalIssueProperties> mLocalIssueProperties = new HashMap<Long, ILocalIssueProperties>();
	protected Map<String, IMagazineEdition> mEditions = new HashMap<String, IMagazineEdition>();
	/**
	 * Magazine id to its editions, in the iteration order of mEditions; the first element is the
	 * default edition in getSavedEditionForMagazine.
	 */
	protected Map<String, List<IMagazineEdition>> mEditionsForMagazineId = new HashMap<String, List<IMagazineEdition>>();
	/**
	 * Configured panel id to its issue list, filled by makeIssueCache; entries are overwritten per
	 * panel id but never removed.
	 */
	protected Map<String, List<ICatalogItem>> panelCatalog = new HashMap<String, List<ICatalogItem>>();
	protected Map<String, List<ICatalogItem>> magazinesCatalog = new HashMap<String, List<ICatalogItem>>();
	/**
	 * Magazine id to the first issue left by applyFilterCriteria for its chosen edition. The plain
	 * map feeds carousel categories; the Kiosk map feeds kiosk panels and the synthetic
	 * all-categories children. Entries are overwritten, never removed, so a magazine whose
	 * filtered list turns empty keeps its earlier issue.
	 */
	protected Map<String, ICatalogItem> lastIssueForeachMagazine = new HashMap<String, ICatalogItem>();
	protected Map<String, ICatalogItem> lastIssueForeachMagazineKiosk = new HashMap<String, ICatalogItem>();
	/**
	 * Cleared and refilled in place by makeKioskCache, whereas kioskPanels, kioskCatalog and
	 * kioskCategoryTree are replaced by new objects; a caller holding an old reference to one of
	 * those keeps seeing the old state.
	 */
	protected List<ICatalogItem> carousel = new LinkedList<ICatalogItem>();
	protected Map<String, List<ICatalogItem>> kioskCatalog = new HashMap<String, List<ICatalogItem>>();
	protected List<ICategoryItem> kioskCategoryTree = new ArrayList<ICategoryItem>();
	protected List<VPPanel> kioskPanels = new ArrayList<VPPanel>();
	/**
	 * Magazine id to supplement strings from the data source, replaced at the end of each
	 * makeKioskCache.
	 */
	protected Map<String, List<String>> magazineSupplements = new HashMap<String, List<String>>();
	protected List<ISubscription> subscriptionList = new ArrayList<ISubscription>();
	protected Map<String, List<ISubscription>> magazineSubscriptionsMap = new HashMap<String, List<ISubscription>>();
	/**
	 * Group sku to one IssueRelease per purchasable product sku in that group; makePurchaseCase
	 * looks this map up with an item's own sku.
	 */
	protected Map<String, List<IssueRelease>> mReleases = new HashMap<String, List<IssueRelease>>();
	/**
	 * Item sku to its computed purchase case; filled eagerly for catalog issues and lazily by
	 * getPurchaseCase for others, and never cleared.
	 */
	protected Map<String, Pair<PurchaseCase, List<IssueRelease>>> mPurchaseCaseCache = new HashMap<String, Pair<PurchaseCase, List<IssueRelease>>>();
	protected List<String> mReleasesSkus = new ArrayList<String>();
	/**
	 * Sku to authorization id as stored by the application data source; a sku counts as authorized
	 * when it has an entry here.
	 */
	protected Map<String, String> allAuthorizations = new HashMap<String, String>();
	protected VPConfiguration mConfig;
	protected IFileManager mFileManager;
	private String appId;
	/**
	 * Language chosen by the most recent filterIssuesByLanguage call; stays empty until
	 * localization filtering runs.
	 */
	protected String mCurrentFilter = "";

	protected IApplicationUtilsDataSource mApplicationDataSource;
	protected ICatalogDataSource mCatalogDataSource;

	/**
	 * Deletes the files of each given issue id through the file manager and removes its bound
	 * pages and articles. An AsyncTask instance can execute only once; postCachingRoutines,
	 * reached from the constructor, is its only starter here.
	 */
	private AsyncTask<Long, Void, Void> mPurgeAsyncTask = new AsyncTask<Long, Void, Void>() {
		@Override
		protected Void doInBackground(Long... issuesIds) {
			for (int i = 0; i < issuesIds.length; i++) {
				Long id = issuesIds[i];
				XRLog.d("Purge issue " + id);
				VPApplication.getInstance().getFileManager().deleteIssue(id);
				ApplicationUtilsDataSource d = ApplicationUtilsDataSource
						.getInstance();
				List<IPage> bookmarkedPages = d.getBindedPages(id);
				List<IArticle> bookmarkedArticles = d.getBindedArticles(id);
				for (IPage p : bookmarkedPages) {
					d.deletePage(p);
				}
				for (IArticle a : bookmarkedArticles) {
					d.deleteArticle(a);
				}
			}
			return null;
		}

		// Runs the purge on the calling thread by calling doInBackground directly, so
		// onPostExecute is not invoked.
		public void executeSync(Long... issuesIds) {
			doInBackground(issuesIds);
		}

		@Override
		protected void onPostExecute(Void result) {
			XRLog.d("Purge asyncTask ended");
		}
	};

	public interface OnInitCompleteListener {
		public void onInitComplete();
	}

	/**
	 * Order matters: configuration and file manager are read first, and both data sources must
	 * exist before init() reads them. postCachingRoutines then compares the fresh issue cache with
	 * the local properties. The factory hooks run from this constructor, so an override executes
	 * before a subclass's own field initializers.
	 */
	public CatalogNew(Context context, String appId) {
		mContext = context;
		this.appId = appId;
		mConfig = VPApplication.getInstance().getVPConfiguration();
		mFileManager = VPApplication.getInstance().getFileManager();
		mCatalogDataSource = onCreateCatalogDataSource();
		mApplicationDataSource = onCreateApplicationUtilsDataSource();
		init();
		postCachingRoutines();
	}

	/**
	 * Hook returning the catalog source used by every make...Cache method and by the uncached
	 * queries.
	 */
	protected ICatalogDataSource onCreateCatalogDataSource() {
		return CatalogDataSource.getInstance();
	}

	protected IApplicationUtilsDataSource onCreateApplicationUtilsDataSource() {
		return ApplicationUtilsDataSource.getInstance();
	}

	/**
	 * Rebuild order is required. Releases come first because makeIssueCache computes purchase
	 * cases from mReleases. Authorizations, editions and magazines must be ready before
	 * makeKioskCache, which filters by authorization, picks saved editions and logs names through
	 * magazinesMapping. Issues precede the kiosk because it walks magazinesCatalog.
	 */
	protected void init() {
		XRLog.d("init()");
		makeIssueReleasesCache();
		makeAuthorizationsCache();
		makeMagazineEditionCache();
		makeMagazinesAndSubscriptionsCache();
		makeIssueCache();
		makeKioskCache();
		XRLog.d("initialized...");
	}

	/**
	 * Runs the same rebuild on the main thread, where the caches are read, and then notifies the
	 * listener.
	 */
	public void init(final OnInitCompleteListener listener) {
		// The empty doInBackground leaves the executor thread with nothing to do, so all the work
		// happens in onPostExecute; listener must be non-null because it is called
		// unconditionally.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				init();
				listener.onInitComplete();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returns true, meaning nothing to migrate, when old file-system migration is disabled;
	 * otherwise returns the persisted migrated flag, which stays false until setMigrateIssueFlags
	 * runs.
	 */
	private boolean getMigrateIssueFlags() {
		if (VPConfiguration.getInstance()
				.isMigrationFromOldFileSystemEnabled()) {
			return VPApplication.getInstance()
					.getSharedPreferences("migrate_issue_flags",
							Context.MODE_PRIVATE)
					.getBoolean("migrated", false);
		}
		return true;
	}
	
	/**
	 * commit() writes synchronously, so the flag is stored before makeIssueCache returns.
	 */
	private void setMigrateIssueFlags() {
		VPApplication.getInstance()
		.getSharedPreferences("migrate_issue_flags", Context.MODE_PRIVATE)
		.edit().putBoolean("migrated", true).commit();
	}

	/**
	 * Reflects the last filterIssuesByLanguage call, not a fixed setting.
	 */
	public String getCurrentLanguageFilter() {
		return mCurrentFilter;
	}

	/**
	 * The default is the first edition listed for the magazine, or ALL_MGZ when it has none; with
	 * saving enabled, a stored choice replaces it. The emptiness check filters with the default,
	 * not the stored choice. If the default yields issues, the stored or default choice is
	 * returned; otherwise the first edition with issues wins, else ALL_MGZ. Example: editions [e1,
	 * e2], e1 has no filtered issues and e2 has two, so e2 is returned from the loop.
	 */
	@Override
	public String getSavedEditionForMagazine(final String magazineId) {
		SharedPreferences sharedPref = VPApplication.getInstance()
				.getSharedPreferences(MAGAZINE_EDITIONS, Context.MODE_PRIVATE);
		String def = ALL_MGZ;

		XRLog.d("mEditionsForMagazineId(" + magazineId + ") "
				+ mEditionsForMagazineId);

		if (mEditionsForMagazineId.get(magazineId) != null) {
			def = mEditionsForMagazineId.get(magazineId).get(0).getId();
		}

		String calculatedEdition = def;

		if (VPApplication.getInstance().getVPConfiguration()
				.isSaveEditionEnabled()) {
			calculatedEdition = sharedPref.getString(magazineId, def);
		} 
	
		// if the default edition has no data, move to the first edition with data
		List<ICatalogItem> issues;
		
		// ALL_MGZ has no entry in magazinesCatalog, so the whole catalog is filtered instead.
		if (magazineId.equals(ALL_MGZ)) {
			issues = applyFilterCriteria(allIssues, def);
		} else {
			issues = applyFilterCriteria(magazinesCatalog.get(magazineId), def);
		}
		
		// A null list comes back only when the edition is ALL_MGZ and no filter replaced the null
		// input; that case keeps the calculated edition.
		if (issues == null || issues.size() > 0) {
			return calculatedEdition;
		} else {
			
			if (mEditionsForMagazineId.get(magazineId) != null) {
				for (IMagazineEdition e : mEditionsForMagazineId.get(magazineId)) {
					List<ICatalogItem> catalogItems = applyFilterCriteria(magazinesCatalog.get(magazineId), e.getId());
					if (catalogItems.size() > 0) {
						return e.getId();
					}
				}
			} 
			
			return ALL_MGZ;
		}
		
	}

	/**
	 * Persists the choice only when the edition leaves at least one issue after
	 * applyFilterCriteria; that first issue becomes the carousel issue of its magazine and the
	 * kiosk caches are rebuilt. With saving disabled in configuration, nothing happens.
	 */
	@Override
	public void saveEditionForMagazine(final String magazineId,
			final String editionId) {
		if (VPApplication.getInstance().getVPConfiguration()
				.isSaveEditionEnabled()) {
			SharedPreferences sharedPref = VPApplication.getInstance()
					.getSharedPreferences(MAGAZINE_EDITIONS, Context.MODE_PRIVATE);
			List<ICatalogItem> issues = magazinesCatalog.get(magazineId);
			ICatalogItem firstIssue = null;
			if (magazineId.equals(ALL_MGZ)) {
				issues = applyFilterCriteria(allIssues, editionId);
			} else {
				issues = applyFilterCriteria(magazinesCatalog.get(magazineId), editionId);
			}

			if (issues != null && issues.size() > 0) {
				firstIssue = issues.get(0);
			}

			// get reference issue for magazine
			if (firstIssue != null) {
				XRLog.d("saving issue " + firstIssue
						+ " -> lastIssueForeachMagazine("
						+ firstIssue.getMagazineId() + ")");
				lastIssueForeachMagazine.put(firstIssue.getMagazineId(),
						firstIssue);
				sharedPref.edit().putString(magazineId, editionId).commit();
				
				XRLog.d("lastIssueForeachMagazine "+lastIssueForeachMagazine);
				// The rebuild reloads saved editions for every magazine, so the new preference
				// must be committed before this call.
				makeKioskCache();
			}
		}

	}

	/**
	 * Groups all editions of the app by magazine id; the order within each list follows the
	 * HashMap values iteration of mEditions.
	 */
	private void makeMagazineEditionCache() {
		mEditions = mCatalogDataSource.getMagazineEditions(appId);
		mEditionsForMagazineId = new HashMap<String, List<IMagazineEdition>>();
		for (IMagazineEdition e : mEditions.values()) {
			XRLog.d("Edition - " + e.getName());
			if (mEditionsForMagazineId.get(e.getMagazineId()) == null) {
				mEditionsForMagazineId.put(e.getMagazineId(),
						new LinkedList<IMagazineEdition>());
			}
			mEditionsForMagazineId.get(e.getMagazineId()).add(e);
		}
		XRLog.d("EditionsForMagazineId - " + mEditionsForMagazineId);
	}

	/**
	 * Rebuilds the issue lookups and per-magazine lists, computes each issue's purchase case, runs
	 * the one-time flag migration and fills panelCatalog from the panel configuration.
	 * Per-magazine lists keep the order of allIssues, and their first filtered element is what the
	 * kiosk and carousel entry methods pick.
	 */
	private void makeIssueCache() {
		mIssueByIssueCodeMapping = new HashMap<String, ICatalogItem>();
		mIssueBySkuMapping = new HashMap<String, ICatalogItem>();
		mIssueByIdMapping = new HashMap<Long, ICatalogItem>();
		magazinesCatalog = new HashMap<String, List<ICatalogItem>>();
		mLocalIssueProperties = mApplicationDataSource
				.getAllIssueLocalProperties();
		HashSet<String> magazineSet = new HashSet<String>();
		allIssues = mCatalogDataSource.getIssues(appId);
		List<ILocalIssueProperties> issuesPropertiesToSave = new ArrayList<ILocalIssueProperties>();
		boolean migrated = getMigrateIssueFlags();
		for (ICatalogItem item : allIssues) {
			ICatalogItem i = item;
			mIssueByIdMapping.put(i.getId(), i);
			mIssueByIssueCodeMapping.put(i.getIssueCode(), i);
			mIssueBySkuMapping.put(i.getSku(), i);
			// Relies on mReleases, so makeIssueReleasesCache must run earlier; an existing cache
			// entry for the same sku is overwritten.
			mPurchaseCaseCache.put(item.getSku(), makePurchaseCase(item));
			if (!magazineSet.contains(item.getMagazineId())) {
				magazineSet.add(item.getMagazineId());
				magazinesCatalog.put(item.getMagazineId(),
						new ArrayList<ICatalogItem>());
			}
			magazinesCatalog.get(item.getMagazineId()).add(item);
			// old issue file system migration
			if (!migrated) {
				// Migration path: each issue's flags are seeded from the marker files in its
				// directory. getLocalIssueProperties creates and caches a wrapper when none
				// exists, and the chained setters return that object.
				File donwloadedFlag = new File(
						mFileManager.getIssueDir(item.getId()) + File.separator
								+ DOWNLOADED_FLAG_FILE_NAME);
				File readableFlag = new File(
						mFileManager.getIssueDir(item.getId()) + File.separator
								+ CANREAD_FLAG_FILE_NAME);
				File previewFlag = new File(
						mFileManager.getIssueDir(item.getId()) + File.separator
								+ PREVIEW_DOWNLOADED_FLAG_FILE_NAME);
				issuesPropertiesToSave.add(getLocalIssueProperties(item.getId())
						.setReadable(readableFlag.exists())
						.setDownloaded(donwloadedFlag.exists())
						.setPreviewed(previewFlag.exists()));
			}
		}

		// The flag is read again so the batch is saved, and the flag set, only once; after
		// setMigrateIssueFlags, later inits skip the scan.
		if (!getMigrateIssueFlags()) {
			mApplicationDataSource
					.insertOrUpdateMultipleLocalIssueProperties(issuesPropertiesToSave);
			setMigrateIssueFlags();
		}

		if (VPConfiguration.getInstance().getPanelConfiguration() != null
				&& VPConfiguration.getInstance().getPanelConfiguration()
						.getPanels() != null) {
			for (VPPanel panel : VPConfiguration.getInstance()
					.getPanelConfiguration().getPanels()) {

				// VP_ISSUE panels without magazine ids share the allIssues list itself and skip
				// applyOrderCriteria; panels with ids get a fresh query passed through the
				// ordering hook.
				if (panel.getItemType().equals("VP_ISSUE")) {
					if (panel.getMagazineIds().isEmpty()) {
						panelCatalog.put(panel.getId(), allIssues);
					} else {
						List<ICatalogItem> tmp = mCatalogDataSource.getIssues(
								appId, panel.getMagazineIds().toArray(
										new String[0]));
						tmp = applyOrderCriteria(tmp);
						panelCatalog.put(panel.getId(), tmp);
					}
				} else if (panel.getItemType().equals("VP_DEMO")) {
					String demoAppId = VPApplication
							.getInstance()
							.getSharedPreferences("login", Context.MODE_PRIVATE)
							.getString("appId", "");
					XRLog.d("init() - Founded my demos section: " + demoAppId);
					List<ICatalogItem> tmp = mCatalogDataSource
							.getIssues(demoAppId);
					tmp = applyOrderCriteria(tmp);
					panelCatalog.put(panel.getId(), tmp);
				}
			}
		}
	}

	/**
	 * Builds the carousel, the kiosk panels and their issue lists. Latest issues per magazine are
	 * refreshed first, because the category tree and both lists read them. A category of type
	 * carousel feeds the carousel; any other category becomes a VP_ISSUE panel. Issue-type
	 * children are resolved by issue code, and magazine children by the latest kiosk issue of that
	 * magazine.
	 */
	private void makeKioskCache() {

		for (String magazineId : magazinesCatalog.keySet()) {
			String editionId = getSavedEditionForMagazine(magazineId);
			addKioskEntryForMagazineAndEdition(magazineId, editionId);
			addCarouselEntryForMagazineAndEdition(magazineId, editionId);
		}

		kioskPanels = new ArrayList<VPPanel>();

		// create category tree
		kioskCategoryTree = createKioskCategoryTree(VPDeviceUtils
				.getDeviceLanguage());
		Map<String, List<String>> tmpPanelIdIssueCodesResolver = new HashMap<String, List<String>>();

		// Cleared only after the per-magazine loop, which fills the two maps, not this list.
		carousel.clear();

		for (ICategoryItem category : kioskCategoryTree) {

			List<String> magazineIds = new LinkedList<String>();
			List<String> issueCodes = new LinkedList<String>();
			XRLog.d("Category : " + category.getCategoryName());

			for (ICategoryItem item : category.getChilds()) {
				XRLog.d("Item : " + item.getCategoryName() + " - Type: "
						+ item.getType() + " - " + item.getMagazineId());
				if (item.getType().equals(ItemType.ISSUE.getValue())) {
					// issue-type items carry the issue code in the magazine id field
					issueCodes.add(item.getMagazineId());
				} else {
					magazineIds.add(item.getMagazineId());
				}
			}

			if (category.getType().equalsIgnoreCase("carousel")) {
				XRLog.d("CAROUSEL!!!!!!!!!!!");
				for (String mId : magazineIds) {
					// Carousel magazine entries come from lastIssueForeachMagazine, not from the
					// kiosk map used for panels.
					ICatalogItem carouselIssue = lastIssueForeachMagazine.get(mId);
					XRLog.d("CarouselIssue from magazineIds" + carouselIssue);
					carousel.add(carouselIssue);
				}
				for (String issueCode : issueCodes) {
					ICatalogItem carouselIssue = mIssueByIssueCodeMapping.get(issueCode);
					XRLog.d("CarouselIssue from issueCodes" + carouselIssue);
					carousel.add(carouselIssue);
				}

				XRLog.d("CAROUSEL " + carousel);
			} else {

				Map<String, String> panelName = new HashMap<String, String>();
				panelName.put("DEFAULT_LANG", category.getCategoryName());

				// The panel id is the category id as a string, and its magazine ids are the
				// magazine-type children; issue codes are kept in tmpPanelIdIssueCodesResolver
				// under the same id.
				VPPanel panel = new VPPanel(String.valueOf(category.getId()),
						"VP_ISSUE", true, magazineIds, panelName, null);
				kioskPanels.add(panel);

				tmpPanelIdIssueCodesResolver.put(panel.getId(), issueCodes);
			}
		}

		kioskCatalog = new HashMap<String, List<ICatalogItem>>();

		ReleaseDateComparator dateComparator = new ReleaseDateComparator();

		for (int i = 0; i < kioskPanels.size(); i++) {
			VPPanel panel = kioskPanels.get(i);

			List<ICatalogItem> issuesForPanel = new ArrayList<ICatalogItem>();

			if (tmpPanelIdIssueCodesResolver.get(panel.getId()) != null) {
				for (String issueCode : tmpPanelIdIssueCodesResolver
						.get(panel.getId())) {
					// Issue codes are looked up within the configured app id; codes with no match
					// are skipped.
					ICatalogItem issue = getIssueWithIssueCode(
							mConfig.getAppId(), issueCode);
					if (issue != null) {
						issuesForPanel
								.add(new KioskCatalogItem(issue,
										ItemType.ISSUE.getValue()));
					}
				}
			}

			for (int j = 0; j < panel.getMagazineIds().size(); j++) {
				String magazineId = panel.getMagazineIds().get(j);

				ICatalogItem lastIssuePerMagazine = lastIssueForeachMagazineKiosk
						.get(magazineId);

				// The list is re-sorted with ReleaseDateComparator after each magazine entry, so
				// issue-code entries already in it are ordered together with them; a panel that
				// gets no magazine entry keeps insertion order.
				if (lastIssuePerMagazine != null){ 
					issuesForPanel
					.add(new KioskCatalogItem(lastIssuePerMagazine,
							ItemType.MAGAZINE.getValue()));
					
					Collections.sort(issuesForPanel, dateComparator);
				}
					

			}

			kioskCatalog.put(panel.getId(), issuesForPanel);
		}

		// Supplements are reloaded on every kiosk rebuild.
		magazineSupplements = mCatalogDataSource.getMagazineSupplements(appId);
		XRLog.i("supplements " + magazineSupplements);
		XRLog.d("kioskPanels " + kioskPanels);
		XRLog.d("kioskCatalog " + kioskCatalog);
		XRLog.d("kioskCategoryTree " + kioskCategoryTree);
	}

	/**
	 * Stores the first issue left by applyFilterCriteria for the magazine and edition as that
	 * magazine's kiosk issue; an empty result leaves the old entry. magazinesMapping must already
	 * hold the magazine, because its name is logged.
	 */
	protected void addKioskEntryForMagazineAndEdition(String magazineId,
			String editionId) {

		List<ICatalogItem> issuesForMagazine = magazinesCatalog
				.get(magazineId);

		issuesForMagazine = applyFilterCriteria(issuesForMagazine,
				editionId);

		XRLog.d("Filtered issues for magazine (Kiosk)    "
				+ magazinesMapping.get(magazineId).getName() + " - "
				+ issuesForMagazine);

		ICatalogItem lastIssueForMagazine = null;

		if (issuesForMagazine != null && issuesForMagazine.size() > 0) {
			lastIssueForMagazine = issuesForMagazine.get(0);
		}

		if (lastIssueForMagazine != null) {
			lastIssueForeachMagazineKiosk.put(
					lastIssueForMagazine.getMagazineId(), lastIssueForMagazine);
		}
	}
	
	/**
	 * Same selection as addKioskEntryForMagazineAndEdition, but written to
	 * lastIssueForeachMagazine, which feeds the carousel.
	 */
	protected void addCarouselEntryForMagazineAndEdition(String magazineId,
			String editionId) {
		
		XRLog.d("Saved edition for magazine "
				+ magazinesMapping.get(magazineId).getName() + " editionId:"
				+ editionId);

		List<ICatalogItem> issuesForMagazine = magazinesCatalog
				.get(magazineId);

		issuesForMagazine = applyFilterCriteria(issuesForMagazine,
				editionId);

		XRLog.d("Filtered issues for magazine (Carousel) "
				+ magazinesMapping.get(magazineId).getName() + " - "
				+ issuesForMagazine);

		ICatalogItem lastIssueForMagazine = null;

		if (issuesForMagazine != null && issuesForMagazine.size() > 0) {
			lastIssueForMagazine = issuesForMagazine.get(0);
		}

		if (lastIssueForMagazine != null) {
			lastIssueForeachMagazine.put(
					lastIssueForMagazine.getMagazineId(), lastIssueForMagazine);
		}
	}

	/**
	 * Indexes magazines by id and groups this store's subscriptions by the magazine they name; a
	 * magazine without subscriptions gets no entry. magazinesMapping is added to, not replaced, on
	 * each rebuild.
	 */
	private void makeMagazinesAndSubscriptionsCache() {
		magazineSubscriptionsMap = new HashMap<String, List<ISubscription>>();
		List<IMagazine> magazines = mCatalogDataSource.getMagazines(appId);

		subscriptionList = mCatalogDataSource.getSubscriptions(appId, mConfig
				.getStore().getWSStoreString());

		for (IMagazine magazine : magazines) {
			magazinesMapping.put(magazine.getId(), magazine);
			List<ISubscription> subsciptions = new ArrayList<ISubscription>();

			for (ISubscription sub : subscriptionList) {

				// if the iterated subscription is referred to the current
				// magazine
				if (magazine.getId().equals(sub.getMagazine())) {

					// add the subscription
					subsciptions.add(sub);
				}
			}

			if (subsciptions.size() > 0) {
				magazineSubscriptionsMap.put(magazine.getId(), subsciptions);
			}
		}
		
		XRLog.d("magazineSubs: "+magazineSubscriptionsMap);
	}

	/**
	 * Loads releases for "all" and the current store string, then groups them twice: by group sku,
	 * and within a group by purchasable product sku, wrapping each inner group in one
	 * IssueRelease. Example: A(G,P1), B(G,P1) and C(G,P2) give G -> [IssueRelease[A,B],
	 * IssueRelease[C]] in HashMap order, and mReleasesSkus holds P1 and P2 without duplicates.
	 */
	private void makeIssueReleasesCache() {
		mReleases = new HashMap<String, List<IssueRelease>>();
		mReleasesSkus = new ArrayList<String>();

		List<IPurchaseableProductRelease> releases = mCatalogDataSource
				.getPurchaseableProductRelease(appId, new String[] { "all",
						mConfig.getStore().getWSStoreString() });

		Set<String> tmpSkus = new HashSet<String>();
		Map<String, List<IPurchaseableProductRelease>> groupSkuCriteria = new HashMap<String, List<IPurchaseableProductRelease>>();

		// split for group skus
		// <groupSku,List<IPurcaseableProductRelease>
		for (IPurchaseableProductRelease r : releases) {
			tmpSkus.add(r.getPurchaseableProductSku());
			if (groupSkuCriteria.get(r.getGroupSku()) == null) {
				groupSkuCriteria.put(r.getGroupSku(),
						new LinkedList<IPurchaseableProductRelease>());
			}
			groupSkuCriteria.get(r.getGroupSku()).add(r);
		}

		// for each group sku resolve every single product skus for each group
		// and add to the list of results
		for (String gs : groupSkuCriteria.keySet()) {

			Map<String, List<IPurchaseableProductRelease>> purchaseableProductSkuCriteria = new HashMap<String, List<IPurchaseableProductRelease>>();

			// <ppSku, List<IPurcaseableProductRelease>
			// split the releases in function of purchseableProductSkus
			for (IPurchaseableProductRelease ppr : groupSkuCriteria.get(gs)) {
				if (purchaseableProductSkuCriteria.get(ppr
						.getPurchaseableProductSku()) == null) {
					purchaseableProductSkuCriteria.put(
							ppr.getPurchaseableProductSku(),
							new ArrayList<IPurchaseableProductRelease>());
				}
				purchaseableProductSkuCriteria.get(
						ppr.getPurchaseableProductSku()).add(ppr);

			}

			for (String ppSku : purchaseableProductSkuCriteria.keySet()) {
				if (mReleases.get(gs) == null) {
					mReleases.put(gs, new ArrayList<IssueRelease>());
				}

				mReleases.get(gs)
						.add(new IssueRelease(purchaseableProductSkuCriteria
								.get(ppSku)));
			}

		}

		// store all purchaseable product skus
		mReleasesSkus.addAll(tmpSkus);
	}

	/**
	 * Reloads the sku to authorization id pairs; it runs again after every authorization write so
	 * that later filtering sees the change.
	 */
	private void makeAuthorizationsCache() {
		allAuthorizations = mApplicationDataSource.getAllAuthorizations();
	}

	/**
	 * When purging is enabled, collects the ids whose local properties say downloaded but which
	 * are missing from the catalog, and purges them on the thread pool. Nothing is collected when
	 * the catalog is empty, so an empty catalog sends no issue to the purge; the task still
	 * starts, with no ids.
	 */
	private void postCachingRoutines() {
		if (mConfig.isOldIssuePurgeEnabled()) {
			List<Long> orphanIssuesIds = new ArrayList<Long>();
			if (mIssueByIdMapping.keySet().size() > 0) {
				for (Long id : mLocalIssueProperties.keySet()) {
					if (mIssueByIdMapping.get(id) == null
							&& mLocalIssueProperties.get(id).isDownloaded()) {
						orphanIssuesIds.add(id);
					}
				}
			}
			mPurgeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					orphanIssuesIds.toArray(new Long[0]));
		}
	}

	/**
	 * Filters in a fixed order: language when contents localization is on, then authorization when
	 * only authorized issues are shown, then edition. Example: issues en/e1, it/e1 and it/e2, with
	 * language it and edition e1, leave only it/e1.
	 */
	protected List<ICatalogItem> applyFilterCriteria(
			List<ICatalogItem> issues, String editionId) {
		if (mConfig.isContentsLocalizationEnabled())
			issues = filterIssuesByLanguage(issues);
		if (mConfig.displayOnlyAuthorizedIssues()) {
			issues = filterOnlyAuthorizedIssues(issues);
		}
		return filterIssuesByEdition(issues, editionId);

	}

	/*
	 * retrieve the Issues in user's language with the following priority
	 * <p>
	 * <li>Use the VPUserPreference's ContentLanguage (not VPLanguage.DEFAULT
	 * use user choice) <li>User's Device language <li>VPConfiguration's Content
	 * Localization Default Language
	 */
	private List<ICatalogItem> filterIssuesByLanguage(List<ICatalogItem> issues) {
		// Each candidate language must be in getIssueLanguages(), queried from the data source on
		// every call. Example: preference DEFAULT, device language it and available [en, it] give
		// it. The chosen language is also stored in mCurrentFilter as a side effect.
		XRLog.d("filterIssuesByLanguage - getIssuesLocalized");
		List<ICatalogItem> output = new ArrayList<ICatalogItem>();
		List<String> availableLanguages = getIssueLanguages();

		// Using VPUserPreference
		String language = null;
		VPUserPreference.VPLanguage vpLanguage = VPUserPreference.getContentsLanguage(mContext);

		XRLog.d("VPUserPreferenceLanguage: " + vpLanguage);

		// get the App wide selected language. If not set get the current
		// device's locale
		if (vpLanguage != null
				&& !vpLanguage.equals(VPUserPreference.VPLanguage.DEFAULT)
				&& availableLanguages.contains(vpLanguage.getCode())) {
			language = vpLanguage.getCode();
		}

		// using Device Default
		if (language == null) {
			String deviceCountryCode = Locale.getDefault().getLanguage();
			XRLog.d("deviceCountryCode: " + deviceCountryCode);
			if (deviceCountryCode != null
					&& availableLanguages.contains(deviceCountryCode)) {
				language = deviceCountryCode;
			}
		}

		// Using VPConfiguration
		if (language == null) {
			language = VPUserPreference.VPLanguage.valueFromCode(
					mConfig.getContentsLocalizationDefault()).getCode();
			XRLog.d("getContentsLocalizationDefault(): "
					+ mConfig.getContentsLocalizationDefault());
		}

		// filter and return applicable Issues for specified language
		if (language != null) {
			XRLog.d("filterIssuesByLanguage - issues for user language: "
					+ language);

			for (ICatalogItem i : issues) {
				// The comparison ignores case, so an issue tagged IT matches it.
				if (language.equalsIgnoreCase(i.getLanguage())) {
					output.add(i);
				}
			}
			issues = output;
		}

		mCurrentFilter = language;

		return issues;
	}

	private List<ICatalogItem> filterIssuesByEdition(
			List<ICatalogItem> issues, String editionId) {
		// ALL_MGZ returns the input list itself, even when null; any other edition builds a new
		// list of exact edition id matches, empty for a null input.
		if (editionId.equals(ALL_MGZ))
			return issues;

		List<ICatalogItem> output = new ArrayList<ICatalogItem>();
		if (issues != null) {
			for (ICatalogItem item : issues) {
				if (item.getMagazineEditionId().equals(editionId)) {
					output.add(item);
				}
			}
		}
		return output;
	}

	/**
	 * Reads the stored milliseconds under key magId_issueId; a missing key gives the epoch,
	 * Date(0), and non-numeric text makes parseLong throw.
	 */
	@Override
	public Date getSavedIssueDate(String magId, Long issueId){
		SharedPreferences sharedPref = VPApplication.getInstance()
				.getSharedPreferences(ISSUES_DATE, Context.MODE_PRIVATE);
		
		long value = Long.parseLong(sharedPref.getString(magId+"_"+issueId, "0"));
		
		return new Date(value);
	}
	
	/**
	 * Stores the date as milliseconds text and also marks the same magId_issueId as needing an
	 * update.
	 */
	@Override
	public void saveNewIssueDate(String magId, Long issueId, Date date){
		SharedPreferences preferences = VPApplication.getInstance()
				.getSharedPreferences(ISSUES_DATE, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(magId+"_"+issueId, String.valueOf(date.getTime()));
		
		editor.commit();
		
		setNeedUpdateForIssue(magId, issueId, true);
	}
	
	/**
	 * Keeps the issues whose sku has an entry in allAuthorizations, in input order.
	 */
	private List<ICatalogItem> filterOnlyAuthorizedIssues(
			List<ICatalogItem> issues) {
		// keep only the issues whose sku has an authorization
		List<ICatalogItem> output = new ArrayList<ICatalogItem>();
		for (ICatalogItem item : issues) {
			if (allAuthorizations.get(item.getSku()) != null) {
				output.add(item);
			}
		}
		return output;
	}

	/**
	 * Can prepend a synthetic all-categories category with id 0 whose children are magazine items,
	 * one per entry of lastIssueForeachMagazineKiosk, so it must run after those entries are
	 * filled. The data source categories for the language follow it.
	 */
	protected List<ICategoryItem> createKioskCategoryTree(String language) {
		List<ICategoryItem> catTree = new ArrayList<ICategoryItem>();
		List<ICategoryItem> childs = new ArrayList<ICategoryItem>();
		for (ICatalogItem item : lastIssueForeachMagazineKiosk.values()) {
			childs.add(new CategoryWrapper(-1L, new Long(0L), "magazine",
					mContext.getString(R.string.all_categories), 0, item
							.getMagazineId(), 0, null));
		}
		if (mConfig.isShowAllCategoriesTabEnabled()) {
			catTree.add(new CategoryWrapper(0L, null, "category",
					mContext.getString(R.string.all_categories), 0, null, null,
					childs));
		}
		catTree.addAll(mCatalogDataSource.getCategoryTree(appId, language));
		return catTree;
	}

	@Override
	public List<ICatalogItem> getIssuesForMagazineId(String appId,
			String magazineId) {
		return mCatalogDataSource.getIssues(appId,
				new String[] { magazineId });
	}

	/**
	 * For this app's id, a new list is built from magazinesMapping in HashMap order; other apps
	 * are queried.
	 */
	@Override
	public List<IMagazine> getMagazines(String appId) {
		List<IMagazine> magazines = null;
		if (appId.equals(this.appId)) {
			magazines = new ArrayList<IMagazine>(magazinesMapping.values());
		} else {
			magazines = mCatalogDataSource.getMagazines(appId);
		}
		return magazines;
	}

	/**
	 * Returns null for any app id other than this one.
	 */
	@Override
	public IMagazine getMagazine(String appId, String magazineId) {
		IMagazine magazine = null;
		if (appId.equals(this.appId)) {
			magazine = magazinesMapping.get(magazineId);
		}
		return magazine;
	}

	/**
	 * For this app the cached list itself is returned, so a caller that changes it changes the
	 * cache.
	 */
	@Override
	public List<ISubscription> getSubscriptions(String appId) {
		List<ISubscription> subscriptions = null;
		if (appId.equals(this.appId)) {
			subscriptions = subscriptionList;
		} else {
			subscriptions = mCatalogDataSource.getSubscriptions(appId,
					mConfig.getStore().getWSStoreString());
		}
		return subscriptions;
	}

	/**
	 * appId is ignored; the cached map of this app is returned.
	 */
	@Override
	public Map<String, List<ISubscription>> getMagazineSubscriptionsMap(
			String appId) {
		return magazineSubscriptionsMap;
	}

	/**
	 * Null when the magazine has no subscription, since such magazines get no entry in the map.
	 */
	@Override
	public List<ISubscription> getMagazineSubscriptions(String magazineId) {
		return magazineSubscriptionsMap.get(magazineId);
	}

	/**
	 * appId is ignored; this app's issues are filtered with ALL_MGZ, so language and authorization
	 * filters still apply.
	 */
	@Override
	public List<ICatalogItem> getAllIssues(String appId) {
		return applyFilterCriteria(allIssues, ALL_MGZ);
	}

	@Override
	public List<ICatalogItem> getIssuesForPanel(VPPanel panel, String editionId) {
		return getIssuesForPanel(panel, editionId, true);
	}

	/**
	 * Supplement panels, and the panel with id ALL when it lists magazine ids, query the data
	 * source directly; other panels read panelCatalog, which gives null for unknown ids. With
	 * filterByEdition, edition panels filter by editionId and the rest by ALL_MGZ, which still
	 * applies language and authorization filters; without it the list comes back unfiltered.
	 */
	@Override
	public List<ICatalogItem> getIssuesForPanel(VPPanel panel,
			String editionId, boolean filterByEdition) {
		XRLog.d("getIssuesForPanel "+panel+" - panelId:"+panel.getId());
		List<ICatalogItem> output;
		if (panel.getItemType().equals("VP_SUPPLEMENTS")	
				|| (panel.getMagazineIds() != null
				&& !panel.getMagazineIds().isEmpty() 
				&& panel.getId().equals("ALL"))) {
			output = mCatalogDataSource.getIssues(appId, panel
					.getMagazineIds().toArray(new String[0]));
		} else {
			output = panelCatalog.get(panel.getId());
		}

		// invoke the filter criteria
		if (filterByEdition) {
			if (panel.isEditionPanel()) {
				XRLog.d("Panel " + panel.getMagazineIds() + " filter by edition " + editionId);
				output = applyFilterCriteria(output, editionId);
			} else {
				XRLog.d("NOT IS EDITION PANEL Panel " + panel.getMagazineIds() + " filter by edition "
						+ ALL_MGZ);
				output = applyFilterCriteria(output, ALL_MGZ);
			}
		}

		return output;
	}

	/**
	 * For this app, a cache miss falls back to the data source; getIssueForSku has no such
	 * fallback.
	 */
	@Override
	public ICatalogItem getIssueForId(String appId, Long issueId) {
		ICatalogItem item;
		if (appId.equals(this.appId)) {
			item = mIssueByIdMapping.get(issueId);
			if (item == null) {
				item = mCatalogDataSource.getIssue(appId, issueId);
			}
		} else {
			item = mCatalogDataSource.getIssue(appId, issueId);
		}
		return item;
	}

	@Override
	public ICatalogItem getIssueForSku(String appId, String sku) {
		ICatalogItem item;
		if (appId.equals(this.appId)) {
			item = mIssueBySkuMapping.get(sku);
		} else {
			item = mCatalogDataSource.getIssueWithSku(appId, sku);
		}
		return item;
	}

	/**
	 * Keeps the archive issues whose state implies local content or an ongoing deletion, then
	 * groups them by magazine name.
	 */
	@Override
	public Map<String, List<ICatalogItem>> getOwnedIssues(String appId) {
		// get the states and the issues
		List<ICatalogItem> issues = mCatalogDataSource.getArchiveIssues(appId);
		List<ICatalogItem> output = new ArrayList<ICatalogItem>();

		for (ICatalogItem item : issues) {
			IssueState s = getIssueState(appId, item);
			switch (s) {
			case READABLE:
			case DOWNLOADED:
			case NEED_UPDATE:
			case DELETING:
			case INCOMPLETE: {
				output.add(item);
				break;
			}
			default: {
				break;
			}
			}
		}

		return mapIssuesForTabs(output);
	}

	/**
	 * ALL_MGZ returns every edition; for a single magazine, only editions left with issues after
	 * applyFilterCriteria are returned, and the list is empty when there are none.
	 */
	@Override
	public List<IMagazineEdition> getMagazineEditions(String magazineId) {
		if (magazineId.equals(ALL_MGZ)) {
			return new ArrayList<IMagazineEdition>(mEditions.values());
		} else {
			List<IMagazineEdition> editions = new ArrayList<IMagazineEdition>();
			if(mEditionsForMagazineId.get(magazineId)!=null)
				for (IMagazineEdition e: mEditionsForMagazineId.get(magazineId)) {
					List<ICatalogItem> issues = applyFilterCriteria(
							magazinesCatalog.get(magazineId), e.getId());
					if(issues.size()>0){
						editions.add(e);
					}
				}
			
			
			return editions;
		}
	}

	@Override
	public IMagazineEdition getMagazineEdition(String editionId) {
		return mEditions.get(editionId);
	}

	/**
	 * Groups issues by the cached name of their magazine and returns the groups in natural String
	 * order of the names. Example: issues z1 of Zeta, a1 of Alpha and z2 of Zeta give Alpha ->
	 * [a1], Zeta -> [z1, z2]. Two magazines with the same name share one tab.
	 */
	protected Map<String, List<ICatalogItem>> mapIssuesForTabs(
			List<ICatalogItem> issues) {
		Map<String, List<ICatalogItem>> tabMapping = new HashMap<String, List<ICatalogItem>>();
		for (ICatalogItem i : issues) {
			IMagazine m = magazinesMapping.get(i.getMagazineId());
			// Presence is tested and the entry is stored under the cached magazine's name.
			if (tabMapping.containsKey(m.getName())) {
				List<ICatalogItem> tmp = tabMapping.get(m.getName());
				if (tmp == null) {
					tmp = new ArrayList<ICatalogItem>();
				}
				tmp.add(i);
				tabMapping.put(m.getName(), tmp);
			} else {
				List<ICatalogItem> tmp = new ArrayList<ICatalogItem>();
				tmp.add(i);
				tabMapping.put(m.getName(), tmp);
			}
		}

		// LinkedHashMap keeps the sorted insertion order for callers that iterate the result.
		Map<String, List<ICatalogItem>> sorted = new LinkedHashMap<String, List<ICatalogItem>>();
		Object[] sortedKeySet = tabMapping.keySet().toArray();
		Arrays.sort(sortedKeySet);
		for (int i = 0; i < sortedKeySet.length; i++) {
			sorted.put((String) sortedKeySet[i],
					tabMapping.get(sortedKeySet[i]));
		}

		return sorted;
	}

	/**
	 * Returns the cached properties, or creates an empty wrapper and caches it; the new wrapper is
	 * kept in memory only by this method.
	 */
	@Override
	public ILocalIssueProperties getLocalIssueProperties(Long issueId) {
		ILocalIssueProperties localProps = mLocalIssueProperties.get(issueId);
		if (localProps != null) {
			return localProps;
		} else {
			ILocalIssueProperties localIssueProperties = new LocalIssuePropertiesWrapper(
					issueId);
			mLocalIssueProperties.put(issueId, localIssueProperties);
			return localIssueProperties;
		}
	}

	/**
	 * A DELETING download status wins. If the issue is downloading or flagged downloaded locally,
	 * the status decides: DOWNLOADED becomes NEED_UPDATE when the update flag is set, and
	 * DOWNLOADING becomes READABLE when readable. A flagged issue with status NOT_DOWNLOADED falls
	 * to free, purchased or not purchased, each READABLE when readable. Otherwise a readable flag
	 * gives INCOMPLETE.
	 */
	@Override
	public IssueState getIssueState(String appId, ICatalogItem item) {
		IssueState itemState = IssueState.NOT_PURCHASED;
		IssueDownloadStatus status = IssueDownloadReferee.getInstance()
				.getIssueDownloadStatus(mContext, item.getId());
		// previewed holds the readable flag of the issue's local properties.
		boolean previewed = getLocalIssueProperties(item.getId()).isReadable();
		if (status.equals(IssueDownloadStatus.DELETING)) {
			itemState = IssueState.DELETING;
		} else if (status == IssueDownloadStatus.DOWNLOADING
				|| getLocalIssueProperties(item.getId()).isDownloaded()) {
			switch (status) {
			case DELETING: {
				itemState = IssueState.DELETING;
				break;
			}
			case DOWNLOADED: {
				// needUpdate is keyed with appId here, so the flag must be stored under
				// appId_issueId to take effect.
				if (needUpdate(appId, item.getId())) {
					itemState = IssueState.NEED_UPDATE;
				} else {
					itemState = IssueState.DOWNLOADED;
				}
				break;
			}
			case DOWNLOADING: {
				if (previewed) {
					itemState = IssueState.READABLE;
				} else {
					itemState = IssueState.DOWNLOADING;
				}
				break;
			}
			case NOT_DOWNLOADED: {
				// Free issues are checked first; the purchase check goes through the
				// application-wide catalog manager, not through this instance.
				if (item.isFree()) {
					if (previewed) {
						itemState = IssueState.READABLE;
					} else {
						itemState = IssueState.FREE;
					}
				} else if (VPApplication.getInstance().getCatalogManager()
						.isPurchased(item.getSku())) {
					if (previewed) {
						itemState = IssueState.READABLE;
					} else {
						itemState = IssueState.PURCHASED;
					}
				} else {
					if (previewed) {
						itemState = IssueState.READABLE;
					} else {
						itemState = IssueState.NOT_PURCHASED;
					}
				}
				break;
			}
			}
		} else {
			if (item.isFree()) {
				if (previewed) {
					itemState = IssueState.INCOMPLETE;
				} else {
					itemState = IssueState.FREE;
				}
			} else if (VPApplication.getInstance().getCatalogManager()
					.isPurchased(item.getSku())) {
				if (previewed) {
					itemState = IssueState.INCOMPLETE;
				} else {
					itemState = IssueState.PURCHASED;
				}
			} else {
				if (previewed) {
					itemState = IssueState.INCOMPLETE;
				} else {
					itemState = IssueState.NOT_PURCHASED;
				}
			}
		}
		// An unpurchased issue whose purchase case is NEED_PURCHASE is reported as MANAGED
		// instead.
		if (itemState == IssueState.NOT_PURCHASED
				&& getPurchaseCase(item).first
						.equals(PurchaseCase.NEED_PURCHASE)) {
			itemState = IssueState.MANAGED;
		}
		return itemState;
	}

	@Override
	public Map<String, String> getProperties(String appId, Long issueId) {
		Map<String, String> props = IssuePropertiesWrapper
				.toMapProperties(mCatalogDataSource.getIssueProperties(appId,
						issueId));
		return props;
	}

	/**
	 * Reads key magId_issueId in issues_updates and returns false when it was never set. Example:
	 * magazine m1 and issue 42 read key m1_42.
	 */
	@Override
	public boolean needUpdate(String magId, Long issueId) {

		SharedPreferences sharedPref = VPApplication.getInstance()
				.getSharedPreferences(ISSUES_NEED_UPDATE, Context.MODE_PRIVATE);

		return sharedPref.getBoolean(magId + "_" + issueId, false);

	}

	@Override
	public void setNeedUpdateForIssue(String magId, Long issueId,
			boolean needUpdate) {
		SharedPreferences preferences = VPApplication.getInstance()
				.getSharedPreferences(ISSUES_NEED_UPDATE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(magId + "_" + issueId, needUpdate);

		editor.commit();
	}

	/**
	 * Stores four byte counts as one semicolon-separated string under the issue id. Example:
	 * 1000;800;500;400 holds the total, pages, downloaded and pages-downloaded counts.
	 */
	@Override
	public void setIssueData(IssueData data) {
		SharedPreferences.Editor editor = VPApplication.getInstance()
				.getSharedPreferences(ISSUE_INFO_PREFERENCES, Context.MODE_PRIVATE)
				.edit();
		String value = String.valueOf(data.totalLength) + ";";
		value += String.valueOf(data.pagesLength) + ";";
		value += String.valueOf(data.downloadedBytes) + ";";
		value += String.valueOf(data.pagesDownloadedBytes);
		editor.putString(String.valueOf(data.issueId), value);

		editor.commit();
	}

	/**
	 * Returns null when nothing was stored; otherwise splits the string written by setIssueData in
	 * the same order. A value with fewer than four parts or with non-numeric text throws.
	 */
	@Override
	public IssueData getIssueData(Long issueId) {
		IssueData data = new IssueData();
		String value = VPApplication.getInstance()
				.getSharedPreferences(ISSUE_INFO_PREFERENCES, Context.MODE_PRIVATE)
				.getString(String.valueOf(issueId), null);
		if (value != null) {
			String[] subvalues = value.split(";");
			data.totalLength = Long.valueOf(subvalues[0]);
			data.pagesLength = Long.valueOf(subvalues[1]);
			data.downloadedBytes = Long.valueOf(subvalues[2]);
			data.pagesDownloadedBytes = Long.valueOf(subvalues[3]);
			return data;
		} else {
			return null;
		}
	}

	/**
	 * Null when the sku has no authorization.
	 */
	@Override
	public String getAuthorizationId(String sku) {
		return allAuthorizations.get(sku);
	}

	@Override
	public Map<String, String> getAllAuthorizations() {
		return allAuthorizations;
	}

	/**
	 * Deletes through the data source, then reloads allAuthorizations so that later filtering uses
	 * the new state.
	 */
	@Override
	public int deleteAuthorizationsWhereAuthId(String authId) {
		int deleted = mApplicationDataSource
				.deletePurchaseAuthorizations(authId);
		makeAuthorizationsCache();
		return deleted;
	}

	/**
	 * Saves the receipts, then reloads the authorization cache for the same reason as
	 * deleteAuthorizationsWhereAuthId.
	 */
	@Override
	public void savePurchaseAuthorizations(Map<String, ReceiptResponse> map) {
		mApplicationDataSource.savePurchaseAuthorizations(map);
		makeAuthorizationsCache();
	}

	@Override
	public List<String> getAllAuthorizationsIds() {
		return mApplicationDataSource.getAllAuthorizationsIds();
	}

	/**
	 * Queried from the data source each time; filterIssuesByLanguage calls it on every filtering.
	 */
	@Override
	public List<String> getIssueLanguages() {
		return mCatalogDataSource.getIssueLanguages(appId);
	}

	/**
	 * appId is ignored; the live kiosk map is returned, and its entries change on every kiosk
	 * rebuild.
	 */
	@Override
	public Map<String, ICatalogItem> getKioskIssues(String appId) {
		return lastIssueForeachMagazineKiosk;
	}

	@Override
	public List<ICatalogItem> getCarousel() {
		XRLog.d("getCarousel "+carousel);
		return carousel;
	}

	/**
	 * For this app, only the cache is consulted, so an unknown code returns null.
	 */
	@Override
	public ICatalogItem getIssueWithIssueCode(String appId, String issueCode) {
		ICatalogItem item = null;
		if (appId.equals(this.appId)) {
			item = mIssueByIssueCodeMapping.get(issueCode);
		} else {
			item = mCatalogDataSource.getIssueWithIssueCode(appId, issueCode);
		}
		return item;
	}

	@Override
	public List<ICatalogItem> getIssuesWhereReleaseId(String appId, long id) {
		return mCatalogDataSource.getIssuesWhereReleaseId(appId, id);
	}

	@Override
	public List<ICatalogItem> getIssuesWhereProperty(String appId, String key,
			String value) {
		return mCatalogDataSource.getIssuesWhereProperty(appId, key, value);
	}

	@Override
	public IIssueReaderProperties getIssueReaderProperties(String appId,
			Long issueId) {
		return mCatalogDataSource.getIssueReaderProperties(appId, issueId);
	}

	/**
	 * These getters return the live objects; makeKioskCache replaces them with new ones, so a
	 * caller must fetch them again after a rebuild.
	 */
	@Override
	public List<ICategoryItem> getKioskCategoryTree() {
		return kioskCategoryTree;
	}

	@Override
	public List<VPPanel> getKioskPanels() {
		return kioskPanels;
	}

	@Override
	public Map<String, List<ICatalogItem>> getKioskCategorizedItems() {
		return kioskCatalog;
	}

	/**
	 * Keyed by group sku; this is the same map that makePurchaseCase reads.
	 */
	@Override
	public Map<String, List<IssueRelease>> getIssueReleases() {
		return mReleases;
	}

	/**
	 * Purchasable product skus of all loaded releases, without duplicates.
	 */
	@Override
	public List<String> getIssueReleasesSkus() {
		return mReleasesSkus;
	}

	/**
	 * Computed once per sku and then cached; getIssueState reads it for every unpurchased issue.
	 */
	@Override
	public Pair<PurchaseCase, List<IssueRelease>> getPurchaseCase(
			IPurchasableItem i) {
		if (mPurchaseCaseCache.get(i.getSku()) == null) {
			mPurchaseCaseCache.put(i.getSku(), makePurchaseCase(i));
		}
		return mPurchaseCaseCache.get(i.getSku());
	}

	/**
	 * Releases are looked up by the item's own sku among group skus, and the item must be an
	 * ICatalogItem or the cast fails. One release listing the item id in its purchase ids gives
	 * STANDARD, and several give MULTIPLE_PURCHASE. Otherwise, releases listing it in their
	 * not-purchase ids give NEED_PURCHASE, and none gives NO_RELEASE with a null list. Example: r1
	 * with purchase ids [7] and r2 with [7, 9], for item 7, give MULTIPLE_PURCHASE [r1, r2].
	 */
	private Pair<PurchaseCase, List<IssueRelease>> makePurchaseCase(
			IPurchasableItem i) {
		List<IssueRelease> tmp = mReleases.get(i.getSku());
		ICatalogItem item = (ICatalogItem) i;
		List<IssueRelease> outputPurchased = new ArrayList<IssueRelease>();
		List<IssueRelease> outputNotPurchased = new ArrayList<IssueRelease>();
		if (tmp == null || tmp.size() == 0) {
			return new Pair<PurchaseCase, List<IssueRelease>>(
					PurchaseCase.NO_RELEASE, null);
		} else {
			for (IssueRelease r : tmp) {
				for (Long j : r.getPurchaseIssueId()) {
					if (j.compareTo(item.getId()) == 0) {
						outputPurchased.add(r);
					}
				}
				for (Long z : r.getNotPurchaseIssueId()) {
					if (z.compareTo(item.getId()) == 0) {
						outputNotPurchased.add(r);
					}
				}
			}
			if (outputPurchased.size() == 1) {
				return new Pair<PurchaseCase, List<IssueRelease>>(
						PurchaseCase.STANDARD, outputPurchased);
			} else if (outputPurchased.size() > 1) {
				return new Pair<PurchaseCase, List<IssueRelease>>(
						PurchaseCase.MULTIPLE_PURCHASE, outputPurchased);
			} else if (outputNotPurchased.size() > 0) {
				return new Pair<PurchaseCase, List<IssueRelease>>(
						PurchaseCase.NEED_PURCHASE, outputNotPurchased);
			} else {
				return new Pair<PurchaseCase, List<IssueRelease>>(
						PurchaseCase.NO_RELEASE, null);
			}
		}
	}

	/**
	 * The data source lists are grouped into tabs by magazine name, so each issue's magazine must
	 * be in magazinesMapping.
	 */
	@Override
	public Map<String, List<ICatalogItem>> getBindedIssues() {
		return mapIssuesForTabs(mApplicationDataSource.getBindedIssues());
	}

	@Override
	public Map<String, List<ICatalogItem>> getBookmarkedIssues() {
		return mapIssuesForTabs(mApplicationDataSource.getBookmarkedIssues());
	}

	@Override
	public Map<String, List<ICatalogItem>> getHighlightedIssues() {
		return mapIssuesForTabs(mApplicationDataSource.getHighlightedIssues());
	}

	@Override
	public List<IHighlightedItem> getHighlightedItems(Long issueId) {
		return mApplicationDataSource.getHighlightedItems(issueId);
	}

	@Override
	public List<IPage> getBindedPages(Long issueId) {
		return mApplicationDataSource.getBindedPages(issueId);
	}

	@Override
	public List<IArticle> getBindedArticles(Long issueId) {
		return mApplicationDataSource.getBindedArticles(issueId);
	}

	/**
	 * Page bookmarks come before article bookmarks; order within each group follows the key
	 * iteration of its map.
	 */
	@Override
	public List<IBookmark> getBookmarks(Long issueId) {
		Map<Long, IBookmark> bookmarksPages = mApplicationDataSource
				.getBookmarks(issueId, BookmarkType.PAGE.getValue());
		Map<Long, IBookmark> bookmarksArticles = mApplicationDataSource
				.getBookmarks(issueId, BookmarkType.ARTICLE.getValue());
		List<IBookmark> output = new ArrayList<IBookmark>();
		for (Long id : bookmarksPages.keySet()) {
			output.add(bookmarksPages.get(id));
		}
		for (Long id : bookmarksArticles.keySet()) {
			output.add(bookmarksArticles.get(id));
		}
		return output;
	}

	@Override
	public Map<String, List<ICatalogItem>> getAnnotatedIssues() {
		return mapIssuesForTabs(mApplicationDataSource.getIssuesWithNotes());
	}

	@Override
	public List<INote> getIssueNotes(Long issueId) {
		return mApplicationDataSource.getObjectsWithNotes(issueId);
	}

	/**
	 * Null when the magazine has no supplement entry.
	 */
	@Override
	public List<String> getMagazineSupplementsForMagazineId(String id) {
		return magazineSupplements.get(id);
	}

	/**
	 * Ordering hook for subclasses; by default returns the list unchanged.
	 * 
	 * @return the given List of ICatalogItem
	 */
	protected List<ICatalogItem> applyOrderCriteria(List<ICatalogItem> input) {
		// Applied in makeIssueCache only to VP_ISSUE panels that list magazine ids and to VP_DEMO
		// panels.
		return input;
	}

}
