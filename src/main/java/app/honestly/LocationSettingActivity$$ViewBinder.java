/*
 * Connects the location settings screen's two buttons to the activity. bind looks up each required
 * view by id, stores the cast button in the activity field, keeps the raw view in a holder and
 * attaches a click listener that calls onClickOk or onClickNo. The returned holder's unbind clears
 * those fields and listeners, and a second unbind throws.
 */
package app.honestly;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class LocationSettingActivity$$ViewBinder<T extends LocationSettingActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder, final T target, final Object source) {
        BindingHolder<T> holder = createHolder(target);
        View view = finder.findRequiredView(source, R.id.location_setting_button_ok, "field 'buttonOk' and method 'onClickOk'");
        target.buttonOk = finder.castView(view, R.id.location_setting_button_ok, "field 'buttonOk'");
        holder.okView = view;
        // The debouncing listener ignores a click that arrives right after another, so a double
        // tap runs onClickOk once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClickOk();
            }
        });
        view = finder.findRequiredView(source, R.id.location_setting_button_no, "field 'buttonNo' and method 'onClickNo'");
        target.buttonNo = finder.castView(view, R.id.location_setting_button_no, "field 'buttonNo'");
        holder.noView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClickNo();
            }
        });
        return holder;
    }

    /**
     * Protected so a subclass binder can return its own holder type.
     */
    protected BindingHolder<T> createHolder(T target) {
        return new BindingHolder<>(target);
    }

    public static class BindingHolder<T extends LocationSettingActivity> implements Unbinder {
        @Override
        public void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.buttonOk = null;
            target.buttonNo = null;
            // Detaching the listener drops the view's reference to the anonymous listener, which
            // holds the target.
            okView.setOnClickListener(null);
            okView = null;
            noView.setOnClickListener(null);
            noView = null;
            target = null;
        }

        View okView;
        View noView;
        private T target;

        protected BindingHolder(T target) {
            this.target = target;
        }
    }
}
