/*
 * Shows a news feed for one serial, whose id comes from the launching intent, reusing
 * BaseNewsFeedActivity's views, list setup and toolbar. Without a serialId it finishes at once and
 * skips the adapter and toolbar setup. Otherwise it builds a MyAdapter for that id, sets up the
 * recycler view and colors the toolbar and, on API 21 and later, the status bar green.
 */
package app.honestly;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Window;

import unnamed.Analytics;

public class SerialActivity extends BaseNewsFeedActivity {
    String serialId;
    Context hostContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews(R.layout.activity_serial);
        Analytics.logEvent(this, "get_serial_activity");
        serialId = getIntent().getStringExtra("serialId");
        if(serialId == null)
            finish();
        else{
            setAdapter(new MyAdapter(
                    this,
                    null,
                    mSwipeRefreshLayout,
                    6,
                    serialId));
            setupRecyclerView();
            // Must be set before setupToolbar, because that method reads its colors through
            // hostContext.
            hostContext = this;
            setupToolbar();
        }
    }

    private void setupToolbar() {
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setBackgroundColor(ContextCompat.getColor(hostContext, R.color.color_background_green));
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(hostContext, R.color.color_background_green));
        }
    }
}
