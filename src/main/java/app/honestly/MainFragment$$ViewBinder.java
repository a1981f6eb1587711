/*
 * Wires a MainFragment's views by resource id through ButterKnife. bind looks up the recycler
 * view, the swipe-refresh layout and the go-to-top image in the source through the Finder and
 * stores them in the target's fields. It also puts a debounced click listener on the fab that
 * calls fabClick. The returned Binding keeps the target and the fab view so that unbind can null
 * those fields and detach the listener.
 */
package app.honestly;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class MainFragment$$ViewBinder<T extends MainFragment> implements ViewBinder<T> {
    public static class Binding<T extends MainFragment> implements Unbinder {
        private T target;

        /**
         * Kept only so unbind can remove the click listener that bind set on it.
         */
        View fabView;

        protected Binding(T target) {
            this.target = target;
        }

        /**
         * Clears the target's bound fields and the fab listener; a second call throws.
         */
        @Override
        public void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.mRecyclerView = null;
            target.mSwipeRefreshLayout = null;
            target.mGoToTop = null;
            fabView.setOnClickListener(null);
            fabView = null;
            target = null;
        }
    }

    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        Binding<T> unbinder = createUnbinder(target);
        // Each lookup is required, and the description string names the field or method in the
        // error raised when the id is absent from the source.
        target.mRecyclerView = finder.castView(finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'"), R.id.recycler_view, "field 'mRecyclerView'");
        target.mSwipeRefreshLayout = finder.castView(finder.findRequiredView(source, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'"), R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'");
        target.mGoToTop = finder.castView(finder.findRequiredView(source, R.id.go_to_top_iv, "field 'mGoToTop'"), R.id.go_to_top_iv, "field 'mGoToTop'");
        unbinder.fabView = finder.findRequiredView(source, R.id.fab, "method 'fabClick'");
        // Debounced so a rapid double tap on the fab does not start AddActivity twice through
        // fabClick.
        unbinder.fabView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.fabClick();
            }
        });

        return unbinder;
    }

    /**
     * A protected factory, so a subclass binder can return its own Binding subtype from bind.
     */
    protected Binding<T> createUnbinder(T target) {
        return new Binding<T>(target);
    }
}
