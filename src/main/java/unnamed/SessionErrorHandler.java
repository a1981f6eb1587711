/*
 * Recovers from an invalid Parse session by logging in again with the username and password kept
 * in default shared preferences, then restarting the app at the splash screen. Other Parse errors
 * and a null exception are ignored.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseException;
import com.parse.ParseUser;

public class SessionErrorHandler {

    public static void handleParseError(Activity activity, ParseException e) {
        if (e == null) return;
        switch (e.getCode()) {
            case ParseException.INVALID_SESSION_TOKEN:
                logInSavedUser(activity);
                break;
        }
    }

    /**
     * In every branch the Activity is restarted to the splash screen; missing credentials or a
     * failed login log the user out first.
     */
    private static void logInSavedUser(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getString("password", null) != null && prefs.getString("username", null) != null) {
            try {
                // logIn is the blocking Parse call, so it runs on the calling thread.
                ParseUser.logIn(prefs.getString("username", null), prefs.getString("password", null));
            } catch (Exception e) {
                Crashlytics.log("Invalid session token - can not log in. Username: " + prefs.getString("username", null));
                Crashlytics.logException(e);
                ParseUser.logOut();
            } finally {
                AppHelper.restartToSplashScreen(activity);
            }
        } else {
            Crashlytics.logException(new Exception("Invalid session token - no local username or password"));
            ParseUser.logOut();
            AppHelper.restartToSplashScreen(activity);
        }
    }

}
