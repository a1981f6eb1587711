package unnamed;

import android.location.Location;

import com.parse.ParseGeoPoint;

import app.honestly.MyApplication;

/**
 * Holds the device's last location as a ParseGeoPoint. Until MyApplication.lastLocation is
 * known the point stays at 0, 0, so callers always get one.
 */
public class LocationHelper {
    private static LocationHelper instance;
    private ParseGeoPoint geoPoint;

    public static synchronized LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    public void init() {
        geoPoint = new ParseGeoPoint(0, 0);
    }

    public ParseGeoPoint getLocation() {
        Location location = MyApplication.lastLocation;
        if (location != null) {
            geoPoint = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
        }
        return geoPoint;
    }
}
