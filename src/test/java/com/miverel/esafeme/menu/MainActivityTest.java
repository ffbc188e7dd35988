/*
 * Tests how MainActivity starts. The esafemepro companion app must be installed in a compatible
 * version and the fetched menu file must arrive; the menu then lists its enabled items under the
 * file's title.
 */
package com.miverel.esafeme.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.miverel.esafeme.menu.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void clearBadges() {
        // floatingBadges is static and outlives each test, so it is emptied first.
        MainActivity.floatingBadges.clear();
    }

    /**
     * A refused start shows the toast, opens the uninstall prompt for this app's own package and
     * finishes.
     */
    private static void assertUninstallPrompt(MainActivity activity, int toast) {
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, prompt.getAction());
        assertEquals("package:com.miverel.esafeme.menu", prompt.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startCheckRefusesMissingOrOldProApp() {
        MainActivity missing = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertUninstallPrompt(missing, R.string.esafemepro_not_installed);

        // Version 39 of the companion app is too old.
        ProApp.install("com.miverel.esafemepro", 39);
        MainActivity old = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertUninstallPrompt(old, R.string.esafemepro_not_compatible);
    }

    @Test
    public void fileChainShowsTitleAndEnabledMenuItems() {
        // Off has enable set to 0, so of the three items only Flat and Child are listed; ptiName
        // becomes the action bar title.
        String menu = "<menu><ptiName>Site A</ptiName><applications>0</applications>"
                + ProApp.item(null, "Flat", "a.flat", 1, "")
                + ProApp.item("menu", "Child", "a.child", 1, "")
                + ProApp.item("menu", "Off", "a.off", 1, "").replace("<enable>1</enable>", "<enable>0</enable>")
                + "</menu>";
        MainActivity activity = ProApp.startMenu("<licenses/>", ProApp.LONEWORKER, menu);

        assertEquals("Site A", activity.getSupportActionBar().getTitle());
        ListView list = activity.findViewById(R.id.listViewMenu);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        TextView title = list.getChildAt(1).findViewById(R.id.itemTitle);
        TextView descriptor = list.getChildAt(1).findViewById(R.id.itemDescriptor);
        assertEquals("Child", title.getText().toString());
        // Child's title is drawn blue and its descriptor black, each in its own StringView colour.
        assertEquals(Color.BLUE, title.getCurrentTextColor());
        assertEquals(Color.BLACK, descriptor.getCurrentTextColor());
        // Flat keeps the first row, so menu order holds.
        assertEquals("Flat", ((TextView) list.getChildAt(0).findViewById(R.id.itemTitle)).getText().toString());
    }

    @Test
    public void failedMenuFetchShowsErrorAndUninstallPrompt() {
        // No answer to any file request counts as a failed fetch: the menu shows parameters_error,
        // then the uninstall prompt.
        MainActivity activity = ProApp.startMenu(null, null, null);
        assertUninstallPrompt(activity, R.string.parameters_error);
    }
}
