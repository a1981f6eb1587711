/*
 * Settings screen with two checkable rows that turn push sound and vibration on or off. The states
 * live in the default shared preferences under push_sound and push_vibrate, both true by default;
 * MyPushBroadcastReceiver reads the same keys when it shows a notification. Every tap rewrites
 * both keys from the list's current checked state.
 */
package app.honestly;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

public class PushSettingActivity extends BaseActivity {

    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    ArrayList<String> items;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_setting);

        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Row order fixes the mapping: position 0 is sound and 1 is vibration, as saveSettings
        // assumes.
        items = new ArrayList<>();
        items.add(getString(R.string.turn_on_push_sound));
        items.add(getString(R.string.turn_on_push_vibration));

        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, items);
        listView.setAdapter(adapter);

        // The rows start from the saved values, or checked when nothing has been saved yet.
        listView.setItemChecked(0, preferences.getBoolean("push_sound", true));
        listView.setItemChecked(1, preferences.getBoolean("push_vibrate", true));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                saveSettings();
            }
        });
    }

    private void saveSettings() {
        // A position that was never checked is absent from the array, and get returns false for
        // it.
        SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
        preferences.edit().putBoolean("push_sound", checkedPositions.get(0)).apply();
        preferences.edit().putBoolean("push_vibrate", checkedPositions.get(1)).apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_push_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
