package app.honestly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import unnamed.SessionErrorHandler;

/**
 * First-run country choice. SplashScreenActivity picks the country itself when the time zone and
 * language tell it (start); otherwise the user picks it here from the list.
 */
public class SelectCountryActivity extends BaseActivity {
    private final String[] countryCodes = {"tw", "jp", "us"};

    /**
     * Stores countryCode as the user's decidedCountry, together with the device info (this save
     * also signs up a user who has never been saved), then continues to MainActivity with the
     * extras, action and data of prevIntent and finishes activity.
     */
    public static void start(final Activity activity, String countryCode, final Intent prevIntent) {
        ParseUser user = ParseUser.getCurrentUser();
        MyApplication.updateUserInfo(false);
        user.put("decidedCountry", countryCode);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // Now we are already in the app
                    MyApplication.isAppVisible = true;

                    Intent intent = new Intent(activity, MainActivity.class);
                    if (prevIntent != null) {
                        if (prevIntent.getExtras() != null) {
                            intent.putExtras(prevIntent.getExtras());
                        }
                        if (prevIntent.getAction() != null) {
                            intent.setAction(prevIntent.getAction());
                        }
                        if (prevIntent.getData() != null) {
                            intent.setData(prevIntent.getData());
                        }
                    }
                    activity.startActivity(intent);
                    activity.overridePendingTransition(0, 0);
                    activity.finish();
                } else {
                    SessionErrorHandler.handleParseError(activity, e);
                    Toast.makeText(activity, activity.getString(R.string.server_is_bad), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.select_country));

        // Same order as countryCodes
        String[] countryNames = {getString(R.string.country_tw), getString(R.string.country_jp), getString(R.string.country_us)};
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, countryNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                start(SelectCountryActivity.this, countryCodes[position], getIntent());
            }
        });
    }
}
