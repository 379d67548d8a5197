/*
 * Standings for one course: entry lists plus the player's last ranks and list sizes, with helpers
 * that turn ms and points into display text.
 */
package com.solsavia.stuntmountain.community;

import java.util.ArrayList;
import java.util.Locale;

public class PodiumBoard {
    public ArrayList<PodiumEntry> firstClears = new ArrayList<>();
    public ArrayList<PodiumEntry> times = new ArrayList<>();
    public ArrayList<PodiumEntry> scores = new ArrayList<>();

    public int timeRank = 0;
    public int scoreRank = 0;
    public int firstRank = 0;
    public int timeCount = 0;
    public int scoreCount = 0;

    /**
     * Hundredths are truncated: 83456 gives "1:23.45", 9050 gives "9.05", and negatives show as
     * "0.00".
     */
    public static String formatTime(int timeMs) {
        int ms = Math.max(0, timeMs);
        int minutes = ms / 60000;
        int seconds = (ms % 60000) / 1000;
        int hundredths = (ms % 1000) / 10;
        if (minutes > 0) {
            return String.format(Locale.US, "%d:%02d.%02d", minutes, seconds, hundredths);
        }
        return String.format(Locale.US, "%d.%02d", seconds, hundredths);
    }

    /**
     * 1234567 shows as "1,234,567".
     */
    public static String formatScore(int points) {
        return String.format(Locale.US, "%,d", Math.max(0, points));
    }
}
