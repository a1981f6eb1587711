/*
 * Tests the start of the app: splash routing, the country choice, a returning user, a quiet
 * re-login and the update dialogs. Each test builds a fresh SplashScreenActivity and controls the
 * automatic country through the default time zone and locale. The routing finishes asynchronously,
 * so every step waits for the splash to be finishing before following the intent it started.
 * setConfig changes the backend's update versions, and restoreConfig puts them back after each
 * test.
 */
package app.honestly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {

    /**
     * Runs after each test: both update versions go back to 0 so no dialog shows, and the time
     * zone goes back to UTC. The locale is not reset here; the test that changes it sets it back
     * itself.
     */
    @After
    public void restoreConfig() {
        setConfig("{\"forcedUpdateVersion\":0,\"optionalUpdateVersion\":0}");
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /**
     * setup() takes the splash through create, start and resume; the routing happens later, so
     * callers wait on isFinishing.
     */
    private static SplashScreenActivity splash() {
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    /** A new user outside the automatic countries picks one, is saved, and reaches the main screen. */
    @Test
    public void newUserPicksCountryThenSeesMainScreen() {
        // Berlin gives no automatic country, so the splash routes to the country list.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        SplashScreenActivity splash = splash();
        waitUntil("the splash to route", splash::isFinishing);
        SelectCountryActivity select = follow(splash, SelectCountryActivity.class);

        ListView list = select.findViewById(R.id.listView);
        // Row 2 is clicked; the "us" assertion below shows that this row is the United States.
        list.performItemClick(list.getChildAt(2), 2, 2);
        waitUntil("the user to be saved", select::isFinishing);

        ParseUser user = ParseUser.getCurrentUser();
        // A non-null object id shows that the user was saved on the backend, not just created
        // locally.
        assertNotNull(user.getObjectId());
        assertEquals("us", user.getString("decidedCountry"));
        MainActivity main = follow(select, MainActivity.class);
        assertEquals(4, main.mViewPager.getAdapter().getCount());
        // The config asks new users for their interested groups first.
        assertEquals(SelectInterestedGroupActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Time zone and language pick the country without asking; a returning user goes straight in,
     *  and one whose session is gone is logged in again quietly with the stored credentials. */
    @Test
    public void automaticCountryThenReturningUserThenQuietRelogin() {
        // The Japanese locale together with the Tokyo time zone picks "jp" with no list, so the
        // first splash goes straight to MainActivity.
        Locale.setDefault(Locale.JAPAN);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        SplashScreenActivity first = splash();
        waitUntil("the country to be picked", first::isFinishing);
        follow(first, MainActivity.class);
        String userId = ParseUser.getCurrentUser().getObjectId();
        assertEquals("jp", ParseUser.getCurrentUser().getString("decidedCountry"));
        // Reset once the country is stored, so later tests don't start with the Japanese locale.
        Locale.setDefault(Locale.US);

        SplashScreenActivity second = splash();
        // The stored password is the credential the third splash logs in with, so this wait has to
        // come before logOut.
        waitUntil("the password to be stored", () ->
                PreferenceManager.getDefaultSharedPreferences(second).getString("password", null) != null);
        waitUntil("the splash to route", second::isFinishing);
        follow(second, MainActivity.class);

        ParseUser.logOut();
        // After logOut a current user still exists but has no object id.
        assertNull(ParseUser.getCurrentUser().getObjectId());
        SplashScreenActivity third = splash();
        waitUntil("the splash to route", third::isFinishing);
        follow(third, MainActivity.class);
        // The same object id as before shows the login reused the stored account rather than
        // creating a new one.
        assertEquals(userId, ParseUser.getCurrentUser().getObjectId());
    }

    /** A forced update keeps the user on the splash; an optional one lets "Not now" go on. */
    @Test
    public void updateChecks() throws Exception {
        // Forced version 141 makes the splash open the forced-update dialog.
        setConfig("{\"forcedUpdateVersion\":141}");
        SplashScreenActivity forced = splash();
        waitUntil("the update dialog", () -> latestDialog() != null && latestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals(forced.getString(R.string.forced_update_text), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog still showing and the splash not finishing after the positive click show that
        // a forced update can't be passed.
        assertTrue(dialog.isShowing());
        assertFalse(forced.isFinishing());

        // Forced goes back to 0 so that only the optional check applies.
        setConfig("{\"forcedUpdateVersion\":0,\"optionalUpdateVersion\":141}");
        SplashScreenActivity optional = splash();
        // Compared with the first dialog so that the wait ends on the new dialog, not on the
        // forced one.
        waitUntil("the optional update dialog", () -> latestDialog() != dialog && latestDialog().isShowing());
        AlertDialog second = (AlertDialog) latestDialog();
        assertEquals(optional.getString(R.string.optional_update_text), shadowOf(second).getMessage().toString());
        // The negative button ("Not now") lets the splash go on routing.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil("the splash to route", optional::isFinishing);
    }

    /** Changes the backend stand-in's config with its master key (data.json). */
    static void setConfig(String params) {
        // Wraps the params in a JSON object; for example "{\"forcedUpdateVersion\":141}" is sent
        // as {"params":{"forcedUpdateVersion":141}} in a PUT to config, with the master-key
        // header.
        Accounts.rest("PUT", "config", "X-Parse-Master-Key", "honestly-local-master-key", "{\"params\":" + params + "}");
    }
}
