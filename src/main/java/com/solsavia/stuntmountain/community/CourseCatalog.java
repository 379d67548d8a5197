/*
 * Keeps the local list of saved courses in one JSON catalog file, and stores each course's editor
 * document, playable level and comments in its own directory under community/courses. One lazily
 * loaded instance, reached through get(), holds the records. Methods that change a record do it in
 * memory and then call save(), which rewrites the whole catalog. Authoring runs newCourse,
 * saveDraft, a playtest clear through recordClear, then publish. Plays, clears, star votes and
 * comments on published courses also go to the course server when one is configured, while each
 * player's star votes live in a separate preferences store.
 */
package com.solsavia.stuntmountain.community;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.solsavia.stuntmountain.editor.EditorDocument;
import com.solsavia.stuntmountain.level.Level;
import com.solsavia.stuntmountain.ui.StarRow;
import com.solsavia.stuntmountain.web.CourseApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

public class CourseCatalog {
    private static final String CATALOG_FILE = "community/catalog.json";
    private static final String LOG = "CourseCatalog";

    public static final int SORT_NEWEST = 0;
    public static final int SORT_TOP_RATED = 1;
    /** Ski difficulty: easiest mountain first; new listings go last. */
    public static final int SORT_EASIEST = 2;
    /** Ski difficulty: hardest mountain first; new listings go last. */
    public static final int SORT_HARDEST = 3;
    public static final int SORT_PLAYS = 4;
    public static final int SORT_CLEAR_RATE = 5;
    public static final int SORT_HOT = 6;
    /** Sorts the same way as SORT_CLEAR_RATE. */
    public static final int SORT_CLEARS = 7;

    private static CourseCatalog instance;

    /**
     * Public so Json reads and writes it as the catalog file's only persisted content.
     */
    public ArrayList<CourseRecord> courses = new ArrayList<CourseRecord>();

    /**
     * Transient keeps the serializer out of the catalog file; load() assigns the instance it used.
     */
    private transient Json json = createJson();

    /**
     * The first call reads the catalog from disk, and later calls return the same instance.
     */
    public static CourseCatalog get() {
        if (instance == null) instance = load();
        return instance;
    }

    /**
     * Unknown fields in a file are skipped instead of failing the read, and with prototypes off
     * every field is written even when it equals its default.
     */
    private static Json createJson() {
        Json j = new Json(JsonWriter.OutputType.json);
        j.setIgnoreUnknownFields(true);
        j.setUsePrototypes(false);
        return j;
    }

    /**
     * A missing or unreadable file, or one whose courses list comes back null, gives an empty
     * catalog; read errors are logged, not thrown.
     */
    private static CourseCatalog load() {
        Json j = createJson();
        FileHandle fh = Gdx.files.local(CATALOG_FILE);
        if (fh.exists()) {
            try {
                CourseCatalog c = j.fromJson(CourseCatalog.class, fh);
                if (c != null && c.courses != null) {
                    c.json = j;
                    // Pruning on every load drops abandoned Untitled drafts at startup and may
                    // rewrite the file right away.
                    c.pruneAbandonedUntitled();
                    return c;
                }
            } catch (Exception e) {
                Gdx.app.error(LOG, "Failed to load catalog", e);
            }
        }
        CourseCatalog c = new CourseCatalog();
        c.json = j;
        return c;
    }

    public void save() {
        FileHandle fh = Gdx.files.local(CATALOG_FILE);
        // The false flag overwrites the file, so each call writes the full catalog again.
        fh.writeString(json.prettyPrint(this), false);
    }

    /**
     * Linear scan by id; a null id finds nothing, and with duplicate ids the first match wins.
     */
    public CourseRecord find(String id) {
        if (id == null) return null;
        for (CourseRecord c : courses) {
            if (id.equals(c.id)) return c;
        }
        return null;
    }

    // ── Draft authoring ─────────────────────────────────────

    /** Create a new editor session with a fresh id. Not persisted until saveDraft(). */
    public EditorDocument newCourse(String author) {
        EditorDocument doc = EditorDocument.createBlank(author);
        // The random id also names the course's directory on disk.
        doc.id = UUID.randomUUID().toString();
        return doc;
    }

    /** Same as {@link #newCourse(String)}. */
    public EditorDocument newDraft(String author) {
        return newCourse(author);
    }

    /** True if this course id exists in the saved-course catalog. */
    public boolean isSaved(String id) {
        return find(id) != null;
    }

