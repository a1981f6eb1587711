/*
 * Extends the news-feed view binding so it also binds NicknameProfileActivity's follow checkbox;
 * the parent binder handles the shared views, and unbinding clears the checkbox after the parent's
 * fields.
 */
package app.honestly;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Finder;

public class NicknameProfileActivity$$ViewBinder<T extends NicknameProfileActivity> extends BaseNewsFeedActivity$$ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        // The cast holds because createUnbinder below returns this ActivityUnbinder type.
        ActivityUnbinder unbinder = (ActivityUnbinder) super.bind(finder, target, source);
        View view;
        // Throws if the layout has no R.id.checkbox_follow view.
        view = finder.findRequiredView(source, R.id.checkbox_follow, "field 'mCheckBoxFollow'");
        target.mCheckBoxFollow = finder.castView(view, R.id.checkbox_follow, "field 'mCheckBoxFollow'");
        return unbinder;
    }

    @Override
    protected ActivityUnbinder<T> createUnbinder(T target) {
        return new ActivityUnbinder<>(target);
    }

    public static class ActivityUnbinder<T extends NicknameProfileActivity> extends BaseNewsFeedActivity$$ViewBinder.ActivityUnbinder<T> {
        protected ActivityUnbinder(final T target) {
            super(target);
        }

        @Override
        protected void unbind(T target) {
            super.unbind(target);
            target.mCheckBoxFollow = null;
        }
    }
}
