/*
 * Fills a RecyclerView with post lists fetched from Parse cloud functions: position 0 is a header,
 * position 1 is an add-post row, and each later position shows one post. loadPosts chooses a cloud
 * function by listType, and its callback clears and refills five parallel lists (view types,
 * posts, hidden flags, parameter maps, comment counts) through addPosts before notifying the view.
 * Adapter positions map to list indexes by subtracting headerOffset. bindHolder fills each row and
 * wires its click, like and share actions. openComments stores the opened post's index in
 * position, which later calls to setCommentCount, setCurrentHidden and refreshCurrentItem act on.
 */
package app.honestly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.honestly.util.LinkUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.mikepenz.iconics.view.IconicsImageView;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.SessionErrorHandler;
import unnamed.AppHelper;
import unnamed.LikeStore;
import unnamed.RecyclerAdapter;
import com.squareup.picasso.Picasso;
import unnamed.AppLog;

public class ProfileAdapter extends RecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * Selects the cloud function in loadPosts (9, 8 and 5 fetch posts; other values fetch nothing)
     * and the source flag that openComments puts in the detail bundle.
     */
    private int listType;
    private SwipeRefreshLayout refreshLayout;
    private ProfileFragment fragment;
    /**
     * Index i in viewTypes, posts, hiddenFlags, paramsMaps and commentCounts describes adapter
     * position i + headerOffset. 1923 marks a bordered post, 1274 a plain post and 1110 the
     * empty-list placeholder.
     */
    private ArrayList<Integer> viewTypes;
    /**
     * Can hold a single null entry, the placeholder that loadPosts adds for an empty list-type-8
     * result; no other list gets an entry for it.
     */
    private ArrayList<ParseObject> posts;
    /**
     * Entries come straight from each result's "paramsMap" and may be null.
     */
    private ArrayList<Map> paramsMaps;
    /**
     * Seeded from each post's commentsCount and replaced through setCommentCount. Rows show these
     * values rather than the ParseObject's own count.
     */
    private ArrayList<Integer> commentCounts;
    private Context context;
    /**
     * Positions 0 and 1 are the header and the add row, so adapter position 2 maps to list index 0
     * and position 5 maps to index 3.
     */
    private final int headerOffset = 2;
    /**
     * List index (not adapter position) of the last post passed to openComments. It starts at 0
     * before any post is opened.
     */
    private int position;
    /**
     * True means the row shows the hidden-post text in place of the body, image and link preview.
     */
    private ArrayList<Boolean> hiddenFlags;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat dayFormat = new SimpleDateFormat("MM/dd");
    private String nickname;
    /**
     * Shared by the row tap and the comment button, so a tap on either one blocks both for 1000
     * ms.
     */
    private long lastClickTime = 0;

    /**
     * Receives the number of fetched results before the lists are rebuilt.
     */
    private ProfileFragment.CountListener listener;

    /**
     * Starts a fetch right away, so context, refreshLayout and listener must all be usable when
     * the adapter is built. The base adapter gets an empty list of its own.
     */
    public ProfileAdapter(Context context, ProfileFragment fragment, SwipeRefreshLayout refreshLayout,
                          int listType, ProfileFragment.CountListener listener) {
        super(new ArrayList<Object>());
        this.context = context;
        this.fragment = fragment;
        this.refreshLayout = refreshLayout;
        this.listType = listType;
        viewTypes = new ArrayList<>();
        posts = new ArrayList<>();
        hiddenFlags = new ArrayList<>();
        paramsMaps = new ArrayList<>();
        commentCounts = new ArrayList<>();
        this.listener = listener;
        loadPosts("adapter_initialization");
    }

    /**
     * The nickname is stored only for list type 5, which sends it to getNicknamePosts. For other
     * types the previous nickname stays. Every call refetches.
     */
    public void setListType(int listType, String nickname) {
        this.listType = listType;
        if (this.listType == 5) {
            this.nickname = nickname;
        }
        loadPosts(nickname);
    }

    /**
     * An empty or null payload list means a full bind. refreshCurrentItem passes a payload, so its
     * rebind leaves mText's content as it is.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (payloads == null || payloads.size() == 0) {
            bindHolder(holder, position, true);
        } else {
            bindHolder(holder, position, false);
        }
    }

    /**
     * When fullUpdate is false, the text, ellipsis, line limit and colour of mText are left as
     * they are, and every other view is rebound. Holders are recycled, so each optional view is
     * set to a known visibility on every bind.
     */
    private void bindHolder(RecyclerView.ViewHolder holder, int position, boolean fullUpdate) {
        // The add row opens AddActivity, passing the nickname when the list is type 5. The result
        // goes to the fragment when there is one, so the fragment's onActivityResult receives
        // request code 888.
        if (holder instanceof AddViewHolder) {
            ((AddViewHolder) holder).mRelativeLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Analytics.logEvent(context, "write_post");
                    Intent i = new Intent();
                    if (listType == 5) {
                        i.putExtra("nickname", nickname);
                    }
                    i.setClass(context, AddActivity.class);
                    if (fragment != null) {
                        fragment.startActivityForResult(i, 888);
                    } else {
                        ((Activity) context).startActivityForResult(i, 888);
                    }
                }
            });
        } else if (holder instanceof ViewHolder) {
            // Converts the adapter position to a list index, e.g. adapter position 4 reads posts,
            // paramsMaps, hiddenFlags and commentCounts at index 2.
            final int modPosition = position - headerOffset;
            final ViewHolder viewHolder = (ViewHolder) holder;
            final ParseObject object = posts.get(modPosition);
            final Map map;
            if (paramsMaps.get(modPosition) != null) {
                map = paramsMaps.get(modPosition);
            } else {
                map = new HashMap();
            }
            final ParseObject hashtag = object.getParseObject("hashtag");

            // The segmented group is set to GONE on every bind and is never shown here.
            viewHolder.mSegmentedGroup.setVisibility(View.GONE);

            // Opens the hashtag list with mTypeOfList 2, the same value that openComments turns
            // into fromSingleHashtag.
            viewHolder.mHashtag.setText(MyApplication.getPostTitle(hashtag));
            viewHolder.mHashtag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("mTypeOfList", 2);
                    bundle.putString("hashtagId", hashtag.getObjectId());
                    bundle.putString("title", hashtag.getString("hashtag"));
                    intent.putExtras(bundle);
                    intent.setClass(context, SingleHashtagActivity.class);
                    context.startActivity(intent);
                }
            });

            // Age is hidden first, then shown only when the user's group is 1, the post belongs to
            // someone else and the post carries an age.
            viewHolder.mAge.setVisibility(View.GONE);
            String age = object.getString("age");
            if (AppHelper.getUserGroup() == 1 && !ParseUser.getCurrentUser().getObjectId().equals(object.getParseUser("user").getObjectId())) {
                if (age != null) {
                    viewHolder.mAge.setVisibility(View.VISIBLE);
                    viewHolder.mAge.setText(age);
                }
            }

            // Both views are reset to GONE before their conditions are checked, because a recycled
            // row may still show them from an earlier post.
            viewHolder.mNearby.setVisibility(View.GONE);
            viewHolder.mEpisode.setVisibility(View.GONE);

            // The badge appears when the post's location lies closer than the config's nearbyRange
            // (default 5.0 km). A post 3.2 km away shows it under the default; a post with no
            // location or no device fix never does.
            if (MyApplication.lastLocation != null) {
                ParseGeoPoint point = new ParseGeoPoint(MyApplication.lastLocation.getLatitude(), MyApplication.lastLocation.getLongitude());
                if (object.getParseGeoPoint("location") != null && point.distanceInKilometersTo(object.getParseGeoPoint("location")) < ParseConfig.getCurrentConfig().getDouble("nearbyRange", 5.0)) {
                    viewHolder.mNearby.setVisibility(View.VISIBLE);
                }
            }

            String title = object.getString("title");
            if (title != null && !title.isEmpty()) {
                viewHolder.mTitle.setVisibility(View.VISIBLE);
                viewHolder.mTitle.setText(title);
            } else {
                viewHolder.mTitle.setVisibility(View.GONE);
            }

            viewHolder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Debounce: after an accepted tap at 5000 ms elapsed time, a tap at 5600 is
                    // dropped and a tap at 6000 opens the post.
                    if (SystemClock.elapsedRealtime() - lastClickTime >= 1000) {
                        lastClickTime = SystemClock.elapsedRealtime();
                        HashMap<String, String> params = new HashMap<>();
                        params.put("by", "post");
                        Analytics.logEvent(context, "view_comment", params);
                        // The position is read when the tap happens rather than captured at bind
                        // time, because rows can move. NO_POSITION (-1) gives -3, which
                        // openComments ignores.
                        openComments(object, viewHolder.getAdapterPosition() - headerOffset, hashtag);
                    }
                }
            });

            final String nicknameValue = object.getString("nickname");
            if (nicknameValue != null && !nicknameValue.isEmpty()) {
                viewHolder.mNickname.setVisibility(View.VISIBLE);
                viewHolder.mNickname.setPaintFlags(viewHolder.mNickname.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                // Two spaces follow the name inside the underlined text.
                viewHolder.mNickname.setText(nicknameValue + "  ");
                if (object.getString("nicknameColor") != null) {
                    viewHolder.mNickname.setTextColor(Color.parseColor(object.getString("nicknameColor")));
                } else {
                    viewHolder.mNickname.setTextColor(Color.BLACK);
                }
                viewHolder.mNickname.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The colour passed on falls back to "#000000", the same black the row
                        // uses when the post has no nicknameColor.
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("nickname", nicknameValue);
                        if (object.getString("nicknameColor") != null) {
                            bundle.putString("nicknameColor", object.getString("nicknameColor"));
                        } else {
                            bundle.putString("nicknameColor", "#000000");
                        }
                        intent.putExtras(bundle);
                        // Started from the Activity even when a fragment is present, so request
                        // code 1823 goes to the Activity's onActivityResult.
                        intent.setClass(context, NicknameProfileActivity.class);
                        ((Activity) context).startActivityForResult(intent, 1823);
                    }
                });
            } else {
                viewHolder.mNickname.setVisibility(View.GONE);
            }

            // Episode numbers are stored from zero: episodeIndex 0 is shown as episode 1. The
            // episode badge appears only when the post references a serial.
            final int episodeIndex = object.getInt("episodeIndex");
            final String serialId;
            if (object.getParseObject("serialId") == null) {
                serialId = null;
            } else {
                serialId = object.getParseObject("serialId").getObjectId();
            }
            if (serialId != null) {
                viewHolder.mEpisode.setVisibility(View.VISIBLE);
                viewHolder.mEpisode.setText(context.getString(R.string.episode_text, episodeIndex + 1));
                viewHolder.mEpisode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("serialId", serialId);
                        intent.putExtras(bundle);
                        intent.setClass(context, SerialActivity.class);
                        context.startActivity(intent);
                    }
                });
            }

            // The hidden branch sets no click callback and no border, and it writes the hidden
            // text even on a partial bind.
            if (hiddenFlags.get(modPosition)) {
                viewHolder.mText.setText(context.getString(R.string.this_post_is_hidden));
                viewHolder.mText.setTextColor(ContextCompat.getColor(context, android.R.color.tertiary_text_light));
            } else {
                // Only borderIndex 1 changes the border's background; any other value leaves
                // mBorder's background untouched.
                if (viewHolder instanceof BorderViewHolder) {
                    BorderViewHolder borderViewHolder = (BorderViewHolder) viewHolder;
                    int index = object.getInt("borderIndex");
                    if (index == 1) {
                        borderViewHolder.mBorder.setBackgroundResource(R.drawable.mothers_day_border);
                    }
                }

                // Strips trailing whitespace and newlines, e.g. "hello\n \n" becomes "hello";
                // inner line breaks stay.
                String text = object.getString("text").replaceFirst("[\\n\\s]+$", "");
                if (fullUpdate) {
                    viewHolder.mText.setText(text);
                    viewHolder.mText.setEllipsis(context.getString(R.string.see_more));
                    viewHolder.mText.setMaxLines(3);
                    viewHolder.mText.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                    viewHolder.mText.setOnClickCallback(new EllipsizingTextView.ClickCallback() {
                        @Override
                        public void onLinkClick(String link) {
                            LinkUtils.openLink(context, link);
                        }

                        @Override
                        public void onEllipsisClick() {
                            // A tap on "see more" replays the row click, so it goes through the
                            // same one-second debounce and opens comments.
                            viewHolder.mRelativeLayout.performClick();
                        }
                    });
                }
            }

            viewHolder.mTitleDateTime.setText(MyAdapter.formatPostTime(object));
            viewHolder.mActionLikeText.setText(String.valueOf(object.getInt("likesCount")));
            // Reads the adapter's list so that counts updated through setCommentCount appear on
            // the next bind.
            viewHolder.mActionCommentText.setText(String.valueOf(commentCounts.get(modPosition)));

            if (MyApplication.customizedButtonTextEnabled) {
                // A post without its own label gets the plain one, not the recycled row's last label.
                String likeLabel = object.getString("customizedButtonText") != null
                        ? object.getString("customizedButtonText") : context.getString(R.string.like);
                viewHolder.mActionLike.setTextOff(likeLabel);
                viewHolder.mActionLike.setTextOn(likeLabel);
            }

            // Hidden posts never show their image, even when they have one.
            if (!hiddenFlags.get(modPosition) && object.getString("imageUrl") != null) {
                viewHolder.mImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("imageUrl", object.getString("imageUrl"));
                        intent.putExtras(bundle);
                        intent.setClass(context, FullscreenImageActivity.class);
                        context.startActivity(intent);
                    }
                });

                viewHolder.mImage.setVisibility(View.VISIBLE);
                // The loading drawable shows until Picasso finishes loading into the recycled
                // ImageView.
                Picasso.with(context).load(object.getString("imageUrl")).placeholder(R.drawable.loading).fit().centerInside().into(viewHolder.mImage);
                viewHolder.mImage.setScaleType(ImageView.ScaleType.CENTER);
                if (object.getBoolean("isCamera")) {
                    viewHolder.mIsCameraIcon.setVisibility(View.VISIBLE);
                    viewHolder.mIsCameraIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The action is empty; tapping it only dismisses the indefinite
                            // snackbar.
                            Snackbar.make(((Activity) context).findViewById(android.R.id.content),
                                    context.getString(R.string.photo_is_taken_by_camera),
                                    Snackbar.LENGTH_INDEFINITE)
                                    .setAction(context.getString(R.string.OK), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    })
                                    .setActionTextColor(Color.GREEN)
                                    .show();
                        }
                    });
                } else {
                    viewHolder.mIsCameraIcon.setVisibility(View.GONE);
                }
            } else {
                // Replaces the listener and clears the drawable so a recycled row can neither open
                // nor show the previous post's image.
                viewHolder.mImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                viewHolder.mImage.setVisibility(View.GONE);
                viewHolder.mImage.setImageDrawable(null);
                viewHolder.mIsCameraIcon.setVisibility(View.GONE);
            }

            // The listener is removed before setChecked, so restoring the stored state does not
            // count as a user like and save the post again.
            viewHolder.mActionLike.setOnCheckedChangeListener(null);
            // LikeStore keeps "true" or "false" strings per post id. A missing entry counts as not
            // liked.
            String isLiked = LikeStore.getInstance(context).get(object.getObjectId());
            if (isLiked == null) {
                viewHolder.mActionLike.setChecked(false);
            } else {
                viewHolder.mActionLike.setChecked(Boolean.valueOf(isLiked));
            }

            viewHolder.mActionLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isButtonChecked) {
                    // The action depends on the stored state, not on the button alone: only a
                    // change from unliked to liked or back updates the post. A check that matches
                    // the stored state does nothing.
                    String isLiked = LikeStore.getInstance(context).get(object.getObjectId());
                    boolean likeBefore;
                    if (isLiked == null) {
                        likeBefore = false;
                    } else {
                        likeBefore = Boolean.valueOf(isLiked);
                    }
                    if (isButtonChecked && !likeBefore) {
                        Analytics.logEvent(context, "like");
                        ParseRelation relation = object.getRelation("likedUsers");
                        relation.add(ParseUser.getCurrentUser());
                        // The like count changes locally before the background save, so the text
                        // set afterwards already shows it: 4 likes become 5 at once.
                        object.increment("likesCount");
                        object.saveInBackground();
                        LikeStore.getInstance(context).put(object.getObjectId(), String.valueOf(true));
                    } else if (!isButtonChecked && likeBefore) {
                        Analytics.logEvent(context, "unlike");
                        ParseRelation relation = object.getRelation("likedUsers");
                        relation.remove(ParseUser.getCurrentUser());
                        object.increment("likesCount", -1);
                        object.saveInBackground();
                        LikeStore.getInstance(context).put(object.getObjectId(), String.valueOf(false));
                    }
                    viewHolder.mActionLikeText.setText(String.valueOf(object.getInt("likesCount")));

                    // The comment count is read at the row's current adapter position, so it stays
                    // right after rows shift.
                    viewHolder.mActionCommentText.setText(String.valueOf(commentCounts.get(viewHolder.getAdapterPosition() - headerOffset)));
                }
            });

            viewHolder.mActionComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SystemClock.elapsedRealtime() - lastClickTime >= 1000) {
                        lastClickTime = SystemClock.elapsedRealtime();
                        HashMap<String, String> params = new HashMap<>();
                        params.put("by", "comment_button");
                        Analytics.logEvent(context, "view_comment", params);
                        openComments(object, viewHolder.getAdapterPosition() - headerOffset, hashtag);
                    }
                }
            });

            viewHolder.mActionShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder;
                    String[] options;
                    // The post's owner gets three options; other users also get a fourth, "block
                    // this post", so which == 3 occurs only for others' posts.
                    if (ParseUser.getCurrentUser().getObjectId().equals(object.getParseUser("user").getObjectId())) {
                        options = new String[]{
                                context.getString(R.string.share_to),
                                context.getString(R.string.copy_to_clipboard),
                                context.getString(R.string.i_dont_want_to_see_this),
                        };
                    } else {
                        options = new String[]{
                                context.getString(R.string.share_to),
                                context.getString(R.string.copy_to_clipboard),
                                context.getString(R.string.i_dont_want_to_see_this),
                                context.getString(R.string.block_this_post),
                        };
                    }
                    builder = new AlertDialog.Builder(context);
                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // The share text is a link built from the post's object id.
                                String postLink = "http://www.postshare.example/posts/" + object.getObjectId() + "/";
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, postLink);
                                context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_to)));
                            } else if (which == 1) {
                                try {
                                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), object.getString("text")));
                                } catch (Exception e) {
                                    // Ignore
                                }
                            } else if (which == 2) {
                                // The flag check keeps a repeat choice from raising flagsCount
                                // twice. notifyDataSetChanged rebinds the row in its hidden form.
                                if (!hiddenFlags.get(viewHolder.getAdapterPosition() - headerOffset)) {
                                    object.increment("flagsCount");
                                    object.addUnique("flaggedUsers", ParseUser.getCurrentUser().getObjectId());
                                    // saveEventually keeps the flag queued when the device is
                                    // offline, unlike saveInBackground in the like path.
                                    object.saveEventually();
                                    hiddenFlags.set(viewHolder.getAdapterPosition() - headerOffset, true);
                                    notifyDataSetChanged();
                                }
                            } else if (which == 3) {
                                // Dialogs are shown only while the Activity is not finishing,
                                // because a dialog needs a live window.
                                if (!((Activity) context).isFinishing()) {
                                    TextView messageText = (TextView) new AlertDialog.Builder(context)
                                            .setMessage(context.getString(R.string.block_this_post_dialog_text))
                                            .setTitle(context.getString(R.string.block_this_post))
                                            .setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    HashMap<String, Object> params = new HashMap<>();
                                                    // The cloud call receives the poster's user id, the
                                                    // post id and block = true.
                                                    params.put("userId", object.getParseObject("user").getObjectId());
                                                    params.put("postId", object.getObjectId());
                                                    params.put("block", true);
                                                    Crashlytics.log("blockPoster@MyAdapter");
                                                    ParseCloud.callFunctionInBackground("blockPoster", params, new FunctionCallback<Boolean>() {
                                                        @Override
                                                        public void done(Boolean object, ParseException throwable) {
                                                            handleBlockResult(object, throwable);
                                                        }

                                                        public void handleBlockResult(Boolean object, ParseException e) {
                                                            // Success shows a "done" dialog; any error goes to
                                                            // SessionErrorHandler.
                                                            if (e == null) {
                                                                if (!((Activity) context).isFinishing()) {
                                                                    new AlertDialog.Builder(context)
                                                                            .setMessage(context.getString(R.string.done))
                                                                            .setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog1, int which1) {
                                                                                    dialog1.dismiss();
                                                                                }
                                                                            })
                                                                            .show();
                                                                }
                                                            } else {
                                                                SessionErrorHandler.handleParseError((Activity) context, e);
                                                            }
                                                        }
                                                    });
                                                }
                                            })
                                            .setNegativeButton(context.getString(R.string.cancel), null)
                                            .show()
                                            .findViewById(android.R.id.message);
                                    // The message view is fetched only after show(), which creates
                                    // the dialog's views, and then its line spacing is widened by
                                    // a factor of 1.4.
                                    messageText.setLineSpacing(0, 1.4f);
                                }
                            }
                        }
                    });
                    builder.show();
                }
            });

            // Hidden posts and posts without linkTitle hide the link preview. The title is parsed
            // as HTML.
            if (!hiddenFlags.get(modPosition) && object.getString("linkTitle") != null) {
                viewHolder.mLinkTitle.setText(Html.fromHtml(object.getString("linkTitle")));

                // A blank or whitespace-only linkImage clears the preview image instead of loading
                // it.
                if (object.getString("linkImage") != null && object.getString("linkImage").trim().length() > 0) {
                    Picasso.with(context).load(object.getString("linkImage")).placeholder(R.drawable.loading).fit().centerInside().into(viewHolder.mLinkImage);
                    viewHolder.mLinkImage.setScaleType(ImageView.ScaleType.CENTER);
                } else {
                    viewHolder.mLinkImage.setImageDrawable(null);
                }

                viewHolder.mLinkContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> params = new HashMap<>();
                        String linkUrlString = object.getString("linkUrl");
                        // The URL is logged with the go_to_link event and then opened through
                        // LinkUtils.
                        params.put("link", linkUrlString);
                        Analytics.logEvent(context, "go_to_link", params);
                        Uri data = Uri.parse(linkUrlString);
                        LinkUtils.openLink(context, data.toString());
                    }
                });

                viewHolder.mLinkContent.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mLinkContent.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, RecyclerAdapter<RecyclerView.ViewHolder> adapter, int position) {
        // Binds done through the base adapter's item callback are always full.
        bindHolder(holder, position, true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, RecyclerAdapter<RecyclerView.ViewHolder> adapter, int viewType) {
        // View types choose layouts: 9128 is the add row, 1923 a bordered post, 1110 the no-post
        // hint. Any other value, including 1274 from addPosts, gets the plain post layout.
        if (viewType == 9128) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.add_item, parent, false);
            return new AddViewHolder(view);
        } else if (viewType == 1923) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.border_post, parent, false);
            return new BorderViewHolder(view);
        } else if (viewType == 1110) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_no_post_hint, parent, false);
            return new NoPostViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.post, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 and 1 have fixed types; from position 2 on, the type comes from viewTypes,
        // e.g. position 5 reads viewTypes.get(3).
        if (position == 0) {
            return 2;
        } else if (position == 1) {
            return 9128;
        } else {
            return viewTypes.get(position - headerOffset);
        }
    }

    @Override
    public int getItemCount(RecyclerAdapter<RecyclerView.ViewHolder> adapter) {
        // Adds headerOffset minus one to the post count, so three posts give a count of 4.
        return posts.size() + headerOffset - 1;
    }

    /**
     * Checks connectivity and a current user, shows the spinner, and then calls a cloud function
     * chosen by listType with version, list type, optional coordinates, timezone and optional
     * specialPostId. The return value is null on every path; results arrive through listener and
     * notifyDataSetChanged.
     */
    public ProfileFragment.CountListener loadPosts(String onMethod) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (ParseUser.getCurrentUser().getObjectId() != null) {

                // setRefreshing is posted to the layout's queue instead of called directly, so it
                // runs through the view's message loop.
                if (!refreshLayout.isRefreshing()) {
                    refreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(true);
                        }
                    });
                }

                final HashMap<String, Object> params = new HashMap<>();
                params.put("version", 141);
                params.put("typeOfList", listType);

                HashMap<String, String> eventParams = new HashMap<>();

                Analytics.logEvent(context, "get_newsfeed_whit_type", eventParams);
                Location location = MyApplication.lastLocation;

                // Coordinates are sent only when the app has a last known location; without one
                // the server gets neither value.
                if (location != null) {
                    AppLog.log("Location: %s", location.toString());
                    params.put("latitude", location.getLatitude());
                    params.put("longitude", location.getLongitude());
                } else {
                    AppLog.log("Location is null...");
                }

                params.put("timezone", AppHelper.getTimezoneOffsetHours());

                // When context is not a MainActivity, the cast throws, the catch swallows it, and
                // the request goes without specialPostId.
                try {
                    if (((MainActivity) context).mainFilter != null) {
                        params.put("specialPostId", ((MainActivity) context).mainFilter);
                    }
                } catch (Exception e) {
                    // Ignore
                }

                try {
                    if (listType == 9) {
                        Crashlytics.log("getHeartPosts@MyAdapter");
                        ParseCloud.callFunctionInBackground("getHeartPosts", params, new FunctionCallback<ArrayList<Map>>() {
                            @Override
                            public void done(ArrayList<Map> object, ParseException throwable) {
                                handleResult(object, throwable);
                            }

                            // On success the count goes to the listener first, then all five lists
                            // are cleared and refilled in step, then the view is notified. Errors
                            // leave the old lists in place. The spinner stops in both cases.
                            public void handleResult(ArrayList<Map> results, ParseException e) {
                                if (e == null) {
                                    listener.onCountChanged(results.size());
                                    viewTypes.clear();
                                    posts.clear();
                                    hiddenFlags.clear();
                                    paramsMaps.clear();
                                    commentCounts.clear();
                                    addPosts(results);
                                    notifyDataSetChanged();
                                } else {
                                    handleError(e);
                                }
                                refreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        });
                    } else if (listType == 8) {
                        Crashlytics.log("getMyPosts@MyAdapter");
                        ParseCloud.callFunctionInBackground("getMyPosts", params, new FunctionCallback<ArrayList<Map>>() {
                            @Override
                            public void done(ArrayList<Map> object, ParseException throwable) {
                                handleResult(object, throwable);
                            }

                            public void handleResult(ArrayList<Map> results, ParseException e) {
                                if (e == null) {
                                    listener.onCountChanged(results.size());
                                    viewTypes.clear();
                                    posts.clear();
                                    hiddenFlags.clear();
                                    paramsMaps.clear();
                                    commentCounts.clear();
                                    // An empty result adds one placeholder to posts and viewTypes
                                    // only. Its NoPostViewHolder is not a ViewHolder, so
                                    // bindHolder never reads the other lists for it.
                                    if (results.size() == 0) {
                                        posts.add(null);
                                        viewTypes.add(1110);
                                    }
                                    addPosts(results);
                                    notifyDataSetChanged();
                                } else {
                                    handleError(e);
                                }
                                refreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        });
                    } else if (listType == 5) {
                        // getNicknamePosts also receives the nickname stored by setListType.
                        params.put("nickname", nickname);
                        Crashlytics.log("getNicknamePosts@MyAdapter");
                        ParseCloud.callFunctionInBackground("getNicknamePosts", params, new FunctionCallback<ArrayList<Map>>() {
                            @Override
                            public void done(ArrayList<Map> object, ParseException throwable) {
                                handleResult(object, throwable);
                            }

                            public void handleResult(ArrayList<Map> results, ParseException e) {
                                if (e == null) {
                                    listener.onCountChanged(results.size());
                                    viewTypes.clear();
                                    posts.clear();
                                    hiddenFlags.clear();
                                    paramsMaps.clear();
                                    commentCounts.clear();
                                    addPosts(results);
                                    notifyDataSetChanged();
                                } else {
                                    handleError(e);
                                }
                                refreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshLayout.setRefreshing(false);
                                    }
                                });

                            }
                        });
                    } else {
                        // List types other than 9, 8 and 5 send no request; the spinner just
                        // stops.
                        refreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(false);
                            }
                        });
                    }
                } catch (ClassCastException e) {
                    // A ClassCastException raised while issuing the request is logged, and a
                    // snackbar is shown if the Activity is still alive.
                    AppHelper.logError(e);
                    if (!((Activity) context).isFinishing()) {
                        Snackbar.make(((Activity) context).findViewById(android.R.id.content),
                                context.getString(R.string.server_is_bad),
                                Snackbar.LENGTH_INDEFINITE)
                                .setAction(context.getString(R.string.OK), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                })
                                .setActionTextColor(Color.GREEN)
                                .show();
                    }
                }
            }
        } else {
            // With no connected network, a dialog appears and the spinner stops without a request.
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.no_network))
                    .setMessage(null)
                    .setPositiveButton(context.getString(R.string.OK), null)
                    .show();
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
        }
        return null;
    }

    /**
     * Each result map supplies the post under "parseObj" and its parameters under "paramsMap". One
     * entry is added to each of the five lists per result, which keeps them the same length.
     */
    private void addPosts(ArrayList<Map> results) {
        for (Map result : results) {
            ParseObject object = (ParseObject) result.get("parseObj");
            int borderIndex = object.getInt("borderIndex");
            // Any positive borderIndex selects the bordered layout, 1923; zero or a missing value
            // selects 1274.
            if (borderIndex > 0) {
                viewTypes.add(1923);
            } else {
                viewTypes.add(1274);
            }
            posts.add(object);
            commentCounts.add(object.getInt("commentsCount"));
            // Because && binds tighter than ||, a post by another user is hidden when isBanned is
            // 1, or when flaggedUsers exists and contains the current user's id. The current
            // user's own posts are never hidden here.
            if (!object.getParseUser("user").getObjectId().equals(ParseUser.getCurrentUser().getObjectId())
                    && (object.getInt("isBanned") == 1 || object.getList("flaggedUsers") != null && object.getList("flaggedUsers").contains(ParseUser.getCurrentUser().getObjectId()))) {
                hiddenFlags.add(true);
            } else {
                hiddenFlags.add(false);
            }
            paramsMaps.add((Map) result.get("paramsMap"));
        }
    }

    /**
     * The error goes to SessionErrorHandler first. Its message is then read as JSON: code 405
     * shows the blocked dialog, and any other code shows the server snackbar. A message that is
     * not JSON also gets the snackbar, without the isFinishing check. The error is logged in every
     * case.
     */
    private void handleError(ParseException e) {
        SessionErrorHandler.handleParseError((Activity) context, e);
        try {
            JSONObject jsonObject = new JSONObject(e.getMessage());
            int code = jsonObject.getInt("code");
            if (!((Activity) context).isFinishing()) {
                if (code == 405) {
                    new AlertDialog.Builder(context)
                            .setMessage(context.getString(R.string.blocked_dialog_text))
                            .setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    Snackbar.make(((Activity) context).findViewById(android.R.id.content),
                            context.getString(R.string.server_is_bad),
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(context.getString(R.string.OK), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            })
                            .setActionTextColor(Color.GREEN)
                            .show();
                }
            }
        } catch (JSONException e1) {
            Snackbar.make(((Activity) context).findViewById(android.R.id.content),
                    context.getString(R.string.server_is_bad),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(context.getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .setActionTextColor(Color.GREEN)
                    .show();
        }
        AppHelper.logError(e);
    }

    private void openComments(ParseObject object, int position, ParseObject hashtag) {
        // A negative index, e.g. -3 from NO_POSITION minus headerOffset, opens nothing.
        if (position >= 0) {
            MyApplication.currentPost = object;
            // The app-wide fields keep the adapter position, while this.position keeps the list
            // index, e.g. 6 and 4.
            MyApplication.currentPostPosition = position + headerOffset;
            this.position = position;
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            AppHelper.fillPostBundle(bundle, object, hashtag, context);
            bundle.putBoolean("showKeyboard", false);
            // A hidden post sends the hidden-post text and isBanned true in place of its real
            // text.
            if (hiddenFlags.get(position)) {
                bundle.putString("text", context.getString(R.string.this_post_is_hidden));
                bundle.putBoolean("isBanned", true);
            } else {
                bundle.putString("text", object.getString("text"));
                bundle.putBoolean("isBanned", false);
            }

            // Each known list type adds one source flag (nickname colour for type 5). Other types
            // add none.
            if (listType == 5) {
                bundle.putString("nicknameProfileColor", object.getString("nicknameColor"));
            } else if (listType == 6) {
                bundle.putBoolean("fromSerial", true);
            } else if (listType == 2) {
                bundle.putBoolean("fromSingleHashtag", true);
            } else if (listType == 8) {
                bundle.putBoolean("fromMe", true);
            } else if (listType == 1) {
                bundle.putBoolean("fromLatest", true);
            } else if (listType == 9) {
                bundle.putBoolean("fromHeart", true);
            } else if (listType == 0) {
                bundle.putBoolean("fromAll", true);
            }

            Answers.getInstance().logCustom(new CustomEvent("View Comment")
                    .putCustomAttribute("country", ParseUser.getCurrentUser().getString("decidedCountry"))
                    .putCustomAttribute("from", "newsfeed"));

            intent.putExtras(bundle);
            intent.setClass(context, DetailActivity.class);
            // The slide transition is applied only when starting from the fragment. In both
            // branches the result returns with request code 5555.
            if (fragment != null) {
                fragment.startActivityForResult(intent, 5555);
                ((Activity) context).overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
            } else {
                ((Activity) context).startActivityForResult(intent, 5555);
            }
        }
    }

    /**
     * Takes a list index. Out-of-range indexes are ignored.
     */
    public void setHidden(int position, Boolean hidden) {
        if (position >= 0 && position < hiddenFlags.size()) {
            hiddenFlags.set(position, hidden);
        }
    }

    /**
     * Passes a payload, so onBindViewHolder does a partial bind that updates counts, like state
     * and visibility but leaves mText's content as it is.
     */
    public void refreshCurrentItem() {
        notifyItemChanged(position + headerOffset, false);
    }

    /**
     * Acts on the index stored by the last openComments call.
     */
    public void setCurrentHidden(boolean hidden) {
        setHidden(position, hidden);
    }

    /**
     * Updates the count at the last opened index. The count appears after the row is rebound, for
     * instance through refreshCurrentItem.
     */
    public void setCommentCount(int commentCount) {
        if (position < commentCounts.size()) {
            commentCounts.set(position, commentCount);
        }
    }

    /**
     * Row for a post. ButterKnife fills these package-private fields from the post layout in the
     * constructor, so they are set once the holder exists.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.rl_root)
        RelativeLayout mRelativeLayout;
        @BindView(R.id.hashtag)
        TextView mHashtag;
        @BindView(R.id.episode)
        TextView mEpisode;
        @BindView(R.id.nearby)
        TextView mNearby;
        @BindView(R.id.title)
        TextView mTitle;
        @BindView(R.id.title_datetime)
        TextView mTitleDateTime;
        @BindView(R.id.text)
        EllipsizingTextView mText;
        @BindView(R.id.action_like_text)
        TextView mActionLikeText;
        @BindView(R.id.action_comment_text)
        TextView mActionCommentText;
        @BindView(R.id.image)
        ImageView mImage;
        @BindView(R.id.is_camera_icon)
        IconicsImageView mIsCameraIcon;
        @BindView(R.id.action_like)
        ToggleButton mActionLike;
        @BindView(R.id.action_comment)
        Button mActionComment;
        @BindView(R.id.action_share)
        Button mActionShare;
        @BindView(R.id.link_content)
        LinearLayout mLinkContent;
        @BindView(R.id.link_image)
        ImageView mLinkImage;
        @BindView(R.id.link_title)
        TextView mLinkTitle;
        @BindView(R.id.nickname)
        TextView mNickname;
        @BindView(R.id.age)
        TextView mAge;
        @BindView(R.id.segmented)
        SegmentedGroup mSegmentedGroup;
        @BindView(R.id.post_tooltipRelativeLayout)
        ToolTipRelativeLayout mToolTipRelativeLayout;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Post row with an extra border container. The second bind call runs the border binder, which
     * binds the base fields again and then sets mBorder.
     */
    public static class BorderViewHolder extends ViewHolder {
        @BindView(R.id.border)
        RelativeLayout mBorder;

        public BorderViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Shows the static no-post hint. bindHolder does nothing for it.
     */
    public static class NoPostViewHolder extends RecyclerView.ViewHolder {

        public NoPostViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Row that opens the add-post screen. Only its root layout is bound, and bindHolder gives it a
     * click listener.
     */
    public static class AddViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.rl)
        RelativeLayout mRelativeLayout;

        public AddViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
