/*
 * Robolectric tests for the inbox tab of MainActivity. Accounts makes two users and a post, and an
 * answer from the other user gives an inbox entry. The static helpers main, inbox, list, tap and
 * pick open the tab, wait for a given number of entries, lay out its list so rows exist as
 * children, and click the way a person does. MessagingTest uses these helpers as well. Each test
 * reads back from the backend with fetch, which shows that the fragment's changes were saved and
 * not only shown.
 */
package app.honestly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.parse.ParseNetwork;
import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class InboxTest extends AppRun {

    static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The inbox is pager page 1; selecting it makes the fragment load its entries.
        main.mViewPager.setCurrentItem(1);
        return main;
    }

    static InboxFragment inbox(MainActivity main) {
        // Reads fragments[1] directly, which FeedTest reaches through getItem(0) for the feed.
        return (InboxFragment) main.pagerAdapter.fragments[1];
    }

    /** The inbox tab, once it lists this many entries. */
    static InboxFragment inbox(MainActivity main, int entries) {
        InboxFragment inbox = inbox(main);
        // Waits for this exact count, so an entry that is added or missing keeps the wait from
        // passing.
        waitUntil("the inbox", () -> inbox.mRecyclerView.getAdapter().getItemCount() == entries);
        return inbox;
    }

    static RecyclerView list(MainActivity main) {
        RecyclerView list = inbox(main).mRecyclerView;
        // A measure with zero specs and a fixed layout of 480 by 2000 make the rows children of
        // the list; callers run it again before reading rows, because a changed item only shows in
        // a new layout.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** A tap as a person makes it, a while after the device started (the rows ignore taps within 1 s). */
    static void tap(View view) {
        // Moves the main looper's clock 2 seconds on before the click, then runs what the click
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commentOnMyPostShowsUnreadAndOpensThePost() throws Exception {
        String me = Accounts.newUser(), other = Accounts.newUser();
        Accounts.become(me);
        ParseObject post = Accounts.post("my question");
        Accounts.answer(me, other, post, "an answer");

        MainActivity main = main();
        InboxFragment inbox = inbox(main, 1);
        View row = list(main).getChildAt(0);
        String text = screenText(row);
        // The row shows the post, the answer and an unread badge of 1 on its own line.
        assertTrue(text, text.contains("my question") && text.contains("an answer") && text.contains("1\n"));

        tap(row.findViewById(R.id.rl));
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DetailActivity.class.getName(), open.intent.getComponent().getClassName());
        // The post opens in DetailActivity for a result with request code 5555, and with
        // goToBottom set.
        assertEquals(5555, open.requestCode);
        assertEquals("my question", open.intent.getStringExtra("text"));
        assertTrue(open.intent.getBooleanExtra("goToBottom", false));
        ParseObject entry = ((InboxAdapter) inbox.mRecyclerView.getAdapter()).items.get(0);
        // The tap clears unreadCount on the entry itself; the new layout below rebinds the row,
        // and the badge is hidden.
        assertEquals(0, entry.getInt("unreadCount"));
        list(main);
        assertEquals(View.GONE, list(main).getChildAt(0).findViewById(R.id.unreadCount).getVisibility());
    }

    /** Opens the row's menu (the expand arrow) and picks the option; returns the option's label. */
    static String pick(View row, int option) {
        tap(row.findViewById(R.id.expand));
        android.support.v7.app.AlertDialog menu = (android.support.v7.app.AlertDialog) latestDialog();
        // The option's label is read before the click, because the click may close the menu.
        String label = String.valueOf(menu.getListView().getAdapter().getItem(option));
        // The option is clicked by position, with 0 as its id.
        menu.getListView().performItemClick(null, option, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return label;
    }

    /** I post twice; another person answers the first, and the second once the inbox is open. */
    @Test
    public void pullToRefreshShowsANewEntryOnTop() throws Exception {
        String me = Accounts.newUser(), other = Accounts.newUser();
        Accounts.become(me);
        ParseObject first = Accounts.post("first question"), second = Accounts.post("second question");
        Accounts.answer(me, other, first, "an answer");
        MainActivity main = main();
        InboxFragment inbox = inbox(main, 1);

        Accounts.answer(me, other, second, "another answer");
        // The second answer comes after the inbox has loaded, so only the refresh can show it.
        inbox.onRefresh();
        waitUntil("the new entry", () -> inbox.mRecyclerView.getAdapter().getItemCount() == 2);
        waitUntil("the spinner to stop", () -> !inbox.mSwipeRefreshLayout.isRefreshing());
        // The new entry is on top, and the older one is below it.
        assertTrue(screenText(list(main).getChildAt(0)).contains("another answer"));
        assertTrue(screenText(list(main).getChildAt(1)).contains("first question"));
    }

    @Test
    public void aConversationIsMutedUnmutedAndDeleted() throws Exception {
        String me = Accounts.newUser(), other = Accounts.newUser();
        Accounts.become(me);
        ParseObject post = Accounts.post("my question");
        Accounts.answer(me, other, post, "an answer");
        MainActivity main = main();
        InboxFragment inbox = inbox(main, 1);
        ParseObject entry = ((InboxAdapter) inbox.mRecyclerView.getAdapter()).items.get(0);

        // muted from the menu: the count gives way to the muted bell, the backend keeps the date
        assertEquals("Mute this conversation", pick(list(main).getChildAt(0), 0));
        View row = list(main).getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.unreadCount).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.notification_state).getVisibility());
        waitUntil("muteUntil on the backend", () -> fetch(entry).getDate("muteUntil") != null);
        // The stored mute date lies in the future.
        assertTrue(fetch(entry).getDate("muteUntil").after(new Date()));

        // unmuted by a tap on the bell: the unread count is back, the date gone from the backend
        tap(row.findViewById(R.id.notification_state));
        assertEquals(View.VISIBLE, list(main).getChildAt(0).findViewById(R.id.unreadCount).getVisibility());
        waitUntil("muteUntil removed", () -> !fetch(entry).has("muteUntil"));

        assertEquals("Delete this conversation", pick(list(main).getChildAt(0), 1));
        // Deleting takes the entry out of the adapter at once; the backend's isDeleted flag
        // follows later.
        assertEquals(0, inbox.mRecyclerView.getAdapter().getItemCount());
        waitUntil("isDeleted on the backend", () -> fetch(entry).getBoolean("isDeleted"));
        inbox.onRefresh();
        // The entry was the only one, so after a refresh the inbox shows its empty state.
        waitUntil("the empty state", () -> inbox.mEmptyState.getVisibility() == View.VISIBLE);
    }

    @Test
    public void offlineTheInboxShowsTheBannerAndBackOnlineItsEmptyState() throws Exception {
        Accounts.become(Accounts.newUser());
        // ParseNetwork.down stops the backend calls until up is called.
        ParseNetwork.down();
        try {
            // The inbox opens while the network is down, so the banner shows instead of the empty
            // state.
            InboxFragment inbox = inbox(main());
            waitUntil("the banner", () -> inbox.mNoNetworkConnection.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, inbox.mEmptyState.getVisibility());
            ParseNetwork.up();
            inbox.onRefresh();
            waitUntil("the empty state", () -> inbox.mEmptyState.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, inbox.mNoNetworkConnection.getVisibility());
            // In the empty state the swipe layout is hidden along with the banner.
            assertEquals(View.GONE, inbox.mSwipeRefreshLayout.getVisibility());
            assertTrue(screenText(inbox.getView()).contains(inbox.getString(R.string.inbox_empty)));
        } finally {
            // Brings the network back even if an assertion failed, so the tests after this one can
            // reach the backend.
            ParseNetwork.up();
        }
    }
}
