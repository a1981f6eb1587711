/*
 * Sets up the whole process and holds state shared across screens. onCreate runs once per process
 * before any activity: it starts crash reporting, Flurry analytics and the Parse client pointed at
 * serverUrl, then resumes location updates if the stored locationSetting is 1. The public static
 * fields act as shared state; the push receiver, for example, reads isAppVisible and chatRoom.
 * Static helpers stamp the current Parse user with device and locale details, and fetch the invite
 * reward at most once per successful call, caching it in inviteReward.
 */
package app.honestly;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.parse.FunctionCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import unnamed.AdDialogManager;
import unnamed.AppHelper;
import io.fabric.sdk.android.Fabric;
import com.squareup.picasso.Picasso;
import unnamed.Keys;
import unnamed.LocationHelper;
import unnamed.PendingComment;
import unnamed.PostObject;

public class MyApplication extends MultiDexApplication {
    private SharedPreferences preferences;
    public static ArrayList<StringPair> nicknames;
    public static boolean isAppVisible;
    public static boolean customizedButtonTextEnabled;
    public static double showInterstitialProbability;
    public static int currentPostPosition;
    public static ParseObject chatRoom, currentPost, currentInboxEntry;
    public static AdDialogManager adDialogManager;
    public static int nicknameLimit;
    public static boolean selectInterestedGroupEnabled;
    public static Location lastLocation;
    public static String serverUrl = "";
    public static double secretLayoutProbability = 0.25;
    public static Long lastPauseTime = null;
    public static int createNicknameCost;

    public static int rewardBalance = -1;
    public static ArrayList<Map> cachedHashtags;

    /**
     * Set in onCreate; before then getAppContext returns null and getPostTitle cannot load its
     * fallback string.
     */
    private static Context appContext;
    private Activity currentActivity = null;
    //Invite rewards
    public static int inviteReward = 5;
    public static boolean hashtagsCached = false;
    /**
     * Becomes true only after a successful cloud call, so a failed fetch leaves it false and the
     * next loadInviteReward asks the server again.
     */
    private static boolean rewardLoaded = false;

    /**
     * Receives the invite reward from loadInviteReward, either at once from the cache or when the
     * cloud call succeeds.
     */
    public interface IntCallback {
        void onRewardLoaded(int inviteReward);
    }

    public static Context getAppContext() {
        return MyApplication.appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        LocationHelper.getInstance().init();
        appContext = getApplicationContext();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, Keys.getKey(""));

        // Parse requires subclasses to be registered before Parse.initialize, so these calls must
        // stay above it.
        ParseObject.registerSubclass(PostObject.class);
        ParseObject.registerSubclass(PendingComment.class);

        // The backend's address is a setting (system property "honestly.server"); the URL below is its default.
        serverUrl = System.getProperty("honestly.server", "https://api.backend-host.example/parse/");
        Parse.Configuration.Builder builder = new Parse.Configuration.Builder(this)
                .applicationId(Keys.getKey(""))
                .server(serverUrl);
        Crashlytics.setString("server", serverUrl);

        Parse.initialize(builder.build());

        ParseUser.enableRevocableSessionInBackground();
        // With automatic users, ParseUser.getCurrentUser returns an anonymous user when nobody has
        // logged in; updateUserInfo relies on that because it never checks for null.
        ParseUser.enableAutomaticUser();

        Picasso.with(appContext).setIndicatorsEnabled(false);

