/*
 * Level pack data: text fields start empty, difficulty zero, no level file names.
 */
package com.solsavia.stuntmountain.level;

import java.util.ArrayList;

public class LevelPack {
    public String name = "";
    public String description = "";
    public int difficulty = 0;
    public ArrayList<String> levelFilenames = new ArrayList<String>();
}
