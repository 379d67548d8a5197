/*
 * Base screen for the game that owns a scene2d Stage, builds a shared Skin from font and image
 * files on first use, and routes input through a multiplexer in which the stage comes before the
 * screen itself. Each frame, render ticks a radio HUD in the bottom-left corner, then acts the
 * stage, clears to a fixed sky-blue color and draws. The radio HUD attaches itself only after the
 * game's playlist exists and its icon texture is loaded. Its open or closed state is a static
 * flag, so it carries across screens. Hiding the screen disposes its stage and skin.
 */
package com.solsavia.stuntmountain.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.solsavia.stuntmountain.StuntMountain;

/**
 * Extending InputAdapter lets subclasses override key and touch handlers for events the stage did
 * not consume, because show adds this object to the multiplexer after the stage.
 */
public abstract class AbstractScreen extends InputAdapter implements Screen {
    private static final String LOG = AbstractScreen.class.getSimpleName();
    /**
     * Static, so every screen shares it; the radio icon's click handler flips it, and each
     * screen's panel reads it when built and on every refresh.
     */
    private static boolean radioOpen = false;
    final StuntMountain game;
    final Stage stage;

    private InputMultiplexer inputMultiplexer;

    private Skin skin;
    /**
     * Unscaled sizes; getSkin multiplies them by game.scaleFactor the first time it builds the
     * skin, so the getters return 360 and 76 until then. With scaleFactor 1.5 they become 540 and
     * 114.
     */
    private int buttonWidth = 360;
    private int buttonHeight = 76;

    // region radio HUD (bottom-left)
    private Table radioHud;
    private Table radioPanel;
    private Label radioTitle;
    private Image musicMuteBtn;
    // endregion

    TextureAtlas uiAtlas;
    /**
     * Stays null until createBackButton runs.
     */
    Image backButton;

    AbstractScreen(final StuntMountain game) {
        super();
        Gdx.app.debug(LOG, "AbstractScreen()");

        this.game = game;
        this.stage = new Stage();
        // Stays empty until show adds the stage and this screen.
        this.inputMultiplexer = new InputMultiplexer();
    }

    // Skin shared by the screen's widgets; built lazily, scaling the button size once it is built.
    Skin getSkin() {
        if (skin == null) {
            skin = buildSkiSkin();
            // The compound assignment casts the float product back to int, which truncates; for
            // example, 76 * 1.3 = 98.8 stores 98.
            buttonWidth *= game.scaleFactor;
            buttonHeight *= game.scaleFactor;
        }
        return skin;
    }

