/*
 * Robolectric tests of the full-screen ad dialog, the home-screen widget, the live wallpaper
 * engine and recovery from an expired session. The ad tests steer the ad through static switches:
 * MoPubNative.failWith, MyApplication.adDialogManager, secretLayoutProbability and
 * showInterstitialProbability. The @After method resets the first three so that later tests get
 * working ads. The session tests sign up a user and keep its credentials in the default
 * preferences. They then end its session on the backend and check how the main screen recovers.
 */
package app.honestly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.View;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeErrorCode;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import unnamed.AdDialogManager;

@RunWith(RobolectricTestRunner.class)
public class AdsAndSessionTest extends AppRun {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void adsServeAgain() {
        MoPubNative.failWith = null;
        MyApplication.adDialogManager = null;
        MyApplication.secretLayoutProbability = 0.25;
    }

    @Test
    public void splashLoadsTheFullScreenAdAndTheMainScreenShowsItUntilClosed() throws Exception {
        Accounts.become(Accounts.newUser());
        // With gotoSelectInterestedGroup false the splash routes straight to the main screen,
        // which the test follows below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gotoSelectInterestedGroup", false).apply();
        MyApplication.secretLayoutProbability = 0;
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitUntil("the splash to route", splash::isFinishing);
        // The splash has finished loading the ad before it routes on.
        assertTrue(MyApplication.adDialogManager.adReady);
        // A probability of 1 makes the main screen show the loaded ad as soon as it opens.
        MyApplication.showInterstitialProbability = 1;
        MainActivity main = follow(splash, MainActivity.class);

        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(screenText(dialog.getWindow().getDecorView()).contains("Stand-in ad"));
        // The rl_close control closes the dialog and leaves the main screen running.
        dialog.findViewById(R.id.rl_close).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aFailedAdLoadIsRetriedAMinuteLater() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdDialogManager ads = new AdDialogManager(main, "unit");
        MyApplication.adDialogManager = ads;
        // A no-fill failure leaves the ad not ready.
        MoPubNative.failWith = NativeErrorCode.NETWORK_NO_FILL;
        ads.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ads.adReady);
        MoPubNative.failWith = null;
        // Idling past 60 seconds runs the retry that is scheduled on the main looper, and with
        // failures lifted it succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(ads.adReady);

        // a manager that the next start's splash screen has replaced stops retrying
        AdDialogManager old = new AdDialogManager(main, "unit");
        // The old manager fails while it is current; once adDialogManager points at another
        // manager its retries stop, so even with failures lifted and two more minutes idled it is
        // still not ready.
        MyApplication.adDialogManager = old;
        MoPubNative.failWith = NativeErrorCode.NETWORK_NO_FILL;
        old.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        MyApplication.adDialogManager = ads;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        MoPubNative.failWith = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(old.adReady);
    }

    /** The dialog closes with the control of the layout that its ad was drawn with, whatever layout a later
     * request that has not loaded picked. */
    @Test
    public void theAdClosesWithTheControlOfItsOwnLayout() throws Exception {
        FeedTest.newUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdDialogManager ads = new AdDialogManager(main, "unit");
        MyApplication.adDialogManager = ads;
        // Values of -1 and then 1 make the two requests pick different layouts; the second request
        // fails, so the ad shown still comes from the first request.
        MyApplication.secretLayoutProbability = -1;
        ads.loadAd();
        waitUntil("the ad", () -> ads.adReady);
        MyApplication.secretLayoutProbability = 1;
        MoPubNative.failWith = NativeErrorCode.NETWORK_NO_FILL;
        ads.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog has to find its close control in the first request's layout, not in the one
        // the failed request picked.
        ads.showDialogInContext(main);
        Dialog dialog = latestDialog();
        dialog.findViewById(R.id.rl_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void widgetOpensTheApp() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(MyAppWidgetProvider.class, R.layout.my_appwidget);
        View widget = shadowOf(manager).getViewFor(id);
        // Tapping the widget's iv view starts the splash screen.
        widget.findViewById(R.id.iv).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void wallpaperEngineDrawsAFrameWhenItBecomesVisible() {
        LiveWallPaperService service = Robolectric.setupService(LiveWallPaperService.class);
        final android.graphics.Canvas canvas = new android.graphics.Canvas();
        // frames counts the canvases posted back through the surface; a one-element array lets the
        // anonymous class change it.
        final int[] frames = {0};
        // the surface the system gives a shown wallpaper (Robolectric attaches none)
        final SurfaceHolder surface = new SurfaceHolder() {
            public void addCallback(Callback callback) { }
            public void removeCallback(Callback callback) { }
            public boolean isCreating() { return false; }
            public void setType(int type) { }
            public void setFixedSize(int width, int height) { }
            public void setSizeFromLayout() { }
            public void setFormat(int format) { }
            public void setKeepScreenOn(boolean screenOn) { }
            public android.graphics.Canvas lockCanvas() { return canvas; }
            public android.graphics.Canvas lockCanvas(android.graphics.Rect dirty) { return canvas; }
            public void unlockCanvasAndPost(android.graphics.Canvas c) { if (c == canvas) frames[0]++; }
            public android.graphics.Rect getSurfaceFrame() { return new android.graphics.Rect(0, 0, 480, 800); }
            public android.view.Surface getSurface() { return null; }
        };
        // Overriding getSurfaceHolder hands the engine the fake surface above.
        LiveWallPaperService.WallpaperEngine engine = service.new WallpaperEngine() {
            @Override
            public SurfaceHolder getSurfaceHolder() {
                return surface;
            }
        };
        // Any drawing started while the service was set up runs here, and the count is then reset
        // so that it is not counted.
        shadowOf(Looper.getMainLooper()).idle();
        frames[0] = 0;
        // Becoming visible draws exactly one frame.
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, frames[0]);
        // Becoming hidden draws no further frame, so the count stays at 1.
        engine.onVisibilityChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, frames[0]);
    }

    /** Ends the session on the backend, as when it expires. */
    private static void revoke(String token) {
        // Logging out through REST with the user's own token ends that session on the backend.
        Accounts.rest("POST", "logout", "X-Parse-Session-Token", token, "{}");
    }

    /**
     * Signs up a user and stores its user name and the given password in the default preferences,
     * then ends its session on the backend. It builds the main screen, waits until that screen
     * finishes and has started the splash screen, and returns it.
     */
    private MainActivity expiredSession(String password) throws Exception {
        String token = Accounts.newUser();
        Accounts.become(token);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gotoSelectInterestedGroup", false)
                .putString("username", Accounts.lastName).putString("password", password).apply();
        // The device still holds the token after the backend has dropped it, as with an expired
        // session.
        revoke(token);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the session error", main::isFinishing);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        return main;
    }

    @Test
    public void anExpiredSessionLogsInAgainWithTheStoredCredentials() throws Exception {
        // With the right password, the stored credentials log the same user in again with a valid
        // session.
        expiredSession("pw");
        assertEquals(Accounts.lastName, ParseUser.getCurrentUser().getUsername());
        assertTrue(ParseUser.getCurrentUser().isAuthenticated());
    }

    @Test
    public void aFailedReLoginLogsOut() throws Exception {
        // With a wrong password the re-login fails and the user is logged out, leaving a current
        // user without an object id.
        expiredSession("wrong");
        assertNull(ParseUser.getCurrentUser().getObjectId());
    }
}
