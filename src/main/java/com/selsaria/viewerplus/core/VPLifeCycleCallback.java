package com.selsaria.viewerplus.core;

/**
 * A view or helper told when its host screen pauses and resumes.
 */
public interface VPLifeCycleCallback {

    /**
     * Called for each registered callback when the host dispatches its pause.
     */
    void onPause();

    void onResume();
}
