/*
 * Binds PushSettingActivity's listView and mToolbar from the layout and returns a Binding that
 * sets both fields back to null on unbind.
 */
package app.honestly;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

public class PushSettingActivity$$ViewBinder<T extends PushSettingActivity> implements ViewBinder<T> {
    @Override
    @SuppressWarnings({"unchecked", "UnnecessaryLocalVariable"})
    public Unbinder bind(Finder finder, final T target, Object source) {
        // The Binding keeps a reference to the target until unbind clears it.
        Binding<T> unbinder = createUnbinder(target);
        View view;
        view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
        target.listView = finder.castView(view, R.id.listView, "field 'listView'");
        view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
        target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
        return unbinder;
    }
    
    /**
     * Protected so a subclass binder can return its own Binding subtype.
     */
    protected Binding<T> createUnbinder(T target) {
        return new Binding<T>(target);
    }
    
    public static class Binding<T extends PushSettingActivity> implements Unbinder {
        @Override
        public void unbind() {
            // A second unbind throws, because the first one sets target to null at its end.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.listView = null;
            target.mToolbar = null;
            target = null;
        }

        private T target;
        
        protected Binding(T target) {
            this.target = target;
        }
    }
}
