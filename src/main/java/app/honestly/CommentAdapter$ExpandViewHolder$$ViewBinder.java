/*
 * Stores the expand row's R.id.rl view in ExpandViewHolder.mRl and returns an unbinder that nulls
 * it. The unbinder works only once.
 */
package app.honestly;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

public class CommentAdapter$ExpandViewHolder$$ViewBinder<T extends CommentAdapter.ExpandViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target,
      Object source) {
    ExpandUnbinder<T> unbinder = createUnbinder(target);

    target.mRl = finder.castView(finder.findRequiredView(source, R.id.rl, "field 'mRl'"), R.id.rl, "field 'mRl'");

    return unbinder;
  }

  protected ExpandUnbinder<T> createUnbinder(T target) {
    return new ExpandUnbinder<>(target);
  }

  public static class ExpandUnbinder<T extends CommentAdapter.ExpandViewHolder> implements Unbinder {
    @Override
    public void unbind() {
      // A second unbind call throws, because target is nulled on the first one.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.mRl = null;
      target = null;
    }

    private T target;

    protected ExpandUnbinder(T target) {
      this.target = target;
    }
  }
}
