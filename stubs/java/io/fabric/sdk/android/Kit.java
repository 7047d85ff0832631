// Stand-in for Fabric's Kit base type (io.fabric.sdk.android; see the Fabric stand-in).
package io.fabric.sdk.android;

public abstract class Kit {
}
