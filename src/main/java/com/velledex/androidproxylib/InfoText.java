package com.velledex.androidproxylib;

/** One line of the device status text. */
public class InfoText {
    public final String text;

    public InfoText(String text) {
        this.text = text;
    }
}
