/*
 * Fills each home-screen widget instance the system asks to update with the my_appwidget layout,
 * and makes its R.id.iv view open SplashScreenActivity when tapped.
 */
package app.honestly;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class MyAppWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for(int appWidgetId : appWidgetIds) {
            // Request code 0 and an equal Intent on every pass mean all widget instances share one
            // matching PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, SplashScreenActivity.class),
                    0);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.my_appwidget);
            remoteViews.setOnClickPendingIntent(R.id.iv, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
