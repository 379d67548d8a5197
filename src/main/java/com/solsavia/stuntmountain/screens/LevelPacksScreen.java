/*
 * Lists the career level packs from the level config and, when an unlocked pack is tapped, refills
 * the same root table with that pack's levels. showPacks and showLevels each clear and rebuild
 * root, and openPack records which of the two is shown, so back() either returns to the pack list
 * or leaves for the menu. Unlock state, cleared counts and art are read from CareerProgress
 * whenever a view is built. Tapping an unlocked level starts a LevelScreen whose level list is the
 * whole pack.
 */
package com.solsavia.stuntmountain.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.Scaling;
import com.solsavia.stuntmountain.StuntMountain;
import com.solsavia.stuntmountain.community.CareerProgress;
import com.solsavia.stuntmountain.community.DifficultyIcons;
import com.solsavia.stuntmountain.level.FileLevelList;
import com.solsavia.stuntmountain.level.Level;
import com.solsavia.stuntmountain.level.LevelConfig;
import com.solsavia.stuntmountain.level.LevelPack;

import java.util.ArrayList;

/** Career: the level packs in order, and a pack's levels once it is opened. */
public class LevelPacksScreen extends AbstractScreen {

    /**
     * Created in show; showPacks and showLevels both rely on it existing before they clear it.
     */
    private Table root;
    /** The pack whose levels are shown, or null while the packs are. */
    private LevelPack openPack;

    public LevelPacksScreen(StuntMountain game) {
        super(game);
    }

    @Override
    public void show() {
        super.show();
        root = new Table(getSkin());
        root.setFillParent(true);
        root.top();
        stage.addActor(root);
        createBackButton();
        backButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                back();
            }
        });
        showPacks();
    }

    void showPacks() {
        // Clearing this makes the next back() leave for the menu instead of returning to the
        // packs.
        openPack = null;
        Skin skin = getSkin();
        float sf = game.scaleFactor;
        root.clear();
        root.add(createTitleLabel("Career")).pad(12 * sf);
        root.row();
        final LevelConfig config = CareerProgress.loadConfig();
        Table list = new Table(skin);
        for (final String file : config.levelPacks) {
            final LevelPack pack = CareerProgress.loadPack(file);
            // A pack that fails to load is skipped, so the list can be shorter than
            // config.levelPacks.
            if (pack == null) continue;
            // Kept final so the click listener below sees the unlock state as it was when the card
            // was built.
            final boolean unlocked = CareerProgress.get().isPackUnlocked(file, config);
            Table card = card(skin);
            card.add(image(CareerProgress.get().artForPack(file))).size(120 * sf).pad(6 * sf);
            Table text = new Table(skin);
            text.add(new Label(pack.name + (unlocked ? "" : "  (locked)"), skin, "fun")).left();
            text.row();
            Label description = new Label(pack.description, skin, "dark");
            description.setWrap(true);
            text.add(description).width(420 * sf).left();
            text.row();
            text.add(new Label(CareerProgress.get().clearedCount(pack) + " / " + pack.levelFilenames.size()
                + " cleared", skin, "dark")).left();
            card.add(text).expandX().left().pad(6 * sf);
            card.add(image(DifficultyIcons.path(pack.difficulty))).size(48 * sf).pad(6 * sf);
            // A locked card is dimmed to half alpha but stays touchable; its listener ignores the
            // click.
            if (!unlocked) card.getColor().a = 0.5f;
            card.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (unlocked) showLevels(pack);
                }
            });
            list.add(card).width(720 * sf).pad(6 * sf);
            list.row();
        }
        root.add(scroll(list)).expand().fill();
    }

    void showLevels(final LevelPack pack) {
        openPack = pack;
        Skin skin = getSkin();
        float sf = game.scaleFactor;
        root.clear();
        root.add(createTitleLabel(pack.name)).pad(12 * sf);
        root.row();
        // The pack's level files are parsed again each time the pack is opened.
        final ArrayList<Level> levels = loadLevels(pack);
        Table list = new Table(skin);
        for (int i = 0; i < levels.size(); i++) {
            final Level level = levels.get(i);
            // Unlock is decided by the level's index in pack order, while cleared is looked up by
            // its file.
            final boolean unlocked = CareerProgress.get().isLevelUnlocked(pack, i);
            boolean cleared = CareerProgress.get().isCleared(level.sourceFile);
            Table card = card(skin);
            // Example: the third level, cleared, unlocked and named Ridge, reads "✓  3. Ridge".
            card.add(new Label((cleared ? "\u2713  " : "") + (i + 1) + ". " + level.name
                + (unlocked ? "" : "  (locked)"), skin, "fun")).expandX().left().pad(10 * sf);
            if (!unlocked) card.getColor().a = 0.5f;
            card.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (!unlocked) return;
                    LevelScreen screen = new LevelScreen(game);
                    screen.setLevel(level);
                    // The whole pack is handed over as the list, so LevelScreen can offer the next
                    // level after a clear.
                    screen.setLevelList(new FileLevelList(levels));
                    game.setScreen(screen);
                }
            });
            list.add(card).width(720 * sf).pad(6 * sf);
            list.row();
        }
        root.add(scroll(list)).expand().fill();
    }

    /** The pack's levels in order, each knowing its file. */
    static ArrayList<Level> loadLevels(LevelPack pack) {
        ArrayList<Level> levels = new ArrayList<>();
        Json json = new Json();
        json.setIgnoreUnknownFields(true);
        for (String file : pack.levelFilenames) {
            Level level = json.fromJson(Level.class, Gdx.files.internal(file));
            level.sourceFile = file;
            levels.add(level);
        }
        return levels;
    }

    /**
     * Tables are only children-touchable by default, so the card is made touchable to receive its
     * own clicks; it borrows the window background from the skin.
     */
    private Table card(Skin skin) {
        Table card = new Table(skin);
        card.setBackground(skin.get(Window.WindowStyle.class).background);
        card.setTouchable(Touchable.enabled);
        return card;
    }

    /**
     * Scrolls vertically only, with bars that stay visible.
     */
    private ScrollPane scroll(Table list) {
        ScrollPane scroll = new ScrollPane(list, getSkin());
        scroll.setFadeScrollBars(false);
        scroll.setScrollingDisabled(true, false);
        return scroll;
    }

    /**
     * The path must already be loaded by the asset manager, since get does not load anything
     * itself.
     */
    private Image image(String path) {
        Image image = new Image(game.assetManager.get(path, Texture.class));
        image.setScaling(Scaling.fit);
        return image;
    }

    /**
     * Goes one level up: from a pack's levels back to the packs, and from the packs to the menu.
     */
    void back() {
        if (openPack != null) showPacks();
        else game.setScreen(new MenuScreen(game));
    }

    @Override
    public boolean keyUp(int keycode) {
        // Back and Escape share the back button's behaviour, including the step from levels to
        // packs.
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            back();
            return true;
        }
        return super.keyUp(keycode);
    }
}
