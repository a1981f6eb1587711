package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values per id, kept on the device in one SharedPreferences file. Android keeps one
 * SharedPreferences per file name, so every instance sees the same data.
 */
public class DeviceStore {
    private final SharedPreferences prefs;

    protected DeviceStore(Context context, String name) {
        prefs = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String get(String id) {
        return prefs.getString(id, null);
    }

    public void put(String id, String value) {
        prefs.edit().putString(id, value).apply();
    }
}
