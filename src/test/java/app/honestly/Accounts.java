package app.honestly;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Other people on the backend stand-in: users made through its REST API, and what they write. */
final class Accounts {
    private Accounts() {
    }

    /** The user name of the last user signed up (password "pw"). */
    static String lastName;

    /** Signs up a user (country "us") on the backend and returns its session token. */
    static String newUser() {
        String name = lastName = "u" + System.nanoTime();
        try {
            return rest("POST", "users", null, null,
                    "{\"username\":\"" + name + "\",\"password\":\"pw\",\"decidedCountry\":\"us\"}").getString("sessionToken");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** One REST call to the backend stand-in, with one extra header (a session token or its master key);
     *  fails the test unless it answers 2xx. */
    static JSONObject rest(String method, String path, String header, String value, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(MyApplication.serverUrl + path).openConnection();
            c.setRequestMethod(method);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("X-Parse-Application-Id", "honestly");
            if (header != null) {
                c.setRequestProperty(header, value);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                return new JSONObject(s.useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Makes the user of the token the device's current user. */
    static ParseUser become(String token) throws ParseException {
        return ParseUser.become(token);
    }

    /** A post by the current user. */
    static ParseObject post(String text) throws ParseException {
        ParseObject post = ParseObject.create("Post");
        post.put("user", ParseUser.getCurrentUser());
        post.put("text", text);
        post.put("title", text);
        post.save();
        return post;
    }

    /** A post by the current user, saved the way AddActivity.savePost saves it. */
    static ParseObject post(String text, ParseObject hashtag) throws ParseException {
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

    /** A comment by the current user on the post, saved as DetailActivity.postComment saves it. */
    static ParseObject comment(ParseObject post, String text) throws ParseException {
        ParseObject comment = ParseObject.create("Comment");
        comment.put("user", ParseUser.getCurrentUser());
        comment.put("post", ParseObject.createWithoutData("Post", post.getObjectId()));
        comment.put("text", text);
        comment.put("likesCount", 0);
        comment.save();
        return comment;
    }

    /** Another user's like (or vote) of the object reaches the backend after the app loaded it. */
    static void likedElsewhere(ParseObject o) throws ParseException {
        ParseObject copy = AppRun.fetch(o);
        copy.increment("likesCount");
        copy.save();
    }

    /** A comment by the user of other on the post; the user of me is current again afterwards. */
    static ParseObject answer(String me, String other, ParseObject post, String text) throws ParseException {
        become(other);
        ParseObject comment = comment(post, text);
        become(me);
        return comment;
    }
}
