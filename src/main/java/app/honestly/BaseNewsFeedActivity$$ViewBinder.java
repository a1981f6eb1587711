/*
 * Binds four required views of a BaseNewsFeedActivity to its fields and returns an unbinder that
 * sets them back to null. For each field, bind looks up the id through the Finder, which fails if
 * the view is missing and uses the description string to name the field in that error. It then
 * casts the view to the field's type. createUnbinder is the hook a subclass binder overrides to
 * return an unbinder that also clears the subclass's own fields.
 */
package app.honestly;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

public class BaseNewsFeedActivity$$ViewBinder<T extends BaseNewsFeedActivity>
    implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created before any lookup, but it is returned only when all four views are
    // found.
    ActivityUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = finder.castView(view, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.go_to_top_iv, "field 'mGoToTop'");
    target.mGoToTop = finder.castView(view, R.id.go_to_top_iv, "field 'mGoToTop'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    return unbinder;
  }

  protected ActivityUnbinder<T> createUnbinder(T target) {
    return new ActivityUnbinder<T>(target);
  }

  /**
   * Simple activity-based unbinder.
   */
  public static class ActivityUnbinder<T extends BaseNewsFeedActivity> implements Unbinder {
    @Override
    public void unbind() {
      // The target is nulled after the first unbind, so a second call throws instead of touching a
      // released activity.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears the fields bind set; subclass unbinders add theirs.
     */
    protected void unbind(T target) {
      target.mRecyclerView = null;
      target.mSwipeRefreshLayout = null;
      target.mGoToTop = null;
      target.mToolbar = null;
    }

    private T target;

    /**
     * Protected, so instances come from createUnbinder or from subclass unbinders.
     */
    protected ActivityUnbinder(T target) {
      this.target = target;
    }
  }
}
