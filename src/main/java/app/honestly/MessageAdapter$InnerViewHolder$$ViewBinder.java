/*
 * Connects a received-message row holder to its layout. bind finds the views with ids txtDate and
 * txtMessage in source, casts them and stores them in the holder's mDate and mTxt fields. It then
 * returns an unbinder that was created before those fields were set. unbind nulls both fields and
 * drops its target, so a second unbind throws IllegalStateException.
 */
package app.honestly;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

public class MessageAdapter$InnerViewHolder$$ViewBinder<T extends MessageAdapter.InnerViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerViewHolderUnbinder<T> unbinder = createUnbinder(target);
    target.mDate = finder.castView(finder.findRequiredView(source, R.id.txtDate, "field 'mDate'"), R.id.txtDate, "field 'mDate'");
    target.mTxt = finder.castView(finder.findRequiredView(source, R.id.txtMessage, "field 'mTxt'"), R.id.txtMessage,
        "field 'mTxt'");
    return unbinder;
  }

  protected InnerViewHolderUnbinder<T> createUnbinder(T target) {
    return new InnerViewHolderUnbinder<T>(target);
  }

  public static class InnerViewHolderUnbinder<T extends MessageAdapter.InnerViewHolder>
      implements Unbinder {
    @Override
    public void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.mDate = null;
      target.mTxt = null;
      target = null;
    }

    private T target;

    protected InnerViewHolderUnbinder(T target) {
      this.target = target;
    }

  }
}
