/*
 * Looks up the nineteen header views of a HeaderViewHolder by id, casts each to its field's type
 * and stores it on the holder. It returns a HeaderUnbinder that later nulls the same fields. The
 * border binder extends this class: it overrides createUnbinder and HeaderUnbinder.unbind(T), so
 * the same bind and unbind flow also covers the border's extra view.
 */
package app.honestly;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

public class CommentAdapter$HeaderViewHolder$$ViewBinder<T extends CommentAdapter.HeaderViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target,
      Object source) {
    // The unbinder comes from an overridable factory, so a subclass binder gets its own unbinder
    // type out of this same bind call.
    HeaderUnbinder<T> unbinder = createUnbinder(target);

    // Each lookup fails with an exception naming the field if the id is absent from the layout or
    // the view cannot be cast to the field's type. Binding stops at the first failure.
    target.mHashtag = finder.castView(finder.findRequiredView(source, R.id.hashtag, "field 'mHashtag'"), R.id.hashtag, "field 'mHashtag'");
    target.mNearby = finder.castView(finder.findRequiredView(source, R.id.nearby, "field 'mNearby'"), R.id.nearby, "field 'mNearby'");
    target.mTitle = finder.castView(finder.findRequiredView(source, R.id.title, "field 'mTitle'"), R.id.title, "field 'mTitle'");
    target.mTitleDateTime = finder.castView(finder.findRequiredView(source, R.id.title_datetime, "field 'mTitleDateTime'"), R.id.title_datetime, "field 'mTitleDateTime'");
    target.mScrollToHotComment = finder.castView(finder.findRequiredView(source, R.id.scroll_to_hot_comment, "field 'mScrollToHotComment'"), R.id.scroll_to_hot_comment, "field 'mScrollToHotComment'");
    target.mText = finder.castView(finder.findRequiredView(source, R.id.text, "field 'mText'"), R.id.text, "field 'mText'");
    target.mActionLikeText = finder.castView(finder.findRequiredView(source, R.id.action_like_text, "field 'mActionLikeText'"), R.id.action_like_text, "field 'mActionLikeText'");
    target.mActionCommentText = finder.castView(finder.findRequiredView(source, R.id.action_comment_text, "field 'mActionCommentText'"), R.id.action_comment_text, "field 'mActionCommentText'");
    target.mImage = finder.castView(finder.findRequiredView(source, R.id.image, "field 'mImage'"), R.id.image, "field 'mImage'");
    target.mIsCameraIcon = finder.castView(finder.findRequiredView(source, R.id.is_camera_icon, "field 'mIsCameraIcon'"), R.id.is_camera_icon, "field 'mIsCameraIcon'");
    target.mActionLike = finder.castView(finder.findRequiredView(source, R.id.action_like, "field 'mActionLike'"), R.id.action_like, "field 'mActionLike'");
    target.mActionComment = finder.castView(finder.findRequiredView(source, R.id.action_comment, "field 'mActionComment'"), R.id.action_comment, "field 'mActionComment'");
    target.mActionShare = finder.castView(finder.findRequiredView(source, R.id.action_share, "field 'mActionShare'"), R.id.action_share, "field 'mActionShare'");
    target.mLinkContent = finder.castView(finder.findRequiredView(source, R.id.link_content, "field 'mLinkContent'"), R.id.link_content, "field 'mLinkContent'");
    target.mLinkImage = finder.castView(finder.findRequiredView(source, R.id.link_image, "field 'mLinkImage'"), R.id.link_image, "field 'mLinkImage'");
    target.mLinkTitle = finder.castView(finder.findRequiredView(source, R.id.link_title, "field 'mLinkTitle'"), R.id.link_title, "field 'mLinkTitle'");
    target.mNickname = finder.castView(finder.findRequiredView(source, R.id.nickname, "field 'mNickname'"), R.id.nickname, "field 'mNickname'");
    target.mEpisode = finder.castView(finder.findRequiredView(source, R.id.episode, "field 'mEpisode'"), R.id.episode, "field 'mEpisode'");
    target.mAge = finder.castView(finder.findRequiredView(source, R.id.age, "field 'mAge'"), R.id.age, "field 'mAge'");

    // The unbinder holds the target until unbind is called. Holding it keeps these views reachable
    // until then.
    return unbinder;
  }

  /**
   * Overridden by the border binder to return a BorderUnbinder, whose unbind(T) adds mBorder to
   * the fields cleared.
   */
  protected HeaderUnbinder<T> createUnbinder(T target) {
    return new HeaderUnbinder<>(target);
  }

  /**
   * Clears the header fields on the first unbind() call and refuses any later call.
   */
  public static class HeaderUnbinder<T extends CommentAdapter.HeaderViewHolder> implements Unbinder {
    @Override
    public void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      // Clearing goes through the protected hook, so a subclass that calls super.unbind(target)
      // clears these fields as well as its own.
      unbind(target);
      // Nulling target marks the bindings as cleared, so a repeated unbind() hits the
      // IllegalStateException above.
      target = null;
    }

    /**
     * Clears the fields bind set; the border unbinder adds its own.
     */
    protected void unbind(T target) {
      target.mHashtag = null;
      target.mNearby = null;
      target.mTitle = null;
      target.mTitleDateTime = null;
      target.mScrollToHotComment = null;
      target.mText = null;
      target.mActionLikeText = null;
      target.mActionCommentText = null;
      target.mImage = null;
      target.mIsCameraIcon = null;
      target.mActionLike = null;
      target.mActionComment = null;
      target.mActionShare = null;
      target.mLinkContent = null;
      target.mLinkImage = null;
      target.mLinkTitle = null;
      target.mNickname = null;
      target.mEpisode = null;
      target.mAge = null;
    }

    /**
     * The holder whose fields bind filled. It is null once unbind() has run.
     */
    private T target;

    protected HeaderUnbinder(T target) {
      this.target = target;
    }
  }
}
