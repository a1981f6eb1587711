/*
 * Decides where the app goes after launch. onCreate first closes duplicate launches, then prepares
 * the Parse session: it stores credentials for a user who already has a server object id, or
 * silently logs in again from stored preferences. It then fetches the remote config, or uses the
 * cached one when offline or when the fetch fails, and hands it to applyConfig. applyConfig copies
 * config values into MyApplication fields and compares version thresholds, then either shows an
 * update dialog or calls openNextScreen. openNextScreen routes to country selection or
 * MainActivity and carries over the launch intent's extras, action and data.
 */
package app.honestly;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Locale;
import java.util.TimeZone;

import unnamed.AdDialogManager;
import unnamed.Analytics;
import unnamed.AppHelper;
import unnamed.AppLog;
import unnamed.SessionErrorHandler;

public class SplashScreenActivity extends BaseActivity {

    /**
     * Its spinner is switched on only on the path where the current user has no object id and a
     * quiet re-login may be attempted.
     */
    SwipeRefreshLayout refreshLayout;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Ends the splash by routing on the current user's state. When a country is auto-selected,
     * SelectCountryActivity.start takes over and intent stays null, so this method neither
     * forwards the intent nor finishes this activity.
     */
    void openNextScreen() {

        Intent intent = null;
        // A null object id marks a user not yet stored on the server; it is checked twice below,
        // for install analytics and for country routing.
        ParseUser user = ParseUser.getCurrentUser();

        // Track analytic data
        if (user.getObjectId() == null) {

            Analytics.trackEvent(this, "first_time_app_open");

            // The version values become part of the event names, e.g. release "9" with SDK 28
            // yields the events "android-release-9" and "android-sdk-version-28".
            String androidReleaseString = Build.VERSION.RELEASE;
            int androidAPI = Build.VERSION.SDK_INT;

            Analytics.trackEvent(this, "android-release-" + androidReleaseString);
            Analytics.trackEvent(this, "android-sdk-version-" + androidAPI);

            AppLog.log("android-release-%s / android-sdk-version-%s", androidReleaseString, androidAPI);

            AppHelper.visitBitlyLink("new-honestly-install");
            AppHelper.visitSnipLiLink("honestly-android-install");
        }

        // If the user country is not selected yet, or never sign up before.
        if (user.getObjectId() == null || user.getString("decidedCountry") == null) {

            // Auto-selection needs both the default time zone ID and the language code to match,
            // e.g. "America/Chicago" with "en" picks "us", while "Asia/Tokyo" with "en" falls
            // through to the manual country picker.
            String timeZone = TimeZone.getDefault().getID();
            String language = Locale.getDefault().getLanguage();

            if (timeZone.equals("Asia/Taipei") && language.equals("zh")) {

                // Automatically select Taiwan
                Analytics.trackEvent(this, "auto-select-country");
                // The launch intent is passed along here, and intent stays null so the forwarding
                // block below is skipped.
                SelectCountryActivity.start(this, "tw", getIntent());

            } else if (timeZone.equals("Asia/Tokyo") && language.equals("ja")) {

                // Automatically select Japan
                Analytics.trackEvent(this, "auto-select-country");
                SelectCountryActivity.start(this, "jp", getIntent());

            } else if (timeZone.startsWith("America") && language.equals("en")) {

                // Automatically select US
                Analytics.trackEvent(this, "auto-select-country");
                SelectCountryActivity.start(this, "us", getIntent());

            } else {
                intent = new Intent(SplashScreenActivity.this, SelectCountryActivity.class);
            }
        } else {

            // Reached only for a user who has an object id and a non-null decidedCountry.
            MyApplication.saveUserInfo();

            // Now we are already in the app
            MyApplication.isAppVisible = true;

            // Launch the main activity
            intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        }

        // Copying extras, action and data keeps deep-link launches working after the splash is
        // skipped past.
        if (intent != null) {

            // Get input parameters
            Intent prevIntent = getIntent();

            if (prevIntent != null) {

                // Reserve all extras in the previous activity to the next activity
                Bundle bundle = prevIntent.getExtras();
                if (bundle != null) {
                    intent.putExtras(bundle);
                }

                // Reserve action
                if (prevIntent.getAction() != null) {
                    intent.setAction(prevIntent.getAction());
                }

                // Reserve data (used by deep link)
                if (prevIntent.getData() != null) {
                    intent.setData(prevIntent.getData());
                }
            }

            startActivity(intent);
            // Passing 0 for both animations makes the switch from the splash to the next screen
            // instant; finish() removes the splash from the back stack.
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isTaskRoot() && (getIntent() == null || getIntent().getData() == null)) {

            // Detect if this activity is the main launchable activity.
            // If there's another task already running, we're not the main activity,
            // unless we got launched by a deep link.
            finish();
        } else {

            setContentView(R.layout.activity_splash_screen);

            refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
            refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.black);
            refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light, android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);

