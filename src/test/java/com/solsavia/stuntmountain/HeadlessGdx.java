package com.solsavia.stuntmountain;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

import java.io.File;

/** Starts one headless application for the JVM: files, preferences and the network, no GL. */
public final class HeadlessGdx {
    private HeadlessGdx() {
    }

    /**
     * Forgets what earlier runs left: local files and preferences. Refuses, touching nothing, unless
     * the home and the working folder are both under target/, as the pom sets them for surefire.
     */
    public static void wipe() {
        // "" resolves to the working folder. Each folder's parent must be named target; a root
        // folder has no parent and is refused.
        for (String dir : new String[] {System.getProperty("user.home"), ""}) {
            File folder = new File(dir).getAbsoluteFile();
            if (folder.getParentFile() == null || !folder.getParentFile().getName().equals("target")) {
                throw new IllegalStateException("Run the tests with Maven: they would write to " + folder);
            }
        }
        // These paths are relative to the working folder; preferences live under the home folder.
        for (String dir : new String[] {"community", "ghosts", "exports", System.getProperty("user.home") + "/.prefs"}) {
            new com.badlogic.gdx.files.FileHandle(dir).deleteDirectory();
        }
    }

    public static synchronized void start() {
        // One application per JVM. Later calls return here, so wipe runs only once and later test
        // classes share what earlier ones saved.
        if (Gdx.app != null) return;
        wipe();
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.updatesPerSecond = 100;
        new HeadlessApplication(new ApplicationAdapter() {
        }, config);
    }
}
