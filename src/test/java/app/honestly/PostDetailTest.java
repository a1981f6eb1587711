/*
 * Robolectric tests of the post detail screen: opening it from a feed row or by post id, liking
 * and hearting, deleting, sharing and hiding, blocking the poster, inviting the author to a chat,
 * starting a next episode and the one-time coach mark. Each test creates accounts, posts and
 * comments through the DetailRun helpers, drives the screen by clicking its views, menu items and
 * dialogs, and then checks the result intent or re-reads the stored Parse objects. The tests rely
 * on the most recent user() or as() call being the acting account, so a post() made before a
 * second user() belongs to someone other than the viewer. Stored changes arrive asynchronously, so
 * they are checked inside waitUntil through stored().
 */
package app.honestly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class PostDetailTest extends DetailRun {

    /**
     * Robolectric keeps only the latest alert dialog, so each call after a click reads the dialog
     * that click opened, and a later dialog replaces it.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Any exception from the check, such as a failed fetch, counts as "not yet" rather than
     * aborting the test, which lets a Parse read be polled inside waitUntil.
     */
    static boolean stored(Check check) {
        try {
            return check.ok();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A boolean check that may throw checked exceptions, so lambdas can make blocking Parse calls
     * such as fetch() or count().
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Depth-first, pre-order search of the view tree that returns the first EditText it meets, or
     * null when the tree holds none; used to reach the invite dialog's text field, which the test
     * does not look up by id.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The instanceof test sits in the loop condition, so a view that is not a group skips the
        // loop and falls through to null.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opened from a feed row, the post shows; the comment count found goes back to the row. */
    @Test
    public void opensFromFeedRowAndReturnsCommentCount() throws Exception {
        user();
        ParseObject post = post("row to open");
        SingleHashtagActivity feed = org.robolectric.Robolectric.buildActivity(SingleHashtagActivity.class,
                new Intent().putExtra("mTypeOfList", 1)).setup().get();
        waitUntil("the feed", () -> screenText(feed.getWindow().getDecorView()).contains("row to open"));
        // The comment is added after the feed has loaded, so the row still shows the old count and
        // only the result sent back from the detail screen can make it 1.
        comment(post, "meanwhile");
        android.support.v7.widget.RecyclerView rows = feed.findViewById(R.id.recycler_view);
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        idleFor(1000); // a device has been up longer than the row's 1 s tap debounce
        row.findViewById(R.id.rl_root).performClick();
        // The click starts the detail screen for a result; the recorded intent both builds the
        // screen and is handed back with its result below.
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(feed).getNextStartedActivityForResult();
        DetailActivity d = loaded(opened.intent);
        assertTrue(screen(d).contains("row to open"));
        d.finish();
        // Delivers the detail screen's result code and intent to the feed as the system would
        // after finish, which is the only path by which the row's count can change.
        shadowOf(feed).receiveResult(opened.intent, shadowOf(d).getResultCode(), result(d));
        idleFor(50);
        // The row text doubles as the failure message, so a failed check shows what the row
        // actually displayed.
        assertTrue(screenText(rows.findViewHolderForAdapterPosition(0).itemView), screenText(rows.findViewHolderForAdapterPosition(0).itemView).contains("Comment\n1"));
    }

    @Test
    public void opensByIdCountsTheViewAndTellsDeletedPosts() throws Exception {
        user();
        ParseObject post = post("found by id");
        comment(post, "c");
        // Only the post id is passed, so the screen has to look the post up itself.
        DetailActivity d = loaded(new Intent().putExtra("postIdToFind", post.getObjectId()));
        assertTrue(screen(d).contains("found by id"));
        // Row 0 holds the post and row 1 the first comment.
        assertTrue(rowText(d, 1).contains("c"));
        // The comment count is already in the pending result while the screen is still open.
        assertEquals(1, result(d).getIntExtra("commentsCount", -1));
        waitUntil("the view to be counted", () -> stored(() -> fetch(post).getInt("viewsCount") == 1));

        // The post is marked deleted and a fresh screen is opened by id, because the first one has
        // already loaded its content.
        post.put("isDeleted", true);
        post.save();
        DetailActivity gone = buildById(post.getObjectId());
        waitUntil("the deleted notice", () -> screen(gone).contains("This post has been deleted."));
    }

    /**
     * Builds and resumes a detail screen with only the id extra; unlike loaded() it does not wait
     * for content, so the caller waits for the deleted notice itself.
     */
    static DetailActivity buildById(String id) {
        return org.robolectric.Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("postIdToFind", id)).setup().get();
    }

    @Test
    public void likeAndHeartAreStored() throws Exception {
        user();
        ParseObject post = post("likeable");
        // The post belongs to the first account, and this second account does the liking and
        // hearting.
        ParseUser fan = user();
        DetailActivity d = open(post);
        row(d, 0).findViewById(R.id.action_like).performClick();
        // The like shows on the row at once, before any save is confirmed.
        assertTrue(rowText(d, 0).contains("Like\n1\n"));
        assertTrue(result(d).getBooleanExtra("isLiked", false));
        shadowOf(d).clickMenuItem(R.id.action_heart);
        assertEquals("Added to hearted posts", ShadowToast.getTextOfLatestToast());
        // The query matches only posts that have the fan in both likedUsers and heartUsers, so a
        // count of 1 proves both were stored on this post.
        waitUntil("like and heart to be stored", () -> stored(() -> fetch(post).getInt("likesCount") == 1
                && ParseQuery.getQuery("Post").whereEqualTo("likedUsers", fan).whereEqualTo("heartUsers", fan).count() == 1));
        // an unlike takes one away from the likes given elsewhere since the post opened
        Accounts.likedElsewhere(post);
        row(d, 0).findViewById(R.id.action_like).performClick();
        // With the screen's own like stored and the outside like added after the screen opened,
        // the expected 1 shows the unlike takes one away from the stored value; writing the count
        // the screen holds would leave 0.
        waitUntil("the unlike to be taken away", () -> fetch(post).getInt("likesCount") == 1);
    }

    @Test
    public void authorDeletesPost() throws Exception {
        user();
        ParseObject post = post("regret");
        DetailActivity d = open(post);
        shadowOf(d).clickMenuItem(R.id.action_delete);
        // The delete menu item only asks first; the positive button of that confirmation does the
        // delete.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the screen to close", d::isFinishing);
        assertTrue(result(d).getBooleanExtra("isDeleted", false));
        assertTrue(fetch(post).getBoolean("isDeleted"));
    }

    @Test
    public void shareThenHidePost() throws Exception {
        user();
        ParseObject post = post("share me");
        // A second account views the post, so the share options are those of a reader rather than
        // the author.
        user();
        DetailActivity d = open(post);
        row(d, 0).findViewById(R.id.action_share).performClick();
        // Share option 0 starts a chooser whose wrapped SEND intent carries the post link with its
        // object id.
        shadowOf(dialog()).clickOnItem(0);
        Intent chooser = shadowOf(d).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.posts-share.example/posts/" + post.getObjectId() + "/", send.getStringExtra(Intent.EXTRA_TEXT));

        row(d, 0).findViewById(R.id.action_share).performClick();
        // Share option 2 hides the post: the screen finishes at once with isBanned in its result,
        // and the post's flagsCount reaches 1 later.
        shadowOf(dialog()).clickOnItem(2);
        assertTrue(d.isFinishing());
        assertTrue(result(d).getBooleanExtra("isBanned", false));
        waitUntil("the flag to be stored", () -> stored(() -> fetch(post).getInt("flagsCount") == 1));
    }

    @Test
    public void blockPoster() throws Exception {
        ParseUser poster = user();
        ParseObject post = post("blockable");
        user();
        DetailActivity d = open(post);
        row(d, 0).findViewById(R.id.action_share).performClick();
        // A reader sees four share options, and the last one, index 3, blocks the poster after a
        // confirmation.
        assertEquals(4, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(3);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the block to be confirmed", () -> "Done".equals(String.valueOf(shadowOf(dialog()).getMessage())));
        // The block is checked by counting Block objects whose blocked field is the poster.
        assertEquals(1, ParseQuery.getQuery("Block").whereEqualTo("blocked", poster).count());
    }

    /** A commenter invites the author (paying from rewards); the author opens a chat room from it. */
    @Test
    public void inviteThenAuthorOpensChatRoom() throws Exception {
        ParseUser author = user();
        ParseObject post = post("let's talk");
        ParseUser guest = user();
        // The guest posts once so that it has the reward balance the invite is paid from.
        post("my own post, for the reward");
        DetailActivity d = open(post);
        shadowOf(d).clickMenuItem(R.id.action_invite);
        AlertDialog invite = dialog();
        // The invite message is typed into the text field found inside the dialog window.
        editText(invite.getWindow().getDecorView()).setText("coffee?");
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the invite to be sent", () -> "Invitation sent.".equals(String.valueOf(shadowOf(dialog()).getMessage())));
        // The sent invite appears as row 1, directly under the post.
        waitUntil("the invite row", () -> rowText(d, 1) != null && rowText(d, 1).contains("coffee?"));

        // Switches back to the existing author account without creating a new one.
        as(author);
        DetailActivity mine = open(post);
        // The author's view of the invite row shows a start-chat control.
        View chat = row(mine, 1).findViewById(R.id.start_chat);
        assertEquals(View.VISIBLE, chat.getVisibility());
        chat.performClick();
        // Starting the chat asks for confirmation; the positive button creates the room and opens
        // the messaging screen.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the chat room to open", () -> shadowOf(mine).peekNextStartedActivity() != null);
        assertEquals(MessagingActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
        // The created room is kept in the static MyApplication.chatRoom, and its title is the
        // invite text.
        assertEquals("coffee?", MyApplication.chatRoom.getString("title"));
    }

    @Test
    public void authorWritesNextEpisode() throws Exception {
        user();
        ParseObject post = post("episode one");
        DetailActivity d = open(post);
        // The floating button starts AddActivity for a result; only the intent is checked and
        // AddActivity itself is never built.
        d.findViewById(R.id.fab_button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(AddActivity.class.getName(), next.intent.getComponent().getClassName());
        // The serialId extra links the new post to this one, and the request code 888 is what the
        // detail screen's result handling receives back.
        assertEquals(post.getObjectId(), next.intent.getStringExtra("serialId"));
        assertEquals(888, next.requestCode);
    }

    @Test
    public void coachMarkShowsOnce() throws Exception {
        user();
        ParseObject post = post("coach");
        // The hint shows on the first opening only, so the shown state outlives the first screen
        // and the second opening finds it already set.
        assertTrue(screen(open(post)).contains("Write your comment here"));
        assertFalse(screen(open(post)).contains("Write your comment here"));
    }
}
