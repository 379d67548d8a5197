/*
 * Plays one level inside a RunSimulation. Each frame it turns keys and touch zones into lean
 * controls, advances the simulation, moves the camera, and draws the world and an optional ghost
 * under the stage HUD. The mode follows from what was set before show: an EditorDocument means a
 * playtest, a level with a sourceFile is career, and anything else is a Course World course. The
 * mode decides where onClear records a clear and where leave goes. Restart and Next build a fresh
 * LevelScreen carrying the same list and document rather than resetting this one.
 */
package com.solsavia.stuntmountain.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.solsavia.stuntmountain.StuntMountain;
import com.solsavia.stuntmountain.community.CareerProgress;
import com.solsavia.stuntmountain.community.CourseCatalog;
import com.solsavia.stuntmountain.community.DisplayNames;
import com.solsavia.stuntmountain.community.GhostStore;
import com.solsavia.stuntmountain.community.LocalPodium;
import com.solsavia.stuntmountain.community.PodiumBoard;
import com.solsavia.stuntmountain.editor.EditorDocument;
import com.solsavia.stuntmountain.level.ILevelList;
import com.solsavia.stuntmountain.level.Level;
import com.solsavia.stuntmountain.settings.DrawSettings;
import com.solsavia.stuntmountain.sim.RunSimulation;
import com.solsavia.stuntmountain.sim.RunTape;
import com.solsavia.stuntmountain.sim.SkierModel;
import com.solsavia.stuntmountain.ui.PodiumDialog;
import com.solsavia.stuntmountain.ui.RateLevelDialog;
import com.solsavia.stuntmountain.web.CourseApi;

/**
 * Plays one level: an editor playtest, a career level or a Course World course. Drives and draws
 * the run, and records a clear the way its mode asks.
 */
public class LevelScreen extends AbstractScreen {
    private static final String LOG = LevelScreen.class.getSimpleName();

    private Level level;
    private ILevelList levelList;
    private EditorDocument document;

    /**
     * Created in show from the level set beforehand, so setLevel must be called before the screen
     * is set.
     */
    private RunSimulation sim;
    private OrthographicCamera camera;
    private ShapeRenderer shapes;
    /**
     * Loaded in show under layoutKey; null when there is no key or nothing is stored.
     */
    GhostStore.Ghost ghost;
    /**
     * Scratch arrays, reused every frame to pass one ghost frame's part positions and angles to
     * SkierModel.draw without allocating.
     */
    private final float[] gx = new float[RunTape.PARTS], gy = new float[RunTape.PARTS], ga = new float[RunTape.PARTS];
    /**
     * World rectangle visible through the camera, recomputed in frame; used to paint the sky and
     * passed to sim.draw.
     */
    private final Rectangle view = new Rectangle();
    /**
     * Current zoom, eased toward a speed-based target in frame; it starts at minScale in show.
     */
    private float scale;
    /** Touch zone held by each pointer: -1 lean back, 1 lean forward, 0 none. */
    private final int[] zones = new int[10];

    private Label timeLabel;
    private Label pointsLabel;
    /**
     * Set once on a clear or a crash, so the end is handled a single time and controls stay
     * released afterwards.
     */
    private boolean ended;

