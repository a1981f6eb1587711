/*
 * Changes how Parse push notifications are shown and opened. onPushReceive lets the base class
 * build the notification, then applies the sound and vibration choices saved by
 * PushSettingActivity. It uses notification id 1 for ChatRoom pushes and 0 for all others, so each
 * new one replaces the previous one of its kind. onPushOpen sends a tap straight to DetailActivity
 * when the app is visible and the payload names a postId; otherwise it opens the payload's uri or
 * SplashScreenActivity on top of a back stack. Both methods read the JSON payload from the
 * com.parse.Data extra.
 */
package app.honestly;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.NewMessageEvent;
import de.greenrobot.event.EventBus;
import unnamed.PushReceivedEvent;

public class MyPushBroadcastReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushOpen(Context context, Intent intent) {

        //analytic: notification opened
        ParseAnalytics.trackAppOpenedInBackground(intent);

        //check if intent extra contains postId, if it does, then go to detail activity, otherwise do the normal behavior
        String postId = null;
        boolean isSystemPush = false;
        // Any failure here leaves postId null, so the tap falls through to the normal open path
        // below.
        try{
            if(intent.getStringExtra("com.parse.Data") != null){
                JSONObject data =  new JSONObject(intent.getStringExtra("com.parse.Data"));
                postId = data.optString("postId", null);
                isSystemPush = data.optBoolean("system_push", false);
            }
        } catch (Exception ignored) {
        }

        // While the app is in the foreground the detail screen is launched directly, without
        // rebuilding a back stack.
        if(MyApplication.isAppVisible && postId != null){
            try{
                if(intent.getStringExtra("com.parse.Data") != null){
                    Intent detailIntent = new Intent(context, DetailActivity.class);
                    Bundle extras = new Bundle();
                    // goToBottom is true only for non-system pushes, and exactly one of
                    // fromSystemPush or fromPush is set.
                    extras.putBoolean("goToBottom", !isSystemPush);
                    if(isSystemPush){
                        extras.putBoolean("fromSystemPush", true);
                    }
                    else{
                    extras.putBoolean("fromPush", true);
                    }
                    extras.putString("postIdToFind", postId);
                    detailIntent.putExtras(extras);
                    // A receiver context is not an activity, so starting one from it needs
                    // NEW_TASK.
                    detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(detailIntent);
                }
            } catch (Exception ignored) {}
        }else{

            String uri = null;

            // A JSONException is only logged and leads to the splash screen, but a
            // NullPointerException while reading the payload ends the method and the tap opens
            // nothing.
            try {
                JSONObject pushData = new JSONObject(intent.getStringExtra("com.parse.Data"));
                uri = pushData.optString("uri");
            } catch (JSONException e) {
                AppLog.warn("Unexpected JSONException when receiving push data: %s", e.toString());
            }
            catch(NullPointerException e){
                return;
            }
            // The base class picks the activity whose parent stack is rebuilt below.
            Class<? extends Activity> cls = getActivity(context, intent);
            Intent activityIntent;

            if (uri != null && !uri.isEmpty()) {
                activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            } else {
                activityIntent = new Intent(context, SplashScreenActivity.class);
            }

            activityIntent.putExtras(intent.getExtras());
            // From Jelly Bean on, the parent stack of cls is placed under the new activity so Back
            // leads into the app; older versions start it in a new task and clear activities above
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addParentStack(cls);
                stackBuilder.addNextIntent(activityIntent);
                stackBuilder.startActivities();
            } else {
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(activityIntent);
            }
        }
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        int chatRoomNotificationId = 0;
        // Posted before anything else, so listeners hear of the push even when no notification is
        // built.
        EventBus.getDefault().post(new PushReceivedEvent());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif = null;
        // If building the notification fails, the intent and payload are attached to the crash
        // report and nothing is shown.
        try {
            notif = getNotification(context, intent);
        } catch (Exception e) {
            Crashlytics.setString("intent", intent.toString());
            Crashlytics.setString("extra", intent.getStringExtra("com.parse.Data"));
            Crashlytics.logException(e);
            return;
        }
        String pushData =  intent.getExtras().getString("com.parse.Data");

        try {
            JSONObject json = new JSONObject(pushData);
            // NewMessageEvent is posted only when a chat room is open and matches the payload;
            // other types or unparsable data keep id 0.
            if ("ChatRoom".equals(json.getString("type"))) {
                if(MyApplication.chatRoom != null && MyApplication.chatRoom.getObjectId().equals(json.getString(""))){
                    EventBus.getDefault().post(new NewMessageEvent());
                }

                chatRoomNotificationId = 1;
            }
        }catch(JSONException ignored){}

        if (notif != null) {
            // Replaces all defaults with lights only; sound and vibration are then set only as the
            // preferences allow.
            notif.defaults = Notification.DEFAULT_LIGHTS;
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Sound needs both the setting (on unless changed) and a normal ringer, so silent and
            // vibrate modes stay quiet.
            if (prefs.getBoolean("push_sound", true) && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                notif.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/honestly_notification");
            }
            if (prefs.getBoolean("push_vibrate", true)) {
                // Pattern is a 0 ms wait followed by 150 ms of vibration.
                notif.vibrate = new long[] {0L, 150L};
            }
            manager.notify(chatRoomNotificationId, notif);
        }
    }
    
}
