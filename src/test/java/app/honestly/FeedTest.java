/*
 * Robolectric tests that drive the feed tab of MainActivity against the Parse backend, with every
 * post written through the app's own calls. Most tests call newUser for a fresh current user,
 * write posts with Accounts.post under a hashtag from hashtag(n), and then open the feed with
 * openFeed, which returns only once the adapter holds rows. They find a row by the start of its
 * text with row and click that row's views. Dialog choices go through pick, and the screens each
 * click starts are reached with follow. waitUntil, screenText, latestDialog, follow and fetch come
 * from AppRun, and each test's posts stay in the store for the tests that run after it.
 */
package app.honestly;

import static app.honestly.Accounts.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The main feed, its rows' actions and the one-list feeds, with posts written through the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall screen: the rows of a test's posts are all laid out
public class FeedTest extends AppRun {

    /** A new user, as SelectCountryActivity saves it. */
    static ParseUser newUser() throws Exception {
        // After logOut the code relies on getCurrentUser returning a new, non-null user, so every
        // call starts with a user that has no posts, likes or follows; the save sends
        // decidedCountry to the backend before any screen reads it.
        ParseUser.logOut();
        ParseUser user = ParseUser.getCurrentUser();
        user.put("decidedCountry", "us");
        user.save();
        return user;
    }

    /** The n-th hashtag of getHashtags, as AddActivity lists them. */
    static ParseObject hashtag(int n) throws Exception {
        // The cloud function returns a list of maps that each carry the hashtag object under
        // parseObj; an n past the end of the list throws instead of returning null.
        Map<String, Object> params = new HashMap<>();
        params.put("purpose", "add");
        ArrayList<Map> list = ParseCloud.callFunction("getHashtags", params);
        return (ParseObject) list.get(n).get("parseObj");
    }

