/*
 * Runs the real game on the LWJGL3 desktop backend and drives it from its own render loop. An
 * anonymous StuntMountain runs one queued script step on every fifth frame, after super.render has
 * drawn. A step that throws saves its throwable and exits the app. The Lwjgl3Application
 * constructor returns only when the app ends, and the test then rethrows the saved throwable on
 * its own thread. Steps depend on order: the resize check expects the menu still showing after
 * radio, and the last step clicks the exit icon.
 */
package com.solsavia.stuntmountain.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.solsavia.stuntmountain.StuntMountain;
import com.solsavia.stuntmountain.community.CareerProgress;
import com.solsavia.stuntmountain.community.CourseCatalog;
import com.solsavia.stuntmountain.community.CourseRecord;
import com.solsavia.stuntmountain.community.DevMode;
import com.solsavia.stuntmountain.community.GhostStore;
import com.solsavia.stuntmountain.community.LocalPodium;
import com.solsavia.stuntmountain.editor.EditorDocument;
import com.solsavia.stuntmountain.level.FileLevelList;
import com.solsavia.stuntmountain.level.Level;
import com.solsavia.stuntmountain.level.Point;
import com.solsavia.stuntmountain.web.CourseApi;
import org.junit.Test;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.function.Predicate;

import static org.junit.Assert.*;

/**
 * The real game on the desktop backend (under Xvfb in CI): it starts, shows its screens, and the
 * settings and the run's clears work as a player drives them.
 */
public class GameGlTest {

    /**
     * Steps are run first in, first out, one per fifth frame.
     */
    private final ArrayDeque<Runnable> script = new ArrayDeque<>();
    private Throwable failure;
    /**
     * frames counts every render. idle counts polls that found the script empty.
     */
    private int frames;
    private int idle;

    private StuntMountain game;

    @Test
    public void startsShowsItsScreensAndRecordsClears() throws Throwable {
        // Only files and preferences from earlier runs are wiped. This refuses unless home and the
        // working folder sit under target/, and no headless app is started here.
        com.solsavia.stuntmountain.HeadlessGdx.wipe();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(1280, 720);
        // A foreground FPS of 0 with vsync off leaves frames uncapped, so the script paces itself
        // by frame count.
        config.setForegroundFPS(0);
        config.useVsync(false);
        game = new StuntMountain() {
            @Override
            public void render() {
                super.render();
                // Each step gets four rendered frames after the one before it, so a screen it set
                // is drawn before the next step runs.
                if (++frames % 5 != 0) return;
                try {
                    Runnable next = script.poll();
                    if (next != null) next.run();
                    else if (++idle > 20) throw new AssertionError("the exit X did not end the game");
                } catch (Throwable t) {
                    failure = t;
                    Gdx.app.exit();
                }
            }
        };
        script.add(this::radio);
        // The resize is its own step, so the window has rendered at 900×700 before the next step
        // checks it.
        script.add(() -> Gdx.graphics.setWindowedMode(900, 700));
        script.add(this::resizedMenuTakesTouchesWhereItDraws);
        script.add(this::courseWorldCards);
        script.add(this::editorUndo);
        script.add(() -> {
            ErrorScreen error = new ErrorScreen(game, "Could not open that draft.");
            game.setScreen(error);
            assertTrue(shows(error.stage.getRoot(), "Could not open that draft."));
        });
        script.add(this::settings);
        script.add(this::playtestClear);
        script.add(this::courseWorldClear);
        script.add(this::careerClearAndGhost);
        script.add(() -> game.setScreen(new MenuScreen(game)));
        script.add(() -> clickIcon(((MenuScreen) game.getScreen()).stage.getRoot(), "exit-x.png"));
        new Lwjgl3Application(game, config);
        if (failure != null) throw failure;
        // An empty script proves every step ran and the game did not end early.
        assertTrue("the script ran to its end", script.isEmpty());
    }

    /** The menu's radio through its own controls: next, previous, music mute and back on. */
    private void radio() {
        assertTrue(game.getScreen() instanceof MenuScreen);
        Group hud = ((MenuScreen) game.getScreen()).stage.getRoot();
        // Next changes the track title, and previous brings it back. The music-on icon mutes, and
        // the mute icon then turns music back on.
        String first = game.playlist.title();
        clickIcon(hud, "icon-track-next.png");
        assertNotEquals(first, game.playlist.title());
        clickIcon(hud, "icon-track-prev.png");
        assertEquals(first, game.playlist.title());
        clickIcon(hud, "icon-music-on.png");
        assertTrue(game.playlist.musicMuted());
        clickIcon(hud, "icon-music-mute.png");
        assertFalse(game.playlist.musicMuted());
    }

