/*
 * Copies three views of a ProfileFragment layout into the fragment's list, refresh-layout and
 * go-to-top fields by id, and returns a Binding whose unbind clears those same fields again.
 */
package app.honestly;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

public class ProfileFragment$$ViewBinder<T extends app.honestly.ProfileFragment> implements ViewBinder<T> {
  /**
   * Each view is looked up as required and then cast to the field's type. The quoted field names
   * only label the failure when an id is absent or has the wrong type.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    Binding<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = finder.castView(view, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.go_to_top_iv, "field 'mGoToTop'");
    target.mGoToTop = finder.castView(view, R.id.go_to_top_iv, "field 'mGoToTop'");
    return unbinder;
  }

  protected Binding<T> createUnbinder(T target) {
    return new Binding<T>(target);
  }

  public static class Binding<T extends app.honestly.ProfileFragment> implements Unbinder {
    private T target;

    protected Binding(T target) {
      this.target = target;
    }

    @Override public void unbind() {
      // A Binding clears once; a second unbind finds target null and throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.mRecyclerView = null;
      target.mSwipeRefreshLayout = null;
      target.mGoToTop = null;
      target = null;
    }
  }
}
