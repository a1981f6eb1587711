package app.honestly;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Wires both buttons to their fields and click methods; the returned holder keeps the bound views.
 */
public class LocationSettingActivity$$ViewBinder<T extends LocationSettingActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder, final T target, final Object obj) {
        BindingHolder<T> createHolder = createHolder(target);
        // The text names the field and method that depend on this id.
        View findRequiredView = (View) finder.findRequiredView(obj, R.id.location_setting_button_ok, "field 'buttonOk' and method 'onClickOk'");
        target.buttonOk = (Button) finder.castView(findRequiredView, R.id.location_setting_button_ok, "field 'buttonOk'");
        createHolder.okView = findRequiredView;
        // Field and listener come from one lookup, so the button and its handler always match.
        findRequiredView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClickOk();
            }
        });
        findRequiredView = (View) finder.findRequiredView(obj, R.id.location_setting_button_no, "field 'buttonNo' and method 'onClickNo'");
        target.buttonNo = (Button) finder.castView(findRequiredView, R.id.location_setting_button_no, "field 'buttonNo'");
        createHolder.noView = findRequiredView;
        findRequiredView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClickNo();
            }
        });
        return createHolder;
    }

    /**
     * Protected so a subclass can supply its own holder.
     */
    protected BindingHolder<T> createHolder(T t) {
        return new BindingHolder<>(t);
    }

    public static class BindingHolder<T extends LocationSettingActivity> implements Unbinder {
        @Override
        public void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.buttonOk = null;
            target.buttonNo = null;
            okView.setOnClickListener(null);
            okView = null;
            noView.setOnClickListener(null);
            noView = null;
            target = null;
        }

        View okView;
        View noView;
        private T target;

        protected BindingHolder(T t) {
            this.target = t;
        }
    }
}
