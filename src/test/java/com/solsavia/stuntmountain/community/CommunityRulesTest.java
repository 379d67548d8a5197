/*
 * Exercises the community rules on a headless app. The course and podium tests go through the
 * CourseCatalog and LocalPodium singletons, and the ghost test through GhostStore. The remaining
 * tests cover the RunTape byte format, display names, star snapping, time and score formatting,
 * and difficulty bands. Most tests make drafts with newDraft and look them up by the ids it gives.
 * theSortsOrderAsTheirComparatorsSay empties the catalog's course list and fills it with
 * hand-built records.
 */
package com.solsavia.stuntmountain.community;

import com.solsavia.stuntmountain.HeadlessGdx;
import com.solsavia.stuntmountain.editor.EditorDocument;
import com.solsavia.stuntmountain.level.Point;
import com.solsavia.stuntmountain.sim.RunTape;
import com.solsavia.stuntmountain.ui.StarRow;
import com.badlogic.gdx.Gdx;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.*;

/** The rules of drafts, the catalog, podiums, names, stars and ghosts. */
public class CommunityRulesTest {

    @BeforeClass
    public static void start() {
        HeadlessGdx.start();
    }

    /**
     * The terrain is one two-point chain from (0,0) to (10,-2), with the finish at x 8 inside its
     * span. Saving puts a record in the catalog, so find and loadDraft can reach the draft by id.
     */
    private static EditorDocument draft(String name, boolean withTerrain) {
        EditorDocument doc = CourseCatalog.get().newDraft("Ann");
        doc.name = name;
        if (withTerrain) {
            EditorDocument.EditorPolyLine line = new EditorDocument.EditorPolyLine();
            line.points.add(new Point(0, 0));
            line.points.add(new Point(10, -2));
            doc.polyLines.add(line);
            doc.endX = 8;
        }
        CourseCatalog.get().saveDraft(doc);
        return doc;
    }

    /**
     * Builds a published record without the catalog. The id joins the counts and the age so the
     * three sort records differ. createdAt is now minus age in milliseconds, so a larger age means
     * an older course.
     */
    private static CourseRecord record(int plays, int clears, float starSum, int starCount, long age) {
        CourseRecord r = new CourseRecord();
        r.id = "r" + plays + "-" + clears + "-" + starCount + "-" + age;
        r.published = true;
        r.plays = plays;
        r.clears = clears;
        r.starSum = starSum;
        r.starCount = starCount;
        r.createdAt = System.currentTimeMillis() - age;
        return r;
    }

    @Test
    public void aSavedDraftLoadsBack() {
        EditorDocument doc = draft("Round Trip", true);
        EditorDocument loaded = CourseCatalog.get().loadDraft(doc.id);
        assertEquals("Round Trip", loaded.name);
        // Reads the second point's x back from the loaded draft, proving the points were saved.
        assertEquals(10f, loaded.polyLines.get(0).points.get(1).x, 0f);
        assertEquals(8f, CourseCatalog.get().loadPlayable(doc.id).endX, 0f);
    }

    @Test
    public void anUnclearedSaveLosesItsClearsAndLocalPodium() {
        EditorDocument doc = draft("Changed Layout", true);
        // The clears count and a podium entry are faked as if the course had been played. Saving
        // again without a new clear is expected to zero the clears and drop the course's board.
        CourseCatalog.get().find(doc.id).clears = 3;
        LocalPodium.get().submit(doc.id, "Ann", 5000, 10);
        CourseCatalog.get().saveDraft(doc);
        assertEquals(0, CourseCatalog.get().find(doc.id).clears);
        assertNull(LocalPodium.get().boards.get(doc.id));
    }

