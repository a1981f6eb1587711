/*
 * RecyclerView that wraps the feed adapter in a MoPub ad adapter, so positions seen by the layout
 * manager include ad rows. Those positions must be mapped back through getOriginalPosition before
 * the feed adapter sees them. setupRecyclerView wires the layout manager, ads, item animator,
 * touch forwarding and hiding of the go-to-top button. addLoadMoreListener depends on the
 * layoutManager and adapter fields that setupRecyclerView sets, so it must be called afterwards.
 * Paging state is the isLoadingMore flag plus lastLoadedCount: a load counts as finished once the
 * adapter's download count rises above the count seen last time.
 */
package app.honestly;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import unnamed.SpacingItemDecoration;

public class BaseRecyclerView extends RecyclerView {
    LinearLayoutManager layoutManager;
    MyAdapter adapter;
    Context context;
    MoPubRecyclerAdapter moPubAdapter;
    /**
     * The adapter's download count when the last load was seen to finish.
     */
    private int lastLoadedCount = 0;
    private boolean isLoadingMore = false;
    /**
     * This field and the next two are overwritten on every scroll callback and only used within
     * it.
     */
    private int visibleChildCount;
    private int totalItemCount;
    private int firstVisiblePosition;

    public BaseRecyclerView(Context context) {
        super(context);
        this.context = context;
    }

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BaseRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void refreshAds() {
        if (moPubAdapter != null) {
            // Uses the same unit id string as loadAds in setupRecyclerView.
            moPubAdapter.refreshAds("YOUR_MOPUB_AD_UNIT_ID");
        }
    }

    public void setupRecyclerView(Activity activity, LinearLayoutManager layoutManager, MyAdapter adapter, final GestureDetector gestureDetector, final ImageView goToTop, boolean withGaps) {
        this.layoutManager = layoutManager;
        this.adapter = adapter;

        addItemDecoration(new SpacingItemDecoration(38, withGaps));

        setLayoutManager(layoutManager);
        final ViewBinder mAdViewBinder = new ViewBinder.Builder(R.layout.native_ad_layout)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .mainImageId(R.id.native_ad_main_image)
                .iconImageId(R.id.native_ad_icon_image)
                .callToActionId(R.id.my_call_to_action)
                .privacyInformationIconImageId(R.id.native_ad_privacy_information_icon_image)
                .build();

        // Construct a renderer that knows how to render this view
        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(mAdViewBinder);
        // Server positioning takes ad slot placement from the MoPub server's settings for the
        // unit.
        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();

        // Construct the ad adapter over the original content adapter
        this.moPubAdapter = new MoPubRecyclerAdapter(activity, adapter, adPositioning);
        this.moPubAdapter.registerAdRenderer(adRenderer);
        // Both renderers share one view binder, so MoPub and Facebook ads fill the same
        // native_ad_layout views.
        this.moPubAdapter.registerAdRenderer(new FacebookAdRenderer(mAdViewBinder, null));

        // Build and load the AdSourcesRequestParameter
        final RequestParameters requestParameters = new RequestParameters.Builder()
                .build();
        moPubAdapter.loadAds("YOUR_MOPUB_AD_UNIT_ID", requestParameters);

        // Set the adapter to the recyclerView
        setAdapter(moPubAdapter);

        setItemAnimator(new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                // Returning true lets change animations reuse the existing ViewHolder and rebind
                // it in place, instead of animating between two holders.
                return true;
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The gesture detector's result decides whether the touch is consumed.
                // BaseNewsFeedActivity returns false from onDown, so the list keeps handling its
                // own scrolling.
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The button is hidden only when scrolling has stopped with position 0 as the
                // first visible item.
                if ((newState == RecyclerView.SCROLL_STATE_IDLE)
                        && (layoutManager.findFirstVisibleItemPosition() == 0)) {
                    goToTop.setVisibility(View.GONE);
                }
            }
        });
    }

    public void addLoadMoreListener(final int threshold) {
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                // Counts attached child views, including ad rows and partly visible rows.
                visibleChildCount = getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                final MoPubRecyclerAdapter recyclerAdapter = (MoPubRecyclerAdapter) view.getAdapter();

                // A position equal to the item count would fall one past the last index, so it is
                // stepped back by one before it is mapped.
                int lastCompleteItem = layoutManager.findLastCompletelyVisibleItemPosition();
                if (lastCompleteItem == totalItemCount) {
                    lastCompleteItem -= 1;
                }

                // Maps the wrapped position, which counts ads, back to the feed adapter's own
                // index.
                adapter.updateLastVisibleItem(recyclerAdapter.getOriginalPosition(lastCompleteItem));

                // Example: with lastLoadedCount 0 and a finished load raising the download count
                // to 20, the flag clears and 20 is recorded. A download count that has not grown
                // keeps the flag set.
                if (isLoadingMore) {
                    int downloadCount = adapter.getDownloadCount();
                    if(lastLoadedCount < downloadCount) {
                        isLoadingMore = false;
                        lastLoadedCount = downloadCount;
                    }
                }

                // Example: with 50 items, 6 attached children and threshold 5, 44 <= first + 5, so
                // a load starts once the first visible position reaches 39.
                if (!isLoadingMore && (totalItemCount - visibleChildCount) <= (firstVisiblePosition + threshold)) {

                    // The flag is set only when a load actually starts. Without more pages, the
                    // check repeats on every scroll.
                    if(adapter.hasMore()) {
                        adapter.loadMorePosts();
                        isLoadingMore = true;
                    }
                }
            }
        });
    }
}
