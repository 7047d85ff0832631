/*
 * Builds the settings screen from the settings XML resource and connects each preference it finds
 * to a handler. The handlers open a web page, a store listing, a mail composer, an account screen
 * or a dialog. onAttach stores the host activity in mActivity before onCreate uses it for the
 * action bar, and every later Intent uses it too. Login state drives the account entries: onResume
 * shows either the sign-in or the logout entry according to userManager, and a RESULT_OK from
 * login or logout refreshes the list through reloadPreferences. Five taps on the version entry
 * within two seconds open a test catalog dialog, counted by an inner CountDownTimer subclass.
 */
package com.selsaria.viewerplus.application.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.widget.BaseAdapter;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.preferences.VPPreference;
import com.selsaria.viewerplus.application.settings.user.VPSignInActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLogUtils;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.configuration.VPConfiguration.Environment;
import com.selsaria.viewerplus.core.configuration.VPConfiguration.Store;
import com.selsaria.viewerplus.core.data.catalog.CatalogNew;
import com.selsaria.viewerplus.core.data.catalog.CatalogNew.OnInitCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.io.File;

public class VPPreferenceFragment extends PreferenceFragment
{
	/**
	 * Passed with the login activity request; onActivityResult matches it and refreshes the list
	 * when the login returns RESULT_OK.
	 */
	protected static final int REQUEST_CODE_LOGIN_SUCCESS = 101;
	/**
	 * Matched in onActivityResult the same way as the login code; a RESULT_OK under it also
	 * refreshes the list.
	 */
	protected static final int REQUEST_CODE_LOGOUT_SUCCESS = 102;;
	/**
	 * Read once when the fragment is constructed, from the application singleton; it supplies the
	 * environment tags, the store, the URLs and the purchasing switch used below.
	 */
	protected final VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();
    protected AbstractVPUserManager userManager;
    protected Activity mActivity;
    private Preference mFaqPref;
    private VPPreference mAppVersionPref;
    private Preference mMailToPref;
    private Preference mRateAppPref;
    private Preference mCreditsPref;
    /**
     * Serves as the login entry when nobody is signed in and as a label showing the username
     * otherwise; onResume rewrites its title and summary each time.
     */
    protected Preference mUserAccountPref;
    private Preference mLogoutPref;
    protected Preference mSignInPref;
    private Preference mRestorePurchasesPref;
    private Preference mSubscriptionsPref;
    private Preference mTermsPref;
    private Preference mPrivacyPref;
    private Preference mTestCatalogPref;
    protected VPTrackerInterface2 mTracker = VPApplication.getInstance().getVPTracker2();
    /**
     * Category holding the account entries; onCreate removes the purchase entries from it when
     * purchasing is disabled.
     */
    protected PreferenceCategory mUserAccountCategory;
    /**
     * Null while no tap sequence is running; created on the first version tap and set back to null
     * when its two-second countdown finishes.
     */
    private EasterEggTimer mTimer;
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // onAttach runs before onCreate, so mActivity is already set when onCreate calls
        // getActionBar on it.
        mActivity = activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained instance keeps this fragment object, its fields and any running tap timer
        // when the activity is recreated, for example on rotation.
        setRetainInstance(true);
		ActionBar actionbar = mActivity.getActionBar();
		if (actionbar != null)
		{
			actionbar.setDisplayHomeAsUpEnabled(true);
		}

        userManager = VPApplication.getInstance().getUserManager();
		
        // The XML must be inflated before any findPreference call below; each lookup is
        // null-checked, so a key missing from the XML just leaves that entry unwired.
        addPreferencesFromResource(R.xml.settings);
        
        mUserAccountCategory = (PreferenceCategory)findPreference("categoryUserAccount");
        
