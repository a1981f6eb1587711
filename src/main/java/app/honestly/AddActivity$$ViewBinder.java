/*
 * Binds the add-post screen's views into the activity's fields and wires up its location click.
 * bind looks up each view by id through the Finder, which raises an error for a missing required
 * view, casts it and stores it on the target. It returns a BinderHolder that keeps the target and
 * the location view. Calling unbind on that holder nulls the same fields and removes the click
 * listener, and a second call throws.
 */
package app.honestly;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class AddActivity$$ViewBinder<T extends AddActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The holder is created before any lookup so the location view can be stored on it during
    // binding; unbind needs that reference to detach the listener.
    BinderHolder<T> unbinder = createHolder(target);

    target.mToolbar = finder.castView(finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'"), R.id.toolbar, "field 'mToolbar'");

    target.mPostHashtag = finder.castView(finder.findRequiredView(source, R.id.post_hashtag, "field 'mPostHashtag'"), R.id.post_hashtag, "field 'mPostHashtag'");

    target.mAlert = finder.castView(finder.findRequiredView(source, R.id.alert, "field 'mAlert'"), R.id.alert, "field 'mAlert'");

    target.mPostText = finder.castView(finder.findRequiredView(source, R.id.post_text, "field 'mPostText'"), R.id.post_text, "field 'mPostText'");

    target.mPostImage = finder.castView(finder.findRequiredView(source, R.id.post_image, "field 'mPostImage'"), R.id.post_image, "field 'mPostImage'");

    target.mHashtag = finder.castView(finder.findRequiredView(source, R.id.hashtag, "field 'mHashtag'"), R.id.hashtag, "field 'mHashtag'");

    target.mAddPhoto = finder.castView(finder.findRequiredView(source, R.id.add_photo, "field 'mAddPhoto'"), R.id.add_photo, "field 'mAddPhoto'");

    target.mRl = finder.castView(finder.findRequiredView(source, R.id.rl, "field 'mRl'"), R.id.rl, "field 'mRl'");

    target.mTitle = finder.castView(finder.findRequiredView(source, R.id.title, "field 'mTitle'"), R.id.title, "field 'mTitle'");

    target.mSignature = finder.castView(finder.findRequiredView(source, R.id.nickname_spinner, "field 'mSignature'"), R.id.nickname_spinner, "field 'mSignature'");

    // A single lookup serves both the field and the click handler, so the description names both
    // in the error raised when the view is absent.
    View view = finder.findRequiredView(source, R.id.location, "field 'mLocationImage' and method 'onClickLocation'");

    target.mLocationImage = finder.castView(view, R.id.location, "field 'mLocationImage'");

    unbinder.view = view;

    // DebouncingOnClickListener forwards to onClickLocation but drops repeated clicks that arrive
    // almost together, so one tap does not start the location flow twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onClickLocation();
      }
    });
    target.mShowHint = finder.castView(finder.findRequiredView(source, R.id.show_hint, "field 'mShowHint'"), R.id.show_hint, "field 'mShowHint'");

    target.mLikeSpinner = finder.castView(finder.findRequiredView(source, R.id.like_spinner, "field 'mLikeSpinner'"), R.id.like_spinner, "field 'mLikeSpinner'");

    target.mLl = finder.castView(finder.findRequiredView(source, R.id.ll, "field 'mLl'"), R.id.ll, "field 'mLl'");

    // This field is declared as a plain View, so no cast is needed.
    target.mHorizontalLine = finder.findRequiredView(source, R.id.horizontal_line, "field 'mHorizontalLine'");

    return unbinder;
  }

  /**
   * Overridable factory for the holder that bind returns.
   */
  protected BinderHolder<T> createHolder(T target) {
    return new BinderHolder<>(target);
  }

  public static class BinderHolder<T extends AddActivity> implements Unbinder {
    @Override
    public void unbind() {
      // target is cleared at the end of unbind, so this guard makes a second call fail instead of
      // writing through a null target.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.mToolbar = null;
      target.mPostHashtag = null;
      target.mAlert = null;
      target.mPostText = null;
      target.mPostImage = null;
      target.mHashtag = null;
      target.mAddPhoto = null;
      target.mRl = null;
      target.mTitle = null;
      target.mSignature = null;
      target.mLocationImage = null;
      target.mShowHint = null;
      target.mLikeSpinner = null;
      target.mLl = null;
      target.mHorizontalLine = null;
      view.setOnClickListener(null);
      view = null;
      target = null;
    }

    /**
     * The location view, kept so its click listener can be removed on unbind.
     */
    View view;

    private T target;

    protected BinderHolder(T target) {
      this.target = target;
    }
  }
}
