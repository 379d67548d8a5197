package com.solsavia.stuntmountain;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

/** Starts one headless application for the JVM: files, preferences and the network, no GL. */
public final class HeadlessGdx {
    private HeadlessGdx() {
    }

    /** Forgets what earlier runs left: local files and preferences, all under target/. */
    public static void wipe() {
        for (String dir : new String[] {"community", "ghosts", "exports", System.getProperty("user.home") + "/.prefs"}) {
            new com.badlogic.gdx.files.FileHandle(dir).deleteDirectory();
        }
    }

    public static synchronized void start() {
        if (Gdx.app != null) return;
        wipe();
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.updatesPerSecond = 100;
        new HeadlessApplication(new ApplicationAdapter() {
        }, config);
    }
}
