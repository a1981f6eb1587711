// Stand-in for Fabric (io.fabric.sdk.android): starting kits only logs their names.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "kit " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
