/*
 * Robolectric tests for MessagingActivity chat rooms. chatRoom makes two users and has the other
 * comment on my post, then the createChatRoom cloud function makes a room from that comment and
 * stores it in the fields me, other and room. otherSays switches to the other user to save a
 * Message, then switches back to me. A room opens either from an inbox entry, through InboxTest's
 * helpers, or from the static MyApplication fields that the activity reads. rows flattens the
 * room's list into one line that the tests match with the DAY and TIME patterns.
 */
package app.honestly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseCloud;
import com.parse.ParseNetwork;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends AppRun {

    /**
     * DAY matches two digits, a slash and two digits; TIME matches a 12-hour time with AM or PM.
     */
    static final String DAY = "\\d\\d/\\d\\d", TIME = "\\d\\d:\\d\\d [AP]M";

    private String me, other;
    private ParseObject room;

    /** The other person comments on my post, I open a chat room with them ("our chat"). */
    private void chatRoom() throws Exception {
        me = Accounts.newUser();
        other = Accounts.newUser();
        Accounts.become(me);
        ParseObject post = Accounts.post("my question");
        ParseObject comment = Accounts.answer(me, other, post, "an answer");
        Map<String, Object> params = new HashMap<>();
        params.put("comment", comment.getObjectId());
        params.put("title", "our chat");
        params.put("post", post.getObjectId());
        // The cloud function takes the comment's and the post's objectIds and the room's title,
        // and returns the room object.
        room = ParseCloud.callFunction("createChatRoom", params);
    }

    /** A message the other person writes in the room. */
    private void otherSays(String text) throws Exception {
        Accounts.become(other);
        ParseObject message = new ParseObject("Message");
        message.put("user", ParseUser.getCurrentUser());
        message.put("chatRoom", room);
        message.put("text", text);
        message.save();
        // Switching back matters, since every test acts as me after this call.
        Accounts.become(me);
    }

    private static MessagingActivity openRoom(ParseObject room) {
        // The activity reads the room and the inbox entry from these static fields, so they must
        // be set before it is built.
        MyApplication.chatRoom = room;
        // A null entry opens the room with no inbox entry of its own.
        MyApplication.currentInboxEntry = null;
        return Robolectric.buildActivity(MessagingActivity.class).setup().get();
    }

    /** What the room shows, one row a line ("" for a hidden row). */
    static String rows(MessagingActivity chat) {
        // Lays the list out as 480 by 4000 so every row is a child; each row's text becomes one
        // line ending in a bar, so a hidden row leaves two bars side by side.
        RecyclerView list = chat.findViewById(R.id.messageRecyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(screenText(list.getChildAt(i)).replace('\n', ' ').trim()).append('|');
        }
        return out.toString();
    }

    private static void send(MessagingActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.write_message)).setText(text);
        chat.findViewById(R.id.send_message).performClick();
    }

    @Test
    public void chatEntryInTheInboxOpensTheRoomAndMessagesGoBackAndForth() throws Exception {
        chatRoom();
        otherSays("hello there");
        MainActivity main = InboxTest.main();
        // the comment's entry and the room's, the room's on top with the latest message
        InboxTest.inbox(main, 2);
        View row = InboxTest.list(main).getChildAt(0);
        assertTrue(screenText(row), screenText(row).contains("hello there"));
        InboxTest.tap(row.findViewById(R.id.rl));
        // The room opens for a result with request code 6666.
        assertEquals(6666, shadowOf(main).getNextStartedActivityForResult().requestCode);
        MessagingActivity chat = follow(main, MessagingActivity.class);
        assertEquals("our chat", chat.getSupportActionBar().getTitle());

        waitUntil("the message", () -> rows(chat).contains("hello there"));
        // a date header, then the received bubble with its time
        assertTrue(rows(chat), rows(chat).matches("\\d\\d/\\d\\d\\|hello there \\d\\d:\\d\\d [AP]M\\|"));

        send(chat, "hi back");
        // The sent text shows at once as the last row, before the backend has answered.
        assertTrue(rows(chat), rows(chat).endsWith("|hi back|"));
        // the local row gives way to the server's copy with its time
        waitUntil("the sent copy", () -> rows(chat).matches(".*\\|\\|" + TIME + " hi back\\|"));

        // the room keeps polling after a send
        otherSays("how are you");
        // Moves the clock 6 seconds on, so the room's next poll can fetch the new message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitUntil("the reply", () -> rows(chat).contains("how are you"));
    }

    @Test
    public void aFailedFirstMessageShowsRetryAndIsSentAgain() throws Exception {
        chatRoom();
        MessagingActivity chat = openRoom(room);
        // A room with no messages gives no rows, so rows returns an empty string.
        waitUntil("the empty room", () -> rows(chat).isEmpty());
        ParseNetwork.down();
        try {
            send(chat, "first words");
            RecyclerView list = chat.findViewById(R.id.messageRecyclerView);
            // With the network down the send fails, and the last row, which is the message, shows
            // its retry icon.
            waitUntil("the retry icon", () -> rows(chat).endsWith("first words|")
                    && list.getChildAt(list.getChildCount() - 1).findViewById(R.id.retry).getVisibility() == View.VISIBLE);
            assertTrue(rows(chat), rows(chat).matches("\\d\\d/\\d\\d\\|first words\\|"));
        } finally {
            ParseNetwork.up();
        }
        RecyclerView list = chat.findViewById(R.id.messageRecyclerView);
        // Child 0 is the day header, so child 1 is the failed message.
        list.getChildAt(1).findViewById(R.id.retry).performClick();
        // After the retry, the day header is followed by one or two hidden rows and then the sent
        // copy with its time.
        waitUntil("the message sent", () -> rows(chat).matches(DAY + "\\|\\|\\|?" + TIME + " first words\\|"));
    }

    @Test
    public void renamingTheRoomRetitlesItsInboxEntry() throws Exception {
        chatRoom();
        // The room's inbox entry is looked up so that the rename can be checked on it too.
        ParseObject entry = com.parse.ParseQuery.getQuery("Inbox").whereEqualTo("chatRoom", room).getFirst();
        MyApplication.chatRoom = room;
        MyApplication.currentInboxEntry = entry;
        MessagingActivity chat = Robolectric.buildActivity(MessagingActivity.class).setup().get();
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_setting));
        AlertDialog dialog = (AlertDialog) latestDialog();
        EditText name = editText(dialog.getWindow().getDecorView());
        assertEquals("our chat", name.getText().toString());
        // A name of only a space disables the positive button, so a blank title cannot be saved.
        name.setText(" ");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("Bob and me");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob and me", chat.getSupportActionBar().getTitle());
        // The rename changes the action bar title and the title of the entry object the room was
        // given.
        assertEquals("Bob and me", entry.getString("title"));
    }

    @Test
    public void aMessageIsCopiedAndLeavingTheRoomMarksItsEntryRead() throws Exception {
        chatRoom();
        MainActivity main = InboxTest.main();
        InboxTest.inbox(main, 2);
        View row = InboxTest.list(main).getChildAt(0);
        assertTrue(screenText(row), screenText(row).contains("our chat"));
        InboxTest.tap(row.findViewById(R.id.rl));
        Intent open = shadowOf(main).getNextStartedActivity();
        // The room is built with the intent the inbox tap started, and the tap also set
        // MyApplication.currentInboxEntry, which is read next.
        ActivityController<MessagingActivity> room = Robolectric.buildActivity(MessagingActivity.class, open).setup();
        MessagingActivity chat = room.get();
        ParseObject entry = MyApplication.currentInboxEntry;

        // a message comes while I read: unread on the backend until I leave
        otherSays("hello there");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitUntil("the message", () -> rows(chat).contains("hello there"));
        // The message arrives while the room is open, yet the entry's unreadCount on the backend
        // is 1 until the room is left.
        waitUntil("the unread count", () -> fetch(entry).getInt("unreadCount") == 1);

        RecyclerView list = chat.findViewById(R.id.messageRecyclerView);
        // Child 0 is the day header, so child 1 is the received message; a long click on its text
        // opens the message menu.
        list.getChildAt(1).findViewById(R.id.txtMessage).performLongClick();
        AlertDialog menu = (AlertDialog) latestDialog();
        assertEquals("Copy to clipboard", menu.getListView().getAdapter().getItem(0));
        menu.getListView().performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        chat.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Going home and then pausing, stopping and destroying the room is the leave that marks
        // the entry read on the backend.
        room.pause().stop().destroy();
        waitUntil("the entry read on the backend", () -> fetch(entry).getInt("unreadCount") == 0);
    }

    private static EditText editText(View view) {
        // Searches the view tree depth first and returns the first EditText found, or null if
        // there is none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = editText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
