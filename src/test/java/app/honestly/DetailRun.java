package app.honestly;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import unnamed.AppHelper;

/** Test support for the post detail screen: users, posts and comments saved as the app saves them. */
@Config(qualifiers = "w400dp-h4000dp")
public abstract class DetailRun extends AppRun {

    /** A new device user, saved with its country as the country screen does, then with a password as the
     * splash screen sets it (to log back in as this user). */
    static ParseUser user() throws ParseException {
        ParseUser.logOut();
        ParseUser user = ParseUser.getCurrentUser();
        user.put("decidedCountry", "us");
        user.save();
        user.setPassword("pw");
        user.save();
        user.fetch();
        return user;
    }

    static void as(ParseUser user) throws ParseException {
        ParseUser.logOut();
        ParseUser.logIn(user.getUsername(), "pw");
    }

    static ParseObject post(String text) throws ParseException {
        return Accounts.post(text, ParseQuery.getQuery("Hashtag").getFirst());
    }

    static ParseObject comment(ParseObject post, String text) throws ParseException {
        return Accounts.comment(post, text);
    }

    /** Opens the post as a feed row does (MyAdapter.openPostDetail) and waits for its comments. */
    static DetailActivity open(ParseObject post, String... flags) {
        MyApplication.currentPost = post;
        Bundle b = new Bundle();
        AppHelper.fillPostBundle(b, post, post.getParseObject("hashtag"), RuntimeEnvironment.getApplication());
        b.putBoolean("showKeyboard", false);
        b.putBoolean("isBanned", false);
        for (String flag : flags) {
            b.putBoolean(flag, true);
        }
        return loaded(new Intent().putExtras(b));
    }

    static DetailActivity loaded(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), DetailActivity.class);
        final DetailActivity d = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        waitUntil("the comments to load", () -> d.isFinishing() || result(d).hasExtra("commentsCount"));
        return d;
    }

    static Intent result(DetailActivity d) {
        Intent result = shadowOf(d).getResultIntent();
        return result == null ? new Intent() : result;
    }

    /** Lets the 5 s refresh run once. */
    static void poll() {
        idleFor(5000);
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static RecyclerView list(DetailActivity d) {
        return d.findViewById(R.id.commentsRecyclerView);
    }

    /** The row at an adapter position (0 is the post itself, comments follow), laid out. */
    static View row(DetailActivity d, int position) {
        idleFor(50);
        RecyclerView.ViewHolder holder = list(d).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static String rowText(DetailActivity d, int position) {
        View row = row(d, position);
        return row == null ? null : screenText(row);
    }

    static String screen(DetailActivity d) {
        idleFor(50);
        return screenText(d.getWindow().getDecorView());
    }
}
