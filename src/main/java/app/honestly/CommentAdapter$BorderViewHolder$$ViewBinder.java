/*
 * Wires the border row's views into a BorderViewHolder by running the header binder for the shared
 * header fields, then looking up R.id.border. The returned unbinder clears all of those fields
 * together.
 */
package app.honestly;

import butterknife.Unbinder;

import butterknife.internal.Finder;

public class CommentAdapter$BorderViewHolder$$ViewBinder<T extends CommentAdapter.BorderViewHolder> extends CommentAdapter$HeaderViewHolder$$ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target,
      Object source) {
    // The cast holds because super.bind builds its unbinder through createUnbinder, which this
    // class overrides to return a BorderUnbinder.
    BorderUnbinder<T> unbinder = (BorderUnbinder<T>) super.bind(finder, target, source);

    // findRequiredView and castView fail with an exception naming mBorder if the layout lacks
    // R.id.border or it is not the field's type.
    target.mBorder = finder.castView(finder.findRequiredView(source, R.id.border, "field 'mBorder'"), R.id.border, "field 'mBorder'");

    return unbinder;
  }

  @Override
  protected BorderUnbinder<T> createUnbinder(T target) {
    return new BorderUnbinder<>(target);
  }

  public static class BorderUnbinder<T extends CommentAdapter.BorderViewHolder> extends CommentAdapter$HeaderViewHolder$$ViewBinder.HeaderUnbinder<T> {
    protected BorderUnbinder(T target) {
      super(target);
    }

    @Override protected void unbind(T target) {
      super.unbind(target);
      // Runs after the header fields are cleared, so one unbind call releases every view this
      // binder set.
      target.mBorder = null;
    }
  }
}
