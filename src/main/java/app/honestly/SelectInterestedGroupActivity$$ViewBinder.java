/*
 * Connects SelectInterestedGroupActivity's five view fields to the views with matching ids in its
 * layout, and returns an unbinder that nulls them again. bind fills each field through
 * findRequiredView and castView, then hands back the ActivityUnbinder made by createUnbinder.
 * unbind may run once; a second call finds target already cleared and throws.
 */
package app.honestly;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

// Generated code from Butter Knife. Do not modify!
public class SelectInterestedGroupActivity$$ViewBinder<T extends app.honestly.SelectInterestedGroupActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    ActivityUnbinder<T> unbinder = createUnbinder(target);
    target.mListView = finder.castView(finder.findRequiredView(source, R.id.listView, "field 'mListView'"), R.id.listView, "field 'mListView'");
    target.mToolbar = finder.castView(finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'"), R.id.toolbar, "field 'mToolbar'");
    target.done = finder.castView(finder.findRequiredView(source, R.id.done_button, "field 'done'"), R.id.done_button, "field 'done'");
    target.title = finder.castView(finder.findRequiredView(source, R.id.select_interested_group_title, "field 'title'"), R.id.select_interested_group_title, "field 'title'");
    target.hint = finder.castView(finder.findRequiredView(source, R.id.select_interested_group_hint, "field 'hint'"), R.id.select_interested_group_hint, "field 'hint'");
    return unbinder;
  }

  /**
   * Protected and separate from bind, so a subclass can override it and supply its own unbinder
   * type.
   */
  protected ActivityUnbinder<T> createUnbinder(T target) {
    return new ActivityUnbinder<T>(target);
  }

  public static class ActivityUnbinder<T extends app.honestly.SelectInterestedGroupActivity> implements Unbinder {
    @Override
    public void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.mListView = null;
      target.mToolbar = null;
      target.done = null;
      target.title = null;
      target.hint = null;
      target = null;
    }

    /**
     * Becomes null once unbind has run, and that null is what makes a repeated unbind throw.
     */
    private T target;

    protected ActivityUnbinder(T target) {
      this.target = target;
    }
  }
}
