package com.selsaria.viewerplus.core.utils;

import android.widget.Toast;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * Helper class to manage Toast
 */
public class VPToastUtils {
    /**
     * Only static helpers are offered, so the class is never instantiated.
     */
    private VPToastUtils() {
    }

    /**
     * Get a Toast with given text
     * @param text : the text for the Toast
     * @return Toast
     */
    public static Toast getToast(String text) {
        // Every Toast here is built on the application-wide context, so callers need no Activity
        // and the Toast does not hold one.
        return Toast.makeText(VPApplication.staticContext, text, Toast.LENGTH_SHORT);
    }

    /**
     * Get a Toast with given text
     * @param resId : the text resource for the Toast
     * @return Toast
     */
    public static Toast getToast(int resId) {
        return Toast.makeText(VPApplication.staticContext, resId, Toast.LENGTH_SHORT);
    }

    /**
     * Get a Toast with given text and duration
     * @param text : the text for the Toast
     * @param duration : Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     * @return Toast
     */
    public static Toast getToastWithDuration(String text, int duration) {
        // duration is passed to the framework unchecked; only Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG are meant to be given.
        return Toast.makeText(VPApplication.staticContext, text, duration);
    }

    /**
     * Get a Toast with the given text resource and duration
     * @param resId : the text resource for the Toast
     * @param duration : Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     * @return Toast
     */
    public static Toast getToastWithDuration(int resId, int duration) {
        return Toast.makeText(VPApplication.staticContext, resId, duration);
    }

    /**
     * Get a Toast with given text, gravity(Gravity.CENTER for center) and duration(Toast.LENGTH_SHORT or Toast.LENGTH_LONG)
     * @param text : the text for the Toast
     * @param gravity: the gravity for the Toast
     * @param duration : Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     * @return Toast
     */
    public static Toast getToast(String text, int gravity, int duration) {
        // Built through makeText so the Toast has its text view, and the gravity and duration can be
        // set before the Toast is returned.
        Toast toast = Toast.makeText(VPApplication.staticContext, text, duration);
        toast.setText(text);
        // Offsets are always 0, so the Toast sits exactly at the gravity edge or centre.
        toast.setGravity(gravity, 0, 0);
        toast.setDuration(duration);
        return toast;
    }

    /**
     * Get a Toast with given text and gravity(Gravity.CENTER for center)
     * @param text : the text for the Toast
     * @param gravity : the gravity for the Toast
     * @return Toast
     */
    public static Toast getToast(String text, int gravity) {
        // No duration is set here, so the Toast keeps its default duration.
        Toast toast = Toast.makeText(VPApplication.staticContext, text, Toast.LENGTH_SHORT);
        toast.setText(text);
        toast.setGravity(gravity, 0, 0);
        return toast;
    }

    /**
     * Get a Toast with the given text resource and the gravity(Gravity.CENTER for center)
     * @param resId : the text resource for the Toast
     * @param gravity : the gravity for the Toast
     * @return Toast
     */
    public static Toast getToast(int resId, int gravity) {
        Toast toast = Toast.makeText(VPApplication.staticContext, resId, Toast.LENGTH_SHORT);
        toast.setText(resId);
        toast.setGravity(gravity, 0, 0);
        return toast;
    }

    /**
     * Show a Toast with given text
     * @param text : the text for the Toast
     * @return Toast
     */
    public static Toast showToast(String text) {
        // The Toast is shown and then returned, so the caller can still cancel it.
        Toast toast = getToast(text);
        toast.show();
        return toast;
    }

    /**
     * Show a Toast with given text resource
     * @param resId : the text resource for the Toast
     * @return Toast
     */
    public static Toast showToast(int resId) {
        Toast toast = getToast(resId);
        toast.show();
        return toast;
    }

    /**
     * Show a Toast with given text and duration
     * @param text : the text for the Toast
     * @param duration : Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     * @return Toast
     */
    public static Toast showToastWithDuration(String text, int duration) {
        Toast toast = getToastWithDuration(text, duration);
        toast.show();
        return toast;
    }

    /**
     * Show a Toast with the given text resource and duration
     * @param resId : the text resource for the Toast
     * @param duration : Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     * @return Toast
     */
    public static Toast showToastWithDuration(int resId, int duration) {
        Toast toast = getToastWithDuration(resId, duration);
        toast.show();
        return toast;
    }

    /**
     * Show a Toast with given text, gravity(Gravity.CENTER for center) and duration(Toast.LENGTH_SHORT or Toast.LENGTH_LONG)
     * @param text : the text for the Toast
     * @param gravity : the gravity for the Toast
     * @param duration : Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     * @return Toast
     */
    public static Toast showToast(String text, int gravity, int duration) {
        // Unlike the one- and two-argument versions, this one lets the caller choose both
        // placement and duration.
        Toast toast = getToast(text, gravity, duration);
        toast.show();
        return toast;
    }

    /**
     * Show a Toast with given text and gravity(Gravity.CENTER for center)
     * @param text : the text for the Toast
     * @param gravity : the gravity for the Toast
     * @return Toast
     */
    public static Toast showToast(String text, int gravity) {
        Toast toast = getToast(text, gravity);
        toast.show();
        return toast;
    }

    /**
     * Show a Toast with the text resource and the gravity(Gravity.CENTER for center)
     * @param resId : the text resource for the Toast
     * @param gravity : the gravity for the Toast
     * @return Toast
     */
    public static Toast showToast(int resId, int gravity) {
        Toast toast = getToast(resId, gravity);
        toast.show();
        return toast;
    }
}
