/*
 * Looks up the nine views of a posted-comment row by id and assigns them to a
 * CommentAdapter.ViewHolder. It returns an unbinder that nulls the same nine fields on its first
 * call and throws on any later call. Each field needs its view present in the layout with a type
 * that casts to the field's declared type.
 */
package app.honestly;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

public class CommentAdapter$ViewHolder$$ViewBinder<T extends CommentAdapter.ViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target,
      Object source) {
    // The unbinder is created before any lookup. If a lookup throws, bind does not return, and the
    // unbinder is never handed out.
    ViewUnbinder<T> unbinder = createUnbinder(target);

    // The description strings passed to findRequiredView and castView name the field in the
    // exception raised when the view is absent or of the wrong type.
    target.tv = finder.castView(finder.findRequiredView(source, R.id.tv, "field 'tv'"), R.id.tv, "field 'tv'");
    target.tv_floor = finder.castView(finder.findRequiredView(source, R.id.tv_floor, "field 'tv_floor'"), R.id.tv_floor, "field 'tv_floor'");
    target.tv_floor_relation = finder.castView(finder.findRequiredView(source, R.id.tv_floor_relation, "field 'tv_floor_relation'"), R.id.tv_floor_relation, "field 'tv_floor_relation'");
    target.rl = finder.castView(finder.findRequiredView(source, R.id.rl, "field 'rl'"), R.id.rl, "field 'rl'");
    target.commenterColor = finder.castView(finder.findRequiredView(source, R.id.commenter_color, "field 'commenterColor'"), R.id.commenter_color, "field 'commenterColor'");
    target.thumbs = finder.castView(finder.findRequiredView(source, R.id.thumbs, "field 'thumbs'"), R.id.thumbs, "field 'thumbs'");
    target.likeCount = finder.castView(finder.findRequiredView(source, R.id.like_count, "field 'likeCount'"), R.id.like_count, "field 'likeCount'");
    target.ll = finder.castView(finder.findRequiredView(source, R.id.ll, "field 'll'"), R.id.ll, "field 'll'");
    target.startChat = finder.castView(finder.findRequiredView(source, R.id.start_chat, "field 'startChat'"), R.id.start_chat, "field 'startChat'");

    return unbinder;
  }

  protected ViewUnbinder<T> createUnbinder(T target) {
    return new ViewUnbinder<>(target);
  }

  public static class ViewUnbinder<T extends CommentAdapter.ViewHolder> implements Unbinder {
    @Override
    public void unbind() {
      // target is set only by the constructor and nulled at the end of this method. Unbinding
      // therefore works once.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.tv = null;
      target.tv_floor = null;
      target.tv_floor_relation = null;
      target.rl = null;
      target.commenterColor = null;
      target.thumbs = null;
      target.likeCount = null;
      target.ll = null;
      target.startChat = null;
      // Drops the holder reference so this unbinder no longer keeps the row's views alive.
      target = null;
    }

    private T target;

    protected ViewUnbinder(T target) {
      this.target = target;
    }
  }
}
