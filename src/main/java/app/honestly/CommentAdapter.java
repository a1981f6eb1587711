/*
 * Feeds a RecyclerView with one post's thread: a header row at position 0, one row per posted
 * comment, rows for comments still waiting to upload, and a trailing spacer. Per-comment data
 * lives in parallel lists filled by the add methods in floor order, and onBindViewHolder reads
 * them by 0-based comment index. Tapping a "#n" floor reference collapses the comments between
 * floor n and the tapping comment into a single expand row. That shifts the position-to-index
 * mapping shared by getItemCount, getItemViewType and onBindViewHolder. Likes, menus, posting and
 * header binding are delegated to DetailActivity, so context must be that activity.
 */
package app.honestly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.honestly.util.LinkUtils;
import app.honestly.widget.ClickPreventableTextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.mikepenz.entypo_typeface_library.Entypo;
import com.mikepenz.iconics.view.IconicsImageView;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.Analytics;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import unnamed.PendingComment;
import unnamed.SessionErrorHandler;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Draws only an underline. updateDrawState skips the ClickableSpan default, so the link colour
     * comes from the ForegroundColorSpans set beside it. linkifyFloors overrides the empty onClick
     * for each reference.
     */
    class UnderlinedClickSpan extends ClickableSpan {

        @Override
        public void onClick(View view) {

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true);
        }
    }

    /**
     * input may be null: taps then still move the focus highlight but insert no mention text.
     * author picks the spacer layout and the chat controls, and post supplies the id sent when a
     * chat room is created.
     */
    public CommentAdapter(Context context, EditText input, boolean author, ParseObject post) {
        this.context = context;
        this.input = input;
        isAuthor = author;
        this.post = post;

        initIcons();
    }

    /**
     * Styles every "#" followed by digits that refers to an earlier floor. position is the 0-based
     * index of the comment being drawn, so a reference n is valid when 1 <= n <= position.
     * Example: at index 9, "see #3" gets a red-or-link-coloured underlined span that expands
     * floors 3 through 10 when tapped. A reference with n == position points at the comment
     * directly above and is coloured but not clickable.
     */
    public Spannable linkifyFloors(String comment, int position) {
        Spannable hashtagSpannable = Spannable.Factory.getInstance().newSpannable(comment);
        int fromIndex = comment.indexOf('#');
        while (fromIndex != -1) {
            int hashspanStart = fromIndex;
            int hashspanEnd = hashspanStart + 1;
            // Extends the span over the run of digits after '#'. A bare '#' leaves hashspanEnd at
            // start+1, which gives floor 0 and fails the range check below.
            while(hashspanEnd < comment.length() && Character.isDigit(comment.charAt(hashspanEnd))) {
                hashspanEnd++;
            }
            int floor_reply = 0;
            {
                int decimal = 1;
                // Rebuilds the number from its last digit backwards. For "#12": 2*1 + 1*10 = 12.
                for(int i = hashspanEnd - 1; i > hashspanStart; i--) {
                    char cur_char = comment.charAt(i);
                    floor_reply += (Character.getNumericValue(cur_char)) * decimal;
                    decimal *= 10;
                }
            }
            final int post_position = position, comment_reply_position = floor_reply;

            if(comment_reply_position > 0 && comment_reply_position <= post_position) {
                if(comment_reply_position != post_position) {
                    hashtagSpannable.setSpan(new UnderlinedClickSpan() {
                                                 @Override
                                                 public void onClick(View view) {
                                                     // Drops a second tap within 500 ms. insertMention
                                                     // reads this same stamp without setting it, so a
                                                     // mention is also suppressed for 500 ms after a link
                                                     // tap.
                                                     if(System.currentTimeMillis() - lastClickTime < 500) return;
                                                     lastClickTime = System.currentTimeMillis();

                                                     // A different range is collapsed first because
                                                     // expandRange sends notifications only while nothing
                                                     // is expanded. Tapping the same reference again
                                                     // leaves the open range unchanged.
                                                     if(expanded && (expandEnd != post_position - 1 || expandStart != comment_reply_position)) {
                                                         collapseExpanded();
                                                     }
                                                     // Passes the index just before this comment as end
                                                     // and the referenced floor as start. Index 9 with
                                                     // "#3" calls expandRange(8, 3).
                                                     expandRange(post_position - 1, comment_reply_position);
                                                 }
                                             },
                            hashspanStart, hashspanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                hashtagSpannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_link)), hashspanStart, hashspanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                hashtagSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_link)), hashspanStart, hashspanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                hashtagSpannable.setSpan(new UnderlineSpan(), hashspanStart, hashspanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if(comment_reply_position > 0 && comment_reply_position <= post_position) {
                // mineFlags is indexed by comment index, so floor n is entry n-1. A reference to
                // one of the user's own comments gets an additional red colour span.
                if (mineFlags.get(comment_reply_position - 1)) {
                    hashtagSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.md_red_300)), hashspanStart, hashspanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // The search resumes one character after the current '#', so back-to-back references
            // such as "#2#3" are both found.
            fromIndex = comment.indexOf('#', fromIndex + 1);
        }
        return hashtagSpannable;
    }

    /**
     * Each add call appends one entry to one parallel list. Every list read in onBindViewHolder
     * must receive one entry per comment, in the same order as texts, or lookups by index fail or
     * show another comment's data.
     */
    public void addText(String text) { this.texts.add(text); }
    public void addOriginal(Boolean original) {this.originalFlags.add(original);}
    public void addHidden(Boolean hidden) {this.hiddenFlags.add(hidden);}
    public void addLikeCount(int like) {this.likeCounts.add(like);}
    /**
     * The set methods replace an entry that must already exist and send no change notification.
     * The caller must refresh the list itself.
     */
    public void setLikeCount(int i, int like) {this.likeCounts.set(i, like);}
    public void addChatState(int state) {this.chatStates.add(state);}
    public void setVote(int position, int vote) {this.votes.set(position, vote);}
    public void addVote(int vote) {this.votes.add(vote);}
    public void addMine(boolean mine) {this.mineFlags.add(mine);}
    public void setHidden(int i, Boolean hidden) {
        this.hiddenFlags.set(i, hidden);
    }
    public void addColorIndex(int colorIndex) {this.colorIndices.add(colorIndex);}
    public void addReplyFloor(int replyFloor) {this.replyFloors.add(replyFloor);}
    public Boolean getHidden(int i) {
        return hiddenFlags.get(i);
    }
    public Boolean isMine(int i) {
        return mineFlags.get(i);
    }
    public void addObjectId(String id) {
        this.objectIds.add(id);
    }
    public void addPendingComment(PendingComment comment) {
        this.pendingComments.add(comment);
    }
    /**
     * View types come from getItemViewType, and any type not matched below, in practice
     * COMMENT_ITEM, gets the comment layout. The spacer layout depends on isAuthor: authors get
     * space_without_invite, everyone else space_with_invite.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if(viewType == SPACE_ITEM) {
            if(isAuthor) {
                View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.space_without_invite, parent, false);
                holder = new SpaceViewHolder(convertView);
            }
            else {
                View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.space_with_invite, parent, false);
                holder = new SpaceViewHolder(convertView);
            }
        }
        else if(viewType == BORDER_ITEM) {
            // Position 0 gets a BorderViewHolder. Since that class extends HeaderViewHolder,
            // onBindViewHolder's header branch binds it.
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.border_post, parent, false);
            holder = new BorderViewHolder(convertView);
        }
        else if(viewType == EXPAND_ITEM) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.expand_item, parent, false);
            holder = new ExpandViewHolder(convertView);
        }
        else if(viewType == PENDING_ITEM) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_pending, parent, false);
            holder = new PendingViewHolder(convertView);
        }
        else {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment, parent, false);
            holder = new ViewHolder(convertView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Maps position to comment index: position p shows index p-1, plus the hidden count once
        // p-1 reaches expandFrom. Example: with expandStart 3, expandFrom 4 and expandEnd 8,
        // position 5 shows index 4 + 5 = 9.
        if(holder instanceof ViewHolder) {
            int i;
            if(expanded && position - 1 >= expandFrom) {
                i = (position - 1) + (expandEnd - expandFrom + 1);
            }
            else i = position - 1;
            final int commentIndex = i;

            final ViewHolder h = ((ViewHolder) holder);
            // Rows are recycled, so visibility and enabled state that later branches may change
            // are reset first.
            h.thumbs.setVisibility(View.VISIBLE);
            h.ll.setEnabled(true);
            h.ll.setVisibility(View.VISIBLE);

            // Listeners are reattached on every bind. A recycled row may still carry another
            // comment's index or the consuming long-click listener set further down.
            h.rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {insertMention(commentIndex);}
            });
            h.rl.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return ((DetailActivity)context).showCommentMenu(commentIndex);
                }
            });
            h.tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return ((DetailActivity)context).showCommentMenu(commentIndex);
                }
            });
            h.tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {insertMention(commentIndex);}
            });

            // HSV: hue from hColor, saturation 0.5, value from the brightnesses list. The same
            // colorIndex always gets the same icon and colour.
            float hsv_comp[] = {hColor(i), 0.5f, brightnesses.get(colorIndices.get(i) % brightnesses.size())};

            // Picks the icon by colorIndex % 7, the seven icons from initIcons, while the hue
            // repeats every 20 indices. Icon and hue therefore cycle on different periods.
            Drawable color = new IconicsDrawable(context)
                    .icon(icons.get(colorIndices.get(i) % icons.size())).sizeDp(20)
                    .color(Color.HSVToColor(hsv_comp));

            h.commenterColor.setImageDrawable(color);
            // Floors are 1-based: index i is labelled "#" followed by i+1.
            h.tv_floor.setText("#" + (i + 1));
            h.tv_floor_relation.setTextColor(ContextCompat.getColor(context, R.color.color_light_gray_text));
            h.rl.setBackgroundColor(ContextCompat.getColor(context, R.color.color_post_background));

            // Own comments are always shown. Someone else's hidden comment gets placeholder text
            // and loses its like control.
            if(isMine(i) || !hiddenFlags.get(i)) {
                setScoreColor(h.likeCount, likeCounts.get(i));

                // The typeface is set in both branches because a recycled TextView keeps whatever
                // the previous bind set.
                if (likeCounts.get(i) != 0) {
                    h.likeCount.setTypeface(null, Typeface.BOLD);
                } else {
                    h.likeCount.setTypeface(null, Typeface.NORMAL);
                }
                // Floor references become tappable through linkifyFloors. A plain tap on the text
                // inserts a mention, the same as tapping the row.
                LinkUtils.linkify(h.tv, new LinkUtils.LinkClickListener() {
                    @Override
                    public void onLinkClick(String url) {
                        LinkUtils.openLink(context, url);
                    }

                    @Override
                    public void onPlainClick() {
                        insertMention(commentIndex);
                    }
                }, linkifyFloors(texts.get(i), i));

                h.likeCount.setText(String.valueOf(likeCounts.get(i)));
                // Taps cycle the vote: from an up vote the tap sends -1, from a down vote 0, and
                // from no vote 1. The control is disabled on tap until the next bind, so repeat
                // taps before DetailActivity responds do nothing.
                if (votes.get(i) > 0) {
                    h.thumbs.setImageDrawable(new IconicsDrawable(context)
                            .icon(Entypo.Icon.ent_thumbs_up)
                            .color(context.getResources().getColor(R.color.md_green_500)));
                    h.ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            h.ll.setEnabled(false);
                            ((DetailActivity) context).likeComment(commentIndex, -1);
                        }
                    });
                } else if (votes.get(i) < 0) {
                    h.thumbs.setImageDrawable(new IconicsDrawable(context)
                            .icon(Entypo.Icon.ent_thumbs_down)
                            .color(ContextCompat.getColor(context, R.color.md_red_500)));
                    h.ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            h.ll.setEnabled(false);
                            ((DetailActivity) context).likeComment(commentIndex, 0);
                        }
                    });
                } else {
                    h.thumbs.setImageDrawable(new IconicsDrawable(context)
                            .icon(Entypo.Icon.ent_thumbs_up)
                            .color(ContextCompat.getColor(context, R.color.md_grey_300)));
                    h.ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            h.ll.setEnabled(false);
                            ((DetailActivity) context).likeComment(commentIndex, 1);
                        }
                    });
                }
                h.tv.setTextColor(ContextCompat.getColor(context, android.R.color.black));
            }
            else {
                h.ll.setVisibility(View.GONE);
                h.tv.setText(context.getString(R.string.this_comment_is_hidden));
                h.tv.setTextColor(ContextCompat.getColor(context, android.R.color.tertiary_text_light));
            }

            // Original-author comments take their own background and label. Any other comment is
            // highlighted when its floor or its reply target equals focusFloor, so focusing a
            // floor also highlights every reply to it.
            if (originalFlags.get(i)) {
                h.rl.setBackgroundColor(ContextCompat.getColor(context, R.color.color_original_comment));
                h.tv_floor_relation.setText("- " + context.getString(R.string.original_author));
            }
            else {
                if(focusFloor == i+1) {
                    h.rl.setBackgroundColor(ContextCompat.getColor(context, R.color.color_layout_focus));
                }
                // replyFloors holds -1 when a comment targets no floor. Otherwise the relation
                // label shows the target floor through the commenters string.
                if(replyFloors.get(i) != -1) {
                    if(focusFloor == replyFloors.get(i)) {
                        h.rl.setBackgroundColor(ContextCompat.getColor(context, R.color.color_layout_focus));
                    }
                    h.tv_floor_relation.setText("- " + String.format(context.getString(R.string.commenters), replyFloors.get(i)));
                } else {
                    h.tv_floor_relation.setText("");
                }

            }
            // Own comments override the relation label and its colour. Clearing the ll listener
            // also drops the vote handler set above.
            if (isMine(i)) {
                h.thumbs.setVisibility(View.GONE);
                h.ll.setOnClickListener(null);
                h.tv_floor_relation.setText("- " + context.getString(R.string.myself));
                h.tv_floor_relation.setTextColor(ContextCompat.getColor(context, R.color.md_red_300));
            }
            // Chat state 1: the author gets an active chat button, the commenter gets a waiting
            // notice, and anyone else sees the comment as hidden. This runs after the text was
            // set, so it replaces even visible text.
            if(chatStates.get(i) == MESSAGE_INVITE_AUTHOR) {
                h.startChat.setVisibility(View.VISIBLE);
                if(isAuthor) {
                    h.startChat.setImageDrawable(new IconicsDrawable(context, Entypo.Icon.ent_chat).sizeDp(24)
                            .color(ContextCompat.getColor(context, R.color.md_amber_400)));
                    h.startChat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Analytics.logEvent(context, "create_chatroom");
                            showStartChatDialog(commentIndex);
                        }
                    });
                } else if(isMine(i)) {
                    h.startChat.setImageDrawable(new IconicsDrawable(context, Entypo.Icon.ent_chat).sizeDp(24)
                            .color(ContextCompat.getColor(context, R.color.md_grey_300)));
                    h.startChat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                    .setMessage(context.getResources().getString(R.string.invite_wating_message))
                                    .setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int i) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alertDialog;
                            alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });
                } else {
                    h.startChat.setVisibility(View.GONE);
                    h.tv.setText(context.getString(R.string.this_comment_is_hidden));
                    h.tv.setTextColor(ContextCompat.getColor(context, android.R.color.tertiary_text_light));
                    // The replacement listener returns true and so consumes the long press. No
                    // comment menu opens for this hidden comment until a later bind restores the
                    // listener.
                    h.tv.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            return true;
                        }
                    });
                }
            } else if(chatStates.get(i) == MESSAGE_ALREADY_CLICKED) {
                // Chat state 2: only the author and the commenter see the button, which just
                // reports the ongoing chat. Everyone else gets the same hidden treatment as in
                // state 1.
                if(isAuthor || isMine(i)) {
                    h.startChat.setVisibility(View.VISIBLE);
                    h.startChat.setImageDrawable(new IconicsDrawable(context, Entypo.Icon.ent_chat).sizeDp(24)
                            .color(ContextCompat.getColor(context, R.color.color_primary)));
                    h.startChat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                    .setMessage(context.getString(R.string.chat_room_chatting))
                                    .setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });
                } else {
                    h.startChat.setVisibility(View.GONE);
                    h.tv.setText(context.getString(R.string.this_comment_is_hidden));
                    h.tv.setTextColor(ContextCompat.getColor(context, android.R.color.tertiary_text_light));
                    h.tv.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            return true;
                        }
                    });
                }
            } else {
                // Any other chat state hides the chat button. The earlier reset does not touch
                // startChat, so this reset is needed.
                h.startChat.setVisibility(View.GONE);
            }
        }
        else if(holder instanceof HeaderViewHolder) {
            // Header rows are filled entirely by DetailActivity.bindHeader.
            HeaderViewHolder h = (HeaderViewHolder)holder;
            ((DetailActivity)context).bindHeader(h);
        }
        else if(holder instanceof ExpandViewHolder) {
            ExpandViewHolder h = (ExpandViewHolder)holder;
            h.mRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The expand row only restores hidden comments. The guard skips
                    // collapseExpanded when nothing is expanded, which would otherwise notify with
                    // the -1 fields.
                    if(expanded) collapseExpanded();
                }
            });
        }
        else if(holder instanceof PendingViewHolder) {
            final PendingViewHolder h = (PendingViewHolder)holder;

            int i;
            // Pending rows come after the visible comments, so the hidden count is added back.
            // Example: 10 comments with 5 hidden put the first pending row at position 6, and
            // position 7 gives 7-1-10+5 = 1.
            if(expanded) {
                i = (position - 1 - texts.size()) + (expandEnd - expandFrom + 1);
            }
            else {
                i = position - 1 - texts.size();
            }
            final PendingComment comment = pendingComments.get(i);
            h.tv.setText(comment.getString("text"));
            h.rl.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return ((DetailActivity)context).showCopyMenu(comment.getString("text"));
                }
            });

            // state 1: the comment is still being sent
            if(comment.state == 1) {
                // Only state 1 shows the pending label. Every other state offers remove and retry
                // instead.
                h.pendingText.setVisibility(View.VISIBLE);
                h.removeText.setVisibility(View.GONE);
                h.retryText.setVisibility(View.GONE);
            }
            else {
                h.pendingText.setVisibility(View.INVISIBLE);
                h.removeText.setVisibility(View.VISIBLE);
                h.removeText.setEnabled(true);
                // The underline flag is ORed into the existing paint flags so the other flags stay
                // set.
                h.removeText.setPaintFlags(h.removeText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                final int pos = i;
                h.removeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes by the index captured at bind. notifyDataSetChanged then rebinds
                        // every row, so each captures a fresh index. Disabling the view blocks a
                        // second tap in between.
                        pendingComments.remove(pos);
                        h.removeText.setEnabled(false);
                        notifyDataSetChanged();
                    }
                });

                h.retryText.setVisibility(View.VISIBLE);
                h.retryText.setEnabled(true);
                h.retryText.setPaintFlags(h.retryText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                h.retryText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((DetailActivity)context).postComment(comment.getString("text"));
                        pendingComments.remove(comment);
                        h.retryText.setEnabled(false);
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Maps colorIndex to one of 20 hues spaced 18 degrees apart. colorIndex 23 gives 23 % 20 = 3,
     * a hue of 54.
     */
    private int hColor(int i) {
        int sequence = colorIndices.get(i) % 20;
        return sequence*18;
    }

    @Override
    public int getItemCount() {
        // Counts the header row, every comment, every pending comment and the spacer, minus the
        // comments folded into the expand row. Example: 10 comments, 2 pending and expandFrom 4 to
        // expandEnd 8 give 10 + 2 - 5 + 2 = 9.
        return expanded ? (texts.size() + 2 - (expandEnd - expandFrom + 1) + pendingComments.size()) : (texts.size()+2+pendingComments.size());
    }

    @Override
    public int getItemViewType(int position) {
        // The expand check comes first so the row after floor expandStart becomes the expand row.
        // The rest is decided from both ends: header at 0, spacer last, and pending rows directly
        // before the spacer.
        if(expanded && position == expandStart + 1) {
            return EXPAND_ITEM;
        }
        if(position == 0) {
            return BORDER_ITEM;
        }
        if(position == getItemCount() - 1) {
            return SPACE_ITEM;
        }
        if(position >= getItemCount() - 1 - pendingComments.size()) {
            return PENDING_ITEM;
        }
        return COMMENT_ITEM;
    }

    /**
     * With minScore -20 and maxScore 20, the integer halves are -10 and 10. For example, -15 is
     * red_700, -20 is red_700 rather than red_900, and 12 is green_700. Zero returns early with
     * light grey because neither chain below covers it.
     */
    private void setScoreColor(TextView tv, int score) {
        if(score == 0) {
            tv.setTextColor(Color.parseColor("#DDDDDD"));
            return;
        }
        if(score < this.minScore) {
            tv.setTextColor(ContextCompat.getColor(context, R.color.md_red_900));
        }
        else if(score < this.minScore*1/2) {
            tv.setTextColor(ContextCompat.getColor(context, R.color.md_red_700));
        }
        else if(score < 0) {
            tv.setTextColor(ContextCompat.getColor(context, R.color.md_red_400));
        }
        else if(score > this.maxScore) {
            tv.setTextColor(ContextCompat.getColor(context, R.color.md_green_900));
        }
        else if(score > this.maxScore*1/2) {
            tv.setTextColor(ContextCompat.getColor(context, R.color.md_green_700));
        }
        else if(score > 0) {
            tv.setTextColor(ContextCompat.getColor(context, R.color.md_green_400));
        }
    }

    /**
     * Clears first, so a repeated call does not grow the lists. With one brightness entry, every
     * commenter gets the same HSV value.
     */
    private void initIcons() {
        brightnesses.clear();
        icons.clear();

        icons.add(Entypo.Icon.ent_triangle_up);
        icons.add(Entypo.Icon.ent_dot_single);
        icons.add(Entypo.Icon.ent_controller_stop);
        icons.add(Entypo.Icon.ent_heart);
        icons.add(Entypo.Icon.ent_note);
        icons.add(Entypo.Icon.ent_flash);
        icons.add(Entypo.Icon.ent_star);

        float brightness = 0.8f;
        brightnesses.add(brightness);
    }

    /**
     * position is the comment's 0-based index, and the dialog title names floor position+1. Only
     * OK starts the server call. Both buttons log an analytics event.
     */
    private void showStartChatDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.invite_start_chat, context.getString(R.string.commenters, position + 1)))
                .setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Analytics.logEvent(context,"create_chatroom_done");
                        HashMap<String, String> params = new HashMap<>();
                        // Sends the comment's object id, its text as the room title and the post's
                        // id to the createChatRoom cloud function.
                        params.put("comment", objectIds.get(position));
                        params.put("title", texts.get(position));
                        params.put("post", post.getObjectId());
                        Crashlytics.log("createChatRoom@CommentAdapter");
                        ParseCloud.callFunctionInBackground("createChatRoom", params, new FunctionCallback<ParseObject>() {
                            public void done(ParseObject chatRoom, ParseException e) {
                                handleResult(chatRoom, e);
                            }
                            public void handleResult(ParseObject chatRoom, ParseException e) {
                                if (e == null)
                                {
                                    // edit chat state
                                    chatStates.set(position, MESSAGE_ALREADY_CLICKED);
                                    notifyDataSetChanged();

                                    // Passes the new room to MessagingActivity through static
                                    // fields on MyApplication, clearing the inbox entry first.
                                    MyApplication.currentInboxEntry = null;
                                    MyApplication.chatRoom = chatRoom;
                                    Intent intent = new Intent();
                                    intent.setClass(context, MessagingActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    SessionErrorHandler.handleParseError((Activity)context, e);
                                    // The result arrives asynchronously and may come after the
                                    // activity began finishing. The error dialog is shown only
                                    // while the activity is still active.
                                    if (!((Activity)context).isFinishing())
                                    {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                                .setTitle(null)
                                                .setMessage(context.getResources().getString(R.string.create_chat_room_error))
                                                .setPositiveButton(context.getString(R.string.OK), null);
                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                    }
                                }
                            }
                        });
                        // Dismisses right away without waiting for the background call; its result
                        // is handled in the callback.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Analytics.logEvent(context, "create_chatroom_cancel");
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Undoes expandRange. With expandStart 3, expandFrom 4 and expandEnd 8, position 4 changes
     * back to a comment and 5 rows are inserted at position 5.
     */
    final void collapseExpanded() {
        expanded = false;
        int tStart = expandStart;
        int tFrom = expandFrom;
        int tEnd = expandEnd;
        // The fields and the flag are reset before notifying, so the RecyclerView sees the
        // unexpanded count and types when it queries the adapter.
        expandStart = expandFrom = expandEnd = -1;

        notifyItemChanged(tStart + 1);
        notifyItemRangeInserted(tFrom + 1, tEnd - tFrom + 1);
    }

    /**
     * Folds comment indices start through end into one expand row placed at position start+1. The
     * first of them is redrawn as that row, and the rest, expandFrom through end, are removed from
     * position expandFrom+1. Negative arguments are ignored.
     */
    public void expandRange(int end, int start) {
        if(end < 0 || start < 0) return;
        expandEnd = end;
        expandStart = start;
        expandFrom = expandStart + 1;
        // Without this guard a second range would be applied with no notifications at all. The
        // link click handler therefore collapses a different range first.
        if(!expanded) {
            notifyItemChanged(expandStart + 1);
            notifyItemRangeRemoved(expandFrom + 1, expandEnd - expandFrom + 1);
        }
        expanded = true;
    }

    private void insertMention(int position) {
        // Reads the stamp set by floor-link taps, so a tap within 500 ms of one does nothing.
        if(System.currentTimeMillis() - lastClickTime < 500) return;
        final int floor = position + 1;
        if(input != null) {
            // Selection indices are -1 when the field has no selection, so they are clamped to 0.
            // min and max handle a selection made backwards.
            int start = Math.max(input.getSelectionStart(), 0);
            int end = Math.max(input.getSelectionEnd(), 0);

            // Index 4 inserts "#5 ", replacing any selected text.
            String floorStr = "#" + floor + " ";

            input.getText()
                    .replace(Math.min(start, end), Math.max(start, end),
                            floorStr, 0, floorStr.length());
        }
        // Toggles the highlight. If the focus already is this comment's floor or its reply target,
        // it is cleared. Otherwise the reply target is focused, or the comment's own floor when it
        // targets none. The focusFloor != -1 check keeps -1 == -1 from matching a comment with no
        // target.
        if((focusFloor != -1 && focusFloor == replyFloors.get(position)) || focusFloor == position + 1) {
            focusFloor = -1;
        }
        else if(replyFloors.get(position) == -1) {
            focusFloor = position + 1;
        }
        else {
            focusFloor = replyFloors.get(position);
        }
        // Redraws every row because the highlight rule in onBindViewHolder depends on focusFloor
        // for all of them.
        notifyDataSetChanged();
    }

    /**
     * Doubles the view's size over 1000 ms, pivoting on its top-right corner: x at 1 and y at 0
     * relative to the view.
     */
    public void animateView(View v) {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(new ScaleAnimation(
                1f, 2f, //Start and end values for the X axis scaling
                1f, 2f, //Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 1f, //Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0f)); //Pivot point of Y scaling
        animationSet.setDuration(1000); //duration in ms
        animationSet.setStartTime(1000);
        v.startAnimation(animationSet); //Apply the animation to the View
    }

    /**
     * Removes only the first pending comment with the same object id, and sends no change
     * notification. A null or empty id matches nothing.
     */
    public synchronized void removePendingById(ParseObject obj) {
        String id = obj.getObjectId();
        if(id == null || id.equals("")) {
            return;
        }
        for(int i = 0; i < pendingComments.size(); i++) {
            if(id.equals(pendingComments.get(i).getObjectId())) {
                pendingComments.remove(i);
                break;
            }
        }
    }
    /**
     * Drops comment from the pending list once its id is among the posted comments' ids, and
     * notifies at most once.
     */
    public synchronized void removeSentComment(ParseObject comment) {
        for(String id : objectIds) {
            if(id.equals(comment.getObjectId())) {
                pendingComments.remove(comment);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * View-type codes: only their distinctness matters to onCreateViewHolder.
     */
    private final static int COMMENT_ITEM = 9876;
    private final static int BORDER_ITEM = 1823;
    private final static int SPACE_ITEM = 6789;
    private final static int EXPAND_ITEM = 1219;
    private final static int PENDING_ITEM = 4532;
    /**
     * Values stored in chatStates. Any other value hides the chat button.
     */
    private final static int MESSAGE_INVITE_AUTHOR = 1;
    private final static int MESSAGE_ALREADY_CLICKED = 2;

    private boolean isAuthor;
    private ParseObject post;
    /**
     * Parallel per-comment lists. Entry i in each list describes comment index i, which is floor
     * i+1.
     */
    private ArrayList<String> texts = new ArrayList<>();
    /**
     * Rows for comments still uploading, placed after the comments and before the spacer.
     */
    private ArrayList<PendingComment> pendingComments = new ArrayList<>();
    private ArrayList<String> objectIds = new ArrayList<>();
    private ArrayList<Boolean> originalFlags = new ArrayList<>();
    private ArrayList<Boolean> hiddenFlags = new ArrayList<>();
    private ArrayList<Integer> colorIndices = new ArrayList<>();
    private ArrayList<Integer> likeCounts = new ArrayList<>();
    private ArrayList<Integer> votes = new ArrayList<>();
    private ArrayList<Boolean> mineFlags = new ArrayList<>();
    private ArrayList<Integer> replyFloors = new ArrayList<>();
    /**
     * Filled by initIcons and indexed by colorIndex modulo their sizes.
     */
    private ArrayList<IIcon> icons = new ArrayList<>();
    private ArrayList<Float> brightnesses = new ArrayList<>();
    private ArrayList<Integer> chatStates = new ArrayList<>();
    /**
     * expandStart is the referenced floor, expandFrom is expandStart+1, and expandEnd is the last
     * folded index. All are -1 while collapsed.
     */
    int expandStart = -1, expandEnd = -1;
    private int expandFrom = -1;
    boolean expanded = false;

    /**
     * Time of the last floor-link tap, used for the 500 ms debounce.
     */
    long lastClickTime = -1;

    private Context context;
    private EditText input;

    /**
     * Score thresholds for setScoreColor. Half of each threshold marks the middle colour band.
     */
    private int minScore = -20, maxScore = 20;
    /**
     * 1-based floor currently highlighted, or -1 for none.
     */
    int focusFloor = -1;

    /**
     * The spacer row binds no views.
     */
    public static class SpaceViewHolder extends RecyclerView.ViewHolder {
        public SpaceViewHolder(View convertView) {
            super(convertView);
        }
    }

    /**
     * Used at position 0. The HeaderViewHolder constructor binds the header fields, and the border
     * binder adds mBorder.
     */
    public static class BorderViewHolder extends HeaderViewHolder {

        public BorderViewHolder(View convertView) {
            super(convertView);
            ButterKnife.bind(this, convertView);
        }

        @BindView(R.id.border)
        RelativeLayout mBorder;
    }

    /**
     * Fields are package-visible because the binder class assigns them directly.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View convertView) {
            super(convertView);
            ButterKnife.bind(this, convertView);
        }

        @BindView(R.id.tv) ClickPreventableTextView tv;
        @BindView(R.id.tv_floor) TextView tv_floor;
        @BindView(R.id.tv_floor_relation) TextView tv_floor_relation;
        @BindView(R.id.rl) RelativeLayout rl;
        @BindView(R.id.commenter_color) ImageView commenterColor;
        @BindView(R.id.thumbs) ImageView thumbs;
        @BindView(R.id.like_count) TextView likeCount;
        @BindView(R.id.ll) LinearLayout ll;
        @BindView(R.id.start_chat) ImageView startChat;
    }

    public static class ExpandViewHolder extends RecyclerView.ViewHolder {
        public ExpandViewHolder(View convertView) {
            super(convertView);
            ButterKnife.bind(this, convertView);
        }
        @BindView(R.id.rl) LinearLayout mRl;
    }

    /**
     * Filled by DetailActivity.bindHeader. Its fields are package-visible so its binder and
     * DetailActivity can reach them.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View convertView) {
            super(convertView);
            ButterKnife.bind(this, convertView);
        }

        @BindView(R.id.hashtag) TextView mHashtag;
        @BindView(R.id.nearby) TextView mNearby;
        @BindView(R.id.title) TextView mTitle;
        @BindView(R.id.title_datetime) TextView mTitleDateTime;
        @BindView(R.id.scroll_to_hot_comment) TextView mScrollToHotComment;
        @BindView(R.id.text) EllipsizingTextView mText;
        @BindView(R.id.action_like_text) TextView mActionLikeText;
        @BindView(R.id.action_comment_text) TextView mActionCommentText;
        @BindView(R.id.image) ImageView mImage;
        @BindView(R.id.is_camera_icon) IconicsImageView mIsCameraIcon;
        @BindView(R.id.action_like) ToggleButton mActionLike;
        @BindView(R.id.action_comment) Button mActionComment;
        @BindView(R.id.action_share) Button mActionShare;
        @BindView(R.id.link_content) LinearLayout mLinkContent;
        @BindView(R.id.link_image) ImageView mLinkImage;
        @BindView(R.id.link_title) TextView mLinkTitle;
        @BindView(R.id.nickname) TextView mNickname;
        @BindView(R.id.episode) TextView mEpisode;
        @BindView(R.id.age) TextView mAge;
    }

    /**
     * Text, progress label, and remove and retry actions for one entry in pendingComments.
     */
    public static class PendingViewHolder extends RecyclerView.ViewHolder {
        public PendingViewHolder(View convertView) {
            super(convertView);
            ButterKnife.bind(this, convertView);
        }

        @BindView(R.id.rl) RelativeLayout rl;
        @BindView(R.id.tv) ClickPreventableTextView tv;
        @BindView(R.id.pending_text) TextView pendingText;
        @BindView(R.id.remove_text) TextView removeText;
        @BindView(R.id.retry_text) TextView retryText;
    }

}
