/*
 * Shows the reward history returned by the server as a list, with swipe-to-go-back. onCreate
 * builds five parallel lists that the RewardListAdapter is built from and then calls loadRewards.
 * When offline, loadRewards shows a snackbar and adds a single description row. Otherwise it calls
 * the Parse cloud function getUserRewardRecord and turns each record into a row with an icon,
 * score text, title, content and date. The record of type totalReward is not shown as a row: its
 * value goes to totalReward and the adapter, and finish returns it to the caller as the
 * rewardValue extra.
 */
package app.honestly;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.hannesdorfmann.swipeback.SwipeBack;
import com.mikepenz.entypo_typeface_library.Entypo;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppHelper;
import com.mikepenz.iconics.IconicsDrawable;
import unnamed.RewardListAdapter;
import unnamed.SessionErrorHandler;
import com.hannesdorfmann.swipeback.transformer.DefaultSwipeBackTransformer;
import com.hannesdorfmann.swipeback.Position;

public class RewardActivity extends BaseActivity {
    private Context context;
    /**
     * icons, scores, titles, contents and dates are parallel, so row i is built from element i of
     * each list; addReward is the only place that appends, which keeps them the same length.
     */
    private ArrayList<Drawable> icons;
    private ArrayList<String> scores;
    private ArrayList<String> titles;
    private ArrayList<String> contents;
    private ArrayList<Date> dates;
    private RewardListAdapter adapter;

    @BindView(R.id.listView) ListView mListView;
    @BindView(R.id.toolbar) Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The swipe-back area is sized to the full screen width in pixels.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The layout is attached through SwipeBack rather than setContentView, and this must
        // happen before ButterKnife.bind below, because binding first would find no listView or
        // toolbar to assign.
        SwipeBack.attach(this, Position.LEFT)
                .setContentView(R.layout.activity_reward)
                .setDrawOverlay(true)
                .setDividerEnabled(true)
                .setSwipeBackTransformer(new DefaultSwipeBackTransformer())
                .setSwipeBackView(R.layout.swipeback_transparent)
                .setSize(dm.widthPixels);

        ButterKnife.bind(this);
        // The up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;
        scores = new ArrayList<String>();
        titles = new ArrayList<String>();
        icons = new ArrayList<Drawable>();
        contents = new ArrayList<String>();
        dates = new ArrayList<Date>();

        adapter = new RewardListAdapter(this, R.layout.my_list_item_reward_record, scores, titles, icons, contents, dates);
        mListView.setAdapter(adapter);

        // -1 means no totalReward record has arrived; finish returns -1 if the device is offline,
        // the call fails, or the server sends no such record.
        totalReward = -1;

