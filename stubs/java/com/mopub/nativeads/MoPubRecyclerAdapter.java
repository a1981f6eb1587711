// Stand-in for the MoPub SDK (com.mopub.nativeads): wraps the app's adapter and shows ads, loaded one at a time
// through MoPubNative, at the positioning's slots that have content after them; every other position, view type and
// change notice is the wrapped adapter's, shifted past the ads before it.
package com.mopub.nativeads;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * With no server, loading is a chain of single requests. Each loaded ad is appended and starts the
 * next request while ads.size() is under slotsFor. The first failure sets failed, which stops
 * requests until loadAds or refreshAds runs again, whereas MoPub's own ad source retries after a
 * delay. Inserted, removed and moved ranges of the wrapped adapter all become one
 * notifyDataSetChanged here rather than shifted ranges, so RecyclerView animations for such
 * changes are lost. MoPub's destroy, clearAds and ad-loaded listener are absent, so only
 * refreshAds ever destroys ads.
 */
public class MoPubRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int NATIVE_AD_VIEW_TYPE_BASE = -56;

    private final Activity activity;
    private final RecyclerView.Adapter originalAdapter;
    private final MoPubNativeAdPositioning.MoPubServerPositioning positioning;
    private final List<MoPubAdRenderer> adRenderers = new ArrayList<MoPubAdRenderer>();
    private final List<NativeAd> ads = new ArrayList<NativeAd>();
    private MoPubNative moPubNative;
    private RequestParameters requestParameters;
    private boolean loading;
    private boolean failed;

    public MoPubRecyclerAdapter(Activity activity, RecyclerView.Adapter originalAdapter,
                                MoPubNativeAdPositioning.MoPubServerPositioning adPositioning) {
        this.activity = activity;
        this.originalAdapter = originalAdapter;
        this.positioning = adPositioning;
        originalAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
                requestAdIfNeeded();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                onItemRangeChanged(positionStart, itemCount, null);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                if (itemCount <= 0) return;
                int start = getAdjustedPosition(positionStart);
                int end = getAdjustedPosition(positionStart + itemCount - 1);
                notifyItemRangeChanged(start, end - start + 1, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onChanged();
            }
        });
    }

    public void registerAdRenderer(MoPubAdRenderer adRenderer) {
        adRenderers.add(adRenderer);
    }

    public void loadAds(String adUnitId, RequestParameters requestParameters) {
        if (moPubNative != null) moPubNative.destroy();
        this.requestParameters = requestParameters;
        loading = false;
        failed = false;
        moPubNative = new MoPubNative(activity, adUnitId, new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeAd nativeAd) {
                loading = false;
                ads.add(nativeAd);
                notifyDataSetChanged();
                requestAdIfNeeded();
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                loading = false;
                failed = true;
                Log.d("MoPub", "stream ad failed: " + errorCode);
            }
        });
        for (MoPubAdRenderer adRenderer : adRenderers) {
            moPubNative.registerAdRenderer(adRenderer);
        }
        requestAdIfNeeded();
    }

    public void refreshAds(String adUnitId) {
        for (NativeAd ad : ads) {
            ad.destroy();
        }
        ads.clear();
        notifyDataSetChanged();
        loadAds(adUnitId, requestParameters);
    }

    private void requestAdIfNeeded() {
        if (moPubNative != null && !loading && !failed && ads.size() < slotsFor(originalAdapter.getItemCount())) {
            loading = true;
            moPubNative.makeRequest(requestParameters);
        }
    }

    /** Ad slots with at least one content item after them when the wrapped adapter has n items. */
    private int slotsFor(int n) {
        int k = 0;
        while (positioning.firstPosition + k * (positioning.repeatInterval - 1) < n) k++;
        return k;
    }

    private int adCount() {
        return Math.min(ads.size(), slotsFor(originalAdapter.getItemCount()));
    }

    private int adIndex(int position) {
        int offset = position - positioning.firstPosition;
        if (offset < 0 || offset % positioning.repeatInterval != 0) return -1;
        int k = offset / positioning.repeatInterval;
        return k < adCount() ? k : -1;
    }

    public int getOriginalPosition(int position) {
        int before = position <= positioning.firstPosition ? 0
                : (position - positioning.firstPosition - 1) / positioning.repeatInterval + 1;
        return position - Math.min(before, adCount());
    }

    private int getAdjustedPosition(int originalPosition) {
        int before = originalPosition < positioning.firstPosition ? 0
                : (originalPosition - positioning.firstPosition) / (positioning.repeatInterval - 1) + 1;
        return originalPosition + Math.min(before, adCount());
    }

    @Override
    public int getItemCount() {
        return originalAdapter.getItemCount() + adCount();
    }

    @Override
    public int getItemViewType(int position) {
        int k = adIndex(position);
        if (k >= 0) {
            return NATIVE_AD_VIEW_TYPE_BASE - adRenderers.indexOf(ads.get(k).getMoPubAdRenderer());
        }
        return originalAdapter.getItemViewType(getOriginalPosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int rendererIndex = NATIVE_AD_VIEW_TYPE_BASE - viewType;
        if (rendererIndex >= 0 && rendererIndex < adRenderers.size()) {
            return new MoPubRecyclerViewHolder(adRenderers.get(rendererIndex).createAdView(activity, parent));
        }
        return originalAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int k = adIndex(position);
        if (k >= 0) {
            bindAd((MoPubRecyclerViewHolder) holder, ads.get(k));
        } else {
            originalAdapter.onBindViewHolder(holder, getOriginalPosition(position));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        int k = adIndex(position);
        if (k >= 0) {
            bindAd((MoPubRecyclerViewHolder) holder, ads.get(k));
        } else {
            originalAdapter.onBindViewHolder(holder, getOriginalPosition(position), payloads);
        }
    }

    private void bindAd(MoPubRecyclerViewHolder holder, NativeAd nativeAd) {
        nativeAd.renderAdView(holder.itemView);
        if (holder.nativeAd != nativeAd) {
            if (holder.nativeAd != null) holder.nativeAd.clear(holder.itemView);
            holder.nativeAd = nativeAd;
            nativeAd.prepare(holder.itemView);
        }
    }

    private static class MoPubRecyclerViewHolder extends RecyclerView.ViewHolder {
        NativeAd nativeAd;

        MoPubRecyclerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