    @Test
    public void publishNeedsAClearedCourseWithTerrainAndAFinish() {
        EditorDocument uncleared = draft("Not Yet", true);
        // publish returns null on success and a message on refusal. The clear check comes first,
        // so the empty draft is marked cleared to reach the terrain-and-finish message.
        assertEquals("Clear your course in Playtest before publishing.", CourseCatalog.get().publish(uncleared.id));
        EditorDocument empty = draft("Nothing Here", false);
        CourseCatalog.get().recordClear(empty.id, true);
        assertEquals("Add terrain and a finish line before publishing.", CourseCatalog.get().publish(empty.id));
        CourseCatalog.get().recordClear(uncleared.id, true);
        assertNull(CourseCatalog.get().publish(uncleared.id));
        // Once published, the course is listed as published and no longer counts as a draft.
        assertTrue(CourseCatalog.get().published(CourseCatalog.SORT_NEWEST).contains(CourseCatalog.get().find(uncleared.id)));
        assertFalse(CourseCatalog.get().drafts().contains(CourseCatalog.get().find(uncleared.id)));
    }

    @Test
    public void aChangedVoteReplacesTheOldOne() {
        EditorDocument doc = draft("Voted", true);
        // A vote of 4, then 2.5, leaves one vote with a sum of 2.5: the second vote replaces the
        // first. A vote of 0 then withdraws it, taking starCount back to 0.
        CourseCatalog.get().vote(doc.id, 4f);
        CourseCatalog.get().vote(doc.id, 2.5f);
        CourseRecord record = CourseCatalog.get().find(doc.id);
        assertEquals(1, record.starCount);
        assertEquals(2.5f, record.starSum, 0.001f);
        assertEquals(2.5f, CourseCatalog.get().myVote(doc.id), 0f);
        CourseCatalog.get().vote(doc.id, 0f);
        assertEquals(0, record.starCount);
        assertFalse(CourseCatalog.get().hasVoted(doc.id));
    }

    @Test
    public void untitledUnclearedDraftsArePrunedAndDeletedCoursesAreGone() {
        // Only the draft still called "Untitled Course" is pruned. deleteCourse returns true the
        // first time and false once the course is gone.
        EditorDocument untitled = draft("Untitled Course", true);
        EditorDocument named = draft("Keeper", true);
        CourseCatalog.get().pruneAbandonedUntitled();
        assertNull(CourseCatalog.get().find(untitled.id));
        assertNull(CourseCatalog.get().loadDraft(untitled.id));
        assertNotNull(CourseCatalog.get().find(named.id));
        assertTrue(CourseCatalog.get().deleteCourse(named.id));
        assertNull(CourseCatalog.get().find(named.id));
        assertNull(CourseCatalog.get().loadDraft(named.id));
        assertFalse(CourseCatalog.get().deleteCourse(named.id));
    }

    @Test
    public void theSortsOrderAsTheirComparatorsSay() {
        CourseCatalog catalog = CourseCatalog.get();
        // Empties the shared list, so only the three records below are sorted. Drafts made by
        // other tests go with it.
        catalog.courses.clear();
        // Worked numbers, with 86,400,000 ms in a day. busyOld: 50/500 clears is a 10% clear rate,
        // 8/2 is a 4.0 average, and it is 30 days old. fresh: 30/40 is 75%, 4/1 is 4.0, and it is
        // one hour old. loved: 90/120 is 75%, 19/4 is 4.75, and it is 5 days old. So loved tops
        // the ratings, and busyOld beats fresh at 4.0 on its two votes. busyOld leads on plays and
        // comes last on clear rate. fresh and loved tie at 75%, and loved is expected first.
        CourseRecord busyOld = record(500, 50, 8f, 2, 30L * 86_400_000L);
        CourseRecord fresh = record(40, 30, 4f, 1, 3_600_000L);
        CourseRecord loved = record(120, 90, 19f, 4, 5L * 86_400_000L);
        catalog.courses.add(busyOld);
        catalog.courses.add(fresh);
        catalog.courses.add(loved);
        assertEquals(fresh, catalog.published(CourseCatalog.SORT_HOT).get(0));
        ArrayList<CourseRecord> top = catalog.published(CourseCatalog.SORT_TOP_RATED);
        assertEquals(loved, top.get(0));
        assertEquals("equal averages: more votes first", busyOld, top.get(1));
        assertEquals(busyOld, catalog.published(CourseCatalog.SORT_PLAYS).get(0));
        ArrayList<CourseRecord> byRate = catalog.published(CourseCatalog.SORT_CLEAR_RATE);
        assertEquals(loved, byRate.get(0));
        assertEquals(busyOld, byRate.get(2));
        // With false as the second argument, busyOld, the lowest rate, is expected first.
        assertEquals(busyOld, catalog.published(CourseCatalog.SORT_CLEAR_RATE, false).get(0));
    }

