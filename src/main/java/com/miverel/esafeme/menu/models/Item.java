/*
 * Holds one parsed menu or badge entry as plain mutable state: an image, title and descriptor
 * texts, an Application, an Intention and an int click value, each set in the constructor and
 * replaceable through its own setter.
 */
package com.miverel.esafeme.menu.models;

import android.graphics.drawable.Drawable;

public class Item {

    private Drawable image;
    private StringView title;
    private StringView descriptor;
    private Application application;
    private Intention intention;
    /**
     * MenuParameters.getItems sets this to the parsed click child, to 1 when that child is missing
     * or not an integer, and in the layout without a type child to 3 when longClick is "1".
     */
    private int click;

    public Item(Drawable image, StringView title, StringView descriptor, Application application, Intention intention, int click) {
        this.image = image;
        this.title = title;
        this.descriptor = descriptor;
        this.application = application;
        this.intention = intention;
        this.click = click;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public StringView getTitle() {
        return title;
    }

    public void setTitle(StringView title) {
        this.title = title;
    }

    public StringView getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(StringView descriptor) {
        this.descriptor = descriptor;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public Intention getIntention() {
        return intention;
    }

    public void setIntention(Intention intention) {
        this.intention = intention;
    }

    public int getClick() {
        return click;
    }

    public void setClick(int click) {
        this.click = click;
    }
}
