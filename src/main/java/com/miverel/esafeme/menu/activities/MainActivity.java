/*
 * Runs a menu screen that first checks that a companion package is installed at a minimum version,
 * then fetches three XML files from that package's file-provider activity. The files are requested
 * in a fixed chain of startActivityForResult calls: licenses, lone-worker parameters, then menu
 * parameters. Each file is copied into private storage and the matching singleton's read is
 * called. Once the menu file arrives, the code builds the item list, binds to the lone-worker
 * messaging service and, where overlay permission allows, starts one floating badge service per
 * eligible item. Taps are dispatched by each item's click mode (single, double within 300 ms, or
 * long) to launch an app, send a broadcast or toggle the lone-worker service. A registered
 * broadcast restarts the activity, and with it the whole chain, when the menu parameters change.
 */
package com.miverel.esafeme.menu.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.miverel.esafeme.menu.R;
import com.miverel.esafeme.menu.models.Application;
import com.miverel.esafeme.menu.models.FloatingBadge;
import com.miverel.esafeme.menu.models.Intention;
import com.miverel.esafeme.menu.models.Item;
import com.miverel.esafeme.menu.models.Licenses;
import com.miverel.esafeme.menu.models.LoneWorkerParameters;
import com.miverel.esafeme.menu.models.MenuParameters;
import com.miverel.esafeme.menu.models.PreferencesManager;
import com.miverel.esafeme.menu.models.StringView;
import com.miverel.esafeme.menu.services.FloatingBadgeService;
import com.miverel.esafeme.menu.services.ForegroundEnablingService;
import com.miverel.esafeme.menu.utils.BitmapUtils;
import com.miverel.esafeme.menu.utils.ItemArrayAdapter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Request codes tell onActivityResult which step of the chain a result belongs to, so the four
     * values must stay distinct.
     */
    private final int LICENSES_REQUEST_CODE = 1;
    private final int LONEWORKER_PARAMETERS_REQUEST_CODE = 2;
    private final int MENU_PARAMETERS_REQUEST_CODE = 3;
    private final int OVERLAY_PERMISSION_REQUEST_CODE = 4;

    /**
     * Stays null when onCreate returns early before registering it, which is why onDestroy checks
     * it before unregistering.
     */
    private ParametersReceiver parametersReceiver = null;

    /**
     * Last click time in milliseconds for each intention action, used to detect double clicks. It
     * is static, so every instance shares it and its entries survive an activity restart. Items
     * that share an action also share one timing entry.
     */
    private static HashMap<String, Long> clickTimings = new HashMap<>();

    /**
     * Badge services are started only while this list is empty. Because it is static, its contents
     * outlive each activity instance, including the one recreated by ParametersReceiver.
     */
    public static List<FloatingBadge> floatingBadges = new ArrayList<>();

    /**
     * The what code of the Message sent through lwService when the user stops the lone-worker item
     * from the menu.
     */
    private static final int MSG_STOP_LONEWORKER = 6;
    /**
     * Wraps the binder received in onServiceConnected; it is non-null only between connect and
     * disconnect.
     */
    private Messenger lwService;

    /**
     * Drives three behaviours: the lone-worker item's descriptor text, whether tapping that item
     * starts or stops the service, and whether actions with the lone-worker prefix are refused.
     */
    private boolean isLoneWorkerBound = false;
    /**
     * Both callbacks update the binding state and then rebuild the whole menu with showMenu, so
     * the lone-worker item is redrawn with the descriptor and opacity matching the new state.
     */
    private ServiceConnection serviceLoneWorkerConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Service LoneWorker connected is disconnected");
            isLoneWorkerBound = false;
            lwService = null;
            showMenu();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Service LoneWorker is connected");
            isLoneWorkerBound = true;
            lwService = new Messenger(service);
            showMenu();
        }

    };

    /**
     * Stops and opens the uninstall screen unless the companion package is present and new enough.
     * Otherwise it registers the update receiver and starts the file-fetch chain; the menu itself
     * is built later in onActivityResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.i(TAG, "onCreate");

        // Check if eSafeMe-Pro application is installed or compatible
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which the
            // catch below treats as not installed. An installed package with a versionCode below
            // 40 counts as incompatible.
            PackageInfo pInfo = getPackageManager().getPackageInfo("com.miverel.esafemepro", 0);
            if (pInfo.versionCode < 40) {
                // Not compatible
                Toast.makeText(this, getResources().getString(R.string.esafemepro_not_compatible), Toast.LENGTH_LONG).show();
                // Opens the system uninstall screen for this app's own package before closing; the
                // not-installed branch below does the same.
                deletePackage("package:com.miverel.esafeme.menu");
                finish();
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Not installed
            Toast.makeText(this, getResources().getString(R.string.esafemepro_not_installed), Toast.LENGTH_LONG).show();
            deletePackage("package:com.miverel.esafeme.menu");
            finish();
            return;
        }

        // Registered only after both package checks pass, so the early returns above leave
        // parametersReceiver null; onDestroy unregisters it.
        parametersReceiver = new ParametersReceiver();
        IntentFilter filter = new IntentFilter("com.miverel.esafemepro.MENU_PARAMETERS_UPDATED");
        registerReceiver(parametersReceiver, filter);

        // First step of the chain asks the file-provider activity for licenses.xml, and its result
        // returns under LICENSES_REQUEST_CODE. If that activity cannot be found, the exception is
        // only printed and no later step of the chain runs.
        Intent fileProviderIntent = new Intent(Intent.ACTION_MAIN);
        fileProviderIntent.setComponent(new ComponentName("com.miverel.esafemepro", "com.miverel.esafemepro.activities.FileProviderActivity"));
        fileProviderIntent.putExtra("filename", "licenses.xml");

        try {
            startActivityForResult(fileProviderIntent, LICENSES_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * onStart, onResume, onPause, onStop and onRestart only log; the real work happens in
     * onCreate, onActivityResult and onDestroy.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    /**
     * Unbinding is skipped unless isLoneWorkerBound is set, and the receiver check covers the
     * early return in onCreate where nothing was registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        doUnbindServiceLoneWorker();
        if (parametersReceiver != null) {
            unregisterReceiver(parametersReceiver);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart");
    }

    /**
     * Each file step starts the next one whatever its result code. A refused licenses or
     * lone-worker file only skips storing and reading that file; the chain still continues. Only
     * the menu step ends the session on failure. The order is licenses, lone-worker, menu, then
     * possibly an overlay-permission round trip that comes back here under its own code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.i(TAG, "onActivityResult with requestCode=" + requestCode + " resultCode=" + resultCode);

        if (requestCode == LICENSES_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The returned content Uri is copied under the same name into private storage, and
                // only then is the singleton's read called. The order matters, so read must not
                // move above storeLocalFile.
                Uri uri = intent.getData();
                // Get Licenses file from eSafeMe application
                storeLocalFile(uri, "licenses.xml");
                Licenses.getInstance(this).read(this);
            }

            // Re-open FileProvider for LoneWorker parameters
            Intent fileProviderIntent = new Intent(Intent.ACTION_MAIN);
            fileProviderIntent.setComponent(new ComponentName("com.miverel.esafemepro", "com.miverel.esafemepro.activities.FileProviderActivity"));
            fileProviderIntent.putExtra("filename", "loneworker.xml");
            try {
                startActivityForResult(fileProviderIntent, LONEWORKER_PARAMETERS_REQUEST_CODE);
            }catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        } else if (requestCode == LONEWORKER_PARAMETERS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Uri uri = intent.getData();
                // Get Lone Worker parameters file from eSafeMe application
                storeLocalFile(uri, "loneworker.xml");
                LoneWorkerParameters.getInstance(this).read(this);
            }

            // Re-open FileProvider for Menu parameters file
            Intent fileProviderIntent = new Intent(Intent.ACTION_MAIN);
            fileProviderIntent.setComponent(new ComponentName("com.miverel.esafemepro", "com.miverel.esafemepro.activities.FileProviderActivity"));
            fileProviderIntent.putExtra("filename", "menu.xml");
            try {
                startActivityForResult(fileProviderIntent, MENU_PARAMETERS_REQUEST_CODE);
            }catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        } else if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            // Reached on return from the overlay settings screen. The result code is ignored and
            // the permission is checked again directly. While canDrawOverlays is still false, the
            // settings screen is launched again with the same code, so it reopens each time the
            // user comes back without granting.
            if (floatingBadges.isEmpty()) {
                List<Item> itemsBadge = MenuParameters.getInstance(this).getItemsBadge(this);
                if (itemsBadge != null && itemsBadge.size() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(this)) {
                            // SYSTEM_ALERT_WINDOW permission not granted, request permission
                            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), OVERLAY_PERMISSION_REQUEST_CODE);
                        } else {
                            // SYSTEM_ALERT_WINDOW permission granted, display items
                            showBadges(itemsBadge);
                        }
                    } else {
                        // No need to request permission, display items
                        showBadges(itemsBadge);
                    }
                }
            }

        } else if (requestCode == MENU_PARAMETERS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Uri uri = intent.getData();
                // Get Menu items file from eSafeMe application
                storeLocalFile(uri, "menu.xml");
                // Read before anything below, because the title, the applications flag, the menu
                // items and the badge items all come from MenuParameters.
                MenuParameters.getInstance(this).read(this);

                // Set activity Title
                String activityTitle = MenuParameters.getInstance(this).getPtiName();
                // The configured name replaces the action bar title only when it is non-empty;
                // otherwise the layout's default title stays.
                if (!activityTitle.isEmpty()) {
                    getSupportActionBar().setTitle(activityTitle);
                }

                // Show enabled items in menu
                showMenu();

                // Bind eSafeMe Lone Worker application
                doBindServiceLoneWorker();

                // Same badge logic as the overlay branch. From API 23 the overlay permission is
                // checked first and requested if missing; lower API levels have no runtime overlay
                // permission, so the badges start directly.
                if (floatingBadges.isEmpty()) {
                    // Add floating badges items
                    List<Item> itemsBadge = MenuParameters.getInstance(this).getItemsBadge(this);
                    if (itemsBadge != null && itemsBadge.size() > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.canDrawOverlays(this)) {
                                // SYSTEM_ALERT_WINDOW permission not granted, request permission
                                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), OVERLAY_PERMISSION_REQUEST_CODE);
                            } else {
                                // SYSTEM_ALERT_WINDOW permission granted, display items
                                showBadges(itemsBadge);
                            }
                        } else {
                            // No need to request permission, display items
                            showBadges(itemsBadge);
                        }
                    }
                }
            }
            else {
                // A refused menu file ends the session: an error toast, the uninstall screen for
                // this package, then finish.
                Toast.makeText(this, getResources().getString(R.string.parameters_error), Toast.LENGTH_LONG).show();
                deletePackage("package:com.miverel.esafeme.menu");
                finish();
            }
        }
    }

    /**
     * Starts an activity to launch the app uninstaller
     */
    private boolean deletePackage(String packageUri) {
        // Returns false only when no activity handles ACTION_DELETE for the given package Uri;
        // otherwise it returns true as soon as the screen is launched.
        try {
            startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse(packageUri)));
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Store file locally from Uri file received
     */
    private boolean storeLocalFile(Uri uri, String localFilename) {
        // Copies the stream in 1024-byte chunks until read returns -1. MODE_PRIVATE without append
        // replaces any earlier file of that name, so each fetch fully overwrites the previous
        // copy. Returns false when opening, reading or writing throws IOException.
        try {
            // Open input file stream
            InputStream inputStream = getContentResolver().openInputStream(uri);
            // Open local file on output file stream
            FileOutputStream fos = openFileOutput(localFilename, Context.MODE_PRIVATE);
            // Copy input file stream to local file output stream
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.close();
            inputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Load eSafeMe application LoneWorker Menu item
     */
    private Item loadLwItem() {
        // getApplicationInfo serves only as an installed check. When the package is absent it
        // throws, the method returns null, and showMenu leaves the item out.
        try {
            // Check if eSafeMe LoneWorker application is installed
            getPackageManager().getApplicationInfo("com.miverel.esafeme.loneworker", 0);
            // Load LoneWorker (Item) menu title
            StringView title = new StringView("LoneWorker", ContextCompat.getColor(this, R.color.colorOrange));
            // Load Lone Worker (Item) menu descriptor
            StringView descriptor = new StringView("", ContextCompat.getColor(this, R.color.colorOrange));
            // Load application data
            Application application = new Application(null, "com.miverel.esafeme.loneworker", null, null, null);
            // Load application icon
            Drawable icon = getPackageManager().getApplicationIcon("com.miverel.esafeme.loneworker");
            // Get  LoneWorker menu item (display icon, title , descriptor and application data)
            Item item = new Item(icon, title, descriptor, application, null, 1);
            // While bound, the descriptor offers to disable the service. If the parameters do not
            // allow stopping, the item is also dimmed to alpha 100.
            if (isLoneWorkerBound) {
                descriptor.setText(getResources().getString(R.string.disable_loneworker));
                if (!LoneWorkerParameters.getInstance(this).getButtonStopEnable()) {
                    setItemOpacity(item, 100); // change alpha to 100 if stop lone worker is not enable
                }
            }
            else {
                descriptor.setText(getResources().getString(R.string.enable_loneworker));
            }
            return item;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "application com.miverel.esafeme.loneworker not installed !");
            return null;
        }
    }

    /**
     * Load Medallion Menu item
     */
    private Item loadMedallionItem() {
        // Requires the same package as the lone-worker item. It names a specific scan activity,
        // which makes executeApplication build an explicit component instead of using the
        // package's launch intent.
        try {
            // Check if eSafeMe LoneWorker application is installed
            getPackageManager().getApplicationInfo("com.miverel.esafeme.loneworker", 0);
            // Load Medallion (Item) menu title
            StringView title = new StringView(getResources().getString(R.string.medallion), ContextCompat.getColor(this, R.color.colorOrange));
            // Load Medallion (Item) menu descriptor
            StringView descriptor = new StringView(getResources().getString(R.string.find_medallions), ContextCompat.getColor(this, R.color.colorOrange));
            // Load application icon
            Drawable icon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.medallion);
            // Load application data
            Application application = new Application(null, "com.miverel.esafeme.loneworker", "com.miverel.esafeme.loneworker.ble.BluetoothLEDeviceScanActivity", null, null);
            // Return Medallion menu item (display icon, title , descriptor and application data)
            return new Item(icon, title, descriptor, application, null, 1);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "application com.miverel.esafeme.loneworker not installed !");
            return null;
        }
    }

    /**
     * Load eSafeMe installed applications Menu items
     */
    private List<Item> loadAppsItems() {
        // Each of the six blocks checks one package on its own, so a missing package drops only
        // its own item. The result keeps the fixed block order and may be empty, but is never
        // null.
        List<Item> itemsList = new ArrayList<>();
        try {
            getPackageManager().getApplicationInfo("com.miverel.esafeme_picture", 0);
            StringView title = new StringView("Picture", ContextCompat.getColor(this, R.color.colorOrange));
            StringView descriptor = new StringView(getResources().getString(R.string.message_picture), ContextCompat.getColor(this, R.color.colorOrange));
            Drawable icon = getPackageManager().getApplicationIcon("com.miverel.esafeme_picture");
            Application application = new Application(null, "com.miverel.esafeme_picture", null, null, null);
            itemsList.add(new Item(icon, title, descriptor, application, null, 1));
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "application com.miverel.esafeme_picture not installed !");
        }
        try {
            getPackageManager().getApplicationInfo("com.miverel.esafeme_text", 0);
            StringView title = new StringView("Text", ContextCompat.getColor(this, R.color.colorOrange));
            StringView descriptor = new StringView(getResources().getString(R.string.message_text), ContextCompat.getColor(this, R.color.colorOrange));
            Drawable icon = getPackageManager().getApplicationIcon("com.miverel.esafeme_text");
            Application application = new Application(null, "com.miverel.esafeme_text", null, null, null);
            itemsList.add(new Item(icon, title, descriptor, application, null, 1));
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "application com.miverel.esafeme_text not installed !");
        }
        try {
            getPackageManager().getApplicationInfo("com.miverel.esafeme_guard", 0);
            StringView title = new StringView("Guard", ContextCompat.getColor(this, R.color.colorOrange));
            StringView descriptor = new StringView(getResources().getString(R.string.message_guard), ContextCompat.getColor(this, R.color.colorOrange));
            Drawable icon = getPackageManager().getApplicationIcon("com.miverel.esafeme_guard");
            Application application = new Application(null, "com.miverel.esafeme_guard", null, null, null);
            itemsList.add(new Item(icon, title, descriptor, application, null, 1));
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "application com.miverel.esafeme_guard not installed !");
        }
        try {
            getPackageManager().getApplicationInfo("com.miverel.esafeme_address", 0);
            StringView title = new StringView("Address", ContextCompat.getColor(this, R.color.colorOrange));
            StringView descriptor = new StringView(getResources().getString(R.string.message_address), ContextCompat.getColor(this, R.color.colorOrange));
            Drawable icon = getPackageManager().getApplicationIcon("com.miverel.esafeme_address");
            Application application = new Application(null, "com.miverel.esafeme_address", null, null, null);
            itemsList.add(new Item(icon, title, descriptor, application, null, 1));
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "application com.miverel.esafeme_address not installed !");
        }
        try {
            getPackageManager().getApplicationInfo("com.miverel.esafeme_forms", 0);
            StringView title = new StringView("Forms", ContextCompat.getColor(this, R.color.colorOrange));
            StringView descriptor = new StringView(getResources().getString(R.string.message_forms), ContextCompat.getColor(this, R.color.colorOrange));
            Drawable icon = getPackageManager().getApplicationIcon("com.miverel.esafeme_forms");
            Application application = new Application(null, "com.miverel.esafeme_forms", null, null, null);
            itemsList.add(new Item(icon, title, descriptor, application, null, 1));
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "application com.miverel.esafeme_forms not installed !");
        }
        try {
            getPackageManager().getApplicationInfo("com.miverel.esafeme.timer", 0);
            StringView title = new StringView("Timer", ContextCompat.getColor(this, R.color.colorOrange));
            StringView descriptor = new StringView(getResources().getString(R.string.message_timer), ContextCompat.getColor(this, R.color.colorOrange));
            Drawable icon = getPackageManager().getApplicationIcon("com.miverel.esafeme.timer");
            Application application = new Application(null, "com.miverel.esafeme.timer", null, null, null);
            itemsList.add(new Item(icon, title, descriptor, application, null, 1));
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "application com.miverel.esafeme.timer not installed !");
        }
        return itemsList;
    }

    /**
     * Load, and then show in the activity, the menu items
     */
    private void showMenu() {

        // Build a list, and add eSafeMe Lone worker (enable only if LoneWorker option is licensed)
        List<Item> itemsList = new ArrayList<>();
        // Items are appended in a fixed order: lone-worker, medallion, installed apps, then the
        // configured menu items, and that is the order shown on screen. Licences gate the first
        // two and the applications flag gates the third.
        if (Licenses.getInstance(this).getLoneWorker()) {
            Item itemLW = loadLwItem();
            if (itemLW != null) itemsList.add(itemLW);
        }

        // Add Medallion (enable only if Medallion option is licensed)
        if (Licenses.getInstance(this).getMedallion()) {
            Item itemMedallion = loadMedallionItem();
            if (itemMedallion != null) itemsList.add(itemMedallion);
        }

        // Add others eSafeMe applications (enable only if eSafeMeProfessional parameters file is set to do so)
        if (MenuParameters.getInstance(this).getApplications()) {
            List<Item> itemAppList = loadAppsItems();
            if (itemAppList != null) itemsList.addAll(itemAppList);
        }

        // Add menu items
        List<Item> itemMenuList = MenuParameters.getInstance(this).getItemsMenu(this);
        if (itemMenuList != null) itemsList.addAll(itemMenuList);

        // Show items in menu listview
        if (!itemsList.isEmpty()) {
            ListView listView;
            if ((listView = findViewById(R.id.listViewMenu)) != null) {
                // Create listview items
                final ItemArrayAdapter adapter = new ItemArrayAdapter(this, itemsList);
                listView.setAdapter(adapter);

                // Launch action on listview item single click
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Click mode 1 acts on every tap, mode 2 only on the second tap of the
                        // same action within 300 ms, and mode 3 is handled by the long-click
                        // listener. Any other value does nothing here.
                        Item item = adapter.getItem(i);
                        if (item.getClick() == 1) {
                            // Case of an item with a single click action
                            if (item.getTitle() != null && item.getTitle().getText().equals("LoneWorker")) {
                                // Start or stop Lone worker
                                if (isLoneWorkerBound) {
                                    // eSafeMe Lone Worker is enable, disable it !
                                    if (!LoneWorkerParameters.getInstance(getApplicationContext()).getButtonStopEnable()) {
                                        // Stopping is refused when the parameters disallow the
                                        // stop button, and the item is left unchanged.
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_authorized_disable_safety), Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        // Ask the LoneWorker service to stop
                                        try {
                                            // The descriptor switches back right after the send,
                                            // but isLoneWorkerBound stays true until the service
                                            // disconnects. The disconnect then calls showMenu,
                                            // which rebuilds the item from scratch.
                                            Message msg = Message.obtain(null, MSG_STOP_LONEWORKER);
                                            lwService.send(msg);
                                            item.getDescriptor().setText(getResources().getString(R.string.enable_loneworker));
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                else {
                                    // eSafeMe Lone Worker is disable, enable it !
                                    executeApplication(item);
                                    // The descriptor and opacity change before any binding exists.
                                    // Binding uses flags 0, so it connects only once the launched
                                    // app's service is running, and onServiceConnected then
                                    // rebuilds the list.
                                    item.getDescriptor().setText(getResources().getString(R.string.disable_loneworker));
                                    if (!LoneWorkerParameters.getInstance(getApplicationContext()).getButtonStopEnable()) {
                                        setItemOpacity(item, 100);  // change alpha to 100 if stop lone worker is not enable
                                    }
                                    else {
                                        setItemOpacity(item, 255); // change alpha to 255 if stop lone worker is enable
                                    }
                                    doBindServiceLoneWorker();
                                }
                                // Needed because the descriptor text and colours were edited in
                                // place on the item object, which the adapter cannot detect by
                                // itself.
                                adapter.notifyDataSetChanged();
                            }

                            else if (adapter.getItem(i).getIntention() != null && adapter.getItem(i).getIntention().getAction().startsWith("com.miverel.esafeme.loneworker") && !isLoneWorkerBound) {
                                // An item whose intention action begins with the lone-worker
                                // package prefix is refused while the service is unbound. The
                                // double-click and long-click paths below apply the same check.
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.you_must_enable_safety) + " !", Toast.LENGTH_LONG).show();
                            }

                            else {
                                // Start the application defined for the item
                                executeApplication(adapter.getItem(i));
                                // Send intent action defined in menu parameters file
                                executeIntention(adapter.getItem(i));
                                // Display menu item title
                                Toast.makeText(MainActivity.this, item.getTitle().getText(), Toast.LENGTH_LONG).show();
                                // Vibrate for 600 milliseconds
                                vibrate(600);
                            }
                        }
                        else if (item.getClick() == 2) {
                            // Case of an item with a double click action
                            Intention intent = item.getIntention();
                            if (intent != null) {
                                String action = intent.getAction();
                                if (!TextUtils.isEmpty(action)) {
                                    // The current time is stored before the comparison, so every
                                    // tap becomes the reference for the next one. Example: taps at
                                    // 1000, 1250 and 1400 ms fire on the second tap (250 ms gap)
                                    // and the third (150 ms gap). A tap at 1700 after one at 1250
                                    // (450 ms gap) only resets the reference.
                                    Long previousTime = clickTimings.get(action);
                                    long currentTime = System.currentTimeMillis();
                                    clickTimings.put(action, currentTime);
                                    if (previousTime != null) {
                                        Log.i(TAG, "Difference time = " + (currentTime - previousTime));
                                        if (currentTime - previousTime <= 300) {
                                            // Send intent action defined in menu parameters file
                                            if (adapter.getItem(i).getIntention().getAction().startsWith("com.miverel.esafeme.loneworker") && !isLoneWorkerBound) {
                                                Toast.makeText(MainActivity.this, getResources().getString(R.string.you_must_enable_safety) + " !", Toast.LENGTH_LONG).show();
                                            }
                                            else {
                                                // Send intent action defined in menu parameters file
                                                executeIntention(adapter.getItem(i));
                                                // Display menu item title
                                                Toast.makeText(MainActivity.this, item.getTitle().getText(), Toast.LENGTH_LONG).show();
                                                // Vibrate for 600 milliseconds
                                                vibrate(600);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

                // Launch action on listview item long click
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Item item = adapter.getItem(i);
                        if (item.getClick() == 3) {
                            // Case of an item with a long click action
                            if (adapter.getItem(i).getIntention().getAction().startsWith("com.miverel.esafeme.loneworker") && !isLoneWorkerBound) {
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.you_must_enable_safety) + " !", Toast.LENGTH_LONG).show();
                            }
                            else {
                                // Start the application defined for the item
                                executeApplication(adapter.getItem(i));
                                // Send intent action defined in menu parameters file
                                executeIntention(adapter.getItem(i));
                                // Display menu item title
                                Toast.makeText(MainActivity.this, item.getTitle().getText(), Toast.LENGTH_LONG).show();
                                // Vibrate for 600 milliseconds
                                vibrate(600);
                            }
                        }
                        // Returning true consumes the long press, so no click event follows it.
                        // True is returned for every item, whatever its click mode.
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Show floating badges
     */
    private void showBadges(List<Item> items) {
        // An item becomes a badge only with an intention action, click mode 2 and an image. Other
        // items are skipped without advancing shown, so saved positions follow badge order, not
        // list order. Example: for a list of a text-only item A, then badges B and C, B gets slot
        // 0 and C gets slot 1.
        Item item;
        int shown = 0;
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (item != null && item.getIntention() != null && item.getIntention().getAction() != null && item.getClick() == 2 && item.getImage() != null) {
                Intent floatingBadgeServiceIntent = new Intent(this, FloatingBadgeService.class);
                Bitmap bmp = BitmapUtils.drawableToBitmap(item.getImage());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The drawable is flattened to PNG bytes so it can travel as an Intent extra. PNG
                // is lossless, so the quality argument 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                floatingBadgeServiceIntent.putExtra("image", stream.toByteArray());
                floatingBadgeServiceIntent.putExtra("intent_action", item.getIntention().getAction());
                // intent_data is added only when set, so the service finds the extra absent rather
                // than holding a null string.
                if (item.getIntention().getData() != null) floatingBadgeServiceIntent.putExtra("intent_data", item.getIntention().getData());
                floatingBadgeServiceIntent.putExtra("click", item.getClick());
                floatingBadgeServiceIntent.putExtra("title", item.getTitle().getText());
                // Saved badge positions are looked up by the number of badges started before this
                // one, its index in floatingBadges, under which ShutdownReceiver stored them.
                floatingBadgeServiceIntent.putExtra("x", PreferencesManager.getBadgeX(this, shown));
                floatingBadgeServiceIntent.putExtra("y", PreferencesManager.getBadgeY(this, shown++));
                startService(floatingBadgeServiceIntent);
                // Started once for each badge. Repeated startService calls deliver the intent
                // again to the one running instance rather than creating new instances.
                Intent foregroundServiceIntent = new Intent(this, ForegroundEnablingService.class);
                startService(foregroundServiceIntent);
            }
        }
    }

    /**
     * Start the application defined for the item
     */
    private void executeApplication(Item item) {
        // With an activity name, an explicit component is built; without one, the package's launch
        // intent is used. getLaunchIntentForPackage returns null for a package that has no
        // launcher entry. Both paths add the launcher extra, the optional data extra and
        // FLAG_ACTIVITY_NEW_TASK.
        Application application = item.getApplication();
        if (application != null) {
            String packageName = application.getPackage();
            String activityName = application.getActivity();
            String applicationData = application.getData();
            // A label, when set, takes precedence over the package name
            String label = application.getLabel();
            // Accents are stripped only from installed labels, not from this value. So a
            // configured label "Cafe" matches an app displayed as "Café", but a configured "Café"
            // matches nothing.
            if (label != null) {
                packageName = getPackageNameFromLabel(application.getLabel());
            }
            try {
                if (activityName != null) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName(packageName, activityName));
                    intent.putExtra("launcher","com.miverel.esafemepro");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (applicationData != null) {
                        intent.putExtra("data", applicationData);
                    }
                    startActivity(intent);
                } else {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                    launchIntent.putExtra("launcher", "com.miverel.esafemepro");
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (applicationData != null) {
                        launchIntent.putExtra("data", applicationData);
                    }
                    startActivity(launchIntent);
                }
            }catch(ActivityNotFoundException e) {
                Toast.makeText(this, getResources().getString(R.string.error_launching_application), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Send an intent action to the registered broadcast receiver
     */
    private void executeIntention(Item item) {
        // Sends an implicit broadcast for the action, with the optional data string as the "data"
        // extra. Nothing is sent when the item has no intention or its action is null.
        Intention intention = item.getIntention();
        if (intention != null) {
            String action = intention.getAction();
            String data = intention.getData();
            if (action != null) {
                Intent intent = new Intent(action);
                if (data != null) {
                    intent.putExtra("data", data);
                }
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Find package name from application label
     */
    private String getPackageNameFromLabel(String label) {
        // Scans every installed package in PackageManager order and returns the first whose
        // normalised label equals the given label exactly (case-sensitive), or null when none
        // does. Every package's label is loaded on each call.
        String packageName = null;
        PackageManager pm = getPackageManager();
        List<PackageInfo> packList = pm.getInstalledPackages(0);
        for (int i=0; i < packList.size(); i++)
        {
            PackageInfo packInfo = packList.get(i);
            String appLabel = packInfo.applicationInfo.loadLabel(pm).toString();
            appLabel = removeAccent(appLabel);
            if (appLabel.equals(label)) {
                packageName = packInfo.packageName;
                break;
            }
        }
        return packageName;
    }

    /**
     * Normalize a label: replace non-breaking spaces and strip non-ASCII characters
     */
    private String removeAccent(String label){
        // Replace non-breaking space character by classic space character
        label = label.replaceAll("\u00A0" ," ");
        // Decompose accented characters, then remove all non-ASCII characters
        label = Normalizer.normalize(label, Normalizer.Form.NFD);
        // After NFD, an accented letter becomes a base letter plus a combining mark, which this
        // range removes, so "Café" becomes "Cafe". Any other character from U+0080 upward is
        // dropped entirely, so a label in a non-Latin script shrinks to its ASCII characters and
        // may become empty.
        label = label.replaceAll("[\u0080-\uFFFF]", "");
        return label;
    }

    /**
     * Change opacity of the menu item
     */
    private void setItemOpacity(Item item, int alpha) {
        // The mask keeps the RGB bits and ANDs the top byte with alpha. For alpha 100: 100 << 24 =
        // 0x64000000, plus 0x00FFFFFF gives 0x64FFFFFF, so an opaque 0xFFRRGGBB colour becomes
        // 0x64RRGGBB. For 255 the sum wraps to 0xFFFFFFFF (-1), which leaves colours as they are.
        // Since AND only clears bits, the mask never raises a colour's existing alpha.
        int colorMask = (alpha << 24) + 0x00FFFFFF;
        // Drawable.setAlpha takes the same 0 to 255 range and sets the icon's opacity directly, so
        // unlike the text colours it can go back up to 255.
        item.getImage().setAlpha(alpha);
        item.getDescriptor().setColor(item.getDescriptor().getColor() & colorMask);
        item.getTitle().setColor(item.getTitle().getColor() & colorMask);
    }

    /**
     * Bind eSafeMe Lone Worker application
     */
    private void doBindServiceLoneWorker() {

        // Resolves the service by action and binds with flags 0, that is, without
        // BIND_AUTO_CREATE. The binding does not start the service itself, and onServiceConnected
        // fires only once the service is running.
        Intent serviceLWIntent = new Intent();
        serviceLWIntent.setAction("com.miverel.esafeme.loneworker.service");
        Intent explicitIntent = createExplicitFromImplicitIntent(getApplicationContext(), serviceLWIntent);
        if (explicitIntent != null) {
            // Bind to the service
            bindService(explicitIntent, serviceLoneWorkerConnection, 0);
        }
        else {
            // When no single matching service is found, the state is marked unbound so the
            // lone-worker item offers to enable.
            isLoneWorkerBound = false;
        }
    }

    /**
     * Unbind eSafeMe Lone Worker application
     */
    private void doUnbindServiceLoneWorker() {
        // unbindService runs only while the flag says a connection is up, and the flag is cleared
        // right after so a second call does nothing.
        if (isLoneWorkerBound) {
            // Detach our existing connection.
            unbindService(serviceLoneWorkerConnection);
            isLoneWorkerBound = false;
        }
    }

    /**
     * Create explicit intent from implicit intent
     */
    private Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        // Returns null unless exactly one service answers the action, so zero matches and several
        // ambiguous matches both count as unavailable. The copy keeps the action and adds the
        // resolved component, because from API 21 bindService requires an explicit intent.
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    /**
     * Vibrate during duration in milliseconds
     */
    private void vibrate(long duration) {
        // Uses VibrationEffect with the default amplitude on API 26 and above, and the older
        // vibrate(long) below that. A null vibrator service is ignored. Either call needs the
        // VIBRATE permission.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            }
            else {
                vibrator.vibrate(duration);
            }
        }
    }

    // Broadcast receiver restarting the activity when menu parameters are updated
    private class ParametersReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action check repeats the filter used at registration. finish() removes the
            // current instance, and the new instance reruns onCreate and the whole fetch chain,
            // which picks up the updated menu file. FLAG_ACTIVITY_NEW_TASK lets startActivity work
            // from whatever Context the receiver is given, including a non-Activity one.
            if (intent.getAction().equals("com.miverel.esafemepro.MENU_PARAMETERS_UPDATED")) {

                finish();

                // Reload the MainActivity
                Intent i = new Intent(context, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }
}
