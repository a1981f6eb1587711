/*
 * Adds the one extra view of the bordered post layout to the base post holder binding. bind first
 * runs the base bind, which finds the shared views and gets its unbinder from the overridden
 * createUnbinder, and then finds mBorder. Because createUnbinder returns a
 * BorderViewHolderUnbinder, the cast of the base result holds. Unbinding clears the base fields
 * first and mBorder last.
 */
package app.honestly;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Finder;

public class MyAdapter$BorderViewHolder$$ViewBinder<T extends MyAdapter.BorderViewHolder> extends MyAdapter$ViewHolder$$ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    BorderViewHolderUnbinder unbinder = (BorderViewHolderUnbinder) super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.border, "field 'mBorder'");
    target.mBorder = finder.castView(view, R.id.border, "field 'mBorder'");

    return unbinder;
  }

  @Override protected BorderViewHolderUnbinder<T> createUnbinder(T target) {
    return new BorderViewHolderUnbinder<>(target);
  }


  /**
   * Clears mBorder after the base unbinder's fields.
   */
  public static class BorderViewHolderUnbinder<T extends MyAdapter.BorderViewHolder> extends MyAdapter$ViewHolder$$ViewBinder.ViewHolderUnbinder<T> {
    protected BorderViewHolderUnbinder(T target) {
      super(target);
    }

    @Override protected void unbind(T target) {
      super.unbind(target);
      target.mBorder = null;
    }


  }
}
