/*
 * Runs the newsstand's main screen: onCreate takes the configuration, purchase manager and issue
 * controllers from the application singleton, builds a navigation drawer from the "tray.sections"
 * configuration, opens the home fragment, warns about unsent receipts and starts push
 * registration. Each drawer entry stores the name of a public method of this activity plus typed
 * arguments, and a click hands them to VPUtilities.reflectAction, so the action* methods are what
 * the configuration can call. Screens are swapped through showFragment, which pushes every
 * fragment onto the back stack under its tag. A back stack listener keeps the selected drawer
 * item, mCurrentFragmentTag and mCurrentAppSection matched to the top entry, and issue actions and
 * download results are forwarded to controllers supplied by the application.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gcm.GCMRegistrar;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.archive.FragmentArchive;
import com.selsaria.viewerplus.application.newsstand.issue.DownloadResultHandler;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActions;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActionsController;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueDownloadResultController;
import com.selsaria.viewerplus.application.newsstand.panels.FragmentNewsstandPanelsConfigurator;
import com.selsaria.viewerplus.application.newsstand.saveditem.fragments.FragmentSavedBinders;
import com.selsaria.viewerplus.application.newsstand.saveditem.fragments.FragmentSavedBookmarks;
import com.selsaria.viewerplus.application.newsstand.saveditem.fragments.FragmentSavedHighLights;
import com.selsaria.viewerplus.application.newsstand.saveditem.fragments.FragmentSavedNotes;
import com.selsaria.viewerplus.application.settings.VPPreferenceActivity;
import com.selsaria.viewerplus.application.settings.language.VPLanguageSelectionActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleFragmentActivity;
import com.selsaria.viewerplus.core.VPLogUtils;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.pushNotification.VPGCMBaseIntentService;
import com.selsaria.viewerplus.core.pushNotification.VPGCMClient;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.fragments.VPFragment;
import com.selsaria.viewerplus.ui.rss.VPRssFragment;
import com.selsaria.viewerplus.ui.summary.SummaryActivity;
import com.selsaria.viewerplus.ui.tray.TrayLoginView;
import com.selsaria.viewerplus.ui.tray.item.TrayItem;
import com.selsaria.widget.drawer.XRDrawer;
import com.selsaria.widget.drawer.adapter.XRDrawerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implements the issue and download callbacks by forwarding each one, with this activity as the
 * first argument, to controllers that the application singleton supplies in onCreate.
 */
public class VPBaseNewsstandActivity extends VPLifeCycleFragmentActivity implements IIssueActions, DownloadResultHandler, VPTrackerSectionInterface, FragmentNewsstandPanelsConfigurator {

    /**
     * Used for both the login and the language selection activities; onActivityResult only logs
     * this code on RESULT_OK and sends every other request code to the purchase manager.
     */
    public static final int REQUEST_CODE_RELOAD_CATALOG = 100;
    /**
     * Static, so it is read once when the class loads and is shared by all instances of this
     * activity and its subclasses.
     */
    protected static final VPApplication vpApplication = VPApplication.getInstance();

    protected IPurchaseManager purchaseManager;
    protected VPConfiguration vpConf;
    protected DrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle mDrawerToggle;
    private XRDrawer mDrawer;
    private List<TrayItem> mItemsList;
    private XRDrawerAdapter<TrayItem> mAdapter;
    /**
     * Tag of the fragment on top of the back stack, written only by the back stack listener;
     * starting as an empty string lets the first canInstantiateFragmentWithTag check pass for any
     * non-empty tag.
     */
    private String mCurrentFragmentTag = "";
    protected IIssueActionsController mIssueActionsController;
    protected IIssueDownloadResultController mIssueDownloadResultController;

