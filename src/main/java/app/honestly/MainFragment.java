/*
 * Shows the main feed of posts in a RecyclerView with pull-to-refresh, and a go-to-top button that
 * fast downward flings reveal. It also offers a filter dialog that lists the default lists,
 * collections and hashtags. Hashtags are loaded into a HashtagAdapter from MyApplication's cache
 * or from the "getHashtags" Parse cloud function. Choosing a dialog row either reloads this feed
 * through a GroupChangedEvent or opens SingleHashtagActivity. Results from the post editor (888),
 * the group picker (900) and request 5555 arrive in onActivityResult and become sticky
 * GroupChangedEvents or adapter updates. EventBus delivers events here only between onStart and
 * onStop.
 */
package app.honestly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.honestly.widget.ScrollingLinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.mikepenz.entypo_typeface_library.Entypo;
import com.mikepenz.iconics.view.IconicsImageView;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppHelper;
import unnamed.Analytics;
import unnamed.LocationHelper;
import unnamed.SessionErrorHandler;
import unnamed.GroupChangedEvent;
import com.mikepenz.iconics.IconicsDrawable;
import de.greenrobot.event.EventBus;
import unnamed.ScrollToTopEvent;

public class MainFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, GestureDetector.OnGestureListener {
    /**
     * Request code for SelectGroupActivity, which is started from the first dialog row; its result
     * posts a sticky GroupChangedEvent whatever the result code.
     */
    private final int selectGroupRequestCode = 900;
    MyAdapter adapter;
    private ScrollingLinearLayoutManager layoutManager;
    private View rootView;
    @BindView(R.id.recycler_view)
    BaseRecyclerView mRecyclerView;
    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.go_to_top_iv)
    ImageView mGoToTop;
    /**
     * Assigned only in onCreate (to 0) within this class; updateTitle maps 0, 1, 8 and 9 to title
     * strings and leaves the title alone for any other value.
     */
    private int listType;
    private HashtagAdapter hashtagAdapter;
    private AlertDialog dialog;
    // the go-to-top button is only shown once the first visible position is past this index
    private int firstVisibleThreshold = 1;
    /**
     * Handed to the recycler view in setupRecycler; of the listener callbacks below, only onFling
     * does any work.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);
    private int topOffset = 0;
    private boolean loading = false;
    private int scrollPosition = 0;

    /**
     * Set when the adapter is created, and cleared only once cached or freshly fetched entries
     * have been added.
     */
    private boolean hashtagsPending = false;
    private int pendingCount = 0;
    /**
     * Vertical fling speed threshold used by onFling: a velocityY above 3000 can show the
     * go-to-top button, while any lower value hides it.
     */
    private int flingVelocity = 3000;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /**
     * Passes the post id to the fragment through its arguments under the "topPostId" key.
     */
    public static MainFragment newInstance(String topPostId) {
        MainFragment myFragment = new MainFragment();
        Bundle args = new Bundle();
        args.putString("topPostId", topPostId);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        listType = 0;
        updateTitle();
        // Starts hashtag loading early, so the filter dialog usually has entries before the user
        // opens it.
        loadHashtags(null);
    }

    public void updateTitle() {
        // The host activity must be a MainActivity, because this cast runs from onCreate onward.
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            if (listType == 0) {
                actionBar.setTitle(getString(R.string.list_type_all));
            } else if (listType == 1) {
                actionBar.setTitle(getString(R.string.list_type_latest));
            } else if (listType == 8) {
                actionBar.setTitle(getString(R.string.list_type_me));
            } else if (listType == 9) {
                actionBar.setTitle(getString(R.string.list_type_heart));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false /*attachToRoot*/);
        // Binding must come before setupRecycler and the mGoToTop setup, since both use the bound
        // fields.
        ButterKnife.bind(this, rootView);

        setupRecycler();
        mGoToTop.setImageDrawable(new IconicsDrawable(getActivity()).icon(Entypo.Icon.ent_arrow_bold_up).sizeDp(20)
                .color(Color.WHITE));
        mGoToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls smoothly back to the first item and hides the button at once, instead of
                // waiting for the next fling to hide it.
                mRecyclerView.setScrollContainer(false);
                mRecyclerView.smoothScrollToPosition(0);
                mGoToTop.setVisibility(View.GONE);
            }
        });

        return rootView;
    }

    @OnClick({R.id.fab})
    public void fabClick() {
        // Uses request code 888; onActivityResult triggers a feed reload only when the editor
        // returns RESULT_OK.
        Analytics.logEvent(getActivity(), "write_post");
        Intent intent = new Intent();
        intent.setClass(getActivity(), AddActivity.class);
        startActivityForResult(intent, 888);
    }

    public void resetMainList() {
        // Skipped when the fragment is detached; otherwise the pager is asked to refresh its first
        // page.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).pagerAdapter.refreshPage(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // sticky: a group change posted while this tab was stopped still reloads it
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        // Pairs with the sticky registration in onStart, so no events arrive while the fragment is
        // stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The adapter exists only once onCreateView has run, so a fragment that never built its
        // view skips saving scroll information.
        if (adapter != null) {
            adapter.updateScrollInformation();
        }

        super.onDestroy();
    }

    /**
     * If adapter is still null, the event is ignored and its sticky copy stays for a later
     * registration.
     */
    public void onEvent(GroupChangedEvent event) {
        if (adapter != null) {
            // Removes every sticky event, not just this one, so the same change is not redelivered
            // at the next registerSticky; it then also posts a ScrollToTopEvent, which this
            // fragment receives as well.
            EventBus.getDefault().removeAllStickyEvents();
            EventBus.getDefault().post(new ScrollToTopEvent());
            adapter.loadPosts("UpdatePostsEvent");
        }
    }

    public void onEvent(ScrollToTopEvent event) {
        // Null once the view has been destroyed, so a late event does nothing.
        if (mRecyclerView != null) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * The first call creates the adapter with the two default rows and marks hashtags as pending.
     * While pending, entries come from MyApplication.cachedHashtags if it is cached; otherwise the
     * "getHashtags" cloud function is called. On failure the flag stays set, so the next call
     * tries again.
     */
    private void loadHashtags(String country) {
        if (hashtagAdapter == null) {
            hashtagAdapter = new HashtagAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, this);
            hashtagAdapter.loadDefaults();
            hashtagsPending = true;
        }

        if (hashtagsPending) {
            // The cache branch appends without clearing, so cached entries follow the two default
            // rows that were added just above.
            if (MyApplication.cachedHashtags != null) {
                for (Map entry : MyApplication.cachedHashtags) {
                    hashtagAdapter.addFromMap(entry);
                }
                hashtagsPending = false;
            } else {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("version", 141);
                ParseGeoPoint loc = LocationHelper.getInstance().getLocation();
                params.put("latitude", loc.getLatitude());
                params.put("longitude", loc.getLongitude());
                // The cloud call also receives the device location and the timezone offset in
                // hours, which the server may use to choose the hashtags it returns.
                params.put("timezone", AppHelper.getTimezoneOffsetHours());
                params.put("withCollection", true);
                params.put("withUserHashtags", true);
                params.put("purpose", "NF");

                // Both callers in this class pass null, so the country key is currently never
                // sent.
                if (country != null) {
                    params.put("country", country);
                }

                Crashlytics.log("getHashtags@MainFragment");
                ParseCloud.callFunctionInBackground("getHashtags", params, new FunctionCallback<ArrayList<Map>>() {
                    @Override
                    public void done(ArrayList<Map> resultList, ParseException e) {
                        onHashtagsLoaded(resultList, e);
                    }

                    public void onHashtagsLoaded(ArrayList<Map> resultList, ParseException e) {
                        // The callback runs after the request completes; if the activity has gone
                        // or is finishing, the result is dropped and the flag stays pending.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            if (e == null) {
                                // Caching the list in MyApplication lets later fragment instances
                                // take the cache branch without another cloud call.
                                MyApplication.cachedHashtags = resultList;
                                MyApplication.hashtagsCached = true;
                                // Clearing and reloading the defaults keeps the "all" and "latest"
                                // rows at positions 0 and 1, ahead of the server entries, and
                                // prevents duplicates if rows were already present.
                                hashtagAdapter.clear();
                                hashtagAdapter.loadDefaults();

                                for (Map entry : resultList) {
                                    hashtagAdapter.addFromMap(entry);
                                }
                                hashtagsPending = false;
                            } else {
                                SessionErrorHandler.handleParseError(getActivity(), e);
                            }
                        }
                    }
                });
            }
        }
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void showFilterDialog() {

        // Retries the load if it is still pending; the dialog shows whatever the adapter holds
        // now, and rows added later appear because ArrayAdapter notifies on clear and add.
        loadHashtags(null);
        hashtagAdapter.setListType(listType);

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setAdapter(hashtagAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();

                Map<String, String> dimensions = new HashMap<String, String>();

                // Row 0 ("all") posts a plain GroupChangedEvent; this fragment is registered while
                // it is visible, so it reloads its own feed and scrolls to the top.
                if (which == 0) {
                    EventBus.getDefault().post(new GroupChangedEvent());
                    dialog.dismiss();
                } else {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // Row 0 was handled above, so here which is 1: the list type is 1 and the
                    // title is the "latest" string.
                    if (which < 2) {
                        bundle.putInt("mTypeOfList", which);
                        if (which == 1)
                            bundle.putString("title", getString(R.string.list_type_latest));
                        else if (which == 8)
                            bundle.putString("title", getString(R.string.list_type_me));
                        else if (which == 9)
                            bundle.putString("title", getString(R.string.list_type_heart));
                    } else {
                        // Rows from 2 on are enabled only for hashtags, because collection rows
                        // are disabled in isEnabled; getHashtag therefore returns a ParseObject
                        // for these rows and not a null.
                        bundle.putInt("mTypeOfList", 2);
                        bundle.putString("hashtagId", hashtagAdapter.getHashtag(which).getObjectId());
                        bundle.putString("title", hashtagAdapter.getHashtag(which).getString("hashtag"));
                    }
                    intent.putExtras(bundle);
                    intent.setClass(getActivity(), SingleHashtagActivity.class);
                    getActivity().startActivity(intent);
                    // Logged with an empty dimensions map.
                    Analytics.logEvent(getActivity(), "go_to_single_group", dimensions);
                    updateTitle();
                    dialog.dismiss();
                }
            }
        });
        b.setNegativeButton(R.string.cancel, null);
        // Kept in a field so that dismissDialog, which the adapter calls from the select-groups
        // icon, can close the dialog before the picker opens.
        dialog = b.create();
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == R.id.action_filter) {
            showFilterDialog();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private void setupRecycler() {
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.black);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // Posted to the view's message queue, so the spinner is turned on after the layout is
        // attached rather than during view creation.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
        layoutManager = new ScrollingLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // The adapter receives the refresh layout and list type 0, and loads the posts for the
        // feed.
        adapter = new MyAdapter(getActivity(), this, mSwipeRefreshLayout, listType);
        mRecyclerView.setupRecyclerView(getActivity(), layoutManager, adapter, gestureDetector, mGoToTop, false);
        mRecyclerView.addLoadMoreListener(5);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 5555) {
            // data may be null, in which case only refreshSelectedItem runs.
            Bundle bundle = data != null ? data.getExtras() : null;
            if (bundle != null) {
                if (bundle.getBoolean("isBanned", false))
                    adapter.setSelectedHidden(bundle.getBoolean("isBanned", false));

                if (bundle.getBoolean("isDeleted", false))
                    adapter.loadPosts("refresh_list");

                // -1 is the missing-value default, so the comment count is updated only when the
                // extra is present; for example, commentsCount 4 sets 4.
                if (bundle.getInt("commentsCount", -1) != -1)
                    adapter.setSelectedCommentCount(bundle.getInt("commentsCount", -1));
            }

            adapter.refreshSelectedItem();

        } else if (requestCode == 888) {
            // Only a saved post reloads the feed, whereas the group picker below reloads it
            // whatever the result code.
            if (resultCode == Activity.RESULT_OK) {
                EventBus.getDefault().postSticky(new GroupChangedEvent());
            }
        } else if (requestCode == selectGroupRequestCode) {
            EventBus.getDefault().postSticky(new GroupChangedEvent());
        }
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh reloads the posts, refreshes the ads and resets the stored scroll
        // position to 0.
        adapter.loadPosts("refresh_list");
        mRecyclerView.refreshAds();
        scrollPosition = 0;
    }

    /**
     * Every gesture callback except onFling is a no-op that returns false, leaving the touch
     * unconsumed.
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

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // GestureDetector may pass a null first event, and the button is then left unchanged.
        if (e1 != null && e2 != null) {
            // For example, a fling with velocityY 4000 while item 5 is first visible shows the
            // button; the same fling at item 1 leaves it as it is, and any fling with velocityY of
            // 3000 or less hides it.
            if (velocityY > flingVelocity) {
                if (layoutManager.findFirstVisibleItemPosition() > firstVisibleThreshold) {
                    mGoToTop.setVisibility(View.VISIBLE);
                }
            } else {
                mGoToTop.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Keeps three lists in step by index: the ArrayAdapter's strings, the ParseObjects (null for
     * default and collection rows) and the flags, where true marks an enabled hashtag or default
     * row and false marks a disabled collection header. Every add method appends to all three, and
     * clear empties all three.
     */
    static class HashtagAdapter extends ArrayAdapter<String> {
        private final int selectGroupRequestCode = 900;
        private final LayoutInflater inflater;
        public ArrayList<ParseObject> objects;
        public ArrayList<Boolean> hashtagFlags;
        Context context;
        private int listType;
        private MainFragment owner;

        public HashtagAdapter(Context context, int textViewResourceId, MainFragment owner) {
            super(context, textViewResourceId);

            inflater = LayoutInflater.from(context);
            objects = new ArrayList<ParseObject>();
            hashtagFlags = new ArrayList<Boolean>();
            // Stays -1 until showFilterDialog calls setListType.
            listType = -1;
            this.context = context;
            this.owner = owner;
        }

        public void loadDefaults() {

            Context context = getContext();
            addGroupItem(context.getString(R.string.list_type_all));
            addGroupItem(context.getString(R.string.list_type_latest));
        }

        public void addGroupItem(String item) {
            objects.add(null);
            hashtagFlags.add(true);
            super.add(item);
        }

        public void addFromMap(Map entry) {
            // An entry with a "parseObj" is added as a hashtag even if it also has a collection;
            // an entry with neither is dropped.
            ParseObject hashtagRec = (ParseObject) entry.get("parseObj");
            String collection = (String) entry.get("collection");
            if (hashtagRec != null) {
                addHashtag(hashtagRec);
            } else if (collection != null) {
                addCollectionItem(collection);
            }
        }

        /**
         * Collection rows get a false flag, which both disables clicks in isEnabled and selects
         * the collection layout in getView.
         */
        public void addCollectionItem(String item) {
            objects.add(null);
            hashtagFlags.add(false);
            super.add(item);
        }

        public void addHashtag(ParseObject hashtagObject) {
            // The row label is the object's "hashtag" field.
            final String hashtagName = (String) hashtagObject.get("hashtag");
            objects.add(hashtagObject);
            hashtagFlags.add(true);
            super.add(hashtagName);
        }

        public ParseObject getHashtag(int position) {
            // Returns null for default and collection rows, so callers use it only for enabled
            // rows from index 2 on.
            return objects.get(position);
        }

        @Override
        public void clear() {
            // Overridden so the parallel lists are emptied together with the strings; otherwise
            // their indexes would drift from the rows.
            super.clear();
            objects.clear();
            hashtagFlags.clear();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Dropdown rows use the same layouts as the normal rows.
            return getView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;

            // convertView is not reused, so a new row is inflated on every call.
            if (hashtagFlags.get(position) == true) {
                rowView = inflater.inflate(R.layout.my_list_item_main_select_group_hashtag, parent, false);
                RelativeLayout rl = (RelativeLayout) rowView.findViewById(R.id.rl);
                TextView tvTitle = (TextView) rowView
                        .findViewById(R.id.txtTitle);
                IconicsImageView selectGroup = (IconicsImageView) rowView.findViewById(R.id.select_groups);

                // Only the "all" row shows the select-groups icon.
                if (position == 0) {
                    selectGroup.setVisibility(View.VISIBLE);
                    selectGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes the filter dialog first, then starts the picker through the
                            // owning fragment, so the result reaches MainFragment.onActivityResult
                            // with code 900.
                            owner.dismissDialog();
                            Intent intent = new Intent();
                            intent.setClass(context, SelectGroupActivity.class);
                            owner.startActivityForResult(intent, selectGroupRequestCode);
                        }
                    });
                } else {
                    selectGroup.setVisibility(View.GONE);
                }

                tvTitle.setText(getItem(position));
            } else { // collections
                rowView = inflater.inflate(R.layout.my_list_item_add_post_hashtag_selection_collection, parent, false);
                TextView tvTitle = (TextView) rowView
                        .findViewById(R.id.txtTitle);
                tvTitle.setText(getItem(position));
            }
            return rowView;
        }

        @Override
        public boolean isEnabled(int position) {
            return hashtagFlags.get(position);
        }

        public void setListType(int listType) {
            this.listType = listType;
        }
    }
}
