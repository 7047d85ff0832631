/*
 * Maps fixed manifest meta-data keys to activity, fragment and dialog classes, so an app can swap
 * a screen by naming a replacement class in its manifest. One instance is built by init and keeps
 * the Context from the first call. Each public getter passes its key and a built-in default class
 * to getClass. getClass rereads the package's meta-data on every call, loads the named class by
 * reflection, and returns the default when the meta-data, the key or the class is missing.
 */
package com.selsaria.viewerplus.core.configuration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.application.newsstand.FragmentNewsstandPanels;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.application.richtext.RichTextActivity;
import com.selsaria.viewerplus.application.settings.VPPreferenceActivity;
import com.selsaria.viewerplus.application.settings.VPPreferenceFragment;
import com.selsaria.viewerplus.application.settings.user.VPEditUserPasswordDialogPreference;
import com.selsaria.viewerplus.application.settings.user.VPLoginActivityNew;
import com.selsaria.viewerplus.application.settings.user.VPLoginFragment;
import com.selsaria.viewerplus.application.settings.user.VPRecoverPasswordFragment;
import com.selsaria.viewerplus.application.settings.user.VPSignInFragment;
import com.selsaria.viewerplus.application.settings.user.VPSubscriptionActivityNew;
import com.selsaria.viewerplus.application.settings.user.VPUserAccountActivity;
import com.selsaria.viewerplus.application.multi_index.VPIndexActivityNew;
import com.selsaria.viewerplus.core.VPSplashScreenActivity;
import com.selsaria.viewerplus.ui.summary.SummaryActivity;
import com.selsaria.viewerplus.viewer.ReaderActivity;

/**
 * This singleton returns the activity/fragment class declared in the Manifest's metadata.
 * When no valid class is declared for a key, the given default class is returned.
 */
public class VPClassLoader implements VPClassLoaderInterface {
    // Reserved key in the Manifest
    private static final String KEY_NEWSSTAND_FRAGMENT = "it.viewerplus.metadata.NEWSSTAND_FRAGMENT_CLASS";
    private static final String KEY_NEWSSTAND_ACTIVITY = "it.viewerplus.metadata.NEWSSTAND_ACTIVITY";

    private static final String KEY_READER_ACTIVITY = "it.viewerplus.metadata.READER_ACTIVITY";
    private static final String KEY_RICHTEXT_ACTIVITY = "it.viewerplus.metadata.RICHTEXT_ACTIVITY";
    private static final String KEY_SPLASH_SCREEN_ACTIVITY = "it.viewerplus.metadata.SPLASHSCREEN_ACTIVITY";

    private static final String KEY_SETTINGS_FRAGMENT = "it.viewerplus.metadata.SETTINGS_FRAGMENT_CLASS";
    private static final String KEY_SETTINGS_ACTIVITY = "it.viewerplus.metadata.SETTINGS_ACTIVITY";

    private static final String KEY_LOGIN_ACTIVITY = "it.viewerplus.metadata.LOGIN_ACTIVITY";
    private static final String KEY_USER_ACCOUNT_ACTIVITY = "it.viewerplus.metadata.USER_ACCOUNT_ACTIVITY";
    /**
     * The meta-data name here is SUBSCRIPTIONS_ACTIVITY, plural, unlike the constant's name; the
     * manifest entry must use this exact string.
     */
    private static final String KEY_SUBSCRIPTION_ACTIVITY = "it.viewerplus.metadata.SUBSCRIPTIONS_ACTIVITY";
    private static final String KEY_INDEX_ACTIVITY = "it.viewerplus.metadata.INDEX_ACTIVITY";
    private static final String KEY_LOGIN_FRAGMENT = "it.viewerplus.metadata.LOGIN_FRAGMENT_CLASS";

    private static final String KEY_ISSUE_SUMMARY_ACTIVITY = "it.viewerplus.metadata.ISSUE_SUMMARY_ACTIVITY";

    private static final String KEY_EDIT_PASSWORD_DIALOG = "it.viewerplus.metadata.EDIT_PASSWORD_CLASS";

    private static final String KEY_SIGN_IN_FRAGMENT = "it.viewerplus.metadata.SIGN_IN_FRAGMENT_CLASS";
    private static final String KEY_RECOVER_PASSWORD_FRAGMENT = "it.viewerplus.metadata.RECOVER_PASSWORD_FRAGMENT_CLASS";

    /**
     * Held for the singleton's lifetime and taken only from the first init call.
     */
    private Context mContext;

    private VPClassLoader(Context context) {
        this.mContext = context;
    }

    // Singleton usage
    private static VPClassLoader mInstance = null;

