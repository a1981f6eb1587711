package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.TimeZone;

import app.honestly.MyAdapter;
import app.honestly.MyApplication;
import app.honestly.SplashScreenActivity;

/**
 * Static helpers shared by the screens.
 */
public class AppHelper {
    /**
     * Longest side, in pixels, of a photo prepared for upload.
     */
    private static final int MAX_IMAGE_SIDE = 1024;

    /**
     * Puts the extras DetailActivity shows a post from, the same for every screen that opens one.
     * hashtag may be null.
     */
    public static void fillPostBundle(Bundle b, ParseObject post, ParseObject hashtag, Context context) {
        b.putString("hashtag", MyApplication.getPostTitle(hashtag));
        if (hashtag != null) {
            b.putString("hashtagId", hashtag.getObjectId());
        }
        b.putString("title", post.getString("title"));
        b.putString("titleDateTime", MyAdapter.formatPostTime(post));
        b.putString("text", post.getString("text"));
        b.putString("nickname", post.getString("nickname"));
        b.putString("nicknameColor", post.getString("nicknameColor"));
        b.putString("age", post.getString("age"));
        b.putInt("episodeIndex", post.getInt("episodeIndex"));
        if (post.getParseObject("serialId") != null) {
            b.putString("serialId", post.getParseObject("serialId").getObjectId());
        }
        b.putInt("borderIndex", post.getInt("borderIndex"));
        b.putString("customizedButtonText", post.getString("customizedButtonText"));
        b.putString("imageUrl", post.getString("imageUrl"));
        b.putBoolean("isCamera", post.getBoolean("isCamera"));
        b.putString("linkTitle", post.getString("linkTitle"));
        b.putString("linkImage", post.getString("linkImage"));
        b.putString("linkUrl", post.getString("linkUrl"));
    }

    /**
     * The current user's group, from the user field "group"; 0 when unset. Group 1 sees ages.
     */
    public static int getUserGroup() {
        return ParseUser.getCurrentUser().getInt("group");
    }

    /**
     * Whole hours between the device's time zone and UTC right now, daylight saving included.
     */
    public static int getTimezoneOffsetHours() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
    }

    /**
     * The SIM's country, else the network's, as a lower-case ISO code; null when neither is known.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = manager.getSimCountryIso();
        if (country == null || country.length() != 2) {
            country = manager.getNetworkCountryIso();
        }
        if (country == null || country.length() != 2) {
            return null;
        }
        return country.toLowerCase(Locale.US);
    }

    /**
     * The current user's object id in Base64, shown as the troubleshooting id.
     */
    public static String encodeCurrentUserId() {
        String id = ParseUser.getCurrentUser().getObjectId();
        return Base64.encodeToString(id.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Opens the page in the Facebook app when it is installed and enabled, otherwise in whatever
     * handles the plain URL.
     */
    public static Intent buildFacebookIntent(PackageManager pm, String url) {
        Uri uri = Uri.parse(url);
        try {
            ApplicationInfo info = pm.getApplicationInfo("com.facebook.katana", 0);
            if (info.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Starts the app over at the splash screen in a new task and closes the given screen.
     */
    public static void restartToSplashScreen(Activity activity) {
        Intent intent = new Intent(activity, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Counts a conversion on the bit.ly short link.
     */
    public static void visitBitlyLink(String slug) {
        visit("http://bit.ly/" + slug);
    }

    /**
     * Counts a conversion on the snip.li short link.
     */
    public static void visitSnipLiLink(String slug) {
        visit("http://snip.li/" + slug);
    }

    /** Conversion counting is telemetry: here it is only logged, no request leaves the app. */
    private static void visit(String url) {
        AppLog.log("conversion link %s", url);
    }

    public static void logError(Throwable e) {
        Crashlytics.logException(e);
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * The picture at uri, shrunk so that its longer side is at most MAX_IMAGE_SIDE, as JPEG.
     */
    public static InputStream loadScaledImage(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();

        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_IMAGE_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        bitmap.recycle();
        return new ByteArrayInputStream(out.toByteArray());
    }
}
