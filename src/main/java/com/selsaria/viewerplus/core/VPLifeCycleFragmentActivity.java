/*
 * Adds the same pause and resume listener list to VPFragmentActivity, so activities that size
 * their window from theme attributes can forward lifecycle events too. Listeners hear onPause
 * before the superclass pauses and onResume after it resumes.
 */
package com.selsaria.viewerplus.core;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class VPLifeCycleFragmentActivity extends VPFragmentActivity implements VPLifeCycleInterface {

    private List<VPLifeCycleCallback> mRegisteredForLifeCycle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built after super.onCreate; registering before this point fails because the list is
        // still null.
        mRegisteredForLifeCycle = new ArrayList<VPLifeCycleCallback>();
    }

    @Override
    protected void onPause() {
        dispatchOnPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        dispatchOnResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void registerForLifeCycle(VPLifeCycleCallback callbackInterface) {
        // Duplicates are kept: a callback added twice is called twice, and one unregister removes
        // only one copy.
        mRegisteredForLifeCycle.add(callbackInterface);
    }

    @Override
    public void unregisterForLifeCycle(VPLifeCycleCallback callbackInterface) {
        mRegisteredForLifeCycle.remove(callbackInterface);
    }

    @Override
    public void dispatchOnPause() {
        // Registering or unregistering from inside a callback here throws
        // ConcurrentModificationException, because the list is being iterated.
        for(VPLifeCycleCallback mLifeCycleCallback : mRegisteredForLifeCycle) {
            mLifeCycleCallback.onPause();
        }
    }

    @Override
    public void dispatchOnResume() {
        for(VPLifeCycleCallback mLifeCycleCallback: mRegisteredForLifeCycle) {
            mLifeCycleCallback.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        mRegisteredForLifeCycle.clear();
        super.onDestroy();
    }
}
