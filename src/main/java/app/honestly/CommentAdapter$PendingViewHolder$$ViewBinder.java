/*
 * Stores the five views of a pending-comment row, by id, into a PendingViewHolder. The returned
 * unbinder nulls all five and then refuses further calls.
 */
package app.honestly;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

public class CommentAdapter$PendingViewHolder$$ViewBinder<T extends CommentAdapter.PendingViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target,
      Object source) {
    // Every lookup below must succeed. A missing or mistyped view throws, with the field name in
    // the message.
    PendingUnbinder<T> unbinder = createUnbinder(target);

    target.rl = finder.castView(finder.findRequiredView(source, R.id.rl, "field 'rl'"), R.id.rl, "field 'rl'");
    target.tv = finder.castView(finder.findRequiredView(source, R.id.tv, "field 'tv'"), R.id.tv, "field 'tv'");
    target.pendingText = finder.castView(finder.findRequiredView(source, R.id.pending_text, "field 'pendingText'"), R.id.pending_text, "field 'pendingText'");
    target.removeText = finder.castView(finder.findRequiredView(source, R.id.remove_text, "field 'removeText'"), R.id.remove_text, "field 'removeText'");
    target.retryText = finder.castView(finder.findRequiredView(source, R.id.retry_text, "field 'retryText'"), R.id.retry_text, "field 'retryText'");

    return unbinder;
  }

  protected PendingUnbinder<T> createUnbinder(T target) {
    return new PendingUnbinder<>(target);
  }

  public static class PendingUnbinder<T extends CommentAdapter.PendingViewHolder> implements Unbinder {
    @Override
    public void unbind() {
      // Guards against a double unbind. The fields are nulled, then target, so a second call
      // throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.rl = null;
      target.tv = null;
      target.pendingText = null;
      target.removeText = null;
      target.retryText = null;
      target = null;
    }

    private T target;

    protected PendingUnbinder(T target) {
      this.target = target;
    }
  }
}
