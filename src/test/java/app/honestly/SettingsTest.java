/*
 * Robolectric tests of the settings tab, of SelectGroupActivity as the feed's group filter and of
 * the first-start SelectInterestedGroupActivity. Settings rows are found by their title text and
 * clicked, and the tests then check the preference keys they write, the dialogs and screens they
 * open and the version label. The group tests start SelectGroupActivity from the feed fragment,
 * pause and stop the host, then deliver the result back as the system would, so openGroups must
 * run before back, which reads the request it records. Saved groups are checked in the current
 * user's hashtags relation and in which posts the feed then shows.
 */
package app.honestly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import unnamed.SettingsFragment;

/** The settings tab, group selection and the first-start interest groups. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsTest extends AppRun {

    /**
     * The settings fragment is page 3 of the pager and can be used only once its view exists.
     */
    static View settings(MainActivity main) {
        main.mViewPager.setCurrentItem(3);
        waitUntil("the settings tab", () -> ((SettingsFragment) main.pagerAdapter.getItem(3)).getView() != null);
        return ((SettingsFragment) main.pagerAdapter.getItem(3)).getView();
    }

    /** The settings row with the title. */
    static SettingAdapter.ViewHolder settingRow(View root, int title) {
        return settingRow(root, root.getContext().getString(title));
    }

    /**
     * Only rows that are attached as children are searched, so a row must be laid out to be found;
     * the tall screen configured on this class gives room for the rows. A missing title fails the
     * test with an AssertionError naming it.
     */
    static SettingAdapter.ViewHolder settingRow(View root, String text) {
        RecyclerView list = root.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof SettingAdapter.ViewHolder && ((SettingAdapter.ViewHolder) holder).mTextView.getText().toString().equals(text)) {
                return (SettingAdapter.ViewHolder) holder;
            }
        }
        // Throwing here names the missing row instead of failing later with a null holder.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void togglesAreStoredUnderTheKeysTheAppReads() throws Exception {
        FeedTest.newUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = settings(main);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Sound starts off and both push settings start on, so one click each gives true, false
        // and false, and the push sound switch shows unchecked.
        settingRow(root, R.string.turn_on_sound).rl.performClick();
        settingRow(root, R.string.turn_on_push_sound).rl.performClick();
        settingRow(root, R.string.turn_on_push_vibration).rl.performClick();
        assertTrue(prefs.getBoolean("sound", false));
        assertFalse(prefs.getBoolean("push_sound", true));
        assertFalse(prefs.getBoolean("push_vibrate", true));
        assertFalse(settingRow(root, R.string.turn_on_push_sound).mSwitch.isChecked());

        // A second click flips the in-app sound back to off.
        settingRow(root, R.string.turn_on_sound).rl.performClick();
        assertFalse(prefs.getBoolean("sound", true));
    }

    @Test
    public void rulesFacebookAndVersionLabel() throws Exception {
        ParseUser me = FeedTest.newUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = settings(main);
        settingRow(root, R.string.community_rules).rl.performClick();
        waitUntil("the rules", () -> true);
        AlertDialog rules = (AlertDialog) latestDialog();
        assertTrue(rules.isShowing());
        rules.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the click", () -> true);
        // Accepting the rules stores a flag in the "UserData" preferences.
        assertTrue(main.getSharedPreferences("UserData", 0).getBoolean("acceptRules20160419", false));

        settingRow(root, R.string.facebook_page).rl.performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        // The page row opens an ACTION_VIEW intent with the page address.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.facebook.com/exampleapp", page.getData().toString());

        assertFalse(screenText(root).contains(LINE)); // a "us" user has no Line group row

        TextView version = root.findViewById(R.id.version);
        assertEquals("v0.141", version.getText().toString());
        // Tapping the version appends a troubleshooting id on a new line; the length check proves
        // the id is not empty.
        version.performClick();
        assertTrue(version.getText().toString().startsWith("v0.141\nTroubleshooting ID: "));
        assertTrue(version.getText().length() > "v0.141\nTroubleshooting ID: ".length());
    }

    /**
     * The title of the group row, compared as on-screen text.
     */
    static final String LINE = "\u5b9f\u306f\u2026\u306eLine\u30b0\u30eb\u30fc\u30d7";

    @Test
    public void lineGroupRowShowsForJapanAndOpensTheGroupInTheBrowser() throws Exception {
        // a user who has no country yet gets the list without it
        ParseUser.logOut();
        // Saves the current user after logout, so the list below is built for a user who has no
        // decidedCountry.
        ParseUser.getCurrentUser().save();
        assertFalse(screenText(settings(Robolectric.buildActivity(MainActivity.class).setup().get())).contains(LINE));

        ParseUser me = FeedTest.newUser();
        // A decidedCountry of "jp" makes the group row appear.
        me.put("decidedCountry", "jp");
        me.save();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settingRow(settings(main), LINE).rl.performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        // The row opens WebActivity with the group address in its url extra.
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://line.me/ti/p/%40examplejp", web.getStringExtra("url"));
    }

    /** The in-app sound: a comment that arrives while the post is open pops only when it is on. */
    @Test
    public void soundPlaysOnANewCommentOnlyWhenOn() throws Exception {
        // Robolectric's media player must have media info registered for a data source before it
        // can prepare it, so the pop-up sound resource is registered first.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://app.honestly/" + R.raw.pop_up_comment),
                new ShadowMediaPlayer.MediaInfo());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each new player's shadow is collected, so the last one can be checked after each
        // comment.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ParseUser author = DetailRun.user();
        ParseObject post = DetailRun.post("sound check");
        DetailActivity d = DetailRun.open(post);
        ParseUser other = DetailRun.user();
        // First with sound off, then on: another account comments, the author becomes current
        // again and the screen is polled for new comments.
        for (boolean on : new boolean[]{false, true}) {
            PreferenceManager.getDefaultSharedPreferences(d).edit().putBoolean("sound", on).apply();
            DetailRun.as(other);
            DetailRun.comment(post, "sound " + on);
            DetailRun.as(author);
            DetailRun.poll();
            waitUntil("the comment", () -> DetailRun.screen(d).contains("sound " + on));
            // With sound on the player is started; with it off it is only prepared.
            assertEquals(on ? ShadowMediaPlayer.State.STARTED : ShadowMediaPlayer.State.PREPARED,
                    players.get(players.size() - 1).getState());
        }
    }

    /** SelectGroupActivity as the feed's filter dialog opens it, its hashtags loaded. */
    static Intent request;

    /**
     * Records the started intent in the static request, which back() uses to deliver the result,
     * so each openGroups must come before its back.
     */
    static SelectGroupActivity openGroups(ActivityController<MainActivity> host) {
        // Started from the feed fragment with request code 900, so the result goes back through
        // the fragment's request code.
        FeedTest.feed(host.get()).startActivityForResult(new Intent(host.get(), SelectGroupActivity.class), 900);
        // The host is paused and stopped as it would be while the selection screen covers it.
        host.pause().stop();
        request = shadowOf(host.get()).getNextStartedActivityForResult().intent;
        SelectGroupActivity select = Robolectric.buildActivity(SelectGroupActivity.class, request).setup().get();
        ListView list = select.findViewById(R.id.listView);
        waitUntil("the hashtags", () -> list.getCount() > 0);
        return select;
    }

    /** Back from SelectGroupActivity: the feed's host gets the result and comes back. */
    static void back(ActivityController<MainActivity> host, SelectGroupActivity select) {
        // Presses back only when the screen is not already finishing, so a test may have pressed
        // back itself.
        if (!select.isFinishing()) select.onBackPressed();
        assertTrue(select.isFinishing());
        // The host restarts before it receives the result and resumes after it, in the order the
        // system uses; code 0 is RESULT_CANCELED and there is no data.
        host.restart().start();
        shadowOf(host.get()).receiveResult(request, 0, null);
        host.resume();
    }

    @Test
    public void checkedGroupIsSavedAndTheFeedShowsOnlyIt() throws Exception {
        ParseObject relationships = FeedTest.hashtag(0), work = FeedTest.hashtag(3);
        String mine = "my group " + System.nanoTime(), other = "other group " + System.nanoTime();
        FeedTest.newUser();
        Accounts.post(mine, relationships);
        Accounts.post(other, work);
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = host.get();
        FeedTest.waitForText(FeedTest.feed(main).mRecyclerView, other);

        SelectGroupActivity select = openGroups(host);
        ListView list = select.findViewById(R.id.listView);
        // Item 0 is a disabled header, so the scan for the group starts from it and skips it.
        assertFalse(list.getAdapter().isEnabled(0)); // the first collection's header
        int row = 0;
        while (!"Relationships".equals(list.getAdapter().getItem(row))) row++;
        // Checking one group and pressing back saves that single group.
        list.getChildAt(row).findViewById(R.id.rl).performClick();
        select.onBackPressed();
        // the save runs while the host comes back, as the screens change
        waitUntil("the group to be saved", () -> {
            try {
                List<ParseObject> saved = ParseUser.getCurrentUser().getRelation("hashtags").getQuery().find();
                // The relation must hold exactly one hashtag, the Relationships one.
                return saved.size() == 1 && saved.get(0).getObjectId().equals(relationships.getObjectId());
            } catch (Exception e) {
                return false;
            }
        });
        back(host, select);
        // After the result, the feed drops the other group's post and keeps the user's own.
        waitUntil("the feed of my group", () -> !FeedTest.screenText(FeedTest.feed(main).mRecyclerView).contains(other));
        assertTrue(FeedTest.screenText(FeedTest.feed(main).mRecyclerView).contains(mine));
    }

    @Test
    public void selectAllThenBackSavesEveryGroup() throws Exception {
        FeedTest.newUser();
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        SelectGroupActivity select = openGroups(host);
        shadowOf(select).clickMenuItem(R.id.action_select_all);
        back(host, select);
        waitUntil("the groups to be saved", () -> {
            try {
                // Select all saves nine hashtags.
                return ParseUser.getCurrentUser().getRelation("hashtags").getQuery().count() == 9;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void interestGroupsNeedThreeThenAreSavedAndTheFeedReloads() throws Exception {
        FeedTest.newUser();
        String family = "family post " + System.nanoTime();
        Accounts.post(family, FeedTest.hashtag(2));
        // The finally block turns the flag off again even if the picking fails, so later tests do
        // not reach the interest-group screen.
        MyApplication.selectInterestedGroupEnabled = true; // config turnOnSelectedInterestedGroup, read by the splash screen
        try {
            pickInterestGroups(family);
        } finally {
            MyApplication.selectInterestedGroupEnabled = false;
        }
    }

    private void pickInterestGroups(String family) throws Exception {
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        FeedTest.waitForText(FeedTest.feed(host.get()).mRecyclerView, family);
        // The host is paused and stopped before following it to the interest-group screen it
        // started.
        host.pause().stop();
        SelectInterestedGroupActivity pick = follow(host.get(), SelectInterestedGroupActivity.class);
        ListView list = pick.findViewById(R.id.listView);
        View done = pick.findViewById(R.id.done_button);
        for (int row : new int[]{0, 1}) {
            list.getChildAt(row).findViewById(R.id.rl).performClick();
        }
        // Two picks leave the done button hidden, and the third makes it visible, so at least
        // three groups are required.
        assertEquals(View.INVISIBLE, done.getVisibility());
        list.getChildAt(3).findViewById(R.id.rl).performClick();
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        waitUntil("the groups to be saved", pick::isFinishing);
        // Finishing clears gotoSelectInterestedGroup, so the screen is not shown again.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(pick).getBoolean("gotoSelectInterestedGroup", true));
        assertEquals(4, ParseUser.getCurrentUser().getRelation("hashtags").getQuery().count()); // groups 0, 1 (two tags), 3

        // Bringing the host back reloads the feed, which no longer shows the post of group 2, a
        // group not picked.
        host.restart().start().resume();
        waitUntil("the feed to reload", () -> !FeedTest.screenText(FeedTest.feed(host.get()).mRecyclerView).contains(family));
    }
}