    private Skin buildSkiSkin() {
        final Skin ui = new Skin();

        final BitmapFont fontBody = new BitmapFont(Gdx.files.internal("assets/skin/sss-font.fnt"));
        final BitmapFont fontButton = new BitmapFont(Gdx.files.internal("assets/skin/sss-font-button.fnt"));
        final BitmapFont fontTitle = new BitmapFont(Gdx.files.internal("assets/skin/sss-font-title.fnt"));
        // Linear filtering keeps glyphs smooth when fonts are drawn scaled.
        fontBody.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        fontButton.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        fontTitle.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // The names "title" and "button" are what createTitleLabel and createButtonLabel look up.
        ui.add("font", fontBody);
        ui.add("button", fontButton);
        ui.add("title", fontTitle);

        final Color ink = new Color(0.23f, 0.14f, 0.08f, 1f);
        final Color stampRed = new Color(0.73f, 0.20f, 0.15f, 1f);
        ui.add("white", Color.WHITE);
        ui.add("black", Color.BLACK);
        ui.add("ink", ink);

        // The number is the fixed border size in pixels on each side of the nine-patch; skiPatch
        // also registers the texture in the skin, so skin.dispose frees it.
        final NinePatchDrawable button = skiPatch(ui, "assets/skin/sss-button.png", 18);
        final NinePatchDrawable buttonDown = skiPatch(ui, "assets/skin/sss-button-down.png", 18);
        final NinePatchDrawable windowPatch = skiPatch(ui, "assets/skin/sss-window.png", 22);
        final NinePatchDrawable fieldPatch = skiPatch(ui, "assets/skin/sss-textfield.png", 12);
        final NinePatchDrawable sliderPatch = skiPatch(ui, "assets/skin/sss-slider.png", 8);
        final NinePatchDrawable scrollKnob = skiPatch(ui, "assets/skin/sss-scroll.png", 6);

        final TextureRegionDrawable sliderKnob = texDraw(ui, "assets/skin/sss-knob.png");
        sliderKnob.setMinWidth(48f);
        sliderKnob.setMinHeight(48f);
        final TextureRegionDrawable checkOff = texDraw(ui, "assets/skin/sss-check-off.png");
        final TextureRegionDrawable checkOn = texDraw(ui, "assets/skin/sss-check-on.png");
        final TextureRegionDrawable white = texDraw(ui, "assets/skin/sss-white.png");
        // A copy of the white drawable with a 1x1 minimum size, so as a stage background it does
        // not impose the image's own size.
        final TextureRegionDrawable dim = new TextureRegionDrawable(white);
        dim.setMinWidth(1f);
        dim.setMinHeight(1f);
        // The caret and selection share the white texture region and get their color from the
        // tints applied below, ink and red.
        final TextureRegionDrawable caret = new TextureRegionDrawable(white.getRegion());
        final TextureRegionDrawable highlight = new TextureRegionDrawable(white.getRegion());

        final TextButton.TextButtonStyle tb = new TextButton.TextButtonStyle();
        tb.up = button;
        tb.down = buttonDown;
        tb.checked = buttonDown;
        tb.font = fontButton;
        tb.fontColor = ink;
        tb.downFontColor = Color.WHITE;
        tb.checkedFontColor = Color.WHITE;
        // The skin keys resources by type and name, so this "default" does not clash with the
        // Button, Label and other "default" entries.
        ui.add("default", tb);

        final Button.ButtonStyle bb = new Button.ButtonStyle();
        bb.up = button;
        bb.down = buttonDown;
        ui.add("default", bb);

        final Label.LabelStyle ls = new Label.LabelStyle(fontBody, Color.WHITE);
        ui.add("default", ls);
        ui.add("button", new Label.LabelStyle(fontButton, Color.WHITE));
        ui.add("title", new Label.LabelStyle(fontTitle, Color.WHITE));
        ui.add("dark", new Label.LabelStyle(fontBody, ink));
        ui.add("fun", new Label.LabelStyle(fontButton, ink));

        final Window.WindowStyle ws = new Window.WindowStyle(fontButton, ink, windowPatch);
        ui.add("default", ws);
        final Window.WindowStyle modal = new Window.WindowStyle(fontButton, ink, windowPatch);
        // tint returns a new drawable, giving the "dialog" style a 45% black overlay across the
        // stage behind the window.
        modal.stageBackground = dim.tint(new Color(0f, 0f, 0f, 0.45f));
        ui.add("dialog", modal);

        final TextField.TextFieldStyle tf = new TextField.TextFieldStyle();
        tf.font = fontButton;
        tf.fontColor = ink;
        tf.background = fieldPatch;
        tf.cursor = caret.tint(ink);
        tf.selection = highlight.tint(stampRed);
        ui.add("default", tf);

        final Slider.SliderStyle ss = new Slider.SliderStyle();
        ss.background = sliderPatch;
        ss.knob = sliderKnob;
        ss.knobBefore = sliderPatch;
        // Sliders built from the skin without a style name look up "default-horizontal" or
        // "default-vertical", so only horizontal sliders get a style here.
        ui.add("default-horizontal", ss);

        final ScrollPane.ScrollPaneStyle sp = new ScrollPane.ScrollPaneStyle();
        sp.vScrollKnob = scrollKnob;
        sp.hScrollKnob = scrollKnob;
        ui.add("default", sp);

        final CheckBox.CheckBoxStyle cb = new CheckBox.CheckBoxStyle();
        cb.checkboxOff = checkOff;
        cb.checkboxOn = checkOn;
        cb.font = fontBody;
        cb.fontColor = Color.WHITE;
        ui.add("default", cb);

        return ui;
    }

    /**
     * Adds the texture to the skin under its path, so disposing the skin frees it.
     */
    private TextureRegionDrawable texDraw(final Skin ui, final String path) {
        final Texture texture = new Texture(Gdx.files.internal(path));
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        ui.add(path, texture);
        return new TextureRegionDrawable(new TextureRegion(texture));
    }

    private NinePatchDrawable skiPatch(final Skin ui, final String path, final int inset) {
        final Texture texture = new Texture(Gdx.files.internal(path));
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        ui.add(path, texture);
        // The same inset on all four sides; with 18, the corners stay 18 pixels and only the
        // middle stretches.
        return new NinePatchDrawable(new NinePatch(new TextureRegion(texture), inset, inset, inset, inset));
    }

