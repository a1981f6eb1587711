/*
 * Looks up the three views of a settings section header by id, stores them in the holder's fields,
 * and returns an unbinder that nulls them again. mLine is kept as a plain View, so it is found but
 * never cast. A second unbind call throws, because the first one cleared target.
 */
package app.honestly;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

// Generated code from Butter Knife. Do not modify!
public class SettingAdapter$HeaderViewHolder$$ViewBinder<T extends app.honestly.SettingAdapter.HeaderViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    HeaderUnbinder<T> unbinder = createUnbinder(target);
    target.mTextView = finder.castView(finder.findRequiredView(source, R.id.text, "field 'mTextView'"), R.id.text, "field 'mTextView'");
    target.mLine = finder.findRequiredView(source, R.id.horizontal_line, "field 'mLine'");
    target.rl = finder.castView(finder.findRequiredView(source, R.id.rl, "field 'rl'"), R.id.rl, "field 'rl'");
    return unbinder;
  }

  protected HeaderUnbinder<T> createUnbinder(T target) {
    return new HeaderUnbinder<T>(target);
  }

  public static class HeaderUnbinder<T extends app.honestly.SettingAdapter.HeaderViewHolder> implements Unbinder {
    @Override
    public void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.mTextView = null;
      target.mLine = null;
      target.rl = null;
      target = null;
    }

    /**
     * The holder being bound; null once unbind has run.
     */
    private T target;

    protected HeaderUnbinder(T target) {
      this.target = target;
    }
  }
}
