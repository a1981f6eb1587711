/*
 * Connects a sent-message row holder to its layout. bind finds the views with ids txtDate, retry
 * and txtMessage in source, casts each to its field's type and stores them in mDate, mRetry and
 * mTxt. It returns an unbinder that holds the target. unbind nulls those three fields and the
 * target, so calling it a second time throws IllegalStateException.
 */
package app.honestly;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

public class MessageAdapter$OuterViewHolder$$ViewBinder<T extends MessageAdapter.OuterViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    OuterViewHolderUnbinder<T> unbinder = createUnbinder(target);
    target.mDate = finder.castView(finder.findRequiredView(source, R.id.txtDate, "field 'mDate'"), R.id.txtDate, "field 'mDate'");
    target.mRetry = finder.castView(finder.findRequiredView(source, R.id.retry, "field 'mRetry'"), R.id.retry, "field 'mRetry'");
    target.mTxt = finder.castView(finder.findRequiredView(source, R.id.txtMessage, "field 'mTxt'"), R.id.txtMessage,
        "field 'mTxt'");
    return unbinder;
  }

  /**
   * Protected, so a subclass can return its own unbinder.
   */
  protected OuterViewHolderUnbinder<T> createUnbinder(T target) {
    return new OuterViewHolderUnbinder<T>(target);
  }

  public static class OuterViewHolderUnbinder<T extends MessageAdapter.OuterViewHolder>
      implements Unbinder {
    @Override
    public void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.mDate = null;
      target.mRetry = null;
      target.mTxt = null;
      target = null;
    }

    private T target;

    protected OuterViewHolderUnbinder(T target) {
      this.target = target;
    }

  }
}
