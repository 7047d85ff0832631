package com.selsaria.viewerplus.core;

/**
 * A screen that forwards its onPause and onResume to registered callbacks.
 */
public interface VPLifeCycleInterface {

    void registerForLifeCycle(VPLifeCycleCallback callbackInterface);

    void unregisterForLifeCycle(VPLifeCycleCallback callbackInterface);

    /**
     * Forwards the pause to every registered callback.
     */
    void dispatchOnPause();

    void dispatchOnResume();
}
