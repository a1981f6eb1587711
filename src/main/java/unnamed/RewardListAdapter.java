/*
 * Turns a reward history into list rows whose kind depends on position. With two or more items,
 * row 0 shows the total from setScore, row 1 a description, and each later row one reward record.
 * The scores list passed to super drives getCount and getItem. The titles, icons, contents and
 * dates lists are read at the same positions, so they must be at least as long as scores and
 * aligned with it.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.honestly.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RewardListAdapter extends ArrayAdapter<String> {
    private final LayoutInflater inflater;
    private ArrayList<Drawable> icons;
    private ArrayList<String> titles;
    private ArrayList<Date> dates;
    private ArrayList<String> contents;
    /**
     * Must be set through setScore before row 0 of a list of two or more items is drawn, because
     * it is read with toString.
     */
    private Integer score;

	public RewardListAdapter(Context context, int layout_id, ArrayList<String> scores, ArrayList<String> titles, ArrayList<Drawable> icons, ArrayList<String> contents, ArrayList<Date> dates) {
		super(context, layout_id, scores);
        inflater = LayoutInflater.from(context);
        this.icons = icons;
        this.titles = titles;
        this.contents = contents;
        this.dates = dates;
    }

    public void setScore(int score) {
        this.score = score;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and never reuses convertView.
        View rowView = null;
        // Example: with 5 items, row 0 is the total, row 1 the description and rows 2 to 4
        // records; with 1 item, row 0 is a description.
        if (position == 0 && getCount() >= 2) {
            rowView = inflater.inflate(R.layout.my_list_item_reward_total_score, parent, false);
            TextView txtScore = (TextView) rowView.findViewById(R.id.txtScore);
            txtScore.setText(score.toString());
        } else if (position == 0 || position == 1) {
            rowView = inflater.inflate(R.layout.my_list_item_reward_description, parent, false);
            TextView textViewTitle = (TextView) rowView.findViewById(R.id.txtTitle);
            textViewTitle.setText(getItem(position));
        } else {
            rowView = inflater.inflate(R.layout.my_list_item_reward_record, parent, false);
            final TextView textViewScore = (TextView) rowView.findViewById(R.id.txtPoint);
            textViewScore.setText(getItem(position));

            final TextView textViewTitle = (TextView) rowView.findViewById(R.id.txtTitle);
            textViewTitle.setText(titles.get(position));

            final TextView textViewContent = (TextView) rowView.findViewById(R.id.content);
            if (contents.get(position) != null) {
                textViewContent.setText(contents.get(position));
                textViewContent.setVisibility(View.VISIBLE);
            } else {
                // A null content hides the text view, so the record takes no space for it.
                textViewContent.setVisibility(View.GONE);
            }

            Date date = dates.get(position);
            Date now = new Date();

            // Dates in the future are clamped to now, so the relative time never reads as a time
            // yet to come.
            if (date.after(now)) {
                date = now;
            }

            final TextView textViewTime = (TextView) rowView.findViewById(R.id.txtTime);
            textViewTime.setText(DateUtils.getRelativeTimeSpanString(date.getTime(), Calendar.getInstance().getTimeInMillis(), DateUtils.SECOND_IN_MILLIS).toString());

            final ImageView imageView = (ImageView) rowView.findViewById(R.id.imgIcon);
            imageView.setImageDrawable(icons.get(position));
        }

		return rowView;
	}
}