    /**
     * Value returned by getSectionName; it stays ISSUE_CATALOG until the first back stack change
     * replaces it with the section of the top fragment.
     */
    private VPAppSection mCurrentAppSection = VPAppSection.ISSUE_CATALOG;
    /**
     * Set only while the backend push registration runs in the background; onPostExecute sets it
     * back to null.
     */
    private AsyncTask<Void, Void, Void> mPushNotificationRegisterTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XRLog.v("onCreate");

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // These fields are filled before the drawer is built, because createTrayItemList and
        // launchGCMRegisterTask read vpConf.
        vpConf = vpApplication.getVPConfiguration();
        purchaseManager = vpApplication.getPurchaseManager();
        mIssueActionsController = vpApplication.getIssueActionsController();
        mIssueDownloadResultController = vpApplication.getIssueDownloadResultController();
        // Sugli smartphone ammessa solo orientazione PORTRAIT
        if (!VPUtilities.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // isTrayEnabled picks the layout; the later null checks on mDrawer let onCreate finish
        // when the chosen layout has no view with the id drawer.
        setContentView(isTrayEnabled() ? R.layout.fragments_container : R.layout.fragments_container_no_tray);

        // Ottengo il drawer layout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Ottengo il drawer
        mDrawer = (XRDrawer) findViewById(R.id.drawer);

        if (mDrawer != null) {
            // The footer is inflated with no parent and attached only through addFooterView, so it
            // belongs to the drawer list rather than to the layout.
            mDrawer.addFooterView(getLayoutInflater().inflate(R.layout.drawer_footer_item, null));
        }

        // Setup tray login view
        TrayLoginView trayLoginView = new TrayLoginView(this);
        // The login view is created even when there is no drawer, but it is only shown as the
        // adapter header; a click routes to actionLogin.
        trayLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionLogin(v);
            }
        });

        // populate items
        mItemsList = createTrayItemList();

        if (mDrawer != null) {

            // create dawer adapter
            mAdapter = new XRDrawerAdapter<TrayItem>(this, mItemsList, mDrawer) {

                @Override
                public boolean hasHeader() {
                    // Read from the configuration on every call, with true as the default when
                    // "tray.enableLogin" is missing, so the header shows unless it is switched
                    // off.
                    return VPApplication.getInstance().getVPConfiguration().getBooleanForKey("tray.enableLogin", true);
                }

                @Override
                public View onCreateHeaderView(ViewGroup parent, int headerOrFooter) {
                    // Returns the same TrayLoginView instance every time, captured from the local
                    // variable above.
                    return trayLoginView;
                }
            };

            // set adapter item selection callback
            mAdapter.setOnItemClickListener(new XRDrawerAdapter.OnDrawerItemClickListener() {
                @Override
                public void onItemClick(View view, int position, int id) {
                    TrayItem trayItem = mAdapter.getItem(position);
                    // Items whose isSelectable() is false are ignored, and the drawer is left
                    // open.
                    if (!trayItem.isSelectable()) return;
                    String selectedAction = trayItem.getAction();
                    Object[] args = trayItem.getActionArgs();
                    Class<?>[] argsTypes = trayItem.getActionArgsTypes();
                    // The configured method name and its parallel argument arrays are passed to
                    // VPUtilities.reflectAction with this activity as the target; an item with no
                    // params passes empty arrays.
                    VPUtilities.reflectAction(VPBaseNewsstandActivity.this, selectedAction, args, argsTypes);
                    // The drawer closes after the action has been invoked, even when that action
                    // started another activity.
                    mDrawerLayout.closeDrawers();
                }
            });

            // set the adapter
            mDrawer.setAdapter(mAdapter);

            // Passing 0 for both description resources means no accessibility string is supplied
            // for opening or closing the drawer.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0 /* "open drawer" description */, 0
            /* "close drawer" description */) {

                /** Called when a drawer has settled in a completely closed state. */
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    invalidateOptionsMenu(); // creates call to
                                             // onPrepareOptionsMenu()
                }

                /** Called when a drawer has settled in a completely open state. */
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    invalidateOptionsMenu(); // creates call to
                                             // onPrepareOptionsMenu()
                }
            };
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            // Synced here and again in onPostCreate, once the state the drawer layout restored
            // from savedInstanceState is known.
            mDrawerToggle.syncState();

            // Registered only when the drawer exists; without it mCurrentFragmentTag stays empty
            // and the section stays ISSUE_CATALOG, so no repeat-screen guard applies.
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

                @Override
                public void onBackStackChanged() {
                    // Works because showFragment uses the same string as the back stack entry name
                    // and the fragment tag, so the top entry's name finds the visible fragment.
                    String tag = getVisibleFragment().getTag();
                    mAdapter.setSelectedItemWithId(tag);
                    mCurrentFragmentTag = tag;
                    // The cast assumes every fragment added with a tag to this manager is a
                    // VPFragment; the section it reports is what getSectionName returns
                    // afterwards.
                    mCurrentAppSection = ((VPFragment) getSupportFragmentManager().findFragmentByTag(tag)).getSectionName();
                    XRLog.v("onBackStackChanged -> fragmentTag: %s mCurrentAppSection: %s", tag, mCurrentAppSection);

                }
            });
        }

        // Apro la home
        launchFragmentHome();

        // Alert ricevute non inviate
        showPendingSendReceiptAlert();

        // Push registration runs last, after the UI and the home fragment are set up, and returns
        // at once when it is off in the configuration.
        launchGCMRegisterTask();
    }

    /**
     * Reads the last back stack entry, so it needs at least one entry on the stack; the home
     * fragment's transaction in onCreate provides it.
     */
    private VPFragment getVisibleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
        String currentTag = backStackEntry.getName();
        VPFragment currentFragment = (VPFragment) getSupportFragmentManager().findFragmentByTag(currentTag);
        return currentFragment;
    }

    /**
     * Apro il Fragment della Home
     */
    private void launchFragmentHome() {
        // Home goes through showFragment like any other screen, so it becomes the first back stack
        // entry, which onBackPressed treats as the point to leave the activity.
        VPFragment fragment = instantiateHomeFragment();
        showFragment(fragment, getResources().getString(R.string.fragment_home_name));
    }

    @Override
    public String magazineId() {
        // Always the main magazine id from the configuration, whichever screen is visible.
        return VPApplication.getInstance().getVPConfiguration().getMainMagazineId();
    }

    protected VPFragment instantiateHomeFragment() {
        XRLog.v("instantiateHomeFragment");
        try {
            // The fragment class comes from the application class loader and is built with its
            // no-argument constructor.
            return (VPFragment) vpApplication.getVPClassLoader().getNewsstandFragmentClass().newInstance();
        } catch (InstantiationException e) {
            XRLog.e("InstantiationException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            XRLog.e("IllegalAccessException: " + e.getMessage());
        }
        // Fallback used when newInstance throws InstantiationException or IllegalAccessException;
        // other exceptions, such as a failed cast, are not caught here.
        return new FragmentNewsstandPanels();
    }

    /**
     * Creo gli elementi del Drawer a partire dalle configurazioni del progetto
     */
    @SuppressWarnings("unchecked")
    protected ArrayList<TrayItem> createTrayItemList() {
        // Each configured section adds an optional header item, followed by one TrayItem for each
        // entry in its "items" list, all in configuration order.
        ArrayList<TrayItem> list = new ArrayList<TrayItem>();
        List<Map<String, Object>> sections = vpConf.getElementsForKey("tray.sections");
        for (Map<String, Object> sectionMap : sections) {

            // A section with an empty label gets no header item, so its entries directly follow
            // the previous section's entries.
            String sectionLabel = vpConf.getValueForKey(sectionMap, "label").stringValue();
            List<Map<String, Object>> items = vpConf.getElementsForKey(sectionMap, "items");

            // initialize section
            if (!sectionLabel.equals(""))
                list.add(new TrayItem(null, -1, sectionLabel, true, null, null, null));

            for (Map<String, Object> itemMap : items) {

                // get item properties
                String label = vpConf.getValueForKey(itemMap, "label").stringValue();
                // The icon value is resolved to a drawable resource id through this context;
                // header items use -1 in that position instead.
                int icon = vpConf.getValueForKey(itemMap, "icon").drawableValue(this);
                String action = vpConf.getValueForKey(itemMap, "action").stringValue();
                List<Map<String, Object>> params = vpConf.getElementsForKey(itemMap, "params");
                // Id defaults to null when missing; the adapter's setSelectedItemWithId is later
                // called with fragment tags, so an item's id decides whether it can be highlighted
                // for a screen.
                String id = vpConf.getStringForKey(itemMap, "id", null);

                // parse arguments
                List<Class<?>> argsTypes = new LinkedList<Class<?>>();
                List<Object> argsValues = new LinkedList<Object>();
                for (Map<String, Object> param : params) {
                    // Each "arg" value gives a type and a value; the two lists are filled in step,
                    // so the order of "params" is the order of the method's parameters.
                    Pair<Class<?>, Object> arg = vpConf.getValueForKey(param, "arg").getTypeValuePair();
                    argsTypes.add(arg.first);
                    argsValues.add(arg.second);
                }

                // create item
                TrayItem item = new TrayItem(id, icon, label, false, action, argsValues.toArray(), argsTypes.toArray(new Class<?>[0]));
                list.add(item);
            }
        }
        return list;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after the activity restores its state, so the icon matches
        // whether the drawer is open.
        if (isTrayEnabled())
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must see configuration changes to keep its indicator right after rotation on
        // tablets.
        if (isTrayEnabled())
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        XRLog.v("onResume");

        // if is opened by notification track
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean returns false when the extra is missing, so only intents built by the
            // push service count as opened by a notification.
            boolean isOpenedByPush = extras.getBoolean(VPGCMBaseIntentService.EXTRA_OPEN_PUSH);
            if (isOpenedByPush) {
                XRLog.d("isOpenedByPush: " + isOpenedByPush);
                VPApplication.getInstance().getVPTracker2().trackPushOpenApp();
            }
        }
    }

    @Override
    protected void onPause() {
        XRLog.v("onPause");
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XRLog.d("onActivityResult with requestCode %d, resultCode %d", requestCode, resultCode);
        // Login and language selection share this code and only log on success; every other
        // request code goes to the purchase manager's own handling.
        if (requestCode == REQUEST_CODE_RELOAD_CATALOG) {
            if (resultCode == Activity.RESULT_OK)
                XRLog.d("REQUEST_CODE_RELOAD_CATALOG");
        } else {
            // gestion interna del purchase manager
            purchaseManager.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it handles it we are done
        if (isTrayEnabled() && mDrawerToggle.onOptionsItemSelected(item))
            return true;
        int id = item.getItemId();
        // The home icon finishes the activity only when the drawer toggle did not take the event.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_settings) {
            actionSettings();
            return true;
        } else if (id == R.id.action_website) {
            actionCustomerWebSite(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, and the back stack is left untouched on that press.
        if (mDrawer != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            // Name of the top back stack entry, which is the tag of the screen on top.
            String currentTag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();

            // Se mi trovo nella schermata principale, con back faccio uscire
            // dall'applicazione
            if (getSupportFragmentManager().getBackStackEntryCount() == 1 || currentTag.equals(getResources().getString(R.string.fragment_home_name))) {
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Controllo di non tornare sullo stesso Fragment
     */
    protected boolean canInstantiateFragmentWithTag(String fragmentTag) {
        // Reopening the screen that is already on top is skipped; any other tag passes even if
        // that screen is deeper in the back stack, which then gets a second entry.
        if (!fragmentTag.equals(mCurrentFragmentTag))
            return true;
        else
            return false;
    }

    /**
     * Visualizzo il fragment nell'activity e lo inserisco del back stack
     * 
     * @param fragment
     *            - Fragment da visualizzare
     */
    public void showFragment(VPFragment fragment, String fragmentTag) {

        XRLog.d("showFragment -> fragmentTag: %s, currentFragmentTag: %s", fragmentTag, mCurrentFragmentTag);

        // Every call adds a new back stack entry named after the tag; the only guard against
        // repeats is the caller's canInstantiateFragmentWithTag check.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Aggiungo il Fragment precedentemente visualizzato ao back stack
        fragmentTransaction.addToBackStack(fragmentTag);

        // Visualizzo il Fragment new e la inserisco nel back stack
        fragmentTransaction.replace(R.id.main_fragment, fragment, fragmentTag);

        // Effettuo il commit della transazione
        fragmentTransaction.commit();
    }

    /**
     * Visualizzo un messaggio di avviso in caso di acquisti non ancora
     * abilitati
     */
    private void showPendingSendReceiptAlert() {
        /* Se esistono ricevute salvate ma non ancora inviate */
        boolean existNodesNotsent = VPApplication.getInstance().getReceiptManager().haveStoredSendReceiptData();
        // OK starts a transaction restore behind a wait dialog that the restore callback
        // dismisses; cancel only closes the alert and leaves the stored receipts as they are.
        if (existNodesNotsent) {
            /* Avviso che esistono acquisti non abilitati */
            VPAlertsUtils.showAlert(this, getResources().getString(R.string.alert_not_active_purchases), android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            final VPWaitDialog ad = new VPWaitDialog(VPBaseNewsstandActivity.this);
                            ad.show();
                            OnRestoreTransactionComplete callback = new OnRestoreTransactionComplete() {

                                @Override
                                public void onRestoreTransactionComplete() {
                                    ad.dismiss();
                                }
                            };
                            // The wait dialog stays up until the purchase manager calls
                            // onRestoreTransactionComplete.
                            purchaseManager.restoreTransactions(callback);
                        }
                    }, android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Apro una schermata di Login o Settings a seconda se l'utente sia loggato
     * o meno
     */
    public void actionLogin(View v) {
        // View-taking variant used as a click handler; it ignores the view.
        actionLogin();
    }

    /**
     * Apro una schermata di Login o Settings a seconda se l'utente sia loggato
     * o meno
     */
    public void actionLogin() {
        XRLog.v("actionLogin");
        // A logged-in user gets the settings activity with no result expected; otherwise login
        // opens for a result under REQUEST_CODE_RELOAD_CATALOG.
        if (VPApplication.getInstance().getUserManager().isUserLoggedIn()) {
            startActivity(new Intent(this, vpApplication.getVPClassLoader().getSettingsActivityClass()));
        } else {
            startActivityForResult(new Intent(this, vpApplication.getVPClassLoader().getLoginActivityClass()), REQUEST_CODE_RELOAD_CATALOG);
        }

    }

    public void actionFooter(View v) {
        XRLog.v("actionFooter");
        if (mDrawerLayout != null) {
            // Opens a fixed page in the in-app web view with a fixed title, and only when the
            // drawer layout exists; without it this method does nothing.
            actionWebView("http://publisher.example/it/home", "Publisher");
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * Only closes the drawer; it opens nothing.
     */
    public void actionHeader(View v) {
        XRLog.v("actionHeader");
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * Apro il fragment della home
     */
    public void actionHome() {
        XRLog.v("actionHome");
        // A fresh home fragment is built on each call; the guard skips it only when home is
        // already the top screen.
        if (canInstantiateFragmentWithTag(getResources().getString(R.string.fragment_home_name))) {
            VPFragment fragment = instantiateHomeFragment();
            showFragment(fragment, getResources().getString(R.string.fragment_home_name));
        }
    }

    /**
     * Apro il fragment dei binder salvati
     */
    public void actionBinder() {
        XRLog.v("actionBinder");
        // Like the other saved-item and archive actions, it builds a new fragment and shows it
        // under its resource tag unless that tag is already on top.
        if (canInstantiateFragmentWithTag(getResources().getString(R.string.fragment_binder_name))) {
            FragmentSavedBinders fragment = new FragmentSavedBinders();
            showFragment(fragment, getResources().getString(R.string.fragment_binder_name));
        }
    }

    /**
     * Apro il fragment dei preferiti
     */
    public void actionBookmark() {
        XRLog.v("actionBookmark");
        if (canInstantiateFragmentWithTag(getResources().getString(R.string.fragment_bookmark_name))) {
            FragmentSavedBookmarks fragment = new FragmentSavedBookmarks();
            showFragment(fragment, getResources().getString(R.string.fragment_bookmark_name));
        }
    }

    /**
     * Apro il fragment degli archivi
     */
    public void actionArchive() {
        XRLog.v("actionArchive");
        if (canInstantiateFragmentWithTag(getResources().getString(R.string.fragment_archive_name))) {
            FragmentArchive fragment = new FragmentArchive();
            showFragment(fragment, getResources().getString(R.string.fragment_archive_name));
        }
    }

    public void actionNotes() {
        XRLog.v("actionNotes");
        if (canInstantiateFragmentWithTag(getResources().getString(R.string.fragment_notes_name))) {
            FragmentSavedNotes fragment = new FragmentSavedNotes();
            showFragment(fragment, getResources().getString(R.string.fragment_notes_name));
        }
    }

    public void actionHighlights() {
        XRLog.v("actionHighlights");
        if (canInstantiateFragmentWithTag(getResources().getString(R.string.fragment_highlights_name))) {
            FragmentSavedHighLights fragment = new FragmentSavedHighLights();
            showFragment(fragment, getResources().getString(R.string.fragment_highlights_name));
        }
    }

    /**
     * Apro una webview
     * 
     * @param url
     *            - Url da visualizzare
     */
    public void actionWebView(String url, String toolbarTitle) {
        XRLog.v("actionWebView");
        // The web view opens only with a connection, with fitContent set to true; otherwise a
        // toast is shown and nothing opens.
        if (VPUtilities.isConnectionAvailable()) {

            Intent intent = new Intent(this, VPWebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("label", toolbarTitle);
            intent.putExtra("fitContent", true);
            startActivity(intent);

        } else

            VPToastUtils.showToast(R.string.connection_not_available);
    }

    /**
     * Apro il browser
     * 
     * @param url
     *            - Url da visualizzare
     */
    public void actionBrowser(String url) {
        // Hands the URL to any activity that handles ACTION_VIEW, with no connectivity check,
        // unlike the web view actions.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public void actionWebViewNoFitContent(String url, String toolbarTitle) {
        XRLog.v("actionWebViewNoFitContent");
        // Returns without action when VPStringUtilities.checkString rejects the url with a limit
        // of 1.
        if (!VPStringUtilities.checkString(url, 1)) {
            return;
        }

        if (url.startsWith("file:///") || VPUtilities.isConnectionAvailable()) {
            Intent intent = new Intent(this, VPWebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("label", toolbarTitle);
            startActivity(intent);
        } else
            VPToastUtils.showToast(R.string.connection_not_available);
    }

    /**
     * Metodo per Aprire una Intent per aprire la pagina dello store della webapp
     * 
     * @param appId
     *            - id applicazione webapp
     */
    public void actionStoreLink(String appId) {
        XRLog.v("actionStoreLink");
        VPConfiguration.Store store = vpConf.getStore();
        switch (store) {
            case NONE:
            case PLAYSTORE:
            case KOBO: {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=" + appId));
                startActivity(marketIntent);
                break;
            }

            case AMAZON:
                Intent amzinIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + appId));
                amzinIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(amzinIntent);
                break;

            case SAMSUNG:
                Intent samsungIntent = new Intent();
                samsungIntent.setData(Uri.parse("samsungapps://ProductDetail/" + appId));
                startActivity(samsungIntent);
                break;
        }
    }

    /**
     * Apro la schermata delle impostazioni
     */
    public void actionSettings() {
        XRLog.v("actionSettings");
        startActivity(new Intent(this, VPPreferenceActivity.class));
    }

    /**
     * Apro il fragment per visualizzare gli articoli del feed rss
     * 
     * @param rssPath
     *            - String path dell'RSS
     * @param headers
     *            - String headers separati da ";" all'interno della stringa
     *            header:value,
     * @param label
     *            - String label con il nome della barra
     */
    public void actionNews(String rssPath, String headers, String label) {
        // Uses "UTF-8" as the encoding for the feed.
        actionNews(rssPath, headers, label, "UTF-8");

    }

    /**
     * Apro il fragment per visualizzare gli articoli del feed rss
     * 
     * @param rssPath
     *            - String path dell'RSS
     * @param headers
     *            - String headers separati da ";" all'interno della stringa
     *            header:value,
     * @param label
     *            - String label con il nome della barra
     * @param encoding
     *            - encoding da usare per l'RSS
     */
    public void actionNews(String rssPath, String headers, String label, String encoding) {
        XRLog.v("actionNews");
        if (canInstantiateFragmentWithTag(getResources().getString(R.string.fragment_rss_name))) {

            VPRssFragment fragment = new VPRssFragment();

            // assegno gli headers se esistono
            Map<String, String> headersParsed = new HashMap<String, String>();
            // Header pairs are split on ";" and then on ":"; for example "Accept:xml;Lang:it"
            // gives two entries, while a part with no colon or with more than one is dropped; an
            // empty string gives an empty map.
            if (headers.length() > 0) {
                String headersValues[] = headers.split(";");
                for (int i = 0; i < headersValues.length; i++) {
                    String[] headerValue = headersValues[i].split(":");
                    if (headerValue.length == 2)
                        headersParsed.put(headerValue[0], headerValue[1]);
                }
            }

            // set recover parameters
            fragment.setRssPath(rssPath);
            // All settings are applied before showFragment, so the fragment has its feed path,
            // headers, label and encoding once the transaction commits.
            fragment.setHeaders(headersParsed);
            fragment.setLabel(label);
            fragment.setEncoding(encoding);

            // launch fragment
            showFragment(fragment, getResources().getString(R.string.fragment_rss_name));
        }
    }

    public void actionSubscriptions() {
        XRLog.v("actionSubscriptions");
        // The subscription activity class comes from the application class loader, so the
        // configuration can replace it.
        startActivity(new Intent(this, vpApplication.getVPClassLoader().getSubscriptionActivityClass()));
    }

    public void actionSelectLanguage() {
        // Shares the login request code, so its result is only logged and never passed to the
        // purchase manager.
        startActivityForResult(new Intent(this, VPLanguageSelectionActivity.class), REQUEST_CODE_RELOAD_CATALOG);
    }

    public void actionFaq() {
        Intent i = new Intent(this, VPWebViewActivity.class);
        // The FAQ URL comes from the configuration and opens without a connectivity check and
        // without fitContent.
        i.putExtra("url", vpConf.getFaqURL());
        i.putExtra("label", getResources().getString(R.string.faq));
        startActivity(i);
    }

    public void actionTerms() {
        Intent i = new Intent(this, VPWebViewActivity.class);
        // The terms page URL is a string resource rather than configuration, and it opens with
        // fitContent set.
        i.putExtra("url", getResources().getString(R.string.terms_link));
        i.putExtra("label", getResources().getString(R.string.pref_terms));
        i.putExtra("fitContent", true);
        startActivity(i);
    }

    public void actionPrivacy() {
        Intent i = new Intent(this, VPWebViewActivity.class);
        i.putExtra("url", vpConf.getPrivacyURL());
        i.putExtra("label", getResources().getString(R.string.privacy));
        startActivity(i);
    }

    public void actionContactUs() {
        // The user id is empty when no user is set; otherwise it is the current user's id.
        String userId = VPApplication.getInstance().getUserManager().getUser() != null ? VPApplication.getInstance().getUserManager().getUser().getId() : "";
        // Subject is the app name, " - ", then the store name, for example "Reader - PLAYSTORE" if
        // the store's getName returned that.
        String subject = getResources().getString(R.string.app_name) + " - " + vpConf.getStore().getName();

        // Each line of the body is a localized label, " : ", the value, and a newline, covering
        // app, device, OS, locale, user and storage details.
        StringBuilder message = new StringBuilder();
        message.append(getResources().getString(R.string.email_app_name) + " : " + getString(R.string.app_name) + "\n");
        message.append(getResources().getString(R.string.email_android_device_name) + " : " + VPUtilities.getDeviceName() + "\n");
        message.append(getResources().getString(R.string.email_android_device_model) + " : " + VPUtilities.getDeviceModel() + "\n");
        message.append(getResources().getString(R.string.email_android_device_id) + " : " + VPUtilities.getAndroidDeviceId() + "\n");
        message.append(getResources().getString(R.string.email_os_type) + " : " + VPUtilities.getOSType() + "\n");
        message.append(getResources().getString(R.string.email_os_version) + " : " + VPUtilities.getOSVersion() + "\n");
        message.append(getResources().getString(R.string.email_app_version_name) + " : " + VPUtilities.getAppVersionName() + "\n");
        message.append(getResources().getString(R.string.email_app_version_code) + " : " + VPUtilities.getAppVersionCode() + "\n");
        message.append(getResources().getString(R.string.email_current_locale) + " : " + getResources().getConfiguration().locale + "\n");
        message.append(getResources().getString(R.string.email_user_id) + " : " + userId + "\n");
        message.append(getResources().getString(R.string.email_internal_disk_total_space) + " : " + VPUtilities.getInternalTotalSpace() + "\n");
        message.append(getResources().getString(R.string.email_internal_disk_free_space) + " : " + VPUtilities.getInternalFreeSpace() + "\n");
        message.append(getResources().getString(R.string.email_external_disk_total_space) + " : " + VPUtilities.getExternalTotalSpace() + "\n");
        message.append(getResources().getString(R.string.email_external_disk_free_space) + " : " + VPUtilities.getExternalFreeSpace() + "\n");

        // Sent to the configured support address with an empty bcc.
        onSendContactUsEmail(subject, vpConf.getSupportMail(), "", message.toString());
    }

    /**
     * Send "contact us" email with provided mail data
     * 
     * @param subject
     *            the mail subject
     * @param to
     *            the mail destination
     * @param bcc
     *            the mail hidden destination
     * @param message
     *            the mail message
     */
    protected void onSendContactUsEmail(String subject, String to, String bcc, String message) {
        // The report is written to debug.txt in the external cache directory, and that file's path
        // is what gets attached to the mail.
        File file = new File(getExternalCacheDir(), "debug.txt");
        VPUtilities.writeStringToFile(message, file, true);

        // if support logging enabled get logs files and attach them to the mail
        if (VPApplication.getInstance().getVPConfiguration().supportLoggingEnabled()) {
            String attach = VPLogUtils.getLogFilesZipPath();
            VPUtilities.sendMailMultiple(this, getResources().getString(R.string.app_name), to, subject, bcc, file.getAbsolutePath(), attach);
        } else {
            VPUtilities.sendMail(this, getResources().getString(R.string.app_name), to, subject, bcc, file.getAbsolutePath());
        }
    }

    public void showSummary(Integer r, String strID) {
        Intent i = new Intent(this, SummaryActivity.class);
        // The integer is widened to long for the "item" extra, so r must not be null.
        i.putExtra("item", r.longValue());
        i.putExtra("appId", strID);
        startActivity(i);
    }

    @Override
    public String getActionBarLabel() {
        // Returns null, so this activity supplies no action bar label of its own.
        return null;
    }

    /**
     * Apro la web site del cliente
     */
    public void actionCustomerWebSite(View v) {
        // Opens the marketing site with no toolbar title; the section is tracked even when no
        // connection is available and only a toast appears.
        actionWebView(vpConf.getMarketingWebSite(), null);
        vpApplication.getVPTracker2().trackAppSectionOpen(VPAppSection.WEBSITE);
    }

    /* -------------------------------------------------------------------------------------- */
    /* --------------------- implementation interface IIssueActions ------------------------- */
    /* -------------------------------------------------------------------------------------- */

    @Override
    public void readIssue(View v, String appId, ICatalogItem item) {
        // Each issue action below passes this activity as the first argument, so the controller
        // can start activities or dialogs from it.
        mIssueActionsController.readIssue(this, v, appId, item);
    }

    @Override
    public void deleteIssue(View v, String appId, ICatalogItem item) {
        mIssueActionsController.deleteIssue(this, v, appId, item);
    }

    @Override
    public void subscribe(View v, String appId, ICatalogItem item) {
        mIssueActionsController.subscribe(this, v, appId, item);
    }

    @Override
    public void previewIssue(View v, String appId, ICatalogItem item) {
        mIssueActionsController.previewIssue(this, v, appId, item);
    }

    @Override
    public void showSummary(View v, String appId, ICatalogItem item) {
        mIssueActionsController.showSummary(this, v, appId, item);
    }

    @Override
    public void downloadIssue(View v, String appId, ICatalogItem item) {
        mIssueActionsController.downloadIssue(this, v, appId, item);
    }

    @Override
    public void interruptDownload(View v, String appId, ICatalogItem item) {
        mIssueActionsController.interruptDownload(this, v, appId, item);
    }

    @Override
    public void resumeDownload(View v, String appId, ICatalogItem item) {
        // in the same way of download
        downloadIssue(v, appId, item);
    }

    @Override
    public void purchaseIssue(View v, String appId, ICatalogItem item) {
        mIssueActionsController.purchaseIssue(this, v, appId, item);
    }

    @Override
    public void showMonohead(View v, String appId, ICatalogItem item, Map<String, String> monohead_params) {
        mIssueActionsController.showMonohead(this, v, appId, item, monohead_params);
    }

    @Override
    public void handleDownloadResult(IssueDownloadResult result) {
        // Download results go to the download result controller with this activity as the context.
        mIssueDownloadResultController.onIssueDownloadResult(this, result);
    }

    /* -------------------------------------------------------------------------------------- */
    /* ------------ implementation interface FragmentNewsstandPanelsConfigurator ------------ */
    /* -------------------------------------------------------------------------------------- */

    @Override
    public List<VPPanel> getPanels() {
        // Panels are read from the configuration on every call, not stored.
        return VPApplication.getInstance().getVPConfiguration().getPanelConfiguration().getPanels();
    }

    @Override
    public VPAppSection getSectionName() {
        // Reports the section set by the back stack listener, or ISSUE_CATALOG before any change.
        return mCurrentAppSection;
    }

    /* -------------------------------------------------------------------------------------- */
    /* ------------------------------ GCM push notifications -------------------------------- */
    /* -------------------------------------------------------------------------------------- */

    /**
     * Register google push notification service
     */
    private void launchGCMRegisterTask() {

        // check if google cloud messaging is enabled
        if (!vpConf.isGoogleCloudMessagingEnabled()) return;

        XRLog.d("launchGCMRegisterTask");

        // check is device supports gcm
        try {
            // checkDevice throws UnsupportedOperationException on devices without GCM support;
            // registration then stops after logging it.
            GCMRegistrar.checkDevice(this);
        } catch (UnsupportedOperationException e) {
            XRLog.e("UnsupportedOperationException: check google play services!");
            return;
        }

        // Make sure the manifest was properly set
        GCMRegistrar.checkManifest(this);

        final String regId = GCMRegistrar.getRegistrationId(this);
        XRLog.d("GCM regId = " + regId);

        // An empty registration id means the device has no GCM registration yet, so it registers
        // with the configured sender id.
        if (regId.equals("")) {
            // Automatically registers application on startup.
            GCMRegistrar.register(this, vpConf.getGoogleCloudMessagingSenderId());
        } else {
            // Device is already registered on GCM, check server.
            if (GCMRegistrar.isRegisteredOnServer(VPBaseNewsstandActivity.this)) {
                XRLog.i("GCM: device already registered");
            } else {
                // Try to register again, but not on the UI thread.
                XRLog.w("GCM: device NOT registered");
                mPushNotificationRegisterTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        String appId = vpConf.getAppId();
                        // Runs off the UI thread; the existing GCM id and the configured app id
                        // are sent through VPGCMClient.
                        boolean registered = VPGCMClient.register(VPBaseNewsstandActivity.this, regId, appId);

                        XRLog.d("GCM: registered: " + registered);

                        // Registration with the app backend failed, so we
                        // unregister the device from GCM - the app will try
                        // to register again when it is restarted.
                        if (!registered) {
                            GCMRegistrar.unregister(VPBaseNewsstandActivity.this);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Runs on the UI thread once the background work ends, clearing the
                        // reference to the finished task.
                        mPushNotificationRegisterTask = null;
                    }

                };
                // Runs on the serial executor, so it queues behind other tasks started on that
                // executor instead of running beside them.
                mPushNotificationRegisterTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
            }
        }

    }

    /**
     * check if tray is enabled
     * 
     * @return true in case of tray enabled
     */
    protected boolean isTrayEnabled() {
        // Always true here; a subclass returning false gets the no-tray layout and skips the
        // drawer toggle calls in onPostCreate, onConfigurationChanged and onOptionsItemSelected.
        return true;
    }
}
