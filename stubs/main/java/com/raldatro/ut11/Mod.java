/*
 * Only fields change: LcdClear empties the text but leaves the panel open, while CloseLcd does
 * both.
 */
package com.raldatro.ut11;

import android.util.Log;

/**
 * Stand-in for the board's front-panel LCD module: no panel is driven. It keeps the panel's state
 * (open, font, the text it shows) and logs what the panel shows; a closed panel shows nothing.
 */
public class Mod {
    private static final String TAG = "LCD";
    private boolean open;
    private int font;
    private String text = "";

    public void OpenLcd() {
        open = true;
    }

    public void FontSet(int font) {
        this.font = font;
    }

    public void LcdClear() {
        text = "";
    }

    /** Shows the text bytes before the '#' that ends them. */
    public void FontShow(byte[] text, int length) {
        if (!open) {
            return;
        }
        int end = 0;
        while (end < length && text[end] != '#') {
            end++;
        }
        this.text = new String(text, 0, end);
        Log.i(TAG, "font " + font + ": " + this.text);
    }

    public void CloseLcd() {
        open = false;
        text = "";
    }

    /** What the panel shows now. */
    public String getText() {
        return text;
    }
}
