/*
 * Tests the floating badges, menu items drawn over other apps. MainActivity needs the overlay
 * permission first, then starts FloatingBadgeService intents followed by
 * ForegroundEnablingService. The badge services add overlay windows and fill the static
 * MainActivity.floatingBadges list. Badges act on taps like menu rows and move when dragged; they
 * write their positions on shutdown, start again at boot and go away when the menu parameters
 * change.
 */
package com.miverel.esafeme.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.miverel.esafeme.menu.activities.MainActivity;
import com.miverel.esafeme.menu.models.PreferencesManager;
import com.miverel.esafeme.menu.services.FloatingBadgeService;
import com.miverel.esafeme.menu.services.ForegroundEnablingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.miverel.esafeme.menu")
public class FloatingBadgesTest {

    /** Skip is not shown, so Call, the item after it, is badge 1 and keeps position 1. */
    private static final String MENU = "<menu><applications>0</applications>"
            + ProApp.item("badge", "Help", "b.help", 2, "")
            + ProApp.item("badge", "Skip", "b.skip", 1, "")
            + ProApp.item("badge", "Call", "b.call", 2, "") + "</menu>";

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void clearBadges() {
        // floatingBadges is static, so it outlives each test; it is emptied here so counts start
        // at zero.
        MainActivity.floatingBadges.clear();
    }

