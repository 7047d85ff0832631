// Stand-in for Fabric (io.fabric.sdk.android, Crashlytics' host; not served on Maven Central).
// with() starts nothing; nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
