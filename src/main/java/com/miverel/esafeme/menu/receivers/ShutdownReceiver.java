package com.miverel.esafeme.menu.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miverel.esafeme.menu.activities.MainActivity;
import com.miverel.esafeme.menu.models.PreferencesManager;

/**
 * Save the last coordinates of floating badges in order to restore it after reboot
 *
 * @see BroadcastReceiver
 */
public class ShutdownReceiver extends BroadcastReceiver {

    /**
     * Saved positions are cleared first so that badges from an earlier session never survive when
     * fewer are shown now.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        PreferencesManager.removeBadges(context);
        if (MainActivity.floatingBadges != null && !MainActivity.floatingBadges.isEmpty()) {
            // Save the badges positions
            for (int i = 0; i < MainActivity.floatingBadges.size(); i++) {
                // The key is the list index, which BootReceiver reads back in the same order.
                PreferencesManager.setBadgeX(context, i, MainActivity.floatingBadges.get(i).getX());
                PreferencesManager.setBadgeY(context, i, MainActivity.floatingBadges.get(i).getY());
            }
        }
    }
}
