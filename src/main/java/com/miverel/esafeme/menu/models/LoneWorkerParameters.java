/*
 * Reads lone-worker settings from the app-private file loneworker.xml into one shared parser,
 * loaded on the first getInstance call, and answers boolean lookups against its element tree.
 */
package com.miverel.esafeme.menu.models;

import android.content.Context;

import com.miverel.esafeme.menu.utils.JDOMParser;

import java.io.FileInputStream;
import java.io.IOException;

import org.jdom2.Element;
import org.jdom2.JDOMException;

public class LoneWorkerParameters extends JDOMParser {

    private static LoneWorkerParameters lwParameters;

    private LoneWorkerParameters() {
        // Singleton: use getInstance().
    }

    public static synchronized LoneWorkerParameters getInstance(Context context) {
        if (lwParameters == null) {
            lwParameters = new LoneWorkerParameters();
            lwParameters.read(context);
        }
        return lwParameters;
    }

    public boolean read(Context context) {
        // Try-with-resources closes the stream whether or not parsing throws; a missing file or
        // bad XML prints the trace and returns false.
        try (FileInputStream fis = context.openFileInput("loneworker.xml")) {
            super.read(fis);
            return true;
        } catch (IOException | JDOMException e) {
            e.printStackTrace();
            return false;
        }
    }

    /* GET SOS MEDALLION */

    public boolean getMedallionSosEnable() {
        // False when sos, its medallion child or enable is missing.
        Element sos = getRootElement() != null ? getRootElement().getChild("sos") : null;
        Element medallion = sos != null ? sos.getChild("medallion") : null;
        return medallion != null && getValueBoolean(medallion.getChild("enable"), false);
    }

    public boolean getButtonStopEnable() {
        // A missing root gives false, but with a root and no buttonStopEnable child true is passed
        // as the default, so the two kinds of absence give different answers.
        return getRootElement() != null &&
               getValueBoolean(getRootElement().getChild("buttonStopEnable"), true);
    }
}
