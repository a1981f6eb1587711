/*
 * Shows a fixed list of interest groups as checkable rows and sends the chosen ones to a Parse
 * cloud function. onCreate binds views, builds InterestedGroupAdapter with a listener that shows
 * the done button and hides title and hint while three or more rows are checked, then fills the
 * adapter with every name unchecked. Each row tap toggles that row's flag, recounts all flags and
 * reports the result. The done button and the select-all menu item both call saveInterestedGroups.
 * On success it clears a preference flag, posts a sticky GroupChangedEvent and finishes; on
 * failure it shows the error.
 */
package app.honestly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;

import de.greenrobot.event.EventBus;
import unnamed.GroupChangedEvent;
import com.mikepenz.iconics.IconicsDrawable;
import unnamed.SessionErrorHandler;

public class SelectInterestedGroupActivity extends BaseActivity {
    @BindView(R.id.listView) ListView mListView;
    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.done_button) Button done;
    @BindView(R.id.select_interested_group_title) TextView title;
    @BindView(R.id.select_interested_group_hint) TextView hint;
    /**
     * Holds this activity so the anonymous callbacks below can use it as a Context and cast it
     * back to Activity.
     */
    Context hostContext;
    MenuItem selectAllItem;
    private boolean allSelected;
    /**
     * A name's index here becomes its row position, and that position is what gets sent to the
     * server: checking only the fourth name sends 3 in interestedGroup.
     */
    private String[] groupNames = {"兩性與感情","匿名內心話","家庭","上班","校園","認識新朋友","趣味軼聞","新聞時事"};
    private InterestedGroupAdapter adapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_interested_group);
        ButterKnife.bind(this);
        hostContext = this;
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveInterestedGroups();
            }
        });
        // Fires after every row tap. With three or more rows checked, the done button appears and
        // title and hint are hidden; with fewer, the reverse. Until onCreateOptionsMenu has set
        // selectAllItem, it is null and the callback changes nothing.
        adapter = new InterestedGroupAdapter(this, R.layout.my_list_item_multiple_choice, new OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(Boolean showDoneButton) {
                if(selectAllItem != null){
                    if(showDoneButton) {
                        done.setVisibility(View.VISIBLE);
                        title.setVisibility(View.INVISIBLE);
                        hint.setVisibility(View.INVISIBLE);
                        selectAllItem.setVisible(false);
                    }
                    else{
                        done.setVisibility(View.INVISIBLE);
                        title.setVisibility(View.VISIBLE);
                        hint.setVisibility(View.VISIBLE);
                        selectAllItem.setVisible(false);
                    }
                }
            }
        });
        mListView.setAdapter(adapter);
        // Adds one false flag per name, so checkedStates lines up with the adapter's items index
        // for index.
        for (int i = 0; i < groupNames.length; ++i) {
            adapter.addItem(groupNames[i], false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_group, menu);
        allSelected = false;
        // The select-all action gets a white check icon but starts hidden; selecting it saves just
        // as the done button does.
        selectAllItem = menu.findItem(R.id.action_select_all);
        selectAllItem.setIcon(
                new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_check).sizeDp(24).color(Color.WHITE));
        selectAllItem.setVisible(false);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_select_all) {
            saveInterestedGroups();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Left empty so the back key does not close this screen; in this class, finish is called only
     * after a successful save.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Runs in the background and sends the checked row indexes, plus a fixed version number, to
     * the saveInterestedGroup cloud function; the outcome arrives in done below.
     */
    private void saveInterestedGroups() {
        // cloud function call to API to save changes
        HashMap<String, Object> params = new HashMap<>();
        params.put("version", 141);
        params.put("interestedGroup", adapter.getSelectedPositions());
        Crashlytics.log("saveInterestedGroup@SelectInterestedGroupActivity");
        ParseCloud.callFunctionInBackground("saveInterestedGroup", params, new FunctionCallback<Boolean>() {

            public void done(Boolean result, ParseException e) {
                handleResult(result, e);
            }

            public void handleResult(Boolean result, ParseException e) {
                if (e == null) {
                    // Clearing gotoSelectInterestedGroup records that groups have been saved.
                    // Posting the event as sticky lets subscribers that register later still
                    // receive it.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(hostContext);
                    prefs.edit().putBoolean("gotoSelectInterestedGroup", false).apply();
                    EventBus.getDefault().postSticky(new GroupChangedEvent());
                    finish();
                } else {
                    // The error is first passed to SessionErrorHandler. A dialog follows only
                    // while the activity is alive, since the background callback may arrive after
                    // it has begun finishing.
                    SessionErrorHandler.handleParseError(SelectInterestedGroupActivity.this, e);
                    // show the error message if the view is not finishing
                    if(!((Activity) hostContext).isFinishing()) {
                        new AlertDialog.Builder(hostContext)
                                .setTitle(null)
                                .setMessage(e.getMessage())
                                .setPositiveButton(getString(R.string.OK), null)
                                .show();
                    }
                }
            }
        });
    }

    /**
     * Called after every row tap; showDoneButton is true when at least three rows are checked.
     */
    public interface OnSelectionChangedListener {
        public void onSelectionChanged(Boolean showDoneButton);
    }

    /**
     * Keeps one checked flag per row in checkedStates, alongside the items ArrayAdapter holds.
     * addItem and clear change both lists together, so an index always names the same row in each.
     */
    static class InterestedGroupAdapter extends ArrayAdapter<String> {
        private final LayoutInflater inflater;
        public ArrayList<Boolean> checkedStates;
        private OnSelectionChangedListener listener;

        public InterestedGroupAdapter(Context context, int textViewResourceId, OnSelectionChangedListener listener) {
            super(context, textViewResourceId);
            inflater = LayoutInflater.from(context);
            checkedStates = new ArrayList<>();
            this.listener = listener;
        }

        public void addItem(String item, Boolean checked) {
            checkedStates.add(checked);
            super.add(item);
        }

        public void clear() {
            super.clear();
            checkedStates.clear();
        }

        /**
         * Inflates a fresh row on every call and sets its checkbox from checkedStates, so a row
         * redrawn after scrolling shows the stored state.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.my_list_item_select_group_hashtag,
                    parent, false);
            final RelativeLayout rowLayout = (RelativeLayout) convertView.findViewById(R.id.rl);
            final TextView tv = (TextView) convertView.findViewById(R.id.txtTitle);
            final CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);

            checkbox.setChecked(checkedStates.get(position));
            tv.setText(getItem(position));
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The stored flag is toggled first, then mirrored on the checkbox, then all
                    // flags are recounted. With rows 0 and 2 checked, tapping row 5 gives a count
                    // of 3 and reports true; tapping row 2 instead gives 1 and reports false.
                    Boolean newState = !checkedStates.get(position);
                    checkedStates.set(position, newState);
                    checkbox.setChecked(newState);
                    int count = 0;
                    for(Boolean flag : checkedStates){
                        if(flag){
                            count++;
                        }
                    }
                    if(count >= 3)
                        listener.onSelectionChanged(true);
                    else
                        listener.onSelectionChanged(false);
                }
            });
            return convertView;
        }

        /**
         * Returns indexes in ascending order, or an empty list when nothing is checked.
         */
        public ArrayList<Integer> getSelectedPositions(){
            ArrayList<Integer> positions = new ArrayList<>();
            for(int i = 0; i < checkedStates.size(); ++i){
                if(checkedStates.get(i))
                    positions.add(new Integer(i));
            }
            return positions;
        }
    }
}
