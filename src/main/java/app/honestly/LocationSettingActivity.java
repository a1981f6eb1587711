/*
 * Asks the user whether to allow location use. Either button stores the answer, 1 for yes and -1
 * for no, under "locationSetting" on the current Parse user (saved in the background) and in
 * default shared preferences. It then starts or clears location tracking in the application,
 * reports RESULT_OK and closes. Back is honoured only when the intent carries isFromSetting.
 */
package app.honestly;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.parse.ParseUser;

import unnamed.Analytics;
import unnamed.GroupChangedEvent;
import de.greenrobot.event.EventBus;

public class LocationSettingActivity extends BaseActivity {

    SharedPreferences preferences;
    @BindView(R.id.location_setting_button_ok)
    Button buttonOk;
    @BindView(R.id.location_setting_button_no)
    Button buttonNo;
    private final int requestCode = 951;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logEvent(this, "location-setting");
        setContentView(R.layout.activity_location_setting);
        // Must follow setContentView so the button ids resolve, and must precede the underline
        // step, which reads buttonNo.
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // ORing keeps the button's existing paint flags while adding the underline.
        buttonNo.setPaintFlags(buttonNo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Analytics.logEvent(this, "location-setting");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @OnClick(R.id.location_setting_button_ok)
    public void onClickOk() {
        Analytics.logEvent(this, "location-setting-ok");
        ParseUser.getCurrentUser().put("locationSetting", 1);
        ParseUser.getCurrentUser().saveInBackground();
        preferences.edit().putInt("locationSetting", 1).apply();
        ((MyApplication) getApplication()).startLocationUpdates();
        setResult(RESULT_OK);
        // Only the yes path posts GroupChangedEvent, letting subscribers react to the newly
        // enabled location.
        EventBus.getDefault().post(new GroupChangedEvent());
        finish();
    }

    @OnClick(R.id.location_setting_button_no)
    public void onClickNo() {
        Analytics.logEvent(this, "location-setting-no");
        ParseUser.getCurrentUser().put("locationSetting", -1);
        ParseUser.getCurrentUser().saveInBackground();
        preferences.edit().putInt("locationSetting", -1).apply();
        ((MyApplication) getApplication()).clearLocation();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Without the extra, or with it false, back presses are swallowed, so the user must answer
        // with a button.
        if (getIntent().getBooleanExtra("isFromSetting", false)) {
            Analytics.logEvent(this, "location-setting-back");
            super.onBackPressed();
        }
    }
}
