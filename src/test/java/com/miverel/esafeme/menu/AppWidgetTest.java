/*
 * Tests the home-screen widget end to end under Robolectric. AppWidgetConfigure fetches menu.xml
 * and lists its items in a dialog; on a pick it stores the item's action for the widget id and
 * returns RESULT_OK. AppWidget then draws the widget and turns taps into the item's broadcast,
 * using the menu's tap rules. ProApp answers the file requests and records the broadcasts.
 */
package com.miverel.esafeme.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.miverel.esafeme.menu.models.PreferencesManager;
import com.miverel.esafeme.menu.views.widgets.AppWidget;
import com.miverel.esafeme.menu.views.widgets.AppWidgetConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.miverel.esafeme.menu")
public class AppWidgetTest {

    /**
     * Three menu items: Alarm and Siren act on one tap, while Guard, with 2, needs a second tap
     * soon after the first, as widgetTapsBroadcastTheItemAction shows.
     */
    private static final String MENU = "<menu><applications>0</applications>"
            + ProApp.item("menu", "Alarm", "w.alarm", 1, "")
            + ProApp.item("menu", "Guard", "w.guard", 2, "")
            + ProApp.item("menu", "Siren", "w.siren", 1, "") + "</menu>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Starts the configure activity for widgetId and has ProApp answer its menu.xml request with
     * menu, where null means a failed fetch. It then runs the main looper so the reply is handled
     * before the caller looks.
     */
    private AppWidgetConfigure configure(int widgetId, String menu) {
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        AppWidgetConfigure activity = Robolectric.buildActivity(AppWidgetConfigure.class, intent).setup().get();
        ProApp.answer(activity, "menu.xml", menu);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Configures a new widget on the menu item at position, as a user picks it in the dialog. */
    private int addWidget(int position) {
        int widgetId = widgets.createWidget(AppWidget.class, R.layout.app_widget);
        AppWidgetConfigure activity = configure(widgetId, MENU);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        choices.performItemClick(choices.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
        // A widget configure activity must return RESULT_OK carrying the same widget id, or the
        // launcher drops the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        return widgetId;
    }

    private void tapWidget(int widgetId) {
        // Runs the looper after the click so the work it posts is done before anything is
        // asserted.
        widgets.getViewFor(widgetId).findViewById(R.id.imageView).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void configureListsMenuItemsAndBindsPickedOne() {
        int widgetId = widgets.createWidget(AppWidget.class, R.layout.app_widget);
        configure(widgetId, MENU);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        assertEquals(3, choices.getAdapter().getCount());
        // The adapter's entries print as their titles, listed in menu order.
        assertEquals("Guard", choices.getAdapter().getItem(1).toString());
        ArrayList<View> title = new ArrayList<>();
        // The dialog's heading is the widget_choose_item string, found once in its window.
        dialog.getWindow().getDecorView().findViewsWithText(title, app.getString(R.string.widget_choose_item), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, title.size());

        int configured = addWidget(1);
        assertEquals("w.guard", PreferencesManager.getWidget(app, configured));
        ImageView image = widgets.getViewFor(configured).findViewById(R.id.imageView);
        // No item carries image data, yet the widget shows a bitmap 1 pixel wide.
        assertEquals(1, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void failedFetchEmptyMenuOrMissingIdFinishCancelled() {
        // A null answer is a failed fetch: the activity shows parameters_error and finishes
        // cancelled.
        AppWidgetConfigure failed = configure(widgets.createWidget(AppWidget.class, R.layout.app_widget), null);
        assertEquals(app.getString(R.string.parameters_error), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
        assertTrue(failed.isFinishing());

        // A menu with no items cancels too.
        AppWidgetConfigure empty = configure(widgets.createWidget(AppWidget.class, R.layout.app_widget), "<menu/>");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        assertTrue(empty.isFinishing());

        // Without EXTRA_APPWIDGET_ID the activity finishes at once and starts no activity for a
        // result.
        AppWidgetConfigure noId = Robolectric.buildActivity(AppWidgetConfigure.class).setup().get();
        assertTrue(noId.isFinishing());
        assertNull(shadowOf(noId).getNextStartedActivityForResult());
    }

    @Test
    public void widgetTapsBroadcastTheItemAction() {
        int alarm = addWidget(0);
        int guard = addWidget(1);

        // Alarm acts on one tap: it sends its broadcast, shows a toast with its title and vibrates
        // for 600 ms.
        tapWidget(alarm);
        assertEquals(List.of("w.alarm:d-Alarm"), ProApp.broadcasts("w."));
        assertEquals("Alarm", ShadowToast.getTextOfLatestToast());
        assertEquals(600, shadowOf(app.getSystemService(android.os.Vibrator.class)).getMilliseconds());

        // Guard's second tap comes 400 ms after the first, which is too late to pair, so nothing
        // is sent. The third comes 300 ms after the second, close enough to count as the double
        // tap.
        tapWidget(guard);
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        tapWidget(guard);
        assertEquals(1, ProApp.broadcasts("w.").size());
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        tapWidget(guard);
        assertEquals(List.of("w.alarm:d-Alarm", "w.guard:d-Guard"), ProApp.broadcasts("w."));

        // A widget broadcast naming an action that no menu item has sends nothing.
        Intent unknown = new Intent(app, AppWidget.class).setAction(AppWidget.WIDGET_ACTION).putExtra("intent_action", "w.gone");
        app.sendBroadcast(unknown);
        ShadowLooper.idleMainLooper();
        assertEquals(2, ProApp.broadcasts("w.").size());
    }

    @Test
    public void updateRebuildsStoredWidgetsAndForgetsGoneOnes() {
        // Two widgets are set up through the dialog, plus a third whose stored action, w.gone, is
        // in no menu item.
        int alarm = addWidget(0);
        int siren = addWidget(2);
        int gone = widgets.createWidget(AppWidget.class, R.layout.app_widget);
        PreferencesManager.setWidget(app, gone, "w.gone");

        int[] ids = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, AppWidget.class));
        // An update for all of AppWidget's ids rebuilds each widget from the menu. A stored action
        // found in the menu keeps its widget drawn and tappable; one not found is cleared to an
        // empty string.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, AppWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        ShadowLooper.idleMainLooper();
        assertEquals("w.alarm", PreferencesManager.getWidget(app, alarm));
        assertEquals("", PreferencesManager.getWidget(app, gone));
        assertNotNull(((ImageView) widgets.getViewFor(alarm).findViewById(R.id.imageView)).getDrawable());
        tapWidget(alarm);
        tapWidget(siren);
        assertEquals(List.of("w.alarm:d-Alarm", "w.siren:d-Siren"), ProApp.broadcasts("w."));
    }
}