    public LevelScreen(StuntMountain game) {
        super(game);
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setLevelList(ILevelList levelList) {
        this.levelList = levelList;
    }

    public void setEditorPlaytest(EditorDocument document) {
        this.document = document;
    }

    public RunSimulation simulation() {
        return sim;
    }

    /** Podium and ghost key: the course id, else the career level's file. */
    String layoutKey() {
        // A non-empty courseId wins; an empty or null one falls back to sourceFile, which can
        // itself be null, as layoutKey's null check in show allows.
        return level.courseId != null && level.courseId.length() > 0 ? level.courseId : level.sourceFile;
    }

    private boolean isCareer() {
        // A playtest never counts as career, even when its level has a sourceFile.
        return document == null && level.sourceFile != null;
    }

    @Override
    public void show() {
        super.show();
        // uiAtlas belongs to AbstractScreen and is fetched here only when it is not already set.
        if (uiAtlas == null) uiAtlas = game.assetManager.get("assets/packedimages/ui.atlas", TextureAtlas.class);
        shapes = new ShapeRenderer();
        camera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        scale = game.drawSettings.minScale;
        sim = new RunSimulation(level, game);
        // A play is counted only for Course World courses, not for playtests or career levels.
        if (document == null && !isCareer() && level.courseId != null) CourseCatalog.get().recordPlay(level.courseId);
        ghost = layoutKey() == null ? null : GhostStore.get().load(layoutKey(), GhostStore.TIME);
        buildHud();
    }

    private void buildHud() {
        float sf = game.scaleFactor;
        Table hud = new Table(getSkin());
        hud.setFillParent(true);
        hud.top();
        Table panel = new Table(getSkin());
        panel.setBackground(new NinePatchDrawable(uiAtlas.createPatch("background")));
        timeLabel = createButtonLabel("0.00");
        pointsLabel = createButtonLabel("0");
        panel.add(timeLabel).width(110 * sf).pad(6 * sf);
        panel.add(pointsLabel).width(110 * sf).pad(6 * sf);
        hud.add(panel).padTop(10 * sf).expandX();
        hud.add(button("Restart", new Runnable() {
            @Override public void run() { restart(); }
        })).top().right().pad(10 * sf);
        stage.addActor(hud);
        createBackButton();
        backButton.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) { leave(); }
        });
    }

    private TextButton button(String text, final Runnable action) {
        TextButton button = new TextButton(text, getSkin());
        button.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) { action.run(); }
        });
        return button;
    }

    @Override
    public void render(float delta) {
        if (!ended) {
            // Arrow keys and held touch zones are combined with OR, so back and forward can both
            // be true at once.
            boolean back = Gdx.input.isKeyPressed(Input.Keys.LEFT);
            boolean forward = Gdx.input.isKeyPressed(Input.Keys.RIGHT);
            for (int zone : zones) {
                back |= zone < 0;
                forward |= zone > 0;
            }
            sim.setControls(back, forward);
        } else {
            // After the end the controls are released, but the simulation keeps advancing below,
            // so the skier still moves on screen.
            sim.setControls(false, false);
        }
        sim.advance(delta);
        frame(delta);
        Gdx.gl.glClearColor(0.529f, 0.808f, 0.980f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        drawWorld();
        timeLabel.setText(PodiumBoard.formatTime(sim.timeMs()));
        pointsLabel.setText(PodiumBoard.formatScore(sim.points()));
        // The clear is checked before the crash, so a frame that reports both counts as a clear.
        if (!ended && sim.isCleared()) {
            ended = true;
            onClear();
        } else if (!ended && sim.isCrashed()) {
            ended = true;
            showEnd("Crashed!", false);
        }
        // A playtest's clear has already handed over to the editor and disposed this stage.
        if (game.getScreen() != this) return;
        tickRadio();
        stage.act(delta);
        stage.draw();
    }

    /** Follows the torso, zooming out with speed, framed as the editor frames the start. */
    private void frame(float delta) {
        DrawSettings ds = game.drawSettings;
        float w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
        if (w <= 0 || h <= 0) return;
        // Example: with minScale 1, maxScale 2 and the torso at half of maxSpeedForMaxScale, the
        // target is 1.5; any speed at or above the limit gives maxScale.
        float target = ds.minScale + (ds.maxScale - ds.minScale)
            * Math.min(1f, sim.torsoVelocity().len() / ds.maxSpeedForMaxScale);
        // Eases by the fraction delta * 2: at 60 fps that closes about 3.3% of the gap per frame,
        // and a frame of 0.5 s or longer snaps straight to the target.
        scale += (target - scale) * Math.min(1f, delta * 2f);
        float aspect = w / h;
        camera.viewportWidth = w;
        camera.viewportHeight = h;
        // zoom is world units per pixel, so the visible height h * zoom = 2 * extentsFactor *
        // aspect * scale does not depend on the window's pixel height.
        camera.zoom = 2f * ds.extentsFactor * aspect * scale / h;
        float xAdjust = 0f;
        // Only control area type 2 shifts the camera sideways; at an aspect of 1.6666667 the shift
        // is exactly viewportOffsetX * scale, and it grows with wider screens.
        if (game.preferences.getInteger("controlAreaType", game.levelSettings.defaultControlAreaType) == 2) {
            xAdjust = ds.viewportOffsetX * scale * (aspect / 1.6666667f);
        }
        Vector2 torso = sim.torsoPosition();
        // The camera sits viewportOffsetY * scale below the torso, so the skier appears above the
        // centre.
        camera.position.set(torso.x + xAdjust, torso.y - ds.viewportOffsetY * scale, 0);
        camera.update();
        view.set(camera.position.x - w * camera.zoom * 0.5f, camera.position.y - h * camera.zoom * 0.5f,
            w * camera.zoom, h * camera.zoom);
    }

    private void drawWorld() {
        shapes.setProjectionMatrix(camera.combined);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        // The bottom corners take low and the top corners take high, giving a vertical sky
        // gradient over the view.
        Color low = new Color(0.75f, 0.88f, 0.98f, 1f), high = new Color(0.36f, 0.62f, 0.9f, 1f);
        shapes.rect(view.x, view.y, view.width, view.height, low, low, high, high);
        sim.draw(shapes, view, game.drawSettings.circleSeg);
        if (ghost != null && ghost.tape.size() > 0) {
            // After n steps the skier stands at tape frame n - 1.
            int f = Math.max(0, Math.min(sim.steps() - 1, ghost.tape.size() - 1));
            for (int p = 0; p < RunTape.PARTS; p++) {
                gx[p] = ghost.tape.x(f, p);
                gy[p] = ghost.tape.y(f, p);
                ga[p] = ghost.tape.angle(f, p);
            }
            SkierModel.draw(shapes, game.skiSettings, game.bipedSettings, gx, gy, ga, ghost.tape.skiLeft(f),
                ghost.tape.skiRight(f), 0.35f, game.drawSettings.circleSeg);
        }
        shapes.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    /** Records the clear as this run's mode asks, then shows what comes next. */
    void onClear() {
        final int timeMs = sim.timeMs();
        final int points = sim.points();
        String key = layoutKey();
        GhostStore.get().offer(key, sim.tape(), timeMs, points);
        if (document != null) {
            document.creatorCleared = true;
            CourseCatalog.get().recordClear(document.id, true);
            // Switching screens here disposes this stage, which is why render returns early after
            // a playtest clear.
            game.setScreen(new LegacyEditorScreen(game, document));
            return;
        }
        final String name = DisplayNames.get(game);
        String message = "Cleared!  " + PodiumBoard.formatTime(timeMs) + "   " + PodiumBoard.formatScore(points);
        if (isCareer()) {
            CareerProgress.get().markCleared(level.sourceFile);
            LocalPodium.get().submit(key, name, timeMs, points);
            showEnd(message, true);
            new PodiumDialog(game, getSkin(), uiAtlas, game.scaleFactor, key, name, timeMs, points).show(stage);
            return;
        }
        LocalPodium.get().submit(key, name, timeMs, points);
        showEnd(message, true);
        CourseCatalog.get().recordClear(level.courseId, false, name, timeMs, points, new CourseApi.BoardCallback() {
            @Override
            public void done(boolean ok, PodiumBoard board) {
                // The callback can arrive after the player has left this screen; the dialogs are
                // then skipped.
                if (game.getScreen() != LevelScreen.this) return;
                final RateLevelDialog rate = new RateLevelDialog(getSkin(), level, uiAtlas, game.scaleFactor, game.assetManager);
                // The Done button carries a null result.
                rate.button(new TextButton("Done", getSkin()), null);
                new PodiumDialog(game, getSkin(), uiAtlas, game.scaleFactor, level.courseId, name, timeMs, points) {
                    @Override
                    protected void result(Object object) {
                        super.result(object);
                        // The rating dialog opens only once the podium dialog is closed, through
                        // this result override.
                        rate.show(stage);
                    }
                }.show(stage);
            }
        });
    }

    private void showEnd(String message, boolean cleared) {
        Gdx.app.debug(LOG, message);
        float sf = game.scaleFactor;
        Table root = new Table(getSkin());
        root.setFillParent(true);
        Table box = new Table(getSkin());
        box.setBackground(new NinePatchDrawable(uiAtlas.createPatch("background")));
        box.add(createTitleLabel(message)).colspan(3).pad(12 * sf);
        box.row();
        // Next appears only after a clear and only when the list has a level after this one.
        if (cleared && levelList != null && levelList.hasNextLevel(level)) {
            box.add(button("Next", new Runnable() {
                @Override public void run() { play(levelList.getNextLevel(level)); }
            })).pad(8 * sf);
        }
        box.add(button("Restart", new Runnable() {
            @Override public void run() { restart(); }
        })).pad(8 * sf);
        box.add(button("Back", new Runnable() {
            @Override public void run() { leave(); }
        })).pad(8 * sf);
        root.add(box);
        stage.addActor(root);
    }

    void play(Level next) {
        // A new screen copies the list and the document, so Next or Restart from a playtest stays
        // a playtest.
        LevelScreen screen = new LevelScreen(game);
        screen.setLevel(next);
        screen.setLevelList(levelList);
        screen.setEditorPlaytest(document);
        game.setScreen(screen);
    }

    void restart() {
        // Restart builds a brand-new screen, so the simulation, ghost, zones and ended flag all
        // start over.
        play(level);
    }

    void leave() {
        // A playtest returns to the editor, career to the pack list, and anything else to Course
        // World.
        if (document != null) game.setScreen(new LegacyEditorScreen(game, document));
        else if (isCareer()) game.setScreen(new LevelPacksScreen(game));
        else game.setScreen(new CourseWorldScreen(game));
    }

    @Override
    public boolean keyDown(int keycode) {
        // Jumping happens on key down, while restart and leaving below happen on key up.
        if (keycode == Input.Keys.UP || keycode == Input.Keys.SPACE) {
            sim.jump();
            return true;
        }
        return super.keyDown(keycode);
    }

    @Override
    public boolean keyUp(int keycode) {
        if (keycode == Input.Keys.R) {
            restart();
            return true;
        }
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            leave();
            return true;
        }
        return super.keyUp(keycode);
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Pointers beyond the ten tracked zones are not handled here.
        if (pointer >= zones.length) return false;
        // Example: on a 1280-pixel-wide screen, x below 426.7 leans back, x above 853.3 leans
        // forward, and the middle third jumps without holding a zone.
        float third = Gdx.graphics.getWidth() / 3f;
        if (screenX < third) zones[pointer] = -1;
        else if (screenX > third * 2f) zones[pointer] = 1;
        else sim.jump();
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // Lifting a pointer releases its zone, so a lean lasts only as long as the touch.
        if (pointer < zones.length) zones[pointer] = 0;
        return true;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Both are null if the screen was never shown.
        if (sim != null) sim.dispose();
        if (shapes != null) shapes.dispose();
    }
}
