/*
 * Runs one chat room screen: it asks a cloud function for new messages every 5000 ms while resumed
 * and whenever a NewMessageEvent arrives, and shows them through MessageAdapter. Sent text appears
 * at once as an unsaved local row and is saved in the background. That row is later hidden when
 * the saved copy comes back from the server, or marked failed with a retry button. addMessage
 * appends every row: it drops duplicates, inserts a date header row when the day changes and adds
 * the four per-row values. The room comes from MyApplication.chatRoom, and without it the activity
 * closes at once.
 */
package app.honestly;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import app.honestly.widget.ScrollingLinearLayoutManager;

import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import unnamed.Analytics;
import unnamed.AppHelper;
import unnamed.ChatRoomClosedEvent;
import de.greenrobot.event.EventBus;
import unnamed.NewMessageEvent;
import unnamed.SessionErrorHandler;
import unnamed.SpacingItemDecoration;

/**
 * An activity for messaging in a chat room
 */
public class MessagingActivity extends BaseActivity {
    /**
     * Static, so the in-flight flag is shared by every instance of this activity; loadMessages
     * sets it and its callback clears it.
     */
    private static boolean queryInProgress = false;
    /**
     * Holds only messages that have an object id, kept so addMessage can skip duplicates and
     * sendMessage can find a saved copy.
     */
    private List<ParseObject> messages = new ArrayList<>();
    /**
     * Maps the object id of a just-saved message to the row of its local copy, when the save
     * finished before the server copy was loaded; addMessage hides that row once the copy arrives.
     */
    private HashMap<String, Integer> pendingIndices;
    /**
     * createdAt of the newest message received, sent as lastQueryTime so each poll asks only for
     * later messages; null means a full first load.
     */
    private Date lastQueryTime = null;
    private MessageAdapter adapter;
    private MediaPlayer popSound;
    private ParseObject chatRoom;
    private Context context;
    private ScrollingLinearLayoutManager layoutManager;
    private Toolbar toolbar;
    private MenuItem settingMenuItem;
    private RecyclerView recyclerView;
    private SharedPreferences preferences;
    private EditText messageInput;
    /**
     * Set on each resume; the pop sound plays only when the newest result is later than this.
     */
    private Date resumeTime = null;
    /**
     * Time behind the most recent date header row, compared by its MM/dd text to decide when a new
     * header is needed.
     */
    private Date lastDateHeader;
    private Handler handler = new Handler();
    /**
     * Loads, then schedules itself again after 5000 ms. Removing first keeps at most one pending
     * post, since loadMessages also reschedules this runnable.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadMessages(false);
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 5000);
        }
    };

    /**
     * hh:mm a gives the 12-hour time under each message, e.g. 03:07 PM; MM/dd gives the header
     * text, e.g. 02/01.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);

        pendingIndices = new HashMap<>();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        chatRoom = MyApplication.chatRoom;

        // With no room there is nothing to show, so the activity closes before any view setup.
        if (chatRoom == null) {
            finish();
            return;
        }

        toolbar = ButterKnife.findById(this, R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The inbox entry's title, which the rename dialog edits, takes priority over the room's
        // own title.
        if (MyApplication.currentInboxEntry != null) {
            actionBar.setTitle(MyApplication.currentInboxEntry.getString("title"));
        } else {
            actionBar.setTitle(chatRoom.getString("title"));
        }

        setupInputView();

        setupRecyclerView();

        context = this;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between start and stop, so onEvent fires only while the screen is
        // visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unread message
        if (MyApplication.currentInboxEntry != null) {
            // Leaving the room resets its unread count and saves it with saveEventually, so the
            // save can wait for a connection.
            MyApplication.currentInboxEntry.put("unreadCount", 0);
            MyApplication.currentInboxEntry.saveEventually();
        }

        // Tells listeners which list position was closed, using the launching intent's position
        // extra, or -1 if it is absent.
        EventBus.getDefault().post(new ChatRoomClosedEvent(getIntent().getIntExtra("position", -1)));
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Any new-message event starts an ordinary load that is not user-initiated.
     */
    public void onEvent(NewMessageEvent message) {
        loadMessages(false);
    }

