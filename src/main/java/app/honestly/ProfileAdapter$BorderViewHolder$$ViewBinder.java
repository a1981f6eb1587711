/*
 * Extends the post-row binder so that a BorderViewHolder gets every base ViewHolder field first
 * and then its mBorder view. Its unbinder clears the base fields first and mBorder last.
 */
package app.honestly;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Finder;

public class ProfileAdapter$BorderViewHolder$$ViewBinder<T extends ProfileAdapter.BorderViewHolder> extends ProfileAdapter$ViewHolder$$ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    // The cast holds because createUnbinder is overridden below, so the base bind builds a
    // BorderViewHolderUnbinder rather than a plain ViewHolderUnbinder.
    BorderViewHolderUnbinder unbinder = (BorderViewHolderUnbinder) super.bind(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.border, "field 'mBorder'");
    target.mBorder = finder.castView(view, R.id.border, "field 'mBorder'");
    return unbinder;
  }

  @Override
  protected BorderViewHolderUnbinder createUnbinder(T target) {
    return new BorderViewHolderUnbinder<>(target);
  }

  public static class BorderViewHolderUnbinder<T extends ProfileAdapter.BorderViewHolder> extends ViewHolderUnbinder<T> {
    protected BorderViewHolderUnbinder(T target) { super(target);}

    /**
     * The base unbind runs first, so both the shared post fields and mBorder are nulled in a
     * single unbind call.
     */
    @Override protected void unbind(T target) {
      super.unbind(target);
      target.mBorder = null;
    }
  }
}
