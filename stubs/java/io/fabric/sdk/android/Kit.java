// Stand-in for the Fabric crash-reporting SDK's kit type: does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
