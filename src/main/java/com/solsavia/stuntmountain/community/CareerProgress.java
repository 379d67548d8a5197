/*
 * Tracks career unlocks from per-level cleared flags kept in the "sss-career" preferences under
 * "cleared:" plus the level filename. Level unlocking reads only the previous level's flag. Pack
 * unlocking loads the previous pack listed in the level config and requires every one of its
 * levels to be cleared. Dev mode bypasses both checks. Both loaders parse through one shared Json
 * instance created on first use.
 */
package com.solsavia.stuntmountain.community;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.solsavia.stuntmountain.level.LevelConfig;
import com.solsavia.stuntmountain.level.LevelPack;

/**
 * Career progression: levels in a pack unlock in order, packs unlock once the previous pack
 * is complete, and vault packs have every level open. Cleared flags persist via
 * {@link Preferences}.
 */
public class CareerProgress {

	private static final String PREFS = "sss-career";
	private static CareerProgress instance;
	private final Preferences prefs;
	private static Json json;

	private CareerProgress() {
		prefs = Gdx.app.getPreferences(PREFS);
	}

	/**
	 * Lazily creates the single instance, so the preferences are opened on the first call.
	 */
	public static CareerProgress get() {
		if (instance == null) {
			instance = new CareerProgress();
		}
		return instance;
	}

	public boolean isCleared(String filename) {
		return filename != null && filename.length() > 0 && prefs.getBoolean(key(filename), false);
	}

	public void markCleared(String filename) {
		if (filename == null || filename.length() == 0) {
			return;
		}
		prefs.putBoolean(key(filename), true);
		prefs.flush();
	}

	public boolean isLevelUnlocked(LevelPack pack, int levelIndex) {
		if (pack == null || pack.levelFilenames == null || levelIndex < 0 || levelIndex >= pack.levelFilenames.size()) {
			return false;
		}
		// Level 0 of any pack is always open; for example, index 2 opens once the file at index 1
		// is cleared.
		if (DevMode.isOn() || levelIndex == 0) {
			return true;
		}
		// Matching is case-insensitive on the pack's name, so every level of a pack named "The
		// Vault" is open.
		if (pack.name != null && pack.name.toLowerCase().contains("vault")) {
			return true;
		}
		return isCleared(pack.levelFilenames.get(levelIndex - 1));
	}

	public int clearedCount(LevelPack pack) {
		if (pack == null || pack.levelFilenames == null) {
			return 0;
		}
		int n = 0;
		for (String fn : pack.levelFilenames) {
			if (isCleared(fn)) {
				n++;
			}
		}
		return n;
	}

	public boolean isPackComplete(LevelPack pack) {
		// An empty pack is never complete, so the pack after it stays locked outside dev mode.
		return pack != null && pack.levelFilenames != null && pack.levelFilenames.size() > 0
				&& clearedCount(pack) >= pack.levelFilenames.size();
	}

	public boolean isPackUnlocked(String packFilename, LevelConfig config) {
		if (packFilename == null || config == null || config.levelPacks == null) {
			return false;
		}
		int idx = config.levelPacks.indexOf(packFilename);
		// idx is 0 for the first listed pack and -1 for a filename not in the list; both count as
		// unlocked.
		if (DevMode.isOn() || idx <= 0) {
			return true;
		}
		String prev = config.levelPacks.get(idx - 1);
		// A missing previous pack file yields null, which isPackComplete treats as incomplete.
		LevelPack prevPack = loadPack(prev);
		return isPackComplete(prevPack);
	}

	public String artForPack(String packFilename) {
		// Checks on the filename run in this order and are case-sensitive; a name matching none
		// gets the miscellany art.
		if (packFilename != null && packFilename.contains("vault")) {
			return "assets/overworld/mountain-vault.png";
		}
		if (packFilename != null && packFilename.contains("monkey")) {
			return "assets/overworld/mountain-monkey.png";
		}
		if (packFilename != null && packFilename.contains("icebox")) {
			return "assets/overworld/mountain-icebox.png";
		}
		return "assets/overworld/mountain-miscellany.png";
	}

	public static LevelPack loadPack(String filename) {
		if (filename == null) {
			return null;
		}
		FileHandle file = Gdx.files.internal(filename);
		if (!file.exists()) {
			return null;
		}
		if (json == null) {
			json = new Json();
		}
		return json.fromJson(LevelPack.class, file);
	}

	public static LevelConfig loadConfig() {
		FileHandle file = Gdx.files.internal("assets/data/level_config.json");
		if (json == null) {
			json = new Json();
		}
		return json.fromJson(LevelConfig.class, file);
	}

	private static String key(String filename) {
		return "cleared:" + filename;
	}
}
