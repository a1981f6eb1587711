/*
 * Fills a settings item holder's four fields, for icon, text, switch and row layout, with the
 * views found by id in the row, and returns an unbinder that nulls them again. findRequiredView
 * fails if any id is missing from the row, and castView converts each view to its field's type.
 * unbind works once; a second call finds target already null and throws.
 */
package app.honestly;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

// Generated code from Butter Knife. Do not modify!
public class SettingAdapter$ViewHolder$$ViewBinder<T extends app.honestly.SettingAdapter.ViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    ViewHolderUnbinder<T> unbinder = createUnbinder(target);
    target.mImageView = finder.castView(finder.findRequiredView(source, R.id.item_image, "field 'mImageView'"), R.id.item_image, "field 'mImageView'");
    target.mTextView = finder.castView(finder.findRequiredView(source, R.id.text, "field 'mTextView'"), R.id.text, "field 'mTextView'");
    target.mSwitch = finder.castView(finder.findRequiredView(source, R.id.item_switch, "field 'mSwitch'"), R.id.item_switch, "field 'mSwitch'");
    target.rl = finder.castView(finder.findRequiredView(source, R.id.rl, "field 'rl'"), R.id.rl, "field 'rl'");
    return unbinder;
  }

  protected ViewHolderUnbinder<T> createUnbinder(T target) {
    return new ViewHolderUnbinder<T>(target);
  }

  public static class ViewHolderUnbinder<T extends app.honestly.SettingAdapter.ViewHolder> implements Unbinder {
    @Override
    public void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.mImageView = null;
      target.mTextView = null;
      target.mSwitch = null;
      target.rl = null;
      target = null;
    }

    /**
     * The holder whose fields unbind clears; null once that has happened.
     */
    private T target;

    protected ViewHolderUnbinder(T target) {
      this.target = target;
    }
  }
}
