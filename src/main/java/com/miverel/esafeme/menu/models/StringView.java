package com.miverel.esafeme.menu.models;

/**
 * A text shown in the menu with the colour it is drawn in.
 */
public class StringView {

    private String text;
    /**
     * A packed ARGB int, as TextView.setTextColor takes it. The top byte is alpha, so 100 there
     * gives a dimmed text.
     */
    private int color;

    public StringView() {
    }

    public StringView(String text, int color) {
        this.text = text;
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
