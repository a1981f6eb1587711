/*
 * Shows the feed of posts for one nickname passed in the intent with its color, and lets the user
 * follow or unfollow it. onCreate needs a nickname or it finishes; it then sets up the list, the
 * colored toolbar and the checkbox. Follow state is kept on the device in the isNicknameFollowed
 * preferences, keyed by nickname. That state is read into the checkbox before the listener is
 * attached, so restoring it starts no server call. Each toggle calls the followNickname cloud
 * function and writes the preference only after it succeeds.
 */
package app.honestly;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import butterknife.BindView;

import com.crashlytics.android.Crashlytics;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.Analytics;
import unnamed.SessionErrorHandler;

public class NicknameProfileActivity extends BaseNewsFeedActivity {

    String nickname;
    String nicknameColor;

    @BindView(R.id.checkbox_follow)
    CheckBox mCheckBoxFollow;

    Context activityContext;
    /**
     * The checkbox stays disabled while a request runs, so this screen sends one follow call at a
     * time; on failure it is flipped back with the listener detached, so the revert starts no
     * second request.
     */
    private CompoundButton.OnCheckedChangeListener followListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

            // follow/unfollow nickname
            setResult(RESULT_OK);

            mCheckBoxFollow.setEnabled(false);
            final SharedPreferences preferences = getSharedPreferences("isNicknameFollowed", MODE_PRIVATE);
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("nickname", nickname);
            params.put("isFollowed", isChecked);
            Crashlytics.log("");
            ParseCloud.callFunctionInBackground("followNickname", params, new FunctionCallback<ArrayList<Map>>() {
                @Override
                public void done(ArrayList<Map> obj, ParseException error) {

                    mCheckBoxFollow.setEnabled(true);
                    if(error == null){
                        // handle success
                        // toggle preference
                        preferences.edit().putBoolean(nickname, isChecked).apply();
                    } else {
                        SessionErrorHandler.handleParseError(NicknameProfileActivity.this, error);
                        // handle nicknamefollow failure by changing the button state back
                        mCheckBoxFollow.setOnCheckedChangeListener(null);
                        mCheckBoxFollow.setChecked(!isChecked);
                        mCheckBoxFollow.setOnCheckedChangeListener(followListener);
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupViews(R.layout.activity_nickname_profile);
        Analytics.logEvent(this, "get_nickname_profile");
        nickname = getIntent().getStringExtra("nickname");
        nicknameColor = getIntent().getStringExtra("nicknameColor");
        // finish() does not end onCreate, so the else branch is what keeps setup from running
        // without a nickname.
        if(nickname == null){
            finish();
        }
        else{

            setAdapter(new MyAdapter(this, null, mSwipeRefreshLayout, 5, nickname));
            setupRecyclerView();
            activityContext = this;
            setupToolbar();
            restoreFollowState();

        }
    }

    /**
     * The title is the nickname plus three spaces, and the last space is drawn as a white pen
     * icon.
     */
    private void setupToolbar(){
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // add the pen drawable
        Drawable pen = ContextCompat.getDrawable(this, R.drawable.pen_tip);
        // mutate keeps the color filter below from tinting other users of the same pen_tip
        // drawable.
        pen = pen.mutate();
        Bitmap toScale = ((BitmapDrawable)pen).getBitmap();

        // The requested side is densityDpi * 75 / 480 px: 75 at 480 dpi, 50 at 320 dpi, and 37 at
        // 240 dpi after integer division.
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        // the scaled copy only supplies the size for the original pen
        Drawable scaledPen = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(toScale, (densityDpi * 75) / 480,
                (densityDpi * 75) / 480, true));
        // The intrinsic size of the scaled copy becomes the bounds of the original pen.
        int penWidth = scaledPen.getIntrinsicWidth();
        int penHeight = scaledPen.getIntrinsicHeight();
        pen.setBounds(0, 0, penWidth, penHeight);
        pen.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        ImageSpan penSpan = new ImageSpan(pen, ImageSpan.ALIGN_BOTTOM);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(nickname + "   ");
        // The span covers only the final character, the last of the three spaces.
        sb.setSpan(penSpan, sb.length() - 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        getSupportActionBar().setTitle(sb);

        // nicknameColor must be a string Color.parseColor accepts, such as #RRGGBB, or this line
        // throws.
        mToolbar.setBackgroundColor(Color.parseColor(nicknameColor));

        // set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(nicknameColor));
        }

    }

    /**
     * A nickname with no stored entry counts as not followed.
     */
    private void restoreFollowState() {
        SharedPreferences preferences = getSharedPreferences("isNicknameFollowed", MODE_PRIVATE);
        mCheckBoxFollow.setChecked(preferences.getBoolean(nickname, false));
        mCheckBoxFollow.setOnCheckedChangeListener(followListener);
    }
}
