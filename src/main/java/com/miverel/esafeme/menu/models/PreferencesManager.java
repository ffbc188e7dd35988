/*
 * Stores per-id widget types and badge positions in the private shared preferences file
 * eSafeMeMENU, building each key as a fixed prefix followed by the id. Setters write through an
 * editor with apply, getters read with fixed defaults, and the list and remove methods scan every
 * stored key by prefix.
 */
package com.miverel.esafeme.menu.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class PreferencesManager {

    private static final String PREF_NAME = "eSafeMeMENU";
    private static final String KEY_WIDGET = "Widget";
    private static final String KEY_BADGE_X = "BadgeX";
    private static final String KEY_BADGE_Y = "BadgeY";

    private PreferencesManager() {
        // prevent external instantiation
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setWidget(Context context, int id, String type) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // Id 5 gives the key "Widget5"; a later call with the same id overwrites it.
        editor.putString(KEY_WIDGET + id, type);
        editor.apply();
    }

    public static String getWidget(Context context, int id) {
        // An id that was never stored returns the empty string.
        return getSharedPreferences(context).getString(KEY_WIDGET + id, "");
    }

    public static HashMap<Integer, String> getWidgets(Context context) {

        HashMap<Integer, String> result = new HashMap<>();

        for (Map.Entry<String, ?> entry : getSharedPreferences(context).getAll().entrySet()) {
            if (entry.getKey().startsWith(KEY_WIDGET)) {
                // Every key starting with "Widget" must end in a number: "Widget12" maps to 12,
                // while a key such as "WidgetX" makes Integer.valueOf throw NumberFormatException.
                // Non-string values are put in as their toString text.
                result.put(Integer.valueOf(entry.getKey().replace(KEY_WIDGET, "")), entry.getValue().toString());
            }
        }

        return result;
    }

    public static void removeWidgets(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        // Keys are read from getAll and removed through one editor, so a single apply drops all
        // widget entries together.
        for (Map.Entry<String, ?> entry : getSharedPreferences(context).getAll().entrySet()) {
            if (entry.getKey().startsWith(KEY_WIDGET)) {
                editor.remove(entry.getKey());
            }
        }

        editor.apply();
    }

    public static void setBadgeX(Context context, int id, int value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_BADGE_X + id, value);
        editor.apply();
    }

    public static int getBadgeX(Context context, int id) {
        // An id with no saved position reads as 0.
        return getSharedPreferences(context).getInt(KEY_BADGE_X + id, 0);
    }

    public static void setBadgeY(Context context, int id, int value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_BADGE_Y + id, value);
        editor.apply();
    }

    public static int getBadgeY(Context context, int id) {
        return getSharedPreferences(context).getInt(KEY_BADGE_Y + id, 0);
    }

    public static void removeBadges(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        for (Map.Entry<String, ?> entry : getSharedPreferences(context).getAll().entrySet()) {
            // Both prefixes are checked because X and Y are stored under separate keys per id,
            // such as "BadgeX3" and "BadgeY3"; widget keys are kept.
            if (entry.getKey().startsWith(KEY_BADGE_X) || entry.getKey().startsWith(KEY_BADGE_Y)) {
                editor.remove(entry.getKey());
            }
        }

        editor.apply();
    }
}
