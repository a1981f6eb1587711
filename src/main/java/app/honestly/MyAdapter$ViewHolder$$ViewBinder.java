/*
 * Binds each view field of a post row holder to its view in the row layout, and returns an object
 * that later nulls those fields. bind asks the Finder for every id in turn. findRequiredView gets
 * a field description for its error, so a layout lacking any of these ids fails the bind instead
 * of leaving a null field. The unbinder comes from createUnbinder, which a subclass binder
 * overrides so that one unbinder clears both the base fields and its own. Its unbind may run only
 * once per bind.
 */
package app.honestly;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * The type parameter lets a binder for a holder subclass extend this one and reuse its bind for
 * the shared fields.
 */
public class MyAdapter$ViewHolder$$ViewBinder<T extends MyAdapter.ViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created before any lookup and through the overridable factory, so a subclass
    // that calls super.bind gets back its own unbinder type and can cast it.
    ViewHolderUnbinder<T> unbinder = createUnbinder(target);

    View view;
    // Each pair finds the view by id, then casts it to the field's declared type; the string names
    // the field in the failure message when the view is missing or has another type.
    view = finder.findRequiredView(source, R.id.rl_root, "field 'mRelativeLayout'");
    target.mRelativeLayout = finder.castView(view, R.id.rl_root, "field 'mRelativeLayout'");

    view = finder.findRequiredView(source, R.id.hashtag, "field 'mHashtag'");
    target.mHashtag = finder.castView(view, R.id.hashtag, "field 'mHashtag'");

    view = finder.findRequiredView(source, R.id.episode, "field 'mEpisode'");
    target.mEpisode = finder.castView(view, R.id.episode, "field 'mEpisode'");

    view = finder.findRequiredView(source, R.id.nearby, "field 'mNearby'");
    target.mNearby = finder.castView(view, R.id.nearby, "field 'mNearby'");

    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.title, "field 'mTitle'");

    view = finder.findRequiredView(source, R.id.title_datetime, "field 'mTitleDateTime'");
    target.mTitleDateTime = finder.castView(view, R.id.title_datetime, "field 'mTitleDateTime'");

    view = finder.findRequiredView(source, R.id.text, "field 'mText'");
    target.mText = finder.castView(view, R.id.text, "field 'mText'");

    view = finder.findRequiredView(source, R.id.action_like_text, "field 'mActionLikeText'");
    target.mActionLikeText = finder.castView(view, R.id.action_like_text, "field 'mActionLikeText'");

    view = finder.findRequiredView(source, R.id.action_comment_text, "field 'mActionCommentText'");
    target.mActionCommentText = finder.castView(view, R.id.action_comment_text, "field 'mActionCommentText'");

    view = finder.findRequiredView(source, R.id.image, "field 'mImage'");
    target.mImage = finder.castView(view, R.id.image, "field 'mImage'");

    view = finder.findRequiredView(source, R.id.is_camera_icon, "field 'mIsCameraIcon'");
    target.mIsCameraIcon = finder.castView(view, R.id.is_camera_icon, "field 'mIsCameraIcon'");

    view = finder.findRequiredView(source, R.id.action_like, "field 'mActionLike'");
    target.mActionLike = finder.castView(view, R.id.action_like, "field 'mActionLike'");

    view = finder.findRequiredView(source, R.id.action_comment, "field 'mActionComment'");
    target.mActionComment = finder.castView(view, R.id.action_comment, "field 'mActionComment'");

    view = finder.findRequiredView(source, R.id.action_share, "field 'mActionShare'");
    target.mActionShare = finder.castView(view, R.id.action_share, "field 'mActionShare'");

    view = finder.findRequiredView(source, R.id.link_content, "field 'mLinkContent'");
    target.mLinkContent = finder.castView(view, R.id.link_content, "field 'mLinkContent'");

    view = finder.findRequiredView(source, R.id.link_image, "field 'mLinkImage'");
    target.mLinkImage = finder.castView(view, R.id.link_image, "field 'mLinkImage'");

    view = finder.findRequiredView(source, R.id.link_title, "field 'mLinkTitle'");
    target.mLinkTitle = finder.castView(view, R.id.link_title, "field 'mLinkTitle'");

    view = finder.findRequiredView(source, R.id.nickname, "field 'mNickname'");
    target.mNickname = finder.castView(view, R.id.nickname, "field 'mNickname'");

    view = finder.findRequiredView(source, R.id.age, "field 'mAge'");
    target.mAge = finder.castView(view, R.id.age, "field 'mAge'");

    view = finder.findRequiredView(source, R.id.segmented, "field 'mSegmentedGroup'");
    target.mSegmentedGroup = finder.castView(view, R.id.segmented, "field 'mSegmentedGroup'");

    view = finder.findRequiredView(source, R.id.post_tooltipRelativeLayout, "field 'mToolTipRelativeLayout'");
    target.mToolTipRelativeLayout = finder.castView(view, R.id.post_tooltipRelativeLayout, "field 'mToolTipRelativeLayout'");

    // The returned unbinder holds the target, so calling its unbind later nulls every field set
    // above.
    return unbinder;
  }

  /**
   * Override point: the bordered holder's binder returns its own subclass here, which is why bind
   * calls this method instead of constructing the unbinder directly.
   */
  protected ViewHolderUnbinder<T> createUnbinder(T target) {
    return new ViewHolderUnbinder<>(target);
  }


  /**
   * Holds the bound holder; unbind clears the fields bind set, and subclasses add theirs through
   * unbind(T).
   */
  public static class ViewHolderUnbinder<T extends MyAdapter.ViewHolder> implements Unbinder {
    @Override
    public void unbind() {
      // target is nulled after the first unbind, so a second call throws instead of clearing the
      // fields again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Nulls exactly the fields bind assigned. Subclasses call super first and then clear their
     * additional fields.
     */
    protected void unbind(T target) {
      target.mRelativeLayout = null;
      target.mHashtag = null;
      target.mEpisode = null;
      target.mNearby = null;
      target.mTitle = null;
      target.mTitleDateTime = null;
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
      target.mAge = null;
      target.mSegmentedGroup = null;
      target.mToolTipRelativeLayout = null;
    }

    /**
     * Set by the constructor and nulled by unbind(), which makes the null check above the marker
     * of an already cleared binding.
     */
    private T target;
    protected ViewHolderUnbinder(T target) {
      this.target = target;
    }


  }
}
