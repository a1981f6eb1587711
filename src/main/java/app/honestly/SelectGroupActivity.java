/*
 * Lets the user pick which hashtags to keep. onCreate binds the views, attaches a HashtagAdapter
 * and loads rows from the Parse cloud function getHashtags. The results become collection header
 * rows and checkable hashtag rows. Row taps and the select-all menu item change the adapter's
 * checked flags and set its changed flag. Leaving by the up arrow or back calls saveSelection. If
 * something changed, it adds checked hashtags to and removes unchecked ones from the current
 * user's hashtags relation, saves in the background and finishes.
 */
package app.honestly;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppHelper;
import com.mikepenz.iconics.IconicsDrawable;
import unnamed.LocationHelper;
import unnamed.SessionErrorHandler;

public class SelectGroupActivity extends BaseActivity {
    private HashtagAdapter adapter;
    /**
     * Tracks which state the select-all menu item shows, not the rows themselves, and is reset to
     * false whenever the menu is created.
     */
    private boolean allSelected;

    @BindView(R.id.listView) ListView mListView;
    @BindView(R.id.toolbar) Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_group);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new HashtagAdapter(this, R.layout.my_list_item_multiple_choice);
        mListView.setAdapter(adapter);

        loadAllHashtags();
    }

    private void loadAllHashtags() {
        // Passing null means no country entry is put in the request.
        loadHashtags(null);
    }

    private void loadHashtags(String country) {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean connected = networkInfo != null && networkInfo.isConnected();
        // Offline, the no-connection view is shown, the server is not called and the list stays
        // empty.
        if (!connected) {
            findViewById(R.id.no_network_connection).setVisibility(View.VISIBLE);
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        // The request carries a fixed version number, the device location, the timezone offset,
        // the purpose "select" and the withCollection and withUserHashtags flags set to true.
        params.put("version", 141);
        final ParseGeoPoint geoPoint = LocationHelper.getInstance().getLocation();
        params.put("latitude", geoPoint.getLatitude());
        params.put("longitude", geoPoint.getLongitude());
        params.put("timezone", AppHelper.getTimezoneOffsetHours());
        params.put("withCollection", true);
        params.put("withUserHashtags", true);
        params.put("purpose", "select");
        if (country != null)
            params.put("country", country);

        Crashlytics.log("getHashtags@SelectGroupActivity");
        ParseCloud.callFunctionInBackground("getHashtags", params, new FunctionCallback<ArrayList<Map>>() {
            @Override
            public void done(ArrayList<Map> hashtags, ParseException e) {
                handleHashtags(hashtags, e);
            }

            void handleHashtags(ArrayList<Map> hashtags, ParseException exception) {
                // On failure, only a dialog is shown and the existing rows are left as they are.
                if (exception != null) {
                    SessionErrorHandler.handleParseError(SelectGroupActivity.this, exception);

                    if (!isFinishing()) {
                        new AlertDialog.Builder(SelectGroupActivity.this)
                                .setTitle(getString(R.string.no_network))
                                .setMessage(null)
                                .setPositiveButton(getString(R.string.OK), null)
                                .show();
                    }
                } else {
                    // Clearing first keeps a reload from duplicating rows, and the overridden
                    // clear also empties objects and checked so all three lists stay aligned.
                    adapter.clear();

                    for (Map r : hashtags) {
                        ParseObject parseObj = (ParseObject) r.get("parseObj");
                        String collection = (String) r.get("collection");

                        // A record with a collection name becomes a header row even if it also has
                        // a parseObj; a record with neither is skipped.
                        if (collection != null) {
                            adapter.addCollection(collection);
                        } else if (parseObj != null) {
                            // inUserHashtags sets the row's initial checked state.
                            boolean inUserHashtags = (Boolean) r.get("inUserHashtags");
                            adapter.addHashtag(parseObj, inUserHashtags);
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_group, menu);

        // Recreating the menu always shows the unchecked select-all icon and resets allSelected,
        // whatever the rows currently hold.
        allSelected = false;
        menu.findItem(R.id.action_select_all).setIcon(
                new IconicsDrawable(this)
                        .icon(GoogleMaterial.Icon.gmd_check_box_outline_blank)
                        .sizeDp(24)
                        .color(Color.WHITE)
        );

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            saveSelection();
            return true;
        } else if (id == R.id.action_select_all) {
            // Each tap alternates between checking and unchecking every row, and the icon follows;
            // the first tap after the menu is created always selects all.
            if (!allSelected) {
                adapter.selectAll(true);
                item.setIcon(
                        new IconicsDrawable(this)
                                .icon(GoogleMaterial.Icon.gmd_check_box)
                                .sizeDp(24)
                                .color(Color.WHITE)
                );
                allSelected = true;
            } else {
                adapter.selectAll(false);
                item.setIcon(
                        new IconicsDrawable(this)
                                .icon(GoogleMaterial.Icon.gmd_check_box_outline_blank)
                                .sizeDp(24)
                                .color(Color.WHITE)
                );
                allSelected = false;
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The superclass is not called here; saveSelection closes the screen itself through
        // finish.
        saveSelection();
    }

    private void saveSelection() {
        // If no row was toggled, the screen closes without writing anything.
        if (!adapter.changed) {
            finish();
            return;
        }

        mListView.getCheckedItemPositions();
        ParseUser user = ParseUser.getCurrentUser();
        ParseRelation<ParseObject> relation = user.getRelation("hashtags");

        // Rows are walked by adapter position. Header rows have no ParseObject and are skipped.
        // Each hashtag row is added to the relation if checked and removed if not, so a row left
        // unchecked removes that hashtag.
        int len = mListView.getAdapter().getCount();
        for (int i = 0; i < len; i++) {
            ParseObject parseObj = adapter.getHashtag(i);
            if (parseObj != null) {
                if (adapter.isChecked(i))
                    relation.add(parseObj);
                else
                    relation.remove(parseObj);
            }
        }

        // finish() does not wait for the save, and hashtagsCached is cleared only on this saving
        // path.
        user.saveInBackground();
        MyApplication.hashtagsCached = false;
        finish();
    }

    /**
     * Keeps three lists in step by position: the row strings held by the ArrayAdapter, objects
     * with a ParseObject per hashtag row and null per collection row, and checked flags. changed
     * turns true on any row tap or select-all, and saveSelection reads it.
     */
    static class HashtagAdapter extends ArrayAdapter<String> {
        private final LayoutInflater inflater;

        public ArrayList<ParseObject> objects;
        public ArrayList<Boolean> checked;
        public boolean changed  = false;

        public HashtagAdapter(Context context, int resourceId) {
            super(context, resourceId);
            inflater = LayoutInflater.from(context);
            objects = new ArrayList<ParseObject>();
            checked = new ArrayList<Boolean>();
        }

        public void addCollection(String collection) {
            // Collection rows get a null object and a false flag so that positions line up with
            // their header string.
            objects.add(null);
            checked.add(false);
            super.add(collection);
        }

        public void addHashtag(ParseObject hashtagObj, Boolean initiallyChecked) {
            // The row text is the object's "hashtag" field.
            String hashtag = (String) hashtagObj.get("hashtag");
            objects.add(hashtagObj);
            checked.add(initiallyChecked);
            super.add(hashtag);
        }

        public ParseObject getHashtag(int i) {
            return objects.get(i);
        }

        @Override
        public void clear() {
            super.clear();
            objects.clear();
            checked.clear();
        }

        @Override
        public boolean isEnabled(int i) {
            ParseObject parseObj = getHashtag(i);
            if (parseObj == null)
                return false;
            return true;
        }

        public boolean isChecked(int i) {
            return checked.get(i);
        }

        public void selectAll(boolean selected) {
            // changed is set even when every row already had the requested state; collection rows'
            // flags change too, but saveSelection ignores them because their objects are null.
            changed = true;
            for (int i = 0; i < checked.size(); i++) {
                checked.set(i, selected);
            }

            // Redrawing the rows makes their checkboxes pick up the new flags.
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi;

            ParseObject parseObj = getHashtag(position);
            // A null object marks a collection row, drawn with its own layout and with no checkbox
            // or click handler.
            if (parseObj == null) {
                vi = inflater.inflate(R.layout.my_list_item_select_group_collection, parent, false);
                TextView title = (TextView) vi.findViewById(R.id.txtTitle);
                title.setText(getItem(position));
            } else {
                vi = inflater.inflate(R.layout.my_list_item_select_group_hashtag, parent, false);
                RelativeLayout rl = (RelativeLayout) vi.findViewById(R.id.rl);
                TextView title = (TextView) vi.findViewById(R.id.txtTitle);
                final CheckBox checkbox = (CheckBox) vi.findViewById(R.id.checkbox);

                // Set the checkbox's initial state
                checkbox.setChecked(checked.get(position));
                String hashtag = getItem(position);
                title.setText(hashtag);
                // The handler sits on the row layout and uses the position captured when this view
                // was built. It flips the stored flag and the visible checkbox directly, without
                // notifying the adapter.
                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changed = true;
                        Boolean newValue = !checked.get(position);
                        checked.set(position, newValue);
                        checkbox.setChecked(newValue);
                    }
                });
            }

            return vi;
        }
    }

}
