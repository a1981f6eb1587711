/*
 * Shows one post with its comment thread, lets the user comment, like, heart, share, flag, block,
 * delete and invite, and keeps polling the backend for new comments while in the foreground. The
 * post comes either from MyApplication.currentPost or, when a postIdToFind extra is set, from the
 * getAPostById cloud function, whose result is copied into launchIntent extras in the same shape a
 * normal launch carries. setupPost then counts the view, builds the comment box and list and
 * starts loading. fetchComments pulls the page after the lastCommentDate cursor, appends it to
 * comments, and insertComment turns each comment into per-row data in CommentAdapter;
 * refreshRunnable on the main handler repeats this every five seconds between onResume and
 * onPause. bindHeader, likeComment, showCommentMenu and showCopyMenu are public entry points that
 * fill the header row or act on a comment by position, and every change the caller should learn
 * about is gathered in resultBundle and returned through setResult.
 */
package app.honestly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.honestly.util.LinkUtils;
import app.honestly.widget.ScrollingLinearLayoutManager;

import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.hannesdorfmann.swipeback.SwipeBack;
import com.mikepenz.entypo_typeface_library.Entypo;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.LocationHelper;
import unnamed.SessionErrorHandler;
import unnamed.GroupChangedEvent;
import unnamed.AppHelper;
import unnamed.CommentLikeCache;
import unnamed.FlagCommentCache;
import unnamed.HeartPostCache;
import unnamed.LikeStore;
import unnamed.ViewCountStore;
import unnamed.PendingComment;
import unnamed.SpacingItemDecoration;
import com.hannesdorfmann.swipeback.Position;
import com.hannesdorfmann.swipeback.transformer.DefaultSwipeBackTransformer;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.squareup.picasso.Picasso;
import de.greenrobot.event.EventBus;
import unnamed.HighlightView;

/**
 * Implements GestureDetector.OnGestureListener only to watch flings on the comment list; the
 * gestureDetector field is built with this activity as its listener, and every callback below
 * returns false so touches still reach the RecyclerView.
 */