        mFaqPref = findPreference("prefFaq");
        if (mFaqPref != null)
        {
        	// Each listener returns true to mark the click as handled; for tracked sections the
        	// open event is logged before the handler runs.
        	mFaqPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
        		
			    @Override
			    public boolean onPreferenceClick(Preference preference)
			    {
	        		mTracker.trackAppSectionOpen(VPAppSection.FAQ);
			    	onFaqPreferenceSelected();
			    	return true;
			    }
			});
        }
        
        mAppVersionPref = (VPPreference)findPreference("prefAppVersion");
        if (mAppVersionPref != null)
        {
        	// The title and summary come from format strings filled with the version name and the
        	// version code.
        	mAppVersionPref.setTitle(getResources().getString(R.string.pref_app_version, VPUtilities.getAppVersionName()));
        	
        	String summary = getResources().getString(R.string.pref_app_version_summary, VPUtilities.getAppVersionCode());
        	// Environment tags are appended in a fixed order. A DEV build with staging enabled
        	// reads "<summary> DEV - STAGING".
        	if (vpConf.getEnvironment() == Environment.DEV)
        	{
        		summary += " DEV";
        	}
        	if (vpConf.isStagingModeEnabled())
        	{
        		summary += " - STAGING";
        	}
			
			mAppVersionPref.setSummary(summary);
			
			mAppVersionPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
		    	
			    @Override
			    public boolean onPreferenceClick(Preference preference)
			    {
			    	// The handler's own return value goes back to the framework, unlike the fixed
			    	// true returned by most listeners here.
			    	return onAppVersionPreferenceSelected(preference);
			    }
			});
        }
        
        mMailToPref = findPreference("prefContactUs");
        if (mMailToPref != null)
        {
        	mMailToPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
        		
        		@Override
			    public boolean onPreferenceClick(Preference preference)
			    {
	        		mTracker.trackAppSectionOpen(VPAppSection.CONTACTS);
			    	onContactUsPreferenceSelected();
			    	return true;
			    }
			});
        }
        
        mRateAppPref = findPreference("prefRate");
        if (mRateAppPref != null)
        {
        	mRateAppPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
			    @Override
			    public boolean onPreferenceClick(Preference preference)
			    {
			    	onRateAppPreferenceSelected();
			    	return true;
			    }
			});
        }
        
        mTestCatalogPref = findPreference("prefTestCatalog");
        if (mTestCatalogPref != null)
        {
        	// The same dialog the version-tap sequence opens, reached here with a single tap when
        	// the XML contains this entry.
        	mTestCatalogPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
			    @Override
			    public boolean onPreferenceClick(Preference preference)
			    {
			    	onTestCatalogPreferenceSelected();
			    	return true;
			    }
			});
        }
        
        mCreditsPref = findPreference("prefCredits");
        if (mCreditsPref != null)
        {
        	mCreditsPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
			    @Override
			    public boolean onPreferenceClick(Preference preference)
			    {
			    	onCreditsPreferenceSelected();
			    	return true;
			    }
			});
        }
        
        mUserAccountPref = findPreference("prefAccount");
        if (mUserAccountPref != null)
        {
        	mUserAccountPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
			    @Override
			    public boolean onPreferenceClick(Preference preference)
			    {
			    	onUserAccountPreferenceSelected();
			    	return true;
			    }
			});
        }
        
        mLogoutPref = findPreference("prefLogout");
        if (mLogoutPref != null)
        {
        	mLogoutPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
			    @Override
			    public boolean onPreferenceClick(Preference preference)
			    {
			    	return onLogoutPreferenceSelected(preference);
			    }
			});
        }
        
        mSignInPref = findPreference("prefSignIn");
        if (mSignInPref != null)
        {
        	mSignInPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
			    @Override
			    public boolean onPreferenceClick(Preference preference)
			    {
			    	onSignInPreferenceSelected();
			    	return true;
			    }
			});
        }
        
        mRestorePurchasesPref = findPreference("prefRestorePurchases");
        if (mRestorePurchasesPref != null)
        {
        	// With purchasing disabled the entry is removed from the account category instead of
        	// being left without a listener; this needs mUserAccountCategory to have been found.
        	if (vpConf.isPurchasingEnabled())
        	{
	        	mRestorePurchasesPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
				{
				    @Override
				    public boolean onPreferenceClick(Preference preference)
				    {
				    	mTracker.trackPurchasesRestore(VPAppSection.SETTINGS);
				    	onRestorePurchasesPreferenceSelected();
				    	return true;
				    }
				});
        	}
        	else
        	{
        		mUserAccountCategory.removePreference(mRestorePurchasesPref);
        	}
        }

        mSubscriptionsPref = findPreference("prefSubscriptions");
        if (mSubscriptionsPref != null)
        {
        	// Same rule as restore purchases: the subscriptions entry exists on screen only when
        	// purchasing is enabled.
        	if (vpConf.isPurchasingEnabled())
        	{
        		mSubscriptionsPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
				{
				    @Override
				    public boolean onPreferenceClick(Preference preference)
				    {
				    	onSubscriptionsPreferenceSelected();
					
				    	return true;
				    }
				});
        	}
        	else
        	{
        		mUserAccountCategory.removePreference(mSubscriptionsPref);
        	}
        }
        
        mTermsPref = findPreference("prefTerms");
        if (mTermsPref != null)
        {
        	mTermsPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
        		
			    @Override
			    public boolean onPreferenceClick(Preference preference)
			    {
	        		mTracker.trackAppSectionOpen(VPAppSection.TERMS);
			    	onTermsPreferenceSelected();
			    	return true;
			    }
			});
        }
        
        mPrivacyPref = findPreference("prefPrivacy");
        if (mPrivacyPref != null)
        {
        	mPrivacyPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
        		
			    @Override
			    public boolean onPreferenceClick(Preference preference)
			    {
	        		mTracker.trackAppSectionOpen(VPAppSection.PRIVACY);
			    	onPrivacyPreferenceSelected();
			    	return true;
			    }
			});
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only RESULT_OK triggers a refresh; a cancelled login or logout leaves the list
        // unchanged.
        if (requestCode == REQUEST_CODE_LOGIN_SUCCESS)
        {
        	if (resultCode == Activity.RESULT_OK)
        	{
        		reloadPreferences();
        	}
        }
        else if (requestCode == REQUEST_CODE_LOGOUT_SUCCESS)
        {
        	if (resultCode == Activity.RESULT_OK)
        	{
        		reloadPreferences();
        	}
        }
    }
    
    @Override
    public void onResume()
    {

        // Runs before super.onResume on every resume, so the sign-in and logout entries follow the
        // current login state even after a login made in another screen.
        if (mUserAccountPref != null)
		{
    		if (userManager.isUserLoggedIn())
            {
            	mUserAccountPref.setTitle(getString(R.string.account));
            	// The summary shows the username; this relies on getUser being non-null whenever
            	// isUserLoggedIn is true.
            	mUserAccountPref.setSummary(userManager.getUser().getUsername());
            	
        		PreferenceCategory mPrefCat = (PreferenceCategory)findPreference("categoryUserAccount");
        		if (mSignInPref != null)
            	{
            		mPrefCat.removePreference(mSignInPref);
            	}
            	if (mLogoutPref != null)
            	{
            		mPrefCat.addPreference(mLogoutPref);
            	}
            }
            else
            {
            	mUserAccountPref.setTitle(getString(R.string.login));
            	// A null summary clears the username left over from an earlier logged-in state.
            	mUserAccountPref.setSummary(null);

            	PreferenceCategory mPrefCat = (PreferenceCategory)findPreference("categoryUserAccount");
            	if (mSignInPref != null)
            	{
            		mPrefCat.addPreference(mSignInPref);
            	}
            	if (mLogoutPref != null)
            	{
            		mPrefCat.removePreference(mLogoutPref);
            	}
            }
		}
        
        super.onResume();
    }
    
    /**
     * Tells the list adapter its data changed, so titles and summaries set elsewhere are redrawn
     * without rebuilding the screen.
     */
    public void reloadPreferences()
    {
    	((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
    }
        
    /**
     * Logs out, then re-initialises the catalog. The activity reports RESULT_OK and closes only
     * after the catalog init completes. If getActivity() is null by then, nothing is reported. When
     * no user is logged in this does nothing, but the click is still consumed.
     */
    protected boolean onLogoutPreferenceSelected(Preference preference)
    {
    	if (userManager.isUserLoggedIn())
    	{
    		// Logout runs first and the catalog init starts after it; the activity is finished
    		// only from the init callback.
    		userManager.logout();
    		((CatalogNew)VPApplication.getInstance().getCatalogManager().getCatalog())
    				.init(new OnInitCompleteListener()
			{
				@Override
				public void onInitComplete()
				{
					Activity activity = getActivity();
					if (activity != null)
					{
						activity.setResult(Activity.RESULT_OK);
						activity.finish();
					}
				}
			});
    	}
    	
    	return true;
    }

    // Easter Egg create a test catalog dialog
    protected boolean onAppVersionPreferenceSelected(Preference preference)
    {
		// The timer is built with a limit of 5 taps and a 2000 ms countdown. When the countdown
		// ends, onFinish resets and drops it, so the next tap starts a fresh sequence.
		if (mTimer == null)
		{
			mTimer = new EasterEggTimer(5, 2000, 2000)
			{
				@Override
				public void onFinish()
				{
					mTimer.reset();
					mTimer = null;
				}

				@Override
				public void onTick(long millisUntilFinished){ };
			};
			
			mTimer.start();
		}
		
		// The tap that reaches the limit (the fifth) opens the dialog.
		if (mTimer.getClickCount() < mTimer.getClickLimit() - 1)
		{
			// Trace: tap one creates the timer with count 0, and 0 < 4 raises the count to 1; taps
			// two to four raise it to 4; on tap five 4 < 4 fails and the else branch runs,
			// provided all five taps fell inside the two seconds.
			mTimer.click();
		}
		else
		{
			// reset cancels the countdown, so onFinish does not run for this timer.
			mTimer.reset();
			// The entry stays disabled until onTestCatalogPreferenceSelected re-enables it after
			// showing the dialog.
			mAppVersionPref.setEnabled(false);
			onTestCatalogPreferenceSelected();
		}
		
    	return true;
    }
        
    protected void onFaqPreferenceSelected()
    {
		Intent intentFAQ = new Intent(mActivity, VPWebViewActivity.class);
		// The FAQ address comes from the configuration; the web view activity receives it in the
		// "url" extra and its title in "label".
		intentFAQ.putExtra("url", vpConf.getFaqURL());
		intentFAQ.putExtra("label", getResources().getString(R.string.faq));
		startActivity(intentFAQ);
    }
    
    protected void onContactUsPreferenceSelected()
    {
    	// With no user object, the user ID line in the body is left empty.
    	String vpUserID = VPApplication.getInstance().getUserManager().getUser() != null ? VPApplication.getInstance().getUserManager().getUser().getId() : "";
    	
    	StringBuffer content = new StringBuffer();
    	// The subject joins the app name and the store name, giving "<app name> - <store name>".
    	String subject = getResources().getString(R.string.app_name) + " - " + vpConf.getStore().getName();
    	
		// Each body line is "label : value" followed by a newline, covering the app, device, OS,
		// version, locale, user ID and disk space.
		content.append(getResources().getString(R.string.email_app_name)).append(" : ").append(getString(R.string.app_name)).append("\n");
		content.append(getResources().getString(R.string.email_android_device_name)).append(" : ").append(VPUtilities.getDeviceName()).append("\n");
		content.append(getResources().getString(R.string.email_android_device_model)).append(" : ").append(VPUtilities.getDeviceModel()).append("\n");
		content.append(getResources().getString(R.string.email_android_device_id)).append(" : ").append(VPUtilities.getAndroidDeviceId()).append("\n");
		content.append(getResources().getString(R.string.email_os_type)).append(" : ").append(VPUtilities.getOSType()).append("\n");
		content.append(getResources().getString(R.string.email_os_version)).append(" : ").append(VPUtilities.getOSVersion()).append("\n");
		content.append(getResources().getString(R.string.email_app_version_name)).append(" : ").append(VPUtilities.getAppVersionName()).append("\n");
		content.append(getResources().getString(R.string.email_app_version_code)).append(" : ").append(VPUtilities.getAppVersionCode()).append("\n");
		content.append(getResources().getString(R.string.email_current_locale)).append(" : ").append(getResources().getConfiguration().locale).append("\n");
		content.append(getResources().getString(R.string.email_user_id)).append(" : ").append(vpUserID).append("\n");
		content.append(getResources().getString(R.string.email_internal_disk_total_space)).append(" : ").append(VPUtilities.getInternalTotalSpace()).append("\n");
		content.append(getResources().getString(R.string.email_internal_disk_free_space)).append(" : ").append(VPUtilities.getInternalFreeSpace()).append("\n");
		content.append(getResources().getString(R.string.email_external_disk_total_space)).append(" : ").append(VPUtilities.getExternalTotalSpace()).append("\n");
		content.append(getResources().getString(R.string.email_external_disk_free_space)).append(" : ").append(VPUtilities.getExternalFreeSpace()).append("\n");
		
		String to = vpConf.getSupportMail();
		String cc = "";
		String body = content.toString(); 		

        onSendContactUsEmail(subject, to, cc, body);
    }
    
    // Writes the content to a debug file that is attached to the mail
    protected void onSendContactUsEmail(String subject, String to, String cc, String body)
    {
        // The body is written to debug.txt in the external cache directory and reaches the mail
        // only as that file's path; the body string itself is not passed to either send call.
        File debugFile = new File(mActivity.getExternalCacheDir(), "debug.txt");
        VPUtilities.writeStringToFile(body, debugFile, true);
        
        // With support logging enabled, a zip of the log files is attached next to the debug file.
        if (VPApplication.getInstance().getVPConfiguration().supportLoggingEnabled())
        {
             String zipLogFilesPath = VPLogUtils.getLogFilesZipPath();
             VPUtilities.sendMailMultiple(mActivity, getResources().getString(R.string.app_name), to, subject, cc, debugFile.getAbsolutePath(), zipLogFilesPath);
        }
       else
       {
           VPUtilities.sendMail(mActivity, getResources().getString(R.string.app_name), to, subject, cc, debugFile.getAbsolutePath());
       }
    }
    
    protected void onRateAppPreferenceSelected()
    {
    	Store store = vpConf.getStore();
    	String packageName = VPUtilities.getApplicationPackageName();
    	
    	switch (store)
    	{
			case AMAZON:
	    		Intent intentAmazon = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName));             
	    		intentAmazon.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		startActivity(intentAmazon);
				break;
			case KOBO:
			case PLAYSTORE:
			case NONE:
	    		Intent intentPlayStore = new Intent(Intent.ACTION_VIEW);
	    		intentPlayStore.setData(Uri.parse("market://details?id=" + packageName));
	    		startActivity(intentPlayStore);
				break;
			case SAMSUNG:
	    		Intent intentSamsung = new Intent();
	    		intentSamsung.setData(Uri.parse("samsungapps://ProductDetail/" + packageName));
				// Only the Samsung case catches ActivityNotFoundException, showing a toast when no
				// app handles the samsungapps link.
				try
				{
					startActivity(intentSamsung);
				} catch (ActivityNotFoundException e) {
					VPToastUtils.showToast(R.string.pref_samsung_store_not_found);
				}
	    		break;
    	}
    }
    
    protected void onTestCatalogPreferenceSelected()
    {
    	TestCatalogDialog dialog = new TestCatalogDialog(mActivity);
    	
    	if (!dialog.isShowing())
    	{
			// Touches outside the dialog do not close it, while the back key still cancels it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(true);
			dialog.show();
			
			// Re-enables the version entry that the fifth tap disabled.
			mAppVersionPref.setEnabled(true);
    	}
    }
    
    protected void onCreditsPreferenceSelected()
    {
		Intent intent = new Intent(mActivity, VPCreditsActivity.class);
		startActivity(intent);
    }
    
    protected void onUserAccountPreferenceSelected()
    {
    	// Does nothing when a user is logged in; the login activity class comes from the class
    	// loader, and its result returns through onActivityResult.
    	if (!userManager.isUserLoggedIn())
    	{
        	Intent intentLoginViewerPlus = new Intent(mActivity, VPApplication.getInstance().getVPClassLoader().getLoginActivityClass());
        	startActivityForResult(intentLoginViewerPlus, REQUEST_CODE_LOGIN_SUCCESS);
    	}
    }
    
    protected void onSignInPreferenceSelected()
    {
    	// A logged-in user gets a warning naming the current username; otherwise the sign-in
    	// screen starts without a request code, so only onResume updates the entries afterwards.
    	if (userManager.isUserLoggedIn())
    	{
			String title = getResources().getString(R.string.warning);
			String message = String.format(getResources().getString(R.string.user_already_log_in_as), userManager.getUser().getUsername());
			
			new VPUserMessageDialog(mActivity, title, message, null).show();
    	}
    	else
    	{
            Intent intentSignin = new Intent(mActivity, VPSignInActivity.class);
            startActivity(intentSignin);
    	}
    }
    
    protected void onRestorePurchasesPreferenceSelected()
    {
    	// The wait dialog cannot be cancelled; it stays up until the restore finishes and the
    	// catalog fetch that follows it completes.
    	final VPWaitDialog dialog = new VPWaitDialog(mActivity);
    	dialog.setCancelable(false);
    	dialog.show();

    	VPApplication.getInstance().getPurchaseManager().restoreTransactions(new OnRestoreTransactionComplete()
		{
			@Override
			public void onRestoreTransactionComplete()
			{
				VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener()
				{
					@Override
					public void onFetchComplete(ICatalogNew catalog, DownloadResult downloadResult)
					{
						// The dialog closes whatever the DownloadResult is, including a failed
						// fetch.
						dialog.dismiss();
					}
				});
			}
		});
    }
    
    protected void onSubscriptionsPreferenceSelected()
    {
    	// The subscription screen class is resolved at run time from the class loader, as is the
    	// login screen.
    	Class<?> clazz = VPApplication.getInstance().getVPClassLoader().getSubscriptionActivityClass();
    	startActivity(new Intent(mActivity, clazz));
    }
    
    protected void onTermsPreferenceSelected()
    {
		Intent intent = new Intent(mActivity, VPWebViewActivity.class);
		intent.putExtra("url", getResources().getString(R.string.terms_link));
		intent.putExtra("label", getResources().getString(R.string.pref_terms));
		// The terms URL comes from a string resource rather than the configuration, and only this
		// page adds fitContent set to true.
		intent.putExtra("fitContent", true);
		startActivity(intent);
    }
    
    protected void onPrivacyPreferenceSelected()
    {
		Intent intent = new Intent(mActivity, VPWebViewActivity.class);
		intent.putExtra("url", vpConf.getPrivacyURL());
		intent.putExtra("label", getResources().getString(R.string.privacy));
		startActivity(intent);
    }
    
    /**
     * Counts taps while a CountDownTimer runs; it is abstract, so the creator supplies onTick and
     * onFinish.
     */
    private abstract class EasterEggTimer extends CountDownTimer
	{
		/**
		 * clicks holds the limit passed to the constructor, and clickCount holds the taps counted
		 * so far.
		 */
		int clicks = 0;
		int clickCount = 0;
		
		public EasterEggTimer(int limit, long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
			clicks = limit;
		}
		
		public void click()
		{
			clickCount++;
		}

		public void reset()
		{
			clickCount = 0;
			// cancel stops the countdown, so onFinish is not called after a reset.
			cancel();
		}
		
		public int getClickCount()
		{
			return clickCount;
		}
		
		public int getClickLimit()
		{
			return clicks;
		}
	}
}
