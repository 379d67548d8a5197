package com.solsavia.stuntmountain.community;

/**
 * Catalog entry for a saved course and its play / vote stats.
 */
public class CourseRecord {
    public String id              = "";
    public String name            = "Untitled";
    public String description     = "";
    public String author          = "";
    public int    difficulty      = 0;
    public long   createdAt       = System.currentTimeMillis();

    public int  plays        = 0;
    public int  clears       = 0;
    public int  sickVotes    = 0;
    public int  lameVotes    = 0;
    public float starSum     = 0f;
    public int  starCount    = 0;
    public int  commentCount = 0;

    /** True once uploaded to the shared cloud catalog. */
    public boolean published       = false;
    /** Creator has cleared this mountain in Playtest (required to publish). */
    public boolean creatorCleared = false;

    public CourseRecord() {}

    public float clearRate() {
        // With no plays, a creator-cleared course shows 100 and otherwise 0.
        if (plays <= 0) return creatorCleared ? 100f : 0f;
        return 100f * clears / plays;
    }

    public String clearRateLabel() {
        if (plays <= 0 && !creatorCleared) return "No attempts";
        if (plays <= 0) return "Cleared by creator";
        // For 3 clears in 12 plays this prints "25%  3/12".
        return String.format("%.0f%%  %d/%d", clearRate(), clears, plays);
    }

    public float starAverage() {
        if (starCount <= 0) return 0f;
        return starSum / starCount;
    }

    /**
     * Play volume + approval, decayed by age (Hot sort).
     */
    public float hotScore() {
        long age = System.currentTimeMillis() - createdAt;
        // Age is floored at one minute so the score is not driven by a near-zero age.
        if (age < 60_000L) age = 60_000L;
        float days = age / 86_400_000f;
        float heat = plays
            + clears * 2f
            + starCount * 4f
            + starAverage() * 2f;
        // The 0.35 offset keeps young courses finite: 10 plays at one day score 10 / 1.35, about
        // 7.4.
        return heat / (0.35f + days);
    }

    /** True when this mountain still has fewer than 100 skier plays. */
    public boolean isNewListing() {
        return plays < 100;
    }

    /**
     * Skill rating from completion rate bands: 0 = green … 3 = double diamond, 4 = no clears yet.
     * New listings (&lt;100 plays) map to 0.
     */
    public int skiDifficulty() {
        // Checked before clears, so new listings map to 0 even when they have no clears.
        if (isNewListing()) return 0;
        if (clears <= 0) return 4;
        float rate = clearRate();
        if (rate >= 50f) return 0;
        if (rate >= 20f) return 1;
        // 10 clears in 150 plays is about 6.7 percent, giving 2.
        if (rate >= 5f)  return 2;
        return 3;
    }
}
