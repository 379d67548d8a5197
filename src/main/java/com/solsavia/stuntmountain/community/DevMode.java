/*
 * Reads and writes the developer-mode flag in the user-preferences store, where it reads true
 * until set; set() flushes, so the change is persisted immediately.
 */
package com.solsavia.stuntmountain.community;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

/** Developer mode flag, on by default. */
public final class DevMode {

    public static final String PREF = "devMode";

    private DevMode() {}

    public static Preferences prefs() {
        return Gdx.app.getPreferences("user-preferences");
    }

    public static boolean isOn() {
        return prefs().getBoolean(PREF, true);
    }

    public static void set(boolean on) {
        prefs().putBoolean(PREF, on);
        prefs().flush();
    }
}
