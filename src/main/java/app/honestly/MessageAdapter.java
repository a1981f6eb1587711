/*
 * Feeds a chat list by position from four parallel lists, where each row has a text, a time
 * string, a sender id and a status, appended one list at a time through the add methods.
 * getItemViewType turns a row's status and sender into one of four view types, onCreateViewHolder
 * builds the matching holder, and onBindViewHolder fills it. Binding adds a long-press copy dialog
 * to message rows and a retry button to failed sent rows. hideItem and markFailed rewrite a status
 * in place, and only hideItem refreshes the list.
 */
package app.honestly;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mikepenz.entypo_typeface_library.Entypo;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;

import com.mikepenz.iconics.IconicsDrawable;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each view type needs a distinct value, because getItemViewType and onCreateViewHolder
     * compare them only by equality.
     */
    static final int VIEW_TYPE_EMPTY = 1212;
    static final int VIEW_TYPE_SENT = 6789;
    static final int VIEW_TYPE_RECEIVED = 9876;
    static final int VIEW_TYPE_DATE = 1239;
    /**
     * Parallel lists indexed by row position. getItemCount uses messages alone, so each row needs
     * one entry in every list, or a get in onBindViewHolder or getItemViewType throws
     * IndexOutOfBoundsException.
     */
    private ArrayList<String> messages = new ArrayList<>();
    private ArrayList<String> dates = new ArrayList<>();
    private ArrayList<String> userIds = new ArrayList<>();
    /**
     * Statuses acted on here are -1 for a hidden row, -2 for a failed send (retry shown) and 10
     * for a date header. The activity also stores 1 for unsaved and 2 for saved rows, and these
     * show as plain messages.
     */
    private ArrayList<Integer> statuses = new ArrayList<>();

    /**
     * Used for empty rows, the copy dialog and the clipboard, and cast to MessagingActivity to
     * resend on retry.
     */
    private Context context;

    public MessageAdapter(Context context) {
        this.context = context;
    }

    /**
     * The add methods don't notify; the activity appends to all four lists and then calls
     * notifyDataSetChanged itself.
     */
    public void addMessage(String message) {
        messages.add(message);
    }

    public void addDate(String date) {
        dates.add(date);
    }

    public void addUserId(String userId) {
        userIds.add(userId);
    }

    public void addStatus(int status) {
        statuses.add(status);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for a view type outside the four constants, and getItemViewType only returns
        // those four.
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == VIEW_TYPE_EMPTY) {
            // Hidden rows get a bare View with no content instead of an inflated layout.
            View view = new View(context);
            viewHolder = new EmptyViewHolder(view);
        } else if (viewType == VIEW_TYPE_RECEIVED) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_left, parent, false);
            viewHolder = new InnerViewHolder(view);
        } else if (viewType == VIEW_TYPE_SENT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_right, parent, false);
            viewHolder = new OuterViewHolder(view);
        } else if (viewType == VIEW_TYPE_DATE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_time, parent, false);
            viewHolder = new TimeViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The holder type, not the stored status, picks how the row is filled; an EmptyViewHolder
        // matches no branch and is left blank.
        if (holder instanceof InnerViewHolder) {
            InnerViewHolder viewHolder = (InnerViewHolder) holder;

            viewHolder.mTxt.setText(messages.get(position));

            viewHolder.mTxt.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A one-item list, so which is 0 exactly when that item is tapped.
                    String[] items = new String[1];
                    items[0] = context.getString(R.string.copy_to_clipboard);
                    new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // Any failure reaching the clipboard is ignored, and nothing is
                                // copied.
                                try {
                                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText(context.getString(R.string.app_name), messages.get(position));
                                    clipboard.setPrimaryClip(clip);
                                } catch (Exception e) {
                                    // Ignore
                                }
                            }
                        }
                    }).show();

                    // Returning false reports the long click to the view as not consumed.
                    return false;
                }
            });

            viewHolder.mDate.setText(dates.get(position));
        } else if (holder instanceof OuterViewHolder) {
            OuterViewHolder viewHolder = (OuterViewHolder) holder;

            viewHolder.mTxt.setText(messages.get(position));

            viewHolder.mTxt.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String[] items = new String[1];
                    items[0] = context.getString(R.string.copy_to_clipboard);
                    new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                try {
                                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText(context.getString(R.string.app_name), messages.get(position));
                                    clipboard.setPrimaryClip(clip);
                                } catch (Exception e) {
                                    // Ignore
                                }
                            }
                        }
                    }).show();

                    return false;
                }
            });

            viewHolder.mDate.setText(dates.get(position));

            // Status -2 is set by markFailed after a failed save. Every other status hides the
            // button, which matters because holders are reused across rows.
            if (statuses.get(position) == -2) {
                viewHolder.mRetry.setImageDrawable(new IconicsDrawable(context).icon(Entypo.Icon.ent_ccw).sizeDp(20));
                viewHolder.mRetry.setVisibility(View.VISIBLE);
                viewHolder.mRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ParseObject message = new ParseObject("Message");
                        message.put("user", ParseUser.getCurrentUser());
                        message.put("text", messages.get(position));
                        // The failed row becomes status -1, an empty row, and the resend then
                        // appends the same text again as a new row at the end.
                        hideItem(position);
                        ((MessagingActivity) context).sendMessage(message);
                    }
                });
            } else {
                viewHolder.mRetry.setVisibility(View.GONE);
            }
        } else if (holder instanceof TimeViewHolder) {
            TimeViewHolder viewHolder = (TimeViewHolder) holder;
            viewHolder.mTxt.setText(messages.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // Counts every row, including date headers and hidden rows.
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in order: hidden, then sender, then header. A failed row (-2) from the
        // current user therefore becomes SENT and gets its retry button. A status-10 header
        // reaches its check only when its user id differs from the current user's.
        return statuses.get(position) == -1 ? VIEW_TYPE_EMPTY :
                ParseUser.getCurrentUser().getObjectId().equals(userIds.get(position)) ? VIEW_TYPE_SENT :
                        statuses.get(position) == 10 ? VIEW_TYPE_DATE : VIEW_TYPE_RECEIVED;
    }

    public void hideItem(int position) {
        // The row keeps its place, so stored positions of later rows stay valid, and the full
        // refresh rebinds it as an empty row.
        statuses.set(position, -1);
        notifyDataSetChanged();
    }

    public void markFailed(int position) {
        // Does not notify, so the caller must refresh before the retry button appears.
        statuses.set(position, -2);
    }

    public static class TimeViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.txtMessage)
        TextView mTxt;

        public TimeViewHolder(View v) {
            super(v);
            // Binding in the constructor sets the annotated fields as soon as the holder exists;
            // the other two holders below do the same.
            ButterKnife.bind(this, v);
        }
    }

    public static class InnerViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.txtMessage)
        TextView mTxt;

        @BindView(R.id.txtDate)
        TextView mDate;

        public InnerViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    public static class OuterViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.txtMessage)
        TextView mTxt;

        @BindView(R.id.txtDate)
        TextView mDate;

        @BindView(R.id.retry)
        ImageView mRetry;

        public OuterViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    /**
     * Holder for hidden rows; it binds nothing, so onBindViewHolder skips it.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View v) {
            super(v);
        }
    }
}
