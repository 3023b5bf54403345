/*
 * Thin reader over the private "chueca" SharedPreferences file. Each getter reads the stored value
 * on every call and falls back to a fixed default when the key is absent.
 */
package com.lanronor.chuecamobile.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Chat settings read from the "chueca" preferences.
 */
public class Settings {

    private final SharedPreferences preferences;

    public Settings(Context context) {
        this.preferences = context.getSharedPreferences("chueca", Context.MODE_PRIVATE);
    }

    public int getHistorySize() {
        return preferences.getInt("historysize", 50);
    }

    public boolean autoCapSentences() {
        return preferences.getBoolean("autocapsentences", false);
    }

    public boolean imeExtract() {
        return preferences.getBoolean("imeextract", true);
    }
}
