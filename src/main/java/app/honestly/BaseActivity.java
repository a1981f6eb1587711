/*
 * Keeps the application object pointed at the activity in the foreground. Each activity registers
 * itself on resume and clears the reference on pause and destroy, but only while it is still the
 * one registered. It also stores the latest pause time in a static field shared by all activities,
 * plays slide transitions when starting screens and going back, and catches exceptions from back
 * navigation, reporting them to Crashlytics with a count of consecutive failures.
 */
package app.honestly;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;

import java.util.Calendar;

public class BaseActivity extends AppCompatActivity {
    protected boolean resumed;
    protected MyApplication application;
    int backPressCrashCount = 0;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the application class is MyApplication; any other application class
        // throws ClassCastException here.
        application = (MyApplication) getApplicationContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        application.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        resumed = false;
        clearCurrentActivity();
        MyApplication.lastPauseTime = Calendar.getInstance().getTimeInMillis();
        super.onPause();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
    }

    @Override
    protected void onDestroy() {
        clearCurrentActivity();
        super.onDestroy();
    }

    private void clearCurrentActivity() {
        // Clears only when this instance is still the registered one, so a late onPause or
        // onDestroy of a replaced activity cannot wipe out the newer activity's registration.
        if (this.equals(application.getCurrentActivity())) {
            application.setCurrentActivity(null);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            overridePendingTransition(R.anim.swipeback_stack_to_front,
                    R.anim.swipeback_stack_right_out);
            // Reset on every success, so the reported count is of consecutive failures: fail,
            // fail, succeed, fail reports 1.
            backPressCrashCount = 0;
        } catch (Exception e) {
            backPressCrashCount++;
            Crashlytics.setInt("onBackPressedCrashTimes", backPressCrashCount);
            Crashlytics.logException(e);
        }
    }
}
