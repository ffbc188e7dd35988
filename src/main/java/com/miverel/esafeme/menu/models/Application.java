/*
 * Plain holder for how a menu item finds and starts an app: every field is an optional string, set
 * through the constructor or the setters, and none is checked or derived.
 */
package com.miverel.esafeme.menu.models;

/**
 * The application a menu item starts: found by label or package, optionally at a given activity,
 * with the "data" extra handed to it.
 */
public class Application {

    private String label;
    /**
     * Reached through getPackage and setPackage, since package is a Java keyword and cannot name a
     * field.
     */
    private String packageName;
    private String activity;
    private String service;
    private String data;

    /**
     * Leaves every field null until the setters fill it.
     */
    public Application() {
    }

    public Application(String label, String packageName, String activity, String service, String data) {
        this.label = label;
        this.packageName = packageName;
        this.activity = activity;
        this.service = service;
        this.data = data;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPackage() {
        return packageName;
    }

    public void setPackage(String packageName) {
        this.packageName = packageName;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