    /**
     * Synchronized so that concurrent first calls still create one instance. Once the instance
     * exists, the context argument of later calls is ignored, and the first caller's Context
     * serves every lookup.
     */
    public static synchronized VPClassLoader init(Context context) {
        if (mInstance == null) {
            XRLog.d("Initializing...");
            mInstance = new VPClassLoader(context);
        }
        return mInstance;
    }



    /**
     * Resolves one key by reading the meta-data bundle, taking the string stored under key and
     * loading it with Class.forName. Example: if the manifest maps the reader key to the fully
     * qualified name of a class on the class path, that class is returned. If the key is absent,
     * getString yields null, Class.forName(null) throws NullPointerException, the catch logs it
     * and defClass is returned.
     */
    private Class<?> getClass(String key, Class<?> defClass) {
        Class<?> clazz = null;
        try {
            String packageName = mContext.getPackageName();
            // GET_META_DATA is needed; without it metaData is null and every lookup falls back
            // through the NullPointerException branch.
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // Class.forName initializes the class it loads, so the declared class's static
            // initializers run here on first lookup.
            clazz = Class.forName(ai.metaData.getString(key));
        } catch (ClassNotFoundException e) {
            XRLog.w("ClassNotFoundException. Class manifest key %s not found \nSwitch to default class %s", key, defClass.getName());
        } catch (NullPointerException e) {
            // Covers two cases: a package with no meta-data bundle, where metaData is null, and a
            // missing key, where a null name reaches Class.forName.
            XRLog.w("NullPointerException. Class manifest key %s not found \nSwitch to default class %s", key, defClass.getName());
        } catch (PackageManager.NameNotFoundException e) {
            XRLog.w("NameNotFoundException. Class manifest key %s not found \nSwitch to default class %s", key, defClass.getName());
        }
        // clazz is still null here only after one of the caught exceptions, because a successful
        // Class.forName never returns null.
        if (clazz == null) {
            clazz = defClass;
        }
        return clazz;
    }

    /**
     * Each getter below triggers a fresh PackageManager read; nothing is cached between calls.
     */
    public Class<?> getSplashScreenActivityClass() {
        return getClass(KEY_SPLASH_SCREEN_ACTIVITY, VPSplashScreenActivity.class);
    }

    public Class<?> getNewsstandActivityClass() {
        return getClass(KEY_NEWSSTAND_ACTIVITY, VPBaseNewsstandActivity.class);
    }

    public Class<?> getReaderActivityClass() {
        return getClass(KEY_READER_ACTIVITY, ReaderActivity.class);
    }

    public Class<?> getRichTextActivityClass() {
        return getClass(KEY_RICHTEXT_ACTIVITY, RichTextActivity.class);
    }

    public Class<?> getIssueSummaryActivityClass() {
        return getClass(KEY_ISSUE_SUMMARY_ACTIVITY, SummaryActivity.class);
    }

    public Class<?> getSettingsActivityClass() {
        return getClass(KEY_SETTINGS_ACTIVITY, VPPreferenceActivity.class);
    }

    public Class<?> getLoginActivityClass() { return getClass(KEY_LOGIN_ACTIVITY, VPLoginActivityNew.class); }

    public Class<?> getUserAccountActivityClass() { return getClass(KEY_USER_ACCOUNT_ACTIVITY, VPUserAccountActivity.class); }

    public Class<?> getSubscriptionActivityClass() { return getClass(KEY_SUBSCRIPTION_ACTIVITY, VPSubscriptionActivityNew.class); }

    public Class<?> getIndexActivityClass() { return getClass(KEY_INDEX_ACTIVITY, VPIndexActivityNew.class); }


    /**
     * Fragment and dialog getters follow the same fallback rule. The resolved class is returned as
     * is, with no check that it extends the default.
     */
    public Class<?> getNewsstandFragmentClass() { return getClass(KEY_NEWSSTAND_FRAGMENT, FragmentNewsstandPanels.class); }

    public Class<?> getSettingsFragmentClass() { return getClass(KEY_SETTINGS_FRAGMENT, VPPreferenceFragment.class); }

    public Class<?> getLoginFragmentClass() { return getClass(KEY_LOGIN_FRAGMENT, VPLoginFragment.class); }

    public Class<?> getSignInFragmentClass() { return getClass(KEY_SIGN_IN_FRAGMENT, VPSignInFragment.class); }

    public Class<?> getRecoverPasswordFragmentClass() { return getClass(KEY_RECOVER_PASSWORD_FRAGMENT, VPRecoverPasswordFragment.class); }


    public Class<?> getEditPasswordDialogClass() { return getClass(KEY_EDIT_PASSWORD_DIALOG, VPEditUserPasswordDialogPreference.class); }

}
