/*
 * Simulates, under Robolectric, the Pro app and other installed packages that the menu tests need.
 * install adds a package with a launcher activity to the shadow package manager. answer takes the
 * activity's next pending result request and replies as the Pro app's file provider would.
 * startMenu chains these: it installs the Pro app, sets up MainActivity, then answers its file
 * requests. broadcasts and item let tests check sent broadcasts and build menu.xml content.
 */
package com.miverel.esafeme.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.miverel.esafeme.menu.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the other programs of the tests: the Pro app, whose FileProviderActivity answers a
 * "filename" request with the file's Uri, and any other installed package.
 */
public final class ProApp {

    /**
     * Sample licenses.xml and loneworker.xml contents that tests can pass to startMenu.
     */
    public static final String LICENSES = "<licenses><LoneWorker>1</LoneWorker><Medallion>1</Medallion></licenses>";
    public static final String LONEWORKER = "<loneworker><buttonStopEnable>1</buttonStopEnable></loneworker>";
    /** A red 1x1 PNG, Base64 as menu.xml holds its images. */
    public static final String IMAGE = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

    private ProApp() {
    }

    /**
     * Delegates with a null label, so the package's nonLocalizedLabel stays null.
     */
    public static void install(String packageName, int versionCode) {
        install(packageName, versionCode, null);
    }

    public static void install(String packageName, int versionCode, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // The shadow belongs to the shared application's package manager, so every activity in the
        // test sees the package and its green icon.
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        packageManager.setApplicationIcon(packageName, new ColorDrawable(Color.GREEN));
        // The main activity is named after the package, e.g. "com.x" gives "com.x.Main". Its
        // MAIN/LAUNCHER filter makes it show up in launcher queries.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, launcher);
    }

    /** Answers the activity's pending file request, checking it asks the Pro app for filename. */
    public static void answer(Activity activity, String filename, String content) {
        // Each call consumes one pending request, so calls must follow the order in which the
        // activity started them.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.miverel.esafemepro.activities.FileProviderActivity", request.intent.getComponent().getClassName());
        assertEquals(filename, request.intent.getStringExtra("filename"));
        // Null content plays a refusal: the activity gets RESULT_CANCELED with no data Intent.
        if (content == null) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        Uri uri = Uri.parse("content://com.miverel.esafemepro.files/" + filename);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Broadcasts sent so far whose action starts with prefix, as "action:data". */
    public static List<String> broadcasts(String prefix) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Each entry has the form "action:data". A missing "data" extra is concatenated as
            // "null".
            if (intent.getAction().startsWith(prefix)) {
                actions.add(intent.getAction() + ":" + intent.getStringExtra("data"));
            }
        }
        return actions;
    }

    /** Starts MainActivity with the Pro app installed and hands it the three files. */
    public static MainActivity startMenu(String licenses, String loneworker, String menu) {
        // Version code 40 is what the Pro app reports to MainActivity.
        install("com.miverel.esafemepro", 40);
        // setup() drives the activity through creation and resume, so its file requests are
        // already pending when the answers below run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The order licenses, loneworker, menu must match the order in which MainActivity asks for
        // the files, since each answer checks the filename of the next request.
        answer(activity, "licenses.xml", licenses);
        answer(activity, "loneworker.xml", loneworker);
        answer(activity, "menu.xml", menu);
        return activity;
    }

    /** A menu.xml item of the flat layout, or under a "menu" or "badge" child when kind is set. */
    public static String item(String kind, String title, String action, int click, String extra) {
        // The click value appears only when kind is set, inside that child. With kind null, click
        // is ignored.
        String enable = "<enable>1</enable>" + (kind == null ? "" : "<click>" + click + "</click>");
        // Values are inserted without escaping, so titles and actions must not contain XML markup
        // characters. For example, item("menu", "Call", "A", 2, "") nests enable and click under
        // <menu>. It also gives <descriptor>about Call</descriptor> and <data>d-Call</data>.
        return "<item>" + (kind == null ? enable : "<" + kind + ">" + enable + "</" + kind + ">")
                + "<image>" + IMAGE + "</image><title color=\"#FF0000FF\">" + title + "</title>"
                + "<descriptor>about " + title + "</descriptor>"
                + (action == null ? "" : "<intention><action>" + action + "</action><data>d-" + title + "</data></intention>")
                + extra + "</item>";
    }
}
