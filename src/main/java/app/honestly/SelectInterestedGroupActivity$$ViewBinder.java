package app.honestly;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

// Generated code from Butter Knife. Do not modify!
public class SelectInterestedGroupActivity$$ViewBinder<T extends app.honestly.SelectInterestedGroupActivity> implements ViewBinder<T> {
  /**
   * Looks up the five bound views by id and casts each to its field type; the field name string
   * describes the lookup.
   */
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    // The unbinder comes from createUnbinder, so a subclass that overrides it gets its own
    // unbinder type back here.
    ActivityUnbinder<T> viewBinding = (ActivityUnbinder<T>) createUnbinder(target);
    target.mListView = (ListView) finder.castView((View) finder.findRequiredView(source, R.id.listView, "field 'mListView'"), R.id.listView, "field 'mListView'");
    target.mToolbar = (Toolbar) finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'"), R.id.toolbar, "field 'mToolbar'");
    target.done = (Button) finder.castView((View) finder.findRequiredView(source, R.id.done_button, "field 'done'"), R.id.done_button, "field 'done'");
    target.title = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.select_interested_group_title, "field 'title'"), R.id.select_interested_group_title, "field 'title'");
    target.hint = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.select_interested_group_hint, "field 'hint'"), R.id.select_interested_group_hint, "field 'hint'");
    return viewBinding;
  }

  /**
   * Protected so subclasses can return a larger unbinder.
   */
  protected ActivityUnbinder<T> createUnbinder(T target) {
    return new ActivityUnbinder<T>(target);
  }

  /**
   * Holds the bound activity.
   */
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

    private T target;

    protected ActivityUnbinder(T target) {
      this.target = target;
    }
  }
}
