/*
 * Records app usage events and uploads them in batches to a tracking server. Each track method
 * builds a VPTrackerEvent2 and hands it to trackEvent. Punctual events go straight into an
 * in-memory queue. Start events wait in a map until a matching end event arrives; the start event
 * is then queued with its measured duration. Every 20 seconds a shared scheduler packs the queue
 * into a timestamped ".events" file under a hidden tracker directory and then starts a background
 * task. That task posts each file once the server has issued a numeric app id and device id, and
 * deletes the file on HTTP 200. All of this is skipped when "tracker.enabled2" is false.
 */
package com.selsaria.viewerplus.core.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.androidlogger.annotation.XRLogDisable;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.receivers.ConnectivityChangedReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.networking.MyHttpClient;
import com.selsaria.viewerplus.core.networking.MyHttpRequest;
import com.selsaria.viewerplus.core.networking.MyHttpRequest.MyHttpRequestType;
import com.selsaria.viewerplus.core.networking.MyHttpResponse;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerBannerAction;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerBannerType;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerEventCode;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerEventResult;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerExtraContentViewMode;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerStore;
import com.selsaria.viewerplus.core.utils.VPFileUtils;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Construction has side effects: the constructor calls init, which creates the tracker directory,
 * registers a connectivity receiver and requests a location update. It also starts the id
 * registration requests, may queue install or update events, and schedules the periodic
 * pack-and-send run. All instance state is reached both from callers' threads and from the
 * scheduler thread.
 */
@XRLogDisable
public class VPTracker2 implements VPTrackerInterface2 {

    /**
     * Keys inside the SharedPreferences file named by PREFS_KEY: a version-name string and a
     * boolean that defaults to true until the first run is seen.
     */
    private static final String PREF_APP_VERSION = "appVersion";
    private static final String PREF_FIRST_RUN = "firstRun";
    private static final String PREFS_KEY = "tracker2PrefsKey";

    /**
     * Header sent with every request this class builds; its value is "true" or "false" from
     * isStaging().
     */
    private static final String HEADER_PARAM_STAGING = "staging";

    /**
     * Body parameters of the send request: the packed event string and the configured domain.
     */
    private static final String POST_PARAM_DATA = "data";
    private static final String POST_PARAM_DOMAIN = "domain";

    /**
     * Query parameters of the device registration request.
     */
    private static final String POST_PARAM_UID = "uid";
    private static final String POST_PARAM_MODEL = "model";
    private static final String POST_PARAM_MODEL_VERSION = "modelVersion";
    private static final String POST_PARAM_OPERATING_SYSTEM = "operatingSystem";
    private static final String POST_PARAM_OPERATING_SYSTEM_VERSION = "operatingSystemVersion";

    /**
     * Query parameters of the application registration request, next to the domain.
     */
    private static final String POST_PARAM_NAME = "name";
    private static final String POST_PARAM_APP_VERSION = "version";
  
    
    /**
     * Formatted with the device id first and the app id second, then appended to the base URL. For
     * example, device id "12" and app id "7" give "/send/device/12/app/7/".
     */
    private static final String URL_SEND_EVENTS_ACTION = "/send/device/%s/app/%s/";
    private static final String URL_REGISTER_DEVICE_ACTION = "/registerDevice/";
    private static final String URL_REGISTER_APP_ACTION = "/registerApplication/";

    private static final String FILENAME_EVENTS_MAIN_QUEUE = "eventsMainQueue.queue";

    /**
     * tryPackEvents writes a file once the queue holds at least this many events, even when not
     * forced. Below this size it writes only when forced.
     */
    private static final int MAX_EVENT_QUEUE_SIZE = 100;
    /**
     * 20 * 1000 = 20000 ms, used both as the first delay and as the period of the scheduled
     * pack-and-send run.
     */
    private static final int TRY_TO_SEND_PACKS_FREQUENCY = 20 * 1000;

    /**
     * Used for the external files directory, SharedPreferences, the location service, receiver
     * registration and reading event files back.
     */
    protected Context mContext;
    /**
     * Read once from configuration in the constructor. When it is false, init does no setup and
     * every tracking, packing and sending path returns before doing any work.
     */
    private boolean mTrackerEnabled;

    /**
     * The ".tracker" folder under the app's external files directory, where each pack becomes a
     * "<millis>.events" file that stays until the server answers 200 for it.
     */
    private File mTrackerDir;
    private File mEventMainQueueCacheFile;

    /**
     * Both ids stay null until a registration response body is numeric. Sending files requires
     * both, and fetchAppIdAndDeviceId returns early once both are set.
     */
    private String mAppId;
    private String mDeviceId;

    /**
     * Prefix of every request URL; each build method appends its own path to it.
     */
    private String mTrackerBaseURL;
    private MyHttpClient mClient = new MyHttpClient(true);
    /**
     * Starts at construction time and is reset at each pack. The same value names the pack file,
     * so a pack made at time T is written to "T.events".
     */
    private long mLastPackSendingTimestamp;
    /**
     * Filled by track calls on whatever thread reports the event, and drained by tryPackEvents on
     * the scheduler thread or in persistState.
     */
    private ConcurrentLinkedQueue<VPTrackerEvent2> mEventMainQueue;

    /**
     * Start events keyed by VPTrackerEvent2.getKey(). A second start with the same key replaces
     * the first, and an end event removes its entry whether or not the pair is then queued.
     */
    private HashMap<String, VPTrackerEvent2> mOngoingEvents;

    /**
     * mAppName comes from the configuration's app id and is sent as "name" at app registration.
     * mDomain is sent with all three request kinds.
     */
    private String mAppName;
    private String mDomain;

    /**
     * Holds at most one pending delayed event; starting a new delayed event cancels the previous
     * one.
     */
    private CountDownTimer mSearchTrackingTimer;
    /**
     * Kept so that a new fetch or send task is not created while the previous one has status
     * RUNNING.
     */
    private AsyncTask<Void, Void, Void> mRequestDeviceIdAppIdTask;
    private AsyncTask<Void, Void, Void> mSendPacketsTask;

