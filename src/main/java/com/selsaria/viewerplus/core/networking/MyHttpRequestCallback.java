/*
 * Base class whose hooks are all empty, so a subclass overrides only what it needs; MyHttpRequest
 * calls onBeforeFinish on the background thread, then onRequestSuccess or onRequestError, then
 * onRequestFinish.
 */
package com.selsaria.viewerplus.core.networking;

public abstract class MyHttpRequestCallback {

    public void onRequestStart (MyHttpRequest request) {

    }

    /**
     * Notify caller before the execution of @onPostExecute@
     * @param response
     */
    public void onBeforeFinish(MyHttpResponse response) {

    }

    public void onRequestSuccess(MyHttpResponse response) {

    }

    public void onRequestError(MyHttpResponse response) {

    }

    public void onRequestFinish(MyHttpResponse response) {

    }

    public void onBeforeStart(MyHttpRequest request) {

    }

}
