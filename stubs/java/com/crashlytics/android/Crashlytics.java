// Stand-in for the Crashlytics kit (com.crashlytics.android; not served on Maven Central). It
// reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
