/*
 * Drives a RecyclerView of settings in which header rows and item rows share three parallel lists,
 * filled through addHeader and addItem. getItemViewType maps each row's header flag to one of two
 * view type codes, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it
 * in. Item rows pick their behavior by comparing their title to string resources. Some rows call
 * back into SettingsFragment; three toggle a switch whose state is stored in default
 * SharedPreferences.
 */
package app.honestly;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

import unnamed.RulesDialogFragment;
import unnamed.SettingsFragment;

/**
 * Settings list mixing section headers and items; titles, headerFlags and iconResIds are
 * index-aligned, one entry per row.
 */
public class SettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holder for an item row; ButterKnife.bind fills its fields from the row view.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.item_image) ImageView mImageView;
        @BindView(R.id.text) TextView mTextView;
        @BindView(R.id.item_switch) Switch mSwitch;
        @BindView(R.id.rl) RelativeLayout rl;

        public ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    /**
     * Holder for a section header; mLine is the divider whose visibility onBindViewHolder sets.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.text) TextView mTextView;
        @BindView(R.id.horizontal_line) View mLine;
        @BindView(R.id.rl) RelativeLayout rl;

        public HeaderViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    private Context context;
    private ArrayList<String> titles;
    /**
     * Receives the row actions, and its activity supplies the fragment manager for the rules
     * dialog.
     */
    private SettingsFragment listener;
    private ArrayList<Integer> iconResIds;
    private SharedPreferences prefs;
    private ArrayList<Boolean> headerFlags = new ArrayList<>();

    public SettingAdapter(Context context, SettingsFragment listener) {
        iconResIds = new ArrayList<>();
        this.context = context;
        titles = new ArrayList<>();
        this.listener = listener;
        // The switch rows read and write the sound, push_sound and push_vibrate keys in these
        // default preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    /**
     * Appends an item row to all three lists together, with its header flag set to false.
     */
    public void addItem(int iconResId, String title) {
        titles.add(title);
        headerFlags.add(false);
        iconResIds.add(iconResId);
    }

    /**
     * The 0 only keeps iconResIds the same length as titles; onBindViewHolder never reads the icon
     * for a header row.
     */
    public void addHeader(String groupTitle) {
        titles.add(groupTitle);
        headerFlags.add(true);
        iconResIds.add(0);
    }

    @Override
    public int getItemViewType(int position) {
        // The two codes only need to differ: onCreateViewHolder builds a header for 6789 and an
        // item for any other value.
        return (headerFlags.get(position) ? 6789 : 9876);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        RecyclerView.ViewHolder vh;
        if(viewType == 6789){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.setting_section_header, parent, false);
            vh = new HeaderViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.setting_section_item, parent, false);
            vh = new ViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        if(viewHolder instanceof ViewHolder) {
            final ViewHolder holder = (ViewHolder) viewHolder;
            // Holders are recycled, so the switch is hidden first, and only the toggle rows below
            // make it visible again.
            holder.mSwitch.setVisibility(View.GONE);
            final String title = titles.get(position);
            holder.mTextView.setText(title);
            holder.mImageView.setImageResource(iconResIds.get(position));
            holder.mImageView.setColorFilter(Color.parseColor("#555555"));
            // Behavior is chosen by text, not position: the title is compared to each resource
            // string in turn, and a title that matches none gets no click listener here.
            if (title.equals(context.getString(R.string.select_group))) {
                holder.rl.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        listener.openGroupSelection();
                    }

                });
            } else if (title.equals(context.getString(R.string.turn_on_sound))) {
                holder.mSwitch.setVisibility(View.VISIBLE);
                // Sound defaults to off when the key is absent, while the two push keys below
                // default to on.
                holder.mSwitch.setChecked(prefs.getBoolean("sound", false));
                holder.rl.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A tap anywhere on the row flips the switch, then saves the state
                                // the switch now shows.
                                holder.mSwitch.setChecked(!holder.mSwitch.isChecked());
                                prefs.edit()
                                        .putBoolean("sound", holder.mSwitch.isChecked())
                                        .apply();
                            }
                        }
                );
            } else if (title.equals(context.getString(R.string.turn_on_push_sound))) {
                holder.mSwitch.setVisibility(View.VISIBLE);
                holder.mSwitch.setChecked(prefs.getBoolean("push_sound", true));
                holder.rl.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                holder.mSwitch.setChecked(!holder.mSwitch.isChecked());
                                prefs.edit()
                                        .putBoolean("push_sound", holder.mSwitch.isChecked())
                                        .apply();
                            }
                        }
                );
            } else if (title.equals(context.getString(R.string.turn_on_push_vibration))) {
                holder.mSwitch.setVisibility(View.VISIBLE);
                holder.mSwitch.setChecked(prefs.getBoolean("push_vibrate", true));
                holder.rl.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                holder.mSwitch.setChecked(!holder.mSwitch.isChecked());
                                prefs.edit()
                                        .putBoolean("push_vibrate", holder.mSwitch.isChecked())
                                        .apply();
                            }
                        }
                );
            } else if (title.equals(context.getString(R.string.community_rules))) {
                holder.rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogFragment newFragment = RulesDialogFragment.newInstance();
                        // Made non-cancelable so the back key or a tap outside cannot dismiss the
                        // rules dialog.
                        newFragment.setCancelable(false);
                        newFragment.show(listener.getActivity().getFragmentManager(), "dialog");
                    }
                });
            } else if (title.equals(context.getString(R.string.facebook_page)) ||
                    title.equals(context.getString(R.string.send_feedback))) {
                holder.rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openFacebookPage();
                    }
                });
            } else if (title.equals("\u5b9f\u306f\u2026\u306eLine\u30b0\u30eb\u30fc\u30d7")) {
                holder.rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openLineGroup();
                    }
                });
            }
        }else if(viewHolder instanceof HeaderViewHolder){
            final HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            holder.mTextView.setText(titles.get(position));
            // The first header hides its divider line; the others show it, recycled or not.
            if(position==0){
                holder.mLine.setVisibility(View.GONE);
            } else {
                holder.mLine.setVisibility(View.VISIBLE);
            }
        }
    }
}