        // A missing key reads as 0, which leaves location off; only the value 1 starts updates
        // here.
        int locationSetting = preferences.getInt("locationSetting", 0);
        if (locationSetting == 1) {
            startLocationUpdates();
        }
    }

    public static void saveUserInfo() {
        updateUserInfo(true);
    }

    /**
     * With saveInBg false the user fields and runCount change only in memory and the caller must
     * save the user; the installation is saved whenever one exists, whatever the flag.
     */
    public static void updateUserInfo(boolean saveInBg) {
        ParseUser user = ParseUser.getCurrentUser();

        if (TimeZone.getDefault().getID() != null)
            user.put("timezone", TimeZone.getDefault().getID());
        if (Locale.getDefault().getCountry() != null)
            user.put("country", Locale.getDefault().getCountry());
        if (Locale.getDefault().getLanguage() != null)
            user.put("language", Locale.getDefault().getLanguage());
        if (AppHelper.getCountryCode(MyApplication.getAppContext())!=null)
            user.put("countryTelephonyManager", AppHelper.getCountryCode(MyApplication.getAppContext()));

        // Each call adds one, so two calls before a save raise runCount by 2.
        user.increment("runCount");
        user.put("deviceId1", android.provider.Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        user.put("appVersion", "0.141");
        user.put("platform", "Android");

        if (saveInBg) {
            try{
                user.saveInBackground();
            }catch(ClassCastException e){
                AppHelper.logError(e);
            }
        }

        if (ParseInstallation.getCurrentInstallation() != null) {
            String installationVersion = ParseInstallation.getCurrentInstallation().getString("appVersion");
            // The installation's stored appVersion is only read here, never written, so
            // updateCount goes up whenever it differs from this build's string, including when it
            // was never set.
            if (!"0.141".equals(installationVersion)) {
                ParseInstallation.getCurrentInstallation().increment("updateCount");
            }
            ParseInstallation.getCurrentInstallation().saveInBackground();
        }
    }

    public static void setInviteReward(int inviteReward) {
        MyApplication.inviteReward = inviteReward;
    }

    /**
     * Concurrent calls made before the first success each start their own request, and on error
     * the callback is never invoked.
     */
    public static void loadInviteReward(final IntCallback callback) {
        if (!rewardLoaded) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            Crashlytics.log("");
            ParseCloud.callFunctionInBackground("getCreateInviteMessageReward", params, new FunctionCallback<Integer>() {
                @Override
                public void done(Integer obj, ParseException error) {
                    if (error == null) {

                        MyApplication.rewardLoaded = true;
                        MyApplication.inviteReward = obj;
                        callback.onRewardLoaded(MyApplication.inviteReward);

                    }
                }
            });
        } else {
            callback.onRewardLoaded(MyApplication.inviteReward);
        }
    }

    /*
    INNER CLASSES
     */
    public static class StringPair{
        public String key, value;
        /**
         * A null value is stored as an empty string, so readers need no null check; key is kept as
         * given.
         */
        public StringPair(String key, String value){
            this.key = key;
            if(value == null)
                this.value = "";
            else
                this.value = value;
        }
    }

    /**
     * Instance state, not static, so it is reached through the Application object.
     */
    public Activity getCurrentActivity(){
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity){
        this.currentActivity = currentActivity;
    }

    // Keeps lastLocation current while the user has said yes to location.
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Seeds lastLocation with the newest last-known fix across enabled providers, keeping an
     * existing fix if it is newer; for example, fixes at times 1000 and 2000 leave the one at
     * 2000. Then each provider reports at most once a minute and after 100 m of movement.
     */
    public void startLocationUpdates() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                }
                locationManager.requestLocationUpdates(provider, DateUtils.MINUTE_IN_MILLIS, 100, locationListener);
            }
        } catch (SecurityException e) {
            // Without the location permission lastLocation stays as it is.
            AppHelper.logError(e);
        }
    }

    /**
     * Stops the listener and drops the fix; startLocationUpdates must run again to get new fixes.
     */
    public void clearLocation() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        lastLocation = null;
    }

    /**
     * Returns the post's hashtag when the post exists and has that key; otherwise it returns the
     * localized title without distance.
     */
    public static String getPostTitle (ParseObject post) {

        return (post!=null && post.has("hashtag")) ? ""+post.getString("hashtag") : appContext.getString(R.string.post_title_without_distance);

    }
}
