/*
 * Robolectric tests of the profile tab of MainActivity and of the reward list screen it opens:
 * counters and the tab badge, rows of the user's own posts, header links, creating a nickname (a
 * pen name) and filtering posts by it, and the reward records with their returned total. Tests
 * start from a signed-in account (SignedIn), save posts directly with savePost, open the tab with
 * openProfile and then read the fragment's private views by field name through field().
 * Dialog-driven steps such as nickname creation wait for the next non-progress AlertDialog and
 * read its message with message(). The static caches cleared in freshCaches must be reset before
 * each test, or values loaded by an earlier test would be read instead.
 */
package app.honestly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends SignedIn {

    @Before
    public void freshCaches() {
        // Clearing the cached nicknames, reward balance and followed names makes every test load
        // them anew from the server instead of reading what an earlier test stored.
        MyApplication.nicknames = null;
        MyApplication.rewardBalance = -1;
        ProfileFragment.followedNicknames = null;
    }

    /**
     * Saves a post by the current user under the hashtag named "Work"; getFirst throws when no
     * such hashtag exists. With a nickname the post also gets a fixed nickname colour; with null
     * it is a plain post.
     */
    static ParseObject savePost(String text, String nickname) throws Exception {
        ParseObject post = ParseObject.create("Post");
        post.put("user", ParseUser.getCurrentUser());
        post.put("text", text);
        post.put("hashtag", ParseQuery.getQuery("Hashtag").whereEqualTo("hashtag", "Work").getFirst());
        if (nickname != null) {
            post.put("nickname", nickname);
            post.put("nicknameColor", "#ff3f5e8c");
        }
        post.save();
        return post;
    }

    /**
     * Reads a TextView of the fragment by field name; a hidden view yields "", so a counter that
     * is not shown never equals any expected number.
     */
    static String text(ProfileFragment profile, String view) {
        TextView v = field(profile, view);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    /**
     * The profile is page 2 of the pager; the fragment is taken from the adapter's array and is
     * usable only once its view exists and it is resumed.
     */
    static ProfileFragment openProfile(MainActivity main) {
        main.mViewPager.setCurrentItem(2);
        ProfileFragment profile = (ProfileFragment) main.pagerAdapter.fragments[2];
        waitUntil("the profile", () -> profile.getView() != null && profile.isResumed());
        return profile;
    }

    /**
     * The text of the fragment's post list, used to check which posts are listed.
     */
    static String rows(ProfileFragment profile) {
        return screenText((RecyclerView) field(profile, "mRecyclerView"));
    }

    /** Picks the spinner's create entry, types the name and presses OK in the dialog. */
    static void createNickname(ProfileFragment profile, String name) {
        Spinner spinner = field(profile, "nicknameSpinner");
        // The create entry is the last item of the spinner, so selecting it opens the create
        // dialog rather than switching nicknames.
        spinner.setSelection(spinner.getAdapter().getCount() - 1);
        // The dialog is recognised by its OK button, which distinguishes it from other dialogs
        // that may be showing.
        waitUntil("the create dialog", () -> latestDialog() != null && latestDialog().findViewById(R.id.ok) != null && latestDialog().isShowing());
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.add_nickname_edit_text)).setText(name);
        dialog.findViewById(R.id.ok).performClick();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly to wait for
        // the answer dialog rather than the spinner shown while saving.
        waitUntil("the answer", () -> latestDialog() instanceof AlertDialog
                && !(latestDialog() instanceof android.app.ProgressDialog) && latestDialog().isShowing());
    }

    /**
     * Reads the text of the standard message view of the latest dialog, which holds the server's
     * answer after createNickname.
     */
    static String message() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void profileShowsOwnPostsAndCounters() throws Exception {
        MainActivity main = mainScreen();
        savePost("First of mine.", null);
        // Showing another tab first lets the profile tab's badge load before the profile is
        // opened.
        main.mViewPager.setCurrentItem(1);
        TextView tabBadge = main.mTabLayout.getTabAt(2).getCustomView().findViewById(R.id.tab_badge);
        waitUntil("the unread rewards on the tab", () -> tabBadge.getVisibility() == View.VISIBLE);
        // The new post leaves one unread reward, shown as "1" on the profile tab.
        assertEquals("1", tabBadge.getText().toString());

        ProfileFragment profile = openProfile(main);
        // One post and a balance of 100; both counters are filled asynchronously, so the wait
        // covers both.
        waitUntil("the counters", () -> text(profile, "postCountView").equals("1") && text(profile, "rewardCountView").equals("100"));
        assertEquals("1", text(profile, "unreadRewardView"));
        // Opening the profile moves the unread count onto the profile header and hides the tab
        // badge.
        assertEquals(View.GONE, tabBadge.getVisibility());
        waitUntil("the post row", () -> rows(profile).contains("First of mine."));
    }

    @Test
    public void aRecycledProfileRowShowsItsOwnPostsLikeLabel() throws Exception {
        MainActivity main = mainScreen();
        savePost("plain post", null);
        ParseObject hug = savePost("hug me", null);
        hug.put("customizedButtonText", "Hug");
        hug.save();
        ProfileFragment profile = openProfile(main);
        waitUntil("the newest post's row", () -> rows(profile).contains("hug me"));
        RecyclerView list = field(profile, "mRecyclerView");
        // Positions 0 and 1 are the header and the write-a-post row, so position 2 is the newest
        // post, which has the custom button text.
        ProfileAdapter.ViewHolder row = (ProfileAdapter.ViewHolder) list.findViewHolderForAdapterPosition(2);
        assertEquals("Hug", row.mActionLike.getText().toString());
        // the older post comes next; the row is bound to it as when scrolling
        list.getAdapter().bindViewHolder(row, 3);
        assertTrue(row.mText.getText().toString().startsWith("plain post"));
        // Rebinding the same holder to the plain post must restore the default like label; if
        // binding set the label only for custom text, "Hug" would remain.
        assertEquals(main.getString(R.string.like), row.mActionLike.getText().toString());
    }

    @Test
    public void profileRowLikeAddsToTheLikesSinceTheListLoaded() throws Exception {
        MainActivity main = mainScreen();
        ParseObject post = savePost("liked twice", null);
        ProfileFragment profile = openProfile(main);
        waitUntil("the post row", () -> rows(profile).contains("liked twice"));
        // The like from elsewhere lands after the list loaded with 0 likes, so the expected 2
        // shows the row's like adds to the stored value instead of writing its own count of 1.
        Accounts.likedElsewhere(post);
        RecyclerView list = field(profile, "mRecyclerView");
        ((ProfileAdapter.ViewHolder) list.findViewHolderForAdapterPosition(2)).mActionLike.performClick();
        waitUntil("the like to be saved", () -> fetch(post).getInt("likesCount") == 2);
    }

    @Test
    public void headerLinksOpenTheirScreens() throws Exception {
        MainActivity main = mainScreen();
        ParseObject star = new ParseObject("Nickname");
        star.put("nickname", "Star");
        star.put("color", "#ffd79d3c");
        star.save();
        Map<String, Object> follow = new HashMap<>();
        follow.put("nickname", "Star");
        follow.put("isFollowed", true);
        // Following "Star" through the cloud function before the profile loads makes the follow
        // count 1.
        ParseCloud.callFunction("followNickname", follow);
        ProfileFragment profile = openProfile(main);
        waitUntil("the follow count", () -> text(profile, "followCountView").equals("1"));

        ((View) field(profile, "followLayout")).performClick();
        // Tapping the follow counter lists the followed names; picking one opens that nickname's
        // profile with its colour.
        AlertDialog names = (AlertDialog) latestDialog();
        assertEquals("Star", names.getListView().getAdapter().getItem(0).toString().trim());
        names.getListView().performItemClick(null, 0, 0);
        Intent nick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NicknameProfileActivity.class.getName(), nick.getComponent().getClassName());
        assertEquals("#ffd79d3c", nick.getStringExtra("nicknameColor"));

        ((View) field(profile, "favoriteLayout")).performClick();
        Intent hearts = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleHashtagActivity.class.getName(), hearts.getComponent().getClassName());
        // The favourites entry opens SingleHashtagActivity with list type 9.
        assertEquals(9, hearts.getIntExtra("mTypeOfList", 0));

        RecyclerView list = field(profile, "mRecyclerView");
        // Scrolling first makes sure the write-a-post row at position 1 has a view holder to
        // click.
        list.scrollToPosition(1);
        waitUntil("the write-a-post row", () -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rl).performClick();
        assertEquals(AddActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void nicknameIsCreatedAndItsPostsListed() throws Exception {
        MainActivity main = mainScreen();
        savePost("Plain post.", null);
        ProfileFragment profile = openProfile(main);
        waitUntil("the balance", () -> text(profile, "rewardCountView").equals("100"));
        Spinner spinner = field(profile, "nicknameSpinner");
        // Two entries at the start: the existing choice and the create entry.
        waitUntil("the create entry", () -> spinner.getAdapter().getCount() == 2);

        spinner.setSelection(1);
        waitUntil("the create dialog", () -> latestDialog() != null && latestDialog().isShowing());
        Dialog dialog = latestDialog();
        RecyclerView swatches = dialog.findViewById(R.id.add_nickname_recycler);
        // The swatch list is measured and laid out by hand so its view holders exist and can be
        // clicked.
        swatches.measure(0, 0);
        swatches.layout(0, 0, 400, 100);
        // The third swatch is chosen; the colour stored for the nickname below is the one this
        // swatch gives.
        swatches.findViewHolderForAdapterPosition(2).itemView.performClick();
        EditText name = dialog.findViewById(R.id.add_nickname_edit_text);
        name.setText("Moon and the very long pen name");
        // The field keeps at most 20 characters: "Moon and the very lo" is the first 20 of the
        // typed name.
        assertEquals("Moon and the very lo", name.getText().toString());
        // A time-based suffix keeps the name unique from run to run, since the server refuses a
        // name that already exists, as the next test shows.
        String moon = "Moon" + System.nanoTime() % 100000;
        name.setText(moon);
        dialog.findViewById(R.id.ok).performClick();
        waitUntil("the answer", () -> latestDialog() instanceof AlertDialog
                && !(latestDialog() instanceof android.app.ProgressDialog) && latestDialog().isShowing());
        assertEquals("Done", message());
        assertEquals("#ff3f5e8c", ParseQuery.getQuery("Nickname").whereEqualTo("nickname", moon).getFirst().getString("color"));
        // After creation the new nickname sits at spinner index 1, its name in the pair's key.
        assertEquals(moon, ((MyApplication.StringPair) spinner.getAdapter().getItem(1)).key);

        savePost("Written as Moon.", moon);
        // Selecting the nickname lists only posts written under it, so the plain post drops out.
        spinner.setSelection(1);
        waitUntil("the pen name's posts", () -> rows(profile).contains("Written as Moon.") && !rows(profile).contains("Plain post."));
    }

    @Test
    public void nicknameRulesNameTakenThenCostThenBalance() throws Exception {
        MainActivity main = mainScreen();
        savePost("Some post.", null);
        ParseObject taken = new ParseObject("Nickname");
        taken.put("nickname", "Taken");
        taken.put("color", "#ff2da247");
        taken.save();
        ProfileFragment profile = openProfile(main);
        waitUntil("the balance", () -> text(profile, "rewardCountView").equals("100"));
        Spinner spinner = field(profile, "nicknameSpinner");
        waitUntil("the create entry", () -> spinner.getAdapter().getCount() == 2);

        // The taken name is refused first, and the refusal costs nothing: the next name still gets
        // through.
        createNickname(profile, "Taken");
        assertEquals(main.getString(R.string.nickname_already_exists), message());
        createNickname(profile, "Mine" + System.nanoTime() % 100000);
        assertEquals("Done", message());
        // The nickname cost the whole balance of 100, leaving 0.
        assertEquals("0", text(profile, "rewardCountView"));

        // With a balance of 0, picking the create entry shows the not-enough-reward message
        // instead of the create dialog.
        spinner.setSelection(spinner.getAdapter().getCount() - 1);
        waitUntil("the dialog", () -> latestDialog() instanceof AlertDialog
                && !(latestDialog() instanceof android.app.ProgressDialog) && latestDialog().isShowing());
        assertEquals(main.getString(R.string.invite_not_enough_reward_message), message());
    }

    @Test
    public void rewardsScreenListsRecordsAndReturnsTheTotal() throws Exception {
        MainActivity main = mainScreen();
        savePost("Rewarded.", null);
        ProfileFragment profile = openProfile(main);
        waitUntil("the balance", () -> text(profile, "rewardCountView").equals("100"));
        ((View) field(profile, "rewardLayout")).performClick();
        // The reward screen is started for a result, and it is built here from the recorded intent
        // so the result can be fed back.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        RewardActivity rewards = org.robolectric.Robolectric.buildActivity(RewardActivity.class, request.intent).setup().get();
        ListView list = rewards.mListView;
        // Three records are expected for a new account that has posted once.
        waitUntil("the records", () -> list.getAdapter().getCount() == 3);
        // The list is laid out by hand so its rows exist as children for screenText to read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        String shown = screenText(list);
        assertTrue(shown, shown.contains("100\n") && shown.contains("+100") && shown.contains(rewards.getString(R.string.reward_beginner)));

        rewards.finish();
        // Delivering the result makes the profile read the returned total of 100 and hide the
        // unread reward marker.
        shadowOf(main).receiveResult(request.intent, shadowOf(rewards).getResultCode(), shadowOf(rewards).getResultIntent());
        assertEquals(100, shadowOf(rewards).getResultIntent().getIntExtra("rewardValue", -1));
        assertEquals(View.GONE, ((View) field(profile, "unreadRewardView")).getVisibility());
    }

    @Test
    public void rewardsScreenShowsTheDescriptionWhenTheCallFails() throws Exception {
        mainScreen();
        // With the Parse network down the records call fails, and the list shows only its
        // description row; the finally block brings the network back for later tests even if the
        // wait fails.
        com.parse.ParseNetwork.down();
        try {
            RewardActivity rewards = org.robolectric.Robolectric.buildActivity(RewardActivity.class).setup().get();
            waitUntil("the description row", () -> rewards.mListView.getChildCount() == 1);
        } finally {
            com.parse.ParseNetwork.up();
        }
    }

    @Test
    public void rewardsScreenOfflineShowsOnlyTheDescription() {
        mainScreen();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network the screen makes no call and fills its adapter at once with the
        // single description row, so no wait is needed.
        shadowOf(cm).setActiveNetworkInfo(null);
        RewardActivity rewards = org.robolectric.Robolectric.buildActivity(RewardActivity.class).setup().get();
        assertEquals(1, rewards.mListView.getAdapter().getCount());
        rewards.finish();
        // Without loaded records the returned rewardValue is -1.
        assertEquals(-1, shadowOf(rewards).getResultIntent().getIntExtra("rewardValue", 0));
    }
}
