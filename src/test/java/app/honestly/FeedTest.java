package app.honestly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppRun {

    /** A new user, as SelectCountryActivity saves it. */
    static ParseUser newUser() throws Exception {
        ParseUser.logOut();
        ParseUser user = ParseUser.getCurrentUser();
        user.put("decidedCountry", "us");
        user.save();
        return user;
    }

    /** The n-th hashtag of getHashtags, as AddActivity picks it. */
    static ParseObject hashtag(int n) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("purpose", "add");
        ArrayList<Map> list = ParseCloud.callFunction("getHashtags", params);
        return (ParseObject) list.get(n).get("parseObj");
    }

    /** A post saved the way AddActivity.savePost saves it. */
    static ParseObject post(String text, ParseObject hashtag) throws Exception {
        ParseObject post = ParseObject.create("Post");
        post.put("user", ParseUser.getCurrentUser());
        post.put("text", text);
        post.put("title", "");
        post.put("hashtag", hashtag);
        post.put("likesCount", 0);
        post.put("commentsCount", 0);
        post.save();
        return post;
    }

    static MainActivity openFeed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment feed = (MainFragment) main.pagerAdapter.getItem(0);
        waitUntil("the feed to load", () -> feed.adapter != null && !feed.mSwipeRefreshLayout.isRefreshing() && feed.adapter.getItemCount() > 0);
        return main;
    }

    static MainFragment feed(MainActivity main) {
        return (MainFragment) main.pagerAdapter.getItem(0);
    }

    @Test
    public void feedShowsPostsWrittenThroughTheApp() throws Exception {
        newUser();
        ParseObject tag = hashtag(0);
        post("first post", tag);
        post("second post", tag);
        MainActivity main = openFeed();
        String text = screenText(feed(main).mRecyclerView);
        System.out.println(text);
        assertTrue(text, text.indexOf("second post") < text.indexOf("first post"));
    }
}
