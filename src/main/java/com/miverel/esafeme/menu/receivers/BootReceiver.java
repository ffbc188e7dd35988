package com.miverel.esafeme.menu.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.miverel.esafeme.menu.models.Item;
import com.miverel.esafeme.menu.models.MenuParameters;
import com.miverel.esafeme.menu.models.PreferencesManager;
import com.miverel.esafeme.menu.services.FloatingBadgeService;
import com.miverel.esafeme.menu.services.ForegroundEnablingService;
import com.miverel.esafeme.menu.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Restart the floating badges after reboot
 *
 * @see BroadcastReceiver
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * The number of badges started before a badge, its index in floatingBadges, is also the key of
     * its saved position, so badges must be read in the same order in which ShutdownReceiver stored
     * them.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Retrieve the badges description with their coordinates
        List<Item> items = MenuParameters.getInstance(context).getItemsBadge(context);
        if (items != null && items.size() > 0) {
            int shown = 0;
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                // Only double-click badges with an action and an image are restored; other items
                // are skipped and take no position, so positions stay aligned with floatingBadges.
                if (item != null && item.getIntention() != null && item.getIntention().getAction() != null && item.getClick() == 2 && item.getImage() !=null) {
                    Intent serviceIntent = new Intent(context, FloatingBadgeService.class);
                    // Convert Drawable to byte[] tab, in order to transfer image between activities
                    Bitmap bitmap = BitmapUtils.drawableToBitmap(item.getImage());
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG ignores the quality argument of 100; the bytes are what
                    // FloatingBadgeService decodes from the "image" extra.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    serviceIntent.putExtra("image", stream.toByteArray());
                    serviceIntent.putExtra("intent_action", item.getIntention().getAction());
                    if (item.getIntention().getData() != null) {
                        serviceIntent.putExtra("intent_data", item.getIntention().getData());
                    }
                    serviceIntent.putExtra("click", item.getClick());
                    // getTitle() is not null-checked here, so an item without a title throws
                    // before the service starts.
                    serviceIntent.putExtra("title", item.getTitle().getText());
                    serviceIntent.putExtra("x", PreferencesManager.getBadgeX(context, shown));
                    serviceIntent.putExtra("y", PreferencesManager.getBadgeY(context, shown++));
                    context.startService(serviceIntent);
                    // Start the foreground enabling service
                    context.startService(new Intent(context, ForegroundEnablingService.class));
                }
            }
        }
    }

}
