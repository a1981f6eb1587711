package app.honestly;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import org.json.JSONObject;

import unnamed.AdDialogManager;
import unnamed.SettingsFragment;

/**
 * The main screen: tabs for the feed, the inbox, the profile and the settings, each a fragment in
 * the pager. Opened by SplashScreenActivity (or SelectCountryActivity) with the extras, action and
 * data of the launching intent: a push payload ("com.parse.Data") opens its post, or the inbox
 * when it names none; a link's last path segment becomes mainFilter, the post the feed's first
 * load puts on top.
 */
public class MainActivity extends BaseActivity implements AdDialogManager.AdCallback {
    ViewPager mViewPager;
    TabLayout mTabLayout;
    public MainPagerAdapter pagerAdapter;
    /**
     * Post id sent once as "specialPostId" with the feed's next getPosts_up; MyAdapter clears it.
     */
    String mainFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(pagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            mTabLayout.getTabAt(i).setCustomView(R.layout.tab_main);
        }
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    ((MainFragment) pagerAdapter.fragments[0]).updateTitle();
                    pagerAdapter.setBadgeCount(0);
                } else {
                    getSupportActionBar().setTitle(pagerAdapter.getPageTitle(position));
                }
                if (position == 2) {
                    pagerAdapter.setUnreadRewardCount(0);
                }
            }
        });

        if (savedInstanceState == null) {
            openFromIntent();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (MyApplication.selectInterestedGroupEnabled && prefs.getBoolean("gotoSelectInterestedGroup", true)) {
                // Config "turnOnSelectedInterestedGroup" asks for the interested groups; the
                // activity clears the flag once they are saved.
                startActivity(new Intent(this, SelectInterestedGroupActivity.class));
            } else if (MyApplication.adDialogManager != null) {
                // The full-screen ad preloaded by the splash screen is shown once it is ready
                // (config "showInterstitialProbability").
                MyApplication.adDialogManager.setListener(this);
                if (MyApplication.adDialogManager.adReady) {
                    onAdLoaded();
                }
            }
        }
    }

    private void openFromIntent() {
        Intent intent = getIntent();
        if (intent.getData() != null) {
            mainFilter = intent.getData().getLastPathSegment();
        }
        if (intent.getStringExtra("com.parse.Data") != null) {
            String postId = null;
            boolean isSystemPush = false;
            try {
                JSONObject obj = new JSONObject(intent.getStringExtra("com.parse.Data"));
                postId = obj.optString("postId", null);
                isSystemPush = obj.optBoolean("system_push", false);
            } catch (Exception ignored) {
            }

            if (postId != null) {
                Intent i = new Intent(this, DetailActivity.class);
                i.putExtra("goToBottom", !isSystemPush);
                i.putExtra(isSystemPush ? "fromSystemPush" : "fromPush", true);
                i.putExtra("postIdToFind", postId);
                startActivity(i);
            } else {
                ((InboxFragment) pagerAdapter.fragments[1]).clearNotificationsOnLoad = true;
                mViewPager.setCurrentItem(1);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The feed handles action_filter; the inbox and settings tabs clear the menu.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_filter).setIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_filter_list).sizeDp(24).color(Color.WHITE));
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Requests a fragment started itself carry its index in the upper bits and reach it
        // through super. The rows of the feed and the inbox start theirs from this activity: the
        // result goes to the page they were started from.
        if ((requestCode & 0xffff0000) == 0) {
            pagerAdapter.fragments[mViewPager.getCurrentItem()].onActivityResult(requestCode, resultCode, data);

            // NicknameProfileActivity: the followed nicknames changed, so the profile reloads them
            // when it resumes.
            if (requestCode == 1823 && resultCode == RESULT_OK) {
                ProfileFragment.followedNicknames = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (MyApplication.adDialogManager != null) {
            MyApplication.adDialogManager.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onAdLoaded() {
        if (!isFinishing() && Math.random() < MyApplication.showInterstitialProbability) {
            MyApplication.adDialogManager.showDialogInContext(this);
        }
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdClicked() {
    }

    /**
     * Pages: 0 feed, 1 inbox, 2 profile, 3 settings. The feed tab's badge counts new posts, the
     * profile tab's unread rewards.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {
        final Fragment[] fragments = {MainFragment.newInstance(), InboxFragment.newInstance(),
                ProfileFragment.newInstance(), SettingsFragment.newInstance()};
        private final int[] titles = {R.string.tab_main, R.string.tab_inbox, R.string.tab_profile, R.string.tab_setting};

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a re-creation the fragment manager hands back the restored fragment.
            fragments[position] = (Fragment) super.instantiateItem(container, position);
            return fragments[position];
        }

        public void setBadgeCount(int count) {
            setBadge(0, count);
        }

        public void setUnreadRewardCount(int count) {
            setBadge(2, count);
        }

        /**
         * Reloads the page as a pull-to-refresh would, once its view exists.
         */
        public void refreshPage(int position) {
            if (fragments[position] instanceof SwipeRefreshLayout.OnRefreshListener && fragments[position].getView() != null) {
                ((SwipeRefreshLayout.OnRefreshListener) fragments[position]).onRefresh();
            }
        }

        public void selectTab(int position) {
            mViewPager.setCurrentItem(position);
        }

        private void setBadge(int position, int count) {
            TextView badge = (TextView) mTabLayout.getTabAt(position).getCustomView().findViewById(R.id.tab_badge);
            badge.setText(String.valueOf(count));
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
