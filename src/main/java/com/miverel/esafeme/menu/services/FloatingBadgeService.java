/*
 * Turns each start request into a floating badge on screen. onStartCommand unpacks the title,
 * action, data, click mode, PNG bytes and position from the intent extras and passes them to
 * buildFloatingBadge. buildFloatingBadge shows the badge and appends it to the static
 * MainActivity.floatingBadges list, which the receivers share: ShutdownReceiver saves positions by
 * list index and ParametersReceiver clears the list.
 */
package com.miverel.esafeme.menu.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.miverel.esafeme.menu.activities.MainActivity;
import com.miverel.esafeme.menu.models.FloatingBadge;

public class FloatingBadgeService extends Service {
    private static final String TAG = FloatingBadgeService.class.getSimpleName();

    public static final int NOTIFY_BADGE_ID = 1;

    @Override
    public void onCreate() {
        // Run as a foreground service
        Notification notification = new NotificationCompat.Builder(this).build();
        startForeground(NOTIFY_BADGE_ID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "received start id " + startId + ": " + intent);
        if (intent != null) {
            String title = intent.getStringExtra("title");
            String action = intent.getStringExtra("intent_action");
            String data = intent.getStringExtra("intent_data");
            // A missing click extra falls back to 2, so the badge gets the double-click action.
            int click = intent.getIntExtra("click", 2);
            byte[] rawImage = intent.getByteArrayExtra("image");
            Bitmap image = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
            // Without saved coordinates, both x and y fall back to 0.
            int x = intent.getIntExtra("x", 0);
            int y = intent.getIntExtra("y", 0);
            buildFloatingBadge(title, image, action, data, click, x, y);
        }
        // Keep service alive
        return Service.START_STICKY;
    }

    private void buildFloatingBadge(String title, Bitmap image, final String action, final String data, int click, int x, int y) {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Width and height both take the launcher's large icon size, so every badge is square.
        int size = am.getLauncherLargeIconSize();
        FloatingBadge floatingBadge = new FloatingBadge.Builder(this, title, image)
                .x(x)
                .y(y)
                .height(size)
                .width(size)
                .build();
        floatingBadge.setOnMoveListener();
        // Any other click value leaves the badge with only its move listener.
        if (click == 2) {
            floatingBadge.setOnDoubleClickListener(action, data);
        }
        // The list index follows the order of start requests, and it is the key BootReceiver uses
        // to restore positions.
        floatingBadge.show();
        //Add the layout to the array of the layouts used
        MainActivity.floatingBadges.add(floatingBadge);
    }
}
