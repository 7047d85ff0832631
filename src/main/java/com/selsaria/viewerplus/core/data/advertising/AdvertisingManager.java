/*
 * Downloads an advertising descriptor, a JSON list of banner sets, keeps version counters in
 * shared preferences, and downloads banner images whose set or banner version went up. A prepare
 * broadcast, sent after each fetch and when a weighted time slot ends, makes prepare pick which
 * set is shown. View space change broadcasts filter that set's banners and announce the positions
 * whose file changed. The request methods and handleBannerClick read activeBannerSets,
 * mCurrentBannerSet and the view space elements, so they depend on fetch and prepare having run.
 * The constructor registers two receivers and onDestroy unregisters them.
 */
package com.selsaria.viewerplus.core.data.advertising;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.advertising.interfaces.IAdvertisingManager;
import com.selsaria.viewerplus.core.data.advertising.pojo.BannerSet;
import com.selsaria.viewerplus.core.data.advertising.pojo.ViewSpaceElement;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBannerSet;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpace;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpaceElement;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingPrepareReceiver;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingReceiver;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingViewSpaceChangedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPActivityUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.extras.video.VPVideoPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AdvertisingManager implements IAdvertisingManager {

	
	/**
	 * Name of the private preference file that holds the descriptor version and the per-set and
	 * per-banner version counters.
	 */
	private static final String ADVERTISING_MANAGER_SHARED_PREFERENCES = "ads";
	/**
	 * The descriptor version is stored as a string and read back with Long.valueOf.
	 */
	private static final String PREFERENCE_DESCRIPTOR_VERSION_IN_MILLIS = "descriptor_version_in_millis";

	protected Context mContext;

	private DeviceType mDeviceType;
	private SharedPreferences mSharedPreferences;
	// triggers a new prepare when the time slot of the current banner set expires
	private static Handler prepareHandler = new Handler() {
		
		// Any message, whatever its content, just sends the prepare broadcast; getActiveBannerSet
		// posts an empty message delayed to the end of the current slot. The handler is static, so
		// it uses the application's static context.
		@Override
		public void dispatchMessage(Message msg) {
			AdvertisingPrepareReceiver.sendBroadcast(VPApplication.staticContext);
		}
	};

	/**
	 * Set from the parsed descriptor in fetch; it stays null if the file is missing or cannot be
	 * parsed, and prepare then changes nothing.
	 */
	private List<IBannerSet> bannerSetList = null;
	/**
	 * Sets considered by the last prepare, in descriptor order; mCurrentBannerSet is an index into
	 * this list.
	 */
	private List<IBannerSet> activeBannerSets = new ArrayList<IBannerSet>();
	/**
	 * Sum of the weights of the sets scheduled now; each unit of weight is one second of a
	 * repeating cycle in getActiveBannerSet.
	 */
	int weightSum = 0;

	/**
	 * Index of the set on display in activeBannerSets, or -1 when no set was selected.
	 */
	private int mCurrentBannerSet = -1;
	/**
	 * Assigned in fetch, so the methods that touch banner files expect fetch to have run first.
	 */
	IFileManager fileManager;

	/**
	 * Each prepare broadcast, whether from fetch or from the slot timer, recomputes the selected
	 * set.
	 */
	AdvertisingPrepareReceiver mAdvertisingPrepareReceiver = new AdvertisingPrepareReceiver() {

		@Override
		public void onAdvertisingPrepared() {
			prepare();
		}
	};

	/**
	 * One element for each ';'-separated tag of the last view space change; while it is empty,
	 * bannerMatch accepts every banner.
	 */
	List<IViewSpaceElement> mCurrentViewSpaceElements = new ArrayList<IViewSpaceElement>();

	// stores the banner position and file name exposed outside. Updated when
	// the viewspace changed.
	Map<BannerPosition, String> mCurrentAdvFiles = new HashMap<BannerPosition, String>();

	AdvertisingViewSpaceChangedReceiver mViewSpaceChangedReceiver = new AdvertisingViewSpaceChangedReceiver() {

		@Override
		public void onAdvertisingViewSpaceChanged(String key, String value,
				String tag) {
			XRLog.d("Received viewSpace changed: " + key + " - " + value + " page:" + tag);

			// build the list of ViewSpaceElement from the single ViewSpace
			// start calculate the advertising that that has to change.
			mCurrentViewSpaceElements.clear();
			// A null tag gives one element with a null tag; a tag of "a;b" gives two elements that
			// share the key and value.
			if (tag == null) {
				mCurrentViewSpaceElements.add(new ViewSpaceElement(key, value,
						tag));
			} else {
				String[] tagArray = tag.split(";");

				for (int i = 0; i < tagArray.length; i++) {
					mCurrentViewSpaceElements.add(new ViewSpaceElement(key,
							value, tagArray[i]));
				}
			}

			// start create newAdvs to be compared to mCurrentAdvs
			Map<BannerPosition, String> newAdvs = new HashMap<BannerPosition, String>();

			// With no active set, mCurrentAdvFiles is left as it is and no notification is sent.
			if (activeBannerSets != null && activeBannerSets.size() > 0) {

				// mCurrentBannerSet is used only when prepare selected a set. When prepare found no
				// weighted slot it stays -1 and nothing is done here.
				if (mCurrentBannerSet == -1) {
					return;
				}
				IBannerSet bannerSet = activeBannerSets
						.get(mCurrentBannerSet);

				for (IBanner banner : bannerSet.getBanners()) {
					if (bannerMatch(bannerSet, banner)) {

						// Only the first matching banner for each position is kept, the same rule
						// populateCurrentAdvFiles uses, so the two maps are built alike.
						if (!newAdvs.containsKey(banner.getPosition())) {
							newAdvs.put(banner.getPosition(),
									banner.getFileName());
						}
					}
				}

				XRLog.d("Advs:" + mCurrentAdvFiles);
				XRLog.d("newAdvs: " + newAdvs);

				// Example: old {P=a, Q=b} and new {P=a, Q=c, R=d} give Q and R from the first
				// loop; old {P=a} and new {} give P from the second loop.
				List<BannerPosition> changedBanners = new ArrayList<BannerPosition>();

				// A position is reported as changed if it is new, or if its file name differs. A
				// stored null file name is compared without calling equals on it.
				for (BannerPosition fileName : newAdvs.keySet()) {
					if (mCurrentAdvFiles.containsKey(fileName)) {
						if(mCurrentAdvFiles.get(fileName) == null ? newAdvs.get(fileName) != null : !mCurrentAdvFiles.get(fileName).equals(newAdvs.get(fileName))) {
							changedBanners.add(fileName);
						}
					} else {
						changedBanners.add(fileName);
					}
					
				}
				
				// Positions that had a file before but have no matching banner now are reported as
				// changed too.
				for (BannerPosition fileName : mCurrentAdvFiles.keySet()) {
					if (!newAdvs.containsKey(fileName)) {
						changedBanners.add(fileName);
					}
				}

				// send broadcast to changed banners
				for (BannerPosition position : changedBanners) {
					
					XRLog.i("send single banner changed notification :" + position);
					AdvertisingReceiver.sendBroadcastSingleBannerChangedNotification(position);
				}

				XRLog.d("changedBanners:" + changedBanners);

				// The map is replaced rather than merged, so the next comparison starts from this
				// view space's result.
				mCurrentAdvFiles = newAdvs;
			}

		}
	};

	/**
	 * During fetch at most two banners download at once; each task fetches three orientations one
	 * after another.
	 */
	private static final int DOWNLOAD_BANNER_THREAD_POOL_SIZE = 2;

	/**
	 * Registers both receivers, so onDestroy must be called to unregister them; nothing is
	 * downloaded until fetch is called.
	 */
	public AdvertisingManager(Context context) {
		mContext = context;

		mDeviceType = VPUtilities.getDeviceType();
		mSharedPreferences = VPApplication.getInstance().getSharedPreferences(
				ADVERTISING_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		mAdvertisingPrepareReceiver.registerReceiver(mContext);
		mViewSpaceChangedReceiver.registerReceiver(mContext);
	}

	/**
	 * if there's an active set populate mCurrentAdvFiles from where other
	 * methods look for banners. It is called by prepare when the current set changes.
	 */
	private void populateCurrentAdvFiles() {
		
		// Cleared first, so a selection of -1 leaves an empty map.
		mCurrentAdvFiles.clear();
		
		if (activeBannerSets != null && mCurrentBannerSet != -1) {
			
			IBannerSet bannerSet = activeBannerSets.get(mCurrentBannerSet);

			for (IBanner banner : bannerSet.getBanners()) {
				
				if (bannerMatch(bannerSet, banner)) {
					if (!mCurrentAdvFiles.containsKey(banner.getPosition())) {
						mCurrentAdvFiles.put(banner.getPosition(),
								banner.getFileName());
					}
				}
			}

			XRLog.d("Advs: " + mCurrentAdvFiles);
		}
	}
	/**
	 * Returns 0 when no version was ever saved; a stored string that is not a number would make
	 * Long.valueOf throw NumberFormatException.
	 */
	private long getDescriptorVersionInMillis() {

		String descriptorVersionInMillisAsString = mSharedPreferences
				.getString(PREFERENCE_DESCRIPTOR_VERSION_IN_MILLIS, null);
		
		if (descriptorVersionInMillisAsString != null) {
			return Long.valueOf(descriptorVersionInMillisAsString);
		} else {
			return 0;
		}
		
	}

	
	/**
	 * commit writes synchronously; in fetch it is called from the background thread.
	 */
	private void saveDescriptorVersionInMillis(long version) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();

		editor.putString(PREFERENCE_DESCRIPTOR_VERSION_IN_MILLIS,	String.valueOf(version));
		editor.commit();
		
	}

	/**
	 * The key is the set name plus "_v"; -1 means nothing was saved yet, so any descriptor version
	 * of 0 or more counts as newer.
	 */
	private int getSavedBannerSetVersion(String bannerSetName) {
        return mSharedPreferences.getInt(bannerSetName + "_v", -1);
    }
	
	private void saveBannerSetVersion(String bannerSetName, int version) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(bannerSetName + "_v", version);
		editor.commit();
	}
	
	/**
	 * The key joins the set name, the position name and "_v" with no separator.
	 */
	private int getSavedBannerVersion(String bannerSetName, BannerPosition position) {
        return mSharedPreferences.getInt(bannerSetName + position.getName() + "_v", -1);
    }
	
	private void saveBannerVersion(String bannerSetName, BannerPosition position, int version) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(bannerSetName + position.getName() + "_v", version);
		editor.commit();
	}
	
	/**
	 * With advertising disabled, both callbacks get false at once on the calling thread. Otherwise
	 * onPrefetchComplete is called from the background thread after the descriptor is parsed, and
	 * onFetchComplete on the main thread after every banner task ends. If parsing gives null,
	 * onPrefetchComplete is not called and onFetchComplete gets false.
	 */
	@Override
	public void fetch(final AdvertisingFetchCallback advertisingFetcCallback) {
		XRLog.d("fetch");

		if (!VPApplication.getInstance().getVPConfiguration().isAdvertisingEnabled()) {
			advertisingFetcCallback.onPrefetchComplete(false);
			advertisingFetcCallback.onFetchComplete(false);
			return;
		}
		
		fileManager = VPApplication.getInstance().getFileManager();

		// start the download task for AdvertisingDescritor
		new AsyncTask<Void, Void, Boolean>() {
			// Filled by onBeforeDownloadStart with the response headers and read by
			// onDownloadFinish to get the "v" version.
			HashMap<String, String> headers = null;

			protected Boolean doInBackground(Void... unused) {
				HashMap<String, String> parameters = new HashMap<String, String>();
				XRLog.d("old version in millis:" + getDescriptorVersionInMillis());
				
				// first download the descriptor
				DownloadRunnable dr = VPApplication.getInstance().getWebservice().downloadAdvertisingDescriptor(parameters,
						new OnProgressUpdateCallback() {

					// Set on a non-200 response and returned by isCancelledCallback.
					boolean cancelled = false;

					@Override
					public void onProgressUpdate(int progress,
							long totalLength) {

					}

					@Override
					public void onDownloadFinish(DownloadResult result,
							boolean showErrorToUser, File f) {
						XRLog.d("Download finish with result:" + result
								+ " File:" + f);
						// Only a successful download replaces the descriptor file.
						if (result.equals(DownloadResult.SUCCESS)) {
							File finalDescriptorFile = fileManager.getBannerDescriptorFile(false);
							// success. move temp file to final file.
							f.renameTo(finalDescriptorFile);
							XRLog.d("from: %s to %s", f.toString(), finalDescriptorFile.toString());

							// store the new descriptor version
							if (headers != null && headers.containsKey("v")) {
								XRLog.d("version in millis:" + Long.valueOf(headers.get("v")));
								saveDescriptorVersionInMillis(Long.valueOf(headers.get("v")));
							}
						}
					}

					@Override
					public void onBeforeDownloadStart(long contentLength, 
							int responseCode, 
							HashMap<String, String> responseHeaders) {
						
						XRLog.d("descriptor onBeforeDownloadStart - fileSize:" + contentLength  + " responseCode:" + responseCode);
						
						// Any status other than 200 marks the download cancelled.
						if (responseCode != 200) {
							cancelled = true;
						}
						
						headers = responseHeaders;
					}

					@Override
					public boolean isCancelledCallback() {
						return cancelled;
					}
				});
				// Runs synchronously on this background thread, so the descriptor file is in place
				// before it is parsed.
				dr.run();

				// now read the descriptor and download banners
				bannerSetList = parseAdvertisingDescriptor(mContext, fileManager.getBannerDescriptorFile(false));

				// execute the download task to download banner
				ExecutorService executor = Executors.newFixedThreadPool(DOWNLOAD_BANNER_THREAD_POOL_SIZE);
				List<Runnable> runnables = new ArrayList<Runnable>();
				
				if (bannerSetList != null) {
					
					for (IBannerSet bannerSet : bannerSetList) {
						
						// A newer set version redownloads every banner with a known position.
						// Example: saved 3 and descriptor 4 redo the whole set; saved 4 and
						// descriptor 4 fall through to the per-banner check.
						if (bannerSet.getVersion() > getSavedBannerSetVersion(bannerSet.getSetName()) ) {
							
							// The set version is saved before any download is queued.
							saveBannerSetVersion(bannerSet.getSetName(), bannerSet.getVersion());
							
							for (IBanner banner : bannerSet.getBanners()) {
							
								// Banners with position UNKNOWN are never downloaded.
								if (banner.getPosition() != BannerPosition.UNKNOWN) {
									
									deleteBanner(bannerSet, banner);
									runnables.add(new BannerForAllOrientationsRunnable(bannerSet, banner));
								}
							}
						} else {
							
							for (IBanner banner : bannerSet.getBanners()) {
								
								// Per-banner versions are keyed by set name and position, so two
								// banners at one position share a counter.
								if (banner.getVersion() > getSavedBannerVersion(bannerSet.getSetName(), banner.getPosition()) && 
										banner.getPosition() != BannerPosition.UNKNOWN ) {									
								
									// Old files are removed first, so requestBanner will not
									// decode a stale image while the new one downloads.
									deleteBanner(bannerSet, banner);
									runnables.add(new BannerForAllOrientationsRunnable(bannerSet, banner));
									saveBannerVersion(bannerSet.getSetName(), banner.getPosition(), banner.getVersion());
								}
							}
						}
					}

					// now that the descriptor was downloaded and parsed
					// just call prepare. Any number of banner downloaded is ok
					// It runs on the main thread, as the timer's does, where the banners are read.
					AdvertisingPrepareReceiver.sendBroadcast(mContext); // compute new set based on the result.
					// Reports only whether the descriptor download succeeded.
					advertisingFetcCallback.onPrefetchComplete(dr.getResult().equals(DownloadResult.SUCCESS));

					// now add runnable to executor pool
					for (Runnable r : runnables) {
						executor.execute(r);
					}
					
					// shutdown followed by awaitTermination blocks this background thread until
					// every queued banner task ends; an interruption is only logged and true is
					// still returned.
					executor.shutdown();

					try {
						XRLog.d("Thread pool - waiting download banner tasks");
						executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
						XRLog.d("Thread pool - download of all banner task completed");
					} catch (InterruptedException ignored) {
						XRLog.w("Thread pool - interrupted exception banner tasks");
					}

					return true;

				} else {
					XRLog.w("Banner set is null");
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Runs on the main thread once doInBackground has returned.
				advertisingFetcCallback.onFetchComplete(result);
				AdvertisingReceiver.sendBroadcastSetChangedNotification();
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}

	// recomputes the active banner sets, also called on timer
	private void prepare() {
		// With advertising disabled the previous selection is kept.
		if (!VPApplication.getInstance().getVPConfiguration().isAdvertisingEnabled()) {
			return;
		}
		
		// A new list is built each time rather than clearing the old one.
		activeBannerSets = new ArrayList<IBannerSet>();
		weightSum = 0;

		Date now = new Date();
		if (bannerSetList != null) {
			for (IBannerSet bannerSet : bannerSetList) {
				// set not scheduled. always active
				if (bannerSet.getStartTime() == null && bannerSet.getEndTime() == null) {
					activeBannerSets.add(bannerSet);
					weightSum += bannerSet.getWeight();
					
				} else if (bannerSet.getStartTime() != null && bannerSet.getEndTime() == null
						&& now.after(bannerSet.getStartTime())) {
					// Only a start time: active once now is after it.
					activeBannerSets.add(bannerSet);
					weightSum += bannerSet.getWeight();
					
				} else if (bannerSet.getStartTime() == null && bannerSet.getEndTime() != null
						&& now.before(bannerSet.getEndTime())) {
					// Only an end time: active until now reaches it.
					activeBannerSets.add(bannerSet);
					weightSum += bannerSet.getWeight();
					
				} else if (bannerSet.getStartTime() != null && now.after(bannerSet.getStartTime())
						&& now.before(bannerSet.getEndTime())) {
						// Both bounds: active strictly between start and end.
						activeBannerSets.add(bannerSet);
						weightSum += bannerSet.getWeight();
					
				} else {
					// Sets outside their window are still listed, keeping descriptor order, but
					// add nothing to weightSum.
					activeBannerSets.add(bannerSet);
				}
			}

			// The set-changed broadcast is sent and mCurrentAdvFiles rebuilt only when the chosen
			// index differs from the last one.
			int currentBannerSet = getActiveBannerSet(now);
			
			if (currentBannerSet != mCurrentBannerSet) {
				mCurrentBannerSet = currentBannerSet;
				XRLog.d("currentBannerSet: " + mCurrentBannerSet);
				AdvertisingReceiver.sendBroadcastSetChangedNotification();
				populateCurrentAdvFiles();
			}
		}

	}

	/**
	 * tick is where now falls in a repeating cycle of weightSum seconds; the listed sets take
	 * consecutive slots of weight × 1000 ms. Example: weights 2 and 3 give a 5000 ms cycle; now
	 * 12,345,678 gives tick 678, below 2000, so index 0 is chosen and prepare runs again in 1322
	 * ms. With weightSum 0, tick stays 0 and the first set with a positive weight is chosen.
	 */
	private int getActiveBannerSet(Date now) {
		long tick = 0, tickleft = 0;
		
		if (weightSum > 0) {
			tick = now.getTime() % (weightSum * 1000);
		}
		
		long ticks = 0;
		int i = 0;
		
		for (IBannerSet set : activeBannerSets) {
			
			ticks += set.getWeight() * 1000;
			
			if (tick < ticks) {	
				
				tickleft = ticks - tick;
				
				// This delayed message sends the prepare broadcast when the chosen slot ends.
				AdvertisingManager.prepareHandler.sendMessageDelayed(new Message(), tickleft);
				return i;
			} else {
				i++;
			}
		}

		// -1 when the list is empty or tick falls past every slot; no timer is posted, so the
		// selection changes only on the next prepare broadcast.
		return -1;
	}

	/**
	 * Decodes the cached file of the first banner at this position that matches the view space. If
	 * the file is missing, it returns null at once and starts a background download, whose end is
	 * announced through sendBroadcastBannerDownloadedNotification.
	 */
	@Override
	public Bitmap requestBanner(BannerPosition position,
			BannerOrientation orientation) {
		// No banner is returned when mCurrentBannerSet is -1 or the list is empty.
		if (activeBannerSets.size() == 0 || mCurrentBannerSet == -1) {
			return null;
		}
		for (IBanner banner : activeBannerSets.get(mCurrentBannerSet).getBanners()) {
			if (banner.getPosition().equals(position)
					&& bannerMatch(activeBannerSets.get(mCurrentBannerSet),
							banner)) {
				File bannerFile = fileManager.getBannerFile(
						activeBannerSets.get(mCurrentBannerSet).getSetName(),
						banner, orientation, mDeviceType);
				
				XRLog.d("banner founded: " + bannerFile);
				
				if (bannerFile.exists()) {
					return BitmapFactory.decodeFile(bannerFile
							.getAbsolutePath());
				} else {
					
					new SingleBannerDownloadAsyncTask(
							new SingleBannerRunnable(
									VPApplication.getInstance().getVPConfiguration().getAppId(),
									activeBannerSets.get(mCurrentBannerSet),
									banner, orientation))
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					return null;
				}
			}
		}

		return null;
	}

	/**
	 * A banner's own action takes priority over its set's action; null when no set is selected or
	 * no banner matches.
	 */
	@Override
	public IAction requestBannerAction(BannerPosition position) {

		if (activeBannerSets.size() > 0 && mCurrentBannerSet != -1) {
			for (IBanner banner : activeBannerSets.get(mCurrentBannerSet)
					.getBanners()) {
				if (banner.getPosition().equals(position)
						&& bannerMatch(
								activeBannerSets.get(mCurrentBannerSet),
								banner)) {

					if (banner.getAction() == null) {
						return activeBannerSets.get(mCurrentBannerSet)
								.getAction();
					} else {
						return banner.getAction();
					}
				}
			}
		}

		return null;

	}

	/**
	 * The set's view space is merged with the banner's, using whichever is non-null as the
	 * receiver. Each current view space element passes if it matches an "on" entry and no "off"
	 * entry. The loop stops at the first element that passes, so the result is true if any element
	 * passes. A null getOn list counts as no match.
	 */
	private boolean bannerMatch(IBannerSet bannerSet, IBanner banner) {

		// no view space info received so far. all banner of current set
		// matches.
		if (mCurrentViewSpaceElements.size() == 0) {
			return true;
		}

		IViewSpace vs = null;

		if (bannerSet.getViewSpace() != null) {
			vs = bannerSet.getViewSpace().merge(banner.getViewSpace());
		} else if (banner.getViewSpace() != null) {
			vs = banner.getViewSpace().merge(bannerSet.getViewSpace());
		}

		// if not viewspace but banner match
		if (vs == null) {
			return true;
		}
		boolean bannerMactchesSet = false;
		boolean bannerDoesntMatchSet = false;

		for (IViewSpaceElement vse : mCurrentViewSpaceElements) {
			bannerMactchesSet = false;
			bannerDoesntMatchSet = false;

			if (vs.getOn() != null) {
				for (IViewSpaceElement on : vs.getOn()) {
					if (vse.match(on)) {
						bannerMactchesSet = true;
						break;
					}
				}
			}

			for (IViewSpaceElement off : vs.getOff()) {
				if (vse.match(off)) {
					bannerDoesntMatchSet = true;
					break;
				}
			}

			// exclude match. if one vieewspace match return
			if (bannerMactchesSet && !bannerDoesntMatchSet) {
				break;
			}
		}

		// exclude for returning true in bannermatchesset and return true
		return bannerMactchesSet && !bannerDoesntMatchSet;
	}

	/**
	 * Removes the portrait, landscape and unspecified files for this device type and skips files
	 * that are missing.
	 */
	private void deleteBanner(IBannerSet set, IBanner banner) {

		File portraitFile = fileManager.getBannerFile(set.getSetName(), banner,
				BannerOrientation.PORTRAIT, mDeviceType);
		File landscapeFile = fileManager.getBannerFile(set.getSetName(),
				banner, BannerOrientation.LANDSCAPE, mDeviceType);
		File unspecifiedOrientationFile = fileManager.getBannerFile(
				set.getSetName(), banner, BannerOrientation.UNSPECIFIED,
				mDeviceType);

		if (portraitFile.exists()) {
			portraitFile.delete();
		}
		if (landscapeFile.exists()) {
			landscapeFile.delete();
		}
		if (unspecifiedOrientationFile.exists()) {
			unspecifiedOrientationFile.delete();
		}
	}

	@Override
	public String getCurrentBannerSetName() {

		// Null unless a set is selected.
		if (activeBannerSets != null && activeBannerSets.size() > 0 && mCurrentBannerSet != -1) {
			return activeBannerSets.get(mCurrentBannerSet).getSetName();
		} else {
			return null;
		}
	}

	/**
	 * Unregisters the two receivers registered in the constructor.
	 */
	@Override
	public void onDestroy() {
		mAdvertisingPrepareReceiver.unregisterReceiver(mContext);
		mViewSpaceChangedReceiver.unregisterReceiver(mContext);
	}

	/**
	 * Runs one SingleBannerRunnable on the AsyncTask pool; the runnable's own callback renames the
	 * file and sends the broadcast, so there is no result.
	 */
	private class SingleBannerDownloadAsyncTask extends
			AsyncTask<Void, Void, Void> {

		SingleBannerRunnable mRunnable;

		public SingleBannerDownloadAsyncTask(SingleBannerRunnable runnable) {
			mRunnable = runnable;
		}

		@Override
		protected Void doInBackground(Void... params) {
			mRunnable.run();
			return null;
		}
	}

	/**
	 * The download request is built in the constructor and run only executes it. The server file
	 * name is the definition's file name when one is set, otherwise the position name.
	 */
	private class SingleBannerRunnable implements Runnable {

		DownloadRunnable mRunnable;

		public SingleBannerRunnable(String appId, final IBannerSet set,
				final IBanner banner, final BannerOrientation orientation) {

			String fileName = banner.getPosition().getName();

			/**
			 * if the banner has definition and file name use it else use
			 * BannerPosition instead
			 */
			if (banner.getDefinition() != null) {
				if (banner.getDefinition().getFileName() != null) {
					fileName = banner.getDefinition().getFileName();
				}
			}

			mRunnable = VPApplication.getInstance().getWebservice().downloadBanner(
					appId,
					set.getSetName(),
					fileName,
					mDeviceType.getSuffix(),
					orientation.getName(),
					new OnProgressUpdateCallback() {

						@Override
						public void onProgressUpdate(int progress,
								long totalLength) {
						}

						@Override
						public void onDownloadFinish(DownloadResult result,
								boolean showErrorToUser, File f) {
							// On success the temp file is renamed to the path that requestBanner
							// and deleteBanner check; on failure a partial temp file is removed.
							// The broadcast is sent either way and carries the result.
							if (result.equals(DownloadResult.SUCCESS)) {
								File finalFile = fileManager.getBannerFile(
										set.getSetName(), banner, orientation,
										mDeviceType);
								f.renameTo(finalFile);
								XRLog.d("SingleBannerRunnable - Downloaded: "
										+ finalFile);
							} else {
								// failed download. delete the downloaded file
								// if it was created
								if (f.exists()) {
									f.delete();
								}
							}

							AdvertisingReceiver.sendBroadcastBannerDownloadedNotification(
									set.getSetName(), banner.getPosition(),
									orientation, result);
						}

						@Override
						public void onBeforeDownloadStart(long contentLength,
								int responseCode,
								HashMap<String, String> headers) {
						}

						@Override
						public boolean isCancelledCallback() {
							// Single banner downloads are never cancelled.
							return false;
						}
					});
		}

		@Override
		public void run() {
			mRunnable.run();
		}
	}

	/**
	 * The three downloads run one after another on the same thread, and each one runs whether or
	 * not the one before it succeeded.
	 */
	private class BannerForAllOrientationsRunnable implements Runnable {

		SingleBannerRunnable portraitRunnable, landscapeRunnable,
				unspecifiedOrientationRunnable;

		public BannerForAllOrientationsRunnable(final IBannerSet set,
				final IBanner banner) {

			String appKey = VPApplication.getInstance().getVPConfiguration().getAppId();

			portraitRunnable = new SingleBannerRunnable(appKey, set, banner,
					BannerOrientation.PORTRAIT);

			landscapeRunnable = new SingleBannerRunnable(appKey, set, banner,
					BannerOrientation.LANDSCAPE);

			unspecifiedOrientationRunnable = new SingleBannerRunnable(appKey,
					set, banner, BannerOrientation.UNSPECIFIED);

		}

		@Override
		public void run() {
			portraitRunnable.run();
			landscapeRunnable.run();
			unspecifiedOrientationRunnable.run();
		}

	}

	/**
	 * Returns null when the file is missing or Jackson fails to parse or map it. Unknown JSON
	 * properties are ignored. The raw cast lets the List<BannerSet> be returned as
	 * List<IBannerSet>.
	 */
	public static final List<IBannerSet> parseAdvertisingDescriptor(
			Context pContext, File file) {

		if (!file.exists()) {
			return null;
		}
		ObjectMapper mapper = new ObjectMapper();

		String jsonString = null;

		try {
			jsonString = VPUtilities.inputStreamToString(new FileInputStream(file));
			XRLog.d("parseAdvertisingDescriptor - jsonString: " + jsonString);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			List<BannerSet> bannerSetList = mapper.readValue(jsonString,
					new TypeReference<List<BannerSet>>() {
					});
			return (List) bannerSetList;

		} catch (JsonParseException e) {
			e.printStackTrace();
			XRLog.d("JsonParseException: " + e.getMessage());
		} catch (JsonMappingException e) {
			e.printStackTrace();
			XRLog.d("JsonMappingException: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			XRLog.d("IOException: " + e.getMessage());
		}

		return null;
	}

	/**
	 * -1 when no set is selected or no banner at this position matches the view space.
	 */
	@Override
	public int requestBannerDuration(BannerPosition position) {

		if (activeBannerSets.size() > 0 && mCurrentBannerSet != -1) {

			for (IBanner banner : activeBannerSets.get(mCurrentBannerSet)
					.getBanners()) {
				if (banner.getPosition().equals(position)
						&& bannerMatch(
								activeBannerSets.get(mCurrentBannerSet),
								banner)) {

					return banner.getDuration();
				}
			}
		}

		return -1;
	}

	/**
	 * Unlike the other request methods, this skips bannerMatch and returns the first banner at the
	 * position whatever the view space is.
	 */
	@Override
	public IBanner requestBannerData(BannerPosition position) {

		if (activeBannerSets.size() > 0 && mCurrentBannerSet != -1) {

			for (IBanner banner : activeBannerSets.get(mCurrentBannerSet)
					.getBanners()) {

				if (banner.getPosition().equals(position)) {

					return banner;
				}
			}
		}

		return null;
	}

	/**
	 * The action type is compared ignoring case. WEBPAGE and VIDEO open the definition's "URL" and
	 * record tracking; APP_SECTION maps a section name to an activity; any other type does
	 * nothing. FLAG_ACTIVITY_NEW_TASK is needed when mContext is not an Activity.
	 */
	@Override
	public void handleBannerClick(IAction action, BannerPosition bannerPosition, VPTrackerEvent2.VPTrackerBannerType type) {

		// WEBPAGE
		if (action.getType().equalsIgnoreCase("WEBPAGE")) {

			String url = action.getDefinition().get("URL");

			XRLog.d("showing advertise page: " + url);

			Intent webIntent = new Intent(mContext,	VPWebViewActivity.class);
			webIntent.putExtra("url", url);
			webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			mContext.startActivity(webIntent);

			// The tracked name is the banner's file name, or the position name when that is null;
			// the section is UNKNOW unless mContext implements VPTrackerSectionInterface.
			IBanner banner = VPApplication.getInstance().getAdvertisingManager().requestBannerData(bannerPosition);

			if (banner != null) {

				String trackedBannerName = banner.getFileName() != null ? banner.getFileName() : banner.getPosition().getName();

				VPAppSection sectionName = VPAppSection.UNKNOW;

				if (mContext instanceof VPTrackerSectionInterface) {
					sectionName = ((VPTrackerSectionInterface) mContext).getSectionName();
				}

				VPApplication.getInstance().getVPTracker2().trackBannerAction(sectionName, getCurrentBannerSetName(), trackedBannerName,
								type, VPTrackerEvent2.VPTrackerBannerAction.URL, url);
			}

		} else if (action.getType().equalsIgnoreCase("VIDEO")) {

			// play video
			String url = action.getDefinition().get("URL");

			XRLog.d("showing video:" + url);

			Intent videoIntent = new Intent(mContext, VPVideoPlayerActivity.class);
			videoIntent.putExtra("VIDEO_URL", url);
			videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				mContext.startActivity(videoIntent);
				
			IBanner banner = VPApplication.getInstance().getAdvertisingManager().requestBannerData(bannerPosition);

			if (banner != null) {

				String trackedBannerName = banner.getFileName() != null ? banner.getFileName() : banner.getPosition().getName();
				VPAppSection	sectionName = VPAppSection.UNKNOW;

				if (mContext instanceof VPTrackerSectionInterface) {
					sectionName = ((VPTrackerSectionInterface) mContext).getSectionName();
				}

				VPApplication.getInstance().getVPTracker2().trackBannerAction(sectionName,
								getCurrentBannerSetName(), trackedBannerName,	type, VPTrackerEvent2.VPTrackerBannerAction.VIDEO, url);
			}

		} else if (action.getType().equalsIgnoreCase("APP_SECTION")) {

			String section = action.getDefinition().get("section");

			if (section != null) {

				Class sectionActivityClass = null;
				Intent i = new Intent();

				if (section.equalsIgnoreCase("SUBSCRIPTIONS")) {
					sectionActivityClass = VPApplication.getInstance().getVPClassLoader().getSubscriptionActivityClass();
					
				} else if (section.equalsIgnoreCase("LOGIN")) {
					sectionActivityClass = VPApplication.getInstance().getVPClassLoader().getLoginActivityClass();
					
				} else if (section.equalsIgnoreCase("REGISTRATION")) {
					// REGISTRATION opens the same activity class as LOGIN.
					sectionActivityClass = VPApplication.getInstance().getVPClassLoader().getLoginActivityClass();
					
				} else if (section.equalsIgnoreCase("SETTINGS")) {
					sectionActivityClass = VPApplication.getInstance().getVPClassLoader().getSettingsActivityClass();
					
				} else if (section.equalsIgnoreCase("WEBSITE")) {
					
					sectionActivityClass = VPWebViewActivity.class;
					// WEBSITE is the only section that adds an extra, the marketing site URL.
					i.putExtra("url",VPApplication.getInstance().getVPConfiguration().getMarketingWebSite());
				}

				// The activity starts only if it resolves on this device; otherwise the request is
				// just logged.
				if (sectionActivityClass != null && VPActivityUtils.isActivityAvailable(mContext, sectionActivityClass)) {

					XRLog.d("APP_SECTION %s starting activity %s ", section, sectionActivityClass.getName());
					
					i.setClass(mContext, sectionActivityClass);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					mContext.startActivity(i);
					
				} else {
					XRLog.d("cannot start activity for app section "	+ section);
				}
				
			}
		}
	}

}