    /**
     * Static, so one single-thread scheduler serves every instance; each enabled instance's init
     * adds its own fixed-rate schedule to it.
     */
    private static final ScheduledExecutorService mSendPacketsScheduler = Executors.newScheduledThreadPool(1);

    /**
     * Packs before sending, so the file written in this run is already on disk when the send task
     * lists the directory.
     */
    private final Runnable mSendPacketsRunnable = new Runnable() {
        public void run() {
            tryPackEvents(true);
            trySendEvents();
        }
    };
    /**
     * True in dev mode or when "tracker.forceTest" is set; sent as the staging header on every
     * request.
     */
    private boolean mIsStaging;

    public VPTracker2(Context context) {

        // Every tracker setting is read here once. Changing the configuration later has no effect
        // on this instance.
        VPConfiguration config = VPApplication.getInstance().getVPConfiguration();

        mContext = context;
        // prepare directy
        mTrackerDir = new File(mContext.getExternalFilesDir(null).getAbsolutePath(), ".tracker");
        // Both paths are computed even when tracking is disabled. The directory itself is only
        // created by init.
        mEventMainQueueCacheFile = new File(mTrackerDir, FILENAME_EVENTS_MAIN_QUEUE);

        // prepare tracker info from configuration
        mTrackerEnabled = config.getBooleanForKey("tracker.enabled2", false);
        mTrackerBaseURL = config.getStringForKey("tracker.url2", null);
        mAppName = config.getAppId();
        mDomain = config.getDomain();
        // The timestamp starts at construction, before any pack exists.
        mLastPackSendingTimestamp = System.currentTimeMillis();
        mEventMainQueue = new ConcurrentLinkedQueue<VPTrackerEvent2>();
        mOngoingEvents = new HashMap<String, VPTrackerEvent2>();
        // Computed before init runs, so the registration requests started from init already carry
        // the right staging header.
        mIsStaging = VPApplication.getInstance().isInDevMode || config.getBooleanForKey("tracker.forceTest", false);
        // Called last, after every field it reads has been assigned.
        init();

    }

    /**
     * Synchronized, like persistState. The ordering matters: receivers and the id fetch are set up
     * before the install or update events are queued. The first pack happens only after the
     * scheduler's first 20-second delay.
     */
    private synchronized void init() {

        XRLog.d("Initializing...");

        if (mTrackerEnabled) {

            XRLog.d("TRACKER DIR: " + mTrackerDir.getAbsolutePath());
            XRLog.d("TRACKER QUEUE FILE : " + mEventMainQueueCacheFile.getAbsolutePath());
            XRLog.d("TRACKER ENDPOINT : " + mTrackerBaseURL);

            // prepare tracker dir
            if (!mTrackerDir.exists()) {
                // A single mkdir is enough because the parent is the app's external files
                // directory returned in the constructor.
                mTrackerDir.mkdir();
            }

            enableLocationManager();
            enableNetworkListener();
            // Starts registering in the background right away, so ids may already be known by the
            // first scheduled send.
            fetchAppIdAndDeviceId();

            // On the very first launch only the install event is queued. isAppJustUpdated finds no
            // stored version, stores it and returns false. On a later launch where the stored
            // version "A" differs from the current "B", only the update event is queued.
            if (isFirstRun(mContext)) {
                this.trackAppInstall();
            }

            if (isAppJustUpdated(mContext)) {
                this.trackAppUpdate();
            }

            // The runnable runs on the shared scheduler thread, 20000 ms after this call and then
            // every 20000 ms, until the scheduler is shut down.
            mSendPacketsScheduler.scheduleAtFixedRate(mSendPacketsRunnable, TRY_TO_SEND_PACKS_FREQUENCY, TRY_TO_SEND_PACKS_FREQUENCY, TimeUnit.MILLISECONDS);

            XRLog.d("Initialized!");

        } else {
            XRLog.d("...disabled!");
        }
    }

    protected boolean isStaging() {
        return mIsStaging;
    }

