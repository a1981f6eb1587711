/*
 * Robolectric tests of push handling: a push is delivered as the Parse receive broadcast carrying
 * its JSON in com.parse.Data, after which the test counts the PushReceivedEvent posted on the
 * EventBus and reads the notification the app posts. The notification's sound and vibration follow
 * the push_sound and push_vibrate preferences. When the app is not visible, tapping the
 * notification goes through SplashScreenActivity to MainActivity, which then opens the post or the
 * inbox; when it is visible, the tap opens DetailActivity directly. MyApplication.isAppVisible is
 * a static flag the tests set before receiving and must reset afterwards.
 */
package app.honestly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;
import unnamed.PushReceivedEvent;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppRun {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts push events while the test is registered on the EventBus.
     */
    private int pushesSeen;

    /**
     * EventBus of this package finds subscriber methods by the name onEvent and the event's
     * parameter type, so the name and public access must stay.
     */
    public void onEvent(PushReceivedEvent event) {
        pushesSeen++;
    }

    /** A push as Android hands it to the app: the Parse broadcast with its com.parse.Data. */
    private Notification receive(String data) {
        // Registering only around the broadcast counts just this push; the finally block
        // unregisters even when sending fails, so the bus keeps no stale subscriber.
        EventBus.getDefault().register(this);
        try {
            app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                    .putExtra("com.parse.Data", data));
            // The broadcast is handled on the main looper, so it must be idled before the
            // notification exists.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            EventBus.getDefault().unregister(this);
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification the app posted under id 0.
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void commentPushNotifiesAndOpensItsPostThroughTheSplash() throws Exception {
        Accounts.become(Accounts.newUser());
        // Turning this preference off keeps the splash from routing to the interest-group screen
        // instead of MainActivity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gotoSelectInterestedGroup", false).apply();
        MyApplication.isAppVisible = false;
        Notification notification = receive("{\"alert\":\"Someone answered\",\"postId\":\"P1\"}");

        assertEquals(1, pushesSeen);
        assertEquals("Someone answered", shadowOf(notification).getContentText());
        // A vibration pattern starts with the delay before vibrating: here no delay, then 150 ms
        // of vibration.
        assertArrayEquals(new long[] {0L, 150L}, notification.vibrate);
        assertEquals("android.resource://app.honestly/raw/honestly_notification", String.valueOf(notification.sound));

        // Sending the content intent and idling the looper stands in for the user tapping the
        // notification.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, open).setup().get();
        waitUntil("the splash to route", splash::isFinishing);
        MainActivity main = follow(splash, MainActivity.class);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("P1", detail.getStringExtra("postIdToFind"));
        // MainActivity passes on the post id and marks the opening as coming from a push.
        assertTrue(detail.getBooleanExtra("fromPush", false));
    }

    @Test
    public void aPushWithoutAPostOpensTheInboxWhichClearsTheNotifications() throws Exception {
        Accounts.become(Accounts.newUser());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gotoSelectInterestedGroup", false).apply();
        MyApplication.isAppVisible = false;
        Notification notification = receive("{\"alert\":\"You have a new message\"}");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification is posted for the push.
        assertEquals(1, shadowOf(manager).size());

        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        waitUntil("the splash to route", splash::isFinishing);
        MainActivity main = follow(splash, MainActivity.class);
        // A push without a post id makes MainActivity show page 1, the inbox, whose loading clears
        // all of the app's notifications.
        assertEquals(1, main.mViewPager.getCurrentItem());
        waitUntil("the inbox loaded", () -> InboxTest.inbox(main).mEmptyState.getVisibility() == View.VISIBLE);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void quietSettingsAndAVisibleAppOpenThePostAtOnce() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("push_sound", false).putBoolean("push_vibrate", false).apply();
        MyApplication.isAppVisible = true;
        // With both push preferences off, the notification has no sound and no vibration.
        Notification notification = receive("{\"alert\":\"News\",\"postId\":\"P2\",\"system_push\":true}");
        assertNull(notification.sound);
        assertNull(notification.vibrate);

        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        // A visible app skips the splash and MainActivity: the tap opens DetailActivity, and
        // system_push in the data becomes the fromSystemPush extra.
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("P2", open.getStringExtra("postIdToFind"));
        assertTrue(open.getBooleanExtra("fromSystemPush", false));
        // Resets the static flag so later tests start with the app not visible.
        MyApplication.isAppVisible = false;
    }
}
