/*
 * Shows the inbox as a list of rows, one per conversation entry. Each row is drawn from four
 * parallel lists indexed by row position: the ParseObject entries, a liked flag, a mute-until date
 * and an unread count, all filled from outside the class. bindItem sets each row's colors, texts
 * and icons from these lists and attaches click handlers that toggle muting, mark the entry read,
 * delete it or open a chat or post screen. Each change writes to the ParseObject, saves it with
 * saveEventually and updates the matching list slot. Removals take the same index out of all four
 * lists, and navigation casts the context to MainActivity.
 */
package app.honestly;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.mikepenz.entypo_typeface_library.Entypo;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.view.IconicsImageView;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import unnamed.Analytics;
import unnamed.AppHelper;
import com.mikepenz.iconics.IconicsDrawable;

public class InboxAdapter extends RecyclerView.Adapter {

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder builds every holder through inflateViewHolder.
        bindItem((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Holds the views of one row; the constructor binds the annotated fields to the views found
     * under the row's root.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.rl)
        RelativeLayout mRelativeLayout;
        @BindView(R.id.type)
        ImageView mType;
        @BindView(R.id.title)
        TextView mTitle;
        @BindView(R.id.message)
        TextView mMessage;
        @BindView(R.id.datetime)
        TextView mDatetime;
        @BindView(R.id.expand)
        ImageView mExpand;
        @BindView(R.id.unreadCount)
        TextView mUnreadCount;
        @BindView(R.id.notification_state)
        IconicsImageView mNotificationState;


        public ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    /**
     * Used for resources, dialogs and starting activities; the row click handlers cast it to
     * MainActivity, so it must be one for those taps to navigate.
     */
    Context context;

    /**
     * Parallel to liked, muteDates and unreadCounts: index i in each belongs to the same row, so
     * the four lists must keep equal length and be edited together.
     */
    List<ParseObject> items = new ArrayList<>();
    List<Boolean> liked = new ArrayList<>();
    List<Date> muteDates = new ArrayList<>();
    List<Integer> unreadCounts = new ArrayList<>();
    /**
     * Time of the last accepted row tap from SystemClock.elapsedRealtime, shared by all rows so
     * that taps coming too close together on any row are dropped.
     */
    private long lastClickTime = 0;

    public InboxAdapter(Context context) {
        this.context = context;
    }

    public ViewHolder inflateViewHolder(ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.inbox_item, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * A row is muted when its mute date is present and not before the current time, so a date
     * equal to now still counts as muted. For example, the placeholder Date(1, 1, 1) is read by
     * the deprecated constructor as 1 February 1901, which is before now, so that row is not
     * muted.
     */
    private boolean isMuted(int position) {
        if (muteDates.get(position) != null && !muteDates.get(position).before(Calendar.getInstance().getTime())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the item, unread count and mute date at the bound position. The click handlers look
     * the position up again at click time, because rows may have moved since binding.
     */
    public void bindItem(final ViewHolder holder, final int position) {
        final ParseObject item = items.get(position);

        // Highlights the row only when it has unread messages and is not muted; a muted row with
        // unreads keeps the normal background.
        if (unreadCounts.get(position) != 0 && !isMuted(position)) {
            holder.mRelativeLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.color_layout_focus));
        } else {
            holder.mRelativeLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.color_post_background));
        }
        holder.mTitle.setText(item.getString("title"));

        if (item.getBoolean("followNicknameNotification")) {
            ParseObject post = item.getParseObject("post");
            holder.mMessage.setText(context.getString(R.string.follow_nickname_notification_message, post.getString("nickname")));
        } else {
            holder.mMessage.setText(item.getString("message"));
        }
        holder.mDatetime.setText(DateUtils.getRelativeTimeSpanString(item.getDate("myUpdatedAt").getTime(), Calendar.getInstance().getTimeInMillis(), DateUtils.SECOND_IN_MILLIS));

        // Exactly one of the bell icon and the unread counter is shown: muted rows get a grey
        // notifications-off icon, rows with no unreads a lighter bell, and all others the count.
        if (isMuted(position)) {
            holder.mNotificationState.setVisibility(View.VISIBLE);
            holder.mNotificationState.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_notifications_off).color(ContextCompat.getColor(context, R.color.md_grey_400)));
            holder.mUnreadCount.setVisibility(View.GONE);
        } else if (unreadCounts.get(position) == 0) {
            holder.mNotificationState.setVisibility(View.VISIBLE);
            holder.mNotificationState.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_notifications).color(ContextCompat.getColor(context, R.color.md_grey_200)));
            holder.mUnreadCount.setVisibility(View.GONE);
        } else {
            holder.mNotificationState.setVisibility(View.GONE);
            holder.mUnreadCount.setText(String.valueOf(unreadCounts.get(position)));
            holder.mUnreadCount.setVisibility(View.VISIBLE);
        }

        holder.mNotificationState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is negative while the holder has no current position, for
                // example during a removal, and the tap is then dropped.
                if (holder.getAdapterPosition() >= 0) {
                    int thisPosition = holder.getAdapterPosition();

                    if (isMuted(thisPosition)) {
                        item.remove("muteUntil");
                        // Mute is cleared both on the entry, by removing muteUntil, and locally,
                        // by storing a date in the past so that isMuted turns false.
                        muteDates.set(thisPosition, new Date(1, 1, 1));
                    } else {
                        // The deprecated constructor adds 1900 to the year, so this date lies in
                        // year 4122, and isMuted stays true for it.
                        item.put("muteUntil", new Date(2222, 1, 1));
                        muteDates.set(thisPosition, new Date(2222, 1, 1));
                    }
                    // saveEventually queues the save, so the row is redrawn right away from the
                    // local list without waiting for the server.
                    item.saveEventually();
                    notifyItemChanged(thisPosition);

                }
            }
        });

        // Both the expand button and a long press open the same options dialog. The position
        // passed is the one at click time and may be negative, which showOptionsDialog rejects.
        holder.mExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsDialog(holder.getAdapterPosition(), item);
            }
        });
        holder.mRelativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showOptionsDialog(holder.getAdapterPosition(), item);
                return true;
            }
        });

        // Entries with a post show the face icon only when that post's author is the current user.
        // Entries without a post are handled as chat rooms and show a chat icon.
        if (item.getParseObject("post") != null) {
            //show face icon if it's from myself
            if (item.getParseObject("post")
                    .getParseUser("user")
                    .getObjectId()
                    .equals(ParseUser.getCurrentUser().getObjectId())) {
                holder.mType.setVisibility(View.VISIBLE);
                holder.mType.setImageResource(R.drawable.face);
            } else {
                holder.mType.setVisibility(View.GONE);
            }
        } else {
            holder.mType.setVisibility(View.VISIBLE);
            holder.mType.setImageDrawable(new IconicsDrawable(context, Entypo.Icon.ent_chat).sizeDp(20).color(ContextCompat.getColor(context, R.color.color_primary)));
        }

        holder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Taps less than 1000 ms after the last accepted one are ignored. For example,
                // with the last tap at 5000 ms, a tap at 5600 ms returns here, while one at 6100
                // ms goes on and becomes the new lastClickTime.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                if (holder.getAdapterPosition() >= 0) {
                    // Opening an entry marks it read on the entry and locally, then redraws the
                    // row, before deciding where to go.
                    if (item.getInt("unreadCount") != 0) {
                        item.put("unreadCount", 0);
                        item.saveEventually();
                        unreadCounts.set(holder.getAdapterPosition(), 0);
                        notifyItemChanged(holder.getAdapterPosition());
                    }

                    ParseObject post = item.getParseObject("post");
                    if (post != null) {
                        // A deleted or banned post is not opened; the dialog offers to remove the
                        // entry, and the method returns without navigating whichever button is
                        // chosen.
                        if (post.getBoolean("isDeleted") || post.getBoolean("isBanned")) {

                            //tell the user it's deleted and ask if he wants to remove from his notifications
                            AlertDialog alertDialog = new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.this_post_is_deleted))
                                    .setPositiveButton(context.getString(R.string.delete_this_conversation), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            item.put("isDeleted", true);
                                            item.saveEventually();
                                            // The position is read again inside the dialog
                                            // callback because the list may have changed while the
                                            // dialog was open.
                                            if (holder.getAdapterPosition() >= 0) {
                                                int thisPosition = holder.getAdapterPosition();
                                                // Removes the same index from all four lists so they
                                                // stay aligned.
                                                items.remove(thisPosition);
                                                liked.remove(thisPosition);
                                                muteDates.remove(thisPosition);
                                                unreadCounts.remove(thisPosition);
                                                notifyItemRemoved(thisPosition);
                                                // Rebinds the rows from the removed index onward so
                                                // that their listeners see the shifted positions.
                                                notifyItemRangeChanged(thisPosition, getItemCount());
                                            }
                                        }
                                    })
                                    .setNegativeButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .create();
                            alertDialog.show();
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                            return;
                        }
                    } else {
                        //chatroom
                        Analytics.logEvent(context, "view_chatroom_message");
                        // The chat room and this entry reach the next screen through static fields
                        // of MyApplication. currentInboxEntry is what InboxFragment.onEvent checks
                        // a row against before clearing its unread count.
                        MyApplication.chatRoom = item.getParseObject("chatRoom");
                        MyApplication.currentInboxEntry = item;
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", holder.getAdapterPosition());

                        intent.putExtras(bundle);
                        intent.setClass(context, MessagingActivity.class);
                        ((MainActivity) context).startActivityForResult(intent, 6666);
                        return;
                    }

                    HashMap<String, String> params = new HashMap<>();
                    params.put("by", "inbox");
                    Analytics.logEvent(context, "view_comment", params);

                    ParseObject hashtag = post.getParseObject("hashtag");
                    //navigate to the post detail
                    MyApplication.currentPost = post;
                    MyApplication.currentPostPosition = -1;
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    Crashlytics.log("Post id: " + post.getObjectId());
                    AppHelper.fillPostBundle(bundle, post, hashtag, context);
                    bundle.putBoolean("showKeyboard", false);
                    if (item.getBoolean("followNicknameNotification")) {
                        bundle.putBoolean("goToBottom", false);
                    } else {
                        bundle.putBoolean("goToBottom", true);
                    }
                    bundle.putBoolean("fromInbox", true);
                    // liked is read at the holder's current position, which the check above has
                    // shown is not negative.
                    bundle.putBoolean("isLiked", liked.get(holder.getAdapterPosition()));
                    Answers.getInstance().logCustom(new CustomEvent("View Comment").putCustomAttribute("country", ParseUser.getCurrentUser().getString("decidedCountry")).putCustomAttribute("from", "inbox"));
                    intent.putExtras(bundle);
                    intent.setClass(context, DetailActivity.class);
                    ((MainActivity) context).startActivityForResult(intent, 5555);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // items drives the row count, so the other three lists must be at least as long for
        // bindItem to index them.
        return items.size();
    }


    /**
     * Builds a two-entry menu whose first label follows the current mute state at position; a
     * negative position opens nothing.
     */
    private void showOptionsDialog(int position, final ParseObject item) {
        // create a list of items for the dialog
        if (position >= 0) {
            String[] items = new String[2];
            if (isMuted(position)) {
                items[0] = context.getString(R.string.unmute_this_conversation);
            } else {
                items[0] = context.getString(R.string.mute_this_conversation);
            }
            items[1] = context.getString(R.string.delete_this_conversation);
            new android.support.v7.app.AlertDialog.Builder(context)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int identifier) {
                            //search for this post in the list

                            int thisPosition = 0;
                            // The entry is found again by id because rows may have been added,
                            // removed or reloaded while the dialog was open; if it is gone, the
                            // choice is dropped.
                            while (thisPosition < InboxAdapter.this.items.size() && !InboxAdapter.this.items.get(thisPosition).hasSameId(item)) {
                                thisPosition++;
                            }
                            if (thisPosition < InboxAdapter.this.items.size()) {
                                // Choice 0 toggles mute the same way the bell icon does; choice 1
                                // marks the entry deleted and removes it from all four lists.
                                if (identifier == 0) {
                                    if (isMuted(thisPosition)) {
                                        item.remove("muteUntil");
                                        muteDates.set(thisPosition, new Date(1, 1, 1));
                                    } else {
                                        item.put("muteUntil", new Date(2222, 1, 1));
                                        muteDates.set(thisPosition, new Date(2222, 1, 1));
                                    }
                                    item.saveEventually();
                                    notifyItemChanged(thisPosition);

                                } else {
                                    item.put("isDeleted", true);
                                    item.saveEventually();
                                    InboxAdapter.this.items.remove(thisPosition);
                                    liked.remove(thisPosition);
                                    muteDates.remove(thisPosition);
                                    unreadCounts.remove(thisPosition);
                                    notifyItemRemoved(thisPosition);
                                    notifyItemRangeChanged(thisPosition, getItemCount());
                                }
                            }
                        }
                    }).show();
        }
    }
}
