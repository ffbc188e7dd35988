package com.miverel.esafeme.menu.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Takes the foreground under FloatingBadgeService's notification id, then leaves it removing the
 * notification and stops, so FloatingBadgeService stays in the foreground with no notification
 * left showing.
 */
public class ForegroundEnablingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this).build();
        // This must be the same id as FloatingBadgeService's, or removing this notification would
        // not clear the one shown for the badges.
        startForeground(FloatingBadgeService.NOTIFY_BADGE_ID, notification);
        // Passing true removes the notification as foreground ends.
        stopForeground(true);
        stopSelf();
        // The whole job is done within this call, so there is nothing to redo if the process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
