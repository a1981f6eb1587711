/*
 * Looks up the list view and toolbar by id in the given source, casts each and stores it in the
 * activity's mListView and mToolbar fields, then returns an unbinder that can later null those
 * fields. The quoted field text is passed to the finder so a failed lookup names the field it was
 * for.
 */
package app.honestly;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

public class RewardActivity$$ViewBinder<T extends RewardActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        ViewUnbinder<T> unbinder = createUnbinder(target);

        View view;
        view = finder.findRequiredView(source, R.id.listView, "field 'mListView'");
        target.mListView = finder.castView(view, R.id.listView, "field 'mListView'");
        view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
        target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
        return unbinder;
    }

    protected ViewUnbinder<T> createUnbinder(T target) {
        return new ViewUnbinder<>(target);
    }

    public static class ViewUnbinder<T extends RewardActivity> implements Unbinder {
        @Override
        public void unbind() {
            // A second unbind call finds target already nulled and throws, so each unbinder clears
            // its activity only once.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.mListView = null;
            target.mToolbar = null;
            target = null;
        }

        private T target;

        protected ViewUnbinder(T target) {
            this.target = target;
        }
    }
}
