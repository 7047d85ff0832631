package com.selsaria.viewerplus.core.configuration;

/**
 * This provides the methods to access the main application's classes, as declared
 * by class-name in the manifest.
 */
public interface VPClassLoaderInterface {
    /**
     * Each method returns a class, never expected to be null; implementations pick a default when
     * the manifest declares none.
     */
    Class<?> getSplashScreenActivityClass();
    Class<?> getNewsstandActivityClass();
    Class<?> getReaderActivityClass();
    Class<?> getRichTextActivityClass();
    Class<?> getIssueSummaryActivityClass();
    Class<?> getSettingsActivityClass();
    Class<?> getLoginActivityClass();
    Class<?> getUserAccountActivityClass();
    Class<?> getSubscriptionActivityClass();
    Class<?> getIndexActivityClass();

    /**
     * Fragment classes, resolved the same way as the activities above.
     */
    Class<?> getNewsstandFragmentClass();
    Class<?> getSettingsFragmentClass();
    Class<?> getLoginFragmentClass();
    Class<?> getSignInFragmentClass();
    Class<?> getRecoverPasswordFragmentClass();

    /**
     * Dialog preference class for editing the user password.
     */
    Class<?> getEditPasswordDialogClass();
}
