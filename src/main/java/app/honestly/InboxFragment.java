/*
 * Loads the inbox from the Parse cloud function getInbox and shows it in a RecyclerView through
 * InboxAdapter. onCreateView binds the views, builds the adapter and starts the first load, and a
 * swipe-to-refresh runs the same load again. showInbox unpacks the reply into the adapter's four
 * parallel lists, then updates the empty state and the no-network text, and clears notifications
 * when clearNotificationsOnLoad is set. Between onStart and onStop the fragment is registered with
 * EventBus so that a ChatRoomClosedEvent can clear a row's unread count.
 */
package app.honestly;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppHelper;
import unnamed.ChatRoomClosedEvent;
import unnamed.SessionErrorHandler;
import unnamed.SpacingItemDecoration;
import de.greenrobot.event.EventBus;

public class InboxFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    public static InboxFragment newInstance() {
        return new InboxFragment();
    }

    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;
    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.empty_state)
    PercentRelativeLayout mEmptyState;
    @BindView(R.id.no_network_connection)
    TextView mNoNetworkConnection;
    @BindView(R.id.tv_banned_reason)
    TextView mBannedReason;

    private InboxAdapter adapter;

    //flag for clearing notifications after the inbox is loaded
    public boolean clearNotificationsOnLoad = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts in to menu callbacks so that onCreateOptionsMenu can clear the menu while this page
        // is shown.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //setting empty menu
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Records the current time under lastTimeStampUpdateNotifications, resets the pager badge to
     * zero and cancels the app's status bar notifications; nothing happens while the fragment has
     * no activity.
     */
    public void clearNotifications() {

        if(getActivity() != null) {
            long timestampToStore = Calendar.getInstance().getTimeInMillis();
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putLong("lastTimeStampUpdateNotifications", timestampToStore)
                    .apply();
            ((MainActivity)getActivity()).pagerAdapter.setBadgeCount(0);
            // cancel all existing notifications
            NotificationManager notificationManager =
                    (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Any exception from cancelAll is swallowed, so a failure here never reaches the
            // caller.
            try {
                notificationManager.cancelAll();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reuses the same load path as the first display.
        loadInbox(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_inbox, container, false);

        // The views must be bound before the listener, layout manager and adapter are set on them
        // below.
        ButterKnife.bind(this, v);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setProgressBackgroundColor(android.R.color.black);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mRecyclerView.addItemDecoration(new SpacingItemDecoration(3));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        adapter = new InboxAdapter(getActivity());

        mRecyclerView.setAdapter(adapter);

        // The first load starts as soon as the view is built, before it is returned.
        loadInbox(v);

        return v;
    }

    /**
     * Checks connectivity first. Without a connected network it shows the no-network text and a
     * toast and stops the spinner without calling the server. Otherwise the result arrives later
     * in the callback, which fills the list or reports the error and in both cases stops the
     * spinner.
     */
    private void loadInbox(View view) {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork == null || !activeNetwork.isConnected()) {
            mNoNetworkConnection.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            // setRefreshing is posted to run through the layout's own message queue.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        } else {
            try {
                Crashlytics.log("getInbox@InboxFragment");
                // The call sends no parameters; each map in the reply is expected to hold an inbox
                // ParseObject and a liked Boolean, as showInbox reads them.
                ParseCloud.callFunctionInBackground("getInbox", new HashMap<String, Object>(), new FunctionCallback<ArrayList<Map>>() {

                    @Override
                    public void done(final ArrayList<Map> result, final ParseException e) {
                        // The network call was a success
                        if (e == null) {
                            // Entries of other types than expected fail here, after the call has
                            // returned, so they are caught here and reported as below.
                            try {
                                showInbox(result);
                            } catch (ClassCastException ex) {
                                AppHelper.logError(ex);
                                // showInbox may already have cleared and partly refilled the lists
                                // when the cast failed, so the RecyclerView is told to redraw from
                                // their current contents.
                                adapter.notifyDataSetChanged();
                                // The snackbar needs a live activity, and the callback can arrive
                                // after the user has left the screen.
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.server_is_bad), Snackbar.LENGTH_INDEFINITE)
                                            .setAction(getString(R.string.OK), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                }
                                            })
                                            .setActionTextColor(Color.GREEN)
                                            .show();
                                }
                            }
                        } else {
                            // Something went wrong.
                            SessionErrorHandler.handleParseError(getActivity(), e);

                            // The error has already gone to SessionErrorHandler; here it is
                            // logged, and the no-network text is shown only while the activity is
                            // alive.
                            AppHelper.logError(e);
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                mNoNetworkConnection.setVisibility(View.VISIBLE);
                            }
                        }

                        // Runs after both success and failure, so the refresh spinner stops once
                        // the call returns.
                        mSwipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                });
            } catch (ClassCastException e) {
                // Catches a ClassCastException raised while starting the call itself; casts inside
                // the callback are handled there.
                AppHelper.logError(e);
                if (!getActivity().isFinishing()) {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getString(R.string.server_is_bad), Snackbar.LENGTH_INDEFINITE)
                            .setAction(getActivity().getString(R.string.OK), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            })
                            .setActionTextColor(Color.GREEN)
                            .show();
                }
            }
        }
    }

    /**
     * Rebuilds all four adapter lists from the reply in one pass, appending each entry's values to
     * every list so that index i refers to one conversation. For example, a reply of two maps
     * yields items, liked, muteDates and unreadCounts of size 2 each.
     */
    public void showInbox(ArrayList<Map> result) {
        // show inbox only when the UI is active
        if (mNoNetworkConnection != null) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                mNoNetworkConnection.setVisibility(View.GONE);
            }
            adapter.items.clear();
            adapter.unreadCounts.clear();
            adapter.liked.clear();
            adapter.muteDates.clear();
            for (Map map : result) {
                // A map whose inbox or liked value has another type throws ClassCastException
                // here, which the loadInbox callback catches.
                ParseObject parseObject = (ParseObject) map.get("inbox");
                adapter.unreadCounts.add(parseObject.getInt("unreadCount"));
                adapter.liked.add((Boolean)map.get("liked"));
                // An entry without muteUntil gets the placeholder Date(1, 1, 1), which lies in
                // 1901, so the list keeps one date per row and isMuted returns false for that row.
                if(parseObject.getDate("muteUntil") == null) {
                    adapter.muteDates.add(new Date(1, 1, 1));
                }else{
                    adapter.muteDates.add(parseObject.getDate("muteUntil"));
                }
                adapter.items.add(parseObject);
            }

            adapter.notifyDataSetChanged();

            // Set from outside; when true, each completed load also clears the badge and the
            // system notifications.
            if(clearNotificationsOnLoad) {
                clearNotifications();
            }

            if (getActivity() != null && !getActivity().isFinishing()) {
                // With no entries the empty state replaces the swipe layout, which is itself
                // hidden.
                if (adapter.items.size() == 0) {
                    mEmptyState.setVisibility(View.VISIBLE);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                } else {
                    mEmptyState.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop, so onEvent is delivered only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Zeroes the unread badge of the row named by the event, but only if that row still holds the
     * conversation in MyApplication.currentInboxEntry, since the list may have been reloaded since. A
     * position of -1 means no row. currentInboxEntry must be set and the position must be in range.
     */
    public void onEvent(ChatRoomClosedEvent event) {
        if(event.position != -1) {
            ParseObject item = adapter.items.get(event.position);
            if (item.getObjectId().equals(MyApplication.currentInboxEntry.getObjectId())) {
                if (item.getInt("unreadCount") != 0) {
                    adapter.unreadCounts.set(event.position, 0);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