    /**
     * setup() takes the activity through create, start and resume; because the wait needs at least
     * one row, a test must post before calling this.
     */
    static MainActivity openFeed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the feed to load", () -> feed(main).adapter != null && feed(main).adapter.getItemCount() > 0);
        return main;
    }

    static MainFragment feed(MainActivity main) {
        // The feed is pager item 0; InboxTest reads the inbox as fragment 1.
        return (MainFragment) main.pagerAdapter.getItem(0);
    }

    /** The feed row that shows the text. */
    static MyAdapter.ViewHolder row(RecyclerView list, String text) {
        // Only rows that are laid out are children of the list, which is why the class asks for a
        // 2000dp screen; the first row whose text starts with the given string wins, so callers
        // pick prefixes that no other post shares.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof MyAdapter.ViewHolder && ((MyAdapter.ViewHolder) holder).mText.getText().toString().startsWith(text)) {
                return (MyAdapter.ViewHolder) holder;
            }
        }
        // The failure message carries the whole visible text of the list, so a missing row can be
        // told apart from a list that never loaded.
        throw new AssertionError("no row " + text + " in\n" + screenText(list));
    }

    static void waitForText(View view, String text) {
        waitUntil("\"" + text + "\" to show", () -> screenText(view).contains(text));
    }

    /** Picks an item of the list dialog that shows last. */
    static void pick(int which) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        // The item is clicked by position, with its id passed as the same number.
        dialog.getListView().performItemClick(null, which, which);
        waitUntil("the pick", () -> true);
    }

    @Test
    public void feedShowsPostsNewestFirstAndRefreshes() throws Exception {
        newUser();
        ParseObject tag = hashtag(0);
        post("first post", tag);
        post("second post", tag);
        MainActivity main = openFeed();
        BaseRecyclerView list = feed(main).mRecyclerView;
        String text = screenText(list);
        // Posted second, it must appear above the first post: the feed lists the newest post
        // first.
        assertTrue(text, text.indexOf("second post") < text.indexOf("first post"));

        post("third post", tag);
        // Calls the same handler a pull-to-refresh would call, so the new post has to come from a
        // fresh load.
        feed(main).onRefresh();
        waitForText(list, "third post");
        assertTrue(screenText(list).indexOf("third post") < screenText(list).indexOf("second post"));
    }

    @Test
    public void loadMoreAppendsPagesUntilTheEndThenGoToTop() throws Exception {
        newUser();
        ParseObject tag = hashtag(0);
        // Twenty-two posts are more than the first page of 20, so at least one more page must
        // load.
        for (int i = 0; i < 22; i++) {
            post("post " + i, tag);
        }
        // the feed holds every post in the store that is not deleted (at most 200), pages of 20
        int all = Math.min(200, ParseQuery.getQuery("Post").whereNotEqualTo("isDeleted", true).count());
        MainActivity main = openFeed();
        MainFragment feed = feed(main);
        // The first page is 20 posts plus one extra row that is not a post.
        assertEquals(20 + 1, feed.adapter.getItemCount());
        // Each round scrolls far past the end to ask for the next page; with at most 200 posts
        // that is at most 9 more pages after the first, so the bound of 12 stops a list that never
        // ends instead of looping forever.
        for (int i = 0; feed.adapter.hasMore(); i++) {
            assertTrue("no end of list", i < 12);
            // The download count is read before scrolling, so the wait passes only once a new page
            // has arrived.
            int before = feed.adapter.getDownloadCount();
            feed.mRecyclerView.scrollBy(0, 100000);
            waitUntil("a page", () -> feed.adapter.getDownloadCount() > before);
        }
        // After the last page the adapter holds every counted post plus the one extra row; for
        // example, a store holding only these 22 posts gives 23 items, with the extra row at
        // position 22 and view type 6789.
        assertEquals(all + 1, feed.adapter.getItemCount());
        assertEquals(6789, feed.adapter.getItemViewType(all));

        // A fling with a vertical velocity of 5000 shows the go-to-top button; clicking it must
        // scroll back to position 0 and hide the button again.
        feed.onFling(android.view.MotionEvent.obtain(0, 0, 0, 0, 0, 0), android.view.MotionEvent.obtain(0, 0, 0, 0, 0, 0), 0, 5000);
        assertEquals(View.VISIBLE, feed.mGoToTop.getVisibility());
        feed.mGoToTop.performClick();
        waitUntil("the top", () -> ((LinearLayoutManager) feed.mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0);
        assertEquals(View.GONE, feed.mGoToTop.getVisibility());
    }

    @Test
    public void orderingPopularIsSentAndKept() throws Exception {
        newUser();
        ParseObject tag = hashtag(0);
        // The liked post is the older one, so only its likesCount of 3 can move it above the newer
        // post.
        ParseObject liked = post("liked post", tag);
        post("newer post", tag);
        liked.put("likesCount", 3);
        liked.save();
        MainActivity main = openFeed();
        BaseRecyclerView list = feed(main).mRecyclerView;
        assertTrue(screenText(list).indexOf("newer post") < screenText(list).indexOf("liked post"));

        // Each feed row carries the ordering segments, and child 1 of the group is the popular
        // order.
        RadioButton popular = (RadioButton) row(list, "newer post").mSegmentedGroup.getChildAt(1);
        popular.performClick();
        waitUntil("popular order", () -> screenText(list).indexOf("liked post") < screenText(list).indexOf("newer post"));
        // The choice is stored as index 1 in the default shared preferences, which is what a later
        // start reads back.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("TYPE_ALL_POSITION", 0));

        // the next start keeps the ordering, with its segment checked
        MainActivity again = openFeed();
        BaseRecyclerView list2 = feed(again).mRecyclerView;
        waitUntil("popular order", () -> screenText(list2).indexOf("liked post") < screenText(list2).indexOf("newer post"));
        assertTrue(((RadioButton) row(list2, "liked post").mSegmentedGroup.getChildAt(1)).isChecked());
    }

    @Test
    public void filterDialogOpensLatestHashtagAndGroupSelection() throws Exception {
        newUser();
        // Two different hashtags are used, so a list limited to one of them can be told apart from
        // a list of all posts.
        ParseObject first = hashtag(1);
        String name = first.getString("hashtag");
        post("in the first group", first);
        post("in another group", hashtag(4));
        MainActivity main = openFeed();
        shadowOf(main).clickMenuItem(R.id.action_filter);
        AlertDialog dialog = (AlertDialog) latestDialog();
        // Position 2 of the filter list is a header that cannot be clicked, so hashtag names start
        // at position 2 or later.
        assertFalse(dialog.getListView().getAdapter().isEnabled(2)); // a collection header

        pick(1);
        // Item 1 opens SingleHashtagActivity with the posts of every hashtag, as the next
        // assertion checks.
        SingleHashtagActivity latest = follow(main, SingleHashtagActivity.class);
        waitForText(latest.mRecyclerView, "in the first group");
        assertTrue(screenText(latest.mRecyclerView).contains("in another group"));

        shadowOf(main).clickMenuItem(R.id.action_filter);
        int row = 2;
        while (!name.equals(((AlertDialog) latestDialog()).getListView().getAdapter().getItem(row))) row++;
        pick(row);
        SingleHashtagActivity one = follow(main, SingleHashtagActivity.class);
        waitForText(one.mRecyclerView, "in the first group");
        assertFalse(screenText(one.mRecyclerView).contains("in another group"));
        // Picked from the list, the single-hashtag screen shows only that hashtag's posts and uses
        // its name as the title.
        assertEquals(name, one.getSupportActionBar().getTitle());

        shadowOf(main).clickMenuItem(R.id.action_filter);
        AlertDialog again = (AlertDialog) latestDialog();
        // The view of item 0 is built on its own so its select_groups button can be clicked; it
        // starts SelectGroupActivity for a result.
        View all = again.getListView().getAdapter().getView(0, null, again.getListView());
        all.findViewById(R.id.select_groups).performClick();
        Intent select = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SelectGroupActivity.class.getName(), select.getComponent().getClassName());
    }

    @Test
    public void likeAndUnlikeAreSaved() throws Exception {
        ParseUser me = newUser();
        ParseObject post = post("like me", hashtag(0));
        MainActivity main = openFeed();
        MyAdapter.ViewHolder row = row(feed(main).mRecyclerView, "like me");
        // The row changes its like count at once, before the backend has saved anything.
        row.mActionLike.performClick();
        assertEquals("1", row.mActionLikeText.getText().toString());
        waitUntil("the like to be saved", () -> fetch(post).getInt("likesCount") == 1);
        // Besides the count, the like puts the current user into the post's likedUsers relation;
        // the unlike below takes them out again.
        assertEquals(1, post.getRelation("likedUsers").getQuery().whereEqualTo("objectId", me.getObjectId()).count());

        row.mActionLike.performClick();
        assertEquals("0", row.mActionLikeText.getText().toString());
        waitUntil("the unlike to be saved", () -> fetch(post).getInt("likesCount") == 0);
        assertEquals(0, post.getRelation("likedUsers").getQuery().count());

        // a like adds to the ones given elsewhere since the feed loaded
        Accounts.likedElsewhere(post);
        // After the like given elsewhere, this like must bring the stored count to 2, not write
        // the 1 the row shows.
        row.mActionLike.performClick();
        waitUntil("the like to be added", () -> fetch(post).getInt("likesCount") == 2);
    }

    /** A long post is cut and ends in "See more"; a higher line limit shows the whole text again. */
    @Test
    public void longPostIsCutWithSeeMoreAndShownWholeUnderAHigherLimit() throws Exception {
        newUser();
        String text = "line 1";
        // Builds twelve lines joined by newlines, more lines than the row shows at first.
        for (int i = 2; i <= 12; i++) {
            text += "\nline " + i;
        }
        post(text, hashtag(0));
        MainActivity main = openFeed();
        EllipsizingTextView shown = row(feed(main).mRecyclerView, "line 1\n").mText;
        // The text is cut only when it is drawn, so each check first draws onto a bare canvas.
        shown.draw(new android.graphics.Canvas());
        assertTrue(shown.getText().toString().endsWith(main.getString(R.string.see_more)));
        // With a limit of 20 lines, above the 12 the post has, drawing again must give back the
        // whole text without the see-more ending.
        shown.setMaxLines(20);
        shown.draw(new android.graphics.Canvas());
        assertEquals(text, shown.getText().toString());
    }

    @Test
    public void aRecycledRowShowsItsOwnPostsLikeLabel() throws Exception {
        newUser();
        ParseObject hug = post("hug me", hashtag(0));
        hug.put("customizedButtonText", "Hug");
        hug.save();
        post("plain post", hashtag(0));
        // The splash screen runs first and the wait lasts until it finishes, before the feed opens
        // and shows the custom label.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitUntil("the splash to read the config", splash::isFinishing);
        MainActivity main = openFeed();
        BaseRecyclerView list = feed(main).mRecyclerView;
        MyAdapter.ViewHolder row = row(list, "hug me");
        assertEquals("Hug", row.mActionLike.getText().toString());
        // Binding the plain post's position into the hug row does what recycling does; the label
        // must fall back to the default like text instead of keeping Hug.
        feed(main).adapter.bindViewHolder(row, list.getChildAdapterPosition(row(list, "plain post").itemView));
        assertEquals(main.getString(R.string.like), row.mActionLike.getText().toString());
    }

    @Test
    public void shareMenuOfOwnPostSharesLinkAndCopiesButCannotBlock() throws Exception {
        newUser();
        ParseObject post = post("my own words", hashtag(0));
        MainActivity main = openFeed();
        MyAdapter.ViewHolder row = row(feed(main).mRecyclerView, "my own words");
        row.mActionShare.performClick();
        // A post of one's own gets a menu of 3 items; someone else's post gets 4, the last of them
        // a block.
        assertEquals(3, ((AlertDialog) latestDialog()).getListView().getCount());
        pick(0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The share option starts a chooser, and the wrapped intent carries the post's link, which
        // is built from its objectId.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.app-site.example/posts/" + post.getObjectId() + "/", share.getStringExtra(Intent.EXTRA_TEXT));

        row.mActionShare.performClick();
        // Item 1 copies the post's text to the clipboard.
        pick(1);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("my own words", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void hideAndBlockAnotherUsersPosts() throws Exception {
        ParseObject tag = hashtag(0);
        // The nanoTime suffix keeps these texts apart from posts that earlier tests left in the
        // store, since row matches by prefix.
        String boring = "boring post " + System.nanoTime(), rude = "rude post " + System.nanoTime();
        newUser();
        post(boring, tag);
        post(rude, tag);
        // A second new user becomes current, so both posts now belong to somebody else and the
        // menu offers hide and block.
        newUser();
        MainActivity main = openFeed();
        BaseRecyclerView list = feed(main).mRecyclerView;

        row(list, boring).mActionShare.performClick();
        // Item 2 hides the post: its row shows a placeholder in place of the text.
        pick(2);
        String hidden = main.getString(R.string.this_post_is_hidden);
        waitForText(list, hidden);
        assertFalse(screenText(list).contains(boring));

        row(list, rude).mActionShare.performClick();
        assertEquals(4, ((AlertDialog) latestDialog()).getListView().getCount());
        // Item 3 blocks the author; the block is confirmed with the positive button, and a dialog
        // whose message is the done string follows.
        pick(3);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the done dialog", () -> main.getString(R.string.done).equals(messageOf(latestDialog())));
        feed(main).onRefresh();
        // After a refresh, both the rude post and the hidden placeholder are gone, the boring post
        // having the same author.
        waitUntil("the blocked posts to go", () -> !screenText(list).contains(rude) && !screenText(list).contains(hidden));
    }

    static String messageOf(android.app.Dialog dialog) {
        android.widget.TextView message = dialog.findViewById(android.R.id.message);
        // Gives null for a dialog that has no message view.
        return message == null ? null : message.getText().toString();
    }

    /** A pen name's serial of two episodes, the first with a photo and a link, then a reader. */
    static ParseObject[] serialByPenName() throws Exception {
        // The hashtag is fetched before the new user is made, so the posts below belong to the
        // user that newUser creates next.
        ParseObject tag = hashtag(0);
        newUser();
        ParseObject first = post("warm-up", tag); // the first post's reward pays for the pen name
        Map<String, Object> params = new HashMap<>();
        params.put("nickname", "Bard");
        params.put("color", "#ffd74a3c");
        // The cloud function creates the pen name with its color for the current user; both are
        // then copied onto each episode.
        ParseCloud.callFunction("createNickname", params);
        first.put("nickname", "Bard");
        first.put("nicknameColor", "#ffd74a3c");
        // The first episode's text gets a link and the post gets an image, so a row has both to
        // click.
        first.put("text", "episode one http://example.com/page");
        first.put("imageUrl", "https://s3.amazonaws.com/nearby.photo/img_1.jpg");
        first.put("isCamera", false);
        first.save();
        ParseObject second = ParseObject.create("Post");
        second.put("user", ParseUser.getCurrentUser());
        second.put("text", "episode two");
        second.put("title", "");
        second.put("hashtag", tag);
        // serialId points at the first episode, which makes this post its second episode.
        second.put("serialId", ParseObject.createWithoutData("Post", first.getObjectId()));
        second.put("nickname", "Bard");
        second.put("nicknameColor", "#ffd74a3c");
        second.save();
        // Switches to a new user, so tests act as a reader and not as the pen name's owner.
        newUser();
        return new ParseObject[]{first, second};
    }

    @Test
    public void rowImageAndLinkOpenTheirScreens() throws Exception {
        serialByPenName();
        MainActivity main = openFeed();
        MyAdapter.ViewHolder row = row(feed(main).mRecyclerView, "episode one");
        // Clicking the image opens FullscreenImageActivity with the image's address in its
        // imageUrl extra.
        row.mImage.performClick();
        FullscreenImageActivity image = follow(main, FullscreenImageActivity.class);
        assertEquals("https://s3.amazonaws.com/nearby.photo/img_1.jpg", image.getIntent().getStringExtra("imageUrl"));

        row.mText.draw(new android.graphics.Canvas()); // links are made when the text is drawn
        Spanned text = (Spanned) row.mText.getText();
        // The first clickable span is the link in the text, and clicking it opens WebActivity with
        // the address in its url extra.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(row.mText);
        WebActivity web = follow(main, WebActivity.class);
        assertEquals("http://example.com/page", web.getIntent().getStringExtra("url"));
    }

    @Test
    public void hashtagLabelOpensThatHashtagsFeed() throws Exception {
        newUser();
        post("tagged post", hashtag(2));
        post("other post", hashtag(0));
        MainActivity main = openFeed();
        // Clicking a row's hashtag label opens SingleHashtagActivity with the posts of that
        // hashtag only.
        row(feed(main).mRecyclerView, "tagged post").mHashtag.performClick();
        SingleHashtagActivity single = follow(main, SingleHashtagActivity.class);
        waitForText(single.mRecyclerView, "tagged post");
        assertFalse(screenText(single.mRecyclerView).contains("other post"));
    }

    @Test
    public void penNameOpensItsProfileToFollow() throws Exception {
        serialByPenName();
        // serialByPenName leaves the reader as current user, so the follow is saved for the
        // reader.
        ParseUser me = ParseUser.getCurrentUser();
        MainActivity main = openFeed();
        // Clicking the pen name on the second episode opens its profile, which lists both
        // episodes.
        row(feed(main).mRecyclerView, "episode two").mNickname.performClick();
        NicknameProfileActivity profile = follow(main, NicknameProfileActivity.class);
        waitForText(profile.mRecyclerView, "episode one");
        assertTrue(screenText(profile.mRecyclerView).contains("episode two"));

        CheckBox follow = profile.findViewById(R.id.checkbox_follow);
        follow.performClick();
        // The checkbox is enabled again only when the save is done, so the relation is counted
        // after that.
        waitUntil("the follow to be saved", follow::isEnabled);
        assertEquals(1, me.getRelation("followNicknames").getQuery().count());
        // Following sets the profile's result to RESULT_OK for the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
    }

    @Test
    public void episodeOpensTheSerialInOrder() throws Exception {
        serialByPenName();
        MainActivity main = openFeed();
        row(feed(main).mRecyclerView, "episode two").mEpisode.performClick();
        SerialActivity serial = follow(main, SerialActivity.class);
        waitForText(serial.mRecyclerView, "episode two");
        String text = screenText(serial.mRecyclerView);
        // The serial lists its episodes oldest first, the reverse of the feed.
        assertTrue(text, text.indexOf("episode one") < text.indexOf("episode two"));
    }

    @Test
    public void noNetworkShowsDialogAndKeepsTheList() throws Exception {
        newUser();
        post("still here", hashtag(0));
        MainActivity main = openFeed();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the device has no connection, so the refresh cannot load.
        shadowOf(cm).setActiveNetworkInfo(null);
        feed(main).onRefresh();
        waitUntil("the spinner to stop", () -> !feed(main).mSwipeRefreshLayout.isRefreshing());
        assertEquals(main.getString(R.string.no_network), shadowOf(latestDialog()).getTitle());
        // The dialog's title is the no-network text and the rows loaded before are kept.
        assertTrue(screenText(feed(main).mRecyclerView).contains("still here"));
    }
}
