/*
 * Base screen for scrolling feeds. A subclass calls setupViews with its layout, which installs the
 * swipe-back container and binds views. It then calls setAdapter and setupRecyclerView in that
 * order, because setupRecyclerView hands the stored adapter to the list. setLoadMoreOffset is
 * optional and comes last. Pull-to-refresh, deletions reported by a child screen and group-change
 * events all reload the adapter with "refresh_list". Fling gestures show or hide a go-to-top
 * button. While the activity is started, it is registered on the EventBus default bus, which
 * delivers to its onEvent methods.
 */
package app.honestly;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.honestly.widget.ScrollingLinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.hannesdorfmann.swipeback.SwipeBack;
import com.mikepenz.entypo_typeface_library.Entypo;

import de.greenrobot.event.EventBus;
import unnamed.GroupChangedEvent;
import com.mikepenz.iconics.IconicsDrawable;
import unnamed.ScrollToTopEvent;
import com.hannesdorfmann.swipeback.Position;
import com.hannesdorfmann.swipeback.transformer.DefaultSwipeBackTransformer;

public class BaseNewsFeedActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, GestureDetector.OnGestureListener {
    @BindView(R.id.recycler_view)
    BaseRecyclerView mRecyclerView;
    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.go_to_top_iv)
    ImageView mGoToTop;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    MyAdapter adapter;

    /**
     * Built at field initialisation with this activity as its listener, and fed every touch on the
     * list through the touch listener that BaseRecyclerView installs.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);
    private ScrollingLinearLayoutManager layoutManager;
    private int scrollCount = 0;
    /**
     * Compared with velocityY in onFling. A fling at 3500 shows the button, while 2000 or any
     * negative velocity hides it.
     */
    private int flingVelocityThreshold = 3000;
    /**
     * The button appears only when the first visible position is above 1, that is, index 2 or
     * later.
     */
    private int firstVisibleThreshold = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setupViews(int layoutResId) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // SwipeBack sets the content view itself, so ButterKnife.bind must run after it. The drag
        // size is the full screen width in pixels.
        SwipeBack.attach(this, Position.LEFT)
                .setContentView(layoutResId)
                .setDrawOverlay(true)
                .setDividerEnabled(true)
                .setSwipeBackTransformer(new DefaultSwipeBackTransformer())
                .setSwipeBackView(R.layout.swipeback_transparent)
                .setSize(displayMetrics.widthPixels)
                ;

        ButterKnife.bind(this);

        mGoToTop.setImageDrawable(new IconicsDrawable(this).icon(Entypo.Icon.ent_arrow_bold_up).sizeDp(20).color(Color.WHITE));
        mGoToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls to the first position and hides the button straight away, without
                // waiting for the scroll to finish.
                mRecyclerView.setScrollContainer(false);
                mRecyclerView.smoothScrollToPosition(0);
                mGoToTop.setVisibility(View.GONE);
            }
        });
    }

    public void setAdapter(MyAdapter adapter) {
        this.adapter = adapter;
    }

    public void setupRecyclerView() {
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.black);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Posted to the view's queue instead of called directly, so the spinner is switched on in
        // a later pass of the main thread.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });

        // Vertical, not reversed
        layoutManager = new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Relies on setAdapter having been called first. goToTop is passed in so the list can hide
        // it when it comes to rest at the top.
        mRecyclerView.setupRecyclerView(this, layoutManager, adapter, gestureDetector, mGoToTop, true);
    }

    public void setLoadMoreOffset(int offsetValue) {
        mRecyclerView.addLoadMoreListener(offsetValue);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each extra is applied only when it is present with a meaningful value: isBanned true
        // hides the selected item, isDeleted true reloads the list, and a commentsCount other than
        // -1 updates the count. refreshSelectedItem still runs when no data comes back.
        if (requestCode == 5555) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    if(extras.getBoolean("isBanned", false))
                        adapter.setSelectedHidden(extras.getBoolean("isBanned", false));
                    if(extras.getBoolean("isDeleted", false))
                        adapter.loadPosts("refresh_list");
                    if(extras.getInt("commentsCount", -1) != -1)
                        adapter.setSelectedCommentCount(extras.getInt("commentsCount", -1));
                }
            }
            adapter.refreshSelectedItem();
        } else if(requestCode == 888 && resultCode == RESULT_OK) {
            // Posted as sticky so the event stays on the bus until a handler removes it.
            EventBus.getDefault().postSticky(new GroupChangedEvent());
        }
    }

    public void onEvent(GroupChangedEvent event){
        if(adapter != null){
            // Removes every sticky event on the default bus, not only this GroupChangedEvent.
            EventBus.getDefault().removeAllStickyEvents();
            // This class also handles ScrollToTopEvent, so every registered feed, including this
            // one, scrolls to the top.
            EventBus.getDefault().post(new ScrollToTopEvent());
            adapter.loadPosts("refresh_list");
        }
    }

    public void onEvent(ScrollToTopEvent event){
        if(mRecyclerView != null){
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so the onEvent methods receive events
        // only while the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onRefresh() {
        adapter.loadPosts("refresh_list");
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
    public boolean onScroll(MotionEvent firstTouch, MotionEvent currentTouch, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent downMotion, MotionEvent upMotion, float velocityX, float velocityY) {
        // A positive velocityY means the finger moved down the screen.
        if (downMotion != null && upMotion != null) {
            if (velocityY > flingVelocityThreshold) {
                // Up ... When user scrolls up
                if (layoutManager.findFirstVisibleItemPosition() > firstVisibleThreshold) {
                    mGoToTop.setVisibility(View.VISIBLE);
                }
            } else {
                // Down ... When user scrolls down
                mGoToTop.setVisibility(View.GONE);
            }
        }
        // Returning false leaves the touch unconsumed, so the list still performs its own fling.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu shows no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response;

        switch (item.getItemId()) {
            // The toolbar's home button closes the screen.
            case android.R.id.home:
                finish();
                response = true;
                break;

            default:
                response = false;
                break;
        }
        return response;
    }

    @Override
    public void onDestroy() {
        if(adapter != null) {
            // Called before super.onDestroy, and skipped when setAdapter was never called.
            adapter.updateScrollInformation();
        }
        super.onDestroy();
    }
}