    /** Write editor document + playable level and upsert the catalog record. */
    public void saveDraft(EditorDocument doc) {
        // Upsert: an unknown id gets a new record appended, and a known id has its fields
        // refreshed from the document.
        CourseRecord rec = find(doc.id);
        if (rec == null) {
            rec = new CourseRecord();
            rec.id = doc.id;
            courses.add(rec);
        }
        rec.name = doc.name;
        rec.description = doc.description;
        rec.author = doc.author;
        rec.difficulty = doc.difficulty;
        rec.creatorCleared = doc.creatorCleared;
        // A document that is not creator-cleared throws away the course's clear count and its
        // local podium, so an edited course has to be cleared again.
        if (!rec.creatorCleared) {
            rec.clears = 0;
            LocalPodium.get().clear(doc.id);
        }

        // The directory must exist before the two files below are written into it.
        courseDir(doc.id).mkdirs();
        editorFile(doc.id).writeString(json.prettyPrint(doc), false);
        // Writing the converted level as well lets loadPlayable read it without converting the
        // editor document.
        levelFile(doc.id).writeString(json.prettyPrint(doc.toPlayableLevel()), false);
        save();
    }

    /** Load editor document for playtest / further editing. */
    public EditorDocument loadDraft(String id) {
        FileHandle fh = editorFile(id);
        if (!fh.exists()) return null;
        EditorDocument doc = json.fromJson(EditorDocument.class, fh);
        if (doc != null) {
            // The id comes from the directory that was read, not from the file's contents.
            doc.id = id;
            CourseRecord rec = find(id);
            // recordClear sets only the record's flag, so a clear made in the catalog wins over a
            // false value saved in the document.
            if (rec != null && rec.creatorCleared) doc.creatorCleared = true;
        }
        return doc;
    }

    /** Load playable level from disk first; fall back to doc conversion. */
    public Level loadPlayable(String id) {
        // If the level file is missing, the level is rebuilt from the editor document; with
        // neither file, null is returned.
        FileHandle fh = levelFile(id);
        if (!fh.exists()) {
            EditorDocument doc = loadDraft(id);
            if (doc == null) return null;
            return doc.toPlayableLevel();
        }
        Level lvl = json.fromJson(Level.class, fh);
        // The course id is stamped from the directory so that later play and clear reports reach
        // the right record.
        if (lvl != null) lvl.courseId = id;
        return lvl;
    }

    /** Import cloud course + server stats into the local catalog (stats updated locally). */
    public void importCloud(EditorDocument doc, CourseRecord stats) {
        importCloud(doc, stats, null);
    }

    /** Import cloud course, stats, and latest comments in one local write. */
    public void importCloud(EditorDocument doc, CourseRecord stats, ArrayList<CourseComment> comments) {
        if (doc == null) return;
        // saveDraft creates or refreshes the record and its files first, and may zero clears; the
        // server stats below then overwrite those counts.
        saveDraft(doc);
        CourseRecord rec = find(doc.id);
        if (rec == null) return;
        if (stats != null) {
            rec.published = stats.published;
            // Published courses count as creator-cleared.
            rec.creatorCleared = stats.creatorCleared || stats.published;
            rec.plays = stats.plays;
            rec.clears = stats.clears;
            rec.sickVotes = stats.sickVotes;
            rec.lameVotes = stats.lameVotes;
            rec.starSum = stats.starSum;
            rec.starCount = stats.starCount;
            rec.commentCount = stats.commentCount;
            // The local creation time is kept unless the server supplies a positive one.
            if (stats.createdAt > 0) rec.createdAt = stats.createdAt;
        }
        // replaceComments does not save the catalog itself; the save that follows also writes the
        // updated commentCount.
        if (comments != null) replaceComments(doc.id, comments);
        save();
    }

    /** Publish after a passing playtest. */
    public String publish(String id) {
        CourseRecord rec = find(id);
        if (rec == null) return "Course not found.";
        if (!rec.creatorCleared) return "Clear your course in Playtest before publishing.";
        EditorDocument doc = loadDraft(id);
        // Publishing needs a real course (terrain + finish line).
        if (doc == null || !doc.canPlaytest()) return "Add terrain and a finish line before publishing.";
        rec.published = true;
        rec.name = doc.name;
        rec.description = doc.description;
        rec.author = doc.author;
        rec.difficulty = doc.difficulty;
        // The level file is rewritten from the current draft so that the published level matches
        // what was checked.
        levelFile(id).writeString(json.prettyPrint(doc.toPlayableLevel()), false);
        save();
        // Upload to the shared server when one is configured.
        if (CourseApi.isConfigured()) CourseApi.upload(doc, null);
        return null;
    }

