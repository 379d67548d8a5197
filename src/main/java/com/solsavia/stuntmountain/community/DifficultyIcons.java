package com.solsavia.stuntmountain.community;

/** Difficulty icon paths for course records. */
public class DifficultyIcons {

    public static String pathFor(CourseRecord c) {
        // The new icon takes priority; the skull is for courses past 100 plays that still have no
        // clears.
        if (c != null && c.isNewListing()) return "assets/overworld/icon-new.png";
        if (c != null && c.clears <= 0) {
            return "assets/overworld/diff-skull.png";
        }
        // A null record gets the green icon.
        return path(c == null ? 0 : c.skiDifficulty());
    }

    /** Direct path for a numeric skill index (as returned by CourseRecord.skiDifficulty()). */
    public static String path(int idx) {
        switch (idx) {
            case 1:  return "assets/overworld/diff-blue.png";
            case 2:  return "assets/overworld/diff-black.png";
            case 3:  return "assets/overworld/diff-double.png";
            case 4:  return "assets/overworld/diff-skull.png";
            // Index 0 and any unknown index use green.
            default: return "assets/overworld/diff-green.png";
        }
    }
}
