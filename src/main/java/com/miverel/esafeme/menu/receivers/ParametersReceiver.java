package com.miverel.esafeme.menu.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miverel.esafeme.menu.activities.MainActivity;
import com.miverel.esafeme.menu.models.PreferencesManager;

/**
 * Update the menu when the XML menu parameters file is modified
 *
 * @see BroadcastReceiver
 */
public class ParametersReceiver extends BroadcastReceiver {

    /**
     * Runs only when badges are currently shown; with an empty list nothing is removed and the
     * activity is not restarted.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Destroy all the floating badges
        if (!MainActivity.floatingBadges.isEmpty()) {
            //Destroy the layouts from the windows manager
            for (int i = 0; i < MainActivity.floatingBadges.size(); i++) {
                // Each badge is removed from the window before the list is cleared, or its view
                // would stay on screen with no reference left to it.
                MainActivity.floatingBadges.get(i).remove();
            }
            //Clear the array of the layouts
            MainActivity.floatingBadges.clear();
            // Remove all the badges from the SharedPreferences
            PreferencesManager.removeBadges(context);
            // Restart the main activity to rebuild the menu
            Intent activity = new Intent(context, MainActivity.class);
            // NEW_TASK is required because a receiver context is not an activity.
            activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activity);
        }
    }
}