    public void recordPlay(String id) {
        CourseRecord rec = find(id);
        if (rec == null) return;
        // Every play is counted locally, published or not; an unknown id is ignored.
        rec.plays++;
        save();
        // Only deployed (published) courses report to the shared server.
        if (rec.published && CourseApi.isConfigured()) CourseApi.reportPlay(id);
    }

    public void recordClear(String id, boolean isCreatorPlaytest, String clearerName, int clearTimeMs,
            CourseApi.BoardCallback boardCallback) {
        // Clears reported through this overload score 0 points.
        recordClear(id, isCreatorPlaytest, clearerName, clearTimeMs, 0, boardCallback);
    }

    public void recordClear(String id, boolean isCreatorPlaytest, String clearerName, int clearTimeMs, int points,
            CourseApi.BoardCallback boardCallback) {
        // The callback is answered once: with (false, null) for an unknown id or an unreported
        // clear, and by the server request otherwise.
        CourseRecord rec = find(id);
        if (rec == null) {
            if (boardCallback != null) boardCallback.done(false, null);
            return;
        }
        if (isCreatorPlaytest) {
            // A creator's playtest clear marks the course as publishable but does not add to its
            // clear count.
            rec.creatorCleared = true;
        } else {
            rec.clears++;
            // Published courses report the clear; the server request answers the callback.
            if (rec.published && CourseApi.isConfigured()) {
                CourseApi.reportClear(id, clearerName, clearTimeMs, points, boardCallback);
                save();
                return;
            }
        }
        save();
        if (boardCallback != null) boardCallback.done(false, null);
    }

    public void recordClear(String id, boolean isCreatorPlaytest) {
        // Uses the default name "Skier", a time of 0 and no callback.
        recordClear(id, isCreatorPlaytest, "Skier", 0, null);
    }

    /** Vote stars: 0.5–5.0 in half-star steps, or 0 to remove. */
    public void vote(String id, float stars) {
        if (id == null || id.length() == 0) return;
        // The rating is snapped to a half-star step, and anything that snaps below 0.5 removes the
        // vote instead.
        float next = StarRow.snap(stars);
        if (next < 0.5f) {
            unvote(id);
            return;
        }
        Preferences prefs = Gdx.app.getPreferences("course-votes");
        float previous = readStarVote(prefs, id);
        CourseRecord rec = find(id);
        if (rec != null) {
            // Changing an earlier vote swaps its stars without adding to the count. For example,
            // sum 10 over 3 votes with a previous 3 becoming 4.5 gives sum 7, then 11.5, and still
            // 3 votes. A first vote adds to the count, and previous becomes -1.
            if (previous >= 0.5f && previous <= 5f) {
                rec.starSum = Math.max(0f, rec.starSum - previous);
            } else {
                rec.starCount++;
                previous = -1f;
            }
            rec.starSum += next;
            save();
        } else if (previous < 0.5f || previous > 5f) {
            // With no local record, an out-of-range previous is still set to -1 before it is
            // reported.
            previous = -1f;
        }
        writeStarVote(prefs, id, next);
        prefs.flush();
        // The vote is reported when the course has no local record or is published, with the old
        // value, so the server can replace that vote rather than count a second one.
        if (CourseApi.isConfigured() && (rec == null || rec.published)) {
            CourseApi.reportVote(id, next, previous);
        }
    }

    /** Remove this player's star vote (local + server when published). */
    public void unvote(String id) {
        CourseRecord rec = find(id);
        // Without a local record nothing changes, neither the stored vote nor any server report.
        if (rec == null || id == null || id.length() == 0) return;
        Preferences prefs = Gdx.app.getPreferences("course-votes");
        float previous = readStarVote(prefs, id);
        // Totals and the server are adjusted only when a valid earlier vote exists; the count is
        // clamped at 0.
        if (previous >= 0.5f && previous <= 5f) {
            rec.starSum = Math.max(0f, rec.starSum - previous);
            rec.starCount = Math.max(0, rec.starCount - 1);
            if (rec.published && CourseApi.isConfigured()) {
                CourseApi.reportVote(id, 0f, previous);
            }
        }
        // Both key forms are cleared so that neither hasVoted nor readStarVote finds a trace of
        // the vote afterwards.
        prefs.remove("voteHalf-" + id);
        try { prefs.remove("vote-" + id); } catch (Throwable ignored) {}
        prefs.flush();
        save();
    }

