/*
 * Shows the settings screen as a RecyclerView list built by SettingAdapter from headers and icon
 * items, and opens the places those items lead to: group selection, a Facebook page and, for users
 * whose decidedCountry is "jp", a Line group. A choice made in SelectGroupActivity comes back
 * through onActivityResult, which posts a GroupChangedEvent on the EventBus and refreshes the
 * list. The fragment is registered on the EventBus only between onStart and onStop, and in that
 * window onEvent clears the first-time settings flag.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.honestly.MainActivity;
import app.honestly.R;
import app.honestly.SelectGroupActivity;
import app.honestly.SettingAdapter;
import app.honestly.util.LinkUtils;

import com.parse.ParseUser;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SettingsFragment extends Fragment {

    ArrayList<String> items;

    private TextView versionView;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private SettingAdapter adapter;

    private Handler handler = new Handler();

    /**
     * Request code for SelectGroupActivity, matched in onActivityResult.
     */
    private final int selectGroupRequestCode = 900;
    private final int secondRequestCode = 950;

    public SettingsFragment() {
        items = new ArrayList<>();
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu, including ones the Activity added, so no options
        // show while this fragment builds the menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_settings, container, false);

        versionView = (TextView) root.findViewById(R.id.version);
        versionView.setText("v0.141");

        // The first tap adds the troubleshooting ID and then removes the listener, so later taps
        // change nothing.
        versionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                versionView.setText("v0.141\nTroubleshooting ID: " + AppHelper.encodeCurrentUserId());
                versionView.setOnClickListener(null);
            }
        });

        adapter = new SettingAdapter(getActivity(), this);

        // Item order here sets the list order; the Line item is added only for "jp" users, so
        // items after it shift down by one.
        adapter.addHeader(getString(R.string.tab_setting));
        adapter.addItem(R.drawable.ic_audiotrack_black_24dp, getString(R.string.turn_on_sound));
        adapter.addItem(R.drawable.ic_notifications_black_24dp, getString(R.string.turn_on_push_sound));
        adapter.addItem(R.drawable.ic_vibration_black_24dp, getString(R.string.turn_on_push_vibration));
        adapter.addHeader(getString(R.string.settings_others));
        adapter.addItem(R.drawable.ic_help_outline_black_24dp, getString(R.string.community_rules));
        ParseUser currentUser = ParseUser.getCurrentUser();
        // A null current user skips the Line item.
        if (currentUser != null && "jp".equals(currentUser.getString("decidedCountry"))) {
            adapter.addItem(R.drawable.ic_line, "実は…のLineグループ");
        }
        adapter.addItem(R.drawable.facebook_like_64, getString(R.string.facebook_page));
        adapter.addItem(R.drawable.ic_info_outline_black_24dp, getString(R.string.send_feedback));
        adapter.notifyDataSetChanged();

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        refresh();

        return root;
    }

    public void openGroupSelection() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), SelectGroupActivity.class);
        // Started from the fragment, so the result arrives in this fragment's onActivityResult.
        startActivityForResult(intent, selectGroupRequestCode);
    }

    public void openFacebookPage() {
        String facebookPageUrl = "https://www.facebook.com/exampleapp";

        // Tries the intent built for the Facebook page first; if no Activity can handle it, the
        // page URL opens with ACTION_VIEW instead.
        Intent intent = AppHelper.buildFacebookIntent(getActivity().getPackageManager(), facebookPageUrl);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookPageUrl)));
        }
    }

    public void openLineGroup() {
        LinkUtils.openLink(getActivity(), "http://line.me/ti/p/%40examplejp");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == selectGroupRequestCode) {
            // Posted for any result code, a cancelled selection included, and carries no groupId.
            EventBus.getDefault().post(new GroupChangedEvent());
        }

        // The list is redrawn whenever any started Activity returns, whatever the request code.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with unregister in onStop, so events such as FirstTimeEvent reach onEvent only
        // while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEvent(FirstTimeEvent event) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Sets the first-time flag to false, writing only while it still holds its default of
        // true.
        if (prefs.getBoolean("firstTimeSetting", true)) {
            prefs.edit().putBoolean("firstTimeSetting", false).apply();
        }
    }

    synchronized public void refresh() {

    }

    /**
     * Assumes the host is a MainActivity; does nothing once getActivity returns null, as after the
     * fragment is detached.
     */
    public void resetToFirstTab() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).pagerAdapter.selectTab(0);
        }
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

}