    @Test
    public void localPodiumRanksWithTiesSharingARank() {
        // Times: Bob 900, then Ann and the blank name both at 1000. Scores: Bob 80, then both at
        // 50. The third entry ties Ann on both, so it shares rank 2 rather than taking 3.
        LocalPodium.get().submit("tie-course", "Ann", 1000, 50);
        LocalPodium.get().submit("tie-course", "Bob", 900, 80);
        PodiumBoard board = LocalPodium.get().submit("tie-course", " ", 1000, 50);
        assertEquals(2, board.timeRank);
        assertEquals(2, board.scoreRank);
        assertEquals(3, board.timeCount);
        assertEquals("Bob", board.times.get(0).author);
        // The blank name is stored as "Skier", listed after Ann's earlier equal time.
        assertEquals("Skier", board.times.get(2).author);
    }

    @Test
    public void podiumBoardFormats() {
        // 83,450 ms is 1 minute 23.45 seconds. Under a minute there is no minutes part, so 5,070
        // ms gives "5.07". A negative time shows as zero.
        assertEquals("1:23.45", PodiumBoard.formatTime(83450));
        assertEquals("5.07", PodiumBoard.formatTime(5070));
        assertEquals("0.00", PodiumBoard.formatTime(-5));
        // Scores get comma thousands separators, and a negative score shows as "0".
        assertEquals("12,345", PodiumBoard.formatScore(12345));
        assertEquals("0", PodiumBoard.formatScore(-3));
    }

    @Test
    public void clearRateAndDifficultyBands() {
        CourseRecord creatorOnly = record(0, 0, 0, 0, 0);
        creatorOnly.creatorCleared = true;
        // With no plays, a course its creator cleared counts as 100%. Otherwise the rate is clears
        // over plays, so 3 of 12 gives 25.
        assertEquals(100f, creatorOnly.clearRate(), 0f);
        assertEquals(25f, record(12, 3, 0, 0, 0).clearRate(), 0f);
        // 99 plays with no clears gives band 0. At 150 plays the cases run 0% to band 4, 3.3% to
        // 3, 6.7% to 2, 20% to 1, and 50% to 0.
        assertEquals(0, record(99, 0, 0, 0, 0).skiDifficulty());
        assertEquals(4, record(150, 0, 0, 0, 0).skiDifficulty());
        assertEquals(0, record(150, 75, 0, 0, 0).skiDifficulty());
        assertEquals(1, record(150, 30, 0, 0, 0).skiDifficulty());
        assertEquals(2, record(150, 10, 0, 0, 0).skiDifficulty());
        assertEquals(3, record(150, 5, 0, 0, 0).skiDifficulty());
        assertEquals("assets/overworld/diff-skull.png", DifficultyIcons.pathFor(record(150, 0, 0, 0, 0)));
    }

