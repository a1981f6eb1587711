/*
 * Builds the profile tab: a post list whose header shows reward, post, followed-nickname and
 * favorite counts, plus a nickname spinner that switches which posts the list loads and a dialog
 * for creating nicknames. onCreateView binds views and makes the spinner adapter, then
 * setupRecyclerView inflates the header and wires its controls. onResume posts runnables that
 * fetch nicknames, reward info and followed nicknames from Parse; nickname and follow fetches
 * retry after five seconds while resumed, and onPause cancels all pending runs. EventBus events
 * delivered between onStart and onStop reload posts or scroll to the top.
 */
package app.honestly;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.honestly.widget.ScrollingLinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.mikepenz.entypo_typeface_library.Entypo;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.AppHelper;
import de.greenrobot.event.EventBus;
import unnamed.GroupChangedEvent;
import com.mikepenz.iconics.IconicsDrawable;
import unnamed.LengthLimitTextWatcher;
import unnamed.ScrollToTopEvent;
import unnamed.SessionErrorHandler;
import unnamed.SpacingItemDecoration;

/**
 * The gesture listener is used only for onFling, to show or hide the go-to-top button; every other
 * callback returns false or does nothing.
 */
public class ProfileFragment extends Fragment implements GestureDetector.OnGestureListener {
	public ProfileFragment() {
	}
	@BindView(R.id.recycler_view) RecyclerView mRecyclerView;
	@BindView(R.id.swipe_refresh_layout) SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.go_to_top_iv) ImageView mGoToTop;
	/**
	 * On a fast fling the go-to-top button appears only when the first visible position is greater
	 * than this, so with 2 the list must be at position 3 or later.
	 */
	private int showTopThreshold = 2;
	private Spinner nicknameSpinner;
	private View rootView;
	private Context context;
	private Fragment hostFragment;
	private RelativeLayout rewardLayout;
	private TextView rewardCountView;
	private TextView unreadRewardView;
	private TextView postCountView;
	private RelativeLayout followLayout;
	private TextView followCountView;
	private RelativeLayout favoriteLayout;
	private TextView favoriteCountView;
	/**
	 * Fed from the list's touch listener in setupRecyclerView.
	 */
	private GestureDetector gestureDetector = new GestureDetector(this);
	/**
	 * Each handler and runnable pair is posted in onResume and removed in onPause or after a
	 * successful reply.
	 */
	private Handler nicknameHandler = new Handler();
	private Runnable nicknameRunnable = new Runnable() {
		public void run() {
			fetchNicknames();
		}
	};
	/**
	 * Reward fetches are never reposted after a failure; they only run again on the next onResume,
	 * subject to the one-minute throttle.
	 */
	private Handler rewardHandler = new Handler();
	private Runnable rewardRunnable = new Runnable() {
		@Override
		public void run() {
			fetchRewardInfo();
		}
	};
	/**
	 * Runs a non-user fetch, which only queries while followedNicknames is still null.
	 */
	private Handler followHandler = new Handler();
	private Runnable followRunnable = new Runnable() {
		@Override
		public void run() {
			fetchFollowedNicknames(false);
		}
	};
	/**
	 * Milliseconds used by every count animation in the header.
	 */
	private int animationDuration = 300;
	/**
	 * Starting at 0 lets the first fetchRewardInfo call pass the one-minute check.
	 */
	private long lastRewardFetchTime = 0;
	private int lastSyncedOffset = 0;
	/**
	 * Compared with the fling's vertical velocity in pixels per second.
	 */
	private int flingVelocityThreshold = 3000;

	public static ProfileFragment newInstance(){
		return new ProfileFragment();
	}
	/**
	 * Static, so it outlives this fragment and is shared by later instances. It stays null until
	 * the first successful follow query, and while null the follow dialog does not open.
	 */
	public static ArrayList<MyApplication.StringPair> followedNicknames;
	private ProfileAdapter profileAdapter;
    private ScrollingLinearLayoutManager layoutManager;

	/**
	 * nicknameAdapter must exist before setupRecyclerView runs, because setupNicknameSpinner hands
	 * it to the spinner. context and hostFragment are set here for the listeners created later.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_profile, container, false);
		ButterKnife.bind(this, rootView);
		context = getActivity();
		hostFragment = this;
		mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.black);
		mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// profileAdapter is created in setupRecyclerView, so a pull before that does
				// nothing.
				if(profileAdapter!=null){
					profileAdapter.loadPosts("refresh_list");
				}
			}
		});
        mGoToTop.setImageDrawable(new IconicsDrawable(getActivity()).icon(Entypo.Icon.ent_arrow_bold_up).sizeDp(20).color(Color.WHITE));
        mGoToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls smoothly to the first item and hides the button right away, without
                // waiting for the idle check in the scroll listener.
                mRecyclerView.setScrollContainer(false);
                mRecyclerView.smoothScrollToPosition(0);
                mGoToTop.setVisibility(View.GONE);
            }
        });
		nicknameAdapter = new NicknameSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item);
		setupRecyclerView();
		return rootView;
	}

	/**
	 * Wires the list, its adapter and header, and the header controls, and starts the favorite
	 * count. It depends on mRecyclerView, mSwipeRefreshLayout and mGoToTop already being bound.
	 */
	private void setupRecyclerView() {
        mRecyclerView.addItemDecoration(new SpacingItemDecoration(38, false, false));
        layoutManager = new ScrollingLinearLayoutManager(getActivity(),ScrollingLinearLayoutManager.VERTICAL,false);
        mRecyclerView.setLayoutManager(layoutManager);
        // When the post count is already shown, the listener animates from the displayed number to
        // the new one. For example, 5 to 8 steps through 6 and 7 over 300 ms. The first report
        // sets the text directly and then makes it visible.
        profileAdapter = new ProfileAdapter(getActivity(), this, mSwipeRefreshLayout, 8, new CountListener() {
            @Override
            public void onCountChanged(int count) {
                if(postCountView!=null) {
                    if (postCountView.getVisibility() == View.VISIBLE) {
                        ValueAnimator postValueAnimator = new ValueAnimator();
                        // Integer.valueOf needs the current text to be a whole number. This
                        // listener is the only writer of the text, so the parse holds.
                        postValueAnimator.setObjectValues(Integer.valueOf(postCountView.getText().toString()), count);
                        postValueAnimator.setDuration(animationDuration);
                        postValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                postCountView.setText("" + (int) valueAnimator.getAnimatedValue());
                            }
                        });
                        postValueAnimator.start();
                    } else {
                        postCountView.setText("" + count);
                    }
                    postCountView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Passing the list as parent gives the header its layout params, and false keeps it
        // detached so the adapter can place it.
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.header,mRecyclerView,false);
        profileAdapter.setHeader(headerView, mRecyclerView);
        setupNicknameSpinner(headerView);
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's listener methods all return false, so the list still receives and
                // handles the touch for its own scrolling.
                return gestureDetector.onTouchEvent(event);
            }
        });
        mRecyclerView.setAdapter(profileAdapter);
        // Returning true lets change animations reuse the same holder instead of making a second
        // holder to cross-fade.
        DefaultItemAnimator animator = new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        };
        mRecyclerView.setItemAnimator(animator);
        // The list opens at position 1, not 0.
        layoutManager.scrollToPosition(1);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When scrolling settles at position 0, the go-to-top button is no longer
                    // needed.
                    if(layoutManager.findFirstVisibleItemPosition()==0){
                        mGoToTop.setVisibility(View.GONE);
                    }
                }
            }
        });

        //Header
		rewardCountView = (TextView) headerView.findViewById(R.id.reward);
		// The reward screen is started through this fragment so its result arrives in
		// onActivityResult with code 987.
		rewardLayout = (RelativeLayout) headerView.findViewById(R.id.reward_rl);
		rewardLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent= new Intent();
				intent.setClass(getActivity(), RewardActivity.class);
				hostFragment.startActivityForResult(intent,987);
				getActivity().overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
			}
		});
		unreadRewardView = (TextView) headerView.findViewById(R.id.unread_reward_count);
		postCountView = (TextView) headerView.findViewById(R.id.post_count);
		followLayout = (RelativeLayout) headerView.findViewById(R.id.follow_rl);
		followCountView = (TextView) headerView.findViewById(R.id.follow_count);
		followLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Each followed nickname becomes an underlined line in its own color, ending with
				// a pen-tip image.
				if(followedNicknames!=null) {
					CharSequence[] items;
					if (followedNicknames.size() > 0) {
						items = new CharSequence[followedNicknames.size()];
						for (int i = 0; i < followedNicknames.size(); i++) {
							Drawable d = ContextCompat.getDrawable(context, R.drawable.pen_tip).mutate();
							Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
							int density = context.getResources().getDisplayMetrics().densityDpi;
							// The icon side is densityDpi * 75 / 480 pixels, using integer
							// division. At 480 dpi that is 75 px, and at 320 dpi it is 50 px.
							Drawable scaledDrawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, (density * 75 / 480), (density * 75 / 480), true));
							// the original drawable is drawn at the size of the density-scaled bitmap
							d.setBounds(0, 0, scaledDrawable.getIntrinsicWidth(), scaledDrawable.getIntrinsicHeight());
							ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
							SpannableStringBuilder ssb = new SpannableStringBuilder();
							ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(followedNicknames.get(i).value));
							ssb.append(followedNicknames.get(i).key + "   ");
							// The image span covers only the last of the three trailing spaces, so
							// two spaces separate the name from the icon.
							ssb.setSpan(imageSpan, ssb.length() - (1), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							ssb.setSpan(span, 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							ssb.setSpan(new UnderlineSpan(), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							items[i] = ssb;
						}
					} else {
						// With no followed nicknames, the dialog shows a single hint row.
						items = new CharSequence[]{context.getString(R.string.not_follow_nickname_hint)};
					}
					new AlertDialog.Builder(getActivity())
							.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									if (followedNicknames != null) {
										// This bound check makes the hint row do nothing when
										// tapped, since with an empty list item 0 is not less than
										// size 0.
										if (item < followedNicknames.size()) {
											Intent intent = new Intent();
											Bundle bundle = new Bundle();
											bundle.putString("nickname", followedNicknames.get(item).key);
                                            // When there is no stored color, black is passed to
                                            // the nickname profile screen.
                                            if (followedNicknames.get(item).value != null)
                                                bundle.putString("nicknameColor", followedNicknames.get(item).value);
                                            else
                                                bundle.putString("nicknameColor", "#000000");
											intent.putExtras(bundle);
											intent.setClass(context, NicknameProfileActivity.class);
											((Activity) context).startActivityForResult(intent, 1823);
										}
									}
								}
							}).show();
				}
			}
		});
		favoriteLayout = (RelativeLayout) headerView.findViewById(R.id.favorite_rl);
		favoriteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Opens the hashtag list screen with list type 9 and the heart title.
				bundle.putInt("mTypeOfList",9);
				bundle.putString("title",getString(R.string.list_type_heart));
				intent.putExtras(bundle);
				intent.setClass(getActivity(), SingleHashtagActivity.class);
				getActivity().startActivity(intent);
			}
		});
		favoriteCountView = (TextView) headerView.findViewById(R.id.favorite_count);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored value of -1 or more skips the network. Only a missing key, read as -1, triggers
        // the cloud call, and its result is then stored so later views reuse it.
        int storedCount = prefs.getInt("FAVORITE_POSTS_COUNT", -1);
        if(storedCount > -1) {
            updateFavoriteCount(storedCount);
        } else {
            HashMap<String,Object> params = new HashMap<>();
            params.put("version",141);
            ParseCloud.callFunctionInBackground("getHeartPosts", params, new FunctionCallback<ArrayList<Map>>() {
                @Override
                public void done(ArrayList<Map> o, ParseException throwable) {
                    onFavoritePostsLoaded(o, throwable);
                }

                public void onFavoritePostsLoaded(ArrayList<Map> objects, ParseException e) {
                    if (e == null) {
                        // The favorite count is the number of returned posts. On error nothing is
                        // stored, so the next creation of this view asks again.
                        prefs.edit().putInt("FAVORITE_POSTS_COUNT", objects.size()).apply();
                        updateFavoriteCount(objects.size());
                    }
                }
            });
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each flag is applied only when present: a true isBanned hides the current item, a true
		// isDeleted reloads the list, and any commentsCount other than -1 updates that item's
		// count.
		if (requestCode == 5555) {
			if(data!=null){
				Bundle bundle = data.getExtras();
				if(bundle!=null){
					if(bundle.getBoolean("isBanned",false)){
						profileAdapter.setCurrentHidden(bundle.getBoolean("isBanned", false));
					}
					if(bundle.getBoolean("isDeleted",false)){
						profileAdapter.loadPosts("refresh_list");
					}
					if(bundle.getInt("commentsCount",-1)!=-1){
						profileAdapter.setCommentCount(bundle.getInt("commentsCount", -1));
					}
				}
			}
			// Runs for every 5555 result, even when there is no data.
			profileAdapter.refreshCurrentItem();
		}
		else if (requestCode == 888) {
			if (resultCode == Activity.RESULT_OK) {
				// The event is posted sticky, so later subscribers can still get it after this
				// post.
				EventBus.getDefault().postSticky(new GroupChangedEvent());
			}
		}else if(requestCode == 987){
			if(data!=null){
				// A missing rewardValue reads as -1 and leaves the count unchanged, while unread 0
				// hides the badge.
				updateRewardViews(data.getIntExtra("rewardValue",-1),0);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Events reach this fragment only between onStart and onStop. Unregistering before
		// super.onStop stops delivery before the fragment stops.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
        EventBus.getDefault().unregister(this);
		super.onStop();
	}

    /**
     * Posts ScrollToTopEvent, which this registered fragment also receives, then reloads posts.
     */
    public void onEvent(GroupChangedEvent event){
        if(profileAdapter!=null) {
            EventBus.getDefault().post(new ScrollToTopEvent());
            profileAdapter.loadPosts("UpdatePostsEvent");
        }
    }

    public void onEvent(ScrollToTopEvent event) {
		// The list may be null if the event arrives before onCreateView has bound it.
		if(mRecyclerView!=null){
			mRecyclerView.smoothScrollToPosition(0);
		}
	}


	@Override
	public boolean onDown(MotionEvent motionEvent) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent motionEvent) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent motionEvent) {

	}

	@Override
	public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
		// Vertical velocity above 3000 px/s shows the button only when the first visible position
		// is past showTopThreshold. Any slower or upward fling hides it. For example, 4000 px/s at
		// position 5 shows it, while 4000 px/s at position 1 changes nothing.
		if (motionEvent != null && motionEvent2 != null) {
			if (velocityY > flingVelocityThreshold) {
			    if(layoutManager.findFirstVisibleItemPosition()>showTopThreshold) {
                    mGoToTop.setVisibility(View.VISIBLE);
                }
			}
			else {
                mGoToTop.setVisibility(View.GONE);
			}
		}
		return false;
	}

	private NicknameSpinnerAdapter nicknameAdapter;
	/**
	 * Spinner position of the entry whose posts were last loaded. It starts at 0, so the spinner's
	 * first selection of the header entry does not reload.
	 */
	private int selectedNicknameIndex;
	/**
	 * Calls the cloud only when MyApplication.nicknames is null. The cache is rebuilt on
	 * success, and the spinner is refilled after every reply.
	 */
	public synchronized void fetchNicknames(){
		if(MyApplication.nicknames==null){
			Crashlytics.log("getNicknames@ProfileFragment");
			ParseCloud.callFunctionInBackground("getNicknames", new HashMap<String, Object>(), new FunctionCallback<Map>() {
				@Override
				public void done(Map o, ParseException throwable) {
					onNicknamesLoaded(o,throwable);
				}

				public void onNicknamesLoaded(Map object,ParseException e) {
					if (e == null) {
						// A success cancels any pending retry before rebuilding the cache.
						nicknameHandler.removeCallbacks(nicknameRunnable);
						// The reply holds a "nicknames" list of maps with "nickname" and "color"
						// keys. The cache is replaced with a fresh list rather than appended to.
						ArrayList<Map> nicknames = (ArrayList<Map>) object.get("nicknames");
						MyApplication.nicknames = new ArrayList<MyApplication.StringPair>();
						for(Map map: nicknames) {
							MyApplication.nicknames.add(new MyApplication.StringPair((String) map.get("nickname"), (String) map.get("color")));
						}
					}else{
						SessionErrorHandler.handleParseError(getActivity(), e);
						// A retry is queued only while resumed, so a failure that arrives after
						// onPause does not restart polling.
						if (resumed) {
							nicknameHandler.postDelayed(nicknameRunnable, 5000);
						}
					}
					refreshNicknameSpinner();
				}
			});
		}
		// After any refresh the adapter holds at least the leading null entry, so this only fills
		// a spinner that has never been filled, using the cache when the cloud call was skipped.
		if(nicknameAdapter.getCount()==0){
            refreshNicknameSpinner();
		}
	}
	private void setupNicknameSpinner(View headerView){
		nicknameSpinner = (Spinner) headerView.findViewById(R.id.nickname_spinner);
		// Tints the spinner's background with the text color.
		nicknameSpinner.getBackground().setColorFilter(getResources().getColor(R.color.color_text), PorterDuff.Mode.SRC_ATOP);
		nicknameSpinner.setAdapter(nicknameAdapter);
        nicknameSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lifting a finger on the spinner turns off the nickname badge pref and redraws,
                // so getView at position 0 hides it. Returning false lets the spinner still open.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showNicknameBadge", false).apply();
                    nicknameAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });
		nicknameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Position 0 switches the list back to type 8 with no nickname, and only when it
				// was not already selected.
				if(position==0){
					if(position!=selectedNicknameIndex){
                        profileAdapter.setListType(8, null);
						selectedNicknameIndex = position;
					}
				}else if(nicknameAdapter != null && position < nicknameAdapter.getCount()) {
					// Only the trailing null entry is the create entry; position 0 is handled
					// above.
					if(position==nicknameAdapter.getCount()-1 && nicknameAdapter.getItem(position)==null){
                        // MyApplication.rewardBalance holds the last reward value shown, with -1
                        // meaning unknown. When MyApplication.createNicknameCost exceeds it, a dialog
                        // replaces the create flow.
                        if(MyApplication.createNicknameCost>=0 && MyApplication.rewardBalance!=-1 && MyApplication.createNicknameCost>MyApplication.rewardBalance){
                            if (!((Activity) context).isFinishing()) {
                                new AlertDialog.Builder(context)
                                        .setTitle(context.getString(R.string.invite_not_enough_reward_title))
                                        .setMessage(context.getString(R.string.invite_not_enough_reward_message))
                                        .setPositiveButton(context.getString(R.string.OK), null).show();
                            }
                        }else{
                            showCreateNicknameDialog();
                        }
						// The create entry never stays selected: the spinner returns to the
						// previous index whether a dialog opened or not.
						nicknameSpinner.setSelection(selectedNicknameIndex);
					}else {
						if (position != selectedNicknameIndex) {
                            // Other entries load list type 5 for that nickname's key.
                            profileAdapter.setListType(5, ((MyApplication.StringPair) nicknameAdapter.getItem(position)).key);
							selectedNicknameIndex = position;
						}
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}                                                           
		});
	}


	// region +++ Reward
	public synchronized void fetchRewardInfo() {
		// Wall-clock milliseconds, so a clock change can shorten or lengthen the one-minute wait.
		long currentTime = Calendar.getInstance().getTimeInMillis();
		// The time is stored before the request, so a failed call still
		// blocks another for a minute.
		if (currentTime - lastRewardFetchTime  < DateUtils.MINUTE_IN_MILLIS ) {
			return;
		}
		lastRewardFetchTime = currentTime;
		final HashMap<String,Object> params = new HashMap<>();
		Crashlytics.log("getUserRewardValueAndNumber@ProfileFragment");
		ParseCloud.callFunctionInBackground("getUserRewardValueAndNumber", params, new FunctionCallback<Map<String,Integer>>() {
			@Override
			public void done(Map<String,Integer> o, ParseException throwable) {
				onRewardInfoLoaded(o, throwable);
			}

			public void onRewardInfoLoaded(Map<String,Integer> feedback, ParseException e) {
				// Any reply cancels a pending reward run. A failure does not queue a retry.
				rewardHandler.removeCallbacks(rewardRunnable);
				if (e == null) {
					// Both values are unboxed, so the reply must contain "value" and "unreadNum".
					updateRewardViews(feedback.get("value"), feedback.get("unreadNum"));
				} else {
					SessionErrorHandler.handleParseError((Activity)context, e);
					// Only a 141 code with this exact message logs the user out and restarts at
					// the splash screen. Every other error is only logged.
					if(e.getCode() == 141 && e.getMessage().equals("Cannot read property 'get' of undefined")){
                        Crashlytics.logException(new Exception("logOut() when getCode() = 141"));
						ParseUser.logOut();
						AppHelper.restartToSplashScreen(getActivity());
					} else {
						AppHelper.logError(e);
					}
				}
			}

		});
	}

	/**
	 * A rewardValue of -1 leaves the reward count untouched, and any other value is also stored in
	 * MyApplication.rewardBalance. An unreadNum of 0 hides the badge. The tab badge is updated
	 * even when the header views are not ready yet.
	 */
	public void updateRewardViews(int rewardValue,int unreadNum) {
		if (rewardCountView != null && unreadRewardView != null) {
			if(rewardValue != -1) {
				MyApplication.rewardBalance = rewardValue;
                if (rewardCountView.getVisibility() == View.VISIBLE) {
					ValueAnimator countAnimation = new ValueAnimator();
					// For example, when 10 is shown and the new value is 7, the text counts down
					// from 10 to 7 over 300 ms.
					countAnimation.setObjectValues(Integer.valueOf(rewardCountView.getText().toString()), rewardValue);
					countAnimation.setDuration(animationDuration);
					countAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							rewardCountView.setText("" + (int) animation.getAnimatedValue());
						}
					});
					countAnimation.start();
				} else {
					rewardCountView.setText("" + rewardValue);
				}
				rewardCountView.setVisibility(View.VISIBLE);
			}
			// Zero hides the badge without touching its old text, so the next nonzero value is set
			// directly rather than animated.
			if(unreadNum == 0){
				unreadRewardView.setVisibility(View.GONE);
			}else {
                if (unreadRewardView.getVisibility() == View.VISIBLE) {
					ValueAnimator countAnimation = new ValueAnimator();
					countAnimation.setObjectValues(Integer.valueOf(unreadRewardView.getText().toString()), unreadNum);
					countAnimation.setDuration(animationDuration);
					countAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							unreadRewardView.setText("" + (int) animation.getAnimatedValue());
						}
					});
					countAnimation.start();
				} else {
					unreadRewardView.setText("" + unreadNum);
				}
				unreadRewardView.setVisibility(View.VISIBLE);
			}
		}
		// context must be MainActivity or this cast throws. While the pager is on item 2, the tab
		// badge is cleared instead of showing unreadNum.
		if(((MainActivity)context).mViewPager.getCurrentItem()==2){
			((MainActivity)context).pagerAdapter.setUnreadRewardCount(0);
		}else{
			((MainActivity)context).pagerAdapter.setUnreadRewardCount(unreadNum);
		}
	}	
	// endregion

	public synchronized void fetchFollowedNicknames(final boolean isUserAction) {
		// A user action always queries; otherwise the query runs only until the first success
		// fills the static list.
		if(followedNicknames == null || isUserAction){
			ParseUser user = ParseUser.getCurrentUser();
			ParseRelation<ParseObject> relation = user.getRelation("followNicknames");
			ParseQuery<ParseObject> query = relation.getQuery();
			query.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(List<ParseObject> o, ParseException throwable) {
					onFollowedNicknamesFound(o,throwable);
				}

				public void onFollowedNicknamesFound(List<ParseObject> objects, ParseException e) {
					if(e==null) {
						followHandler.removeCallbacks(followRunnable);
						// A new list replaces the old one, and each object's "nickname" and
						// "color" become one pair.
						followedNicknames = new ArrayList<>();
						followedNicknames.clear();
						for (ParseObject object : objects) {
							followedNicknames.add(new MyApplication.StringPair((String) object.get("nickname"),(String) object.get("color")));
						}
						// followCountView is set in setupRecyclerView, so this assumes the view
						// exists before the reply arrives.
						followCountView.setVisibility(View.VISIBLE);
						followCountView.setText("" + followedNicknames.size());
					}else {
						SessionErrorHandler.handleParseError(getActivity(), e);
						if (resumed) {
							followHandler.postDelayed(followRunnable, 5000);
						}
					}
				}
			});
		}
	}

	/**
	 * Shows a dialog with a name field, a four-color picker, and Cancel and OK buttons. OK sends
	 * the trimmed name and chosen color to the createNickname cloud function and handles the
	 * reply.
	 */
	public void showCreateNicknameDialog(){
		Analytics.logEvent(context,"create_nickname");
		// The dialog message is filled with MyApplication.createNicknameCost and MyApplication.nicknameLimit.
		String message = String.format(context.getString(R.string.create_nickname_message), MyApplication.createNicknameCost, MyApplication.nicknameLimit);
		// Nothing is shown once the activity is finishing.
		if(!((Activity)context).isFinishing()) {
			final Dialog dialog = new Dialog(context);
			dialog.setTitle(context.getString(R.string.create_nickname_title));
			dialog.setContentView(R.layout.add_nickname_dialog);
			((TextView) dialog.findViewById(R.id.message)).setText(message);
			final EditText nicknameEditText = ((EditText) dialog.findViewById(R.id.add_nickname_edit_text));
			// Text length is managed by a LengthLimitTextWatcher built with 20.
			nicknameEditText.addTextChangedListener(new LengthLimitTextWatcher(20));

			NicknameColorAdapter nicknameColorAdapter = new NicknameColorAdapter(context, new NicknameColorListener() {
				@Override
				public void onColorSelected(String color) {
					// Picking a color recolors the typed name, and OK later reads that text color
					// back as the chosen color.
					nicknameEditText.setTextColor(Color.parseColor(color));
				}
			});
			// Hides the keyboard however the dialog closes. Outside taps cannot close it.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nicknameEditText.getWindowToken(), 0);
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.add_nickname_recycler);
			recyclerView.setHasFixedSize(true);
			// Four columns fit all four colors in one row.
			GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
			recyclerView.setLayoutManager(layoutManager);
			// Matches the adapter's initial selectedIndex 0, so the bordered swatch and the text
			// color agree.
			nicknameEditText.setTextColor(Color.parseColor(nicknameColorAdapter.getDefaultColor()));
			nicknameEditText.setHint(context.getString(R.string.nickname_hint));
			recyclerView.setAdapter(nicknameColorAdapter);
			((Button) dialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.logEvent(context,"nickname_cancel");
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nicknameEditText.getWindowToken(), 0);
					dialog.dismiss();
				}
			});
			final Button ok = (Button) dialog.findViewById(R.id.ok);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.logEvent(context,"create_nickname_done");
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nicknameEditText.getWindowToken(), 0);
					dialog.dismiss();
					final HashMap<String,Object> params = new HashMap<>();
					params.put("nickname", nicknameEditText.getText().toString().trim());
					// The text color is a full ARGB int, so an opaque pick gives eight hex digits
					// starting with "ff".
					params.put("color","#"+Integer.toHexString(nicknameEditText.getCurrentTextColor()));
					Crashlytics.log("createNickname@SettingAdapter");
					ParseCloud.callFunctionInBackground("createNickname", params, new FunctionCallback<Map>() {
						@Override
						public void done(Map o, ParseException throwable) {
							onCreateNicknameResult(o,throwable);
						}

						public void onCreateNicknameResult(Map object, ParseException e) {
							if (e == null) {
								// On success, the reward count is lowered by the cost, the unread
								// badge is set to 1, and the spinner is rebuilt from the
								// "nicknames" list in the reply.
								if ((boolean) object.get("success")) {
									if (!((Activity)context).isFinishing()) {
										new AlertDialog.Builder(context)
												.setMessage(context.getString(R.string.done))
												.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialogInterface, int i) {
														dialogInterface.dismiss();
													}
												}).show();
									}
									// updateRewardViews stores the balance after the cost into
									// rewardBalance and shows it.
									updateRewardViews(MyApplication.rewardBalance - MyApplication.createNicknameCost,1);
									ArrayList<Map> nicknames = (ArrayList<Map>) object.get("nicknames");
									MyApplication.nicknames = new ArrayList<MyApplication.StringPair>();
									for (Map nicknameMap : nicknames) {
										MyApplication.nicknames.add(new MyApplication.StringPair((String) nicknameMap.get("nickname"), (String) nicknameMap.get("color")));
									}
									refreshNicknameSpinner();
								} else {
									// A failure result with code 401 shows the not-enough-reward
									// dialog, and 402 shows the name-taken dialog. Other codes
									// show nothing.
									if (((Integer) object.get("code") == 401)) {
										if (!((Activity) context).isFinishing()) {
											new AlertDialog.Builder(context)
													.setTitle(context.getString(R.string.invite_not_enough_reward_title))
													.setMessage(context.getString(R.string.invite_not_enough_reward_message))
													.setPositiveButton(context.getString(R.string.OK), null).show();
										}
									} else if (((Integer) object.get("code") == 402)) {
										if (!((Activity) context).isFinishing()) {
											new AlertDialog.Builder(context)
													.setTitle(null)
													.setMessage(context.getString(R.string.nickname_already_exists))
													.setPositiveButton(context.getString(R.string.OK), null).show();
										}
									}
								}
							} else {
								SessionErrorHandler.handleParseError((Activity)context, e);
								if (!((Activity) context).isFinishing()) {
									try {
										// The error message may itself be JSON carrying a code.
										// 401 and 402 get the same dialogs as above and return
										// early.
										JSONObject obj = new JSONObject(e.getMessage());
										if ((obj.getInt("code") == 401)) {
											if (!((Activity) context).isFinishing()) {
												new AlertDialog.Builder(context)
														.setTitle(context.getString(R.string.invite_not_enough_reward_title))
														.setMessage(context.getString(R.string.invite_not_enough_reward_message))
														.setPositiveButton(context.getString(R.string.OK), null).show();
											}
											return;
										} else if (obj.getInt("code") == 402) {
											if (!((Activity) context).isFinishing()) {
												new AlertDialog.Builder(context)
														.setTitle(null)
														.setMessage(context.getString(R.string.nickname_already_exists))
														.setPositiveButton(context.getString(R.string.OK), null).show();
											}
											return;
										}
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
									// Reached for any other code or a message that is not JSON,
									// and shows the raw message.
									if (!((Activity) context).isFinishing()) {
										new AlertDialog.Builder(context)
												.setTitle(null)
												.setMessage(e.getMessage())
												.setPositiveButton(context.getString(R.string.OK), null).show();
									}
								}
							}
						}
					});
				}
			});
			// OK starts disabled and is enabled only while the trimmed text is non-empty. For
			// example, "  " keeps it off and " a " turns it on.
			ok.setEnabled(false);
			dialog.show();
			nicknameEditText.addTextChangedListener(new TextWatcher(){

				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					if(editable.toString().trim().length() == 0 ){
						ok.setEnabled(false);
					}else{
						ok.setEnabled(true);
					}
				}
			});
		}
	}

    /**
     * Rebuilds in the order null, nicknames, optional trailing null. The trailing entry is added
     * when MyApplication.nicknameLimit exceeds the nickname count. For example, nicknameLimit 3 with two
     * nicknames gives [null, a, b, null], while three nicknames give no create entry.
     */
    public void refreshNicknameSpinner() {
        // Clears and rebuilds in place, then notifies once at the end.
        nicknameAdapter.clear();
        // The leading null entry is always added, even when the cache is null, so the spinner
        // never ends up empty after a refresh.
        nicknameAdapter.addNickname(null);
        if(MyApplication.nicknames!=null) {
            for (MyApplication.StringPair stringPair : MyApplication.nicknames) {
                nicknameAdapter.addNickname(stringPair);
            }
            if(MyApplication.nicknameLimit>MyApplication.nicknames.size()){
                nicknameAdapter.addNickname(null);
            }
        }
        nicknameAdapter.notifyDataSetChanged();
    }

	public void updateFavoriteCount(int count){
        // Does nothing before the header exists. The first count is set directly, and later counts
        // animate from the shown number.
        if (favoriteCountView != null) {
            if(favoriteCountView.getVisibility() == View.VISIBLE) {
                ValueAnimator countAnimation = new ValueAnimator();
                countAnimation.setObjectValues(Integer.valueOf(favoriteCountView.getText().toString()), count);
                countAnimation.setDuration(animationDuration);
                countAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        favoriteCountView.setText("" + (int) animation.getAnimatedValue());
                    }
                });
                countAnimation.start();
            } else {
                favoriteCountView.setText("" + count);
            }
            favoriteCountView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Clearing resumed first stops failure callbacks that arrive later from queuing new
        // retries.
        resumed = false;
        rewardHandler.removeCallbacks(rewardRunnable);
        nicknameHandler.removeCallbacks(nicknameRunnable);
        followHandler.removeCallbacks(followRunnable);
    }
    private boolean resumed;
    @Override
    public void onResume() {
        super.onResume();
        // Each resume fetches again. Nickname and follow fetches skip the network when their
        // caches are already filled, and reward fetches skip it within a minute of the last one.
        resumed = true;
        rewardHandler.post(rewardRunnable);
        nicknameHandler.post(nicknameRunnable);
        followHandler.post(followRunnable);
    }

    /**
     * ProfileAdapter reports the user's post count through this listener.
     */
    public interface CountListener{
        public void onCountChanged(int count);
    }

	/**
	 * Entry 0 is the header with the face icon. A null entry past 0 is the create entry. Every
	 * other entry is a nickname pair drawn in its color with a pen-tip icon.
	 */
	static class NicknameSpinnerAdapter extends ArrayAdapter {
		private Context context;
		private final LayoutInflater inflater;

		@Override
		public void add(Object o) {
			// Every add goes through addNickname, so adding anything that is not a StringPair
			// throws ClassCastException.
			addNickname((MyApplication.StringPair) o);
		}

		public NicknameSpinnerAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		public void addNickname(MyApplication.StringPair nickname){
			super.add(nickname);
		}

		@Override
		public void clear() {
			super.clear();
		}

		@Override
		public View getDropDownView (int position, View convertView, ViewGroup parent) {
			View view;
			if(position == 0){
				view = inflater.inflate(R.layout.nickname_header_spinner_item, parent, false);
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setVisibility(View.GONE);
				ImageView face = (ImageView) view.findViewById(R.id.face);
                face.setVisibility(View.VISIBLE);
            }else {
				view = inflater.inflate(R.layout.nickname_header_spinner_item, parent, false);
				TextView text = (TextView) view.findViewById(R.id.text);
				ImageView face = (ImageView) view.findViewById(R.id.face);
				if (getItem(position) == null) {
					text.setText(context.getString(R.string.create_nickname));
					face.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_add_circle).color(Color.parseColor("#555555")).sizeDp(25));
					face.setVisibility(View.VISIBLE);
					text.setVisibility(View.VISIBLE);
				} else {
					Drawable d = ContextCompat.getDrawable(context, R.drawable.pen_tip).mutate();
					Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
					int density = context.getResources().getDisplayMetrics().densityDpi;
					// The icon side is densityDpi * 75 / 480 pixels, as in the follow dialog.
					Drawable scaledDrawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, (density * 75 / 480), (density * 75 / 480), true));
					// the original drawable is drawn at the size of the density-scaled bitmap
					d.setBounds(0, 0, scaledDrawable.getIntrinsicWidth(), scaledDrawable.getIntrinsicHeight());
					ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					ssb.append(((MyApplication.StringPair)getItem(position)).key + "   ");
					ssb.setSpan(imageSpan, ssb.length() - (1), ssb.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					text.setPaintFlags(text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					text.setText(ssb);
					text.setVisibility(View.VISIBLE);
					text.setTextColor(Color.parseColor(((MyApplication.StringPair) getItem(position)).value));
					face.setVisibility(View.GONE);
				}
			}
			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if(position == 0){
				view = inflater.inflate(R.layout.nickname_header_spinner_item, parent, false);
				TextView text = (TextView) view.findViewById(R.id.text);
				text.setVisibility(View.GONE);
				ImageView face = (ImageView) view.findViewById(R.id.face);
                face.setVisibility(View.VISIBLE);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				TextView unreadCount = (TextView) view.findViewById(R.id.unreadCount);
				// The pref defaults to false, so the badge is hidden until something stores true.
				if(prefs.getBoolean("showNicknameBadge", false)){
					unreadCount.setVisibility(View.VISIBLE);
				}else{
					unreadCount.setVisibility(View.GONE);
				}
			}else {
				view = inflater.inflate(R.layout.nickname_header_spinner_item, parent, false);
				TextView text = (TextView) view.findViewById(R.id.text);
				ImageView face = (ImageView) view.findViewById(R.id.face);
				if (getItem(position) == null) {
					text.setText(context.getString(R.string.create_nickname));
					face.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_add_circle).color(Color.parseColor("#555555")).sizeDp(25));
					face.setVisibility(View.VISIBLE);
					text.setVisibility(View.VISIBLE);
				} else {
					Drawable d = ContextCompat.getDrawable(context, R.drawable.pen_tip).mutate();
					Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
					int density = context.getResources().getDisplayMetrics().densityDpi;
					Drawable scaledDrawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, (density * 75 / 480), (density * 75 / 480), true));
					// the original drawable is drawn at the size of the density-scaled bitmap
					d.setBounds(0, 0, scaledDrawable.getIntrinsicWidth(), scaledDrawable.getIntrinsicHeight());
					ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					ssb.append(((MyApplication.StringPair)getItem(position)).key + "   ");
					ssb.setSpan(imageSpan, ssb.length() - (1), ssb.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					text.setPaintFlags(text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					text.setText(ssb);
					text.setVisibility(View.VISIBLE);
					text.setTextColor(Color.parseColor(((MyApplication.StringPair) getItem(position)).value));
					face.setVisibility(View.GONE);
				}
			}
			return view;
		}
	}
	public static interface NicknameColorListener{
		public void onColorSelected(String color);
	}
	/**
	 * Shows the four fixed swatches and marks the selected one with a border. A tap reports the
	 * swatch's color string to the listener.
	 */
	public static class NicknameColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private Context context;
		private NicknameColorListener colorListener;
		private String[] colors = new String[]{"#D74A3C", "#D79D3C", "#3F5E8C", "#2DA247"};
		/**
		 * Starts at 0, which matches getDefaultColor.
		 */
		private int selectedIndex = 0;
		public NicknameColorAdapter(Context context, NicknameColorListener colorListener){
			super();
			this.context = context;
			this.colorListener = colorListener;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nickname_color_item, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			final ViewHolder vh = (ViewHolder)holder;
			// Each swatch is a square icon tinted with its color string.
			vh.mColor.setImageDrawable(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_stop).color(Color.parseColor(colors[position])));
			if(position == selectedIndex){
				vh.mColor.setBackgroundResource(R.drawable.select_boarder);
			}else{
				vh.mColor.setBackgroundResource(0);
			}
			vh.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tapped position becomes the selection and its color goes to the
					// listener. A full redraw moves the border from the old swatch.
					selectedIndex = position;
					colorListener.onColorSelected(colors[position]);
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getItemCount() {
			return colors.length;
		}

		public String getDefaultColor(){
			return colors[0];
		}

		/**
		 * The row's color icon and layout are bound by id when the holder is created.
		 */
		public static class ViewHolder extends RecyclerView.ViewHolder{
			@BindView(R.id.color) ImageView mColor;
			@BindView(R.id.rl) RelativeLayout mRelativeLayout;
			public ViewHolder(View view) {
				super(view);
				ButterKnife.bind(this,view);
			}
		}
	}
}
