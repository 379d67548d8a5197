/*
 * Contract for asking about and fetching the level after another.
 */
package com.solsavia.stuntmountain.level;

public interface ILevelList {

    Level getNextLevel(Level currentLevel);

    boolean hasNextLevel(Level currentLevel);
}
