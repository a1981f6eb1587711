package app.honestly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddPostTest extends SignedIn {

    static AddActivity openFromFeed() {
        MainActivity main = mainScreen();
        ((MainFragment) main.pagerAdapter.fragments[0]).fabClick();
        return follow(main, AddActivity.class);
    }

    static int hashtagRow(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (name.equals(spinner.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError("no hashtag " + name);
    }

    @Test
    public void textPostFromFeedIsSavedAndOpened() throws Exception {
        AddActivity add = openFromFeed();
        AlertDialog rules = (AlertDialog) latestDialog();
        rules.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the rules dialog to close", () -> !rules.isShowing());
        assertTrue(add.getSharedPreferences("UserData", Context.MODE_PRIVATE).getBoolean("acceptRules20160419", false));

        waitUntil("the hashtags", () -> add.mPostHashtag.getAdapter().getCount() > 1);
        add.mPostHashtag.setSelection(hashtagRow(add.mPostHashtag, "Work"));
        add.mTitle.setText("Monday");
        add.mPostText.setText("My boss sings.");
        shadowOf(add).clickMenuItem(R.id.action_post);
        waitUntil("the post to be saved", add::isFinishing);

        DetailActivity detail = follow(add, DetailActivity.class);
        String postId = detail.getIntent().getStringExtra("postIdToFind");
        ParseObject post = ParseQuery.getQuery("Post").include("hashtag").get(postId);
        assertEquals("My boss sings.", post.getString("text"));
        assertEquals("Monday", post.getString("title"));
        assertEquals("Work", post.getParseObject("hashtag").getString("hashtag"));
        waitUntil("the post to show", () -> screenText(detail.getWindow().getDecorView()).contains("My boss sings."));
    }
}
