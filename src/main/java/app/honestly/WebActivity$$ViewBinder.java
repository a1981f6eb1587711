package app.honestly;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;

import unnamed.ViewBinder2;
import unnamed.ViewFinder;

public class WebActivity$$ViewBinder<T extends WebActivity> implements ViewBinder2<T> {
    @Override
    public Unbinder bind(ViewFinder finder, final T target, Object source) {
        ActivityUnbinder<T> unbinder = createUnbinder(target);
        View view;
        view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
        target.mToolbar = (Toolbar) finder.castView(view, R.id.toolbar, "field 'mToolbar'");
        return unbinder;
    }

    protected ActivityUnbinder<T> createUnbinder(T target) {
        return new ActivityUnbinder<>(target);
    }

    public static class ActivityUnbinder<T extends WebActivity> implements Unbinder {
        private T activity;

        protected ActivityUnbinder(T target) {
            this.activity = target;
        }
    }
}