    /** Services started since the last call, in the order they were started. */
    private List<Intent> startedServices() {
        List<Intent> services = new ArrayList<>();
        // getNextStartedService removes what it returns, so the loop ends once the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(intent);
        }
        return services;
    }

    /** Plays the system: runs each started FloatingBadgeService and ForegroundEnablingService. */
    private void runServices(List<Intent> services) {
        for (Intent intent : services) {
            // Robolectric does not run started services by itself, so each intent is built here
            // and given one start command.
            if (intent.getComponent().getClassName().equals(FloatingBadgeService.class.getName())) {
                Robolectric.buildService(FloatingBadgeService.class, intent).create().startCommand(0, 1);
            } else {
                ServiceController<ForegroundEnablingService> foreground = Robolectric.buildService(ForegroundEnablingService.class, intent).create().startCommand(0, 1);
                // The foreground helper must take FloatingBadgeService's notification id, drop its
                // notification and stop itself.
                assertEquals(FloatingBadgeService.NOTIFY_BADGE_ID, shadowOf(foreground.get()).getLastForegroundNotificationId());
                assertTrue(shadowOf(foreground.get()).getNotificationShouldRemoved());
                assertTrue(shadowOf(foreground.get()).isStoppedBySelf());
            }
        }
    }

    /** The views drawn over other apps; the activity's own window is left out. */
    private List<View> windowViews() {
        List<View> badges = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                badges.add(view);
            }
        }
        return badges;
    }

    private void showBadges() {
        // Grants the overlay permission up front, so the menu starts the services without asking.
        ShadowSettings.setCanDrawOverlays(true);
        activity = ProApp.startMenu(ProApp.LICENSES, ProApp.LONEWORKER, MENU);
        runServices(startedServices());
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void badgesWaitForOverlayPermissionThenShowAndAct() {
        // Position 50, 60 is stored for badge 1, which is Call.
        PreferencesManager.setBadgeX(app, 1, 50);
        PreferencesManager.setBadgeY(app, 1, 60);
        ShadowSettings.setCanDrawOverlays(false);
        // Without the permission, the activity asks for it through the settings screen for its own
        // package with request code 4, and starts no service yet.
        activity = ProApp.startMenu(ProApp.LICENSES, ProApp.LONEWORKER, MENU);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:com.miverel.esafeme.menu", request.intent.getDataString());
        assertEquals(4, request.requestCode);
        assertTrue(startedServices().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        // On the result, the activity checks the permission again rather than the result code: a
        // cancelled result still starts the services once overlays are allowed.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        List<Intent> services = startedServices();
        // Four services start, with ForegroundEnablingService last; the third carries Call's
        // title, action and stored position as extras.
        assertEquals(4, services.size());
        assertEquals(ForegroundEnablingService.class.getName(), services.get(3).getComponent().getClassName());
        Intent call = services.get(2);
        assertEquals("Call", call.getStringExtra("title"));
        assertEquals("b.call", call.getStringExtra("intent_action"));
        assertEquals(50, call.getIntExtra("x", 0));
        assertEquals(60, call.getIntExtra("y", 0));
        runServices(services);

        // Only two badges and two overlay windows result: Help, then Call.
        assertEquals(2, MainActivity.floatingBadges.size());
        List<View> views = windowViews();
        assertEquals(2, views.size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) views.get(1).getLayoutParams();
        assertEquals(50, params.x);
        // Call's window sits at its stored x and is as wide as the launcher's large icon.
        assertEquals(((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconSize(), params.width);

        View help = views.get(0);
        // Help takes two clicks; 200 ms apart they count as one double tap, which broadcasts once,
        // shows the title and vibrates for 600 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        help.performClick();
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        help.performClick();
        assertEquals("Help", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("b.help:d-Help"), ProApp.broadcasts("b."));
        assertEquals(600, shadowOf(app.getSystemService(android.os.Vibrator.class)).getMilliseconds());

        // Help has no stored position, so dragging from 100, 100 to 130, 80 moves it by +30, -20
        // to 30, -20. y may go below zero, and the window's x follows.
        touch(help, MotionEvent.ACTION_DOWN, 100, 100);
        touch(help, MotionEvent.ACTION_MOVE, 130, 80);
        assertEquals(30, MainActivity.floatingBadges.get(0).getX());
        assertEquals(-20, MainActivity.floatingBadges.get(0).getY());
        assertEquals(30, ((WindowManager.LayoutParams) help.getLayoutParams()).x);
    }

    @Test
    public void shutdownStoresPositionsThatBootRestores() {
        // x 99 is stored for badge 5, which has no badge; after shutdown it reads 0.
        PreferencesManager.setBadgeX(app, 5, 99);
        showBadges();
        View call = windowViews().get(1);
        // Call starts at 0, 0 here, so this drag leaves it at 70, 80.
        touch(call, MotionEvent.ACTION_DOWN, 0, 0);
        touch(call, MotionEvent.ACTION_MOVE, 70, 80);

        // Shutdown writes each badge's position under its index.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        assertEquals(70, PreferencesManager.getBadgeX(app, 1));
        assertEquals(80, PreferencesManager.getBadgeY(app, 1));
        assertEquals(0, PreferencesManager.getBadgeX(app, 5));

        // The list is emptied as in a new process, so boot must start the badges from stored
        // values alone.
        MainActivity.floatingBadges.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        List<Intent> services = startedServices();
        // Boot starts the same four services, and Call comes back at the stored 70, 80.
        assertEquals(4, services.size());
        assertEquals("Call", services.get(2).getStringExtra("title"));
        assertEquals(70, services.get(2).getIntExtra("x", 0));
        assertEquals(80, services.get(2).getIntExtra("y", 0));
    }

    @Test
    public void parametersUpdateRemovesBadgesAndRestartsMenu() {
        showBadges();
        // A stored x for badge 0 that the parameters update must wipe.
        PreferencesManager.setBadgeX(app, 0, 10);
        // Cleared, so the next started activity read below is the restart.
        shadowOf(activity).clearNextStartedActivities();

        // The menu-parameters broadcast removes every overlay, empties the list, resets stored
        // positions and finishes the activity.
        app.sendBroadcast(new Intent("com.miverel.esafemepro.MENU_PARAMETERS_UPDATED"));
        ShadowLooper.idleMainLooper();
        assertTrue(windowViews().isEmpty());
        assertTrue(MainActivity.floatingBadges.isEmpty());
        assertEquals(0, PreferencesManager.getBadgeX(app, 0));
        assertTrue(activity.isFinishing());

        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart goes through the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The restarted menu begins again at the licenses.xml request and stays open.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("licenses.xml", shadowOf(fresh).getNextStartedActivityForResult().intent.getStringExtra("filename"));
        assertFalse(fresh.isFinishing());
    }
}
