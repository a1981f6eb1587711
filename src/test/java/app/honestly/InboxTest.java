package app.honestly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InboxTest extends AppRun {

    static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.mViewPager.setCurrentItem(1);
        return main;
    }

    static InboxFragment inbox(MainActivity main) {
        return (InboxFragment) main.pagerAdapter.fragments[1];
    }

    static RecyclerView list(MainActivity main) {
        RecyclerView list = inbox(main).mRecyclerView;
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** A tap as a person makes it, a while after the device started (the rows ignore taps within 1 s). */
    static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commentOnMyPostShowsUnreadAndOpensThePost() throws Exception {
        String me = Accounts.newUser(), other = Accounts.newUser();
        Accounts.become(me);
        ParseObject post = Accounts.post("my question");
        Accounts.become(other);
        Accounts.comment(post, "an answer");
        Accounts.become(me);

        MainActivity main = main();
        InboxFragment inbox = inbox(main);
        waitUntil("the inbox", () -> inbox.mRecyclerView.getAdapter().getItemCount() == 1);
        View row = list(main).getChildAt(0);
        String text = screenText(row);
        assertTrue(text, text.contains("my question") && text.contains("an answer") && text.contains("1\n"));

        tap(row.findViewById(R.id.rl));
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DetailActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(5555, open.requestCode);
        assertEquals("my question", open.intent.getStringExtra("text"));
        assertTrue(open.intent.getBooleanExtra("goToBottom", false));
        ParseObject entry = ((InboxAdapter) inbox.mRecyclerView.getAdapter()).items.get(0);
        assertEquals(0, entry.getInt("unreadCount"));
        list(main);
        assertEquals(View.GONE, list(main).getChildAt(0).findViewById(R.id.unreadCount).getVisibility());
    }
}
