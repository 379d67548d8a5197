/*
 * Holds an ordered list of level pack strings, empty at start.
 */
package com.solsavia.stuntmountain.level;

import java.util.ArrayList;

public class LevelConfig {
    public ArrayList<String> levelPacks = new ArrayList<String>();
}