    @Override
    public void render(float deltaTime) {
        // Runs before act and draw, so a HUD attached this frame is updated and raised in front
        // before it is drawn.
        tickRadio();
        stage.act(deltaTime);
        Gdx.gl.glClearColor(0.42f, 0.58f, 0.72f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        Gdx.app.debug(LOG, "resize(" + width + ", " + height + ")");
        // Passing true centers the camera on the new viewport.
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void show() {
        Gdx.app.debug(LOG, "show()");
        // The stage goes first, so widgets consume clicks before this screen's own InputAdapter
        // methods see them.
        inputMultiplexer.addProcessor(stage);
        inputMultiplexer.addProcessor(this);
        Gdx.input.setInputProcessor(inputMultiplexer);
        // Catching BACK stops Android from handling the key itself, so subclasses can react to it
        // in keyDown.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
    }

    @Override
    public void hide() {
        Gdx.app.debug(LOG, "hide()");
        // Hiding ends the screen's resources; pause and resume only log.
        dispose();
    }

    @Override
    public void pause() {
        Gdx.app.debug(LOG, "pause()");
    }

    @Override
    public void resume() {
        Gdx.app.debug(LOG, "resume()");
    }

    @Override
    public void dispose() {
        Gdx.app.debug(LOG, "dispose()");
        stage.dispose();
        // The skin exists only if getSkin was called. Setting it to null keeps a second dispose
        // call from disposing it again.
        if (skin != null) {
            skin.dispose();
            skin = null;
        }
    }

    // shared button size helpers
    int getButtonWidth() { return this.buttonWidth; }
    int getButtonHeight() { return this.buttonHeight; }

    // Places the back icon in the top-left corner of the stage.
    void createBackButton() {
        // The 56-unit icon is scaled like the button sizes; at scaleFactor 2 it is 112 with 24
        // padding.
        float backSize = 56 * game.scaleFactor;
        backButton = hudGraffiti("assets/overworld/icon-back.png");
        Table backTbl = new Table();
        backTbl.setFillParent(true);
        // childrenOnly lets the full-screen table pass touches through everywhere except the
        // button itself.
        backTbl.setTouchable(Touchable.childrenOnly);
        backTbl.top().left();
        // No listener is attached here; screens that call this add their own click handling to
        // backButton.
        backTbl.add(backButton).pad(12 * game.scaleFactor).size(backSize);
        stage.addActor(backTbl);
    }

    // region radio HUD
    // Called every frame from render(); attaches the HUD once possible, then refreshes it and keeps it on top.
    void tickRadio() {
        // Retried every frame until attachRadio's conditions hold; after that, radioHud stays set.
        if (radioHud == null) {
            attachRadio();
        }
        if (radioHud == null) {
            return;
        }
        refreshRadio();
        // Raising it every frame keeps the HUD above actors that subclasses add to the stage
        // later.
        radioHud.toFront();
    }

    // Builds the HUD once the playlist exists and the radio icon is loaded; does nothing until then.
    private void attachRadio() {
        if (radioHud != null || game.playlist == null) {
            return;
        }
        // Returns without building anything until the asset manager reports the icon loaded, so
        // loading can finish in the background.
        if (!game.assetManager.isLoaded("assets/overworld/icon-radio.png", Texture.class)) {
            return;
        }
        Skin ui = getSkin();
        float w = stage.getWidth();
        float h = stage.getHeight();
        // radio icon size, relative to the shorter screen side
        float dim = Math.min(w, h) * 0.10f;

        // Example: a 1280x720 stage gives dim = 72, and the controls below get 72 * 0.72 = 51.84.
        radioHud = new Table(ui);
        radioHud.setFillParent(true);
        radioHud.setTouchable(Touchable.childrenOnly);
        radioHud.bottom().left();

        Image radio = hudGraffiti("assets/overworld/icon-radio.png");
        radio.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                playRadioClick();
                // Flips the shared static flag, so the panel's open state follows the player to
                // the next screen.
                radioOpen = !radioOpen;
                if (radioPanel != null) {
                    radioPanel.setVisible(radioOpen);
                }
            }
        });

        // The "fun" style is the button font in ink color; the text is filled in by refreshRadio.
        radioTitle = new Label("", ui, "fun");
        radioTitle.setAlignment(Align.left);

