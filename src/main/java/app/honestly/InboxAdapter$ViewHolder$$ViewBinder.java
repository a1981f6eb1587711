/*
 * Copies each view of an inbox row into the matching InboxAdapter.ViewHolder field, looking it up
 * by id in the source and casting it to the field's type. It then hands back an unbinder that
 * later nulls those same fields. bind fills all eight fields before it returns, and the unbinder's
 * unbind may be called only once.
 */
package app.honestly;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mikepenz.iconics.view.IconicsImageView;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

public class InboxAdapter$ViewHolder$$ViewBinder<T extends InboxAdapter.ViewHolder> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        // The unbinder is made before any lookup and keeps a reference to target; it is returned
        // at the end, after every field has been set.
        Unbinder unbinder = createUnbinder(target);
        View view;
        // Each id is looked up first and then cast; the quoted text names the target field and
        // goes to the Finder together with the id.
        view = finder.findRequiredView(source, R.id.rl, "field 'mRelativeLayout'");
        target.mRelativeLayout = finder.castView(view, R.id.rl, "field 'mRelativeLayout'");
        view = finder.findRequiredView(source, R.id.type, "field 'mType'");
        target.mType = finder.castView(view, R.id.type, "field 'mType'");
        view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
        target.mTitle = finder.castView(view, R.id.title, "field 'mTitle'");
        view = finder.findRequiredView(source, R.id.message, "field 'mMessage'");
        target.mMessage = finder.castView(view, R.id.message, "field 'mMessage'");
        view = finder.findRequiredView(source, R.id.datetime, "field 'mDatetime'");
        target.mDatetime = finder.castView(view, R.id.datetime, "field 'mDatetime'");
        view = finder.findRequiredView(source, R.id.expand, "field 'mExpand'");
        target.mExpand = finder.castView(view, R.id.expand, "field 'mExpand'");
        view = finder.findRequiredView(source, R.id.unreadCount, "field 'mUnreadCount'");
        target.mUnreadCount = finder.castView(view, R.id.unreadCount, "field 'mUnreadCount'");
        view = finder.findRequiredView(source, R.id.notification_state, "field 'mNotificationState'");
        target.mNotificationState = finder.castView(view, R.id.notification_state, "field 'mNotificationState'");
        return unbinder;
    }

    /** Creates the unbinder. */
    protected InboxAdapter$ViewHolder$$ViewBinder.ViewHolderBinding<T> createUnbinder(
            T target) {
        return new InboxAdapter$ViewHolder$$ViewBinder.ViewHolderBinding<T>(target);
    }

    /**
     * Holds the bound holder until unbind clears it, which is what makes a second unbind throw.
     */
    public static class ViewHolderBinding<T extends InboxAdapter.ViewHolder> implements Unbinder {
        @Override
        public void unbind() {
            // A null target means unbind already ran, so a repeat call fails loudly instead of
            // passing silently.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.mRelativeLayout = null;
            target.mType = null;
            target.mTitle = null;
            target.mMessage = null;
            target.mDatetime = null;
            target.mExpand = null;
            target.mUnreadCount = null;
            target.mNotificationState = null;
            target = null;
        }

        private T target;

        protected ViewHolderBinding(T target) {
            this.target = target;
        }
    }
}
