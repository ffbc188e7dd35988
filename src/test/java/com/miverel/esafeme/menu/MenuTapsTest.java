/*
 * Tests what tapping the main menu's rows does. ProApp.startMenu answers the licences, LoneWorker
 * and menu files. The helpers then settle the looper, drop the activities started so far and fill
 * the list, so each check sees only what a tap caused. Items act by single tap, double tap or long
 * press and start apps found by package, activity or label. The LoneWorker, medallion and
 * companion-app rows follow their own licence rules.
 */
package com.miverel.esafeme.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ListView;
import android.widget.TextView;

import com.miverel.esafeme.menu.activities.MainActivity;
import com.miverel.esafeme.menu.models.Item;
import com.miverel.esafeme.menu.models.LoneWorkerParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.miverel.esafeme.menu")
public class MenuTapsTest {

    private static final String LONEWORKER_APP = "com.miverel.esafeme.loneworker";

    private MainActivity activity;
    private ListView list;

    @Before
    public void clearBadges() {
        MainActivity.floatingBadges.clear();
    }

    private void start(String licenses, String loneworker, String items) {
        // Wraps the item entries in a menu whose applications element is 0.
        startMenu(licenses, loneworker, "<menu><applications>0</applications>" + items + "</menu>");
    }

    private void startMenu(String licenses, String loneworker, String menu) {
        activity = ProApp.startMenu(licenses, loneworker, menu);
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clearNextStartedActivities();
        list = activity.findViewById(R.id.listViewMenu);
        shadowOf(list).populateItems();
    }

    private void tap(int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
    }

    private Item item(int position) {
        return (Item) list.getAdapter().getItem(position);
    }

    /**
     * Every action shows the item's title as a toast, vibrates for 600 ms and sends a broadcast;
     * the broadcasts list is the message if the last check fails.
     */
    private void assertActed(String title, String broadcast) {
        assertEquals(title, ShadowToast.getTextOfLatestToast());
        assertEquals(600, shadowOf(activity.getSystemService(android.os.Vibrator.class)).getMilliseconds());
        assertTrue(ProApp.broadcasts("").toString(), ProApp.broadcasts("").contains(broadcast));
    }

