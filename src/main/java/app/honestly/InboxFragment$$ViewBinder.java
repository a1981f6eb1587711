/*
 * Copies the five views of the inbox screen into the matching InboxFragment fields, each looked up
 * by id in the source and cast to its field's type. It returns an unbinder that sets those fields
 * back to null. bind must run before the fragment touches any of these views.
 */
package app.honestly;

import android.support.percent.PercentRelativeLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

public class InboxFragment$$ViewBinder<T extends InboxFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        // The unbinder is created first and returned only after all five fields are set.
        Unbinder unbinder = createUnbinder(target);
        View view;
        // The quoted text names the field being filled and goes to the Finder together with each
        // id.
        view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
        target.mRecyclerView = finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
        view = finder.findRequiredView(source, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'");
        target.mSwipeRefreshLayout = finder.castView(view, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'");
        view = finder.findRequiredView(source, R.id.empty_state, "field 'mEmptyState'");
        target.mEmptyState = finder.castView(view, R.id.empty_state, "field 'mEmptyState'");
        view = finder.findRequiredView(source, R.id.no_network_connection, "field 'mNoNetworkConnection'");
        target.mNoNetworkConnection = finder.castView(view, R.id.no_network_connection, "field 'mNoNetworkConnection'");
        view = finder.findRequiredView(source, R.id.tv_banned_reason, "field 'mBannedReason'");
        target.mBannedReason = finder.castView(view, R.id.tv_banned_reason, "field 'mBannedReason'");
        return unbinder;
    }

    /** Creates the unbinder. */
    protected InboxFragment$$ViewBinder.FragmentBinding<T> createUnbinder(
            T target) {
        return new InboxFragment$$ViewBinder.FragmentBinding<T>(target);
    }

    /**
     * Keeps the fragment until unbind, which clears the fields and then the reference itself.
     */
    public static class FragmentBinding<T extends InboxFragment> implements Unbinder {
        @Override
        public void unbind() {
            // Calling unbind a second time throws, since the first call dropped the reference.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.mRecyclerView = null;
            target.mSwipeRefreshLayout = null;
            target.mEmptyState = null;
            target.mNoNetworkConnection = null;
            target.mBannedReason = null;
            target = null;
        }

        private T target;

        protected FragmentBinding(T target) {
            this.target = target;
        }
    }
}
