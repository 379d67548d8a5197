/*
 * Launches the game on the desktop through the LWJGL3 backend, in a 1280 by 720 window where
 * StuntMountain's scale factor comes out at exactly 1, with vsync on and a 60 frame cap while in
 * the foreground.
 */
package com.solsavia.stuntmountain.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.solsavia.stuntmountain.StuntMountain;

/** Starts the game in a desktop window. */
public class DesktopLauncher {
	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Stunt Mountain");
		config.setWindowedMode(1280, 720);
		config.useVsync(true);
		config.setForegroundFPS(60);
		new Lwjgl3Application(new StuntMountain(), config);
	}
}
