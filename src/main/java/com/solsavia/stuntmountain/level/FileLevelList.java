/*
 * Steps through an ordered level list, offering the entry after the current one only if it exists
 * and, when both levels have source files, the current file is cleared.
 */
package com.solsavia.stuntmountain.level;

import com.solsavia.stuntmountain.community.CareerProgress;

import java.util.List;

public class FileLevelList implements ILevelList {

    private List<Level> levels;

    public FileLevelList(List<Level> levels) {
        this.levels = levels;
    }

    @Override
    public Level getNextLevel(Level currentLevel) {
        if(!hasNextLevel(currentLevel)) {
            return null;
        }

        return levels.get(levels.indexOf(currentLevel) + 1);
    }

    @Override
    public boolean hasNextLevel(Level currentLevel) {
        if(levels == null || currentLevel == null) {
            return false;
        }

        int currentIndex = levels.indexOf(currentLevel);
        // Not found gives -1; with three levels, index 2 meets 2 >= 2, so the last level has no
        // next.
        if(currentIndex < 0 || currentIndex >= levels.size() - 1) {
            return false;
        }

        Level next = levels.get(currentIndex + 1);
        if(next.sourceFile != null && currentLevel.sourceFile != null) {
            return CareerProgress.get().isCleared(currentLevel.sourceFile);
        }

        return true;
    }
}
