/*
 * Checks the shipped career data and its unlock rules, reading pack and level files through the
 * headless application's internal files. A test loads the config for its pack list, loads packs
 * from it, and then asks CareerProgress.get() what is unlocked as clears are marked. Both tests
 * that mark clears use that same CareerProgress.get() object, and neither resets what it marked.
 */
package com.solsavia.stuntmountain.community;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Json;
import com.solsavia.stuntmountain.HeadlessGdx;
import com.solsavia.stuntmountain.level.FileLevelList;
import com.solsavia.stuntmountain.level.Level;
import com.solsavia.stuntmountain.level.LevelConfig;
import com.solsavia.stuntmountain.level.LevelPack;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.*;

/** The career's rules on the shipped data, with developer mode off. */
public class CareerProgressTest {

    @BeforeClass
    public static void start() {
        HeadlessGdx.start();
        DevMode.set(false);
    }

    /**
     * Reads each level file of the pack, in the listed order, with libGDX Json. sourceFile is set
     * by hand because it is the key the tests pass to markCleared.
     */
    private static ArrayList<Level> levels(LevelPack pack) {
        ArrayList<Level> levels = new ArrayList<>();
        for (String file : pack.levelFilenames) {
            Level level = new Json().fromJson(Level.class, Gdx.files.internal(file));
            level.sourceFile = file;
            levels.add(level);
        }
        return levels;
    }

    @Test
    public void everyShippedPackAndLevelLoads() {
        LevelConfig config = CareerProgress.loadConfig();
        // Exactly two packs are expected, since the unlock test reads pack 0 and pack 1.
        assertEquals(2, config.levelPacks.size());
        for (String file : config.levelPacks) {
            LevelPack pack = CareerProgress.loadPack(file);
            assertTrue(pack.levelFilenames.size() >= 2);
            for (Level level : levels(pack)) {
                // Every level needs a first chain of at least three points and a finish to the
                // right of the start.
                assertTrue(level.polyLines.length > 0 && level.polyLines[0].points.length > 2);
                assertTrue(level.endX > level.startX);
            }
        }
    }

    @Test
    public void packsAndLevelsUnlockInOrder() {
        LevelConfig config = CareerProgress.loadConfig();
        LevelPack first = CareerProgress.loadPack(config.levelPacks.get(0));
        CareerProgress career = CareerProgress.get();
        // Worked through: at first only pack 0 and its level 0 are open. Clearing level 0 opens
        // level 1 but not pack 1. Clearing every level of pack 0 opens pack 1.
        assertTrue(career.isPackUnlocked(config.levelPacks.get(0), config));
        assertFalse(career.isPackUnlocked(config.levelPacks.get(1), config));
        assertTrue(career.isLevelUnlocked(first, 0));
        assertFalse(career.isLevelUnlocked(first, 1));
        career.markCleared(first.levelFilenames.get(0));
        assertTrue(career.isLevelUnlocked(first, 1));
        assertFalse(career.isPackUnlocked(config.levelPacks.get(1), config));
        for (String file : first.levelFilenames) career.markCleared(file);
        assertEquals(first.levelFilenames.size(), career.clearedCount(first));
        assertTrue(career.isPackUnlocked(config.levelPacks.get(1), config));
    }

    @Test
    public void fileLevelListGivesTheNextLevelOnlyOnceCleared() {
        LevelPack second = CareerProgress.loadPack(CareerProgress.loadConfig().levelPacks.get(1));
        ArrayList<Level> levels = levels(second);
        FileLevelList list = new FileLevelList(levels);
        // While level 0 is uncleared, the list reports no next level, and getNextLevel gives null
        // rather than the locked level.
        assertFalse(list.hasNextLevel(levels.get(0)));
        assertNull(list.getNextLevel(levels.get(0)));
        CareerProgress.get().markCleared(levels.get(0).sourceFile);
        // assertSame: the list hands back the very Level object it was built with.
        assertSame(levels.get(1), list.getNextLevel(levels.get(0)));
        assertFalse("the last level has none", list.hasNextLevel(levels.get(levels.size() - 1)));
    }
}
