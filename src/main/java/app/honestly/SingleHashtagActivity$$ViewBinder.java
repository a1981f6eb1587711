/*
 * Extends the base news-feed binding for SingleHashtagActivity with a debounced fab click that
 * calls fabClick. bind lets the parent bind first, then casts the parent's unbinder to
 * FabUnbinder. The cast holds because createUnbinder is overridden to create one. The fab view is
 * stored in the unbinder so unbinding can remove its listener.
 */
package app.honestly;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

// Generated code from Butter Knife. Do not modify!
public class SingleHashtagActivity$$ViewBinder<T extends app.honestly.SingleHashtagActivity> extends app.honestly.BaseNewsFeedActivity$$ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    FabUnbinder<T> viewBinding = (FabUnbinder<T>) super.bind(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.fab, "method 'fabClick'");
    viewBinding.fabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.fabClick();
      }
    });
    return viewBinding;
  }

  @Override protected FabUnbinder<T> createUnbinder(T target) {
    return new FabUnbinder<T>(target);
  }

  public static class FabUnbinder<T extends app.honestly.SingleHashtagActivity> extends app.honestly.BaseNewsFeedActivity$$ViewBinder.ActivityUnbinder<T> {
    View fabView;

    protected FabUnbinder(T target) {
      super(target);
    }

    /**
     * Runs the parent's cleanup, then detaches the click listener so the fab no longer calls into
     * the activity.
     */
    @Override protected void unbind(T target) {
      super.unbind(target);
      fabView.setOnClickListener(null);
      fabView = null;
    }
  }
}