public class DetailActivity extends BaseActivity implements
        GestureDetector.OnGestureListener {

    private RecyclerView commentsRecyclerView;
    private ScrollingLinearLayoutManager layoutManager;
    private TextView noNetworkText;
    private CommentAdapter commentAdapter;
    private Context context;
    Toolbar toolbar;

    /**
     * The post on screen. It stays null until getAPostById answers when the screen was opened by
     * id, so anything that can run before then must check it.
     */
    private ParseObject post;
    /**
     * Every comment fetched so far, in the order the batches arrived; likeComment and
     * showCommentMenu index it with the position they receive, and insertComment scans it for
     * earlier comments by the same user.
     */
    private List<ParseObject> comments = new ArrayList<>();
    /**
     * Collects the keys handed back to the caller (commentsCount, isLiked, isBanned, isDeleted).
     * Each setResult sends the whole bundle, so keys set by earlier actions travel with later
     * ones.
     */
    private Bundle resultBundle = new Bundle();

    int lastClickedPosition = -1;

    /**
     * Only the sizes of these two lists matter here: computeSlot uses iconList.size() * 20 *
     * alphaList.size() as its modulus, which initIconList makes 6 * 20 * 1 = 120.
     */
    private ArrayList<IIcon> iconList = new ArrayList<>();
    private ArrayList<Float> alphaList = new ArrayList<>();
    private int minScrollOffset = -100;
    private int maxScrollOffset = 100;
    /**
     * Receives the comment list's touch events through the touch listener set in setupCommentList
     * and reports flings to onFling.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);

    private int pendingCounter;
    /**
     * After a fast fling the go-to-top arrow appears only when the first visible position is above
     * this, so position 2 or later.
     */
    private int scrollTopThreshold = 1;

    private SharedPreferences preferences;
    /**
     * Id of the last comment seen on an earlier visit, read from the LAST_READ_COMMENT_<postId>
     * preference; when the goToBottom extra is set, fetchComments uses it once to expand the rows
     * around that comment.
     */
    private String lastReadCommentId;
    private boolean scrolledToLastRead = false;

    /**
     * Highest likesCount seen while loading without the goToBottom extra; bindHeader shows the
     * jump-to-hot-comment button once it reaches hotLikesThreshold.
     */
    private int maxLikesCount;
    /**
     * Index of the comment holding maxLikesCount within the batch it arrived in; bindHeader adds
     * one to turn it into an adapter position.
     */
    private int hottestCommentIndex;
    private MenuItem deleteItem;
    /**
     * Minimum likes for the hot-comment button: a top comment with 5 likes shows it, one with 4
     * does not.
     */
    private final int hotLikesThreshold = 5;

    private boolean hasPendingRefresh = false;

    /**
     * True while a queryComments call is in flight, so overlapping poll ticks and reloads return
     * early instead of fetching the same page twice.
     */
    private Boolean loadingComments = false;
    private FrameLayout fabLayout;
    private int nullUserCount;

    /**
     * Same guard for getAPostById, which the poll tick can call repeatedly while the post is still
     * missing.
     */
    private Boolean loadingPost = false;
    /**
     * Copied from the goToBottom extra; forces a scroll to the end after the first batch, after
     * which fetchComments clears it.
     */
    private boolean goToBottom = false;

    private MenuItem inviteItem;
    private MenuItem heartItem;
    private String serialId;

    /**
     * createdAt of the newest comment received, sent as the createdAt parameter of the next
     * queryComments call; while null the parameter is left out, as on the first call.
     */
    private Date lastCommentDate = null;
    /**
     * Time of the latest onResume; a batch whose newest comment is later than this plays the pop
     * sound.
     */
    private Date resumeDate = null;
    /**
     * Created afresh in each onResume and released in onPause.
     */
    private MediaPlayer popSoundPlayer;

    /**
     * The nicknameProfileColor extra. When present it tints the toolbar and status bar, makes
     * setupPost report the view as fromNickname, and leaves the header's nickname without a click
     * handler.
     */
    private String profileColor;

    /**
     * Intent whose extras describe the post for setupPost, setupFab and bindHeader. It is the
     * activity's own intent; when the post is loaded by id, extras built from the server copy are
     * added to it first.
     */
    private Intent launchIntent;
    private final int hotCommentCount = 5;

    private ImageView goToTopView;

    /**
     * Page size for queryComments; a batch of exactly this many starts another fetch at once.
     */
    private int commentsLimit = 1000;
    /**
     * Comment total after the last complete load; 0 means not yet known, and the header then shows
     * the post's own commentsCount.
     */
    private int localCommentsCount = 0;
    /**
     * Cost of an invite as reported by MyApplication.loadInviteReward, and later by the
     * nextInviteReward of a created invite; 0 until the first callback runs.
     */
    private int inviteReward;

    /**
     * Main-thread handler that drives polling; refreshRunnable is removed before every post so at
     * most one tick is queued.
     */
    private Handler handler = new Handler();
    /**
     * One poll tick: loads the post if it is still missing, otherwise fetches new comments, then
     * queues the next tick 5 s out while resumed. The remove-then-post below replaces whatever
     * tick the called method just queued, so the 10 s delay loadPostById sets becomes 5 s when the
     * tick is the caller.
     */
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            if (post == null) {
                loadPostById();
            } else {
                fetchComments(false, true);
            }
            handler.removeCallbacks(refreshRunnable);
            // don't run when not in foreground
            if (resumed) {
                handler.postDelayed(refreshRunnable, 5000);
            }
        }
    };
    /**
     * Vertical fling speed, in pixels per second as GestureDetector reports it, above which
     * onFling may show the go-to-top arrow.
     */
    private int flingVelocityThreshold = 3000;

    /**
     * Header row last bound by bindHeader; the send and invite handlers refresh its counters
     * through it, and it stays null until the header has been bound.
     */
    CommentAdapter.HeaderViewHolder headerViewHolder;

    /**
     * Comment input; setupToolbarComment assigns it only when the noComment extra is absent,
     * otherwise it stays null.
     */
    EditText commentEditText;

    /**
     * Attaches swipe-back, applies the optional profile color, then takes one of two paths: with a
     * postIdToFind extra it starts loadPostById and builds the screen when the post arrives,
     * otherwise it takes MyApplication.currentPost and sets everything up now, closing at once if
     * that post is missing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Swipe-back from the left edge, drawn over the content with a divider, with its size set
        // to the full screen width in pixels.
        SwipeBack.attach(this, Position.LEFT)
                .setContentView(R.layout.activity_detail)
                .setDrawOverlay(true)
                .setDividerEnabled(true)
                .setSwipeBackTransformer(new DefaultSwipeBackTransformer())
                .setSwipeBackView(R.layout.swipeback_transparent)
                .setSize(displayMetrics.widthPixels);

        profileColor = getIntent().getStringExtra("nicknameProfileColor");

        toolbar = (Toolbar) ButterKnife.findById(this, R.id.toolbar);
        if (null != profileColor) {
            // Color.parseColor throws IllegalArgumentException on a string it cannot read, so the
            // extra must be a color such as #RRGGBB.
            toolbar.setBackgroundColor(Color.parseColor(profileColor));
            // Window.setStatusBarColor exists only from Lollipop (API 21) on, so older devices
            // keep the default status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.parseColor(profileColor));
            }
        }
        setSupportActionBar(toolbar);
        // Shows the up arrow; onOptionsItemSelected closes the screen on android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        noNetworkText = (TextView) findViewById(R.id.no_network_connection);
        this.context = this;

        // The field is cleared after its first use in fetchComments, while the intent extra stays
        // and keeps driving the last-read logic there.
        goToBottom = getIntent().getBooleanExtra("goToBottom", false);


        // An id extra means the post has to be fetched first; the FAB, menu items and list are
        // then set up in the getAPostById callback instead of here.
        if (getIntent().getStringExtra("postIdToFind") != null) {
            loadPostById();
        } else {
            post = MyApplication.currentPost;
            // Nothing can be shown without a post, so the screen closes, and the return keeps the
            // rest of onCreate from using a null post.
            if (post == null) {
                finish();
                return;
            }

            setupFab();
            // setupPost reads its extras from launchIntent, which must be assigned before it runs.
            launchIntent = getIntent();
            setupPost();
        }
    }

    /**
     * Fetches the post named by the postIdToFind extra through the getAPostById cloud function
     * and, on success, runs the setup onCreate skipped. It first queues a poll tick 10 s out so a
     * lost reply is retried, and loadingPost drops the call while one is already in flight.
     */
    private void loadPostById() {
        handler.removeCallbacks(refreshRunnable);
        // don't run when not in foreground
        if (resumed) {
            handler.postDelayed(refreshRunnable, 10000);
        }
        if (loadingPost) {
            return;
        } else {
            loadingPost = true;
        }
        String parseObjectId = getIntent().getStringExtra("postIdToFind");
        // Without an id there is nothing to fetch, so the deleted-post notice is shown in the
        // no-network text view.
        if (parseObjectId == null) {
            noNetworkText.setText(getString(R.string.this_post_is_deleted));
            noNetworkText.setVisibility(View.VISIBLE);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("postId", parseObjectId);
        // Crashlytics breadcrumb naming the cloud call, so a later crash report shows it was the
        // last request made.
        Crashlytics.log("getAPostById@DetailActivity");
        ParseCloud.callFunctionInBackground("getAPostById", params, new FunctionCallback<Map>() {
            public void done(Map result, ParseException e) {
                handleResult(result, e);
            }

            public void handleResult(Map result, ParseException e) {
                loadingPost = false;
                // Poll ticks may call this again before the first reply lands; once post is set,
                // any later reply is ignored.
                if (post == null) { // check if post is already found
                    if (e == null) {
                        // The server object is turned into the same extras a normal launch
                        // carries, so setupPost and bindHeader read one format either way;
                        // showKeyboard is forced off for this path.
                        launchIntent = getIntent();
                        Bundle bundle = new Bundle();
                        ParseObject parseObject = (ParseObject) result.get("parseObj");
                        AppHelper.fillPostBundle(bundle, parseObject, parseObject.getParseObject("hashtag"), context);
                        bundle.putBoolean("showKeyboard", false);
                        launchIntent.putExtras(bundle);

                        // post must be set before the calls below, each of which returns early or
                        // dereferences post.
                        post = parseObject;

                        // The options menu may already exist, built with every item hidden before
                        // the post was known, so each item is refreshed now.
                        updateDeleteVisibility();
                        setupFab();
                        updateInviteIcon();
                        updateHeartIcon();
                        setupPost();
                    } else {
                        SessionErrorHandler.handleParseError(DetailActivity.this, e);
                        // Polling stops on any error; only the non-404 path at the end queues it
                        // again.
                        handler.removeCallbacks(refreshRunnable);
                        try {
                            // The error message is expected to be JSON carrying a code; a message
                            // that is not JSON is logged and treated as a general server error
                            // below.
                            JSONObject object = new JSONObject(e.getMessage());
                            int code = object.getInt("code");
                            // Code 404 means the post no longer exists; returning here shows the
                            // deleted notice and leaves polling stopped for good.
                            if (code == 404) {
                                noNetworkText.setText(getString(R.string.this_post_is_deleted));
                                noNetworkText.setVisibility(View.VISIBLE);
                                return;
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        // General failure: a long snackbar with an OK action that only dismisses
                        // it.
                        Snackbar
                                .make(findViewById(android.R.id.content), getString(R.string.server_is_bad), Snackbar.LENGTH_LONG)
                                .setAction(getString(R.string.OK),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                            }
                                        })                                      // action text on click listener
                                .setActionTextColor(Color.GREEN)                          // action text color
                                .show();                                   // show snack bar

                        // Retries in 5 s, but only while the screen is in the foreground; onResume
                        // restarts polling otherwise.
                        if (resumed) {
                            handler.postDelayed(refreshRunnable, 5000);
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs once a post is known: reads per-post state, reports the view with where the user came
     * from, bumps the local view count, then builds the icon list, comment box and comment list in
     * that order, and finally shows the keyboard or a one-time highlight of the comment box.
     */
    private void setupPost() {

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The key is per post, so post abc reads LAST_READ_COMMENT_abc; fetchComments writes the
        // same key after every non-empty batch.
        lastReadCommentId = preferences.getString("LAST_READ_COMMENT_" + post.getObjectId(), null);
        serialId = launchIntent.getStringExtra("serialId");

        // A post opened with fromSerial gets a green toolbar and status bar, replacing any profile
        // color set in onCreate.
        if (launchIntent.getBooleanExtra("fromSerial", false)) {
            toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.color_background_green));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(context, R.color.color_background_green));
            }
        }

        // Locally stored view count for this post, sent to the server and then stored plus one.
        int viewCount = ViewCountStore.getInstance(context).getCount(post.getObjectId());

        HashMap<String, Object> params = new HashMap<>();
        params.put("postId", post.getObjectId());
        params.put("viewCount", viewCount);
        // The first matching source wins in this order; an intent carrying both fromPush and
        // fromInbox reports fromPush, and one carrying none of them sends no from key at all.
        if (null != profileColor) {
            params.put("from", "fromNickname");
        } else if (launchIntent.getBooleanExtra("fromSerial", false)) {
            params.put("from", "fromSerial");
        } else if (launchIntent.getBooleanExtra("fromSingleHashtag", false)) {
            params.put("from", "fromSingleHashtag");
        } else if (launchIntent.getBooleanExtra("fromSystemPush", false)) {
            params.put("from", "fromSystemPush");
        } else if (launchIntent.getBooleanExtra("fromPush", false)) {
            params.put("from", "fromPush");
        } else if (getIntent().getStringExtra("postIdToFind") != null) {
            params.put("from", "fromLink");
        } else if (launchIntent.getBooleanExtra("fromInbox", false)) {
            params.put("from", "fromInbox");
        } else if (launchIntent.getBooleanExtra("fromMe", false)) {
            params.put("from", "fromMe");
        } else if (launchIntent.getBooleanExtra("fromLatest", false)) {
            params.put("from", "fromLatest");
        } else if (launchIntent.getBooleanExtra("fromHeart", false)) {
            params.put("from", "fromHeart");
        } else if (launchIntent.getBooleanExtra("fromAll", false)) {
            params.put("from", "fromAll");
        } else if (launchIntent.getBooleanExtra("fromWeb", false)) {
            params.put("from", "fromWeb");
        }
        Crashlytics.log("viewPost@DetailActivity");
        // The reply is ignored; the local count below is updated whatever the server answers.
        ParseCloud.callFunctionInBackground("viewPost", params, new FunctionCallback<Boolean>() {
            public void done(Boolean ping, ParseException e) {
                handleViewResult(ping, e);
            }

            public void handleViewResult(Boolean ping, ParseException e) {
            }
        });

        String viewCountString = String.valueOf(viewCount + 1);
        if (viewCountString.equals("G")) {
            Crashlytics.logException(new Exception("Strange viewCount before 'G' is " + viewCount));
        } else {
            // Stores the count plus one, so the next visit sends a count one higher.
            ViewCountStore.getInstance(context).setViewCount(post.getObjectId(), viewCount + 1);
        }

        // initIconList must run before setupCommentList starts loading comments. computeSlot
        // divides by iconList.size() * 20 * alphaList.size(), and empty lists would make that a
        // modulo by zero.
        initIconList();

        // This must precede setupCommentList, which passes commentEditText to the
        // CommentAdapter constructor. When the noComment extra is set, the field is never assigned
        // and the adapter gets null.
        setupToolbarComment();

        setupCommentList();

        // keyboard
        boolean showKeyboard = getIntent().getBooleanExtra("showKeyboard", false);
        // With false this also sets the window's soft input to always hidden, so the keyboard
        // stays down on open.
        focusCommentBox(showKeyboard);

        // The highlight is shown at most once and never to a user who has already commented; the
        // flag is written even when showing the highlight throws.
        if (!preferences.getBoolean("alreadyCommented", false) && !preferences.getBoolean("alreadyHighlightCommentBox", false)) {
            try {
                Crashlytics.log("Comment");
                new HighlightView(this)
                        .show(findViewById(R.id.ll_comment), R.layout.highlight_comment_box, new HighlightView.HighlightListener() {
                            @Override
                            public void adjustParams(float rightMargin, float bottomMargin, RectF anchorRect, HighlightView.HighlightParams params) {
                                // Places the highlight offset at the anchor's height plus its
                                // bottom margin plus 40.
                                params.offset = (anchorRect.height() + bottomMargin + 40.0f);
                            }
                        }).start();
            } catch (Exception e) {

            }
            preferences.edit().putBoolean("alreadyHighlightCommentBox", true).apply();
        }

        if (post.getParseUser("user").getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
        }
    }

    /**
     * Clears before filling so a repeated setupPost keeps the modulus at six icons times 20 times
     * one alpha, 120 slots, instead of growing it.
     */
    private void initIconList() {
        // reset
        alphaList.clear();
        iconList.clear();

        iconList.add(Entypo.Icon.ent_triangle_up);
        iconList.add(Entypo.Icon.ent_dot_single);
        iconList.add(Entypo.Icon.ent_controller_stop);
        iconList.add(Entypo.Icon.ent_note);
        iconList.add(Entypo.Icon.ent_flash);
        iconList.add(Entypo.Icon.ent_star);

        alphaList.add(0.8f);
    }

    /**
     * With true, shows the keyboard and focuses the comment box from a runnable posted to the root
     * view, so it runs after the current setup work; with false, sets the window's soft input mode
     * to always hidden.
     */
    private void focusCommentBox(boolean showKeyboard) {
        if (showKeyboard) {
            findViewById(R.id.root_view).post(new Runnable() {
                @Override
                public void run() {
                    // Looks the box up by id at run time rather than using commentEditText, which
                    // is null when comments are turned off.
                    EditText comment = (EditText) findViewById(R.id.writeComment);
                    InputMethodManager imm = (InputMethodManager) DetailActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(comment, 0);
                    comment.requestFocus();
                }
            });
        } else {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Delete is offered only when the post's user is the signed-in user. It runs from
     * onCreateOptionsMenu and after a post loads by id, and does nothing until both the menu item
     * and the post exist.
     */
    private void updateDeleteVisibility() {
        if (deleteItem != null && post != null) {
            boolean isMyPost = post.getParseUser("user").getObjectId().equals(ParseUser.getCurrentUser().getObjectId()) ? true : false;
            deleteItem.setVisible(isMyPost);
        }
    }

    /**
     * HeartPostCache keeps "true" or "false" per post id; a missing entry counts as not hearted
     * and gives the outlined star. Like the other update methods it waits for both the item and
     * the post.
     */
    private void updateHeartIcon() {
        if (heartItem != null && post != null) {
            String hearted = HeartPostCache.getInstance(context).get(post.getObjectId());
            boolean isHearted = hearted != null ? Boolean.valueOf(hearted) : false;
            if (isHearted) {
                heartItem.setIcon(new IconicsDrawable(context).icon(Entypo.Icon.ent_star).sizeDp(22).color(Color.WHITE));
            } else {
                heartItem.setIcon(new IconicsDrawable(context).icon(Entypo.Icon.ent_star_outlined).sizeDp(22).color(Color.WHITE));
            }
            heartItem.setVisible(true);
        }
    }

    /**
     * Shows the FAB only to the post's author. Its click opens AddActivity with request code 888,
     * passing the serialId extra when present and otherwise this post's own id, together with the
     * title, hashtag and nickname extras from launchIntent.
     */
    private void setupFab() {
        if (post != null && post.getParseUser("user").getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
            fabLayout = (FrameLayout) findViewById(R.id.fab);
            fabLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.fab_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No launch while the activity is finishing.
                    if (!((Activity) context).isFinishing()) {
                        Analytics.logEvent(context, "write_serial_post");
                        Intent i = new Intent();
                        Bundle b = new Bundle();
                        if (serialId != null) {
                            b.putString("serialId", serialId);
                        } else if (post != null) {
                            b.putString("serialId", post.getObjectId());
                        } else {
                            return;
                        }
                        b.putString("title", DetailActivity.this.launchIntent.getStringExtra("title"));
                        b.putString("hashtag", DetailActivity.this.launchIntent.getStringExtra("hashtag"));
                        b.putString("nickname", DetailActivity.this.launchIntent.getStringExtra("nickname"));

                        i.putExtras(b);
                        i.setClass(context, AddActivity.class);

                        startActivityForResult(i, 888);
                    }
                }
            });
        }
    }

    /**
     * Authors get no invite item. Everyone else sees it, white when the post's isChatRoomReady
     * flag is set and in the unclickable color otherwise; the dim item still responds, and
     * onOptionsItemSelected then shows the unsupported note.
     */
    private void updateInviteIcon() {
        if (inviteItem != null && post != null) {
            if (post.getParseUser("user").getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                inviteItem.setVisible(false);
            } else {
                if (!post.getBoolean("isChatRoomReady")) {
                    inviteItem.setIcon(new IconicsDrawable(context).icon(Entypo.Icon.ent_chat).sizeDp(24).color(ContextCompat.getColor(this, R.color.color_action_unclickable)));
                    inviteItem.setVisible(true);
                } else {
                    inviteItem.setIcon(new IconicsDrawable(context).icon(Entypo.Icon.ent_chat).sizeDp(24).color(Color.WHITE));
                    inviteItem.setVisible(true);
                }
            }
        }
    }

    /**
     * Builds the list with a bottom-stacked layout manager, the go-to-top arrow, the adapter and
     * the touch and scroll listeners, then starts the first load. It runs after
     * setupToolbarComment and initIconList in setupPost, since the adapter and the first batch
     * depend on both.
     */
    void setupCommentList()
    {
        commentsRecyclerView = (RecyclerView)findViewById(R.id.commentsRecyclerView);
        commentsRecyclerView.addItemDecoration(new SpacingItemDecoration(3));
        layoutManager = new ScrollingLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        // Stacking from the end keeps the newest rows against the comment box at the bottom.
        layoutManager.setStackFromEnd(true);
        layoutManager.scrollToPositionWithOffset(0, 1000000);
        commentsRecyclerView.setLayoutManager(layoutManager);
        noNetworkText.setVisibility(View.GONE);

        goToTopView = (ImageView) findViewById(R.id.go_to_top_iv);
        goToTopView.setImageDrawable(new IconicsDrawable(context).icon(Entypo.Icon.ent_arrow_bold_up).sizeDp(20).color(Color.WHITE));
        goToTopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the list as not a scroll container, which Android uses when resizing for
                // the soft keyboard, then scrolls smoothly to the top and hides the arrow at once.
                commentsRecyclerView.setScrollContainer(false);
                commentsRecyclerView.smoothScrollToPosition(0);
                goToTopView.setVisibility(View.GONE);
            }
        });

        // Offline only triggers a warning; the load below still runs and its own error handling
        // applies.
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if (isConnected) {
            // do nothing..
        } else {
            Snackbar
                    .make(findViewById(android.R.id.content), getString(R.string.server_is_bad), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.OK),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            })                                      // action text on click listener
                    .setActionTextColor(Color.GREEN)                          // action text color
                    .show();
        }

        // The third argument tells the adapter whether the signed-in user wrote the post;
        // commentEditText may be null here.
        commentAdapter = new CommentAdapter(context, commentEditText, post.getParseUser("user").getObjectId().equals(ParseUser.getCurrentUser().getObjectId()), post);

        commentsRecyclerView.setAdapter(commentAdapter);
        commentAdapter.notifyDataSetChanged();

        // Hands every touch to gestureDetector for fling detection; since all listener methods
        // return false, the RecyclerView still scrolls normally.
        commentsRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        commentsRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Once scrolling stops with position 0 visible at the top, the arrow is no longer
                // needed.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
                    if (firstVisiblePos == 0) {
                        goToTopView.setVisibility(View.GONE);
                    }
                }
            }
        });

        loadComments();
    }

    /**
     * The call every reload uses: no one-off scroll, and general errors requeue the poll quietly
     * instead of showing a snackbar.
     */
    private void loadComments() {
        fetchComments(false, true);
    }

    /**
     * Requests the next page after lastCommentDate, appends it to comments and the adapter, and
     * keeps the sound, scroll position, last-read marker and returned commentsCount up to date.
     * goToBottomOnce forces a scroll to the end and a loaded notice; goToBottomAlways chooses a
     * quiet retry over a snackbar for general errors. A full page of commentsLimit items chains
     * another call at once.
     */
    private synchronized void fetchComments(boolean goToBottomOnce, boolean goToBottomAlways) {
        // Replaces any queued refresh tick with one 5 s out, so polling goes on whoever calls.
        // When refreshRunnable is the caller, it requeues its own after this call returns.
        handler.removeCallbacks(refreshRunnable);
        if (resumed) {
            handler.postDelayed(refreshRunnable, 5000);
        }
        // Drops this call while one is in flight; the tick queued above will try again.
        if (loadingComments) {
            return;
        } else {
            loadingComments = true;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("postId", post.getObjectId());
        params.put("limit", commentsLimit);
        // Sent only once a comment has been seen, so the first call goes without it.
        if (lastCommentDate != null) {
            params.put("createdAt", lastCommentDate);
        }
        Crashlytics.log("queryComments@DetailActivity");
        ParseCloud.callFunctionInBackground("queryComments", params, new FunctionCallback<List<ParseObject>>() {
            public void done(List<ParseObject> parseObjects, ParseException e) {
                handleComments(parseObjects, e);
            }

            public void handleComments(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    // With no adapter yet the batch is dropped and only the flag is cleared (see
                    // the else branch).
                    if (commentAdapter != null) {
                        if (parseObjects.size() > 0) {
                            // The last element of the batch becomes the new cursor for the next
                            // call.
                            lastCommentDate = parseObjects.get(parseObjects.size() - 1).getCreatedAt();
                            // Sound plays only for a newest comment created after the latest
                            // resume, and only with the sound preference on: resumed at t, newest
                            // at t + 7 s plays, newest at t − 7 s does not. Player errors are
                            // swallowed.
                            if (lastCommentDate != null && resumeDate != null && lastCommentDate.getTime() > resumeDate.getTime()) {
                                try {
                                    if (preferences.getBoolean("sound", false)) {
                                        popSoundPlayer.start();
                                    }
                                } catch (Exception e1) {

                                }
                            }
                        }
                        noNetworkText.setVisibility(View.GONE);

                        // Added before the loop so insertComment finds each new comment at its own
                        // index when it scans the list.
                        comments.addAll(parseObjects);

                        // whether the list is scrolled to the bottom
                        boolean isNearBottom = (layoutManager.findLastCompletelyVisibleItemPosition() == commentAdapter.getItemCount() - 1);

                        // i is declared outside the loop so the catch block can report which item
                        // failed.
                        int i = 0;
                        try {
                            for (i = 0; i < parseObjects.size(); i++) {
                                insertComment(parseObjects.get(i));

                                // With the goToBottom extra, the comment matching the stored
                                // last-read id makes the adapter expand from five rows before it,
                                // once per screen. i is the index in this batch, so a match at i =
                                // 3 passes -2.
                                if (getIntent().getBooleanExtra("goToBottom", false) && !scrolledToLastRead && lastReadCommentId != null && lastReadCommentId.equals(parseObjects.get(i).getObjectId())) {
                                    commentAdapter.expandRange(i-5, 0);
                                    scrolledToLastRead = true;
                                } else if (!getIntent().getBooleanExtra("goToBottom", false) && parseObjects.get(i).getInt("likesCount") > maxLikesCount) {
                                    maxLikesCount = parseObjects.get(i).getInt("likesCount");
                                    hottestCommentIndex = i;
                                }
                            }
                        } catch (Exception ex) {
                            // report parseObjects and index
                            Crashlytics.setInt("totalLength", parseObjects.size());
                            // Any exception while inserting records the batch size, the failing
                            // index, and the ids and texts of the post, the failing comment and
                            // the next one, then closes the screen.
                            Crashlytics.setInt("indexWhenCrash", i);
                            Crashlytics.setString("mParseObject.objectId", post.getObjectId());
                            Crashlytics.setString("mParseObject.text", post.getString("text"));
                            Crashlytics.setString("parseObject(i).objectId", parseObjects.get(i).getObjectId());
                            Crashlytics.setString("parseObject(i).text", parseObjects.get(i).getString("text"));

                            // The next item exists only when i + 1 < size; a missing user on it is
                            // reported as Nothing.
                            if ((i + 1) < parseObjects.size()) {
                                Crashlytics.setString("parseObject(i+1).objectId", parseObjects.get(i + 1).getObjectId());
                                Crashlytics.setString("parseObject(i+1).text", parseObjects.get(i + 1).getString("text"));
                                if (parseObjects.get(i + 1).getParseUser("user") != null) {
                                    Crashlytics.setString("parseObject(i+1).user", parseObjects.get(i + 1).getParseUser("user").getObjectId());
                                } else {
                                    Crashlytics.setString("parseObject(i+1).user", "Nothing");
                                }
                            } else {
                                Crashlytics.setString("parseObject(i+1)", "Nothing");
                            }
                            Crashlytics.logException(ex);
                            finish();
                            return;
                        }

                        // One full refresh after the whole batch, since insertComment only appends
                        // to the adapter's lists.
                        commentAdapter.notifyDataSetChanged();
                        // go to bottom if needed
                        if (isNearBottom || goToBottomOnce || goToBottom) {
                            // Scrolls when the user was already at the end before the batch, when
                            // asked once by the caller, or on the first batch with goToBottom;
                            // clearing the field leaves later polls to the first two reasons only.
                            commentsRecyclerView.scrollToPosition(commentAdapter.getItemCount() - 1);
                            goToBottom = false;
                        }

                        // record last comment object id
                        if (parseObjects.size() > 0) {
                            // Stores this batch's newest id as the last-read marker for the next
                            // visit.
                            preferences.edit().putString("LAST_READ_COMMENT_" + post.getObjectId(), parseObjects.get(parseObjects.size() - 1).getObjectId()).apply();
                        }

                        // show latest comments loaded
                        if (goToBottomOnce) {
                            // Confirms a forced reload with a short snackbar.
                            Snackbar
                                    .make(findViewById(android.R.id.content), getString(R.string.latest_comments_loaded), Snackbar.LENGTH_SHORT)
                                    .setAction(getString(R.string.OK), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    })
                                    .setActionTextColor(Color.GREEN)
                                    .show();
                        }

                        // Cleared before chaining so the follow-up loadComments call passes the
                        // guard.
                        loadingComments = false;
                        // A full page means more may remain: 1000 items calls loadComments again
                        // with the new cursor, while 999 ends the chain.
                        if (parseObjects.size() == commentsLimit) {
                            loadComments();
                        } else {
                            // Only after the last page: stores the total, redraws adapter position
                            // 0 so the header shows it, and returns commentsCount through
                            // setResult.
                            localCommentsCount = comments.size();
                            commentAdapter.notifyItemChanged(0);
                            resultBundle.putInt("commentsCount", localCommentsCount);
                            Intent returnIntent = new Intent();
                            returnIntent.putExtras(resultBundle);
                            setResult(Activity.RESULT_OK, returnIntent);
                        }

                    } else {
                        loadingComments = false;
                    }
                } else {
                    SessionErrorHandler.handleParseError(DetailActivity.this, e);
                    // CACHE_MISS is ignored and CONNECTION_FAILED always shows the snackbar; any
                    // other code requeues the poll in 5 s when goToBottomAlways is set and shows
                    // the snackbar otherwise.
                    switch (e.getCode()) {
                        case ParseException.CACHE_MISS:
                            break;
                        case ParseException.CONNECTION_FAILED:
                            Snackbar
                                    .make(findViewById(android.R.id.content), getString(R.string.server_is_bad), Snackbar.LENGTH_LONG)
                                    .setAction(getString(R.string.OK),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                }
                                            })                                      // action text on click listener
                                    .setActionTextColor(Color.GREEN)                          // action text color
                                    .show();
                            break;
                        default:
                            if (goToBottomAlways) {
                                handler.removeCallbacks(refreshRunnable);
                                if (resumed) {
                                    handler.postDelayed(refreshRunnable, 5000);
                                }
                            } else {
                                Snackbar
                                        .make(findViewById(android.R.id.content), getString(R.string.server_is_bad), Snackbar.LENGTH_LONG)
                                        .setAction(getString(R.string.OK),
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                    }
                                                })                                      // action text on click listener
                                        .setActionTextColor(Color.GREEN)                          // action text color
                                        .show();
                            }
                            break;
                    }

                    // Cleared on every error path so the next tick can fetch again.
                    loadingComments = false;
                }
            }
        });
    }

    /**
     * Fills the header row from launchIntent extras and the post and wires its controls:
     * hot-comment jump, episode, age, nickname, hashtag, nearby badge, title, text, counts, image,
     * like, comment, share menu and link preview. Most views get their visibility set on both
     * branches, so a reused holder does not keep an earlier post's state.
     */
    public void bindHeader(final CommentAdapter.HeaderViewHolder item) {
        // Kept so the send and invite handlers can refresh this row's counters later.
        headerViewHolder = item;
        final Intent intent = launchIntent;

        // Only shown once the top comment has at least hotLikesThreshold likes.
        if (maxLikesCount >= hotLikesThreshold) {
            Analytics.logEvent(this, "show_scroll_to_popular_comment");
            item.mScrollToHotComment.setVisibility(View.VISIBLE);
            item.mScrollToHotComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent(context, "scroll_to_popular_comment");
                    // hottestCommentIndex + 1 because adapter position 0 holds the header.
                    layoutManager.smoothScrollToPosition(commentsRecyclerView, null, hottestCommentIndex + 1);
                    // Waits 1 s for the smooth scroll to settle; if the row is still not laid out,
                    // findViewHolderForAdapterPosition returns null and nothing animates.
                    commentsRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommentAdapter.ViewHolder foundViewHolder = (CommentAdapter.ViewHolder) commentsRecyclerView.findViewHolderForAdapterPosition(hottestCommentIndex + 1);
                            if (foundViewHolder != null) {
                                commentAdapter.animateView(foundViewHolder.ll);
                            }
                        }
                    }, 1000);

                }
            });
        }

        // post nickname
        final String nickname = intent.getStringExtra("nickname");

        // episode number
        final int episodeIndex = intent.getIntExtra("episodeIndex", 0);
        // The episode label appears only for posts that carry a serialId extra.
        final String serialIdExtra = intent.getStringExtra("serialId");
        if (serialIdExtra != null) {
            item.mEpisode.setVisibility(View.VISIBLE);
            // episodeIndex is zero-based, so index 2 is shown as episode 3.
            item.mEpisode.setText(context.getString(R.string.episode_text, episodeIndex + 1));
            // With fromSerial set the label is not a link.
            if (!intent.getBooleanExtra("fromSerial", false)) {
                item.mEpisode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("serialId", serialIdExtra);
                        intent.putExtras(bundle);
                        intent.setClass(context, SerialActivity.class);
                        context.startActivity(intent);
                    }
                });
            }
        }

        // user age
        item.mAge.setVisibility(View.GONE);
        // Age is shown only to users in group 1, only on someone else's post, and only when the
        // extra exists.
        String age = intent.getStringExtra("age");
        if (AppHelper.getUserGroup() == 1 && !ParseUser.getCurrentUser().getObjectId().equals(post.getParseUser("user").getObjectId()) && age != null) {
            item.mAge.setVisibility(View.VISIBLE);
            item.mAge.setText(age);
        }

        if (nickname != null && !nickname.isEmpty()) {
            item.mNickname.setVisibility(View.VISIBLE);
            // ORs the underline flag into the existing paint flags rather than replacing them.
            item.mNickname.setPaintFlags(item.mNickname.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            item.mNickname.setText(nickname + "  ");
            if (intent.getStringExtra("nicknameColor") != null) {
                // Color.parseColor throws on a string it cannot read, so nicknameColor must hold a
                // valid color.
                item.mNickname.setTextColor(Color.parseColor(intent.getStringExtra("nicknameColor")));
            } else {
                item.mNickname.setTextColor(Color.BLACK);
            }

            // With profileColor set the nickname is left without a click handler.
            if (null == profileColor) {
                item.mNickname.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        Bundle b = new Bundle();
                        b.putString("nickname", nickname);

                        // Falls back to black when the post has no nicknameColor.
                        if (post.getString("nicknameColor") != null) {
                            b.putString("nicknameColor", post.getString("nicknameColor"));
                        } else {
                            b.putString("nicknameColor", "#000000");
                        }

                        intent.putExtras(b);
                        // Started with request code 1823; onActivityResult acts only on 888, so
                        // this result is not handled.
                        intent.setClass(context, NicknameProfileActivity.class);

                        ((Activity) context).startActivityForResult(intent, 1823);
                    }
                });
            }
        } else {
            item.mNickname.setVisibility(View.GONE);
        }

        // post hashtag
        item.mHashtag.setText(intent.getStringExtra("hashtag"));
        // With fromSingleHashtag set the hashtag is not a link.
        if (!intent.getBooleanExtra("fromSingleHashtag", false)) {
            item.mHashtag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The hashtag id and title come from the activity's intent at click time.
                    bundle.putInt("mTypeOfList", 2);
                    bundle.putString("hashtagId", getIntent().getStringExtra("hashtagId"));
                    bundle.putString("title", getIntent().getStringExtra("hashtag"));
                    intent.putExtras(bundle);
                    intent.setClass(context, SingleHashtagActivity.class);
                    context.startActivity(intent);
                }
            });
        }

        // Nearby
        item.mNearby.setVisibility(View.GONE);
        // The badge needs the last known location and a post location; the distance is compared
        // with the nearbyRange config value, default 5 km, so 3.2 km with the default shows it and
        // exactly 5 km does not.
        if (MyApplication.lastLocation != null) {
            ParseGeoPoint myPoint = new ParseGeoPoint(MyApplication.lastLocation.getLatitude(), MyApplication.lastLocation.getLongitude());
            if (this.post.getParseGeoPoint("location") != null) {
                double distance = myPoint.distanceInKilometersTo(post.getParseGeoPoint("location"));
                double range = ParseConfig.getCurrentConfig().getDouble("nearbyRange", 5);
                if (distance < range) {
                    item.mNearby.setVisibility(View.VISIBLE);
                }
            }

        }

        // post title
        String title = intent.getStringExtra("title");
        // Empty and missing titles both hide the title view.
        if (title != null && !title.isEmpty()) {
            item.mTitle.setVisibility(View.VISIBLE);
            item.mTitle.setText(title);
        } else {
            item.mTitle.setVisibility(View.GONE);
        }

        // post time
        item.mTitleDateTime.setText(intent.getStringExtra("titleDateTime"));

        // post text
        item.mText.setText(intent.getStringExtra("text"));
        // Turns URLs in the text into links opened through LinkUtils.openLink; taps elsewhere do
        // nothing.
        LinkUtils.linkify(item.mText, new LinkUtils.LinkClickListener() {
            @Override
            public void onLinkClick(String url) {
                LinkUtils.openLink(context, url);

            }

            @Override
            public void onPlainClick() {
                // do nothing now
            }
        }, null);

        // Banned posts get grey text; others get black text and, when the holder is a
        // BorderViewHolder, the border chosen by borderIndex.
        if (intent.getBooleanExtra("isBanned", false)) {
            item.mText.setTextColor(ContextCompat.getColor(context, android.R.color.tertiary_text_light));
        } else {
            item.mText.setTextColor(ContextCompat.getColor(context, android.R.color.black));
            if (item instanceof CommentAdapter.BorderViewHolder) {
                CommentAdapter.BorderViewHolder borderHolder = (CommentAdapter.BorderViewHolder) item;
                int borderIndex = intent.getIntExtra("borderIndex", 0);
                // Only borderIndex 1 sets a background here; any other value keeps the layout's
                // own.
                if (borderIndex == 1) {
                    borderHolder.mBorder.setBackgroundResource(R.drawable.mothers_day_border);
                }
            }
        }

        // like and comment counts
        item.mActionLikeText.setText(String.valueOf(post.getInt("likesCount")));
        // Until a full load has produced localCommentsCount, the post's stored commentsCount is
        // shown.
        if (localCommentsCount == 0) {
            item.mActionCommentText.setText(String.valueOf(post.getInt("commentsCount")));
        } else {
            item.mActionCommentText.setText(String.valueOf(localCommentsCount));
        }


        // The like button's on and off text is replaced only when the app-wide flag is on and the
        // extra exists.
        if (MyApplication.customizedButtonTextEnabled && intent.getStringExtra("customizedButtonText") != null) {
            item.mActionLike.setTextOff(intent.getStringExtra("customizedButtonText"));
            item.mActionLike.setTextOn(intent.getStringExtra("customizedButtonText"));
        }

        // post image
        if (!intent.getBooleanExtra("isBanned", false) && intent.getStringExtra("imageUrl") != null) {
            // The image is shown only for a post that is not banned and has an imageUrl; a tap
            // opens FullscreenImageActivity with the same URL read from the intent.
            item.mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    b.putString("imageUrl", getIntent().getStringExtra("imageUrl"));
                    intent.putExtras(b);
                    intent.setClass(context, FullscreenImageActivity.class);
                    startActivity(intent);
                }
            });
            item.mImage.setVisibility(View.VISIBLE);
            // Picasso loads in the background with the loading drawable as placeholder, scaling
            // and center-cropping to the view's size.
            Picasso.with(context)
                    .load(intent.getStringExtra("imageUrl"))
                    .placeholder(R.drawable.loading)
                    .fit()
                    .centerCrop()
                    .into(item.mImage);
            item.mImage.setScaleType(ImageView.ScaleType.CENTER);
            // The camera icon explains itself with a snackbar that stays until dismissed.
            if (intent.getBooleanExtra("isCamera", false)) {
                item.mIsCameraIcon.setVisibility(View.VISIBLE);
                item.mIsCameraIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Snackbar
                                .make(((Activity) context).findViewById(android.R.id.content), context.getString(R.string.photo_is_taken_by_camera), Snackbar.LENGTH_INDEFINITE)
                                .setAction(context.getString(R.string.OK),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                            }
                                        })                                      // action text on click listener
                                .setActionTextColor(Color.GREEN)                          // action text color
                                .show();                                   // show snack bar
                    }
                });
            } else {
                item.mIsCameraIcon.setVisibility(View.GONE);
            }
        } else {
            // Clears the drawable as well as hiding the view, so no earlier image lingers in the
            // holder.
            item.mImage.setVisibility(View.GONE);
            item.mImage.setImageDrawable(null);
            item.mIsCameraIcon.setVisibility(View.GONE);
        }

        // post like checkbox
        item.mActionLike.setOnCheckedChangeListener(null);
        // The listener was removed just before, so setting the stored state here is not counted as
        // a tap; a missing entry means not liked.
        String liked = LikeStore.getInstance(context).get(post.getObjectId());
        if (liked == null) {
            item.mActionLike.setChecked(false);
        } else {
            item.mActionLike.setChecked(Boolean.valueOf(liked));
        }
        // Acts only on a real change against LikeStore. Checking when not liked adds the user to
        // likedUsers and adds one to likesCount; unchecking when liked removes the user and
        // subtracts one. Either change saves in the background, stores the new state, and returns
        // isLiked, so 12 likes becomes 13. The counters are redrawn in every case.
        item.mActionLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String liked = LikeStore.getInstance(context).get(post.getObjectId());
                boolean wasLiked = liked == null ? false : (Boolean.valueOf(liked));
                if (isChecked && !wasLiked) {
                    Analytics.logEvent(context, "like");
                    post.getRelation("likedUsers").add(ParseUser.getCurrentUser());
                    post.increment("likesCount");
                    post.saveInBackground();
                    resultBundle.putBoolean("isLiked", true);
                    LikeStore.getInstance(context).put(post.getObjectId(), String.valueOf(true));
                    Intent returnIntent = new Intent();
                    returnIntent.putExtras(resultBundle);
                    setResult(Activity.RESULT_OK, returnIntent);
                } else if (!isChecked && wasLiked) {
                    Analytics.logEvent(context, "unlike");
                    post.getRelation("likedUsers").remove(ParseUser.getCurrentUser());
                    post.increment("likesCount", -1);
                    post.saveInBackground();
                    resultBundle.putBoolean("isLiked", false);
                    LikeStore.getInstance(context).put(post.getObjectId(), String.valueOf(false));
                    Intent returnIntent = new Intent();
                    returnIntent.putExtras(resultBundle);
                    setResult(Activity.RESULT_OK, returnIntent);
                }
                item.mActionLikeText.setText(String.valueOf(post.getInt("likesCount")));
                if (localCommentsCount == 0) {
                    item.mActionCommentText.setText(String.valueOf(post.getInt("commentsCount")));
                } else {
                    item.mActionCommentText.setText(String.valueOf(localCommentsCount));
                }
            }
        });

        // post comment button
        item.mActionComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comment button just focuses the box and raises the keyboard.
                focusCommentBox(true);
            }
        });

        // post share/block
        item.mActionShare.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                // Authors get three entries and everyone else a fourth, block, so positions 0 to 2
                // mean the same in both lists.
                final String items[] = ParseUser.getCurrentUser().getObjectId().equals(post.getParseUser("user").getObjectId()) ?
                        new String[]{context.getString(R.string.share_to), context.getString(R.string.copy_to_clipboard), context.getString(R.string.i_dont_want_to_see_this)}
                        : new String[]{context.getString(R.string.share_to), context.getString(R.string.copy_to_clipboard), context.getString(R.string.i_dont_want_to_see_this), context.getString(R.string.block_this_post)};


                if (!((Activity) context).isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int position) {
                                    // Shares a plain-text link built from the post id through the
                                    // system chooser.
                                    if (position == 0) { // share
                                        String shareText = "http://www.posts-share.example/posts/" + post.getObjectId() + "/";
                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.setType("text/plain");
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_to)));
                                    } else if (position == 1) {
                                        try {
                                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                            // Copies the post text under the app's name; clipboard
                                            // errors are swallowed.
                                            ClipData clip = ClipData.newPlainText(context.getString(R.string.app_name), post
                                                    .getString("text"));
                                            clipboard.setPrimaryClip(clip);
                                        } catch (Exception ex) {

                                        }
                                    } else if (position == 2) {

                                        // Hiding applies only to a post not already banned: it
                                        // adds one to flagsCount, adds the user once to
                                        // flaggedUsers, saves when the network allows, greys the
                                        // text, returns isBanned and closes the screen.
                                        if (!getIntent().getBooleanExtra("isBanned", false)) {
                                            post.increment("flagsCount");
                                            post.addUnique("flaggedUsers", ParseUser.getCurrentUser().getObjectId());
                                            post.saveEventually();
                                            item.mText.setText(getString(R.string.this_post_is_hidden));
                                            item.mText.setTextColor(ContextCompat.getColor(context, android.R.color.tertiary_text_light));

                                            resultBundle.putBoolean("isBanned", true);
                                            Intent returnIntent = new Intent();
                                            returnIntent.putExtras(resultBundle);
                                            setResult(Activity.RESULT_OK, returnIntent);

                                            finish();
                                        }
                                    } else if (position == 3) {
                                        if (!((Activity) context).isFinishing()) {
                                            // Blocking the poster asks for confirmation first;
                                            // Cancel does nothing.
                                            AlertDialog dialog = new AlertDialog.Builder(context)
                                                    .setMessage(context.getString(R.string.block_this_post_dialog_text))
                                                    .setTitle(context.getString(R.string.block_this_post))
                                                    .setPositiveButton(context.getString(R.string.OK),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    HashMap<String, Object> params = new HashMap<String, Object>();
                                                                    // Sends the poster's id, the post id and block true
                                                                    // to the blockPoster cloud function.
                                                                    params.put("userId", post.getParseObject("user").getObjectId());
                                                                    params.put("postId", post.getObjectId());
                                                                    params.put("block", true);
                                                                    Crashlytics.log("blockPoster@DetailActivity");
                                                                    ParseCloud.callFunctionInBackground("blockPoster", params, new FunctionCallback<Boolean>() {
                                                                        public void done(Boolean saved, ParseException e) {
                                                                            handleBlocked(saved, e);
                                                                        }

                                                                        public void handleBlocked(Boolean saved, ParseException e) {
                                                                            // Reports done when there is no error and the
                                                                            // server-error text otherwise.
                                                                            SessionErrorHandler.handleParseError(DetailActivity.this, e);
                                                                            if (!((Activity) context).isFinishing()) {
                                                                                AlertDialog dialog = new AlertDialog.Builder(context)
                                                                                        .setMessage(context.getString(e == null ? R.string.done : R.string.server_is_bad))
                                                                                        .setPositiveButton(context.getString(R.string.OK),
                                                                                                new DialogInterface.OnClickListener() {
                                                                                                    @Override
                                                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                                                        dialogInterface.dismiss();
                                                                                                    }
                                                                                                }).show();
                                                                            }

                                                                        }
                                                                    });

                                                                }
                                                            })
                                                    .setNegativeButton(context.getString(R.string.cancel),
                                                            null).show();

                                            // The dialog's message view exists only after show(),
                                            // so the line spacing is set afterwards.
                                            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                                            textView.setLineSpacing(0, 1.4f);
                                        }
                                    }
                                }
                            });
                    builder.show();
                }
            }
        });

        // post link
        if (!intent.getBooleanExtra("isBanned", false) && intent.getStringExtra("linkTitle") != null) {
            // The link preview needs a post that is not banned and a linkTitle, which is parsed as
            // HTML; the preview image loads only when linkImage is not blank and is cleared
            // otherwise.
            item.mLinkTitle.setText(Html.fromHtml(intent.getStringExtra("linkTitle")));
            if (intent.getStringExtra("linkImage") != null && intent.getStringExtra("linkImage").trim().length() > 0) {
                Picasso.with(context)
                        .load(intent.getStringExtra("linkImage"))
                        .placeholder(R.drawable.loading)
                        .fit()
                        .centerCrop()
                        .into(item.mLinkImage);
                item.mLinkImage.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                item.mLinkImage.setImageDrawable(null);
            }
            item.mLinkContent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Reads linkUrl from the intent at click time and does nothing without one.
                    if (getIntent().getStringExtra("linkUrl") != null) {
                        HashMap<String, String> evt = new HashMap<>();
                        evt.put("link", getIntent().getStringExtra("linkUrl"));
                        Analytics.logEvent(context, "go_to_link", evt);
                        LinkUtils.openLink(context, Uri.parse(getIntent().getStringExtra("linkUrl")).toString());
                    }
                }
            });
            item.mLinkContent.setVisibility(View.VISIBLE);
        } else {
            item.mLinkContent.setVisibility(View.GONE);
        }
    }

    /**
     * With the noComment extra the input is replaced by a hint and commentEditText stays null.
     * Otherwise it loads the invite reward, keeps the send button disabled and grey while the
     * trimmed text is empty, and wires sending.
     */
    private void setupToolbarComment() {
        if (getIntent().getBooleanExtra("noComment", false)) {
            findViewById(R.id.sendComment).setVisibility(View.GONE);
            findViewById(R.id.writeComment).setVisibility(View.GONE);
            findViewById(R.id.no_comment_hint).setVisibility(View.VISIBLE);
        } else {
            final ImageView sendButton = (ImageView) findViewById(R.id.sendComment);
            commentEditText = (EditText) findViewById(R.id.writeComment);

            // Asynchronous; inviteReward stays 0 until the callback runs, which the invite dialog
            // treats as the default message.
            MyApplication.loadInviteReward(new MyApplication.IntCallback() {
                @Override
                public void onRewardLoaded(int reward) {
                    inviteReward = reward;
                }
            });

            sendButton.setEnabled(false);
            commentEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    focusCommentBox(true);
                }
            });

            commentEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Whitespace-only text counts as empty, so three spaces keep the button off.
                    if (editable.toString().trim().length() == 0) {
                        sendButton.setEnabled(false);
                        sendButton.setColorFilter(ContextCompat.getColor(DetailActivity.this, R.color.un_send_button_color));
                    } else {
                        sendButton.setEnabled(true);
                        sendButton.setColorFilter(ContextCompat.getColor(DetailActivity.this, R.color.color_primary));
                    }
                }
            });

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent(context, "write_comment");
                    // Captures the text before the box is cleared; the button is disabled at once,
                    // as the cleared box is empty.
                    String commentText = commentEditText.getText().toString();
                    sendButton.setEnabled(false);
                    sendButton.setColorFilter(ContextCompat.getColor(DetailActivity.this, R.color.un_send_button_color));
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
                    commentEditText.setText("");

                    // Sends the text as typed, untrimmed.
                    postComment(commentText);

                    // Marks the user as a commenter, which stops the first-time highlight in
                    // setupPost.
                    preferences.edit().putBoolean("alreadyCommented", true).apply();

                    String country = ParseUser.getCurrentUser().getString("decidedCountry");

                    AppHelper.visitBitlyLink("new-honestly-write-comment");
                    AppHelper.visitSnipLiLink("honestly-android-comment");
                    Answers.getInstance().logCustom(new CustomEvent("Write Comment").putCustomAttribute("country", country));
                    // Country-specific tracking runs only for tw, jp and us.
                    if (country != null && (country.equals("tw") || country.equals("jp") || country.equals("us"))) {
                        AppHelper.visitBitlyLink("new-honestly-write-comment-" + country);
                        AppHelper.visitSnipLiLink("honestly-android-comment-" + country);
                    }

                    // Shows the post's stored counts; the new comment is counted only after a full
                    // load updates localCommentsCount.
                    if (headerViewHolder != null) {
                        headerViewHolder.mActionLikeText.setText(String.valueOf(post.getInt("likesCount")));
                        headerViewHolder.mActionCommentText.setText(String.valueOf(post.getInt("commentsCount")));
                    }
                }
            });
        }
    }


    /**
     * Saves a new PendingComment in the background and shows it at once as a pending row. On
     * failure the row is marked failed and an error dialog chosen from the JSON code in the
     * message is shown; on success comments are reloaded and the pending row is removed, while
     * insertComment also removes it by id when the saved copy arrives.
     */
    public void postComment(String commentText) {
        final PendingComment object = new PendingComment("Comment");
        // then bind data
        object.put("user", ParseUser.getCurrentUser());
        object.put("post", post);
        object.put("text", commentText);
        object.put("likesCount", 0);
        // set location
        object.put("location", LocationHelper.getInstance().getLocation());

        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                handleSaved(e);
            }

            public void handleSaved(ParseException e) {
                if (e != null) {
                    SessionErrorHandler.handleParseError(DetailActivity.this, e);
                    AppHelper.logError(e);
                    HashMap<String, String> evt = new HashMap<>();
                    evt.put("error", e.toString());
                    Analytics.logEvent(context, "error_write_comment", evt);
                    try {
                        JSONObject object = new JSONObject(e.getMessage());
                        int code = object.getInt("code");
                        if (!((Activity) context).isFinishing()) {
                            // Code 401 shows the no-comment hint, 400 the banned message, 405 the
                            // blocked message, and any other code the server error; no dialog
                            // appears while the activity is finishing.
                            if (code == 401) {
                                new AlertDialog.Builder(context)
                                        .setMessage(context.getString(R.string.no_comment_hint_text))
                                        .setPositiveButton(context.getString(R.string.OK),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                }).show();
                            } else if (code == 400) {
                                new AlertDialog.Builder(context)
                                        .setMessage(context.getString(R.string.banned_error_message))
                                        .setPositiveButton(context.getString(R.string.OK),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                }).show();
                            } else if (code == 405) {
                                new AlertDialog.Builder(context)
                                        .setMessage(context.getString(R.string.blocked_dialog_text))
                                        .setPositiveButton(context.getString(R.string.OK),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                }).show();
                            } else {
                                new AlertDialog.Builder(context)
                                        .setMessage(context.getString(R.string.server_is_bad))
                                        .setPositiveButton(context.getString(R.string.OK),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                })
                                        .show();
                            }
                        }
                    } catch (JSONException e1) {
                        // A message that is not JSON gets the general server-error dialog.
                        if (!((Activity) context).isFinishing()) {
                            new AlertDialog.Builder(context)

                                    .setMessage(context.getString(R.string.server_is_bad))
                                    .setPositiveButton(context.getString(R.string.OK),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                }
                                            })
                                    .show();
                        }
                    }
                    // Marks the pending row as failed and redraws the list.
                    object.markFailed();
                    commentAdapter.notifyDataSetChanged();
                } else {
                    // loadComments returns early if a fetch is already in flight; the next poll
                    // tick then brings the comment in.
                    loadComments();
                    commentAdapter.removeSentComment(object);
                }
            }
        });


        // add to pending
        boolean isNearBottom = (
                layoutManager.findLastCompletelyVisibleItemPosition() ==
                        commentAdapter.getItemCount() - 1);
        // isNearBottom was read before this add, so it compares with what was on screen: 10 items
        // with position 9 fully visible means the list follows to the new eleventh row.
        commentAdapter.addPendingComment(object);
        commentAdapter.notifyDataSetChanged();
        // go to bottom if needed
        if (isNearBottom) {
            layoutManager.scrollToPosition(commentAdapter.getItemCount() - 1);
        }
    }

    /**
     * Appends one comment's row data to the adapter's parallel lists: reply floor, author flag,
     * color slot, text, likes, chat state, id, vote, mine flag and hidden flag, in that order for
     * every comment. The comment must already be in comments; the scan stops at its own index or
     * at an earlier comment by the same user.
     */
    private void insertComment(ParseObject object) {
        int customReplyFloor = -1;
        int size = comments.size();
        int i;
        // stop at the comment itself or at the first earlier comment by the same user
        for (i = 0; i < size; i++) {

            try {
                // A null id throws NullPointerException here; the count is logged and raised, and
                // the same-user check below still runs for this index.
                if (comments.get(i).getObjectId().equals(object.getObjectId())) {
                    break;
                }
            } catch (NullPointerException e) {
                Crashlytics.log("comment.user null times : " + nullUserCount);
                nullUserCount++;
            }

            try {
                // customReplyFloor is the 1-based position of the earliest comment by the same
                // user, so a match at index 0 gives 1.
                if (comments.get(i).getParseUser("user").getObjectId().equals(
                        object.getParseUser("user").getObjectId())) {
                    customReplyFloor = i + 1;
                    break;
                }
            } catch (NullPointerException e) {
                Crashlytics.log("comment.user null times : " + nullUserCount);
                nullUserCount++;
            }
        }

        // -1 when the comment is the first by its user up to its own index.
        commentAdapter.addReplyFloor(customReplyFloor);

        try {
            // Flags comments written by the post's author; a missing user counts as false.
            if (post.getParseUser("user").getObjectId().equals(
                    object.getParseUser("user").getObjectId())) {
                commentAdapter.addOriginal((Boolean.valueOf(true)));
            } else {
                commentAdapter.addOriginal((Boolean.valueOf(false)));
            }
        } catch (NullPointerException e) {
            commentAdapter.addOriginal((Boolean.valueOf(false)));
            Crashlytics.log("comment.user null times : " + nullUserCount);
            nullUserCount++;
        }

        // Comments by the same user share the slot of that user's first comment, others use their
        // own position plus one. For A(u1), B(u2), C(u1): A gets offset 1, B offset 2, and C finds
        // A and gets offset 1 like A.
        if (customReplyFloor == -1) {
            commentAdapter.addColorIndex(computeSlot(post.getObjectId(), i + 1));
        } else {
            commentAdapter.addColorIndex(computeSlot(post.getObjectId(), customReplyFloor));
        }

        try {
            // The comment's own author sees originalText when it exists; everyone else sees text,
            // as does the author when originalText is absent.
            if (object.getString("originalText") != null && object.getParseUser("user").getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                commentAdapter.addText(object.getString("originalText"));
            } else {
                commentAdapter.addText(object.getString("text"));
            }
        } catch (NullPointerException e) {
            commentAdapter.addText(object.getString("text"));
            Crashlytics.log("comment.user null times : " + nullUserCount);
            nullUserCount++;
        }

        // like
        commentAdapter.addLikeCount(object.getInt("likesCount"));
        commentAdapter.addChatState(object.getInt("isInvited"));
        commentAdapter.addObjectId(object.getObjectId());

        // CommentLikeCache holds the vote likeComment stored as a string; no entry means 0.
        String voted = CommentLikeCache.getInstance(context).get(object.getObjectId());
        if (voted == null) {
            commentAdapter.addVote(0);
        } else {
            commentAdapter.addVote(Integer.valueOf(voted));
        }

        try {
            if (ParseUser.getCurrentUser().getObjectId().equals(
                    object.getParseUser("user").getObjectId())) {
                commentAdapter.addMine(true);
            } else {
                commentAdapter.addMine(false);
            }
        } catch (NullPointerException e) {
            commentAdapter.addMine(false);
            Crashlytics.log("comment.user null times : " + nullUserCount);
            nullUserCount++;
        }

        // hide comment
        if (object.getInt("isBanned") == 1 || (FlagCommentCache.getInstance(context).get(object.getObjectId()) != null && Boolean.valueOf(FlagCommentCache.getInstance(context).get(object.getObjectId())))) {
            // Hidden when the server marked it banned (isBanned 1) or the user flagged it earlier,
            // as recorded in FlagCommentCache.
            commentAdapter.addHidden(true);
        } else {
            commentAdapter.addHidden(false);
        }

        // from pending
        commentAdapter.removePendingById(object);
    }

    /**
     * Returned false through the touch listener, so the RecyclerView still handles the touch; only
     * onFling does anything.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Both events must be present. A fling with velocityY above 3000 px/s, finger moving down,
     * shows the arrow when the first visible position is 2 or later; any other fling hides it. So
     * 4500 at position 10 shows it, 2000 hides it.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 != null && e2 != null) {
            if (velocityY > flingVelocityThreshold) {
                int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
                if (firstVisiblePos > scrollTopThreshold) {
                    goToTopView.setVisibility(View.VISIBLE);
                }
            } else {
                goToTopView.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Starts polling at once with handler.post, stamps resumeDate for the new-comment sound, and
     * creates a fresh pop player, which onPause releases; a failure to create it is swallowed.
     */
    @Override
    public void onResume() {
        super.onResume();
        handler.post(refreshRunnable);
        resumeDate = new Date(System.currentTimeMillis());

        try {
            popSoundPlayer = MediaPlayer
                    .create(context, R.raw.pop_up_comment);
        } catch (Exception ex) {

        }
    }



    /**
     * Inflates the menu with delete, invite and heart hidden, then lets each update method reveal
     * its item if the post is already known; for a post loaded by id the getAPostById callback
     * calls them again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        deleteItem = menu.findItem(R.id.action_delete);
        deleteItem.setVisible(false);
        updateDeleteVisibility();

        inviteItem = menu.findItem(R.id.action_invite);
        inviteItem.setVisible(false);
        updateInviteIcon();

        heartItem = menu.findItem(R.id.action_heart);
        heartItem.setVisible(false);
        updateHeartIcon();
        // Return true to display menu
        return true;
    }

    /**
     * Handles home, delete, invite and heart; delete and invite then return super's result, while
     * home and heart return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_delete) {
            // No dialog while the activity is finishing.
            if (!((Activity) context).isFinishing()) {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(null)
                        .setMessage(getString(R.string.delete_confirmation))
                        .setPositiveButton(getString(R.string.detail_menu_delete),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        // Deleting sets isDeleted and saves with saveEventually.
                                        // The screen returns isDeleted to the caller and closes
                                        // once the save callback reports success.
                                        post.put("isDeleted", true);
                                        post.saveEventually(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                handleDeleted(e);
                                            }

                                            public void handleDeleted(ParseException e) {
                                                // A refused save keeps the screen open and says so.
                                                if (e != null) {
                                                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.server_is_bad), Snackbar.LENGTH_LONG).show();
                                                    return;
                                                }
                                                resultBundle.putBoolean("isDeleted", true);
                                                Intent returnIntent = new Intent();
                                                returnIntent.putExtras(resultBundle);
                                                setResult(RESULT_OK, returnIntent);
                                                finish();
                                            }
                                        });

                                    }
                                }).setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .create();

                dialog.show();
                // getButton returns the button only after show(), so the red text is set
                // afterwards.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
            }
            return super.onOptionsItemSelected(menuItem);
        } else if (id == R.id.action_invite) {
            // Three outcomes: a post whose chat room is not ready gets the unsupported note, too
            // little reward balance gets the reward note, otherwise an input dialog sends
            // createInviteComment.
            if (!post.getBoolean("isChatRoomReady")) {
                if (!((Activity) context).isFinishing()) {
                    new AlertDialog.Builder(context)
                            .setTitle(null)
                            .setMessage(context.getString(R.string.invite_originator_app_version_not_support))
                            .setPositiveButton(getString(R.string.OK),
                                    null)
                            .show();
                }
            } else if (inviteReward >= 0 && MyApplication.rewardBalance != -1 && inviteReward > MyApplication.rewardBalance) {
                // Blocks the invite when inviteReward exceeds MyApplication.rewardBalance. The
                // check is skipped when rewardBalance is -1 or inviteReward is negative.
                if (!((Activity) context).isFinishing()) {
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.invite_not_enough_reward_title))
                            .setMessage(context.getString(R.string.invite_not_enough_reward_message))
                            .setPositiveButton(getString(R.string.OK),
                                    null)
                            .show();
                }
            } else {
                Analytics.logEvent(this, "action_invite");
                final EditText inviteInput = new EditText(context);
                // A reward of 0 or less, including before it has loaded, uses the default message;
                // a reward of 3 fills the template with 3.
                String message = inviteReward <= 0 ? getString(R.string.invite_chat_room_message_default) :
                        String.format(getString(R.string.invite_chat_room_message), inviteReward);
                inviteInput.setTextColor(ContextCompat.getColor(context, R.color.color_text));
                inviteInput.setHint(R.string.invite_chat_room_hint);
                if (!((Activity) context).isFinishing()) {
                    final AlertDialog dialog = new AlertDialog.Builder(context)

                            .setMessage(message)
                            .setPositiveButton(getString(R.string.OK),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Empty text does nothing, though the watcher below
                                            // already keeps OK disabled for blank input.
                                            if (inviteInput.getText().toString().length() != 0) {
                                                Analytics.logEvent(context, "action_invite_done");
                                                HashMap<String, Object> params = new HashMap<String, Object>();
                                                params.put("post", post.getObjectId());
                                                params.put("post_user", post.getParseUser("user").getObjectId());
                                                params.put("text", inviteInput.getText().toString());
                                                params.put("likesCount", 0);
                                                params.put("location", LocationHelper.getInstance().getLocation());
                                                Crashlytics.log("createInviteComment@DetailActivity");
                                                ParseCloud.callFunctionInBackground("createInviteComment", params, new FunctionCallback<ParseObject>() {
                                                    public void done(ParseObject comment, ParseException e) {
                                                        handleInvite(comment, e);
                                                    }

                                                    public void handleInvite(ParseObject comment, ParseException e) {
                                                        if (e == null) {
                                                            // Deducts the spent reward from the shared balance,
                                                            // sets alreadyInvited to 5, reloads comments, and
                                                            // takes nextInviteReward from the returned comment
                                                            // for both MyApplication and this screen.
                                                            MyApplication.rewardBalance -= inviteReward;
                                                            preferences.edit().putInt("alreadyInvited", 5).apply();
                                                            loadComments();
                                                            if (headerViewHolder != null) {
                                                                headerViewHolder.mActionLikeText.setText(String.valueOf(post.getInt("likesCount")));
                                                                headerViewHolder.mActionCommentText.setText(String.valueOf(post.getInt("commentsCount")));
                                                            }

                                                            MyApplication.setInviteReward(comment.getInt("nextInviteReward"));
                                                            inviteReward = comment.getInt("nextInviteReward");

                                                            if (!((Activity) context).isFinishing()) {
                                                                AlertDialog dialog = new AlertDialog.Builder(DetailActivity.this)

                                                                        .setMessage(context.getString(R.string.invite_chat_room_done_message))
                                                                        .setPositiveButton(getString(R.string.OK),
                                                                                null)
                                                                        .show();
                                                            }


                                                        } else {
                                                            SessionErrorHandler.handleParseError(DetailActivity.this, e);
                                                            if (!((Activity) context).isFinishing()) {
                                                                try {
                                                                    JSONObject object = new JSONObject(e.getMessage());
                                                                    // Code 401 shows the not-enough-reward note and 402
                                                                    // the unsupported-version note; any other code, or a
                                                                    // message that is not JSON, shows the raw error
                                                                    // message.
                                                                    if (object.getInt("code") == 401) {
                                                                        if (!((Activity) context).isFinishing()) {
                                                                            new AlertDialog.Builder(context)
                                                                                    .setTitle(context.getString(R.string.invite_not_enough_reward_title))
                                                                                    .setMessage(context.getString(R.string.invite_not_enough_reward_message))
                                                                                    .setPositiveButton(getString(R.string.OK),
                                                                                            null)
                                                                                    .show();
                                                                        }
                                                                        return;
                                                                    } else if (object.getInt("code") == 402) {
                                                                        if (!((Activity) context).isFinishing()) {
                                                                            new AlertDialog.Builder(context)
                                                                                    .setTitle(null)
                                                                                    .setMessage(context.getString(R.string.invite_originator_app_version_not_support))
                                                                                    .setPositiveButton(getString(R.string.OK),
                                                                                            null)
                                                                                    .show();
                                                                        }
                                                                        return;
                                                                    }
                                                                } catch (JSONException e1) {
                                                                    e1.printStackTrace();
                                                                }

                                                                if (!((Activity) context).isFinishing()) {
                                                                    new AlertDialog.Builder(context)
                                                                            .setTitle(null)
                                                                            .setMessage(e.getMessage())
                                                                            .setPositiveButton(getString(R.string.OK),
                                                                                    null)
                                                                            .show();
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                                // Closes the input dialog as soon as the request is
                                                // started.
                                                dialogInterface.dismiss();
                                            }
                                        }
                                    })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Analytics.logEvent(context, "action_invite_cancel");
                                    dialog.dismiss();
                                }
                            })
                            .create();

                    // The input is placed with 30 px side spacing, the keyboard is forced open,
                    // and OK starts disabled until the watcher sees non-blank text.
                    dialog.setView(inviteInput, 30, 0, 30, 0);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    dialog.show();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                    inviteInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            if (editable.toString().trim().length() == 0) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            } else {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            }
                        }
                    });
                }
            }
            return super.onOptionsItemSelected(menuItem);
        } else if (id == R.id.action_heart) {
            // A missing or "false" cache entry means this tap hearts the post.
            // FAVORITE_POSTS_COUNT moves by one each way, the heartUsers relation is changed and
            // saved eventually, and the cache stores the new state, so no entry becomes "true".
            String hearted = HeartPostCache.getInstance(context).get(post.getObjectId());

            boolean isHeart = (hearted != null && !Boolean.valueOf(hearted)) || hearted == null;
            ParseRelation relation = post.getRelation("heartUsers");
            if (isHeart) {
                preferences.edit().putInt("FAVORITE_POSTS_COUNT", preferences.getInt("FAVORITE_POSTS_COUNT", 0) + 1).apply();
                heartItem.setIcon(new IconicsDrawable(context).icon(Entypo.Icon.ent_star).sizeDp(22).color(Color.WHITE));
                relation.add(ParseUser.getCurrentUser());
                AppHelper.showToast(context, getString(R.string.add_to_heart), Toast.LENGTH_SHORT);
            } else {
                preferences.edit().putInt("FAVORITE_POSTS_COUNT", preferences.getInt("FAVORITE_POSTS_COUNT", 0) - 1).apply();
                heartItem.setIcon(new IconicsDrawable(context).icon(Entypo.Icon.ent_star_outlined).sizeDp(22).color(Color.WHITE));
                relation.remove(ParseUser.getCurrentUser());
                AppHelper.showToast(context, getString(R.string.remove_from_heart), Toast.LENGTH_SHORT);
            }

            post.saveEventually();
            HeartPostCache.getInstance(context).put(post.getObjectId(), String.valueOf(isHeart));

        } else {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Hashes the input from index 4 on, starting at 7 with hash = hash * 11 + char, adds offset,
     * multiplies by 47 and takes the remainder by iconList.size() * 20 * alphaList.size(). For
     * "abcdef" only e and f count: 7 * 11 + 101 = 178, 178 * 11 + 102 = 2060; offset 1 gives 2061
     * * 47 = 96867, and 96867 % 120 = 27. Inputs of four characters or fewer keep hash 7. The int
     * arithmetic wraps on overflow for long inputs.
     */
    public int computeSlot(String uniqueInput, int offset) {
        int hash = 7;
        for (int i = 4; i < uniqueInput.length(); i++) {
            hash = hash * 11 + uniqueInput.charAt(i);
        }

        return (hash + offset) * 47 % (iconList.size() * 20 * alphaList.size());
    }

    /**
     * Type 1 and 0 add one to likesCount, -1 subtracts two, and any other value returns with no
     * change, so 4 likes with type -1 becomes 2. The comment is saved, a UserCommentLike row
     * recording the type is saved eventually, the type is cached as the user's vote, and the
     * adapter gets the new count.
     */
    public void likeComment(int position, int type) {
        ParseObject currentObject = comments.get(position);
        if (type == 1) {
            currentObject.increment("likesCount");
        } else if (type == -1) {
            currentObject.increment("likesCount", -2);
        } else if (type == 0) {
            currentObject.increment("likesCount");
        } else {
            return;
        }

        currentObject.saveInBackground();

        ParseObject object = new ParseObject("UserCommentLike");
        object.put("user", ParseUser.getCurrentUser());
        object.put("comment", currentObject);
        object.put("post", post);
        object.put("liked", type);
        object.saveEventually();

        CommentLikeCache.getInstance(context).put(currentObject.getObjectId(), String.valueOf(type));
        commentAdapter.setLikeCount(position, currentObject.getInt("likesCount"));
        commentAdapter.setVote(position, type);
        commentAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a per-comment menu; the post's author looking at someone else's comment also gets
     * block. A visible comment offers hide, copy and block; a hidden one offers show and block.
     * Always returns true.
     */
    public boolean showCommentMenu(final int position) {
        if (!commentAdapter.getHidden(position)) {
            final String items[] = (post.getParseObject("user").getObjectId().equals(ParseUser.getCurrentUser().getObjectId()) && !commentAdapter.isMine(position)) ?
                    new String[]{context.getString(R.string.i_dont_want_to_see_this), context.getString(R.string.copy_to_clipboard), context.getString(R.string.block_this_comment)} :
                    new String[]{context.getString(R.string.i_dont_want_to_see_this), context.getString(R.string.copy_to_clipboard)};

            // Positions at or past the end of comments get no menu.
            if (position < comments.size()) {
                final ParseObject object = comments.get(position);
                if (!((Activity) context).isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // Hiding flags the comment on the server, caches the flag so
                                    // insertComment hides it on later loads, and hides the row
                                    // now.
                                    if (which == 0) {
                                        object.increment("flagsCount");
                                        object.addUnique("flaggedUsers", ParseUser.getCurrentUser().getObjectId());
                                        object.saveEventually();
                                        FlagCommentCache.getInstance(context).put(object.getObjectId(), String.valueOf(true));
                                        commentAdapter.setHidden(position, true);
                                        commentAdapter.notifyDataSetChanged();
                                    } else if (which == 1) {
                                        try {
                                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText(context.getString(R.string.app_name), object.getString("text"));
                                            clipboard.setPrimaryClip(clip);
                                        } catch (Exception ex) {

                                        }
                                    } else if (which == 2) {
                                        if (!((Activity) context).isFinishing()) {
                                            AlertDialog dialog = new AlertDialog.Builder(context)

                                                    .setMessage(context.getString(R.string.block_this_comment_dialog_text))
                                                    .setTitle(context.getString(R.string.block_this_comment))
                                                    .setPositiveButton(context.getString(R.string.OK),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(final DialogInterface dialogInterface, int i) {
                                                                    HashMap<String, Object> params = new HashMap<String, Object>();
                                                                    // Sends the commenter's id, the comment id and block
                                                                    // true to the blockCommenter cloud function.
                                                                    params.put("userId", object.getParseObject("user").getObjectId());
                                                                    params.put("commentId", object.getObjectId());
                                                                    params.put("block", true);
                                                                    Crashlytics.log("blockCommenter@DetailActivity");
                                                                    ParseCloud.callFunctionInBackground("blockCommenter", params, new FunctionCallback<Boolean>() {
                                                                        public void done(Boolean saved, ParseException e) {
                                                                            handleBlocked(saved, e);
                                                                        }

                                                                        public void handleBlocked(Boolean saved, ParseException e) {
                                                                            SessionErrorHandler.handleParseError(DetailActivity.this, e);
                                                                            if (!((Activity) context).isFinishing()) {
                                                                                AlertDialog dialog = new AlertDialog.Builder(context)
                                                                                        .setMessage(context.getString(e == null ? R.string.done : R.string.server_is_bad))
                                                                                        .setPositiveButton(context.getString(R.string.OK),
                                                                                                new DialogInterface.OnClickListener() {
                                                                                                    @Override
                                                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                                                        dialogInterface.dismiss();
                                                                                                    }
                                                                                                }).show();
                                                                            }

                                                                        }
                                                                    });
                                                                }
                                                            })
                                                    .setNegativeButton(context.getString(R.string.cancel),
                                                            null).show();

                                            // The dialog's message view exists only after show(),
                                            // so the line spacing is set afterwards.
                                            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                                            textView.setLineSpacing(0, 1.4f);
                                        }
                                    }
                                }
                            });
                    builder.show();
                }
            }
        } else {
            final String items[] = (post.getParseObject("user").getObjectId().equals(ParseUser.getCurrentUser().getObjectId()) && !commentAdapter.isMine(position)) ?
                    new String[]{context.getString(R.string.show_hidden_comment), context.getString(R.string.block_this_comment)} :
                    new String[]{context.getString(R.string.show_hidden_comment)};

            if (!((Activity) context).isFinishing()) {
                final ParseObject currentObject = comments.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(context)

                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (which == 0) {
                                    // Shows the row again on this screen only; the server flag and
                                    // the FlagCommentCache entry stay as they are.
                                    commentAdapter.setHidden(position, false);
                                    commentAdapter.notifyDataSetChanged();
                                } else if (which == 1) {
                                    if (!((Activity) context).isFinishing()) {
                                        if (!((Activity) context).isFinishing()) {
                                            new AlertDialog.Builder(context)
                                                    .setMessage(context.getString(R.string.block_this_comment_dialog_text))
                                                    .setPositiveButton(context.getString(R.string.OK),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(final DialogInterface dialogInterface, int i) {
                                                                    HashMap<String, Object> params = new HashMap<String, Object>();
                                                                    // Same blockCommenter request as for a visible
                                                                    // comment.
                                                                    params.put("userId", currentObject.getParseObject("user").getObjectId());
                                                                    params.put("commentId", currentObject.getObjectId());
                                                                    params.put("block", true);
                                                                    Crashlytics.log("blockCommenter@DetailActivity");
                                                                    ParseCloud.callFunctionInBackground("blockCommenter", params, new FunctionCallback<Boolean>() {
                                                                        public void done(Boolean saved, ParseException e) {
                                                                            handleBlocked(saved, e);
                                                                        }

                                                                        public void handleBlocked(Boolean saved, ParseException e) {
                                                                            SessionErrorHandler.handleParseError(DetailActivity.this, e);
                                                                            if (!((Activity) context).isFinishing()) {
                                                                                new AlertDialog.Builder(context)
                                                                                        .setMessage(context.getString(e == null ? R.string.done : R.string.server_is_bad))
                                                                                        .setPositiveButton(context.getString(R.string.OK),
                                                                                                new DialogInterface.OnClickListener() {
                                                                                                    @Override
                                                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                                                        dialogInterface.dismiss();
                                                                                                    }
                                                                                                }).show();
                                                                            }

                                                                        }
                                                                    });
                                                                }
                                                            })
                                                    .setNegativeButton(context.getString(R.string.cancel),
                                                            null).show();
                                        }
                                    }
                                }
                            }
                        });
                builder.show();
            }
        }

        return true;
    }

    /**
     * Stops polling and frees the player; onResume builds both again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshRunnable);
        if (popSoundPlayer != null) {
            popSoundPlayer.release();
        }
    }

    /**
     * One-item menu that copies the given text under the app's name; clipboard errors are
     * swallowed and it always returns true.
     */
    public boolean showCopyMenu(final String text) {
        final String items[] = new String[]{context.getString(R.string.copy_to_clipboard)};

        if (!((Activity) context).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            try {
                                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText(context.getString(R.string.app_name), text);
                                clipboard.setPrimaryClip(clip);
                            } catch (Exception ex) {

                            }
                        }
                    });
            builder.show();
        }

        return true;
    }

    /**
     * Only a successful AddActivity result, request 888, is acted on, by posting GroupChangedEvent
     * on the default EventBus; results for 1823 and any other code are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 888 && resultCode == Activity.RESULT_OK) {
            EventBus.getDefault().post(new GroupChangedEvent());
        }
    }
}