    /** After the window is resized, its top-right corner is still the stage's top-right corner. */
    private void resizedMenuTakesTouchesWhereItDraws() {
        Stage stage = ((MenuScreen) game.getScreen()).stage;
        assertEquals(900, Gdx.graphics.getWidth());
        // Screen y runs down, so (900, 0) is the window's top right. In stage coordinates, with y
        // up, that is (width, height).
        Vector2 corner = stage.screenToStageCoordinates(new Vector2(900, 0));
        assertEquals(stage.getWidth(), corner.x, 1f);
        assertEquals(stage.getHeight(), corner.y, 1f);
        // The window goes back to 1280×720 for the steps that follow.
        Gdx.graphics.setWindowedMode(1280, 720);
    }

    /** A saved draft's card is on the drafts list; cleared and posted, it is in Course World. */
    private void courseWorldCards() {
        EditorDocument doc = draft("Card Hill");
        // true opens the drafts list, and the unflagged constructor opens the published Course
        // World.
        CourseWorldScreen drafts = new CourseWorldScreen(game, CourseCatalog.SORT_NEWEST, true);
        game.setScreen(drafts);
        assertTrue(shows(drafts.stage.getRoot(), "Card Hill"));
        CourseCatalog.get().recordClear(doc.id, true);
        assertNull(CourseCatalog.get().publish(doc.id));
        CourseWorldScreen world = new CourseWorldScreen(game);
        game.setScreen(world);
        assertTrue(shows(world.stage.getRoot(), "Card Hill"));
        CourseCatalog.get().deleteCourse(doc.id);
    }

    /** A line, then a tree: each Z takes back one edit, the third finds none left, Y redoes the line. */
    private void editorUndo() {
        LegacyEditorScreen editor = new LegacyEditorScreen(game);
        game.setScreen(editor);
        // Two taps draw a line from (300,360) to (600,420). The Tree button switches the tool, and
        // a tap at (450,390) places a tree.
        editor.touchDown(300, 360, 0, 0);
        editor.touchUp(300, 360, 0, 0);
        editor.touchDown(600, 420, 0, 0);
        editor.touchUp(600, 420, 0, 0);
        click(editor.stage.getRoot(), "Tree");
        editor.touchDown(450, 390, 0, 0);
        editor.touchUp(450, 390, 0, 0);
        // The first Z takes back the tree and the second the line. The third Z finds nothing, and
        // Y brings the line back.
        editor.keyUp(Input.Keys.Z);
        editor.keyUp(Input.Keys.Z);
        assertFalse(shows(editor.stage.getRoot(), "Nothing to undo"));
        editor.keyUp(Input.Keys.Z);
        assertTrue(shows(editor.stage.getRoot(), "Nothing to undo"));
        editor.keyUp(Input.Keys.Y);
        editor.keyUp(Input.Keys.ESCAPE);
        // Leaving with Escape is expected to have saved the draft, read back as the first of
        // drafts(): one line and no trees.
        EditorDocument saved = CourseCatalog.get().loadDraft(CourseCatalog.get().drafts().get(0).id);
        assertEquals(1, saved.polyLines.size());
        assertEquals(0, saved.trees.size());
        CourseCatalog.get().deleteCourse(saved.id);
    }

    private void settings() {
        SettingsScreen screen = new SettingsScreen(game);
        game.setScreen(screen);
        screen.stage.setKeyboardFocus(screen.urlField);
        // Characters go in through the stage, so the field's own listener handles them. The test
        // expects the API URL to follow the field with no confirm step.
        for (char c : "http://127.0.0.1:9".toCharArray()) screen.stage.keyTyped(c);
        assertEquals("http://127.0.0.1:9", CourseApi.baseUrl());
        screen.musicSlider.setValue(0.2f);
        // 0.45 is only the fallback when no volume was ever stored.
        assertEquals(0.2f, game.preferences.getFloat("musicVolume", 0.45f), 0.001f);
        screen.devBox.setChecked(false);
        assertFalse(DevMode.isOn());
        screen.devBox.setChecked(true);
        assertTrue(DevMode.isOn());
        // Course World below stays local.
        screen.stage.setKeyboardFocus(screen.urlField);
        // 18 backspaces is the full length of the typed URL, which leaves the field empty.
        for (int i = 0; i < 18; i++) screen.stage.keyTyped('\b');
        assertFalse(CourseApi.isConfigured());
        // Escape leaves, though the URL field still has the keyboard.
        screen.stage.keyUp(Input.Keys.ESCAPE);
        assertTrue(game.getScreen() instanceof MenuScreen);
    }

    /** A draft with a gentle slope and a finish, saved as the editor saves it. */
    private EditorDocument draft(String name) {
        // The terrain is flat from x -3 to 0 and then falls to (40,-6), with the finish at x 20 on
        // the slope.
        EditorDocument doc = CourseCatalog.get().newDraft("Tester");
        doc.name = name;
        EditorDocument.EditorPolyLine line = new EditorDocument.EditorPolyLine();
        line.points.add(new Point(-3f, 0f));
        line.points.add(new Point(0f, 0f));
        line.points.add(new Point(40f, -6f));
        doc.polyLines.add(line);
        doc.endX = 20f;
        CourseCatalog.get().saveDraft(doc);
        return doc;
    }