    /** Maps a sick / lame vote to 5 or 1 stars via {@link #vote(String,float)}. */
    public void vote(String id, boolean sick) {
        vote(id, sick ? 5f : 1f);
    }

    /** True if this player has already rated this course. */
    public boolean hasVoted(String id) {
        if (id == null || id.length() == 0) return false;
        Preferences prefs = Gdx.app.getPreferences("course-votes");
        // Checks only that a key is present, so a stored value that is out of range still counts
        // as voted.
        return prefs.contains("voteHalf-" + id) || prefs.contains("vote-" + id);
    }

    /** This player's rating in 0.5–5.0 steps, or 0 if not yet rated. */
    public float myVote(String id) {
        if (id == null || id.length() == 0) return 0f;
        Preferences prefs = Gdx.app.getPreferences("course-votes");
        float v = readStarVote(prefs, id);
        // An invalid or missing value reads as 0, which means not yet rated.
        return v >= 0.5f && v <= 5f ? StarRow.snap(v) : 0f;
    }

    /** Returns positive stars 0.5–5, or -1 if not voted / corrupt. Also reads legacy int votes. */
    private static float readStarVote(Preferences prefs, String id) {
        if (prefs == null || id == null || id.length() == 0) return -1f;
        String halfKey = "voteHalf-" + id;
        String legacyKey = "vote-" + id;

        // Read order: the half-star key, then the legacy key as a float, then the legacy key as a
        // whole number from 1 to 5.
        Float half = readFloatPref(prefs, halfKey);
        if (half != null && half >= 0.5f && half <= 5f) return half;

        Float legacy = readFloatPref(prefs, legacyKey);
        if (legacy != null && legacy >= 0.5f && legacy <= 5f) return legacy;

        // Any failure to read the legacy key as an integer counts as no vote.
        try {
            if (prefs.contains(legacyKey)) {
                int leg = prefs.getInteger(legacyKey, -1);
                if (leg >= 1 && leg <= 5) return leg;
            }
        } catch (Throwable ignored) {}
        return -1f;
    }

