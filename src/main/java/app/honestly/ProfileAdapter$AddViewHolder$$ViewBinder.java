/*
 * Binds the add-post row's single RelativeLayout (id rl) into AddViewHolder.mRelativeLayout. It
 * returns an unbinder that clears that field again, and that unbinder may be used only once.
 */
package app.honestly;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class ProfileAdapter$AddViewHolder$$ViewBinder<T extends ProfileAdapter.AddViewHolder> implements ViewBinder<T> {
  /**
   * The unbinder is created before the lookup so it can be returned once the field is set.
   * findRequiredView fails with the description string when no view carries the id, and castView
   * then converts the view to the field's type.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    AddViewHolderUnbinder unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.rl, "field 'mRelativeLayout'");
    target.mRelativeLayout = finder.castView(view, R.id.rl, "field 'mRelativeLayout'");
    return unbinder;
  }

  protected AddViewHolderUnbinder createUnbinder(T target) {
    return new AddViewHolderUnbinder<>(target);
  }

  public static class AddViewHolderUnbinder<T extends ProfileAdapter.AddViewHolder> implements Unbinder {
    private T target;

    protected AddViewHolderUnbinder(T target) { this.target = target; }

    @Override public final void unbind() {
      // A second unbind call ends here, because the first call set target to null after clearing
      // the field.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mRelativeLayout = null;
    }
  }
}
