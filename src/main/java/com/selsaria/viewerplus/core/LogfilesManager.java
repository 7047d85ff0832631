/*
 * Keeps the Context it is constructed with and declares no other behaviour.
 */
package com.selsaria.viewerplus.core;

import android.content.Context;

public class LogfilesManager {

    private Context mContext;

    LogfilesManager(Context context) {
        this.mContext = context;
    }

}
