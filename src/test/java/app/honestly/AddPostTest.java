/*
 * Robolectric tests of writing a post on the add screen, run as a signed-in user against the
 * backend reached through Parse. Helpers open the screen from the feed's button, accept the rules
 * dialog, wait for the hashtag rows, pick a photo through the chooser and answer the location
 * screen. The post helper taps the post item, waits for the screen to finish and reads the saved
 * post back by the id handed to the detail screen. Each test then checks the saved fields and how
 * the detail, feed and full-screen photo screens show them.
 */
package app.honestly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddPostTest extends SignedIn {

    /**
     * Opens the main screen, clicks the floating button of the first pager fragment and returns
     * the add screen that click started; the rules dialog is still open then, which is why
     * readyToWrite accepts it next.
     */
    static AddActivity openFromFeed() {
        MainActivity main = mainScreen();
        ((MainFragment) main.pagerAdapter.fragments[0]).fabClick();
        return follow(main, AddActivity.class);
    }

    /** The add screen from the feed, rules accepted, hashtags loaded. */
    static AddActivity readyToWrite() {
        AddActivity add = openFromFeed();
        clickOk(latestDialog());
        // The hashtag rows arrive after the screen opens, so a count of 1 or less is treated as
        // not loaded yet.
        waitUntil("the hashtags", () -> add.mPostHashtag.getAdapter().getCount() > 1);
        return add;
    }

    /**
     * Presses the positive button and waits until the dialog has closed; a dialog that is not an
     * AlertDialog fails the cast.
     */
    static void clickOk(android.app.Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the dialog to close", () -> !dialog.isShowing());
    }

    /**
     * Reads the message of the most recently shown dialog from the platform's android.R.id.message
     * view.
     */
    static String dialogMessage() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Posts and waits for the screen to close; returns the saved post. */
    static ParseObject post(AddActivity add) throws Exception {
        // Finishing the screen is the sign that the save worked; a failed save leaves it open, as
        // failedUploadOrSaveKeepsTheScreen shows.
        shadowOf(add).clickMenuItem(R.id.action_post);
        waitUntil("the post to be saved", add::isFinishing);
        // The detail screen's intent carries the new post's id as postIdToFind, and the query
        // reads the post back from the backend rather than from the screen.
        Intent detail = shadowOf(add).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        return ParseQuery.getQuery("Post").get(detail.getStringExtra("postIdToFind"));
    }

    /** Picks a photo from the gallery through the add-photo chooser. */
    static void pickPhoto(AddActivity add, Uri photo) {
        // The add-photo button starts a chooser for a result; handing RESULT_OK with the photo's
        // Uri as data back to the screen acts as the gallery's answer.
        add.mAddPhoto.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(add).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
    }

    /**
     * Scans the adapter for the row whose item equals name, so tests can select a hashtag by its
     * text; it fails the test when no row matches, for example before the list has loaded.
     */
    static int hashtagRow(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (name.equals(spinner.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError("no hashtag " + name);
    }

    @Test
    public void textPostFromFeedIsSavedAndOpened() throws Exception {
        AddActivity add = openFromFeed();
        AlertDialog rules = (AlertDialog) latestDialog();
        rules.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the rules dialog to close", () -> !rules.isShowing());
        // Accepting the rules is kept as a true flag in the UserData preferences of the screen.
        assertTrue(add.getSharedPreferences("UserData", Context.MODE_PRIVATE).getBoolean("acceptRules20160419", false));

        waitUntil("the hashtags", () -> add.mPostHashtag.getAdapter().getCount() > 1);
        add.mPostHashtag.setSelection(hashtagRow(add.mPostHashtag, "Work"));
        add.mTitle.setText("Monday");
        add.mPostText.setText("My boss sings.");
        shadowOf(add).clickMenuItem(R.id.action_post);
        waitUntil("the post to be saved", add::isFinishing);

        DetailActivity detail = follow(add, DetailActivity.class);
        String postId = detail.getIntent().getStringExtra("postIdToFind");
        // include("hashtag") brings the pointed-to hashtag object along with the post, so its name
        // can be read without a second fetch.
        ParseObject post = ParseQuery.getQuery("Post").include("hashtag").get(postId);
        assertEquals("My boss sings.", post.getString("text"));
        assertEquals("Monday", post.getString("title"));
        assertEquals("Work", post.getParseObject("hashtag").getString("hashtag"));
        // The detail screen loads the post after it opens, so the test waits for its text to
        // appear anywhere in the window.
        waitUntil("the post to show", () -> screenText(detail.getWindow().getDecorView()).contains("My boss sings."));
    }

    @Test
    public void hashtagPickerShowsGroupsHintAndWarning() {
        AddActivity add = readyToWrite();
        Spinner spinner = add.mPostHashtag;
        // Row 1 is a group heading that the adapter reports as not enabled, so it cannot be
        // picked.
        assertEquals("Feelings", spinner.getAdapter().getItem(1));
        assertFalse(((android.widget.ArrayAdapter<?>) spinner.getAdapter()).isEnabled(1));
        add.mPostHashtag.setSelection(hashtagRow(spinner, "Campus"));
        waitUntil("the selection", () -> add.mHashtag.getText().toString().equals("Campus"));
        // Picking a group the user has not joined shows this warning, and the hint button then
        // opens the group's description in a dialog.
        assertEquals("You have not joined Campus yet.", add.mAlert.getText().toString());
        add.mShowHint.performClick();
        assertEquals("School and university life.", dialogMessage());
        add.mPostHashtag.setSelection(hashtagRow(spinner, "Anything"));
        // Selecting Anything hides the hint button again.
        waitUntil("the selection", () -> add.mShowHint.getVisibility() == View.GONE);
    }

    @Test
    public void photoPostShowsItsStoredPhotoInTheFeed() throws Exception {
        // A 640x480 JPEG written to a temp file acts as the gallery photo; its 4:3 ratio is what
        // waitForPhoto looks for later.
        File file = File.createTempFile("gallery", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AddActivity picked = readyToWrite();
        pickPhoto(picked, Uri.fromFile(file));
        assertEquals(View.VISIBLE, picked.mPostImage.getVisibility());
        // turning the device builds the screen anew from its saved state
        Bundle state = new Bundle();
        // The saved Bundle goes into a freshly built activity with the same intent, so the picked
        // photo has to survive the rebuild to reach the post.
        picked.onSaveInstanceState(state);
        AddActivity add = Robolectric.buildActivity(AddActivity.class, picked.getIntent()).setup(state).get();
        waitUntil("the hashtags", () -> add.mPostHashtag.getAdapter().getCount() > 1);
        add.mPostHashtag.setSelection(hashtagRow(add.mPostHashtag, "Family"));
        add.mPostText.setText("Our cat.");

        shadowOf(add).clickMenuItem(R.id.action_post);
        // A photo post asks for the policy confirmation before saving, and OK lets the save go on.
        assertEquals(add.getString(R.string.policy_confirmation), dialogMessage());
        clickOk(latestDialog());
        waitUntil("the post to be saved", add::isFinishing);
        String postId = shadowOf(add).getNextStartedActivity().getStringExtra("postIdToFind");
        ParseObject post = ParseQuery.getQuery("Post").get(postId);
        // The photo is uploaded under the base URL given as the honestly.s3url system property, at
        // nearby.photo/img_ followed by hex digits and dashes, with .jpg at the end.
        String url = post.getString("imageUrl");
        assertTrue(url, url.matches(Pattern.quote(System.getProperty("honestly.s3url")) + "nearby.photo/img_[-0-9a-f]+\\.jpg"));
        // A photo chosen from the gallery is saved with isCamera false.
        assertFalse(post.getBoolean("isCamera"));

        MainActivity main = FeedTest.openFeed();
        BaseRecyclerView list = FeedTest.feed(main).mRecyclerView;
        FeedTest.waitForText(list, "Our cat.");
        // The stored photo has to show in the feed row and, after a tap on it, in the full-screen
        // viewer.
        waitForPhoto(FeedTest.row(list, "Our cat.").mImage);
        FeedTest.row(list, "Our cat.").mImage.performClick();
        waitForPhoto(follow(main, FullscreenImageActivity.class).findViewById(R.id.image));
    }

    /** Waits for the 640x480 photo, not the square placeholder, to fill the image view. Picasso hands its
     * results over in batches 200 ms after decoding, so the clock moves on while waiting. */
    static void waitForPhoto(ImageView image) {
        waitUntil("the photo", () -> {
            // Each poll moves the clock 20 ms, so about ten polls let the 200 ms batch delay pass.
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            Bitmap shown = image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
            // Only the aspect ratio is compared: 640/480 is about 1.333, while a square
            // placeholder gives 1.0, far outside the 0.01 tolerance.
            return shown != null && Math.abs((double) shown.getWidth() / shown.getHeight() - 640.0 / 480) < 0.01;
        });
    }

    @Test
    public void linkPostShowsItsPagesPreviewCard() throws Exception {
        // A local HTTP server on port 0 serves the linked pages; port 0 lets the system choose a
        // free port.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            // Only /story carries og:title and og:image tags; any other path gets a page with no
            // title at all.
            String page = exchange.getRequestURI().getPath().equals("/story")
                    ? "<html><head><title>Plain title</title><meta property=\"og:title\" content=\"Cats &amp; boxes\">"
                            + "<meta content=\"/img/box.png\" property=\"og:image\"></head><body>A story.</body></html>"
                    : "<html><body>No title.</body></html>";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The og:title holds the entity &amp; and must come back decoded as "Cats & boxes".
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        // The port is read back from the bound address because the system chose it.
        String base = "http://127.0.0.1:" + site.getAddress().getPort();
        try {
            AddActivity add = readyToWrite();
            add.mPostHashtag.setSelection(hashtagRow(add.mPostHashtag, "Work"));
            // The period after the URL must not become part of the link, as the saved linkUrl
            // shows.
            add.mPostText.setText("Read this: " + base + "/story.");
            shadowOf(add).clickMenuItem(R.id.action_post);
            waitUntil("the post to be saved", add::isFinishing);
            DetailActivity detail = follow(add, DetailActivity.class);
            ParseObject post = ParseQuery.getQuery("Post").get(detail.getIntent().getStringExtra("postIdToFind"));
            assertEquals(base + "/story", post.getString("linkUrl"));
            // The relative og:image path /img/box.png is resolved against the page's address.
            assertEquals(base + "/img/box.png", post.getString("linkImage"));
            // headerViewHolder stays null until the detail list binds its header, so it is checked
            // before its card is read.
            waitUntil("the detail's preview card", () -> detail.headerViewHolder != null
                    && detail.headerViewHolder.mLinkContent.getVisibility() == View.VISIBLE);
            assertEquals("Cats & boxes", detail.headerViewHolder.mLinkTitle.getText().toString());

            MainActivity main = FeedTest.openFeed();
            BaseRecyclerView list = FeedTest.feed(main).mRecyclerView;
            FeedTest.waitForText(list, "Read this");
            // The same preview card, with the same decoded title, shows on the post's row in the
            // feed.
            MyAdapter.ViewHolder row = FeedTest.row(list, "Read this");
            assertEquals(View.VISIBLE, row.mLinkContent.getVisibility());
            assertEquals("Cats & boxes", row.mLinkTitle.getText().toString());

            // a page without a title, or none at all, gives no preview
            assertNull(fetch(Accounts.post("See " + base + "/untitled")).getString("linkTitle"));
            // Posts saved directly, linking a page without a title or a page that cannot be
            // loaded, are checked to carry no linkTitle.
            assertNull(fetch(Accounts.post("See http://127.0.0.1:9/gone")).getString("linkTitle"));
        } finally {
            // stop(0) shuts the server at once, also when an assertion above has failed.
            site.stop(0);
        }
    }

    /** Taps the location icon on the add screen and answers the location screen. */
    static void answerLocation(AddActivity add, boolean yes) {
        add.mLocationImage.performClick();
        ShadowActivity.IntentForResult ask = shadowOf(add).getNextStartedActivityForResult();
        // The add screen has to ask for the location screen's answer with request code 123.
        assertEquals(123, ask.requestCode);
        LocationSettingActivity setting = Robolectric.buildActivity(LocationSettingActivity.class, ask.intent).setup().get();
        (yes ? setting.buttonOk : setting.buttonNo).performClick();
        assertTrue(setting.isFinishing());
        // Either button finishes the location screen, and its result code is handed back to the
        // add screen as the answer, with no data.
        shadowOf(add).receiveResult(ask.intent, shadowOf(setting).getResultCode(), null);
    }

    @Test
    public void penNameAndDeviceLocationReachThePost() throws Exception {
        // Two pen names, the second with a color; with pen names set the signature spinner is
        // shown, and its row 2 is Moon.
        MyApplication.nicknames = new ArrayList<>(Arrays.asList(
                new MyApplication.StringPair("Old name", null), new MyApplication.StringPair("Moon", "#ff2196f3")));
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location place = new Location(LocationManager.GPS_PROVIDER);
        place.setLatitude(57.1497);
        place.setLongitude(-2.0943);
        place.setTime(System.currentTimeMillis());
        // The GPS last-known location gives the app a place to put on the post once the user
        // agrees.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, place);
        try {
            AddActivity add = readyToWrite();
            assertEquals(View.VISIBLE, add.mSignature.getVisibility());
            add.mSignature.setSelection(2);
            add.mPostHashtag.setSelection(hashtagRow(add.mPostHashtag, "Work"));
            add.mPostText.setText("Signed.");
            // Answering yes on the location screen lets the post carry the device's location.
            answerLocation(add, true);
            ParseObject post = post(add);
            assertEquals("Moon", post.getString("nickname"));
            assertEquals("#ff2196f3", post.getString("nicknameColor"));
            // The saved point must match the device's place to within 1e-9 degrees on each axis.
            assertEquals(57.1497, post.getParseGeoPoint("location").getLatitude(), 1e-9);
            assertEquals(-2.0943, post.getParseGeoPoint("location").getLongitude(), 1e-9);

            // the feed row of a post near the device shows the nearby badge; the device's moves come in
            MainActivity main = FeedTest.openFeed();
            BaseRecyclerView list = FeedTest.feed(main).mRecyclerView;
            FeedTest.waitForText(list, "Signed.");
            // The post sits at the device's own place, so its feed row shows the nearby label.
            assertEquals(View.VISIBLE, FeedTest.row(list, "Signed.").mNearby.getVisibility());
            assertEquals(main.getString(R.string.nearby), FeedTest.row(list, "Signed.").mNearby.getText().toString());
            // A simulated move reaches MyApplication.lastLocation only once the main looper has
            // run the pending location callback.
            Location moved = new Location(place);
            moved.setLatitude(25.03);
            shadowOf(manager).simulateLocation(moved);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(25.03, MyApplication.lastLocation.getLatitude(), 1e-9);

            // No stops the updates, and the next post carries no place
            Intent fromSetting = new Intent(main, LocationSettingActivity.class).putExtra("isFromSetting", true);
            // Answering No from the settings entry stops the updates, so the next simulated
            // location is not kept and lastLocation ends up null.
            Robolectric.buildActivity(LocationSettingActivity.class, fromSetting).setup().get().buttonNo.performClick();
            shadowOf(manager).simulateLocation(place);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNull(MyApplication.lastLocation);
            // The rules were already accepted in this test, so the next screen is built directly.
            AddActivity next = readyToWriteAgain();
            next.mPostHashtag.setSelection(hashtagRow(next.mPostHashtag, "Work"));
            next.mPostText.setText("Nowhere.");
            assertNull(post(next).getParseGeoPoint("location"));
        } finally {
            // The statics are put back so later tests start with no pen names and no location.
            MyApplication.nicknames = null;
            MyApplication.lastLocation = null;
        }
    }

    @Test
    public void episodeModePointsAtTheSerial() throws Exception {
        AddActivity first = readyToWrite();
        first.mPostHashtag.setSelection(hashtagRow(first.mPostHashtag, "Work"));
        first.mPostText.setText("Episode one.");
        ParseObject one = post(first);

        // The serialId, title and hashtag extras open the add screen to write the next episode of
        // the serial that the first post began.
        Intent next = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AddActivity.class)
                .putExtra("serialId", one.getObjectId()).putExtra("title", "Office saga").putExtra("hashtag", "Work");
        AddActivity add = Robolectric.buildActivity(AddActivity.class, next).setup().get();
        // The hashtag named in the extras is selected once the rows load, and a position above 0
        // shows that this happened.
        waitUntil("the hashtag", () -> add.mPostHashtag.getSelectedItemPosition() > 0);
        assertEquals("Write the next episode", add.getSupportActionBar().getTitle());
        assertEquals("Office saga", add.mTitle.getText().toString());
        add.mPostText.setText("Episode two.");
        ParseObject two = post(add);
        // The new post points at the first post as its serial and gets episode index 1.
        assertEquals(one.getObjectId(), two.getParseObject("serialId").getObjectId());
        assertEquals(1, two.getInt("episodeIndex"));
    }

    @Test
    public void emptyTextOrNoHashtagIsNotPosted() {
        AddActivity add = readyToWrite();
        // Text typed and then removed leaves the post item hidden.
        add.mPostText.setText("x");
        add.mPostText.setText("");
        assertFalse(add.mToolbar.getMenu().findItem(R.id.action_post).isVisible());
        add.mPostText.setText("No group.");
        // With text but no hashtag the post item is shown, yet tapping it only brings up the
        // missing-hashtag message and the screen stays open.
        assertTrue(add.mToolbar.getMenu().findItem(R.id.action_post).isVisible());
        shadowOf(add).clickMenuItem(R.id.action_post);
        assertEquals(add.getString(R.string.forget_article_hashtag), dialogMessage());
        assertFalse(add.isFinishing());
    }

    @Test
    public void failedUploadOrSaveKeepsTheScreen() throws Exception {
        AddActivity add = readyToWrite();
        add.mPostHashtag.setSelection(hashtagRow(add.mPostHashtag, "Work"));
        add.mPostText.setText("Lost photo.");
        // A photo path that does not exist makes the upload fail.
        pickPhoto(add, Uri.fromFile(new File("/nonexistent/photo.jpg")));
        shadowOf(add).clickMenuItem(R.id.action_post);
        clickOk(latestDialog());
        // The progress dialog shown during the upload is replaced by an error dialog once the
        // upload fails.
        waitUntil("the upload to fail", () -> !(latestDialog() instanceof android.app.ProgressDialog));
        assertEquals(add.getString(R.string.server_is_bad), dialogMessage());
        assertFalse(add.isFinishing());
        // Nothing by this user reached the backend after the failed upload.
        assertEquals(0, ParseQuery.getQuery("Post").whereEqualTo("user", ParseUser.getCurrentUser()).count());

        // Setting isBanned on the user makes the next save be refused with the banned message.
        ParseUser.getCurrentUser().put("isBanned", true);
        ParseUser.getCurrentUser().save();
        AddActivity again = readyToWriteAgain();
        again.mPostHashtag.setSelection(hashtagRow(again.mPostHashtag, "Work"));
        again.mPostText.setText("Banned.");
        shadowOf(again).clickMenuItem(R.id.action_post);
        // A ProgressDialog is itself an AlertDialog, so the wait excludes it and looks for a
        // showing dialog of another kind.
        waitUntil("the answer", () -> latestDialog() instanceof AlertDialog
                && !(latestDialog() instanceof android.app.ProgressDialog) && latestDialog().isShowing());
        assertEquals(again.getString(R.string.banned_error_message), dialogMessage());
        assertFalse(again.isFinishing());
    }

    /**
     * Builds an add screen directly, not from the feed, and waits for the hashtags; unlike
     * readyToWrite it presses nothing in the rules dialog, so it is used after the rules were
     * accepted earlier in the same test.
     */
    static AddActivity readyToWriteAgain() {
        AddActivity add = Robolectric.buildActivity(AddActivity.class).setup().get();
        waitUntil("the hashtags", () -> add.mPostHashtag.getAdapter().getCount() > 1);
        return add;
    }
}