            // Save the user info
            final ParseUser currentUser = ParseUser.getCurrentUser();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // A user with an object id gets the ad manager and a credential save; one without gets
            // the spinner and possibly a silent login from preferences.
            if (currentUser.getObjectId() != null) {

                // Get an adDialogManager singleton
                MyApplication.adDialogManager = new AdDialogManager(this, "YOUR_API_TOKEN");
                // The manager is stored in MyApplication so other screens can reuse the ad loaded
                // here.
                MyApplication.adDialogManager.loadAd();

                // Save user id in SharedPreferences
                prefs.edit().putString("prevUserId", currentUser.getObjectId()).apply();

                // Runs only while no password is stored. The prefs are written only in the success
                // callback, so after a failed save the key stays empty and the save is retried on
                // the next launch.
                if (prefs.getString("password", null) == null) {

                    // Save username and password to shared preferences
                    currentUser.setPassword(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                    currentUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            handleSaveResult(e);
                        }

                        public void handleSaveResult(ParseException e) {
                            if (e == null) {
                                prefs.edit().putString("username", currentUser.getString("username"))
                                        .putString("password", Settings
                                                .Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)).apply();
                            } else {
                                // Save errors go to the shared session error handler, and the
                                // credentials are not stored.
                                SessionErrorHandler.handleParseError(SplashScreenActivity.this, e);
                            }
                        }
                    });
                }
            } else {

                // Show the refresh progress while logging in.
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted, so the spinner is turned on in a later main-thread pass instead
                        // of directly during onCreate.
                        refreshLayout.setRefreshing(true);
                    }
                });

                // A silent login needs prevUserId, password and username all present. logIn is
                // called directly here, and any exception is only logged to Crashlytics, so
                // startup continues with the current user unchanged.
                if (prefs.getString("prevUserId", null) != null && prefs.getString("password", null) != null) {

                    // Log in by previous info quietly.
                     if (prefs.getString("username", null) != null) {
                         try {
                             ParseUser.logIn(prefs.getString("username", null),
                                     prefs.getString("password", null));
                         } catch (Exception e) {
                             Crashlytics.log("User Object is Gone and can not log in. Username: "
                                     + prefs.getString("username", null));
                             Crashlytics.logException(e);
                         }
                     }
                }
            }

            // check network connection
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo can return null when no network exists, hence the null check
            // before isConnected.
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {

                // Show the loading view
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                findViewById(R.id.no_network_connection).setVisibility(View.GONE);

                // The fetch is asynchronous. On error the handler reports it and falls back to the
                // cached config, so applyConfig runs in both outcomes.
                ParseConfig.getInBackground(new ConfigCallback() {
                    @Override
                    public void done(ParseConfig config, ParseException e) {
                        handleConfigResult(config, e);
                    }

                    public void handleConfigResult(ParseConfig config, ParseException e) {
                        if (e == null) {
                            // It's good
                        } else {
                            // Cloud Config fails
                            SessionErrorHandler.handleParseError(SplashScreenActivity.this, e);

                            // Get cache value instead
                            config = ParseConfig.getCurrentConfig();
                        }

                        // Apply Config
                        applyConfig(config);
                    }
                });
            } else {

                // Hide the loading view
                findViewById(R.id.loading).setVisibility(View.GONE);
                findViewById(R.id.no_network_connection).setVisibility(View.VISIBLE);
                Analytics.trackEvent(this, "no_network_connection");

                // Pass the cache directly
                applyConfig(ParseConfig.getCurrentConfig());
            }
        }
    }

    /**
     * Each config key has a default, so a missing key or an empty cached config still yields
     * usable values and lets the flow continue.
     */
    private void applyConfig(ParseConfig config) {

        // Do a version check and show update alert.
        final String packageName = config.getString("androidPackageName", "app.honestly");
        final String storeUrl = config.getString("androidStoreUrl", "https://play.google.com/store/apps/details?id=app.honestly");

        // The thresholds are compared against the constant 141. Defaults of 0 let the app continue
        // without a dialog. With forcedUpdateVersion 150 the forced dialog shows. With forced 100
        // and optional 141 the optional dialog shows, because 141 > 141 is false.
        final int forcedUpdateVersion = config.getInt("forcedUpdateVersion", 0);
        final int optionalUpdateVersion = config.getInt("optionalUpdateVersion", 0);

        // Rewrite client-side constant values
        MyApplication.createNicknameCost = config.getInt("createNicknameReward", 100);
        MyApplication.nicknameLimit = config.getInt("nicknameLimit", 3);
        MyApplication.selectInterestedGroupEnabled = config.getBoolean("turnOnSelectedInterestedGroup", true);
        MyApplication.customizedButtonTextEnabled = config.getBoolean("turnOnCustomizedButtonText", false);
        MyApplication.showInterstitialProbability = config.getDouble("showInterstitialProbability", 0.5);
        MyApplication.secretLayoutProbability = config.getDouble("secretProbability", 0.25);

        // Version check
        if (141 > forcedUpdateVersion) {

            // check optional version if the current version is greater than
            // the required version
            if (141 > optionalUpdateVersion) {

                // The current version is newer than both update versions.
                // Just go into the app without any updates.
                openNextScreen();

            } else {

                // The config callback can arrive after the activity has started finishing, and
                // then no dialog is built.
                if (!isFinishing()) {

                    // Show the optional update-dialog
                    final AlertDialog dialog = new AlertDialog.Builder(SplashScreenActivity.this)
                            .setCancelable(false)
                            .setTitle(null)
                            .setMessage(getString(R.string.optional_update_text))
                            .setPositiveButton(getString(R.string.OK), null)
                            .setNegativeButton(getString(R.string.not_now), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // "Not now" is the only way past the optional dialog without
                                    // updating.
                                    openNextScreen();
                                }
                            })
                            .create();
                    // getButton returns the button only after show(), so the listener is replaced
                    // afterwards. A View listener set on the button replaces the dialog's own
                    // handling, so pressing OK does not dismiss the dialog.
                    dialog.show();

                    // Set interaction listeners
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Do not dismiss the dialog
                                    // Keep showing the dialog forever

                                    try {
                                        // Tries the market: scheme first and falls back to the
                                        // configured web store URL when no activity handles it.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                                    }
                                }
                            });
                }
            }
        } else {

            if (!isFinishing()) {

                // The current version is not newer than the forced update version.
                // You have to upgrade the app.
                final AlertDialog dialog = new AlertDialog.Builder(SplashScreenActivity.this)
                        .setCancelable(false)
                        .setTitle(null)
                        .setMessage(getString(R.string.forced_update_text))
                        .setPositiveButton(getString(R.string.OK), null)
                        .create();
                // The forced dialog has no negative button and cannot be cancelled, so opening the
                // store is the only action it offers.
                dialog.show();

                // Set interaction listeners
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Do not dismiss the dialog
                                // Keep showing the dialog forever

                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                                }
                            }
                        });
            }
        }
    }
}
