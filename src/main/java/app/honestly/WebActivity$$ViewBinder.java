/*
 * Binds WebActivity's toolbar view into its mToolbar field and returns an unbinder that clears it.
 * bind looks up the required view by id, casts it and assigns it. unbind nulls the field and its
 * own activity reference, so a second unbind call throws IllegalStateException.
 */
package app.honestly;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

public class WebActivity$$ViewBinder<T extends WebActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        ActivityUnbinder<T> unbinder = createUnbinder(target);
        View view;
        view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
        target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
        return unbinder;
    }

    protected ActivityUnbinder<T> createUnbinder(T target) {
        return new ActivityUnbinder<>(target);
    }

    public static class ActivityUnbinder<T extends WebActivity> implements Unbinder {
        @Override
        public void unbind() {
            if (activity == null) throw new IllegalStateException("Bindings already cleared.");
            activity.mToolbar = null;
            activity = null;
        }

        private T activity;

        protected ActivityUnbinder(T target) {
            this.activity = target;
        }
    }
}
