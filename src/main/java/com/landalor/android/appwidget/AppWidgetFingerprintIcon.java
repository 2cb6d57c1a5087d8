/*
 * Provides a second, simpler widget: a single button that opens MusicIdActivity with an autostart
 * extra. onUpdate and the public updateWidgets both build a fresh RemoteViews through the shared
 * IconViews, bind the click and push the views. onUpdate targets the ids it receives, while
 * updateWidgets targets every placed instance.
 */
package com.landalor.android.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.ui.R;
import app.ui.MusicIdActivity;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidgetFingerprintIcon extends AppWidgetProvider {

    private static IconViews iconViews;

    /**
     * Ids of all placed instances of this provider; any exception yields an empty array.
     */
    public static int[] getWidgetIds(Context context) {
        ComponentName provider = new ComponentName(context, AppWidgetFingerprintIcon.class);
        int[] widgetIds;
        try {
          widgetIds = AppWidgetManager.getInstance( context ).getAppWidgetIds(provider);
        } catch ( Exception e ) {
          widgetIds = new int[0];
        }
        return widgetIds;
    }

    public static void updateWidgets( Context context ) {
        if ( iconViews == null ) {
            iconViews = new IconViews();
        }
        iconViews.createViews(context);
        iconViews.setClickIntent(context);
        iconViews.updateWidget(context, getWidgetIds(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are dropped; all others go to the standard dispatch, which
        // calls onUpdate for update broadcasts.
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        if ( iconViews == null ) {
            iconViews = new IconViews();
        }
        iconViews.createViews(context);
        iconViews.setClickIntent(context);
        iconViews.updateWidget(context, appWidgetIds);
    }

    /**
     * Same batch pattern: updateWidget sends the RemoteViews and nulls it, so each push needs
     * createViews or a setter first.
     */
    static class IconViews {

        private RemoteViews views;

        private IconViews () {}

        public void createViews(Context context) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_fingerprint_icon);
        }

        public void setClickIntent(Context context) {
            if ( views == null ) {
                createViews(context);
            }

            // Opens MusicIdActivity with the autostart extra set to true.
            Intent intent = new Intent(context, MusicIdActivity.class);
            intent.putExtra("com.landalor.android.lyrify.ui.fragment.autostart", true);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across all
            // instances and calls.
            PendingIntent pendingStartIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.widget_fingerprint_button, pendingStartIntent);
        }

        public void updateWidget(Context context, int[] widgetIds) {

            if ( views == null ) {
                return;
            }

            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            if (widgetIds != null) {
                manager.updateAppWidget(widgetIds, views);
            } else {
                ComponentName divComponent = new ComponentName(context, getClass());
                manager.updateAppWidget(divComponent, views);
            }
            views = null;
        }
    }
}