    /**
     * Returns true exactly once for a given preferences store. The flag defaults to true when
     * absent and is flipped to false on that first call. apply() updates the in-memory preferences
     * at once and writes to disk in the background, so a second call in the same process already
     * sees false.
     */
    private static boolean isFirstRun(Context context) {
        boolean firstRun = false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs.getBoolean(PREF_FIRST_RUN, true)) {
            prefs.edit().putBoolean(PREF_FIRST_RUN, false).apply();
            firstRun = true;
        }
        return firstRun;

    }

    /**
     * Returns true only when a stored version exists and differs from the current one. The current
     * version is then stored, so the next call returns false. With no stored version this returns
     * false and stores the current version.
     */
    private static boolean isAppJustUpdated(Context context) {
        boolean appJustUpdated = false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        String oldVersion = prefs.getString(PREF_APP_VERSION, null);
        if (oldVersion == null) {
            prefs.edit().putString(PREF_APP_VERSION, VPUtilities.getAppVersionName()).apply();
        } else if (!oldVersion.equals(VPUtilities.getAppVersionName())) {
            prefs.edit().putString(PREF_APP_VERSION, VPUtilities.getAppVersionName()).apply();
            appJustUpdated = true;
        }
        return appJustUpdated;
    }

    /**
     * Registers an anonymous receiver on mContext. Only a change to connected does anything;
     * losing the connection is ignored.
     */
    private void enableNetworkListener() {

        ConnectivityChangedReceiver receiver = new ConnectivityChangedReceiver() {
            @Override
            public void onConnectivityChanged(boolean isConnected) {
                if (isConnected) {
                    onConnectivityChange();
                }
            };
        };
        receiver.registerReceiver(mContext);

    }

    /**
     * Repeated connectivity changes are cheap: fetchAppIdAndDeviceId returns early once both ids
     * are known or while a fetch task is running.
     */
    private void onConnectivityChange() {
        this.fetchAppIdAndDeviceId();
    }

    /**
     * Asks once for a coarse location fix from the best enabled provider, delivered on the current
     * thread's Looper. The listener's callbacks only write log lines.
     */
    @SuppressWarnings({"MissingPermission"})
    private void enableLocationManager() {

        final LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        // Define a listener that responds to location updates
        LocationListener locationListener = new LocationListener() {

            public void onLocationChanged(Location location) {
                // Called when a new location is found by the network location provider.
                XRLog.d("onLocationChanged");
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
                XRLog.d("onStatusChanged");
            }

            public void onProviderEnabled(String provider) {
                XRLog.d("onProviderEnabled");
            }

            public void onProviderDisabled(String provider) {
                XRLog.d("onProviderDisabled");
            }
        };

        // getProviders(true) lists only providers that are currently enabled.
        XRLog.d("provider " + locationManager.getProviders(true).toString());

        try {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);

            // getBestProvider(criteria, true) picks among enabled providers only. Any exception
            // from the request, for example a missing location permission or no matching provider,
            // lands in the catch below, and tracking setup continues.
            locationManager.requestSingleUpdate(locationManager.getBestProvider(criteria, true), locationListener, Looper.myLooper());

        } catch (Exception e) {
            XRLog.w("Cannot request location updates!");
        }
    }

    /**
     * Dispatches on the event's state. durationLimit is passed only to the END path; a value of 0
     * or less, such as the -1 from the one-argument overload, disables the minimum-duration check.
     * Any other state is ignored.
     */
    protected void trackEvent(VPTrackerEvent2 event, long durationLimit) {

        if (!mTrackerEnabled) {
            return;
        }

        switch (event.getState()) {
            case PUNCTUAL:
                trackEventPunctual(event);
                break;
            case START:
                trackEventStart(event);
                break;
            case END:
                trackEventEnd(event, durationLimit);
                break;
            default:
                break;
        }

    }

    /**
     * Same as passing -1, so no minimum duration applies to END events.
     */
    protected void trackEvent(VPTrackerEvent2 event) {
        this.trackEvent(event, -1);
    }

    /**
     * No pairing or filtering: the event is queued as given and leaves the queue at the next pack.
     */
    protected void trackEventPunctual(VPTrackerEvent2 event) {
        XRLog.d("trackEventPunctual: " + event);
        mEventMainQueue.add(event);
    }

    /**
     * Nothing is queued yet; the event waits for an END event with the same key. An earlier
     * waiting START with that key is overwritten and never sent.
     */
    protected void trackEventStart(VPTrackerEvent2 event) {
        XRLog.d("trackEventStart: " + event);
        mOngoingEvents.put(event.getKey(), event);
    }

    /**
     * Queues the stored START event rather than the END event passed in, after setting its
     * duration and, when present, the END event's result. Returns true only when the START event
     * was queued. Example: START at 10000, END at 11500, limit 2000: the duration 1500 is below
     * the limit, so nothing is queued. With limit -1 the START event is queued with duration 1500.
     */
    private boolean trackEventEnd(VPTrackerEvent2 event, long durationLimit) {

        boolean ret = false;

        String key = event.getKey();

        // The START event is removed before the limit check, so a pair that is too short is
        // discarded for good. A later END with the same key then finds nothing and only logs a
        // warning.
        VPTrackerEvent2 ongoingEvent = mOngoingEvents.remove(key);

        if (ongoingEvent != null) {

            // Duration is END timestamp minus START timestamp, in whatever unit mTimestamp holds.
            long duration = event.mTimestamp - ongoingEvent.mTimestamp;
            ongoingEvent.setDuration(duration);

            if (durationLimit > 0 && duration < durationLimit) {

                XRLog.w("trackEventEnd fail (%s) -> Duration limit not reached! (duration: %d, durationLimit: %d)", event, duration, durationLimit);

            } else {

                // A null result on the END event leaves whatever result the START event already
                // carried.
                VPTrackerEventResult eventResult = event.getResult();

                if (eventResult != null) {
                    ongoingEvent.setResult(eventResult);
                }

                mEventMainQueue.add(ongoingEvent);
                XRLog.d("trackEventEnd success!" + ongoingEvent);
                ret = true;
            }

        } else {
            XRLog.w("trackEventEnd fail -> Cannot find related start event! %s", event);
        }

        return ret;

    }

    /**
     * Debounces an event: each call cancels the pending timer and starts a new one of millis, so
     * only the last event in a burst is tracked. Example with millis 1000: calls at 0, 300 and 600
     * record just the third event, at about 1600. On finish a START event is stored as ongoing and
     * a PUNCTUAL one is queued; an event in any other state is dropped.
     */
    private void trackEventWithTimer(final VPTrackerEvent2 event, int millis) {

        XRLog.d("trackEventWithTimer: " + event);

        if (mSearchTrackingTimer != null) {
            mSearchTrackingTimer.cancel();
        }

        // Tick interval equals total length, so the only callback that does work is onFinish.
        mSearchTrackingTimer = new CountDownTimer(millis, millis) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                if (event.getState() == EventState.START) {
                    trackEventStart(event);
                } else if (event.getState() == EventState.PUNCTUAL) {
                    trackEventPunctual(event);
                }

                // Clears the field so no finished timer is left to cancel and the next call starts
                // fresh.
                mSearchTrackingTimer = null;

            }
        };

        mSearchTrackingTimer.start();
    }

    /**
     * Drains the queue into one string and writes it as a new file. With force false, a queue of 5
     * writes nothing and a queue of 120 writes all 120. With force true, any non-empty queue is
     * written. The scheduled run and persistState both force.
     */
    private void tryPackEvents(boolean force) {

        if (!mTrackerEnabled) {
            return;
        }

        // The count is taken once, so events added while this loop polls stay in the queue for the
        // next pack.
        int eventsToPack = mEventMainQueue.size();

        XRLog.i("tryPackEvents: there are %d events in queue", eventsToPack);

        if (eventsToPack >= MAX_EVENT_QUEUE_SIZE || (eventsToPack > 0 && force)) {

            XRLog.d("Starting pack events...");

            mLastPackSendingTimestamp = System.currentTimeMillis();

            VPTrackerEvent2 event = null;
            String packedEvents = "";

            // Events are concatenated in queue order, oldest first, because ConcurrentLinkedQueue
            // is FIFO.
            for (int i = 0; i < eventsToPack; ++i) {

                event = mEventMainQueue.poll();

                // poll() returns null if another thread emptied the queue after the size snapshot;
                // packing stops with what was gathered so far.
                if (event == null) {
                    XRLog.w("WARNING: event queue seems to be empty... STOP PACKAGING EVENTS!");
                    break;
                }

                packedEvents += event.getDataToString();

            }

            // remove last el comma
            if (!packedEvents.isEmpty()) {
                // Drops exactly one trailing character from the joined string.
                packedEvents = packedEvents.substring(0, packedEvents.length() - 1);
            }

            // No file is created when no event was polled, so the send step never sees empty packs
            // from here.
            if (!packedEvents.isEmpty()) {
                File eventsPack = new File(mTrackerDir, mLastPackSendingTimestamp + ".events");
                XRLog.d("write events in file: " + eventsPack.getAbsolutePath());
                VPUtilities.writeStringToFile(packedEvents, eventsPack);
            }

        }
    }

    /**
     * Only a task whose status is RUNNING prevents a new one. The background part registers ids if
     * either is missing, then posts every ".events" file. A file is deleted only on a 200
     * response, so failed files are retried on the next scheduled run.
     */
    private void trySendEvents() {

        if (!mTrackerEnabled) {
            return;
        }

        if (mSendPacketsTask != null && mSendPacketsTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        XRLog.d("trySendEventsPacks");

        // Runs on AsyncTask.SERIAL_EXECUTOR, which is shared across the process. Because
        // fetchAppIdAndDeviceId uses the same executor, its registration calls and this send loop
        // never run at the same time.
        this.mSendPacketsTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // Both registration requests are repeated whenever either id is missing. The
                // handlers only overwrite an id when the body is numeric, so an id that is already
                // known keeps its value if the new answer is not numeric.
                if (mDeviceId == null || mAppId == null) {

                    XRLog.d("Execute appId Request");
                    MyHttpRequest request = buildAppIdRequest();
                    MyHttpResponse response = mClient.executeRequest(request);
                    handleAppIdResponse(request, response);

                    XRLog.d("Execute deviceId Request");

                    request = buildDeviceIdRequest();
                    response = mClient.executeRequest(request);
                    handleDeviceIdResponse(request, response);
                }

                // If registration still failed, no file is sent or deleted; the packs wait on disk
                // for a later run.
                if (mDeviceId != null && mAppId != null) {

                    // Only files ending in ".events" inside the tracker directory are picked up.
                    List<File> eventFiles = VPFileUtils.getListFiles(mTrackerDir, ".events", true, false);

                    XRLog.d("There are %d event files to send", eventFiles.size());
                    XRLog.d("Ongoing events: " + mOngoingEvents.size());
                    MyHttpRequest request = null;
                    MyHttpResponse response = null;
                    String data = null;

                    for (File f : eventFiles) {

                        XRLog.d("Execute send events Request");

                        data = VPUtilities.readStringFromFile(mContext, f);

                        XRLog.d("Data to send: " + data);

                        request = buildSendEventsRequest(data);
                        response = mClient.executeRequest(request);

                        // Success means a non-null response with status code 200. Any other
                        // status, or no response, keeps the file for a retry.
                        if (response != null && response.getStatusLine().getStatusCode() == 200) {

                            XRLog.d("sendEventsPack request success!");

                            // cleanup
                            f.delete();

                        } else {
                            XRLog.w("sendEventsPack request fail! (server response: %s)", response);
                        }

                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Registers the app and then the device in one background task. Called from init and whenever
     * connectivity comes back. Returns at once while a previous fetch task is RUNNING or when both
     * ids are already set.
     */
    protected void fetchAppIdAndDeviceId() {

        XRLog.d("fetchAppIdAndDeviceId...");

        // guards
        if (mRequestDeviceIdAppIdTask != null && mRequestDeviceIdAppIdTask.getStatus() == AsyncTask.Status.RUNNING) {
            XRLog.d("...already fetching");
            return;
        }

        // Only the pair counts: if either id is still null, both requests are sent again.
        if (mDeviceId != null && mAppId != null) {
            XRLog.d("...nothing to fetch");
            return;
        }

        // Same serial executor as the send task, so a fetch queued now completes before a later
        // send task starts.
        mRequestDeviceIdAppIdTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {

                XRLog.d("Execute appId Request");

                MyHttpRequest request = buildAppIdRequest();
                MyHttpResponse response = mClient.executeRequest(request);
                handleAppIdResponse(request, response);

                XRLog.d("Execute deviceId Request");

                request = buildDeviceIdRequest();
                response = mClient.executeRequest(request);
                handleDeviceIdResponse(request, response);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

    }

    /**
     * POST to the base URL plus "/registerApplication/", with name, domain and version as
     * query-string parameters.
     */
    private MyHttpRequest buildAppIdRequest() {

        MyHttpRequest request = MyHttpRequest.getNewInstance(mTrackerBaseURL + URL_REGISTER_APP_ACTION, MyHttpRequestType.POST);

        request.addQueryStringParam(POST_PARAM_NAME, mAppName);
        request.addQueryStringParam(POST_PARAM_DOMAIN, mDomain);
        request.addQueryStringParam(POST_PARAM_APP_VERSION, VPUtilities.getAppVersionName());
        // Every request this class builds carries the staging header, so the server can tell
        // staging traffic apart from the rest.
        request.addHeaderParam(HEADER_PARAM_STAGING, String.valueOf(isStaging()));
       
        return request;
    }

    /**
     * A null response changes nothing. Otherwise the body becomes the app id only if
     * VPStringUtilities.isNumeric accepts it; any other body leaves mAppId unchanged, possibly
     * null, so registration is tried again later.
     */
    protected void handleAppIdResponse(MyHttpRequest request, MyHttpResponse response) {

        if (response == null)
        {
            return;
        }

        String string = response.getResponseBodyToString();

        XRLog.i("fetchAppId Raw response: " + string);

        if (VPStringUtilities.isNumeric(string)) {
            mAppId = string;
        }

    }

    /**
     * POST to the base URL plus "/registerDevice/". Domain, device uid, model, OS type and OS
     * version go in the query string.
     */
    private MyHttpRequest buildDeviceIdRequest() {

        MyHttpRequest request = MyHttpRequest.getNewInstance(mTrackerBaseURL + URL_REGISTER_DEVICE_ACTION, MyHttpRequestType.POST);

        request.addQueryStringParam(POST_PARAM_DOMAIN, mDomain);
        request.addQueryStringParam(POST_PARAM_UID, VPUtilities.getAndroidDeviceId());
        request.addQueryStringParam(POST_PARAM_MODEL, VPUtilities.getDeviceModel());
        // Sent as an empty string on every device registration.
        request.addQueryStringParam(POST_PARAM_MODEL_VERSION, "");
        request.addQueryStringParam(POST_PARAM_OPERATING_SYSTEM, VPUtilities.getOSType());
        request.addQueryStringParam(POST_PARAM_OPERATING_SYSTEM_VERSION, VPUtilities.getOSVersion());
        request.addHeaderParam(HEADER_PARAM_STAGING, String.valueOf(isStaging()));

        return request;
    }

    /**
     * Same handling as for the app id: a null response is ignored, and only a numeric body is
     * stored as mDeviceId.
     */
    protected void handleDeviceIdResponse(MyHttpRequest request, MyHttpResponse response) {

        if (response == null)
        {
            return;
        }

        String string = response.getResponseBodyToString();

        XRLog.i("fetchDeviceId Raw response: " + string);

        if (VPStringUtilities.isNumeric(string)) {
            mDeviceId = string;
        }
    }

    /**
     * Called only after both ids are non-null, so the path never contains a missing id. Unlike
     * registration, domain and data go in the POST body rather than the query string.
     */
    private MyHttpRequest buildSendEventsRequest(String data) {

        String pathAction = String.format(URL_SEND_EVENTS_ACTION, mDeviceId, mAppId);
        MyHttpRequest request = MyHttpRequest.getNewInstance(mTrackerBaseURL + pathAction, MyHttpRequestType.POST);

        request.addPostParam(POST_PARAM_DOMAIN, mDomain);
        request.addPostParam(POST_PARAM_DATA, data);
        request.addHeaderParam(HEADER_PARAM_STAGING, String.valueOf(isStaging()));

        return request;
    }

    /**
     * Both getters return null until the matching registration has received a numeric answer.
     */
    public String getAppId() {
        return mAppId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * Forces whatever is in the main queue into a pack file so it survives until a later send.
     * START events waiting in mOngoingEvents are not written. Synchronized like init.
     */
    @Override
    public synchronized void persistState() {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.i("persistState");

        // try to persist all events into files
        tryPackEvents(true);

        // OPTIMIZE: persist on server the remaining events in mEventMainQueue/mOngoingEvents ===> trySendEvents()
    }

    /**
     * Queued as a punctual event without device status; init calls this on the first run only.
     */
    @Override
    public void trackAppInstall() {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackAppInstall");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_INSTALL, EventState.PUNCTUAL);
        trackEvent(event);

    }

    @Override
    public void trackPushOpenApp() {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackPushOpenApp");

        // TODO: implement this for push
    }

    /**
     * Queued as a punctual event without device status; init calls this when the stored version
     * name differs from the current one.
     */
    @Override
    public void trackAppUpdate() {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackAppUpdate");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_UPDATE, EventState.PUNCTUAL);
        trackEvent(event);

    }

    /**
     * Punctual, with device status attached; the same shape is used for going to the background.
     */
    @Override
    public void trackAppOpen() {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackAppOpen");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_OPEN, EventState.PUNCTUAL);
        event.setDeviceStatus();
        trackEvent(event);

    }

    @Override
    public void trackAppBackground() {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackAppBackground");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_BACKGROUND, EventState.PUNCTUAL);
        event.setDeviceStatus();
        trackEvent(event);

    }

    /**
     * The caller picks the state, so START and END calls with the same key produce one queued
     * foreground event carrying the time between them.
     */
    @Override
    public void trackAppForeground(EventState eventState) {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackAppForeground");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_FOREGROUND, eventState);
        event.setDeviceStatus();
        trackEvent(event);

    }

    /**
     * currentIssue is dereferenced for magazine and issue ids, so it must not be null.
     */
    @Override
    public void trackDeviceRotation(VPAppSection appSection, ICatalogItem currentIssue) {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackDeviceRotation");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_ROTATION, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setMagazine(currentIssue.getMagazineId());
        event.setIssue(currentIssue.getId());

        trackEvent(event);

    }

    /**
     * Sets magazine, issue section and article data to empty strings and issue, page and source to
     * null, so this event carries only the section and device status.
     */
    @Override
    public void trackAppSectionOpen(VPAppSection section) {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackAppSectionOpen: " + section);

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_SECTION_OPEN, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setAppSection(section);
        event.setAppSectionSource(null);
        event.setMagazine("");
        event.setIssue(null);
        event.setPage(null);
        event.setIssueSection("");
        event.setArticleData("", "");

        trackEvent(event);
    }

    /**
     * Like the section-only overload, but magazine and issue come from item, which must not be
     * null.
     */
    @Override
    public void trackAppSectionOpen(VPAppSection section, ICatalogItem item) {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackAppSectionOpen: " + section);

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_SECTION_OPEN, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setAppSection(section);
        event.setAppSectionSource(null);
        event.setMagazine(item.getMagazineId());
        event.setIssue(item.getId());
        event.setPage(null);
        event.setIssueSection("");
        event.setArticleData("", "");

        trackEvent(event);

    }

    /**
     * The issue id comes from the page, not from item; item only supplies the magazine id.
     */
    @Override
    public void trackAppSectionOpen(VPAppSection appSection, ICatalogItem item,
            IPage indexPage) {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackAppSectionOpen: " + appSection);

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_SECTION_OPEN, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setAppSection(appSection);
        event.setAppSectionSource(null);
        event.setMagazine(item.getMagazineId());
        // indexPage supplies both issue and page id, so it must not be null.
        event.setIssue(indexPage.getIssueId());
        event.setPage(indexPage.getId());
        event.setIssueSection("");
        event.setArticleData("", "");

        trackEvent(event);

    }

    @Override
    public void trackAppSectionOpen(VPAppSection appSection, ICatalogItem item,
            IPage page, IArticle article) {
        if (!mTrackerEnabled) {
            return;
        }

    }

    @Override
    public void trackAppSectionOpen(VPAppSection appSection, ICatalogItem item,
            IPage indexPage, IExtra extra) {
        if (!mTrackerEnabled) {
            return;
        }

    }

    @Override
    public void trackAppPreload(EventState eventState) {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackAppSectionOpen");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_PRELOAD, eventState);
        event.setDeviceStatus();
        trackEvent(event);

    }

    /**
     * The state comes from the caller, so START and END calls produce one event with its open
     * time.
     */
    @Override
    public void trackTrayOpen(VPAppSection appSection, EventState state) {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackTrayOpen");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.TRAY_OPEN, state);
        event.setAppSection(appSection);
        event.setDeviceStatus();
        trackEvent(event);

    }

    /**
     * The caption is stored through setItemData.
     */
    @Override
    public void trackTrayItemInteraction(VPAppSection appSection, String itemCaption) {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackTrayItemInteraction");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.TRAY_ITEM_INTERACTION, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setItemData(itemCaption);
        trackEvent(event);
    }

    @Override
    public void trackNewsstandPanelSelection(ICatalogKey panel) {
        if (!mTrackerEnabled) {
            return;
        }

    }

    /**
     * item must not be null; it supplies the magazine and issue ids.
     */
    @Override
    public void trackNewsstandPanelIssueSelection(ICatalogItem item) {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackNewsstandPanelIssueSelection");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.CATALOG_PANEL_ISSUE_SELECTION, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setMagazine(item.getMagazineId());
        event.setIssue(item.getId());
        trackEvent(event);

    }

    @Override
    public void trackNewsstandPanelItemInteraction(ICatalogKey panel, ICatalogItem item) {
        if (!mTrackerEnabled) {
            return;
        }

    }

    /**
     * A non-null result is set on the event. When this event is an END, trackEventEnd copies that
     * result onto the stored START event, so the outcome travels with the duration.
     */
    @Override
    public void trackCatalogUpdate(VPAppSection appSection,
            VPTrackerEventResult result, EventState state) {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackCatalogUpdate");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.CATALOG_UPDATE, state);
        event.setAppSection(appSection);
        event.setDeviceStatus();

        if (result != null) {
            event.setResult(result);
        }

        trackEvent(event);

    }

    /**
     * success maps to SUCCESS or FAIL, and the user name is stored as the event text; the section
     * is always LOGIN.
     */
    @Override
    public void trackUserLogin(boolean success, String userName) {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackUserLogin");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.USER_LOGIN, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setAppSection(VPAppSection.LOGIN);
        event.setResult(success ? VPTrackerEventResult.SUCCESS : VPTrackerEventResult.FAIL);
        event.setText(userName);
        trackEvent(event);
    }

    @Override
    public void trackUserRegistration() {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackUserRegistration");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.USER_REGISTRATION, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setAppSection(VPAppSection.LOGIN);

        trackEvent(event);

    }

    /**
     * The section is always LOGIN, and success maps to SUCCESS or FAIL.
     */
    @Override
    public void trackUserAccountEdit(boolean success) {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackUserAccountEdit");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.USER_ACCOUNT_EDIT, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setAppSection(VPAppSection.LOGIN);
        event.setResult(success ? VPTrackerEventResult.SUCCESS : VPTrackerEventResult.FAIL);

        trackEvent(event);

    }

    /**
     * For a START and END pair, the END call's non-null result ends up on the queued START event,
     * together with the download time.
     */
    @Override
    public void trackIssueBaseDownload(VPAppSection appSection, ICatalogItem item,
            VPTrackerEventResult result, EventState state) {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackIssueBaseDownload");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.ISSUE_BASE_DOWNLOAD, state);
        event.setDeviceStatus();
        event.setAppSection(appSection);
        event.setMagazine(item.getMagazineId());
        event.setIssue(item.getId());

        if (result != null) {
            event.setResult(result);
        }

        trackEvent(event);

    }

    /**
     * The issue id comes from the page; item supplies only the magazine id. Neither may be null.
     */
    @Override
    public void trackIssuePageDownload(ICatalogItem item, IPage page,
            VPTrackerEventResult result, EventState state) {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackIssuePageDownload");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.ISSUE_PROGRESSIVE_PAGE_DOWNLOAD, state);
        event.setDeviceStatus();
        event.setMagazine(item.getMagazineId());
        event.setIssue(page.getIssueId());
        event.setPage(page.getId());

        if (result != null) {
            event.setResult(result);
        }

        trackEvent(event);
    }

    /**
     * Punctual, with section, magazine and issue from item.
     */
    @Override
    public void trackIssueDeletion(VPAppSection appSection, ICatalogItem item) {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackIssueDeletion");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.ISSUE_DELETION, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setAppSection(appSection);
        event.setMagazine(item.getMagazineId());
        event.setIssue(item.getId());

        trackEvent(event);
    }

    /**
     * amount is turned into text with String.valueOf, so 2.99f becomes "2.99" and a null amount
     * becomes "null".
     */
    @Override
    public void trackPurchaseIssue(VPAppSection appSection, String caption, String currency,
            ICatalogItem item, Float amount, String transId, VPTrackerStore store,
            VPTrackerEventResult result) {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackPurchaseIssue");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PURCHASE_ISSUE, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setAppSection(appSection);
        event.setMagazine(item.getMagazineId());
        event.setIssue(item.getId());
        event.setPurchaseData(currency, String.valueOf(amount), transId, store);
        event.setResult(result);

        trackEvent(event);

    }

    /**
     * Same purchase fields as an issue purchase, but with no magazine or issue attached.
     */
    @Override
    public void trackPurchaseSubscription(VPAppSection appSection, String caption,
            String currency, Float amount, String transId, VPTrackerStore store,
            VPTrackerEventResult result) {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackPurchaseSubscription");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PURCHASE_SUBSCRIPTION, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setAppSection(appSection);
        event.setPurchaseData(currency, String.valueOf(amount), transId, store);
        event.setResult(result);

        trackEvent(event);
    }

    @Override
    public void trackPurchasesRestore(VPAppSection appSection) {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackPurchasesRestore");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PURCHASES_RESTORE, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setAppSection(appSection);

        trackEvent(event);

    }

    /**
     * The coupon string and the result passed in are stored as given.
     */
    @Override
    public void trackCouponActivation(VPAppSection appSection, String coupon,
            VPTrackerEventResult result) {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackCouponActivation");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.COUPON_ACTIVATION, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setAppSection(appSection);
        event.setCoupon(coupon);
        event.setResult(result);

        trackEvent(event);

    }

    @Override
    public void trackIssueAction(ICatalogItem item, IssueAction action) {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackIssueAction " + action);
    }

    /**
     * A null item makes this return silently before any event is built.
     */
    @Override
    public void trackIssueView(VPAppSection appSection, ICatalogItem item, String action,
            EventState state) {
        if (!mTrackerEnabled || item == null) {
            return;
        }

        XRLog.d("trackIssueView");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.ISSUE_VIEW, state);
        event.setDeviceStatus();
        event.setAppSection(appSection);
        event.setMagazine(item.getMagazineId());
        event.setIssue(item.getId());

        trackEvent(event);

    }

    /**
     * A null item returns silently; indexPage must be non-null. With state END the 2000 minimum
     * applies: START at 5000 and END at 6200 gives 1200, which is below the limit, so that page
     * view is dropped; END at 7500 gives 2500 and is queued.
     */
    @Override
    public void trackPageView(VPAppSection appSection, ICatalogItem item,
            IPage indexPage, EventState state) {
        if (!mTrackerEnabled || item == null) {
            return;
        }

        XRLog.d("trackPageView");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_VIEW, state);
        event.setDeviceStatus();
        event.setAppSection(appSection);
        event.setMagazine(item.getMagazineId());
        event.setIssue(indexPage.getIssueId());
        event.setPage(indexPage.getId());

        trackEvent(event, 2000);
    }

    /**
     * Maps the extra's view-mode string to an enum. The mode string must not be null, since equals
     * is called on it.
     */
    @Override
    public void trackExtraContentView(ICatalogItem issue, IExtra extra,
            EventState state) {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackExtraContentView");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.EXTRA_CONTENT_VIEW, state);
        event.setDeviceStatus();
        event.setAppSection(VPAppSection.VIEWER);
        event.setMagazine(issue.getMagazineId());
        event.setIssue(issue.getId());
        event.setPage(extra.getPageId());

        // Exact, case-sensitive matches only: "inplace" becomes IN_PLACE, while "InPlace" or any
        // other unlisted value stays UNKNOW.
        final String areaMode = extra.getViewMode();
        VPTrackerExtraContentViewMode mode = VPTrackerExtraContentViewMode.UNKNOW;

        if (areaMode.equals("icon")) {
            mode = VPTrackerExtraContentViewMode.ICON;
        } else if (areaMode.equals("background")) {
            mode = VPTrackerExtraContentViewMode.BACKGROUND;
        } else if (areaMode.equals("clear")) {
            mode = VPTrackerExtraContentViewMode.CLEAR;
        } else if (areaMode.equals("inplace")) {
            mode = VPTrackerExtraContentViewMode.IN_PLACE;
        } else if (areaMode.equals("thumbnail")) {
            mode = VPTrackerExtraContentViewMode.THUMBNAIL;
        }

        event.setExtraData(extra.getAreaId(), mode);

        // Punctual views get an empty duration; START and END views get theirs from trackEventEnd.
        if (state == EventState.PUNCTUAL) {
            event.setDuration("");
        }

        trackEvent(event);

    }

    /**
     * Same view-mode mapping as trackExtraContentView, plus the item index inside the extra.
     */
    @Override
    public void trackExtraContentItemView(ICatalogItem item, IExtra extra, int index) {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackExtraContentItemView");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.EXTRA_CONTENT_ITEM_VIEW, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setAppSection(VPAppSection.VIEWER);
        event.setMagazine(item.getMagazineId());
        event.setIssue(item.getId());
        event.setPage(extra.getPageId());

        final String areaMode = extra.getViewMode();
        VPTrackerExtraContentViewMode mode = VPTrackerExtraContentViewMode.UNKNOW;

        if (areaMode.equals("icon")) {
            mode = VPTrackerExtraContentViewMode.ICON;
        } else if (areaMode.equals("background")) {
            mode = VPTrackerExtraContentViewMode.BACKGROUND;
        } else if (areaMode.equals("clear")) {
            mode = VPTrackerExtraContentViewMode.CLEAR;
        } else if (areaMode.equals("inplace")) {
            mode = VPTrackerExtraContentViewMode.IN_PLACE;
        } else if (areaMode.equals("thumbnail")) {
            mode = VPTrackerExtraContentViewMode.THUMBNAIL;
        }

        event.setExtraData(extra.getAreaId(), index, mode);

        trackEvent(event);
    }

    /**
     * Not queued right away: the event goes through the debounce timer, so a burst of searches
     * within timeoutMillis records only the last text. Only the issue id is set, not the magazine.
     */
    @Override
    public void trackIssueTextSearch(ICatalogItem item, String text, int timeoutMillis) {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackIssueTextSearch");

        VPTrackerEvent2 p2Event = new VPTrackerEvent2(VPTrackerEventCode.ISSUE_TEXT_SEARCH, EventState.PUNCTUAL);
        p2Event.setDeviceStatus();
        p2Event.setIssue(item.getId());
        p2Event.setText(text);

        this.trackEventWithTimer(p2Event, timeoutMillis);
    }

    /**
     * Carries only device status; no issue or page data.
     */
    @Override
    public void trackIssueNavigation() {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.ISSUE_NAVIGATION, EventState.PUNCTUAL);
        event.setDeviceStatus();
        trackEvent(event);
    }

    @Override
    public void trackPageZoom(ICatalogItem item, IPage indexPage) {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_ZOOM, EventState.PUNCTUAL);
        event.setDeviceStatus();
        trackEvent(event);
    }

    /**
     * mark is stored as the toggle, so one event code covers both adding and removing a bookmark.
     */
    @Override
    public void trackPageBookmark(ICatalogItem item, IPage indexPage, boolean mark) {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackPageBookmark");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_BOOKMARK, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setMagazine(item.getMagazineId());
        event.setIssue(indexPage.getIssueId());
        event.setPage(indexPage.getId());
        event.setToggle(mark);
        trackEvent(event);
    }

    /**
     * bind is stored as the toggle, in the same way as for bookmarks.
     */
    @Override
    public void trackPageBind(ICatalogItem item, IPage indexPage, boolean bind) {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackPageBind");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_BIND, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setMagazine(item.getMagazineId());
        event.setIssue(indexPage.getIssueId());
        event.setPage(indexPage.getId());
        event.setToggle(bind);
        trackEvent(event);
    }

    /**
     * The state comes from the caller, so a START and END pair yields one session event with its
     * duration.
     */
    @Override
    public void trackPageMarkerSession(ICatalogItem item, IPage indexPage, EventState state) {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackPageMarkerSession");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_MARKER_SESSION, state);
        event.setDeviceStatus();
        event.setMagazine(item.getMagazineId());
        event.setIssue(indexPage.getIssueId());
        event.setPage(indexPage.getId());
        trackEvent(event);
    }

    /**
     * Punctual, with magazine from item and issue and page from indexPage.
     */
    @Override
    public void trackPageNote(ICatalogItem item, IPage indexPage) {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackPageNote");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_NOTE, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setMagazine(item.getMagazineId());
        event.setIssue(indexPage.getIssueId());
        event.setPage(indexPage.getId());
        trackEvent(event);
    }

    @Override
    public void trackPageShare(ICatalogItem item, IPage indexPage, String network) {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_SHARE, EventState.PUNCTUAL);
        event.setDeviceStatus();
        event.setMagazine(item.getMagazineId());
        event.setIssue(indexPage.getIssueId());
        event.setPage(indexPage.getId());
        trackEvent(event);
    }

    @Override
    public void trackArticleTextView(ICatalogItem item, IArticle article,
            EventState state) {
        XRLog.d("trackArticleTextView: article: "
                + article + " type:" + state);

        if (!mTrackerEnabled) {
            return;
        }

    }

    @Override
    public void trackArticleTextBookmark(/* TODO define params */boolean bookmark) {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("");
    }

    @Override
    public void trackArticleTextNote(/* TODO define params */) {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("");
    }

    @Override
    public void trackArticleTextTool(/* TODO define params */) {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("");
    }

    @Override
    public void trackArticleTextHighlight(/* TODO define params */) {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("");
    }

    @Override
    public void trackArticleTextSpeech(EventState state) {

        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("");
    }

    /**
     * Clears magazine, issue, page and article data, so the event carries only the section, banner
     * fields and device status.
     */
    @Override
    public void trackBannerView(VPAppSection section, String bannerId, String bannerName,
            VPTrackerEvent2.VPTrackerBannerType type) {
        if (!mTrackerEnabled) {
            return;
        }

        XRLog.d("trackBannerView");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.BANNER_VIEW, EventState.PUNCTUAL);
        event.setDeviceStatus();

        event.setAppSection(section);
        event.setBannerData(bannerId, bannerName, type);
        event.setMagazine(null);
        event.setIssue(null);
        event.setPage(null);
        event.setArticleData("");

        trackEvent(event);
    }

    /**
     * Like a banner view, but also records which action was taken and its details.
     */
    @Override
    public void trackBannerAction(VPAppSection section, String bannerId, String bannerName,
            VPTrackerBannerType type, VPTrackerBannerAction action, String actionDetails) {
        if (!mTrackerEnabled) {
            return;
        }
        XRLog.d("trackBannerAction");

        VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.BANNER_ACTION, EventState.PUNCTUAL);
        event.setDeviceStatus();

        event.setAppSection(section);
        event.setBannerData(bannerId, bannerName, type, action, actionDetails);
        event.setMagazine(null);
        event.setIssue(null);
        event.setPage(null);
        event.setArticleData("");


        trackEvent(event);

    }

	@Override
	public void trackIssueDownloadFull(ICatalogItem item, EventState state) {
		
	}

	@Override
	public void trackReaderView(VPAppSection caller, ICatalogItem issue, ArrayList<IPage> pages, EventState type) {
		
	}

	@Override
	public void trackViewerToolInteraction(ICatalogItem issue, ViewerTool tool) {
		
	}

}
