/*
 * Gives AppCompat activities a list of VPLifeCycleCallback listeners for pause and resume.
 * Listeners hear onPause before the activity's own onPause runs and onResume after its onResume
 * completes. The list is created in onCreate and emptied in onDestroy, so registration works only
 * between those two calls.
 */
package com.selsaria.viewerplus.core;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class VPLifeCycleActivity extends AppCompatActivity implements VPLifeCycleInterface {

    private List<VPLifeCycleCallback> mRegisteredForLifeCycle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        // ArrayList allows duplicates, so registering twice delivers each event twice, and
        // unregistering removes only one occurrence.
        mRegisteredForLifeCycle.add(callbackInterface);
    }

    @Override
    public void unregisterForLifeCycle(VPLifeCycleCallback callbackInterface) {
        mRegisteredForLifeCycle.remove(callbackInterface);
    }

    @Override
    public void dispatchOnPause() {
        // A callback must not register or unregister during dispatch, because changing the list
        // while for-each iterates over it throws ConcurrentModificationException.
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