        Image prev = hudGraffiti("assets/overworld/icon-track-prev.png");
        prev.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                playRadioClick();
                game.playlist.previous();
                // Refreshing right away shows the new title and icon in the same frame as the
                // click.
                refreshRadio();
            }
        });
        musicMuteBtn = hudGraffiti("assets/overworld/icon-music-on.png");
        musicMuteBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                playRadioClick();
                game.playlist.toggleMusicMute();
                refreshRadio();
            }
        });
        Image next = hudGraffiti("assets/overworld/icon-track-next.png");
        next.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                playRadioClick();
                game.playlist.next();
                refreshRadio();
            }
        });
        // all three controls share one size
        float ctrl = dim * 0.72f;
        radioPanel = new Table(ui);
        // colspan(3) lets the title span the row of three controls beneath it.
        radioPanel.add(radioTitle).left().padBottom(4).colspan(3);
        radioPanel.row();
        radioPanel.add(prev).size(ctrl, ctrl).padRight(6);
        radioPanel.add(musicMuteBtn).size(ctrl, ctrl).padRight(6);
        radioPanel.add(next).size(ctrl, ctrl);
        radioPanel.setVisible(radioOpen); // remembered open across screens

        // At scaleFactor 1 the icon and panel sit 8 units from the left and bottom edges, and the
        // panel sits 4 units higher.
        float pad = 8 * game.scaleFactor;
        radioHud.add(radio).size(dim).padLeft(pad).padBottom(pad);
        radioHud.add(radioPanel).padLeft(pad).padBottom(4 + pad);

        stage.addActor(radioHud);
        refreshRadio();
    }

    // Syncs the HUD to current state: panel visibility, track title and music-mute icon.
    private void refreshRadio() {
        // Each null check allows calls before attachRadio has built the widgets or before the game
        // has a playlist.
        if (radioPanel != null) {
            radioPanel.setVisible(radioOpen);
        }
        if (radioTitle != null && game.playlist != null) {
            radioTitle.setText(game.playlist.title());
        }
        if (musicMuteBtn != null && game.playlist != null) {
            // Picks the icon from the playlist's current mute state, so it matches after a toggle
            // or after a screen change.
            String src = game.playlist.musicMuted() ? "assets/overworld/icon-music-mute.png"
                    : "assets/overworld/icon-music-on.png";
            // This builds a new drawable each call, and tickRadio calls it every frame, so the
            // icon follows any mute change made elsewhere.
            musicMuteBtn.setDrawable(new TextureRegionDrawable(
                    game.assetManager.get(src, Texture.class)));
        }
    }

    // Click sound for the radio controls, unless sound is muted.
    private void playRadioClick() {
        // The "mute" preference defaults to false, so the click plays unless sound was turned off.
        if (game.preferences.getBoolean("mute", false)) {
            return;
        }
        // If the sound is not loaded, AssetManager.get throws; the exception is swallowed, so the
        // click stays silent instead of crashing the handler.
        try {
            // Plays at the "fxVolume" preference, which defaults to full volume 1.0.
            game.assetManager.get("assets/sound/ui-radio.ogg", Sound.class)
                    .play(game.preferences.getFloat("fxVolume", 1.0f));
        } catch (Exception e) {
            // ignore
        }
    }
    // endregion

    // Wraps a texture loaded into the shared AssetManager in a scene2d image.
    Image hudGraffiti(String name) {
        Texture t = game.assetManager.get(name, Texture.class);
        // The filter is set on the shared texture, so every image that uses this asset is
        // affected.
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        Image img = new Image(new TextureRegionDrawable(new TextureRegion(t)));
        // Scaling.fit keeps the image's aspect ratio inside whatever size its table cell sets.
        img.setScaling(Scaling.fit);
        return img;
    }

    Label createTitleLabel(String titleText) {
        // Reads the skin field directly, so getSkin must have run first or skin is null.
        Label.LabelStyle style = new Label.LabelStyle(skin.getFont("title"), skin.getColor("white"));
        return new Label(titleText, style);
    }

    Label createButtonLabel(String buttonText) {
        // Builds a fresh style from the skin's "button" font in white, separate from the
        // registered "button" label style.
        Label.LabelStyle style = new Label.LabelStyle(skin.getFont("button"), skin.getColor("white"));
        return new Label(buttonText, style);
    }

}