    /** Runs the screen's own simulation to its end, then lets the screen see it. */
    private void finish(LevelScreen screen) {
        // The cap is 1,800 steps, 30 seconds at 60 steps per second, so a run that never clears
        // fails rather than hangs. One render then lets the screen react to the clear.
        for (int i = 0; i < 60 * 30 && !screen.simulation().isCleared(); i++) screen.simulation().step();
        assertTrue("the run clears", screen.simulation().isCleared());
        screen.render(1f / 60f);
    }

    private void playtestClear() {
        EditorDocument doc = draft("Playtest Hill");
        // A freshly saved draft is uncleared, so publish refuses it. After the playtest clear, the
        // draft is creatorCleared, the game is back in the editor, and publish succeeds.
        assertNotNull(CourseCatalog.get().publish(doc.id));
        LevelScreen screen = new LevelScreen(game);
        Level level = doc.toPlayableLevel();
        level.editorPlaytest = true;
        screen.setLevel(level);
        screen.setEditorPlaytest(doc);
        game.setScreen(screen);
        finish(screen);
        assertTrue(doc.creatorCleared);
        assertTrue(game.getScreen() instanceof LegacyEditorScreen);
        assertNull(CourseCatalog.get().publish(doc.id));
    }

    private void courseWorldClear() {
        EditorDocument doc = draft("World Hill");
        // The clear is recorded first because publish refuses an uncleared course.
        CourseCatalog.get().recordClear(doc.id, true);
        assertNull(CourseCatalog.get().publish(doc.id));
        Level level = CourseCatalog.get().loadPlayable(doc.id);
        LevelScreen screen = new LevelScreen(game);
        screen.setLevel(level);
        game.setScreen(screen);
        CourseRecord record = CourseCatalog.get().find(doc.id);
        // Showing the screen already counts one play. Only finishing counts the clear and adds a
        // podium time.
        assertEquals(1, record.plays);
        finish(screen);
        assertEquals(1, record.clears);
        assertEquals(1, LocalPodium.get().boards.get(doc.id).times.size());
    }

    private void careerClearAndGhost() {
        ArrayList<Level> levels = LevelPacksScreen.loadLevels(CareerProgress.loadPack("assets/data/packs/icebox.json"));
        Level first = levels.get(0);
        LevelScreen screen = new LevelScreen(game);
        screen.setLevel(first);
        screen.setLevelList(new FileLevelList(levels));
        game.setScreen(screen);
        // A ghost is shown only after a clear. Clearing stores a time ghost keyed by the level's
        // sourceFile.
        assertNull("no ghost before the first clear", screen.ghost);
        finish(screen);
        assertTrue(CareerProgress.get().isCleared(first.sourceFile));
        assertNotNull(GhostStore.get().load(first.sourceFile, GhostStore.TIME));
        click(screen.stage.getRoot(), "Next");
        Screen next = game.getScreen();
        assertTrue(next instanceof LevelScreen);
        // "Next" opens level 1, whose layoutKey is its sourceFile.
        assertEquals(levels.get(1).sourceFile, ((LevelScreen) next).layoutKey());
        LevelScreen again = new LevelScreen(game);
        again.setLevel(first);
        game.setScreen(again);
        assertNotNull("the best run rides along", again.ghost);
    }

    /** A label holding the text is on the screen. */
    private static boolean shows(Group group, String text) {
        for (Actor actor : group.getChildren()) {
            if (actor instanceof Label && ((Label) actor).getText().toString().contains(text)) return true;
            if (actor instanceof Group && shows((Group) actor, text)) return true;
        }
        return false;
    }

    /** Clicks the first actor that matches, as a tap on it does. */
    private static boolean click(Group group, Predicate<Actor> which) {
        for (Actor actor : group.getChildren()) {
            if (which.test(actor)) {
                for (EventListener listener : actor.getListeners()) {
                    if (listener instanceof ClickListener) ((ClickListener) listener).clicked(null, 0, 0);
                }
                return true;
            }
            if (actor instanceof Group && click((Group) actor, which)) return true;
        }
        return false;
    }

    private static void click(Group group, String text) {
        // A button matches only on its exact text.
        assertTrue(text, click(group, actor -> actor instanceof TextButton
            && text.equals(((TextButton) actor).getText().toString())));
    }

    /** Clicks the image that shows this overworld icon. */
    private void clickIcon(Group group, String icon) {
        // Matching is by texture identity, so only an image drawn from the asset manager's loaded
        // texture counts.
        Texture texture = game.assetManager.get("assets/overworld/" + icon, Texture.class);
        assertTrue(icon, click(group, actor -> actor instanceof Image
            && ((Image) actor).getDrawable() instanceof TextureRegionDrawable
            && ((TextureRegionDrawable) ((Image) actor).getDrawable()).getRegion().getTexture() == texture));
    }
}
