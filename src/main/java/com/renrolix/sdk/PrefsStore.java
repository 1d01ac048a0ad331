/*
 * Wraps one private SharedPreferences file, chosen by name, with string and long accessors. All
 * writes go through a single editor created once, and each put or remove commits synchronously
 * before it returns.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    public PrefsStore(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
    }
    /**
     * A missing key reads as "".
     */
    public String getString(String key) {
        return this.prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        this.editor.putString(key, value);
        this.editor.commit();
    }
    public void putLong(String key, Long value) {
        this.editor.putLong(key, value);
        this.editor.commit();
    }
    /**
     * A missing key reads as -1, so a stored -1 looks the same as an absent key.
     */
    public Long getLong(String key) {
        return this.prefs.getLong(key, -1L);
    }

    public void remove(String key) {
        this.editor.remove(key);
        this.editor.commit();
    }
}