    private static Float readFloatPref(Preferences prefs, String key) {
        try {
            if (!prefs.contains(key)) return null;
            // NaN is the default, and it fails the 0.5–5 range checks in every caller.
            return prefs.getFloat(key, Float.NaN);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void writeStarVote(Preferences prefs, String id, float stars) {
        // The same rating goes under both keys, so code checking either key finds it.
        prefs.putFloat("voteHalf-" + id, stars);
        try { prefs.putFloat("vote-" + id, stars); } catch (Throwable ignored) {}
    }

    // ── Comments ────────────────────────────────────────────

    public ArrayList<CourseComment> getComments(String id) {
        FileHandle fh = commentsFile(id);
        // A missing file, or one with no list, gives a new empty list that callers may add to.
        if (!fh.exists()) return new ArrayList<CourseComment>();
        CourseCommentList list = json.fromJson(CourseCommentList.class, fh);
        if (list == null || list.comments == null) return new ArrayList<CourseComment>();
        return list.comments;
    }

    public void addComment(String id, String author, String text) {
        // Blank text is dropped, and the stored and reported text is trimmed.
        if (text == null || text.trim().length() == 0) return;
        ArrayList<CourseComment> list = getComments(id);
        list.add(new CourseComment(author, text.trim()));
        CourseCommentList wrapper = new CourseCommentList();
        wrapper.comments = list;
        // The whole comments file is rewritten with the appended list.
        commentsFile(id).writeString(json.prettyPrint(wrapper), false);
        CourseRecord rec = find(id);
        if (rec != null) {
            // The count is taken from the list size rather than incremented, so it stays equal to
            // what is on disk.
            rec.commentCount = list.size();
            save();
        }
        // Report to the server unless this is a local, unpublished course.
        if (CourseApi.isConfigured() && (rec == null || rec.published)) {
            CourseApi.reportComment(id, author, text.trim());
        }
    }

    /** Replace local comments with the server's list (shared discussion). */
    public void replaceComments(String id, ArrayList<CourseComment> comments) {
        // Overwrites the local comments file with the given list; the catalog is not saved here.
        if (id == null || comments == null) return;
        CourseCommentList wrapper = new CourseCommentList();
        wrapper.comments = comments;
        commentsFile(id).writeString(json.prettyPrint(wrapper), false);
        CourseRecord rec = find(id);
        if (rec != null) rec.commentCount = comments.size();
    }

    // ── Community lists ─────────────────────────────────────

    public ArrayList<CourseRecord> published(int sort) {
        return published(sort, true);
    }

    /**
     * Filters published records and sorts them descending; ascending just reverses the result,
     * which also moves new listings, kept last by the difficulty sorts, to the front.
     */
    public ArrayList<CourseRecord> published(int sort, boolean descending) {
        ArrayList<CourseRecord> list = new ArrayList<CourseRecord>();
        for (CourseRecord c : courses) {
            if (c.published) list.add(c);
        }
        sortRecords(list, sort);
        if (!descending) Collections.reverse(list);
        return list;
    }

    public boolean hasSavedCourses() {
        // Counts only unpublished records.
        return drafts().size() > 0;
    }

    /** Remove a saved course (disk + catalog). Returns false if missing. */
    public boolean deleteCourse(String id) {
        CourseRecord rec = find(id);
        // The record is removed and saved even if deleting the directory fails; an invalid id
        // rejected by courseDir is swallowed the same way.
        if (rec == null || id == null || id.length() == 0) return false;
        courses.remove(rec);
        try {
            courseDir(id).deleteDirectory();
        } catch (Throwable ignored) {}
        save();
        return true;
    }

    /** All saved courses, newest first. */
    public ArrayList<CourseRecord> myCourses() {
        // A copy, so sorting does not reorder the catalog itself.
        ArrayList<CourseRecord> list = new ArrayList<CourseRecord>(courses);
        Collections.sort(list, new Comparator<CourseRecord>() {
            @Override public int compare(CourseRecord a, CourseRecord b) {
                return Long.compare(b.createdAt, a.createdAt);
            }
        });
        return list;
    }

    public ArrayList<CourseRecord> drafts() {
        ArrayList<CourseRecord> list = new ArrayList<CourseRecord>();
        for (CourseRecord c : courses) {
            if (!c.published) list.add(c);
        }
        Collections.sort(list, new Comparator<CourseRecord>() {
            @Override public int compare(CourseRecord a, CourseRecord b) {
                return Long.compare(b.createdAt, a.createdAt);
            }
        });
        return list;
    }

    /**
     * Each case sorts best first by its main value, then breaks ties with further values, ending
     * on newest first where it has one; an unknown code sorts newest first.
     */
    private void sortRecords(ArrayList<CourseRecord> list, int sort) {
        switch (sort) {
            case SORT_TOP_RATED:
                Collections.sort(list, new Comparator<CourseRecord>() {
                    @Override public int compare(CourseRecord a, CourseRecord b) {
                        // A higher average wins even with fewer votes: 4.5 from 2 votes comes
                        // before 4.0 from 50.
                        int c = Float.compare(b.starAverage(), a.starAverage());
                        if (c != 0) return c;
                        c = Integer.compare(b.starCount, a.starCount);
                        if (c != 0) return c;
                        return Long.compare(b.createdAt, a.createdAt);
                    }
                });
                break;
            case SORT_EASIEST:
                Collections.sort(list, new Comparator<CourseRecord>() {
                    @Override public int compare(CourseRecord a, CourseRecord b) {
                        boolean aNew = a.isNewListing();
                        boolean bNew = b.isNewListing();
                        // Courses under 100 plays go after every established course, whatever
                        // their numbers.
                        if (aNew != bNew) return aNew ? 1 : -1;
                        // Lower skiDifficulty comes first, so established courses with no clears
                        // (value 4) come after all rated bands.
                        int c = Integer.compare(a.skiDifficulty(), b.skiDifficulty());
                        if (c != 0) return c;
                        c = Float.compare(b.clearRate(), a.clearRate());
                        if (c != 0) return c;
                        return Integer.compare(b.plays, a.plays);
                    }
                });
                break;
            case SORT_HARDEST:
                Collections.sort(list, new Comparator<CourseRecord>() {
                    @Override public int compare(CourseRecord a, CourseRecord b) {
                        boolean aNew = a.isNewListing();
                        boolean bNew = b.isNewListing();
                        if (aNew != bNew) return aNew ? 1 : -1;
                        // Higher skiDifficulty comes first, and within a band the lower clear rate
                        // is harder.
                        int c = Integer.compare(b.skiDifficulty(), a.skiDifficulty());
                        if (c != 0) return c;
                        c = Float.compare(a.clearRate(), b.clearRate());
                        if (c != 0) return c;
                        return Integer.compare(b.plays, a.plays);
                    }
                });
                break;
            case SORT_HOT:
                Collections.sort(list, new Comparator<CourseRecord>() {
                    @Override public int compare(CourseRecord a, CourseRecord b) {
                        int c = Float.compare(b.hotScore(), a.hotScore());
                        if (c != 0) return c;
                        return Long.compare(b.createdAt, a.createdAt);
                    }
                });
                break;
            case SORT_CLEARS:
            case SORT_CLEAR_RATE:
                Collections.sort(list, new Comparator<CourseRecord>() {
                    @Override public int compare(CourseRecord a, CourseRecord b) {
                        int c = Float.compare(b.clearRate(), a.clearRate());
                        if (c != 0) return c;
                        c = Integer.compare(b.clears, a.clears);
                        if (c != 0) return c;
                        return Long.compare(b.createdAt, a.createdAt);
                    }
                });
                break;
            case SORT_PLAYS:
                Collections.sort(list, new Comparator<CourseRecord>() {
                    @Override public int compare(CourseRecord a, CourseRecord b) {
                        int c = Integer.compare(b.plays, a.plays);
                        if (c != 0) return c;
                        return Long.compare(b.createdAt, a.createdAt);
                    }
                });
                break;
            case SORT_NEWEST:
            default:
                Collections.sort(list, new Comparator<CourseRecord>() {
                    @Override public int compare(CourseRecord a, CourseRecord b) {
                        return Long.compare(b.createdAt, a.createdAt);
                    }
                });
                break;
        }
    }

    // ── Cleanup ─────────────────────────────────────────────

    /** Delete Untitled drafts that were never published / creator-cleared / named. */
    public void pruneAbandonedUntitled() {
        // Keeps any record that is published, creator-cleared or has a real name; the rest lose
        // their record and their directory.
        if (courses == null || courses.isEmpty()) return;
        // Building a new list avoids removing from courses while looping over it.
        ArrayList<CourseRecord> keep = new ArrayList<CourseRecord>();
        boolean changed = false;
        for (CourseRecord c : courses) {
            if (!c.published && !c.creatorCleared && isDefaultName(c.name)) {
                try { courseDir(c.id).deleteDirectory(); } catch (Throwable ignored) {}
                changed = true;
            } else {
                keep.add(c);
            }
        }
        // The catalog is rewritten only when at least one record was dropped.
        if (changed) {
            courses = keep;
            save();
        }
    }

    /** True for blank / Untitled placeholder course names. */
    public static boolean isDefaultName(String name) {
        if (name == null) return true;
        String n = name.trim();
        // Trimmed and case-insensitive: null, "", "  untitled " and "UNTITLED COURSE" all count as
        // default names.
        return n.length() == 0 || n.equalsIgnoreCase("Untitled") || n.equalsIgnoreCase("Untitled Course");
    }

    // ── Paths ───────────────────────────────────────────────

    private FileHandle courseDir(String id) {
        // Both paths are made canonical and the course path must lie strictly inside the base. An
        // id with "..", or an empty id, which resolves to the base itself, throws
        // IllegalArgumentException, and so does every file helper below.
        FileHandle base = Gdx.files.local("community/courses");
        FileHandle dir = Gdx.files.local("community/courses/" + id);
        try {
            String basePath = base.file().getCanonicalPath();
            String dirPath = dir.file().getCanonicalPath();
            if (!dirPath.startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("Invalid course id: " + id);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid course id: " + id, e);
        }
        return dir;
    }

    private FileHandle editorFile(String id) {
        return courseDir(id).child("editor.json");
    }

    private FileHandle levelFile(String id) {
        return courseDir(id).child("level.json");
    }

    private FileHandle commentsFile(String id) {
        return courseDir(id).child("comments.json");
    }

    /**
     * Wraps the list so that the comments file holds a JSON object with a "comments" array.
     */
    public static class CourseCommentList {
        public ArrayList<CourseComment> comments;
    }
}
