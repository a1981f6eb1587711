/*
 * Fills a color-picker row holder's layout and color fields from its item view by id, and returns
 * a Binding that nulls both fields on unbind.
 */
package app.honestly;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

public class ProfileFragment$NicknameColorAdapter$ViewHolder$$ViewBinder<T extends app.honestly.ProfileFragment.NicknameColorAdapter.ViewHolder> implements ViewBinder<T> {
  /**
   * ViewHolder's constructor runs this for each inflated nickname_color_item row. Both ids must be
   * present in that layout or the required lookup fails.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    Binding<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.rl, "field 'mRelativeLayout'");
    target.mRelativeLayout = finder.castView(view, R.id.rl, "field 'mRelativeLayout'");
    view = finder.findRequiredView(source, R.id.color, "field 'mColor'");
    target.mColor = finder.castView(view, R.id.color, "field 'mColor'");
    return unbinder;
  }

  protected Binding<T> createUnbinder(T target) {
    return new Binding<T>(target);
  }

  public static class Binding<T extends app.honestly.ProfileFragment.NicknameColorAdapter.ViewHolder> implements Unbinder {
    private T target;

    protected Binding(T target) {
      this.target = target;
    }

    @Override public void unbind() {
      // Clearing twice throws, because the first unbind sets target to null.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.mRelativeLayout = null;
      target.mColor = null;
      target = null;
    }
  }
}