        loadRewards();
    }

    /**
     * Appends one row to all five lists at once. Header rows pass null for icon, title, content
     * and date and put their text in the score slot.
     */
    private void addReward(Drawable icon, String score, String title, String content, Date date) {
        scores.add(score);
        icons.add(icon);
        titles.add(title);
        contents.add(content);
        dates.add(date);
    }

    private void loadRewards() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo can return null when no network is active, so it is checked before
        // isConnected.
        boolean connected = networkInfo != null && networkInfo.isConnected();
        if (!connected) {

            // The snackbar stays until dismissed, and its OK action adds nothing beyond the
            // dismissal.
            Snackbar.make(findViewById(android.R.id.content), context.getString(R.string.server_is_bad), Snackbar.LENGTH_INDEFINITE)
                    .setAction(context.getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .setActionTextColor(Color.GREEN)
                    .show();

            // The description text is formatted with inviteReward and createNicknameCost, in that order.
            addReward(null, getResources().getString(R.string.reward_description, MyApplication.inviteReward, MyApplication.createNicknameCost), null, null, null);
            // Offline, only the description row is added and no server call is made.
            return;
        }

        // The cloud function is called with an empty parameter map.
        final Map<String, Object> params = new HashMap<String, Object>();
        Crashlytics.log("getUserRewardRecord@RewardActivity");
        ParseCloud.callFunctionInBackground("getUserRewardRecord", params, new FunctionCallback<ArrayList<Map>>() {
            @Override
            public void done(ArrayList<Map> rewards, ParseException e) {
                handleRewards(rewards, e);
            }

            // On failure, the session error handler and logger run, a snackbar appears unless the
            // activity is closing, and only the description row is added. On success, a score
            // header and the description row come first, then one row per record. Both paths end
            // with a single notifyDataSetChanged.
            public void handleRewards(ArrayList<Map> rewards, ParseException exception) {
                if (exception != null) {
                    SessionErrorHandler.handleParseError(RewardActivity.this, exception);
                    AppHelper.logError(exception);

                    // The callback can arrive after the user has left, so no snackbar is shown on
                    // a closing activity.
                    if (!isFinishing()) {
                        Snackbar.make(findViewById(android.R.id.content), context.getString(R.string.server_is_bad), Snackbar.LENGTH_INDEFINITE)
                                .setAction(context.getString(R.string.OK), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                })
                                .setActionTextColor(Color.GREEN)
                                .show();
                    }

                    addReward(null, getResources().getString(R.string.reward_description, MyApplication.inviteReward, MyApplication.createNicknameCost), null, null, null);
                    adapter.notifyDataSetChanged();
                    return;
                }

                addReward(null, getResources().getString(R.string.reward_score), null, null, null);
                addReward(null, getResources().getString(R.string.reward_description, MyApplication.inviteReward, MyApplication.createNicknameCost), null, null, null);

                int score = 0;
                boolean isContentSet = false;
                // Rows follow the order in which the server returned the records.
                for (Map record : rewards) {
                    String type = (String) record.get("type");
                    // The totalReward record carries the running total rather than a history
                    // entry, so it updates the field and the adapter's score and is skipped as a
                    // row.
                    if (type.equals("totalReward")) {
                        totalReward = (Integer) record.get("reward");
                        adapter.setScore(totalReward);
                        continue;
                    }

                    Integer reward = (Integer) record.get("reward");
                    // Positive rewards get an explicit plus sign: 5 becomes "+5", while 0 stays
                    // "0" and -3 stays "-3".
                    String scoreText = reward.toString();
                    if (reward > 0)
                        scoreText = "+" + scoreText;
                    Integer levelNumber = (Integer) record.get("level");
                    Date createdAt = (Date) record.get("createdAt");
                    String content = (String) record.get("content");
                    // Line breaks are replaced by spaces, so "a\nb" becomes "a b".
                    if (content != null)
                        content = content.replace('\n', ' ');

                    // Only levels 0 to 2 match here. A popularPost with another level falls
                    // through the branches below and, unless it carries hiddenIfNotSupported, is
                    // shown by the generic star branch with the server's title.
                    if (type.equals("popularPost") && levelNumber >= 0 && levelNumber <= 2) {
                        int color;
                        String title;
                        // Levels 2, 1 and 0 each select their own title string and color resource.
                        if (levelNumber == 2) {
                            title = getResources().getString(R.string.reward_popularPost2);
                            color = ContextCompat.getColor(RewardActivity.this, R.color.reward_lv2);
                        } else if (levelNumber == 1) {
                            title = getResources().getString(R.string.reward_popularPost1);
                            color = ContextCompat.getColor(RewardActivity.this, R.color.reward_lv1);
                        } else {
                            title = getResources().getString(R.string.reward_popularPost0);
                            color = ContextCompat.getColor(RewardActivity.this, R.color.reward_lv0);
                        }
                        Drawable icon = new IconicsDrawable(context).icon(Entypo.Icon.ent_price_ribbon).color(color);
                        addReward(icon, scoreText, title, content, createdAt);

                        score += reward;
                    } else if (type.equals("popularComment") && levelNumber >= 0 && levelNumber <= 2) {
                        int color;
                        String title;
                        if (levelNumber == 2) {
                            title = getResources().getString(R.string.reward_popularComment2);
                            color = ContextCompat.getColor(RewardActivity.this, R.color.reward_lv2);
                        } else if (levelNumber == 1) {
                            title = getResources().getString(R.string.reward_popularComment1);
                            color = ContextCompat.getColor(RewardActivity.this, R.color.reward_lv1);
                        } else {
                            title = getResources().getString(R.string.reward_popularComment0);
                            color = ContextCompat.getColor(RewardActivity.this, R.color.reward_lv0);
                        }
                        Drawable icon = new IconicsDrawable(context).icon(Entypo.Icon.ent_typing).color(color);
                        addReward(icon, scoreText, title, content, createdAt);

                        score += reward;
                    } else if (type.equals("beginnerMission") && levelNumber >= 0 && levelNumber <= 1) {
                        int color;
                        String title;
                        Drawable icon;
                        if (levelNumber == 0) {
                            title = getResources().getString(R.string.reward_beginner);
                            color = ContextCompat.getColor(RewardActivity.this, R.color.reward_general);
                            icon = new IconicsDrawable(context).icon(Entypo.Icon.ent_cake).color(color);
                        } else {
                            title = getResources().getString(R.string.reward_daily);
                            color = ContextCompat.getColor(RewardActivity.this, R.color.reward_general);
                            icon = new IconicsDrawable(context).icon(Entypo.Icon.ent_calendar).color(color);
                        }

                        // Only the first beginnerMission record in server order has its content
                        // replaced by the hour countdown; later ones keep the content sent by the
                        // server.
                        if (!isContentSet) {
                            Calendar expired = Calendar.getInstance();
                            expired.setTime(createdAt);
                            expired.add(Calendar.HOUR, 21);
                            expired.add(Calendar.MINUTE, 58);
                            // The milliseconds left are truncated to whole hours and then 1 is
                            // added. For example, 2.5 hours left (9,000,000 ms) gives 2 + 1 = 3.
                            // Being 30 minutes past the target gives 0 + 1 = 1, because integer
                            // division truncates toward zero.
                            long hours = (expired.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000 / 60 / 60 + 1;

                            content = String.format(getResources().getString(R.string.reward_daity_content), hours);
                            isContentSet = true;
                        }
                        addReward(icon, scoreText, title, content, createdAt);

                        score += reward;
                    } else if (type.equals("spent")) {
                        int color;
                        String title;
                        title = getResources().getString(R.string.reward_spent);
                        color = ContextCompat.getColor(RewardActivity.this, R.color.reward_spent);
                        Drawable icon = new IconicsDrawable(context).icon(Entypo.Icon.ent_credit).color(color);
                        addReward(icon, scoreText, title, content, createdAt);

                        score += reward;
                    } else if (type.equals("firstComment")) {
                        // The title read from the record is overwritten below, so the row title
                        // always comes from reward_frist_comment_title with the level plus one:
                        // level 0 shows 1.
                        String title = (String) record.get("title");
                        int color;
                        // Any level other than 2 or 1, including values outside 0 to 2, uses the
                        // level 0 color.
                        if (levelNumber == 2) {
                            color = ContextCompat.getColor(RewardActivity.this, R.color.reward_lv2);
                        } else if (levelNumber == 1) {
                            color = ContextCompat.getColor(RewardActivity.this, R.color.reward_lv1);
                        } else {
                            color = ContextCompat.getColor(RewardActivity.this, R.color.reward_lv0);
                        }
                        title = getResources().getString(R.string.reward_frist_comment_title, levelNumber + 1);
                        content = getResources().getString(R.string.reward_frist_comment_content);
                        Drawable icon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_assistant).color(color);
                        addReward(icon, scoreText, title, content, createdAt);

                        score += reward;
                    } else if (record.get("hiddenIfNotSupported") == null) {
                        String title = (String) record.get("title");
                        int color = ContextCompat.getColor(RewardActivity.this, R.color.reward_general2);
                        Drawable icon = new IconicsDrawable(context).icon(Entypo.Icon.ent_star).color(color);
                        addReward(icon, scoreText, title, content, createdAt);

                        score += reward;
                    }
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes through the overridden finish, so it also returns the reward total.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Written from the server callback and read by finish to build the result intent.
     */
    int totalReward;
    @Override
    public void finish() {
        // Prepare data intent
        Intent intent = new Intent();
        // Any close that goes through finish, including the up arrow, attaches rewardValue with
        // result code 987.
        intent.putExtra("rewardValue", totalReward);
        setResult(987, intent);
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_group, menu);
        // Uses the same menu resource as the group-selection screen; only the home item is handled
        // here, and other items go to the superclass.
        return true;
    }
}
