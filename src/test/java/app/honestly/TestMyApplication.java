package app.honestly;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * The app as installed on a device, where the manifest's permissions (it targets SDK 22) are granted
 * before it starts (Robolectric uses this class in place of MyApplication). Parse's saveEventually
 * queue only runs when ACCESS_NETWORK_STATE is held at Parse.initialize.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        super.onCreate();
    }
}
