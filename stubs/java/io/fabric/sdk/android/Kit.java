package io.fabric.sdk.android;

/** Stand-in for a Fabric kit (crash reporting is not rebuilt). */
public abstract class Kit {
}
