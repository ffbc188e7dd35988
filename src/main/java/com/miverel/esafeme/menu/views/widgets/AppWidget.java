package com.miverel.esafeme.menu.views.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.miverel.esafeme.menu.R;
import com.miverel.esafeme.menu.models.Item;
import com.miverel.esafeme.menu.models.MenuParameters;
import com.miverel.esafeme.menu.models.PreferencesManager;
import com.miverel.esafeme.menu.utils.BitmapUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Home screen widget provider.
 * A Widget is an interactive view that can be embedded in other applications and receive periodic updates.
 * A BroadcastReceiver is necessary to receive intents about the user interactions as intent like other common applications.
 *
 * @see AppWidgetProvider
 */
public class AppWidget extends AppWidgetProvider {
    private final static String TAG = AppWidget.class.getSimpleName();

    public static final String WIDGET_ACTION = "com.miverel.esafeme.menu.ACTION_WIDGET";
    /**
     * Last click time per action, shared across all widget instances; the receiver holds no other
     * state between broadcasts.
     */
    private static HashMap<String, Long> clickTimings = new HashMap<>();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIdsTab) {
        Log.i(TAG, "onUpdate");
        // The saved map is read before removeWidgets, and only widgets whose item still resolves
        // get saved again by updateAppWidget; stale ids drop out.
        HashMap<Integer, String> allWidgets = PreferencesManager.getWidgets(context);
        PreferencesManager.removeWidgets(context);
        // Find the Widget Ids of the Widget Class
        ComponentName thisWidget = new ComponentName(context, AppWidget.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // Loop through each instance of the Widget and update each one
        for (int appWidgetId : allWidgetIds) {
            //Restore the widgets
            if (allWidgets.get(appWidgetId) != null) {
                Item item = getItemFromAction(context, allWidgets.get(appWidgetId));
                if (item != null) {
                    updateAppWidget(context, appWidgetManager, appWidgetId, item);
                }
            }
        }
    }

    /**
     * Matches on action alone; the first item with that action wins. Returns null when none
     * matches. Items whose intention is null would throw here.
     */
    private Item getItemFromAction(Context context, String action) {
        List<Item> items = MenuParameters.getInstance(context).getItemsMenu(context);
        for (Item item : items) {
            if (TextUtils.equals(action, item.getIntention().getAction())) {
                return item;
            }
        }
        return null;
    }

    // First instance of widget has been added to home screen
    @Override
    public void onEnabled(Context context) {
        Log.i(TAG, "onEnabled");

    }

    // Last instance of widget has been deleted
    @Override
    public void onDisabled(Context context) {
        Log.i(TAG, "onDisabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");
        Item item = null;
        // getAction() may be null for some broadcasts, which throws here.
        if (intent.getAction().equals(WIDGET_ACTION)) {
            // Only the actions described in the menu parameters file may be broadcast
            item = getItemFromAction(context, intent.getStringExtra("intent_action"));
        }
        if (item != null) {
            String action = item.getIntention().getAction();
            // The data is taken from the item, not from the broadcast extras.
            String data = item.getIntention().getData();
            int click = item.getClick();
            Toast toast = Toast.makeText(context, intent.getStringExtra("title"), Toast.LENGTH_LONG);
            toast.show();
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(600);
            if (click == 1) {
                //if click
                if (!TextUtils.isEmpty(action)) {
                    Intent intentAction = new Intent(action);
                    if (!TextUtils.isEmpty(data)) {
                        intentAction.putExtra("data", data);
                    }
                    context.sendBroadcast(intentAction);
                }
            } else if (click == 2) {
                //if double click
                // Check for double click
                Long previousClickTime = clickTimings.get(action);
                long currentTime = System.currentTimeMillis();
                //Save the click timing
                clickTimings.put(action, currentTime);
                if (previousClickTime != null) {
                    Log.i(TAG, "Difference time = " + (currentTime - previousClickTime));
                    // Two taps at most 300 ms apart count as a double click, e.g. taps at 1000 and
                    // 1250 ms fire, at 1000 and 1400 ms do not.
                    if (currentTime - previousClickTime <= 300) {
                        if (!TextUtils.isEmpty(action)) {
                            Intent intentAction = new Intent(action);
                            if (!TextUtils.isEmpty(data)) {
                                intentAction.putExtra("data", data);
                            }
                            context.sendBroadcast(intentAction);
                        }
                    }
                }
            }
        }
        // Still passed to the superclass so the standard widget broadcasts such as update and
        // enable reach their callbacks.
        super.onReceive(context, intent);
    }

    /**
     * Update a widget description
     *
     * @param context          Context where are stored the preferences
     * @param appWidgetId      Identifier of the widget to update
     * @param appWidgetManager Manager of the app widget which contains the specific app widget
     * @param item             Item which is associated to the app widget
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Item item) {

        // Widget creation is not allowed if item is NULL or the description is not correct into the menu parameters file
        if (item == null || item.getIntention() == null || item.getIntention().getAction() == null || item.getClick() < 1 || item.getClick() > 2 || item.getImage() == null) {
            // Only click values 1 and 2 are accepted, the ones onReceive acts on; a widget takes
            // no long press.
            return;
        }

        // Saved so that onUpdate can rebuild this widget after an update.
        PreferencesManager.setWidget(context, appWidgetId, item.getIntention().getAction());

        Intent intent = new Intent(context, AppWidget.class);
        intent.setAction(WIDGET_ACTION);
        intent.putExtra("intent_action", item.getIntention().getAction());
        if (item.getIntention().getData() != null) {
            intent.putExtra("intent_data", item.getIntention().getData());
        }
        intent.putExtra("click", item.getClick());
        intent.putExtra("title", item.getTitle().getText());
        // A data URI unique to each widget, from its id, keeps the PendingIntents of different
        // widgets from being merged; with the same request code 0 and FLAG_UPDATE_CURRENT they
        // would otherwise overwrite each other's extras.
        intent.setData(Uri.parse("tel:/" + appWidgetId));
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
        views.setBitmap(R.id.imageView, "setImageBitmap", BitmapUtils.drawableToBitmap(item.getImage()));
        views.setOnClickPendingIntent(R.id.imageView, actionPendingIntent);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

}
