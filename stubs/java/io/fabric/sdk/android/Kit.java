// Stand-in for Fabric (io.fabric.sdk.android): the base type of a kit; this stand-in only logs.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
