package com.solsavia.stuntmountain.screens;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.solsavia.stuntmountain.StuntMountain;
import com.solsavia.stuntmountain.community.CourseCatalog;
import com.solsavia.stuntmountain.web.AppUpdate;
import com.solsavia.stuntmountain.web.AppUpdater;

/** The overworld main menu: the park backdrop with four floating, illustrated spots over it --
 * each an illustration plus its own word label, picked with a tap and a diving zoom into it:
 * create (editor or saved courses), course world, career (level packs) and settings.
 *
 * Also keeps the update button, bottom right, with the installed build shown under it. */
public class MenuScreen extends AbstractScreen {
	private static final String LOG = MenuScreen.class.getSimpleName();

	/** Label under the "Update" button: the installed build, or the updater's status. */
	private Label updateStatus;

	/** True once a spot has been tapped and is diving; blocks the other spots while the
	 * zoom plays out. */
	private boolean diving;

	public MenuScreen (final StuntMountain game) {
		super(game);
		Gdx.app.debug(LOG, "MenuScreen()");
	}

	@Override
	public void show () {
		Gdx.app.debug(LOG, "show()");
		super.show();
		diving = false;
		Skin skin = super.getSkin();
		updateStatus = createButtonLabel("");
		// The atlas is fetched only once and reused on later show() calls.
		if (uiAtlas == null) uiAtlas = game.assetManager.get("assets/packedimages/ui.atlas", TextureAtlas.class);

		// Backdrop: the whole parkland, filling the screen and cropping.
		final Image bg = textured("assets/overworld/bg.jpg");
		bg.setFillParent(true);
		bg.setScaling(Scaling.fill);
		stage.addActor(bg);

		// The four spot centers, relative to the stage size.
		float w = stage.getWidth();
		float h = stage.getHeight();
		// Spot size follows the shorter side, so on a 1920x1080 stage each spot is about 367 px
		// square; the settings spot is 0.88 of that.
		float spot = Math.min(w, h) * 0.34f;
		// Bob delays step by 0.25 s, so the four spots drift out of phase with one another.
		addSpot("assets/overworld/park.png", "assets/overworld/word-create.png", w * 0.18f, h * 0.30f, spot, 0.00f,
			"assets/sound/ui-create.ogg", new Runnable() {
				@Override
				public void run () {
					// Creating starts from a saved course when there is one; otherwise fresh.
					if (CourseCatalog.get().hasSavedCourses())
						game.setScreen(new CourseWorldScreen(game, CourseCatalog.SORT_NEWEST, true));
					else
						game.setScreen(new LegacyEditorScreen(game));
				}});
		addSpot("assets/overworld/workshop.png", "assets/overworld/word-world.png", w * 0.42f, h * 0.12f, spot, 0.25f,
			"assets/sound/ui-world.ogg", new Runnable() {
				@Override
				public void run () {
					game.setScreen(new CourseWorldScreen(game, CourseCatalog.SORT_HOT, false));
				}});
		addSpot("assets/overworld/lift.png", "assets/overworld/word-career.png", w * 0.72f, h * 0.32f, spot, 0.50f,
			"assets/sound/ui-career.ogg", new Runnable() {
				@Override
				public void run () {
					game.setScreen(new LevelPacksScreen(game));
				}});
		addSpot("assets/overworld/patrol.png", "assets/overworld/word-settings.png", w * 0.84f, h * 0.08f, spot * 0.88f, 0.75f,
			"assets/sound/ui-settings.ogg", new Runnable() {
				@Override
				public void run () {
					game.setScreen(new SettingsScreen(game));
				}});

		// Header on top: the wordmark.
		final Table header = new Table(skin);
		header.setFillParent(true);
		// Lets taps through the full-screen table to the spots below, while its own children still
		// take input.
		header.setTouchable(Touchable.childrenOnly);
		header.top();
		Image title = textured("assets/overworld/word-sssx.png");
		float titleW = Math.min(0.38f * w, 360f * game.scaleFactor);
		header.add(title).width(titleW).padTop(8f * game.scaleFactor);
		stage.addActor(header);

		// Exit: the sketched X, top-right. Not on the web build.
		if (Gdx.app.getType() != Application.ApplicationType.WebGL) {
			final Table exitHud = new Table(skin);
			exitHud.setFillParent(true);
			exitHud.setTouchable(Touchable.childrenOnly);
			exitHud.top().right();
			final Image exitX = textured("assets/overworld/exit-x.png");
			exitX.addListener(new ClickListener() {
				@Override
				public void clicked (InputEvent event, float x, float y) {
					playSpot("assets/sound/ui-exit.ogg");
					onExit();
				}
			});
			// The X scales with the shorter stage side: about 119 px on a 1080-high stage.
			float xSize = Math.min(w, h) * 0.11f;
			exitHud.add(exitX).size(xSize, xSize).padTop(4f * game.scaleFactor).padRight(8f * game.scaleFactor);
			stage.addActor(exitHud);
		}

		// Update button, bottom right; status shows the installed build.
		Table hud = new Table(skin);
		hud.setFillParent(true);
		hud.setTouchable(Touchable.childrenOnly);
		hud.bottom().right();
		float half = getButtonWidth() * 0.32f;
		float shortH = getButtonHeight() * 0.78f;
		final TextButton updateButton = new TextButton("Update", skin);
		AppUpdater updater = game.appUpdater();
		// The build is shown only when a version name exists and sideloading is possible;
		// otherwise the label stays empty until the updater reports.
		if (updater.installedVersionName() != null && updater.canSideload())
			updateStatus.setText("Build " + updater.installedVersionName());
		updateStatus.setWrap(true);
		updateButton.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				playSpot("assets/sound/ui-update.ogg");
				// Unchecks at once so the button does not stay pressed while the update runs.
				updateButton.setChecked(false);
				updateButton.setDisabled(true);
				AppUpdate.run(game, new AppUpdate.Ui() {
					@Override
					public void setStatus (String text) {
						// Ignore the result of a fetch that finished after we left the menu.
						if (game.getScreen() != MenuScreen.this) return;
						updateStatus.setText(text);
						// The button stays disabled while the status starts with one of these
						// prefixes; any other text, or null, enables it again.
						boolean busy = text != null && (text.startsWith("Checking") || text.startsWith("Downloading")
							|| text.startsWith("Allow installs") || text.startsWith("No version"));
						updateButton.setDisabled(busy);
						// While downloading, the button itself shows the progress text; otherwise
						// it goes back to reading "Update".
						updateButton.setText(busy && text.startsWith("Downloading") ? text : "Update");
					}
				});
			}
		});
		hud.add(updateButton).size(half, shortH).pad(4f);
		hud.row();
		hud.add(updateStatus).width(getButtonWidth()).padBottom(8f * game.scaleFactor);
		stage.addActor(hud);
	}

	@Override
	public void render (float delta) {
		tickRadio();
		stage.act(delta);
		// The clear color only shows where the backdrop does not cover the screen.
		Gdx.gl.glClearColor(0.45f, 0.7f, 0.9f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		stage.draw();
	}

	/** Plays the default spot sound. */
	private void playSpot () {
		playSpot("assets/sound/ui-spot.ogg");
	}
	
	/** Plays a sound at the fx volume unless muted; a failure to play is ignored. */
	private void playSpot (String path) {
		// A muted setting skips playing entirely; the fx volume defaults to full when unset.
		if (game.preferences.getBoolean("mute", false)) return;
		try {
			game.assetManager.get(path, Sound.class).play(game.preferences.getFloat("fxVolume", 1f));
		} catch (Exception ignored) {}
	}

	/** One floating spot -- illustration over its label -- drifting with its own phase,
	 * tappable anywhere on either. */
	private void addSpot (String iconPath, String wordPath, float x, float y, float size, float bobDelay,
		final String tapSound, final Runnable enter) {
		final Table spot = new Table();
		Image icon = textured(iconPath);
		icon.setScaling(Scaling.fit);
		spot.add(icon).size(size, size);
		spot.row();
		Image word = textured(wordPath);
		word.setScaling(Scaling.fit);
		// The label is slightly narrower than the icon so it fits under it after fit scaling.
		spot.add(word).width(size * 0.95f).padTop(4f * game.scaleFactor);
		spot.pack();
		// Transform is needed for a Table to draw its scale and fade; without it the dive zoom
		// would not show.
		spot.setTransform(true);
		spot.setOrigin(Align.center);
		// x is the spot's horizontal center and y its bottom edge; pack() must run first so the
		// width is known.
		spot.setPosition(x - spot.getWidth() * 0.5f, y);
		// Slow sine drift, a few pixels each way, phase-offset per spot.
		spot.addAction(Actions.delay(bobDelay,
			Actions.forever(Actions.sequence(
				Actions.moveBy(0, 10f, 1.35f, Interpolation.sine),
				Actions.moveBy(0, -10f, 1.35f, Interpolation.sine)))));
		spot.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float cx, float cy) {
				playSpot(tapSound);
				dive(spot, enter);
			}
		});
		stage.addActor(spot);
	}

	/** The tapped spot pops, then grows huge while fading out, and then enters its screen.
	 * Guarded: a second tap mid-dive would set the screen twice. */
	private void dive (Actor spot, Runnable enter) {
		// Checked before any work so a tap on another spot during the zoom is ignored; the flag is
		// only reset in show(), so returning to this screen re-arms the spots.
		if (diving) return;
		diving = true;
		// Drops the endless bob so it cannot keep moving the spot while it scales; without this
		// the zoom would drift up and down.
		spot.clearActions();
		// The origin is set again because pack() and moves may have changed the size since
		// addSpot; scaling must grow from the middle for the zoom to stay centered.
		spot.setOrigin(Align.center);
		spot.toFront(); // keep the zoom above the other spots
		spot.addAction(Actions.sequence(
			// Pick first: a small pop that settles back...
			Actions.scaleTo(1.12f, 1.12f, 0.10f, Interpolation.sine),
			Actions.scaleTo(0.96f, 0.96f, 0.08f),
			// ...then the poof: grow huge while fading out.
			Actions.parallel(Actions.scaleTo(3.4f, 3.4f, 0.42f, Interpolation.pow2In),
				Actions.fadeOut(0.42f, Interpolation.pow2In)),
			Actions.run(enter)));
	}

	/** Linear-filtered image of a loaded texture, scaled to fit. */
	private Image textured (String path) {
		Texture texture = game.assetManager.get(path, Texture.class);
		texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		Image image = new Image(new TextureRegionDrawable(texture));
		image.setScaling(Scaling.fit);
		return image;
	}

	@Override
	public boolean keyUp (int keycode) {
		Gdx.app.debug(LOG, "keyUp(" + keycode + ")");
		switch (keycode) {
		// Both back and enter quit the app straight away; the key is still passed to the base
		// class afterwards.
		case Keys.BACK:
		case Keys.ENTER:
			onExit();
			break;
		}
		return super.keyUp(keycode);
	}

	private void onExit () {
		Gdx.app.debug(LOG, "onExit()");
		Gdx.app.exit();
	}
}
