/*
 * Holds the app's configuration as a process-wide singleton and answers lookups against it. The
 * constructor reads store and environment from manifest meta-data, then builds one nested map from
 * a bundled JSON asset plus two optional assets. Typed getters walk that map by dotted keys,
 * preferring environment- and store-specific entries. fetchConfiguration installs the bundled
 * panel descriptor, then asks the web service for a newer archive and swaps it in only if its
 * panel file parses. init must run before getInstance returns anything but null.
 */
package com.selsaria.viewerplus.core.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanelConfiguration;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.utils.VPDeviceUtils;
import com.selsaria.viewerplus.core.utils.VPFileUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VPConfiguration {

	/**
	 * Bundled JSON asset whose top-level object becomes mMainMap.
	 */
	private static final String CONFIGURATION_FILENAME = "viewerplus_configuration.json";
	/**
	 * Optional bundled asset; its parsed object is stored in mMainMap under the key tray.
	 */
	private static final String TRAY_CONFIGURATION_FILENAME = "tray_sections.json";

	/**
	 * Optional bundled asset; its parsed object is stored in mMainMap under the key catalog.
	 */
	private static final String CATALOG_CONFIGURATION_FILENAME = "catalog_sections.json";

	/**
	 * During one fetchConfiguration call a listener can be notified twice: once after the bundled
	 * panels are installed, and again when the download finishes.
	 */
	public static interface OnFetchConfigurationListener
	{
		public void onFetchComplete();

		public void onFetchFail();
	}

	/**
	 * The suffix picks a store-specific sub-map in fetchObject; the web-service string and display
	 * name are plain values exposed to callers.
	 */
	public static enum Store
	{
		PLAYSTORE("_PLAYSTORE", "play", "Google Play"),
		AMAZON("_AMAZON", "amazon", "Amazon"),
		SAMSUNG("_SAMSUNG", "samsung", "Samsung"),
		KOBO("_KOBO", "play", "Google Play"),// play store for kobo
		NONE("", "unknown", ""),
		ALL("", "all", "");

		private final String mSuffix;
		private final String mWSStoreString;
		private final String mName;

		Store(String suffix, String wsString, String name)
		{
			mSuffix = suffix;
			mWSStoreString = wsString;
			mName = name;
		}

		public String getSuffix()
		{
			return mSuffix;
		}

		public String getWSStoreString()
		{
			return mWSStoreString;
		}

		public String getName()
		{
			return mName;
		}

		/**
		 * Returns the first constant in declaration order whose suffix equals the argument, or
		 * null. NONE and ALL share a suffix, so a lookup by it yields NONE.
		 */
		public static Store getEnumFromSuffix(String suffix)
		{
			if (suffix != null)
			{
				for (Store store : Store.values())
				{
					if (suffix.equals(store.getSuffix()))
						return store;
				}
			}
			return null;
		}
	}

	/**
	 * The suffix is appended to each key segment in fetchObject, so an entry such as url_DEV
	 * overrides url when running in DEV.
	 */
	public static enum Environment
	{
		PRO("_PRO"),
		DEV("_DEV"),
		TEST("_TEST"),
		DEFAULT("");

		private final String suffix;

		Environment(String s)
		{
			suffix = s;
		}

		public String getSuffix()
		{
			return suffix;
		}

		/**
		 * Returns null for a null or unmatched suffix.
		 */
		public static Environment getEnumFromSuffix(String suffix)
		{
			if (suffix != null)
			{
				for (Environment env : Environment.values())
				{
					if (suffix.equals(env.getSuffix()))
						return env;
				}
			}
			return null;
		}
	}

	private final static String GLOBAL_KEY = "global";

	private final static String PREVIEW_KEY = "preview";
	private final static String SUMMARY_KEY = "summary";
	private final static String LOGIN_KEY = "login";
	private final static String NEWSSTAND_KEY = "newsstand";
	private final static String KIOSK_KEY = "kiosk";
	private final static String PURCHASES_KEY = "purchases";
	private final static String CONTENTS_KEY = "contents";
	private final static String SLIDER_KEY = "slider";
	private final static String MOSAIC_KEY = "mosaic";
	private final static String INDEX_KEY = "index";
	private final static String BINDER_KEY = "binder";
	private final static String EXTRAS_KEY = "extras";
	private final static String SEARCH_KEY = "search";
	private final static String SEARCH_KIOSK_KEY = "searchKiosk";
	private final static String NOTES_KEY = "notes";
	private final static String MARKER_KEY = "marker";
	private final static String PEN_KEY = "pen";
	private final static String RICHTEXT_KEY = "richText";
	private final static String SHARING_KEY = "sharing";
	private final static String HELP_KEY = "help";
	private final static String BOOKMARK_KEY = "bookmark";

	/**
	 * Manifest meta-data names read in fetchSettingsFromManifest. Their values must be enum
	 * constant names such as DEV or AMAZON, not suffixes.
	 */
	private final static String ENVIROMENT_KEY = "enviroment";
	private final static String STORE_KEY = "store";
	private final static String GOOGLE_CLOUD_MESSAGING_KEY = "googleCloudMessaging";

	private final static String FEEDBACK_UPDATE_KEY = "feedbackUpdateIssue";

	/**
	 * Set once by init and never cleared.
	 */
	private static VPConfiguration mInstance;
	private Context mContext;
	/**
	 * Both are filled by fetchSettingsFromManifest before any lookup, because fetchObject reads
	 * their suffixes on every call.
	 */
	private Environment mEnvironment;
	private Store mStore;
	/**
	 * Tree parsed by Gson, made of maps, lists and leaf values. The tray and catalog entries are
	 * added on top of the main asset's keys.
	 */
	private Map<String, Object> mMainMap;
	/**
	 * Null until a panel file parses. After a failed asset install it becomes an empty
	 * VPPanelConfiguration.
	 */
	private VPPanelConfiguration mPanelConfiguration;

	SharedPreferences prefs;

	/**
	 * Runs once, from init. The tray and catalog assets may be missing or unparsable; that is only
	 * logged and leaves mMainMap without those keys.
	 */
	private VPConfiguration(Context context)
	{
		mContext = context;

		// Must come first, so that environment and store are set before anything can read from
		// mMainMap.
		fetchSettingsFromManifest();

		InputStream ims = null;
		try
		{
			ims = mContext.getAssets().open(CONFIGURATION_FILENAME);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		InputStreamReader reader = new InputStreamReader(ims);

		mMainMap = new Gson().fromJson(reader, HashMap.class);

		try
		{
			InputStream trays = mContext.getAssets().open(TRAY_CONFIGURATION_FILENAME);
			InputStreamReader trayConfReader = new InputStreamReader(trays);
			HashMap<String, Object> trayMap = new Gson().fromJson(trayConfReader, HashMap.class);
			if (trayMap != null)
			{
				// Replaces any tray entry the main asset already had. The catalog step below does
				// the same for catalog.
				mMainMap.put("tray", trayMap);
			}
			else
			{
				XRLog.e("tray configuration parsing failed.");
			}
		}
		catch (IOException e)
		{
			XRLog.e("Tray configuration not exists");
		}

		try
		{
			InputStream catalogsAIS = mContext.getAssets().open(CATALOG_CONFIGURATION_FILENAME);
			InputStreamReader catalogsIR = new InputStreamReader(catalogsAIS);
			HashMap<String, Object> catalogsIRMap = new Gson().fromJson(catalogsIR, HashMap.class);
			if (catalogsIRMap != null)
			{
				mMainMap.put("catalog", catalogsIRMap);
			}
			else
			{
				XRLog.e("catalog configuration parsing failed.");
			}
		}
		catch (IOException e)
		{
			XRLog.e("Catalog configuration does not exist");
		}
	}

	/**
	 * Returns null until init has been called.
	 */
	public static VPConfiguration getInstance()
	{
		return mInstance;
	}

	/**
	 * Synchronized, so concurrent first calls build a single instance. Later calls ignore their
	 * context and return the existing object.
	 */
	public synchronized static VPConfiguration init(Context context)
	{
		XRLog.d("init");
		if (mInstance == null)
		{
			XRLog.d("Initializing...");
			mInstance = new VPConfiguration(context);
		}
		return mInstance;
	}

	/**
	 * Falls back to DEFAULT and NONE only when the package lookup fails. If the package is found,
	 * both meta-data entries must exist and name real constants, or valueOf throws.
	 */
	private void fetchSettingsFromManifest()
	{
		ApplicationInfo appInfo = null;
		try
		{
			appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		if (appInfo != null)
		{
			// valueOf matches the constant name, so meta-data DEV gives Environment.DEV, whose
			// suffix is _DEV.
			mEnvironment = Environment.valueOf(appInfo.metaData.getString(ENVIROMENT_KEY));
			mStore = Store.valueOf(appInfo.metaData.getString(STORE_KEY));
		}
		else
		{
			mEnvironment = Environment.DEFAULT;
			mStore = Store.NONE;
		}
	}

	/**
	 * Order of work: read the stored version, install the bundled panels (which parses them and
	 * notifies the listener), then request an update from the web service. The callback moves a
	 * valid archive into place and reparses the panel file. The panel file path is the same one
	 * the asset copy writes and getPanelConfiguration reads.
	 */
	public void fetchConfiguration(final OnFetchConfigurationListener listener)
	{
		XRLog.v("fetchConfiguration");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("buildnumber", String.valueOf(VPUtilities.getAppVersionCode()));
		SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences("conf_v", 0);
		// Read before copyConfigurationPanelsFromAssets overwrites conf_v with the bundled file's
		// version. The request therefore carries the version stored by the previous run, or 0 on
		// first launch.
		int currentVersion = prefs.getInt("conf_v", 0);
		final File configPanelsJsonFile = new File(VPApplication.getInstance().getFileManager().getConfigurationDir()
				+ File.separator + "catalogPanels.json");
		// Runs synchronously and already calls onFetchComplete or onFetchFail before the
		// web-service request starts.
		copyConfigurationPanelsFromAssets(configPanelsJsonFile, listener);
		VPApplication.getInstance().getWebservice().updateConfiguration(params, currentVersion, new OnProgressUpdateCallback()
		{
			@Override
			public boolean isCancelledCallback()
			{
				return false;
			}

			@Override
			public void onBeforeDownloadStart(long length, int bytes, HashMap<String, String> headers)
			{
			}

			@Override
			public void onDownloadFinish(DownloadResult result, boolean downloadCompletedSuccessfully, File file)
			{
				// Both the result code and the completion flag must report success. Otherwise the
				// listener gets onFetchFail and the previously installed panel file is parsed
				// again.
				if (result.equals(DownloadResult.SUCCESS) && downloadCompletedSuccessfully)
				{
					try
					{
						IFileManager fileManager = VPApplication.getInstance().getFileManager();
						File fileConf = new File(fileManager.getCacheDir(), "conf");
						// Unpacks into a scratch folder under the cache dir. The expected layout
						// is descriptors and resources folders at the archive root.
						VPUtilities.unTarFile(file, fileConf, false);
						// Validates the downloaded panel file before anything is moved. A
						// malformed archive therefore never replaces the installed configuration.
						if (checkPanelsConfiguration(new File(fileConf + File.separator + "descriptors" + File.separator
								+ "catalogPanels.json")))
						{
							File confDesc = new File(fileManager.getCacheDir() + File.separator + "conf" + File.separator
									+ "descriptors");
							File confRes = new File(fileManager.getCacheDir() + File.separator + "conf" + File.separator
									+ "resources");
							// Descriptors land in the configuration dir, so the downloaded
							// catalogPanels.json replaces the file at configPanelsJsonFile.
							VPFileUtils.moveFromDirToDir(confDesc, fileManager.getConfigurationDir());
							VPFileUtils.moveFromDirToDir(confRes, fileManager.getResourcesDir());
							file.delete();
							fileConf.delete();
							// Reparses from the configuration dir, which now holds the downloaded
							// descriptor.
							parseConfiguration(configPanelsJsonFile);
							SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences("conf_v", 0);
							SharedPreferences.Editor editor = prefs.edit();
							// Stores getDefaultConfigurationVersion here, whereas the asset
							// install stores getVersion. This value is what the next call sends as
							// currentVersion.
							editor.putInt("conf_v", mPanelConfiguration
									.getDefaultConfigurationVersion());
							editor.commit();
							listener.onFetchComplete();
						}
						else
						{
							// Invalid download: nothing is moved, and the panel configuration is
							// re-read from the file installed from assets.
							listener.onFetchFail();
							parseConfiguration(configPanelsJsonFile);
						}
					}
					catch (IOException e)
					{
						// An IOException from unpacking or moving is only printed. Neither
						// listener method is called in that case.
						e.printStackTrace();
					}
				}
				else
				{
					listener.onFetchFail();
					parseConfiguration(configPanelsJsonFile);
				}
			}

			@Override
			public void onProgressUpdate(int downloadedBytes, long totalBytes)
			{
			}
		}).run();
	}

	/**
	 * Installs the bundled catalogPanels.json and the density-matched resource folder. It then
	 * parses the panel file and records its version in the conf_v preferences. Reports to the
	 * listener whether both the copy and the parse worked.
	 */
	private void copyConfigurationPanelsFromAssets(File configPanelsJsonFile, OnFetchConfigurationListener listener)
	{
		XRLog.d("copyConfigurationPanelsFromAssets");
		IFileManager fileManager = VPApplication.getInstance().getFileManager();
		File catalogPanelFile = VPUtilities.copyAssetFileToDir(mContext.getAssets(), "configuration/descriptors/catalogPanels.json",
				fileManager.getConfigurationDir(), true, false);
		// 0 when the panels file was copied, 1 otherwise
		int result = catalogPanelFile != null ? 0 : 1;
		// Picks the density name used to build the asset folder, e.g.
		// configuration/resources-xxhdpi. The trailing argument is passed as xxhdpi.
		String density = VPDeviceUtils.getDeviceDensity(mContext, null, null, null, null, "xxhdpi");
		VPUtilities.copyAssetDirToDir(mContext.getAssets(), "configuration/resources-" + density, fileManager.getResourcesDir());
		parseConfiguration(configPanelsJsonFile);
		SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences("conf_v", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Needs mPanelConfiguration to be set. If the parse above failed and nothing was parsed
		// earlier, no version is saved and the fetch is reported as failed.
		if (mPanelConfiguration != null)
		{
			editor.putInt("conf_v", mPanelConfiguration.getVersion());
		}
		else
		{
			result = 1;
		}
		editor.commit();
		if (result != 0)
		{
			// Also reached when the copy returned null but the parse succeeded; then the version
			// was saved, yet the parsed configuration is replaced by an empty one. Because the
			// field is then non-null, getPanelConfiguration will not try the file again.
			mPanelConfiguration = new VPPanelConfiguration();
			listener.onFetchFail();
		}
		else
		{
			listener.onFetchComplete();
		}
	}

	/**
	 * Replaces mPanelConfiguration only when Jackson maps the whole file. On any failure the
	 * previous value, possibly null, is kept and the file is logged.
	 */
	private void parseConfiguration(File configPanelsJsonFile)
	{
		ObjectMapper mapper = new ObjectMapper();
		try
		{
			VPPanelConfiguration mConfiguration = mapper.readValue(new FileInputStream(configPanelsJsonFile),
					new TypeReference<VPPanelConfiguration>()
					{
					});
			mPanelConfiguration = mConfiguration;
		}
		catch (JsonParseException e)
		{
			XRLog.e("JsonParseException for ", configPanelsJsonFile);
		}
		catch (JsonMappingException e)
		{
			XRLog.e("JsonMappingException for ", configPanelsJsonFile);
		}
		catch (IOException e)
		{
			XRLog.e("IOException for ", configPanelsJsonFile);
		}
	}

	/**
	 * Same Jackson mapping as parseConfiguration, but the result is discarded and no field
	 * changes. Returns true only if the file could be read and mapped.
	 */
	private boolean checkPanelsConfiguration(File configPanelsJsonFile)
	{
		ObjectMapper mapper = new ObjectMapper();
		try
		{
			VPPanelConfiguration mConfiguration = mapper.readValue(new FileInputStream(configPanelsJsonFile),
					new TypeReference<VPPanelConfiguration>()
					{
					});
		}
		catch (JsonParseException e)
		{
			XRLog.e("JsonParseException for ", configPanelsJsonFile);
			return false;
		}
		catch (JsonMappingException e)
		{
			XRLog.e("JsonMappingException for ", configPanelsJsonFile);
			return false;
		}
		catch (IOException e)
		{
			XRLog.e("IOException for ", configPanelsJsonFile);
			return false;
		}

		return true;
	}

	public Environment getEnvironment()
	{
		return mEnvironment;
	}

	public Store getStore()
	{
		return mStore;
	}

	/**
	 * Each typed getter returns the default unless the key resolves to an element whose matching
	 * type flag is set. A key holding a string that is not an int, for example, yields the default
	 * from getIntForKey.
	 */
	public boolean getBooleanForKey(String key, boolean defaultValue)
	{
		return getBooleanForKey(mMainMap, key, defaultValue);
	}

	public int getIntForKey(String key, int defaultValue)
	{
		return getIntForKey(mMainMap, key, defaultValue);
	}

	public String getStringForKey(String key, String defaultValue)
	{
		return getStringForKey(mMainMap, key, defaultValue);
	}

	public float getFloatForKey(String key, float defaultValue)
	{
		return getFloatForKey(mMainMap, key, defaultValue);
	}

	public Class<?> getClassForKey(String key, Class<?> defaultValue)
	{
		return getClassForKey(mMainMap, key, defaultValue);
	}

	/**
	 * Map overloads resolve the key relative to any sub-map, such as one entry of
	 * getElementsForKey, using the same environment and store rules.
	 */
	public boolean getBooleanForKey(Map<String, Object> map, String key, boolean defaultValue)
	{
		VPConfigurationElement element = getValueForKey(map, key);
		if (element != null && element.isBool)
			return element.boolValue();
		return defaultValue;
	}

	public int getIntForKey(Map<String, Object> map, String key, int defaultValue)
	{
		VPConfigurationElement element = getValueForKey(map, key);
		if (element != null && element.isInt)
			return element.intValue();
		return defaultValue;
	}

	public String getStringForKey(Map<String, Object> map, String key, String defaultValue)
	{
		VPConfigurationElement element = getValueForKey(map, key);
		if (element != null && element.isString)
			return element.stringValue();
		return defaultValue;
	}

	public float getFloatForKey(Map<String, Object> map, String key, float defaultValue)
	{
		VPConfigurationElement element = getValueForKey(map, key);
		if (element != null && element.isFloat)
			return element.floatValue();
		return defaultValue;
	}

	public Class<?> getClassForKey(Map<String, Object> map, String key, Class<?> defaultValue)
	{
		VPConfigurationElement element = getValueForKey(map, key);
		if (element != null && element.isClass)
			return element.classValue();
		return defaultValue;
	}

	public VPConfigurationElement getValueForKey(String key)
	{
		return getValueForKey(mMainMap, key);
	}

	/**
	 * Walks a dotted path. Map segments go through fetchObject, and list segments must be decimal
	 * indexes. Example: tray.sections.0.title goes tray map, sections list, item 0, then title in
	 * that item. Returns null if any step misses or the last step is not a map.
	 */
	@SuppressWarnings("unchecked")
	public VPConfigurationElement getValueForKey(Map<String, Object> element, String key)
	{
		Object currentMap = element;
		// Splits on literal dots, so keys containing a dot cannot be addressed.
		String[] classes = key.split("\\.");
		int nbClasses = classes.length;

		VPConfigurationElement result = null;

		for (int i = 0; i < nbClasses; i++)
		{
			if (i == nbClasses - 1)
			{
				if (currentMap instanceof Map<?, ?>)
				{
					Object resultElement = fetchObject((Map<String, Object>) currentMap, classes[i]);
					// Only String leaves are wrapped. A boolean, number, list or map at the end of
					// the path yields null, and a failing element constructor also yields null.
					if (resultElement instanceof String)
					{
						try
						{
							result = new VPConfigurationElement((String) resultElement);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			else if (currentMap instanceof Map<?, ?>)
			{
				currentMap = fetchObject((Map<String, Object>) currentMap, classes[i]);
			}
			else if (currentMap instanceof ArrayList<?>)
			{
				try
				{
					int integer = Integer.parseInt(classes[i]);
					ArrayList<Object> arrayList = (ArrayList<Object>) currentMap;
					currentMap = arrayList.get(integer);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	public ArrayList<Map<String, Object>> getElementsForKey(String key)
	{
		return getElementsForKey(mMainMap, key);
	}

	/**
	 * Same path walk as getValueForKey, but the final value must be a list. The list object stored
	 * in the tree is returned itself; its items are cast to maps without being checked.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Map<String, Object>> getElementsForKey(Map<String, Object> elements, String key)
	{
		Object currentMap = elements;
		String[] classes = key.split("\\.");
		int nbClasses = classes.length;

		ArrayList<Map<String, Object>> result = null;

		for (int i = 0; i < nbClasses; i++)
		{
			if (i == nbClasses - 1)
			{
				if (currentMap instanceof Map<?, ?>)
				{
					Object resultElement = fetchObject((Map<String, Object>) currentMap, classes[i]);
					if (resultElement instanceof ArrayList<?>)
					{
						result = (ArrayList<Map<String, Object>>) resultElement;
					}
				}
			}
			else if (currentMap instanceof Map<?, ?>)
			{
				currentMap = fetchObject((Map<String, Object>) currentMap, classes[i]);
			}
			else if (currentMap instanceof ArrayList<?>)
			{
				try
				{
					int integer = Integer.parseInt(classes[i]);
					ArrayList<Object> arrayList = (ArrayList<Object>) currentMap;
					currentMap = arrayList.get(integer);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Path walk like getElementsForKey, but always from mMainMap and with no check on the item
	 * type. The stored list object is returned.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Object> getArrayForKey(String key)
	{
		String[] classes = key.split("\\.");
		int nbClasses = classes.length;
		Object currentMap = mMainMap;
		ArrayList<Object> result = null;

		for (int i = 0; i < nbClasses; i++)
		{
			if (i == nbClasses - 1)
			{
				if (currentMap instanceof Map<?, ?>)
				{
					Object resultElement = fetchObject((Map<String, Object>) currentMap, classes[i]);
					if (resultElement instanceof ArrayList<?>)
					{
						result = (ArrayList<Object>) resultElement;
					}
				}
			}
			else if (currentMap instanceof Map<?, ?>)
			{
				currentMap = fetchObject((Map<String, Object>) currentMap, classes[i]);
			}
			else if (currentMap instanceof ArrayList<?>)
			{
				try
				{
					int integer = Integer.parseInt(classes[i]);
					ArrayList<Object> arrayList = (ArrayList<Object>) currentMap;
					currentMap = arrayList.get(integer);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	public HashMap<String, Object> getMapForKey(String key)
	{
		return getMapForKey(mMainMap, key);
	}

	/**
	 * Path walk like getValueForKey, but the final value must be a map. Returns null when the path
	 * misses or ends on a non-map.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getMapForKey(Map<String, Object> elements, String key)
	{
		Object currentMap = elements;
		String[] classes = key.split("\\.");
		int nbClasses = classes.length;

		HashMap<String, Object> result = null;

		for (int i = 0; i < nbClasses; i++)
		{
			if (i == nbClasses - 1)
			{
				if (currentMap instanceof Map<?, ?>)
				{
					Object resultElement = fetchObject((Map<String, Object>) currentMap, classes[i]);
					// A HashMap is returned as the same object held in the tree, so changes to it
					// show up in later lookups.
					if (resultElement instanceof HashMap<?, ?>)
					{
						result = (HashMap<String, Object>) resultElement;
					}
					else if (resultElement instanceof Map<?, ?>)
					{
						// Any other Map implementation is copied into a new HashMap. Changes to
						// that copy do not reach the tree.
						result = new HashMap<String, Object>((Map<String, Object>) resultElement);
					}
				}
			}
			else if (currentMap instanceof Map<?, ?>)
			{
				currentMap = fetchObject((Map<String, Object>) currentMap, classes[i]);
			}
			else if (currentMap instanceof ArrayList<?>)
			{
				try
				{
					int integer = Integer.parseInt(classes[i]);
					ArrayList<Object> arrayList = (ArrayList<Object>) currentMap;
					currentMap = arrayList.get(integer);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Resolves one segment in three tries. First the key plus the environment suffix, then the
	 * bare key, then the key inside the sub-map named by the store suffix. Example under DEV and
	 * AMAZON with key url: url_DEV, then url, then the url entry of the _AMAZON map. An entry
	 * under the store suffix is cast to a map.
	 */
	@SuppressWarnings("unchecked")
	private Object fetchObject(Map<String, Object> element, String key)
	{
		Object result = element.get(key + getEnvironment().getSuffix());
		if (result == null)
		{
			result = element.get(key);
		}
		if (result == null)
		{
			result = element.get(getStore().getSuffix());
			if (result != null)
			{
				result = ((Map<String, Object>) result).get(key);
			}
		}

		return result;
	}

	// -------------------------------------------------------------
	// GLOBAL
	// -------------------------------------------------------------

	public String getAppId()
	{
		// The key must exist as a string, since there is no default and the element is used
		// directly. getMainMagazineId, the contents and cloud-messaging URL getters, and
		// getUserManagementBaseUrl share this requirement.
		return getValueForKey(GLOBAL_KEY + ".appId").stringValue();
	}

	public String getMainMagazineId()
	{
		return getValueForKey(GLOBAL_KEY + ".mainMagazineId").stringValue();
	}

	public String getDomain()
	{
		// Read from the contents section, with an empty string when absent.
		return getStringForKey(CONTENTS_KEY + ".domain", "");
	}

	// -------------------------------------------------------------
	// CONTENTS
	// -------------------------------------------------------------

	public String getContentsWS()
	{
		String url = getValueForKey(CONTENTS_KEY + ".url").stringValue();
		return url;
	}

	public String getCatalogPlatform()
	{
		String platform = getValueForKey(CONTENTS_KEY + ".platform").stringValue();
		return platform;
	}

	public boolean areCipheredContents()
	{
		return getBooleanForKey(CONTENTS_KEY + ".enableCipheredContents", false);
	}

	public boolean isUserSpaceEnabled()
	{
		return getBooleanForKey(CONTENTS_KEY + ".enableUserSpace", false);
	}

	public boolean isExtraPageDownloadEnabled()
	{
		return getBooleanForKey(CONTENTS_KEY + ".enableExtraPageDownload", false);
	}

	public boolean isOldIssuePurgeEnabled()
	{
		return getBooleanForKey(CONTENTS_KEY + ".oldIssuePurgeEnabled", false);
	}

	public boolean isProgressiveDownloadEnabled()
	{
		// Top-level downloadManager section rather than contents.
		return getBooleanForKey("downloadManager.enableProgressiveDownload", false);
	}

	// -------------------------------------------------------------
	// PURCHASES
	// -------------------------------------------------------------

	public String getPurchasesURL()
	{
		String url = getValueForKey(PURCHASES_KEY + ".url").stringValue();
		return url;
	}

	public boolean isPurchasingEnabled()
	{
		return getBooleanForKey(PURCHASES_KEY + ".enabled", false);
	}

	public boolean isSubscriptionEnabled()
	{
		return getBooleanForKey(PURCHASES_KEY + ".enableSubscriptions", false);
	}

	public boolean isCategorizedSubscriptionsEnabled() {
		return getBooleanForKey("categorizedSubscriptions.enabled", false);
	}

	public boolean isShowAllCategoriesTabEnabled(){
		// Defaults to true, as do areExtrasEnabled and isSaveEditionEnabled. The other feature
		// flags default to false.
		return getBooleanForKey("showAllCategoriesTab.enabled", true);
	}

	public String getSamsungGroupId()
	{
		return getStringForKey(PURCHASES_KEY + ".samsungGroupId", null);
	}

	public boolean getSamsungSandboxEnabled()
	{
		return getBooleanForKey(PURCHASES_KEY + ".sandboxEnabled", false);
	}

	// -------------------------------------------------------------
	// Google Cloud Messaging
	// -------------------------------------------------------------

	public String getGoogleCloudMessagingWS()
	{
		String url = getValueForKey(GOOGLE_CLOUD_MESSAGING_KEY + ".url").stringValue();
		return url;
	}

	public String getGoogleCloudMessagingSenderId()
	{
		String senderId = getValueForKey(GOOGLE_CLOUD_MESSAGING_KEY + ".senderId").stringValue();
		return senderId;
	}

	public boolean isGoogleCloudMessagingEnabled()
	{
		// Unlike the other flags, this one has no default: the enabled entry must resolve to an
		// element.
		return getValueForKey(GOOGLE_CLOUD_MESSAGING_KEY + ".enabled").boolValue();
	}

	// -------------------------------------------------------------
	// EXTRAS
	// -------------------------------------------------------------

	public boolean areExtrasEnabled()
	{
		return getBooleanForKey(EXTRAS_KEY + ".enabled", true);
	}

	public boolean isBinderEnabled()
	{
		return getBooleanForKey(BINDER_KEY + ".enabled", false);
	}

	public boolean isMosaicEnabled()
	{
		return getBooleanForKey(MOSAIC_KEY + ".enabled", false);
	}

	public boolean isIndexEnabled()
	{
		return getBooleanForKey(INDEX_KEY + ".enabled", false);
	}

	public boolean isSliderEnabled()
	{
		return getBooleanForKey(SLIDER_KEY + ".enabled", false);
	}

	public boolean isSearchEnabled()
	{
		return getBooleanForKey(SEARCH_KEY + ".enabled", false);
	}

	public boolean isSearchKioskEnabled()
	{
		return getBooleanForKey(SEARCH_KIOSK_KEY + ".enabled", false);
	}

	public boolean isRichTextEnabled()
	{
		return getBooleanForKey(RICHTEXT_KEY + ".enabled", false);
	}

	public String getTtsPackageNameLanguagePack()
	{
		// Returns the given prefix string when the rich-text section does not override it.
		return getStringForKey(RICHTEXT_KEY + ".ttsPackageNameLanguagePack", "viewerplus.com.langpack.");
	}

	public boolean isNotesEnabled()
	{
		return getBooleanForKey(NOTES_KEY + ".enabled", false);
	}

	public boolean isMarkerEnabled()
	{
		return getBooleanForKey(MARKER_KEY + ".enabled", false);
	}

	public boolean isPenEnabled()
	{
		return getBooleanForKey(PEN_KEY + ".enabled", false);
	}

	public boolean isPreviewEnabled()
	{
		return getBooleanForKey(PREVIEW_KEY + ".enabled", false);
	}

	public boolean isSummaryEnabled()
	{
		return getBooleanForKey(SUMMARY_KEY + ".enabled", false);
	}

	public boolean isLoginEnabled()
	{
		return getBooleanForKey(LOGIN_KEY + ".enabled", false);
	}

	// -------------------------------------------------------------
	// OTHER
	// -------------------------------------------------------------

	public boolean isSharingEnabled()
	{
		return getBooleanForKey(SHARING_KEY + ".enabled", false);
	}

	public boolean isHelpEnabled()
	{
		return getBooleanForKey(HELP_KEY + ".enabled", false);
	}

	public boolean isBookmarkEnabled()
	{
		return getBooleanForKey(BOOKMARK_KEY + ".enabled", false);
	}

	public String getMarketingWebSite()
	{
		String url = getStringForKey("contacts.marketingURL", null);
		return url;
	}

	public String getSupportMail()
	{
		String mail = getStringForKey("contacts.supportMail", null);
		return mail;
	}

	public String getFaqURL()
	{
		String url = getStringForKey("faq.url", null);
		return url;
	}

	public String getPrivacyURL()
	{
		String url = getStringForKey("privacy.url", null);
		return url;
	}

	public String getPreviewMagazineId()
	{
		String magazineId = getStringForKey("preview.magazineId", null);
		return magazineId;
	}

	public String getUserManagementBaseUrl()
	{
		return getValueForKey("userManagement.baseURL").stringValue();
	}

	public boolean isContentsLocalizationEnabled()
	{
		return getBooleanForKey("contentsLocalization.enabled", false);
	}

	public String getContentsLocalizationDefault()
	{
		return getStringForKey("contentsLocalization.defaultLanguage", "default");
	}

	public boolean isAdvertisingEnabled()
	{
		return getBooleanForKey("banner.enabled", false);
	}

	public boolean isPreviewAlwaysEnabled()
	{
		return getBooleanForKey("preview.alwaysEnabled", false);
	}

	public boolean isNewsstandBlurEffectEnabled()
	{
		return getBooleanForKey("newsstand.blurEffect", false);
	}

	public boolean isKioskBlurEffectEnabled()
	{
		return getBooleanForKey("kiosk.blurEffect", false);
	}

	public boolean getMultiServerSupport()
	{
		return getBooleanForKey("contents.multiServer", false);
	}

	public boolean displayOnlyAuthorizedIssues()
	{
		return getBooleanForKey("contents.displayOnlyAuthorizedIssues", false);
	}

	public boolean supportLoggingEnabled()
	{
		return getBooleanForKey("global.supportLogging", false);
	}

	/**
	 * Parses lazily from the configuration dir while the field is null. It retries on each call
	 * and returns null if the file is still unreadable.
	 */
	public VPPanelConfiguration getPanelConfiguration()
	{
		if (mPanelConfiguration == null)
		{
			parseConfiguration(new File(VPApplication.getInstance().getFileManager().getConfigurationDir()
					+ File.separator + "catalogPanels.json"));
		}
		return mPanelConfiguration;
	}

	public boolean isFeedbackUpdateIssueEnabled()
	{
		return getBooleanForKey(FEEDBACK_UPDATE_KEY + ".enabled", false);
	}

	public boolean isStagingModeEnabled()
	{
		return getBooleanForKey("contents.stagingMode", false);
	}

	public boolean isSaveEditionEnabled()
	{
		return getBooleanForKey("contents.saveEditionEnabled", true);
	}

	public boolean isMigrationFromOldFileSystemEnabled()
	{
		return getBooleanForKey("contents.migrateFromOldFileSystem", false);
	}
}
