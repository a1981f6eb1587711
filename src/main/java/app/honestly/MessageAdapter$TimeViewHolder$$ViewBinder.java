/*
 * Connects a date-header row holder to its layout. bind finds the view with id txtMessage in
 * source, casts it to the type of the holder's mTxt field and stores it, then returns an unbinder.
 * That unbinder's unbind nulls mTxt and its own target, so a second call throws
 * IllegalStateException.
 */
package app.honestly;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

public class MessageAdapter$TimeViewHolder$$ViewBinder<T extends MessageAdapter.TimeViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    TimeViewHolderUnbinder<T> unbinder = createUnbinder(target);
    target.mTxt = finder.castView(finder.findRequiredView(source, R.id.txtMessage, "field 'mTxt'"), R.id.txtMessage,
        "field 'mTxt'");
    return unbinder;
  }

  protected TimeViewHolderUnbinder<T> createUnbinder(T target) {
    return new TimeViewHolderUnbinder<T>(target);
  }

  public static class TimeViewHolderUnbinder<T extends MessageAdapter.TimeViewHolder>
      implements Unbinder {
    @Override
    public void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.mTxt = null;
      target = null;
    }

    private T target;

    protected TimeViewHolderUnbinder(T target) {
      this.target = target;
    }

  }
}
