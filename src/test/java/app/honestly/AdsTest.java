/*
 * Tests the feed's native ads on Robolectric: each test saves a new user with posts under one
 * hashtag, opens the main screen on the feed and inspects the BaseRecyclerView, whose adapter
 * wraps the feed adapter and adds ad rows. One test finds the ad at adapter position 3, checks its
 * fields and that tapping it starts nothing, then checks that the next row opens its own post.
 * Another makes the ad load fail and finds no ad rows. The third scrolls past the ad, closes the
 * activity and checks which post id the Newsfeed object records.
 */
package app.honestly;

import static app.honestly.Accounts.post;
import static app.honestly.FeedTest.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeErrorCode;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** The feed's native ads: BaseRecyclerView over the MoPub stand-in's MoPubRecyclerAdapter. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppRun {

    /**
     * failWith is static and so outlives a test; clearing it keeps a failure set by one test from
     * reaching the ad loads of the next.
     */
    @After
    public void adsServeAgain() {
        MoPubNative.failWith = null;
    }

    /**
     * Returns the n posts keyed by their texts "ad feed 0" to "ad feed n-1", so a test can map the
     * text on a row back to the saved ParseObject; the texts are distinct, so no entry overwrites
     * another.
     */
    private static Map<String, ParseObject> posts(int n) throws Exception {
        FeedTest.newUser();
        // a user who has picked their groups already: the main screen opens on the feed
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("gotoSelectInterestedGroup", false).apply();
        // All n posts share the first hashtag, so they land in the same feed.
        ParseObject tag = FeedTest.hashtag(0);
        Map<String, ParseObject> byText = new HashMap<>();
        for (int i = 0; i < n; i++) {
            byText.put("ad feed " + i, post("ad feed " + i, tag));
        }
        return byText;
    }

    /**
     * Throws if the view has no TextView with that id, so a wrong row fails here rather than
     * comparing null.
     */
    private static String text(View ad, int id) {
        return ((TextView) ad.findViewById(id)).getText().toString();
    }

    /**
     * The 2000dp-tall screen lets the rows around the ad be laid out without scrolling, which
     * findViewByPosition and findViewHolderForAdapterPosition need.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void theFeedShowsTheStandInAdInItsSlotAndTheRowsAroundItOpenTheirOwnPosts() throws Exception {
        posts(5);
        MainActivity main = FeedTest.openFeed();
        BaseRecyclerView list = feed(main).mRecyclerView;
        // The ad arrives after the posts, so position 3 first holds a post row; waiting for the ad
        // title tells the two apart.
        waitUntil("the ad", () -> list.getLayoutManager().findViewByPosition(3) != null
                && list.getLayoutManager().findViewByPosition(3).findViewById(R.id.native_ad_title) != null);
        View ad = list.getLayoutManager().findViewByPosition(3);
        assertEquals("Stand-in ad", text(ad, R.id.native_ad_title));
        assertEquals("A native ad from the MoPub stand-in.", text(ad, R.id.native_ad_text));
        assertEquals("Learn more", text(ad, R.id.my_call_to_action));
        assertNotNull(((ImageView) ad.findViewById(R.id.native_ad_icon_image)).getDrawable());
        // Position 2 is still a post row, so the ad shifts only the rows after its slot.
        assertTrue(list.findViewHolderForAdapterPosition(2) instanceof MyAdapter.ViewHolder);

        // a click on the ad is the ad network's: the feed opens nothing
        ad.findViewById(R.id.my_call_to_action).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        // the row after the ad opens its own post
        DetailRun.idleFor(1000); // past the row's 1 s tap debounce
        // Position 4 holds the post that the ad pushed down from 3; the intent's text must match
        // this row, so the wrapping adapter's offset has to be undone when a row opens its post.
        MyAdapter.ViewHolder after = (MyAdapter.ViewHolder) list.findViewHolderForAdapterPosition(4);
        after.itemView.findViewById(R.id.rl_root).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(after.mText.getText().toString(), opened.getStringExtra("text"));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void aFailedAdLoadLeavesTheFeedWithoutAds() throws Exception {
        // Set before the feed opens so the very first ad request fails with no fill.
        MoPubNative.failWith = NativeErrorCode.NETWORK_NO_FILL;
        posts(5);
        MainActivity main = FeedTest.openFeed();
        BaseRecyclerView list = feed(main).mRecyclerView;
        // Equal counts mean the wrapping adapter inserted no ad slots after the failure.
        assertEquals(feed(main).adapter.getItemCount(), list.getAdapter().getItemCount());
        assertNull(list.findViewById(R.id.native_ad_title));
        assertTrue(list.findViewHolderForAdapterPosition(3) instanceof MyAdapter.ViewHolder);
    }

    /** The scroll position sent to the backend names the post on the last row seen, not the one an ad
     *  before it pushed there. */
    @Test
    public void theLastSeenPostSentOnLeavingIsTheOneOnScreenPastTheAd() throws Exception {
        // Twelve posts give the default-size screen enough rows to scroll until position 5 is
        // fully visible.
        Map<String, ParseObject> byText = posts(12);
        ActivityController<MainActivity> controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainFragment feed = feed(controller.get());
        waitUntil("the feed", () -> feed.adapter != null && feed.adapter.getItemCount() > 3);
        BaseRecyclerView list = feed.mRecyclerView;
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // A wrapped count above the feed adapter's count shows that an ad row was inserted.
        waitUntil("the ad", () -> list.getAdapter().getItemCount() > feed.adapter.getItemCount());
        // Scrolls 100 px at a time; the always-true wait just runs the main looper once so the
        // scroll takes effect before the position is read again.
        while (layout.findLastCompletelyVisibleItemPosition() < 5) {
            list.scrollBy(0, 100);
            waitUntil("the scroll", () -> true);
        }
        RecyclerView.ViewHolder last = list.findViewHolderForAdapterPosition(layout.findLastCompletelyVisibleItemPosition());
        // The cast expects the last fully visible row to be a post row, not the ad.
        String seen = ((MyAdapter.ViewHolder) last).mText.getText().toString();
        // newsfeedId is read from a field of the feed adapter through SignedIn.field.
        String newsfeedId = SignedIn.field(feed.adapter, "newsfeedId");

        // Pausing, stopping and destroying the activity is what sends the scroll information, so
        // nothing is read before this.
        controller.pause().stop().destroy();
        waitUntil("the scroll information", () -> {
            try {
                return ParseQuery.getQuery("Newsfeed").get(newsfeedId).getString("postId") != null;
            } catch (Exception e) {
                // A failing get stops the wait at once instead of letting it run to the 20 s
                // timeout.
                throw new AssertionError(e);
            }
        });
        // Compares by the post whose text was on screen: had the ad's slot been counted as a post,
        // this id would name a different post.
        assertEquals(byText.get(seen).getObjectId(), ParseQuery.getQuery("Newsfeed").get(newsfeedId).getString("postId"));
    }
}
