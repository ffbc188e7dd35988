package com.miverel.esafeme.menu.views.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.miverel.esafeme.menu.R;
import com.miverel.esafeme.menu.models.Item;
import com.miverel.esafeme.menu.models.MenuParameters;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AppWidgetConfigure extends AppCompatActivity {
    private static final String TAG = AppWidgetConfigure.class.getName();
    private final int MENU_PARAMETERS_REQUEST_CODE = 3;

    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // Set the intent to cancel, in case widget configuration is canceled
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(TAG, "widget ID is invalid !");
            finish();
            return;
        }

        // Request the menu parameters file from the PRO application
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The parameters file comes from a separate app; if that app is absent the activity
        // shows the parameters error and finishes, as for a failed fetch.
        intent.setComponent(new ComponentName("com.miverel.esafemepro", "com.miverel.esafemepro.activities.FileProviderActivity"));
        intent.putExtra("filename", "menu.xml");
        try {
            startActivityForResult(intent, MENU_PARAMETERS_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, this.getResources().getString(R.string.parameters_error), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult with requestCode=" + requestCode + " resultCode=" + resultCode);
        if (requestCode == MENU_PARAMETERS_REQUEST_CODE) {
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(this, this.getResources().getString(R.string.parameters_error), Toast.LENGTH_LONG).show();
                finish();
            } else {
                // Get the URI of the data file
                Uri filePath = data.getData();
                // Store the data file in a internal memory storage; a failed copy ends as a
                // failed fetch does, not with the menu of an older file
                if (!storeLocalFile(filePath, "menu.xml")) {
                    Toast.makeText(this, this.getResources().getString(R.string.parameters_error), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // Read the menu parameters file
                MenuParameters.getInstance(this).read(this);
                final List<Item> widgets = MenuParameters.getInstance(this).getItemsMenu(this);
                // With no items the activity finishes, leaving the result cancelled.
                if (widgets != null && widgets.size() != 0) {
                    showDialogButtonClick(widgets);
                } else {
                    finish();
                }
            }
        }
    }

    private void showDialogButtonClick(final List<Item> widgets) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		//Set the custom title
        View dialogLayout = View.inflate(this, R.layout.activity_alert_dialog, null);
        dialog.setCustomTitle(dialogLayout);
        final CharSequence[] items = new CharSequence[widgets.size()];
        for (int i = 0; i < widgets.size(); i++) {
            items[i] = widgets.get(i).getTitle().getText();
        }
        // No item is preselected (-1); picking one configures the widget and returns OK at once.
        dialog.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                configureWidget(getApplicationContext(), widgets.get(which));

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(Activity.RESULT_OK, resultValue);
                // Finish the activity
                finish();
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    private void configureWidget(Context context, Item item) {
        // The app widget manager is obtained from the base context, while the application context
        // is passed to updateAppWidget.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
        // Update the widget
        AppWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId, item);
    }


    /**
     * Store a data file in a internal memory storage located in the application directory
     *
     * @param filePath URI where is located the data file
     * @param filename Name of created file
     * @return true if the data file is correctly save
     */
    private boolean storeLocalFile(Uri filePath, String filename) {
        // Read data from input stream and write data to output stream, both closed on every path;
        // MODE_PRIVATE overwrites any previous menu.xml.
        try (InputStream in = getContentResolver().openInputStream(filePath);
             FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {

            int c;
            byte[] buffer = new byte[1024];
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            // openInputStream may return null, which would throw outside this catch.
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
