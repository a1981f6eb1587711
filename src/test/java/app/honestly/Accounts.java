package app.honestly;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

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
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(MyApplication.serverUrl + "users").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("X-Parse-Application-Id", "honestly");
            String name = lastName = "u" + System.nanoTime();
            try (OutputStream out = c.getOutputStream()) {
                out.write(("{\"username\":\"" + name + "\",\"password\":\"pw\",\"decidedCountry\":\"us\"}")
                        .getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                return new JSONObject(s.useDelimiter("\\A").next()).getString("sessionToken");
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

    /** A comment by the current user on the post. */
    static ParseObject comment(ParseObject post, String text) throws ParseException {
        ParseObject comment = ParseObject.create("Comment");
        comment.put("user", ParseUser.getCurrentUser());
        comment.put("post", ParseObject.createWithoutData("Post", post.getObjectId()));
        comment.put("text", text);
        comment.save();
        return comment;
    }
}
