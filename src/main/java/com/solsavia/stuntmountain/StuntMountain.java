/*
 * Holds what every screen shares through public fields: the preferences, the scale factor, the
 * asset manager, the playlist and the settings holders. create fills these in a fixed order. It
 * loads every texture, every sound and the UI atlas synchronously, then starts the playlist, then
 * sets the menu screen, so screens can fetch assets without waiting. Each frame renders the
 * current screen and then ticks the playlist. pause and resume pass to the screen first and then
 * to the playlist; dispose also ends with the asset manager.
 */
package com.solsavia.stuntmountain;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.solsavia.stuntmountain.audio.Playlist;
import com.solsavia.stuntmountain.screens.MenuScreen;
import com.solsavia.stuntmountain.settings.BipedSettings;
import com.solsavia.stuntmountain.settings.DrawSettings;
import com.solsavia.stuntmountain.settings.LevelSettings;
import com.solsavia.stuntmountain.settings.SkiSettings;
import com.solsavia.stuntmountain.settings.TreeSettings;
import com.solsavia.stuntmountain.web.AppUpdater;
import com.solsavia.stuntmountain.web.NoopAppUpdater;

/**
 * The game: shared preferences, settings and assets, the playlist, and the screen in front.
 */
public class StuntMountain extends Game {

	/** Every texture the screens take from the asset manager, loaded before the first screen. */
	private static final String[] TEXTURES = {
		"bg.jpg", "park.png", "workshop.png", "lift.png", "patrol.png", "word-create.png", "word-world.png",
		"word-career.png", "word-settings.png", "word-sssx.png", "word-sort-hot.png", "word-sort-new.png",
		"word-sort-top.png", "word-sort-plays.png", "word-sort-clearpct.png", "exit-x.png", "icon-back.png",
		"icon-radio.png", "icon-track-prev.png", "icon-track-next.png", "icon-music-on.png", "icon-music-mute.png",
		"icon-podium.png", "icon-play.png", "icon-talk.png", "icon-trash.png", "icon-sort-up.png",
		"icon-sort-down.png", "icon-star.png", "icon-star-empty.png", "icon-new.png", "diff-green.png",
		"diff-blue.png", "diff-black.png", "diff-double.png", "diff-skull.png", "mountain-vault.png",
		"mountain-monkey.png", "mountain-icebox.png", "mountain-miscellany.png",
	};

	/**
	 * Base names only: create prefixes the sound folder and appends .ogg, so each entry must match
	 * an .ogg file's name.
	 */
	private static final String[] SOUNDS = {
		"ui-radio", "ui-create", "ui-world", "ui-career", "ui-settings", "ui-exit", "ui-update", "ui-spot",
	};

	/**
	 * Null until create runs; screens read and write their values through this one preferences
	 * file.
	 */
	public Preferences preferences;
	/**
	 * Stays 1 until create computes it; screens multiply it into sizes and padding.
	 */
	public float scaleFactor = 1f;
	/**
	 * Created in create; dispose releases it, and with it every asset it loaded.
	 */
	public AssetManager assetManager;
	public Playlist playlist;
	/**
	 * The settings holders exist from construction, before create, and screens share them by
	 * reference.
	 */
	public BipedSettings bipedSettings = new BipedSettings();
	public DrawSettings drawSettings = new DrawSettings();
	public LevelSettings levelSettings = new LevelSettings();
	public SkiSettings skiSettings = new SkiSettings();
	public TreeSettings treeSettings = new TreeSettings();

	private final AppUpdater appUpdater;

	public StuntMountain() {
		// The desktop launcher uses this constructor, so its game gets a NoopAppUpdater.
		this(new NoopAppUpdater());
	}

	public StuntMountain(AppUpdater appUpdater) {
		this.appUpdater = appUpdater;
	}

	public AppUpdater appUpdater() {
		return appUpdater;
	}

	@Override
	public void create() {
		preferences = Gdx.app.getPreferences("user-preferences");
		// Sizes are laid out for a 720-pixel-high screen and grow with taller ones.
		scaleFactor = Math.max(1f, Math.min(Gdx.graphics.getWidth() / 1280f, Gdx.graphics.getHeight() / 720f));
		assetManager = new AssetManager();
		for (String name : TEXTURES) {
			assetManager.load("assets/overworld/" + name, Texture.class);
		}
		for (String name : SOUNDS) {
			assetManager.load("assets/sound/" + name + ".ogg", Sound.class);
		}
		assetManager.load("assets/packedimages/ui.atlas", TextureAtlas.class);
		// Blocks until every queued asset is loaded; without it, the screens' assetManager.get
		// calls would fail for assets still in the queue.
		assetManager.finishLoading();
		// Built after loading and before the first screen, so it exists by the time render starts
		// ticking it.
		playlist = new Playlist(this);
		playlist.start();
		setScreen(new MenuScreen(this));
	}

	@Override
	public void render() {
		super.render();
		// The playlist ticks once per frame, after the current screen has rendered.
		playlist.tick();
	}

	@Override
	public void pause() {
		super.pause();
		playlist.pause();
	}

	@Override
	public void resume() {
		super.resume();
		// The updater is told of the resume before the playlist reapplies its settings.
		appUpdater().onResume();
		playlist.apply();
	}

	@Override
	public void dispose() {
		super.dispose();
		// The playlist goes before the asset manager, whose dispose releases every loaded texture,
		// sound and the atlas.
		playlist.dispose();
		assetManager.dispose();
	}
}
