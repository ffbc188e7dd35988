package com.miverel.esafeme.menu.models;

/**
 * The broadcast of a menu item: its action and the "data" extra sent with it.
 */
public class Intention {

    /**
     * Either field may stay null, since the no-arg constructor sets neither and only the setters
     * fill them.
     */
    private String action;
    private String data;

    public Intention() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