    public void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.messageRecyclerView);
        recyclerView.addItemDecoration(new SpacingItemDecoration(3));

        layoutManager = new ScrollingLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        // Stacked from the end, so the newest rows sit at the bottom.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MessageAdapter(this);
        recyclerView.setAdapter(adapter);

        // lastQueryTime is still null here, so this first load sends no lastQueryTime parameter.
        loadMessages(false);
    }

    /**
     * Load latest messages
     */
    public synchronized void loadMessages(final boolean userInitiated) {
        // Any queued poll is put off for another 5000 ms, while resumed. The whole load is skipped
        // while another query is running.
        handler.removeCallbacks(refreshRunnable);
        if (resumed) {
            handler.postDelayed(refreshRunnable, 5000);
        }

        if (queryInProgress) return;

        queryInProgress = true;

        final HashMap<String, Object> params = new HashMap<>();
        params.put("chatRoomId", chatRoom.getObjectId());

        // After the first answer, only messages after the newest one seen are requested.
        if (lastQueryTime != null) {
            params.put("lastQueryTime", lastQueryTime);
        }

        Crashlytics.log("queryMessage@MessagingActivity");

        ParseCloud.callFunctionInBackground("queryMessage", params, new FunctionCallback<ArrayList<ParseObject>>() {
            @Override
            public void done(ArrayList<ParseObject> result, ParseException e) {
                handleMessages(result, e);
            }

            public void handleMessages(ArrayList<ParseObject> messages, ParseException e) {
                if (e == null) {
                    if (messages.size() > 0) {
                        lastQueryTime = messages.get(messages.size() - 1).getCreatedAt();

                        try {
                            // The sound plays only if the newest result is later than the last
                            // resume and the sound preference is on, so the history loaded on
                            // entry stays silent.
                            if (lastQueryTime != null && resumeTime != null &&
                                    lastQueryTime.getTime() > resumeTime.getTime()) {
                                if (preferences.getBoolean("sound", false)) {
                                    popSound.start();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Measured before the rows are added: if the last row was fully in view,
                        // the list follows to the new end; otherwise the reader's place is kept.
                        boolean atEnd = layoutManager
                                .findLastCompletelyVisibleItemPosition() == (adapter.getItemCount() - 1);

                        // Each result goes through addMessage, which skips ones already shown and
                        // hides matching local rows that are still pending.
                        for (ParseObject message : messages) {
                            addMessage(message);
                        }

                        adapter.notifyDataSetChanged();

                        if (atEnd) {
                            layoutManager.scrollToPosition(adapter.getItemCount() - 1);
                        }

                        // Sent messages whose server copy has not arrived yet remain in
                        // pendingIndices, so another load is queued at once.
                        if (pendingIndices.size() > 0) {
                            // Posted, so it runs once this answer is handled and the query flag is clear.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadMessages(false);
                                }
                            });
                        }
                    }

                    // Only a user-started load confirms with a snackbar, and it does so even when
                    // no new results came back.
                    if (userInitiated) {
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.latest_comments_loaded), Snackbar.LENGTH_SHORT)
                                .setAction(getString(R.string.OK), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).setActionTextColor(Color.GREEN).show();
                    }
                } else {
                    // The session error handler always runs first; the no-network snackbar appears
                    // only when no connected network is found.
                    SessionErrorHandler.handleParseError(MessagingActivity.this, e);

                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                    if (networkInfo == null || !networkInfo.isConnected()) {
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_network), Snackbar.LENGTH_SHORT)
                                .setAction(getString(R.string.OK), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).setActionTextColor(Color.GREEN).show();
                    }
                }

                // Cleared on both success and error, so later polls can run.
                queryInProgress = false;
            }
        });
    }

    public void setupInputView() {
        final ImageView sendButton = (ImageView) findViewById(R.id.send_message);
        messageInput = (EditText) findViewById(R.id.write_message);
        messageInput.setSelected(false);
        // Send starts disabled until the input holds non-blank text.
        sendButton.setEnabled(false);
        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted to the root view, so the keyboard is shown after the current click has
                // been handled.
                findViewById(R.id.root_view).post(new Runnable() {
                    @Override
                    public void run() {
                        EditText input = (EditText) findViewById(R.id.write_message);
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, 0);
                        input.requestFocus();
                    }
                });
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty: "   " trims to length 0 and keeps send
                // disabled.
                if (s.toString().trim().length() == 0) {
                    sendButton.setEnabled(false);
                    sendButton.setColorFilter(ContextCompat.getColor(context, R.color.un_send_button_color));
                } else {
                    sendButton.setEnabled(true);
                    sendButton.setColorFilter(ContextCompat.getColor(context, R.color.color_primary));
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(context, "send_chat_message");

                String country = ParseUser.getCurrentUser().getString("decidedCountry");
                Answers.getInstance().logCustom(new CustomEvent("Send Chatroom Message")
                        .putCustomAttribute("country", country));

                // The text is read before the field is cleared, because clearing it also runs
                // afterTextChanged.
                final String text = messageInput.getText().toString();
                sendButton.setEnabled(false);
                sendButton.setColorFilter(ContextCompat.getColor(context, R.color.un_send_button_color));
                messageInput.setText("");

                ParseObject message = new ParseObject("Message");
                message.put("user", ParseUser.getCurrentUser());
                message.put("text", text);
                sendMessage(message);
            }
        });
    }

    /**
     * Shows the message at once as an unsaved row, then saves it in the background. The position
     * of that row (after any date header added with it) is kept as pos, to hide or mark it later.
     */
    public void sendMessage(final ParseObject message) {
        // Set here so that a retry, which builds a fresh object without a room, is also saved to
        // this room.
        message.put("chatRoom", chatRoom);
        addMessage(message);
        // The message row is appended after any header, so pos is the count minus one; for
        // example, 5 rows before plus a new header gives pos 6.
        final int pos = adapter.getItemCount() - 1;
        adapter.notifyDataSetChanged();
        layoutManager.scrollToPosition(adapter.getItemCount() - 1);
        message.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                handleSaveResult(e);
            }

            public void handleSaveResult(ParseException e) {
                if (e == null) {
                    // Fetches the saved copy; if a query is already running, this load is skipped,
                    // but the poll is still rescheduled while resumed.
                    loadMessages(false);

                    // hide the local copy if the server copy has already been received
                    for (ParseObject object : messages) {
                        // If the saved copy is already loaded, the local row is hidden now;
                        // otherwise its position waits in pendingIndices for addMessage.
                        if (object.getObjectId() != null && object.getObjectId().equals(message.getObjectId())) {
                            adapter.hideItem(pos);
                            return;
                        }
                    }

                    pendingIndices.put(message.getObjectId(), pos);
                } else {
                    SessionErrorHandler.handleParseError(MessagingActivity.this, e);

                    // The row becomes status -2 and is rebound with a retry button.
                    adapter.markFailed(pos);
                    adapter.notifyDataSetChanged();

                    AppHelper.logError(e);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("error", e.toString());
                    Analytics.logEvent(context, "error_send_chatroom_message", params);
                }
            }
        });
    }

    public void addMessage(ParseObject message) {
        // A message with an object id is skipped if one with the same id is already in messages;
        // unsaved messages are never checked for duplicates.
        if (message.getObjectId() != null) {
            for (ParseObject localMessage : this.messages) {
                if (localMessage.getObjectId() != null &&
                        localMessage.getObjectId().equals(message.getObjectId())) {
                    return;
                }
            }
        }

        // The first row ever added starts with a date header, using the message's time or, for an
        // unsaved message, the current time.
        if (lastDateHeader == null) {
            if (message.getCreatedAt() != null) {
                lastDateHeader = message.getCreatedAt();
            } else {
                lastDateHeader = new Date();
            }

            adapter.addUserId("");
            adapter.addMessage(this.dateFormat.format(lastDateHeader));
            adapter.addDate("");
            // Header row: MM/dd text, empty sender id and time, and status 10.
            adapter.addStatus(10);
        } else if (message.getCreatedAt() != null &&
                !dateFormat.format(lastDateHeader).equals(dateFormat.format(message.getCreatedAt()))) {
            // Later headers are added when the day shown changes, for example from 01/31 to
            // 02/01. Unsaved messages never add one.
            lastDateHeader = message.getCreatedAt();
            adapter.addUserId("");
            adapter.addMessage(this.dateFormat.format(lastDateHeader));
            adapter.addDate("");
            adapter.addStatus(10);
        }

        // Only saved messages enter messages. If this id has a pending local copy, that row is
        // hidden and its entry removed, so the message shows only once.
        if (message.getObjectId() != null) {
            messages.add(message);

            if (pendingIndices.get(message.getObjectId()) != null) {
                adapter.hideItem(pendingIndices.get(message.getObjectId()));
                pendingIndices.remove(message.getObjectId());
            }
        }

        adapter.addMessage(message.getString("text"));
        // The adapter compares this sender id with the current user's id to choose sent or
        // received.
        adapter.addUserId((message.getParseUser("user").getObjectId()));

        // No createdAt means unsaved: status 1 and no time text. Saved messages get status 2 and
        // an hh:mm a time.
        if (message.getCreatedAt() == null) {
            adapter.addStatus(1);
            adapter.addDate("");
        } else {
            adapter.addStatus(2);
            adapter.addDate(this.timeFormat.format(message.getCreatedAt()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_messaging, menu);
        settingMenuItem = menu.findItem(R.id.action_setting);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_setting) {
            Analytics.logEvent(this, "rename_chatroom");

            final EditText editText = new EditText(context);
            editText.setTextColor(ContextCompat.getColor(context, R.color.color_text));

            if (MyApplication.currentInboxEntry != null) {
                editText.setText(MyApplication.currentInboxEntry.getString("title"));
            }

            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(getString(R.string.rename_chat_room))
                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Empty text leaves the title unchanged. A new title is saved and
                            // shown in the action bar only when an inbox entry exists.
                            if (editText.getText().toString().length() != 0) {
                                Analytics.logEvent(context, "rename_chatroom_done");

                                if (MyApplication.currentInboxEntry != null) {
                                    String chatRoomTitle = editText.getText().toString();
                                    MyApplication.currentInboxEntry.put("title", chatRoomTitle);
                                    MyApplication.currentInboxEntry.saveEventually();
                                    getSupportActionBar().setTitle(chatRoomTitle);
                                }

                                dialog.dismiss();
                            }
                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Analytics.logEvent(context, "rename_chatroom_cancel");
                            dialog.dismiss();
                        }
                    }).create();

            // Adds 30 pixels of padding on the left and right of the field.
            dialog.setView(editText, 30, 0, 30, 0);
            dialog.show();

            // Attached after show, once getButton can return the positive button; until the first
            // edit, OK stays enabled even for an empty field, which is why the click handler
            // checks the length too.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.toString().trim().length() == 0) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            });
        }

        // Both the home and the rename branches report the item as handled.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new player is created on each resume and released in onPause.
        popSound = MediaPlayer.create(context, R.raw.pop_up_comment);
        // Starts polling at once, and refreshRunnable keeps it going every 5000 ms.
        handler.post(refreshRunnable);
        resumeTime = new Date(System.currentTimeMillis());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (popSound != null) {
            popSound.release();
        }

        // Stops polling; loadMessages also reschedules the runnable only while resumed.
        handler.removeCallbacks(refreshRunnable);
    }
}