    @Test
    public void singleTapStartsApplicationAndBroadcasts() {
        // The label holds an accented e and a no-break space, while ByLabel asks for plain Cafe
        // Tools; the tap at position 2 still finds this app.
        ProApp.install("com.example.cafe", 1, "Caf\u00e9\u00a0Tools");
        // Every 1 in the licence text is set to 0, so the list holds just the three items below,
        // at positions 0 to 2.
        start(ProApp.LICENSES.replace("1", "0"), ProApp.LONEWORKER,
                ProApp.item(null, "ByPackage", "a.pkg", 1, "<application><package>com.example.tools</package><data>x</data></application>")
                + ProApp.item(null, "ByActivity", "a.act", 1, "<application><package>com.example.tools</package><activity>com.example.tools.Scan</activity></application>")
                + ProApp.item(null, "ByLabel", "a.label", 1, "<application><label>Cafe Tools</label></application>"));
        // Installed after the menu is built, since the app is looked up when tapped.
        ProApp.install("com.example.tools", 1);

        tap(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.tools", started.getComponent().getPackageName());
        // The started app gets the companion package as the launcher extra, the item's data and
        // the new task flag.
        assertEquals("com.miverel.esafemepro", started.getStringExtra("launcher"));
        assertEquals("x", started.getStringExtra("data"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertActed("ByPackage", "a.pkg:d-ByPackage");

        tap(1);
        assertEquals("com.example.tools.Scan", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tap(2);
        assertEquals("com.example.cafe", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void missingActivityShowsLaunchError() {
        start("<licenses/>", ProApp.LONEWORKER,
                ProApp.item(null, "Gone", "a.gone", 1, "<application><package>com.example.tools</package><activity>com.example.tools.Gone</activity></application>"));
        // With activity checks on, starting an activity that resolves to nothing throws, and the
        // menu reports error_launching_application.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(0);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_launching_application)));
    }

    @Test
    public void doubleTapAndLongPressAct() {
        start("<licenses/>", ProApp.LONEWORKER,
                ProApp.item("menu", "Twice", "a.twice", 2, "")
                + ProApp.item("menu", "Hold", "a.hold", 3, "<application><package>com.example.tools</package></application>")
                + ProApp.item("menu", "Once", "a.once", 1, ""));
        ProApp.install("com.example.tools", 1);

        // Twice, with 2, needs a second tap. One 400 ms after the first is too late and sends
        // nothing, but one 300 ms after that acts.
        tap(0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        tap(0);
        assertTrue(ProApp.broadcasts("").isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        tap(0);
        assertActed("Twice", "a.twice:d-Twice");

        // A long press on Once, with 1, does nothing; on Hold, with 3, it starts Hold's app and
        // acts.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        assertEquals(1, ProApp.broadcasts("").size());
        assertNull(shadowOf(activity).getNextStartedActivity());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        assertEquals("com.example.tools", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertActed("Hold", "a.hold:d-Hold");
    }

    /** Installs the LoneWorker app's safety service; its Messenger collects what it receives. */
    private List<Integer> serveLoneWorker() {
        final List<Integer> received = new ArrayList<>();
        // The safety service is found by the action com.miverel.esafeme.loneworker.service. Once
        // bound, it hands back this Messenger's binder, so every message the menu sends lands in
        // received by its what code.
        ComponentName service = new ComponentName(LONEWORKER_APP, LONEWORKER_APP + ".Safety");
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = LONEWORKER_APP;
        resolve.serviceInfo.name = service.getClassName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.miverel.esafeme.loneworker.service"), resolve);
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Runs on the main looper, so idling it delivers the message.
                received.add(msg.what);
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, messenger.getBinder());
        return received;
    }

    @Test
    public void loneWorkerItemBindsThenStopsService() {
        ProApp.install(LONEWORKER_APP, 1);
        // With the Medallion licence off, row 0 is the LoneWorker row, orange and offering to
        // enable safety; Patrol is row 1.
        start(ProApp.LICENSES.replace("<Medallion>1", "<Medallion>0"), ProApp.LONEWORKER,
                ProApp.item("menu", "Patrol", "com.miverel.esafeme.loneworker.PATROL", 1, ""));
        assertEquals("LoneWorker", item(0).getTitle().getText());
        assertEquals(activity.getColor(R.color.colorOrange), item(0).getTitle().getColor());
        assertEquals(activity.getString(R.string.enable_loneworker), item(0).getDescriptor().getText());
        // Patrol's action starts with the LoneWorker package, and while safety is off the tap is
        // refused with a toast and sends nothing.
        tap(1);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.you_must_enable_safety) + " !"));
        assertTrue(ProApp.broadcasts("").isEmpty());

        List<Integer> received = serveLoneWorker();
        // Enabling starts the LoneWorker app, and the row turns to disable.
        tap(0);
        assertEquals(LONEWORKER_APP, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        shadowOf(list).populateItems();
        assertEquals(activity.getString(R.string.disable_loneworker), item(0).getDescriptor().getText());

        // Disabling binds the safety service and sends it message 6; the row offers enable again.
        tap(0);
        assertEquals(List.of(6), received);
        assertEquals(activity.getString(R.string.enable_loneworker), item(0).getDescriptor().getText());
    }

    @Test
    public void loneWorkerStopRefusedWhenNotAllowed() {
        ProApp.install(LONEWORKER_APP, 1);
        List<Integer> received = serveLoneWorker();
        // buttonStopEnable 0 forbids stopping; the row's title colour then has alpha 100.
        start(ProApp.LICENSES, "<loneworker><buttonStopEnable>0</buttonStopEnable></loneworker>", "");
        assertEquals(100, item(0).getTitle().getColor() >>> 24);

        // The stop tap is refused with not_authorized_disable_safety: nothing reaches the service,
        // the title keeps alpha 100 and medallion SOS stays off.
        tap(0);
        assertEquals(activity.getString(R.string.not_authorized_disable_safety), ShadowToast.getTextOfLatestToast());
        assertTrue(received.isEmpty());
        assertEquals(100, item(0).getTitle().getColor() >>> 24);
        assertFalse(LoneWorkerParameters.getInstance(activity).getMedallionSosEnable());
    }

    @Test
    public void medallionAndCompanionAppsStartTheirApps() {
        ProApp.install(LONEWORKER_APP, 1);
        ProApp.install("com.miverel.esafeme_text", 1);
        ProApp.install("com.miverel.esafeme.timer", 1);
        // With the LoneWorker licence off, row 0 finds medallions, and the installed Text and
        // Timer apps get rows when the menu has no applications element.
        startMenu(ProApp.LICENSES.replace("<LoneWorker>1", "<LoneWorker>0"), ProApp.LONEWORKER, "<menu/>");
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.find_medallions), item(0).getDescriptor().getText());
        assertEquals("Text", item(1).getTitle().getText());
        assertEquals("Timer", item(2).getTitle().getText());

        // The medallion row opens LoneWorker's Bluetooth LE scan activity.
        tap(0);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(LONEWORKER_APP + ".ble.BluetoothLEDeviceScanActivity", scan.getComponent().getClassName());
        tap(2);
        assertEquals("com.miverel.esafeme.timer", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // With applications set to 0, the companion rows go, leaving one row.
        start(ProApp.LICENSES.replace("<LoneWorker>1", "<LoneWorker>0"), ProApp.LONEWORKER, "");
        assertEquals(1, list.getAdapter().getCount());
    }
}