    @Test
    public void displayNamesAndStars() {
        // "Skier", in any case and with padding, is never a public name. Saving it stores an empty
        // name. Other names are saved trimmed.
        assertFalse(DisplayNames.isPublic(null));
        assertFalse(DisplayNames.isPublic("  skier "));
        assertTrue(DisplayNames.isPublic("Ann"));
        DisplayNames.save(Gdx.app.getPreferences("names-test"), "Skier");
        assertEquals("", DisplayNames.get(Gdx.app.getPreferences("names-test")));
        DisplayNames.save(Gdx.app.getPreferences("names-test"), "  Ann ");
        assertEquals("Ann", DisplayNames.get(Gdx.app.getPreferences("names-test")));
        // Stars snap to the nearest half and are capped at 5: 0.24 goes to 0, 0.3 to 0.5, 3.3 to
        // 3.5, and 7.2 to 5.
        assertEquals(0f, StarRow.snap(0.24f), 0f);
        assertEquals(0.5f, StarRow.snap(0.3f), 0f);
        assertEquals(3.5f, StarRow.snap(3.3f), 0f);
        assertEquals(5f, StarRow.snap(7.2f), 0f);
    }

    /**
     * Part p of frame f holds mark + f·0.01 + p, so a read-back value shows which frame and part
     * it came from. The last argument cycles 0 to 3 with the frame number.
     */
    private static RunTape tape(int frames, float mark) {
        RunTape tape = new RunTape();
        float[] v = new float[RunTape.PARTS];
        for (int f = 0; f < frames; f++) {
            for (int p = 0; p < RunTape.PARTS; p++) v[p] = mark + f * 0.01f + p;
            tape.add(v, v, v, (byte) (f % 4));
        }
        return tape;
    }

    @Test
    public void ghostsKeepTheFasterTimeAndTheHigherScore() {
        GhostStore ghosts = GhostStore.get();
        // Best time and best score are kept apart. (5000 ms, 100) is kept first. (6000, 300) is
        // also kept, for its score alone. (4000, 50) then takes the time slot, while the score
        // stays 300.
        assertTrue(ghosts.offer("ghost-course", tape(100, 1f), 5000, 100));
        assertTrue(ghosts.offer("ghost-course", tape(100, 2f), 6000, 300));
        assertEquals(5000, ghosts.load("ghost-course", GhostStore.TIME).timeMs);
        assertEquals(300, ghosts.load("ghost-course", GhostStore.SCORE).points);
        assertTrue(ghosts.offer("ghost-course", tape(100, 3f), 4000, 50));
        GhostStore.Ghost fastest = ghosts.load("ghost-course", GhostStore.TIME);
        assertEquals(4000, fastest.timeMs);
        // mark 3 at frame 0, part 0: the fastest ghost is the third tape.
        assertEquals(3f, fastest.tape.x(0, 0), 0f);
        assertEquals(300, ghosts.load("ghost-course", GhostStore.SCORE).points);
        // (7000, 10) beats neither record, and a 5-frame tape is refused even with better numbers.
        assertFalse(ghosts.offer("ghost-course", tape(100, 4f), 7000, 10));
        assertFalse("too short to keep", ghosts.offer("ghost-course", tape(5, 5f), 1000, 999));
    }

    @Test
    public void aTapeSurvivesItsBytesALongOneIncluded() {
        RunTape copy = new RunTape();
        assertTrue(copy.fromBytes(tape(300, 1f).toBytes()));
        assertEquals(300, copy.size());
        // Frame 299, part 11, comes back as 1 + 2.99 + 11. Frame 2 was written with value 2 in the
        // last argument and reads back as right, not left.
        assertEquals(1f + 299 * 0.01f + 11, copy.angle(299, 11), 0.0001f);
        assertTrue(copy.skiRight(2) && !copy.skiLeft(2));
        assertTrue(copy.fromBytes(tape(8001, 1f).toBytes()));
        assertEquals(8001, copy.size());
        // The 8,001-frame tape returns its last frame within 0.0001. Frames 2 and 3, though
        // written 0.01 apart, are expected to read back with equal x.
        assertEquals(copy.x(8000, 0), 1f + 8000 * 0.01f, 0.0001f);
        assertEquals(copy.x(2, 0), copy.x(3, 0), 0f);
        // Three stray bytes are rejected, and the copy is left empty rather than keeping the 8,001
        // frames.
        assertFalse(copy.fromBytes(new byte[] {1, 2, 3}));
        assertEquals(0, copy.size());
    }
}
