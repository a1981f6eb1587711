/*
 * Feeds a RecyclerView with posts fetched from Parse cloud functions, choosing the function and
 * its parameters by listType. loadPosts replaces the whole list and loadMorePosts appends a page;
 * both fill the parallel lists through addPosts, which keeps them index-aligned so
 * bindPostViewHolder can read every list by row position. For the feed types the adapter also
 * keeps scroll state (newsfeedId, page count, last visible post, viewed ids) and sends it with
 * feed requests. A tapped row opens the detail screen through openPostDetail, and the selected*
 * methods let the caller patch that row once the screen returns.
 */
package app.honestly;

import android.annotation.TargetApi;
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
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
import com.parse.ParseUser;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.SessionErrorHandler;
import unnamed.AppHelper;
import unnamed.LikeStore;
import com.squareup.picasso.Picasso;
import unnamed.AppLog;

public class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * itemViewTypes, posts, hiddenFlags, paramsMaps and commentCounts are filled only by addPosts
     * and cleared together, so index i in each describes the same post. The footer row at index
     * posts.size() has no entry in any of them.
     */
    private ArrayList<Integer> itemViewTypes;
    /**
     * Holds each post's "paramsMap" from the server result. An entry may be null, and
     * bindPostViewHolder reads an optional "maxLines" value from it.
     */
    private ArrayList<Map> paramsMaps;
	private ArrayList<ParseObject> posts;
    /**
     * True when a row shows the hidden notice instead of its text, image and link: the post was
     * banned or flagged by the current user when added, or was hidden later through setHidden or
     * the share menu.
     */
    private ArrayList<Boolean> hiddenFlags;
    /**
     * Copied from each post's commentsCount when added and changed later only through
     * setCommentCount, so the count shown can differ from the post object's own field.
     */
    private ArrayList<Integer> commentCounts;
    private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * The list type decides which cloud function loadPosts calls, which links a row offers, and
	 * which origin flag openPostDetail sends.
	 */
	private int listType; // 0: all, 1: latest, 2: hashtag, 5: nickname, 6: serial, 8: mine, 9: heart
    /**
     * Picks the footer row type: the loading-more footer while true, the end footer once a page
     * comes back empty, a page request fails, or a single-call list finishes loading.
     */
    private boolean hasMore = true;
    /**
     * Incremented after every finished getPosts_down callback, success or failure, and read
     * through getDownloadCount.
     */
    private int downloadCount = 0;
    /**
     * Reset to 0 by each full feed load and incremented by each appended page. Requests send
     * pageCount + 1, so the first request after a reset sends 1.
     */
    private int pageCount = 0;
    /**
     * Starts at -1 after a reset so that the first position passed to updateLastVisibleItem is
     * taken. It is sent as lastVisibleItem + 1, which is 0 for a fresh feed.
     */
    private int lastVisibleItem = 0;
    private String lastPostId = null;
    /**
     * Taken from the first result of a full feed load. While it is null, putScrollInformation adds
     * nothing and updateScrollInformation sends nothing.
     */
    private String newsfeedId = null;
    private int requestCount = 0;
    /**
     * Ids of posts opened from the feed since the last reset or appended page, capped at 128
     * entries and sent as viewedPostsId.
     */
    private ArrayList<String> viewedPostIds;
	private ParseObject hashtagObject;
    /**
     * Shared by the row and comment button listeners, so a tap on either, on any row, within one
     * second of the last accepted tap is dropped.
     */
    private long lastClickTime = 0;

    private Context context;

    /**
     * Ordering flags sent with feed requests. Each place in this class that sets them leaves at
     * most one true, and loadPosts prefers latest if both are.
     */
    private boolean popular;
    private boolean latest;

    /**
     * Only checked for null in openPostDetail, where a non-null fragment adds the slide
     * transition.
     */
    private MainFragment fragment;

    /**
     * Holder for the plain post layout. Every field must exist in that layout, because the binder
     * requires each id.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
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
        @BindView(R.id.rl_root)
        RelativeLayout mRelativeLayout;
        @BindView(R.id.is_camera_icon)
        IconicsImageView mIsCameraIcon;
        @BindView(R.id.segmented)
        SegmentedGroup mSegmentedGroup;
        @BindView(R.id.post_tooltipRelativeLayout)
        ToolTipRelativeLayout mToolTipRelativeLayout;

        public ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    /**
     * Holder for the bordered post layout, which adds the border container to the plain post's
     * views.
     */
    public static class BorderViewHolder extends MyAdapter.ViewHolder {
        @BindView(R.id.border)
        RelativeLayout mBorder;
        public BorderViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }

    }

    /**
     * Holder for both footer layouts; it has no bound views and bindPostViewHolder skips it.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Creates empty lists and scroll state, restores the saved ordering segment, and starts the
     * first load at once. This needs a non-null swipeRefreshLayout and a context that is an
     * Activity, since loadPosts and its callbacks use both.
     */
    public MyAdapter(Context context, MainFragment fragment, SwipeRefreshLayout swipeRefreshLayout, int listType) {
        this.context = context;
        this.fragment = fragment;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.listType = listType;
        itemViewTypes = new ArrayList<>();
        posts = new ArrayList<>();
        hiddenFlags = new ArrayList<>();
        paramsMaps = new ArrayList<>();
        commentCounts = new ArrayList<>();
        resetScrollState(new ArrayList<Map>());

        // Saved value 0 means neither flag, 1 popular, 2 latest. Any other saved value leaves both
        // flags false, while selectedTypeIndex still takes that value, so no segment is clicked
        // when the header row is built.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp.getInt("TYPE_ALL_POSITION", 0) == 0) {
            popular = false;
            latest = false;
        } else if (sp.getInt("TYPE_ALL_POSITION", 0) == 1) {
            popular = true;
            latest = false;
        } else if (sp.getInt("TYPE_ALL_POSITION", 0) == 2) {
            popular = false;
            latest = true;
        }
        selectedTypeIndex = sp.getInt("TYPE_ALL_POSITION", 0);
        // The latest list always uses latest ordering, whatever segment was saved.
        if (this.listType == 1) {
            popular = false;
            latest = true;
        }


        // loadPosts uses its argument as an analytics label for the feed types and as the serial
        // id for listType 6.
        loadPosts("adapter_initialization");
    }
	
	/**
	 * For lists keyed by an id: a hashtag list (2) keeps it as hashtag, a nickname list (5) as
	 * nickname, and a serial list (6) gets it through loadPosts. Unlike the other constructor,
	 * this one does not read the saved ordering, so popular and latest stay false unless listType
	 * is 1.
	 */
	public MyAdapter(Context context, MainFragment fragment, SwipeRefreshLayout swipeRefreshLayout, int listType, String id) {
        this.context = context;
        this.fragment = fragment;
        this.swipeRefreshLayout = swipeRefreshLayout;
		this.listType = listType;
		itemViewTypes = new ArrayList<>();
        posts = new ArrayList<>();
        hiddenFlags = new ArrayList<>();
        paramsMaps = new ArrayList<>();
        commentCounts = new ArrayList<>();

        if (this.listType == 2) {
            hashtag = id;
        }

        if (this.listType == 1) {
            popular = false;
            latest = true;
        }

        if (this.listType == 5) {
            nickname = id;
		}
        // Must run before loadPosts and before any row can be opened, since recordViewedPost adds
        // to viewedPostIds, which this call creates.
        resetScrollState(new ArrayList<Map>());
		loadPosts(id);
	}

    /**
     * Positions outside the post list, including the footer row, are ignored. Callers must rebind
     * the row themselves to show the change.
     */
    public void setHidden(int position, Boolean value) {
        if (position >= 0 && position < hiddenFlags.size()) {
            hiddenFlags.set(position, value);
        }
	}

    /**
     * Lets the scroll handler decide whether reaching the footer should call loadMorePosts.
     */
    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Starts a new scroll session: counters go back to their start values, viewed ids are emptied,
     * and newsfeedId comes from the first result map. An empty result sets it to null, which turns
     * off scroll reporting until a later full load returns posts.
     */
    private void resetScrollState(ArrayList<Map> resultMap) {
        lastVisibleItem = -1;
        pageCount = 0;
        lastPostId = null;
        if (resultMap.size() == 0) {
            newsfeedId = null;
        } else {
            newsfeedId = (String) resultMap.get(0).get("newsfeedId");
        }
        if (viewedPostIds == null) {
            viewedPostIds = new ArrayList<>();
        } else {
            viewedPostIds.clear();
        }
    }

    /**
     * Empties the viewed ids and leaves the other scroll fields as they are; loadMorePosts calls
     * it after each appended page.
     */
    private void clearViewedPosts() {
        if (viewedPostIds == null) {
            viewedPostIds = new ArrayList<>();
        } else {
            viewedPostIds.clear();
        }
    }

    /**
     * Only raises lastVisibleItem, and only for list types 0 and 2. A position at or past the end,
     * such as the footer row, is clamped to the last post: with 10 posts, position 10 becomes 9
     * and lastPostId takes that post's id.
     */
    public void updateLastVisibleItem(int position) {
        if ((listType == 0 || listType == 2)) {
            // With no posts the clamp gives -1, which is not above the value -1 set by a reset, so
            // posts.get is not reached.
            if (position >= posts.size()) {
                position = posts.size() - 1;
            }
            if (lastVisibleItem < position) {
                lastVisibleItem = position;
                lastPostId = posts.get(lastVisibleItem).getObjectId();
            }
        }
    }

    /**
     * Adds the opened post's id once and stops adding at 128 ids. List types other than 0 and 2
     * record nothing.
     */
    private void recordViewedPost(int position) {
        if ((listType == 0 || listType == 2)) {
            String postId = posts.get(position).getObjectId();
            if (viewedPostIds.size() < 128 && !viewedPostIds.contains(postId)) {
                viewedPostIds.add(postId);
            }
        }
    }

    /**
     * Adds nothing until a full load has set newsfeedId. pageCount and lastVisibleItem go out one
     * higher than stored, so a fresh session sends pageCount 1 and lastVisibleItem 0. The
     * viewedPostIds list object itself is put in the map.
     */
    public void putScrollInformation(HashMap<String, Object> params) {
        if (newsfeedId != null) {
            params.put("newsfeedId", newsfeedId);
            params.put("pageCount", pageCount + 1);
            params.put("lastVisibleItem", lastVisibleItem + 1);
            params.put("postId", lastPostId);
            params.put("viewedPostsId", viewedPostIds);
            System.out.println("EETT return " + newsfeedId + ", " + lastVisibleItem + ", " + lastPostId);
        }
    }

    /**
     * Reports the current scroll state to the updateScrollInformation cloud function and does not
     * wait for the result. A failure goes to the session error handler and the error log. Nothing
     * is sent before a full load sets newsfeedId.
     */
    public void updateScrollInformation() {
        if (newsfeedId != null) {
            HashMap<String, Object> params = new HashMap<>();
            putScrollInformation(params);
            Crashlytics.log("updateScrollInformation@MyAdapter");
            ParseCloud.callFunctionInBackground("updateScrollInformation", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e != null) {
                        SessionErrorHandler.handleParseError((Activity) context, e);
                        AppHelper.logError(e);
                    }
                }
            });
        }
    }

    public int getDownloadCount() {
        return downloadCount;
    }

	/**
	 * Maps the getItemViewType codes to layouts: 6789 is the end footer, 9527 the loading-more
	 * footer, 1923 the bordered post, and any other code, such as the 9876 that addPosts uses, the
	 * plain post layout.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 6789) {
            View footerView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_footer, parent, false);
            viewHolder = new MyAdapter.FooterViewHolder(footerView);
        }  else if (viewType == 9527) {
            View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_loading_more, parent, false);
            viewHolder = new MyAdapter.FooterViewHolder(footerView);
        } else if (viewType == 1923) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.border_post, parent, false);
            viewHolder = new MyAdapter.BorderViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.post, parent, false);
            viewHolder = new MyAdapter.ViewHolder(v);
        }
        return viewHolder;
	}

	/**
	 * Returns an empty string for a post whose initPost is 1. Otherwise it returns a relative time
	 * at second granularity, such as "5 minutes ago" for a post created 300 seconds earlier, in
	 * the device's language.
	 */
	public static String formatPostTime(ParseObject post) {
        String message;
        if (post.getInt("initPost") == 1) {
            message = "";
        } else {
            Date date = post.getCreatedAt();
            Calendar cal = Calendar.getInstance();
            long now = cal.getTimeInMillis();
            if (now - date.getTime() <= 0) {
                // a post dated in the future is shown as one second old
                cal.add(Calendar.SECOND, -1);
                // A post created at exactly the current millisecond also takes this branch, so it
                // too reads as one second old.
                message = DateUtils.getRelativeTimeSpanString(cal.getTimeInMillis(), now, DateUtils.SECOND_IN_MILLIS).toString();
            } else {
                message = DateUtils.getRelativeTimeSpanString(date.getTime(), cal.getTimeInMillis(), DateUtils.SECOND_IN_MILLIS).toString();
            }
        }
        return message;
    }

    /**
     * Position of the row last opened through openPostDetail. refreshSelectedItem,
     * setSelectedHidden and setSelectedCommentCount act on it after the detail screen returns.
     */
    private int selectedPosition;
    /**
     * Index of the ordering segment that gets clicked each time the header row is rebuilt: the
     * saved ordering, then the segment the user checks.
     */
    int selectedTypeIndex = 0;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void bindPostViewHolder(final RecyclerView.ViewHolder genericHolder, final int position, boolean needBindText) {
        if (genericHolder instanceof MyAdapter.ViewHolder) {
            final MyAdapter.ViewHolder viewHolder = (MyAdapter.ViewHolder) genericHolder;
            final ParseObject post = posts.get(position);

            Map paramsMap;
            // The server may leave out paramsMap for a post. An empty map then lets maxLines fall
            // back to 8.
            if (paramsMaps.get(position) != null) {
                paramsMap  = paramsMaps.get(position);
            } else {
                paramsMap = new HashMap<>();
            }
            final ParseObject hashtagObj = post.getParseObject("hashtag");
            // Hidden first because holders are recycled. Only the first row of the all list shows
            // the ordering segments.
            viewHolder.mSegmentedGroup.setVisibility(View.GONE);
            if (position == 0 && listType == 0) {
                viewHolder.mSegmentedGroup.setVisibility(View.VISIBLE);
                // The buttons are rebuilt on every bind of this row, so the old ones are removed
                // first to keep one button per entry of all_type_item.
                viewHolder.mSegmentedGroup.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                String[] allType = context.getResources().getStringArray(R.array.all_type_item);
                for (int i = 0; i < allType.length; i++) {
                    RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.radio_button_item, null);
                    radioButton.setText(allType[i]);
                    viewHolder.mSegmentedGroup.addView(radioButton);
                    PreferenceManager.getDefaultSharedPreferences(context);
                    // The saved segment is clicked before its listener is attached below, so
                    // restoring the selection does not start a reload.
                    if (i == selectedTypeIndex) {
                        radioButton.performClick();
                    }
                    final int which = i;
                    radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            // A radio group fires this for the button being unchecked as well as
                            // the one being checked, so every segment is disabled until the load
                            // ends. loadPosts enables them again through the segmentedGroup field
                            // when its feed callback or its no-network branch runs.
                            for (int j = 0; j < viewHolder.mSegmentedGroup.getChildCount(); j++) {
                                viewHolder.mSegmentedGroup.getChildAt(j).setEnabled(false);
                            }

                            segmentedGroup = viewHolder.mSegmentedGroup;
                            if (isChecked) {
                                // Segment 0 is all, 1 popular and 2 latest. The choice is saved as
                                // TYPE_ALL_POSITION, which the first constructor reads back.
                                if (which == 0) {
                                    popular = false;
                                    latest = false;
                                } else if (which == 1) {
                                    popular = true;
                                    latest = false;
                                } else if (which == 2) {
                                    popular = false;
                                    latest = true;
                                }
                                loadPosts("check SegmentedGroup");
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("TYPE_ALL_POSITION", which).apply();
                                selectedTypeIndex = which;
                            }
                        }
                    });
                }
                viewHolder.mSegmentedGroup.updateBackground();
            }
            viewHolder.mHashtag.setText(MyApplication.getPostTitle(hashtagObj));
			// In a hashtag list no listener is set, so the tag does not open the list it is
			// already in. Elsewhere it opens the single-hashtag screen for the post's hashtag.
			if (listType != 2) {
				viewHolder.mHashtag.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						Bundle b = new Bundle();
						b.putInt("mTypeOfList", 2);
						b.putString("hashtagId", hashtagObj.getObjectId());
						b.putString("title", hashtagObj.getString("hashtag"));
						intent.putExtras(b);
						intent.setClass(context, SingleHashtagActivity.class);
						context.startActivity(intent);
					}
				});
			}

			viewHolder.mAge.setVisibility(View.GONE);
			String age = post.getString("age");

			// Age shows only for user group 1, not on the current user's own posts, and only when
			// the post has an age.
			if (AppHelper.getUserGroup() == 1) {
				if (!ParseUser.getCurrentUser().getObjectId().equals(post.getParseUser("user").getObjectId())) {
					if (age != null) {
						viewHolder.mAge.setVisibility(View.VISIBLE);
						viewHolder.mAge.setText(age);
					}
				}
			}
			viewHolder.mNearby.setVisibility(View.GONE);
			viewHolder.mEpisode.setVisibility(View.GONE);

			// Nearby shows when the user's last known location is within the remote config's
			// nearbyRange of the post, 5 km if the config lacks it. With that default, a post 3.2
			// km away is marked and one 6 km away is not.
			if (MyApplication.lastLocation != null) {
				ParseGeoPoint userLocation = new ParseGeoPoint(
						MyApplication.lastLocation.getLatitude(),
						MyApplication.lastLocation.getLongitude());
				if (post.getParseGeoPoint("location") != null) {
					if (userLocation.distanceInKilometersTo(post
							.getParseGeoPoint("location")) < ParseConfig
							.getCurrentConfig().getDouble("nearbyRange", 5.0)) {
						viewHolder.mNearby.setVisibility(View.VISIBLE);
					}
				}
			}

            // A title that is null or empty hides the title view, so a recycled row never keeps an
            // old title.
            String title = post.getString("title");
            if (title != null && !title.isEmpty()) {
                viewHolder.mTitle.setVisibility(View.VISIBLE);
                viewHolder.mTitle.setText(title);
            }  else {
                viewHolder.mTitle.setVisibility(View.GONE);
            }


            // Drops taps within one second of the last accepted tap, then logs the view, records
            // the post as viewed and opens its detail.
            viewHolder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < DateUtils.SECOND_IN_MILLIS) {
                        return;
                    } else {
                        lastClickTime = SystemClock.elapsedRealtime();
                    }
                    HashMap<String, String> dimensions = new HashMap<>();
                    dimensions.put("by", "post");
                    Analytics.logEvent(context, "view_comment", dimensions);

                    recordViewedPost(position);
                    openPostDetail(post, position, hashtagObj);
                }
            });

			final String nickname = post.getString("nickname");
			// The underline is added to the existing paint flags. The text color comes from
			// nicknameColor and falls back to black; Color.parseColor throws on a string it cannot
			// parse.
			if (nickname != null && !nickname.isEmpty()) {
				viewHolder.mNickname.setVisibility(View.VISIBLE);
				viewHolder.mNickname.setPaintFlags(
						viewHolder.mNickname.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				viewHolder.mNickname.setText(nickname + "  ");
                if (post.getString("nicknameColor") != null) {
                    viewHolder.mNickname.setTextColor(Color.parseColor(post.getString("nicknameColor")));
                } else {
                    viewHolder.mNickname.setTextColor(Color.BLACK);
                }
				// Nickname lists leave the name untappable. Elsewhere it opens that nickname's
				// profile for result with request code 1823, passing #000000 when the post has no
				// color.
				if (listType != 5) {
					viewHolder.mNickname.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							Bundle b = new Bundle();
							b.putString("nickname", nickname);
                            if (post.getString("nicknameColor") != null) {
                                b.putString("nicknameColor", post.getString("nicknameColor"));
                            } else {
                                b.putString("nicknameColor", "#000000");
                            }
							intent.putExtras(b);
							intent.setClass(context, NicknameProfileActivity.class);
							((Activity) context).startActivityForResult(intent, 1823);
						}
					});
				}
			} else {
				viewHolder.mNickname.setVisibility(View.GONE);
			}

			// episodeIndex counts from 0, so a post with index 0 shows as episode 1.
			int episodeIndex = post.getInt("episodeIndex");
			String serialId = post.getParseObject("serialId") == null ? null : post.getParseObject("serialId").getObjectId();
			if (serialId != null) {
				viewHolder.mEpisode.setVisibility(View.VISIBLE);
				viewHolder.mEpisode.setText(context.getString(R.string.episode_text, episodeIndex + 1));

				// Serial lists leave the episode label untappable; elsewhere it opens the serial
				// screen for the post's serialId.
				if (listType != 6) {
					final String finalSerialId = serialId;
					viewHolder.mEpisode.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							Bundle b = new Bundle();
							b.putString("serialId", finalSerialId);
							intent.putExtras(b);
							intent.setClass(context, SerialActivity.class);
							context.startActivity(intent);
						}
					});
				}
			}

			// A hidden post shows the notice in the light tertiary color, even on payload rebinds.
			// Its border, image and link preview are skipped.
			if (hiddenFlags.get(position)) {
                viewHolder.mText.setText(context.getString(R.string.this_post_is_hidden));
                viewHolder.mText.setTextColor(ContextCompat.getColor(context, android.R.color.tertiary_text_light));
            }else {

				// Only borderIndex 1 sets a drawable here. addPosts gives the bordered layout to
				// any borderIndex above 0.
				if (viewHolder instanceof BorderViewHolder) {
                    BorderViewHolder borderViewHolder = (BorderViewHolder) viewHolder;
                    if (post.getInt("borderIndex") == 1) {
                        borderViewHolder.mBorder.setBackgroundResource(R.drawable.mothers_day_border);
                    }
                }
				String text = post.getString("text");
				// Removes trailing whitespace and line breaks, so "hi \n\n" becomes "hi". A post
				// without text throws here.
				text = text.replaceFirst("[\\n\\s]+$", "");
                int maxLines = 8;
                if (paramsMap.get("maxLines") != null) {
                    maxLines = (int) paramsMap.get("maxLines");
                }
                if (needBindText) {
                    viewHolder.mText.setText(text);
                    viewHolder.mText.setEllipsis(context.getString(R.string.see_more));
                    viewHolder.mText.setMaxLines(maxLines);
                    viewHolder.mText.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                    viewHolder.mText.setOnClickCallback(new EllipsizingTextView.ClickCallback() {
                        @Override
                        public void onLinkClick(String url) {
                            LinkUtils.openLink(context, url);
                        }

                        @Override
                        public void onEllipsisClick() {
                            // Tapping "see more" performs a tap on the row, so it passes the same
                            // one-second guard and opens the detail screen.
                            viewHolder.mRelativeLayout.performClick();
                        }
                    });
                }
			}

            viewHolder.mTitleDateTime.setText(formatPostTime(post));
            viewHolder.mActionLikeText.setText(String.valueOf(post.getInt("likesCount")));

            // The count comes from commentCounts instead of the post, so a value patched through
            // setCommentCount is what shows.
            viewHolder.mActionCommentText.setText(String.valueOf(commentCounts.get(position)));
            if (MyApplication.customizedButtonTextEnabled) {
                // A post without its own label gets the plain one, not the recycled row's last label.
                String likeLabel = post.getString("customizedButtonText") != null
                        ? post.getString("customizedButtonText") : context.getString(R.string.like);
                viewHolder.mActionLike.setTextOff(likeLabel);
                viewHolder.mActionLike.setTextOn(likeLabel);
            }

			// The image shows only for a post that is not hidden and has an imageUrl. The else
			// branch replaces the click listener with an empty one and clears the drawable, so a
			// recycled row shows no old image.
			if (!hiddenFlags.get(position) && post.getString("imageUrl") != null) {
                viewHolder.mImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        Bundle b = new Bundle();
                        b.putString("imageUrl", post.getString("imageUrl"));
                        intent.putExtras(b);
                        intent.setClass(context, FullscreenImageActivity.class);
                        context.startActivity(intent);
                    }
                });

                viewHolder.mImage.setVisibility(View.VISIBLE);
                // Picasso fits the image inside the view with a loading placeholder, and the scale
                // type is then set to CENTER.
                Picasso.with(context).load(post.getString("imageUrl")).placeholder(R.drawable.loading)
                        .noFade()
                        .fit().centerInside().into(viewHolder.mImage);
                viewHolder.mImage.setScaleType(ImageView.ScaleType.CENTER);
				// The camera icon shows only for photos marked isCamera; tapping it shows an
				// indefinite snackbar whose OK action only dismisses it.
				if (post.getBoolean("isCamera")) {
					viewHolder.mIsCameraIcon.setVisibility(View.VISIBLE);
					viewHolder.mIsCameraIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Snackbar snackbar = Snackbar.make(((Activity) context).findViewById(android.R.id.content), context
									.getString(R.string.photo_is_taken_by_camera), Snackbar.LENGTH_INDEFINITE
							).setAction(context.getString(R.string.OK), new View.OnClickListener() {
								@Override
								public void onClick(View view) {

								}
							}).setActionTextColor(Color.GREEN);
							snackbar.show();
						}
					});
				} else {
					viewHolder.mIsCameraIcon.setVisibility(View.GONE);
				}
			} else {
				viewHolder.mImage.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {}
				});
				viewHolder.mImage.setVisibility(View.GONE);
				viewHolder.mImage.setImageDrawable(null);
				viewHolder.mIsCameraIcon.setVisibility(View.GONE);
			}
			// The listener is removed before setChecked, so restoring a recycled row's stored like
			// state does not count as a tap by the user.
			viewHolder.mActionLike.setOnCheckedChangeListener(null);
			// LikeStore keeps "true" or "false" strings per post id; a missing entry counts as not
			// liked.
			String value = LikeStore.getInstance(context).get(post.getObjectId());
			if (value == null) {
				viewHolder.mActionLike.setChecked(false);
			} else {
				viewHolder.mActionLike.setChecked(Boolean.valueOf(value));
			}
			viewHolder.mActionLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String storedValue = LikeStore.getInstance(context).get(post.getObjectId());

                    boolean isLiked;
                    if (storedValue == null) {
                        isLiked = false;
                    } else {
                        isLiked = Boolean.valueOf(storedValue);
                    }

					// Only a change against the stored state reaches the server. Checking an
					// unliked post adds the user to likedUsers and 1 to likesCount, unchecking a
					// liked one reverses both, and the new state is stored locally without waiting
					// for the background save.
					if (isChecked && !isLiked) {
						Analytics.logEvent(context, "like");

						post.getRelation("likedUsers").add(ParseUser.getCurrentUser());
						post.increment("likesCount");
                        post.saveInBackground();
						LikeStore.getInstance(context).put(post.getObjectId(), String.valueOf(true));
					} else if (!isChecked && isLiked) {
						Analytics.logEvent(context, "unlike");

						post.getRelation("likedUsers").remove(ParseUser.getCurrentUser());
						post.increment("likesCount", -1);
						post.saveInBackground();
						LikeStore.getInstance(context).put(post.getObjectId(), String.valueOf(false));
					}

					// The count shown comes from the locally changed post, so 4 becomes 5 right
					// after a like.
					viewHolder.mActionLikeText.setText(String.valueOf(post.getInt("likesCount")));
                    viewHolder.mActionCommentText.setText(String.valueOf(commentCounts.get(position)));
				}
			});

			// Same guard and destination as the row click; only the analytics "by" value differs.
			viewHolder.mActionComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < DateUtils.SECOND_IN_MILLIS) {
                        return;
                    } else {
                        lastClickTime = SystemClock.elapsedRealtime();
                    }

					HashMap<String, String> dimensions = new HashMap<>();
					dimensions.put("by", "comment_button");
					Analytics.logEvent(context, "view_comment", dimensions);

					recordViewedPost(position);
					openPostDetail(post, position, hashtagObj);
				}
			});
            viewHolder.mActionShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String[] popupItems;
                    // Owners get three menu items and others a fourth, block this post. The first
                    // three are the same in both arrays, so the indexes checked below match both.
                    if (ParseUser.getCurrentUser().getObjectId().equals(post.getParseUser("user").getObjectId())) {
                        popupItems = new String[] {
                                context.getString(R.string.share_to),
                                context.getString(R.string.copy_to_clipboard),
                                context.getString(R.string.i_dont_want_to_see_this)
                        };
                    } else {
                        popupItems = new String[] {
                                context.getString(R.string.share_to),
                                context.getString(R.string.copy_to_clipboard),
                                context.getString(R.string.i_dont_want_to_see_this),
                                context.getString(R.string.block_this_post)
                        };
                    }
                    new AlertDialog.Builder(context)
                        .setItems(popupItems, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // Shares a link to the post's web page, built from its object
                                    // id, as plain text through the system chooser.
                                    String link = "http://www.app-site.example/posts/" + post.getObjectId() + "/";
                                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, link);
                                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
                                } else if (which == 1) {
                                    // Copies the post text under the app name label; any exception
                                    // while copying is caught and ignored.
                                    try {
                                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText(context.getString(R.string.app_name), post.getString("text"));
                                        clipboard.setPrimaryClip(clip);
                                    } catch (Exception e) {
                                    }
                                } else if (which == 2) {
                                    // A row already hidden is left as it is. Otherwise the post's
                                    // flagsCount goes up by one, the user is added to flaggedUsers
                                    // without duplicates, the save is queued with saveEventually,
                                    // and the row is hidden at once.
                                    if (!hiddenFlags.get(position)) {
                                        post.increment("flagsCount");
                                        post.addUnique("flaggedUsers", ParseUser.getCurrentUser().getObjectId());
                                        post.saveEventually();
                                        hiddenFlags.set(position, true);
                                        notifyDataSetChanged();
                                    }
                                } else if (which == 3) {
                                    // Asks for confirmation, then calls blockPoster with the
                                    // poster's id and the post id. A "done" dialog follows success
                                    // while the activity is alive, and an error goes to the
                                    // session error handler.
                                    if (!((Activity) context).isFinishing()) {
                                        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                                            .setMessage(context.getString(R.string.block_this_post_dialog_text))
                                            .setTitle(context.getString(R.string.block_this_post))
                                            .setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int buttonId) {
                                                    HashMap<String, Object> params = new HashMap<>();
                                                    params.put("userId", post.getParseObject("user").getObjectId());
                                                    params.put("postId", post.getObjectId());
                                                    params.put("block", true);
                                                    Crashlytics.log("blockPoster@MyAdapter");
                                                    ParseCloud.callFunctionInBackground("blockPoster", params, new FunctionCallback<Boolean>() {
                                                        @Override
                                                        public void done(Boolean object, ParseException e) {
                                                            if (e == null) {
                                                                if (!((Activity) context).isFinishing()) {
                                                                    new AlertDialog.Builder(context)
                                                                        .setMessage(context.getString(R.string.done))
                                                                        .setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                dialog.dismiss();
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
                                            .show();
                                        // Runs after show(), since the dialog's message view is
                                        // looked up only then; it widens the message's line
                                        // spacing to 1.4.
                                        TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
                                        messageText.setLineSpacing(0, 1.4f);
                                    }
                                }
                            }
                        })
                        .show();
                }
            });

            // The preview shows only for a post that is not hidden and has a linkTitle. The title
            // is read as HTML, and a missing or blank linkImage clears the image view.
            if (!hiddenFlags.get(position) && post.getString("linkTitle") != null) {
				viewHolder.mLinkTitle.setText(Html.fromHtml(post.getString("linkTitle")));
				if (post.getString("linkImage") != null && post.getString("linkImage").trim().length() > 0) {
					Picasso.with(context).load(post.getString("linkImage")).placeholder(R.drawable.loading)
							.noFade()
							.fit().centerInside()
							.into(viewHolder.mLinkImage);
					viewHolder.mLinkImage.setScaleType(ImageView.ScaleType.CENTER);
				} else {
					viewHolder.mLinkImage.setImageDrawable(null);
				}
				viewHolder.mLinkContent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						HashMap<String, String> map = new HashMap<>();
						map.put("link", post.getString("linkUrl"));
						Analytics.logEvent(context, "go_to_link", map);
						// Logs the link, then opens linkUrl through LinkUtils.
						LinkUtils.openLink(context, Uri.parse(post.getString("linkUrl")).toString());
					}
				});
				viewHolder.mLinkContent.setVisibility(View.VISIBLE);
			} else {
				viewHolder.mLinkContent.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position, List<Object> payloads) {
	    // Any non-empty payload, such as the false sent by refreshSelectedItem, rebinds the row
	    // without resetting its text view.
	    if (payloads != null && payloads.size() != 0) {
            bindPostViewHolder(genericHolder, position, false);
        } else {
            bindPostViewHolder(genericHolder, position, true);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
        // Used when RecyclerView has no payload list to pass, so the row is fully bound.
        bindPostViewHolder(genericHolder, position, true);
    }

    @Override
    public int getItemViewType(int position) {
        // the row after the last post is the loading footer or the end footer
        if (position == posts.size()) {
            // 9527 while more pages may come, 6789 once the end is reached.
            if (hasMore) {
                return 9527;
            } else {
                return 6789;
            }
        }
        return itemViewTypes.get(position);
    }

	@Override
	public int getItemCount() {
		// An empty list shows no footer at all; otherwise one footer row follows the posts, so 20
		// posts give 21 items.
		if (posts.size() == 0) {
			return 0;
		} else {
			return posts.size() + 1;
		}
	}

    /**
     * Set by the id constructor for hashtag and nickname lists and sent with their requests.
     */
    private String hashtag;
	private String nickname;
    /**
     * The group whose segments a checked segment last disabled; loadPosts enables its children
     * again when a feed load ends or the network is down.
     */
    SegmentedGroup segmentedGroup;

    /**
     * Replaces the whole list with a fresh first page. Without a network connection it shows a
     * dialog instead, and without a current user id it does nothing. The cloud function depends on
     * listType: getPosts_up for 0, 1 and 2, otherwise getHeartPosts, getMyPosts, getNicknamePosts,
     * getSerialPosts or getCarerPosts. Only getPosts_up resets scroll state and can report more
     * pages.
     */
    public void loadPosts(String onMethod) {

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // ParseUser.getCurrentUser() must not be null here, or the call on it throws.
            String userId = ParseUser.getCurrentUser().getObjectId();
            if (userId != null) {
                requestCount++;
                if (!swipeRefreshLayout.isRefreshing()) {
                    // setRefreshing goes through post, so it runs on the view's message queue
                    // after this method returns.
                    swipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(true);
                        }
                    });
                }

                HashMap<String, Object> params = new HashMap<>();
                // Every list type sends the same base parameters: a fixed version number, the list
                // type, the ordering flag, the location when known, and the timezone offset.
                params.put("version", 141);
				params.put("typeOfList", listType);

                HashMap<String, String> map = new HashMap<>();
                // latest wins when both flags are set, and map records the chosen ordering for
                // analytics.
                if (latest) {
                    params.put("latest", true);
                    map.put("type", "latest");
                } else if (popular) {
                    params.put("popular", true);
                    map.put("type", "popular");
                } else {
                    map.put("type", "all");
                }
                Analytics.logEvent(context, "get_newsfeed_whit_type", map);

                Location lastLocation = MyApplication.lastLocation;

                if (lastLocation != null) {
                    AppLog.debug("Location: %s", lastLocation.toString());
                    params.put("latitude", lastLocation.getLatitude());
                    params.put("longitude", lastLocation.getLongitude());
                } else {
                    AppLog.debug("Location is null...");
                }
                params.put("timezone", AppHelper.getTimezoneOffsetHours());

                // the context is not always a MainActivity
                try {
                    // A filter set on the main activity is sent as specialPostId and cleared after
                    // the next successful feed load.
                    if (((MainActivity) context).mainFilter != null) {
                        params.put("specialPostId", ((MainActivity) context).mainFilter);
                    }
                } catch (Exception e) {
                }

                try {
                    if (listType == 0 || listType == 2 || listType == 1) {
                        map = new HashMap<>();
                        map.put("by", onMethod);
                        map.put("whichTab", String.valueOf(listType));
                        Analytics.logEvent(context, "get_newsfeed", map);

                        // Adds one to a counter on the current user and saves it in the background
                        // before each feed request.
                        ParseUser.getCurrentUser().increment("getNewsFeedCountFromApp");
                        ParseUser.getCurrentUser().saveInBackground();

                        // Scroll state goes along only when a previous load has set newsfeedId.
                        putScrollInformation(params);
                        if (listType == 2) {
                            if (hashtag != null) {
                                params.put("hashtag", hashtag);
                            } else if (hashtagObject != null) {
                                params.put("hashtag", hashtagObject.getObjectId());
                            }
                        }
                        // Hashtag lists always ask for latest ordering, whatever the segment flags
                        // say.
                        if (listType == 2) {
                            params.put("latest", true);
                        }
                        Crashlytics.log("getPosts_up@MyAdapter");
                        ParseCloud.callFunctionInBackground("getPosts_up", params, new FunctionCallback<ArrayList<Map>>() {
                            @Override
                            public void done(ArrayList<Map> resultMapList, ParseException e) {
                                // On success every parallel list is cleared and refilled before
                                // notifyDataSetChanged, which keeps them aligned. hasMore is true
                                // only if this page had posts, and scroll state restarts from this
                                // result's newsfeedId.
                                if (e == null) {
                                    itemViewTypes.clear();
                                    posts.clear();
                                    hiddenFlags.clear();
                                    paramsMaps.clear();
                                    commentCounts.clear();
                                    addPosts(resultMapList);
                                    hasMore = resultMapList.size() > 0;
                                    resetScrollState(resultMapList);
                                    notifyDataSetChanged();
                                    // After a load on the main screen, the filter is used up. The
                                    // pager badge is set to 0 when the first page is current, and
                                    // otherwise to Random.nextInt(30) + 8, a value from 8 to 37.
                                    if (context instanceof MainActivity) {
                                        ((MainActivity) context).mainFilter = null;
                                        if (((MainActivity) context).mViewPager.getCurrentItem() == 0) {
                                            ((MainActivity) context).pagerAdapter.setBadgeCount(0);
                                        } else {
                                            Random random = new Random();
                                            ((MainActivity) context).pagerAdapter.setBadgeCount(random.nextInt(30) + 8);
                                        }
                                    }
                                } else {
                                    handleError(e);
                                }
                                // Runs after both success and failure: it stops the spinner and
                                // enables the ordering segments again.
                                swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(false);
                                        if (segmentedGroup != null) {
                                            for (int j = 0; j < segmentedGroup.getChildCount(); j++) {
                                                segmentedGroup.getChildAt(j).setEnabled(true);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    } else if (listType == 9) {
                        Crashlytics.log("getHeartPosts@MyAdapter");
                        ParseCloud.callFunctionInBackground("getHeartPosts", params, new FunctionCallback<ArrayList<Map>>() {
                            @Override
                            public void done(ArrayList<Map> resultMapList, ParseException e) {
                                if (e == null) {
                                    // The heart list stores its size as FAVORITE_POSTS_COUNT. Like
                                    // the other single-call lists below, it sets hasMore false, so
                                    // the end footer shows.
                                    PreferenceManager.getDefaultSharedPreferences(context)
                                            .edit().putInt("FAVORITE_POSTS_COUNT", resultMapList.size()).apply();
                                    itemViewTypes.clear();
                                    posts.clear();
                                    hiddenFlags.clear();
                                    paramsMaps.clear();
                                    commentCounts.clear();
                                    addPosts(resultMapList);
                                    hasMore = false;

                                    notifyDataSetChanged();
                                } else {
                                    handleError(e);
                                }

                                swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        });
                    } else if (listType == 8) {
                        Crashlytics.log("getMyPosts@MyAdapter");
                        ParseCloud.callFunctionInBackground("getMyPosts", params, new FunctionCallback<ArrayList<Map>>() {
                            @Override
                            public void done(ArrayList<Map> objects, ParseException e) {
                                if (e == null) {
                                    itemViewTypes.clear();
                                    posts.clear();
                                    hiddenFlags.clear();
                                    paramsMaps.clear();
                                    commentCounts.clear();
                                    addPosts(objects);
                                    hasMore = false;

                                    notifyDataSetChanged();
                                } else {
                                    handleError(e);
                                }

                                swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        });
                    } else if (listType == 5) {
                        // The nickname set by the id constructor picks whose posts are returned.
                        params.put("nickname", nickname);

                        Crashlytics.log("getNicknamePosts@MyAdapter");
                        ParseCloud.callFunctionInBackground("getNicknamePosts", params, new FunctionCallback<ArrayList<Map>>() {
                            @Override
                            public void done(ArrayList<Map> resultMapList, ParseException e) {
                                if (e == null) {
                                    itemViewTypes.clear();
                                    posts.clear();
                                    hiddenFlags.clear();
                                    paramsMaps.clear();
                                    commentCounts.clear();
                                    addPosts(resultMapList);
                                    hasMore = false;

                                    notifyDataSetChanged();
                                } else {
                                    handleError(e);
                                }

                                swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        });
                    } else if (listType == 6) {
                        // For serial lists, the method argument is the serial id.
                        params.put("serialId", onMethod);

                        Crashlytics.log("getSerialPosts@MyAdapter");
                        ParseCloud.callFunctionInBackground("getSerialPosts", params, new FunctionCallback<ArrayList<Map>>() {
                            @Override
                            public void done(ArrayList<Map> resultMapList, ParseException e) {
                                if (e == null) {
                                    itemViewTypes.clear();
                                    posts.clear();
                                    hiddenFlags.clear();
                                    paramsMaps.clear();
                                    commentCounts.clear();
                                    addPosts(resultMapList);
                                    hasMore = false;

                                    notifyDataSetChanged();
                                } else {
                                    handleError(e);
                                }

                                swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        });
                    } else if (listType == -999) {
                        Crashlytics.log("getCarerPosts@MyAdapter");
                        ParseCloud.callFunctionInBackground("getCarerPosts", params, new FunctionCallback<ArrayList<Map>>() {
                            @Override
                            public void done(ArrayList<Map> resultMapList, ParseException e) {
                                if (e == null) {
                                    itemViewTypes.clear();
                                    posts.clear();
                                    hiddenFlags.clear();
                                    paramsMaps.clear();
                                    commentCounts.clear();
                                    addPosts(resultMapList);
                                    hasMore = false;

                                    notifyDataSetChanged();
                                } else {
                                    handleError(e);
                                }

                                swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        });
                    } else {
                        // Any other list type loads nothing and only stops the spinner.
                        swipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                } catch (ClassCastException e) {
                    // A ClassCastException raised in this block is logged and, while the activity
                    // is alive, shown as the server error snackbar.
                    AppHelper.logError(e);
                    if (!((Activity) context).isFinishing()) {
                        Snackbar.make(((Activity) context).findViewById(android.R.id.content), context.getString(R.string.server_is_bad),
                                Snackbar.LENGTH_INDEFINITE)
                                .setAction(context.getString(R.string.OK), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) { }
                                }).setActionTextColor(Color.GREEN)
                                .show();
                    }
                }
            }
        } else {
            // The spinner is stopped here as well, since a refresh gesture may have started it, and
            // the ordering segments disabled by a checked segment are enabled again.
            new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.no_network))
                .setMessage(null)
                .setPositiveButton(context.getString(R.string.OK), null)
                .show();
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                    if (segmentedGroup != null) {
                        for (int j = 0; j < segmentedGroup.getChildCount(); j++) {
                            segmentedGroup.getChildAt(j).setEnabled(true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Appends the next page to the list through getPosts_down, sending the same base parameters as
     * loadPosts plus the scroll state. It does not start or stop the spinner and clears no list,
     * so the new rows are inserted after the existing posts.
     */
    public void loadMorePosts() {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String userId = ParseUser.getCurrentUser().getObjectId();
            if (userId != null) {
                requestCount++;
                HashMap<String, String> map = new HashMap<>();
                map.put("whichTab", String.valueOf(listType));
                Analytics.logEvent(context,  "get_newsfeed(down)", map);

                HashMap<String, Object> params = new HashMap<>();
                params.put("version", 141);
				params.put("typeOfList", listType);

                // Unlike loadPosts, both ordering flags are sent when both are set.
                if (latest) {
                    params.put("latest", true);
                }
                if (popular) {
                    params.put("popular", true);
                }

                Location lastLocation = MyApplication.lastLocation;

                if (lastLocation != null) {
                    AppLog.debug("Location (getPosts_down): %s", lastLocation.toString());
                    params.put("latitude", lastLocation.getLatitude());
                    params.put("longitude", lastLocation.getLongitude());
                } else {
                    AppLog.debug("Location is null...");
                }
                params.put("timezone", AppHelper.getTimezoneOffsetHours());

                // putScrollInformation writes the same value again when newsfeedId is set; without
                // it, this is the only scroll value sent.
                params.put("pageCount", pageCount + 1);
                putScrollInformation(params);

                if (listType == 2) {
                    if (hashtag != null) {
                        params.put("hashtag", hashtag);
                    } else if (hashtagObject != null) {
                        params.put("hashtag", hashtagObject.getObjectId());
                    }
                }
                // Hashtag lists always ask for latest ordering, as their first page does.
                if (listType == 2) {
                    params.put("latest", true);
                }
                try {
                    Crashlytics.log("getPosts_down@MyAdapter");
                    ParseCloud.callFunctionInBackground("getPosts_down", params, new FunctionCallback<ArrayList<Map>>() {
                        @Override
                        public void done(ArrayList<Map> resultMapList, ParseException e) {
                            if (e == null) {
                                // oldSize is read before addPosts, so the insert starts at the old
                                // footer position: 20 posts plus 10 new ones inserts rows 20 to 29
                                // and moves the footer to 30.
                                int oldSize = posts.size();

                                addPosts(resultMapList);
                                // Viewed ids restart for each page, while pageCount and the last
                                // visible post carry on.
                                clearViewedPosts();

                                // An empty page sets hasMore false, and so does a failed request,
                                // so the footer switches to the end layout when it is next bound.
                                hasMore = resultMapList.size() > 0;
                                pageCount++;
                                notifyItemRangeInserted(oldSize, resultMapList.size());
                            } else {
                                handleError(e);
                                hasMore = false;
                            }
                            // Counts every finished request, whether it added posts or failed.
                            downloadCount++;
                        }
                    });
                } catch (ClassCastException e) {
                    AppHelper.logError(e);
                    if (!((Activity) context).isFinishing()) {
                        Snackbar.make(((Activity) context).findViewById(android.R.id.content), context.getString(R.string.server_is_bad),
                                Snackbar.LENGTH_INDEFINITE)
                                .setAction(context.getString(R.string.OK), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) { }
                                }).setActionTextColor(Color.GREEN)
                                .show();
                    }
                }
            }
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.no_network))
                    .setMessage(null)
                    .setPositiveButton(context.getString(R.string.OK), null)
                    .show();
        }
    }

    /**
     * Publishes the post and its position through MyApplication, keeps the position for the
     * selected* methods, and starts DetailActivity for result with request code 5555. The bundle
     * carries the hidden notice in place of the text for a hidden post, and a flag naming the list
     * the post came from.
     */
    private void openPostDetail(ParseObject post, int position, ParseObject hashtagObj) {
        MyApplication.currentPost = post;
        MyApplication.currentPostPosition = position;
        selectedPosition = position;
        Intent intent = new Intent();
        Bundle b = new Bundle();
        AppHelper.fillPostBundle(b, post, hashtagObj, context);
        b.putBoolean("showKeyboard", false);
        if (hiddenFlags.get(position)) {
            b.putString("text", context.getString(R.string.this_post_is_hidden));
            b.putBoolean("isBanned", true);
        } else {
            b.putString("text", post.getString("text"));
            b.putBoolean("isBanned", false);
        }


        // Each listed type adds its own origin extra, and nickname lists pass the post's nickname
        // color. Other types, such as -999, add none.
        if (this.listType == 5) {
            b.putString("nicknameProfileColor", post.getString("nicknameColor"));
        } else if (this.listType == 6) {
            b.putBoolean("fromSerial", true);
        } else if (this.listType == 2) {
            b.putBoolean("fromSingleHashtag", true);
        } else if (this.listType == 8) {
            b.putBoolean("fromMe", true);
        } else if (this.listType == 1) {
            b.putBoolean("fromLatest", true);
        } else if (this.listType == 9) {
            b.putBoolean("fromHeart", true);
        } else if (this.listType == 0) {
            b.putBoolean("fromAll", true);
        }

        // Logs a "View Comment" event with the user's decidedCountry and "newsfeed" as its origin.
        Answers.getInstance()
                .logCustom(new CustomEvent("View Comment")
                        .putCustomAttribute("country", ParseUser.getCurrentUser().getString("decidedCountry"))
                        .putCustomAttribute("from", "newsfeed"));

        intent.putExtras(b);
        intent.setClass(context, DetailActivity.class);
        // Inside a fragment the slide transition is added; otherwise the default transition is
        // used.
        if (fragment != null) {
            ((Activity) context).startActivityForResult(intent, 5555);
            ((Activity) context).overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
        } else {
            ((Activity) context).startActivityForResult(intent, 5555);
        }

    }

    /**
     * Passes the error to the session handler, then reads its message as JSON. Code 405 shows the
     * blocked dialog and any other code the server error snackbar, both only while the activity is
     * alive. A message that is not JSON also shows the snackbar. The error is logged in every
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
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                } else {
                    Snackbar.make(((Activity) context).findViewById(android.R.id.content), context.getString(R.string.server_is_bad),
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(context.getString(R.string.OK), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) { }
                            }).setActionTextColor(Color.GREEN)
                            .show();
                }
            }
        } catch (JSONException e1) {
            Snackbar.make(((Activity) context).findViewById(android.R.id.content), context.getString(R.string.server_is_bad),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(context.getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { }
                    }).setActionTextColor(Color.GREEN)
                    .show();
        }
        AppHelper.logError(e);
    }

    /**
     * Adds one entry to each parallel list per result map, in result order. Each map must hold the
     * post under "parseObj", and each post must have a user.
     */
    private void addPosts(ArrayList<Map> posts) {
        for (Map resultMap : posts) {
            ParseObject post = (ParseObject) resultMap.get("parseObj");
            // 1923: bordered post, 9876: plain post
            if (post.getInt("borderIndex") > 0) {
                this.itemViewTypes.add(1923);
            } else {
                this.itemViewTypes.add(9876);
            }
            this.posts.add(post);
            this.commentCounts.add(post.getInt("commentsCount"));
            // addPosts does not mark the user's own posts hidden; other posts are marked when
            // isBanned is 1 or when flaggedUsers holds the current user's id.
            if (post.getParseUser("user").getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                this.hiddenFlags.add(false);
            } else {
                if (post.getInt("isBanned") == 1) {
                    this.hiddenFlags.add(true);
                } else if (post.getList("flaggedUsers") != null &&
                        post.getList("flaggedUsers").contains(ParseUser.getCurrentUser().getObjectId())) {
                    this.hiddenFlags.add(true);
                } else {
                    this.hiddenFlags.add(false);
                }
            }
            // May add null when the map lacks paramsMap; bindPostViewHolder then uses an empty
            // map.
            this.paramsMaps.add((Map) resultMap.get("paramsMap"));
        }
    }

    public void setCommentCount(int position, int commentCount) {
        // Positions at or past the end of the list are ignored; the row must be rebound for the
        // new count to show.
        if (position < commentCounts.size()) {
            commentCounts.set(position, commentCount);
        }
    }

    public void refreshSelectedItem() {
        // Passes false as a payload, so the row is rebound without resetting its text view.
        notifyItemChanged(selectedPosition, false);
    }

    public void setSelectedHidden(boolean value) {
        // Acts on the row last opened through openPostDetail.
        setHidden(selectedPosition, value);
    }

    public void setSelectedCommentCount(int cnt) {
        // Acts on the row last opened, so the count returned by the detail screen lands on the
        // right post.
        setCommentCount(selectedPosition, cnt);
    }
}
