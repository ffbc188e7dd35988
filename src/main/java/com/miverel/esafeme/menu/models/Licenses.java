/*
 * Exposes on/off feature flags read from the app-private file licenses.xml, parsed once through
 * the inherited JDOMParser into one shared instance. getInstance creates and loads that instance
 * on its first call; each flag getter then looks up one named child of the root element.
 */
package com.miverel.esafeme.menu.models;

import android.content.Context;

import com.miverel.esafeme.menu.utils.JDOMParser;

import java.io.FileInputStream;
import java.io.IOException;

import org.jdom2.JDOMException;

public class Licenses extends JDOMParser {

    private static Licenses licenses;

    private Licenses() {
        // Singleton: use getInstance().
    }

    /**
     * Synchronized so two first callers cannot both create and load it; the instance stays cached
     * even when read fails, so the file is not read again.
     */
    public static synchronized Licenses getInstance(Context context) {
        if (licenses == null) {
            licenses = new Licenses();
            licenses.read(context);
        }
        return licenses;
    }

    public boolean read(Context context) {
        try {
            FileInputStream fis = context.openFileInput("licenses.xml");
            super.read(fis);
            fis.close();
            return true;
        } catch (IOException | JDOMException e) {
            e.printStackTrace();
            return false;
        }
    }

    /* LICENSES */

    public boolean getForms() {
        // False with no root element; otherwise the Forms child's boolean with false passed as the
        // default, and the getters below follow the same pattern.
        return getRootElement() != null && getValueBoolean(getRootElement().getChild("Forms"), false);
    }

    public boolean getGuard() {
        return getRootElement() != null && getValueBoolean(getRootElement().getChild("Guard"), false);
    }

    public boolean getIndoor() {
        return getRootElement() != null && getValueBoolean(getRootElement().getChild("Indoor"), false);
    }

    public boolean getLauncher() {
        return getRootElement() != null && getValueBoolean(getRootElement().getChild("Launcher"), false);
    }

    public boolean getLoneWorker() {
        return getRootElement() != null && getValueBoolean(getRootElement().getChild("LoneWorker"), false);
    }

    public boolean getMedallion() {
        return getRootElement() != null && getValueBoolean(getRootElement().getChild("Medallion"), false);
    }
}
