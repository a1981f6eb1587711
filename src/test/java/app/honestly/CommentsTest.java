/*
 * Tests the comments on the post detail screen: each test saves users, posts and comments through
 * DetailRun, switches who is logged in, opens DetailActivity and then reads and taps rows by
 * adapter position, with the post at 0 and comments from 1. The small helpers send a comment, read
 * the latest alert dialog and its message, open a row's long-press menu, and read the clipboard.
 * The cases cover sending and the pending row, polling, blocking, refused comments and retry,
 * votes, the hide and copy menu, floor quotes and folding, reopening at the bottom, and the jump
 * to a popular comment.
 */
package app.honestly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends DetailRun {

    static void write(DetailActivity d, String text) {
        ((EditText) d.findViewById(R.id.writeComment)).setText(text);
        d.findViewById(R.id.sendComment).performClick();
    }

    /**
     * Returns the latest alert dialog shown by any screen, so after a switch of screens it may
     * still be one from an earlier screen.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        // A missing dialog gives null, so wait conditions can call this before any dialog appears;
        // String.valueOf turns the message into a String for equals.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Long-presses the row's text and returns the menu's items. */
    static String menu(DetailActivity d, int position) {
        row(d, position).findViewById(R.id.tv).performLongClick();
        return String.join("|", (CharSequence[]) shadowOf(dialog()).getItems());
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads only the first item of the primary clip and throws if nothing was copied.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void writeCommentShowsPendingRowThenTheSavedComment() throws Exception {
        user();
        ParseObject post = post("a post");
        DetailActivity d = open(post);
        write(d, "first!");
        // Straight after the tap, before the save returns, the row shows the pending state.
        assertTrue(rowText(d, 1), rowText(d, 1).contains("Sending…"));
        // Row text is one line per visible text: floor "#1", the author label, the vote count 0,
        // then the comment.
        waitUntil("the comment to be saved and listed", () -> "#1\n- Me\n0\nfirst!\n".equals(rowText(d, 1)));
        // getFirst throws if no comment was saved, failing the test.
        ParseObject saved = ParseQuery.getQuery("Comment").whereEqualTo("post", post).getFirst();
        assertEquals("first!", saved.getString("text"));
        assertEquals(ParseUser.getCurrentUser().getObjectId(), saved.getParseUser("user").getObjectId());
    }

    @Test
    public void newCommentsArriveWhilePolling() throws Exception {
        ParseUser author = user();
        ParseObject post = post("polled");
        DetailActivity d = open(post);
        user();
        // Another user adds the comment behind the open screen, then the author logs back in, so
        // only the 5 s refresh can bring it in.
        comment(post, "from someone else");
        as(author);
        poll();
        waitUntil("the new comment", () -> rowText(d, 1) != null && rowText(d, 1).contains("from someone else"));
        // Sending fetches the comments at once; polling goes on after it.
        write(d, "mine");
        // The sent comment takes row 2 because the polled one holds row 1.
        waitUntil("my comment", () -> rowText(d, 2).contains("mine") && !rowText(d, 2).contains("Sending"));
        user();
        comment(post, "after mine");
        as(author);
        poll();
        waitUntil("the comment after mine", () -> rowText(d, 3) != null && rowText(d, 3).contains("after mine"));
    }

    /** The author blocks a commenter; that commenter's next comment is refused (405) and stays as a failed row. */
    @Test
    public void authorBlocksCommenterWhoseNextCommentIsRefused() throws Exception {
        ParseUser author = user();
        ParseObject post = post("mine");
        ParseUser other = user();
        comment(post, "rude");
        as(author);
        DetailActivity d = open(post);
        // Only the post's author gets the third item, Block this commenter, at index 2.
        assertEquals("I don't want to see this|Copy to clipboard|Block this commenter", menu(d, 1));
        shadowOf(dialog()).clickOnItem(2);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the block to be confirmed", () -> "Done".equals(message(dialog())));

        as(other);
        DetailActivity d2 = open(post);
        write(d2, "again");
        // The blocked user's comment goes below "rude" at row 2 and is refused with a dialog
        // starting "Blocked.".
        waitUntil("the refusal", () -> message(dialog()).startsWith("Blocked."));
        assertEquals("again\nRemove\nRetry\n", rowText(d2, 2));
        // A long press on the whole failed row opens a menu whose item 0 copies the unsent text.
        row(d2, 2).performLongClick();
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("again", clipboard());
        row(d2, 2).findViewById(R.id.remove_text).performClick();
        assertEquals(3, list(d2).getAdapter().getItemCount());
    }

    /** 401 (post gone) and 400 (suspended user) get their dialogs; a retry after the cause is gone saves. */
    @Test
    public void refusedCommentsShowTheirDialogsAndRetrySaves() throws Exception {
        ParseUser author = user();
        ParseObject post = post("soon gone");
        ParseObject other = post("stays");
        user();
        // The screen is opened by one user, but the comment is sent after a new user logs in, so
        // the sending user is whoever is logged in at send time.
        DetailActivity d = open(post);
        as(author);
        post.put("isDeleted", true);
        post.save();
        ParseUser commenter = user();
        commenter.put("isBanned", true);
        commenter.save();
        write(d, "too late");
        waitUntil("a dialog", () -> dialog() != null);
        // The post is deleted and the commenter banned together, yet the suspension dialog comes
        // first.
        assertEquals("Your account has been suspended for breaking the community rules.", message(dialog()));
        commenter.put("isBanned", false);
        commenter.save();
        row(d, 1).findViewById(R.id.retry_text).performClick();
        // Once the ban is lifted, the retry of the same row meets the deleted post and gets its
        // own dialog.
        waitUntil("the closed post's dialog", () -> "Comments are closed for this post.".equals(message(dialog())));

        DetailActivity d2 = open(other);
        commenter.put("isBanned", true);
        commenter.save();
        write(d2, "retried");
        // A refused first send leaves row 1 as a failed row with Retry.
        waitUntil("the failed row", () -> rowText(d2, 1).contains("Retry"));
        commenter.put("isBanned", false);
        commenter.save();
        row(d2, 1).findViewById(R.id.retry_text).performClick();
        waitUntil("the saved comment", () -> "#1\n- Me\n0\nretried\n".equals(rowText(d2, 1)));
        assertEquals(3, list(d2).getAdapter().getItemCount());
    }

    @Test
    public void votesOnOthersCommentsNotOnOwn() throws Exception {
        ParseUser author = user();
        ParseObject post = post("vote");
        ParseObject theirs = comment(post, "good point");
        user();
        comment(post, "my point");
        DetailActivity d = open(post);
        // The viewer's own comment at row 2 has no vote control.
        assertEquals(View.GONE, row(d, 2).findViewById(R.id.thumbs).getVisibility());
        row(d, 1).findViewById(R.id.ll).performClick();
        // The first tap votes up, so the count on the row goes from 0 to 1 at once, before the
        // backend confirms.
        assertTrue(rowText(d, 1), rowText(d, 1).startsWith("#1\n- Author\n1\n"));
        waitUntil("the vote to be stored", () -> {
            try {
                return ParseQuery.getQuery("UserCommentLike").whereEqualTo("comment", theirs).getFirst().getInt("liked") == 1
                        && fetch(theirs).getInt("likesCount") == 1;
            } catch (Exception e) {
                // Until the like is stored, getFirst throws, which counts as not yet.
                return false;
            }
        });
        row(d, 1).findViewById(R.id.ll).performClick();
        // A second tap turns the up vote into a down vote: 1 becomes -1.
        assertTrue(rowText(d, 1), rowText(d, 1).startsWith("#1\n- Author\n-1\n"));
        // a vote adds to the ones given elsewhere since the comments loaded
        waitUntil("the down vote to be stored", () -> fetch(theirs).getInt("likesCount") == -1);
        Accounts.likedElsewhere(theirs);
        row(d, 1).findViewById(R.id.ll).performClick();
        // The third tap's expected total of 1 includes what likedElsewhere changed after the
        // screen loaded, rather than a count kept only on the device.
        waitUntil("the vote to be added", () -> fetch(theirs).getInt("likesCount") == 1);
    }

    @Test
    public void commentMenuHidesShowsAndCopies() throws Exception {
        user();
        ParseObject post = post("menus");
        ParseObject theirs = comment(post, "copy me");
        user();
        DetailActivity d = open(post);
        // The viewer is not the author, so the menu has no block item.
        assertEquals("I don't want to see this|Copy to clipboard", menu(d, 1));
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("copy me", clipboard());
        menu(d, 1);
        shadowOf(dialog()).clickOnItem(0);
        assertTrue(rowText(d, 1).contains("This comment is hidden."));
        waitUntil("the flag to be saved", () -> fetch(theirs).getInt("flagsCount") == 1);
        // Once hidden, the menu has a single item that shows the comment again.
        assertEquals("Show hidden comment", menu(d, 1));
        shadowOf(dialog()).clickOnItem(0);
        assertTrue(rowText(d, 1).contains("copy me"));
    }

    @Test
    public void tapQuotesFloorAndFloorLinkFoldsTheCommentsBetween() throws Exception {
        user();
        ParseObject post = post("floors");
        for (String text : new String[]{"one", "two", "three", "#1 back to one"}) {
            comment(post, text);
        }
        DetailActivity d = open(post);
        // Tapping a row's text puts its floor "#2 " into the comment field.
        row(d, 2).findViewById(R.id.tv).performClick();
        assertEquals("#2 ", ((EditText) d.findViewById(R.id.writeComment)).getText().toString());

        TextView fourth = row(d, 4).findViewById(R.id.tv);
        ((Spanned) fourth.getText()).getSpans(0, 2, ClickableSpan.class)[0].onClick(fourth);
        assertEquals("Show more comments\n", rowText(d, 2));
        assertTrue(rowText(d, 3).contains("#4"));
        // Tapping the folded row lays the hidden comments out again, bringing "two" back to row 2.
        row(d, 2).performClick();
        assertTrue(rowText(d, 2).contains("two"));
        assertEquals(6, list(d).getAdapter().getItemCount());
    }

    /** Opened again with goToBottom, the comments read before fold up to five before the last one read. */
    @Test
    public void goToBottomFoldsCommentsReadBefore() throws Exception {
        user();
        ParseObject post = post("long thread");
        for (int i = 1; i <= 7; i++) {
            comment(post, "c" + i);
        }
        // Opening and finishing the screen records c7 as the last comment read before c8 is added.
        open(post).finish();
        comment(post, "c8");
        DetailActivity d = open(post, "goToBottom");
        assertEquals("Show more comments\n", rowText(d, 1));
        // The goToBottom flag folds c1 and c2 behind row 1 and shows from c3, five comments up to
        // c7.
        assertTrue(rowText(d, 2).contains("c3"));
    }

    @Test
    public void jumpToPopularComment() throws Exception {
        user();
        ParseObject post = post("popular");
        comment(post, "meh");
        ParseObject hot = comment(post, "hot take");
        // Five likes make "hot take", at row 2 after "meh", the popular comment.
        hot.put("likesCount", 5);
        hot.save();
        comment(post, "late");
        DetailActivity d = open(post);
        View jump = row(d, 0).findViewById(R.id.scroll_to_hot_comment);
        assertEquals(View.VISIBLE, jump.getVisibility());
        jump.performClick();
        // The 1100 ms idle lets the scroll and the highlight run, so only row 2 carries an
        // animation afterwards.
        idleFor(1100);
        assertEquals(1, shadowOf((View) row(d, 2).findViewById(R.id.ll)).getAnimations().size());
        assertEquals(0, shadowOf((View) row(d, 1).findViewById(R.id.ll)).getAnimations().size());
    }
}
