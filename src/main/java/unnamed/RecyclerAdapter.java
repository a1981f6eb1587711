package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

/**
 * A RecyclerView adapter with a parallax header: once setHeader is called, row 0 is the header
 * (view type HEADER), which scrolls at half speed inside its own clipped frame. Every other row
 * comes from the subclass, which is handed the adapter position unchanged.
 */
public abstract class RecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int HEADER = 2;
    private static final float SCROLL_MULTIPLIER = 0.5f;

    private final List<Object> data;
    private FrameLayout headerFrame;

    public RecyclerAdapter(List<Object> data) {
        this.data = data;
    }

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, RecyclerAdapter<T> adapter, int position);

    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, RecyclerAdapter<T> adapter, int viewType);

    public abstract int getItemCount(RecyclerAdapter<T> adapter);

    public void setHeader(final View header, final RecyclerView recyclerView) {
        headerFrame = new FrameLayout(header.getContext());
        headerFrame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerFrame.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // While the header is the first child the scroll offset is how far it has moved up.
                float offset = view.getLayoutManager().getChildAt(0) == headerFrame
                        ? view.computeVerticalScrollOffset() : headerFrame.getHeight();
                if (offset < headerFrame.getHeight()) {
                    header.setTranslationY(offset * SCROLL_MULTIPLIER);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == HEADER && headerFrame != null) {
            return new HeaderHolder(headerFrame);
        }
        return onCreateItemViewHolder(parent, this, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof HeaderHolder)) {
            onBindItemViewHolder(holder, this, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 && headerFrame != null ? HEADER : super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return getItemCount(this) + (headerFrame == null ? 0 : 1);
    }

    private static class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View itemView) {
            super(itemView);
        }
    }
}
