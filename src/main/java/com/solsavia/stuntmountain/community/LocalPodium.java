/*
 * Keeps local leaderboards per course in one JSON file, community/podium.json. The file is loaded
 * on the first get and rewritten in full after every change. submit records a finish on both the
 * time list and the score list of that course's board, sorts and caps each list, works out the
 * player's rank on each and returns a copy holding the top ten of each. clear drops a course's
 * board. The public boards map is what Json writes and reads.
 */
package com.solsavia.stuntmountain.community;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class LocalPodium {
    private static final String FILE = "community/podium.json";

    private static LocalPodium instance = null;
    private static Json json = null;

    // key = course key, value = the board standings.
    public HashMap<String, PodiumBoard> boards = new HashMap<>();

    /**
     * Loads from disk on the first call; later calls return the same instance, so all submits and
     * clears share one set of boards.
     */
    public static LocalPodium get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    /**
     * Time-only finishes are recorded with 0 points.
     */
    public PodiumBoard submit(String layoutId, String author, int timeMs) {
        return submit(layoutId, author, timeMs, 0);
    }

    public PodiumBoard submit(String layoutId, String author, int timeMs, int points) {
        // Finishes without a course key are pooled under "unknown".
        if (layoutId == null || layoutId.length() == 0) {
            layoutId = "unknown";
        }
        PodiumBoard board = boards.get(layoutId);
        if (board == null) {
            board = new PodiumBoard();
            boards.put(layoutId, board);
        }
        // A loaded file may hold null for a list, so each one is replaced with an empty list
        // before use.
        if (board.firstClears == null) {
            board.firstClears = new ArrayList<>();
        }
        if (board.times == null) {
            board.times = new ArrayList<>();
        }
        if (board.scores == null) {
            board.scores = new ArrayList<>();
        }
        // Blank authors become "Skier". Time is clamped to at least 1 ms and points to at least 0,
        // so a timeMs of -5 is stored as 1.
        String who = author == null || author.trim().length() == 0 ? "Skier" : author.trim();
        int t = Math.max(1, timeMs);
        int s = Math.max(0, points);
        long now = System.currentTimeMillis();
        // Every finish is a separate podium entry.
        board.times.add(entry(who, t, s, now));
        board.scores.add(entry(who, t, s, now));
        // Sorting must come before trim, since trim keeps the first 200 entries and would
        // otherwise drop good results.
        sortTimes(board.times);
        sortScores(board.scores);
        trim(board.times);
        trim(board.scores);
        // Rank is 1 plus the number of entries strictly better, so ties share a rank: times 40000,
        // 42000, 42000, 45000 with t = 42000 give rank 2. It is counted after trim, so a finish
        // that fell off the list still gets a rank, which can reach 201.
        board.timeRank = rankTime(board.times, who, t);
        board.scoreRank = rankScore(board.scores, who, s);
        board.firstRank = 0;
        // Counts are the list sizes after trim, so they never exceed 200.
        board.timeCount = board.times.size();
        board.scoreCount = board.scores.size();
        // Saves before returning, so the file already holds this finish when the caller sees the
        // result.
        save();
        return copyTop(board);
    }

    /**
     * Saves only when a board was actually removed.
     */
    public void clear(String layoutId) {
        if (boards == null || (layoutId == null || layoutId.length() == 0)) {
            return;
        }
        PodiumBoard removed = boards.remove(layoutId);
        if (removed != null) {
            save();
        }
    }

    /**
     * The copy gets new lists capped at ten but shares the entry objects with the stored board,
     * and its firstClears is always empty.
     */
    private PodiumBoard copyTop(PodiumBoard src) {
        PodiumBoard out = new PodiumBoard();
        out.firstClears = new ArrayList<>();
        out.times = top(src.times);
        out.scores = top(src.scores);
        out.timeRank = src.timeRank;
        out.scoreRank = src.scoreRank;
        out.firstRank = src.firstRank;
        out.timeCount = src.timeCount;
        out.scoreCount = src.scoreCount;
        return out;
    }

    /**
     * First ten entries in their existing order; a null list gives an empty list.
     */
    private static ArrayList<PodiumEntry> top(ArrayList<PodiumEntry> src) {
        ArrayList<PodiumEntry> out = new ArrayList<>();
        if (src == null) return out;
        int n = Math.min(10, src.size());
        for (int i = 0; i < n; i++) out.add(src.get(i));
        return out;
    }

    private static ArrayList<PodiumEntry> cloneEntries(ArrayList<PodiumEntry> src) {
        ArrayList<PodiumEntry> out = new ArrayList<>();
        if (src == null) return out;
        for (int i = 0; i < src.size(); i++) {
            PodiumEntry e = src.get(i);
            if (e == null) continue;
            PodiumEntry c = new PodiumEntry();
            c.author = e.author;
            c.timeMs = e.timeMs;
            c.points = e.points;
            c.at = e.at;
            out.add(c);
        }
        return out;
    }
    private static void upsertBestTime(ArrayList<PodiumEntry> list, String who, int t, int s, long now) {
        PodiumEntry old = findAuthor(list, who);
        if (old == null) {
            list.add(entry(who, t, s, now));
        } else if (t < old.timeMs) {
            old.timeMs = t;
            old.points = s;
            old.at = now;
        }
    }

    private static void upsertBestScore(ArrayList<PodiumEntry> list, String who, int t, int s, long now) {
        PodiumEntry old = findAuthor(list, who);
        if (old == null) {
            list.add(entry(who, t, s, now));
        } else if (s > old.points) {
            old.points = s;
            old.timeMs = t;
            old.at = now;
        }
    }

    /**
     * Builds a fresh entry from the given values, which submit has already clamped.
     */
    private static PodiumEntry entry(String who, int t, int s, long now) {
        PodiumEntry e = new PodiumEntry();
        e.author = who;
        e.timeMs = t;
        e.points = s;
        e.at = now;
        return e;
    }

    private static void collapseTimes(ArrayList<PodiumEntry> list) {
        collapse(list, true);
    }

    private static void collapseScores(ArrayList<PodiumEntry> list) {
        collapse(list, false);
    }

    private static void collapse(ArrayList<PodiumEntry> list, boolean time) {
        if (list == null || list.size() < 2) return;
        ArrayList<PodiumEntry> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            PodiumEntry e = list.get(i);
            if (e == null || e.author == null) continue;
            PodiumEntry old = findAuthor(out, e.author);
            if (old == null) {
                out.add(e);
                continue;
            }
            if (time) {
                if (e.timeMs < old.timeMs) {
                    old.timeMs = e.timeMs;
                    old.points = e.points;
                    old.at = e.at;
                }
            } else {
                if (e.points > old.points) {
                    old.points = e.points;
                    old.timeMs = e.timeMs;
                    old.at = e.at;
                }
            }
        }
        list.clear();
        list.addAll(out);
    }

    /**
     * Fastest first. Equal times put more points first, then the earlier finish.
     */
    private static void sortTimes(ArrayList<PodiumEntry> list) {
        Collections.sort(list, new Comparator<PodiumEntry>() {
            @Override
            public int compare(PodiumEntry a, PodiumEntry b) {
                int c = Integer.compare(a.timeMs, b.timeMs);
                if (c != 0) return c;
                c = Integer.compare(b.points, a.points);
                if (c != 0) return c;
                return Long.compare(a.at, b.at);
            }
        });
    }

    /**
     * Most points first. Equal points put the faster time first, then the earlier finish.
     */
    private static void sortScores(ArrayList<PodiumEntry> list) {
        Collections.sort(list, new Comparator<PodiumEntry>() {
            @Override
            public int compare(PodiumEntry a, PodiumEntry b) {
                int c = Integer.compare(b.points, a.points);
                if (c != 0) return c;
                c = Integer.compare(a.timeMs, b.timeMs);
                if (c != 0) return c;
                return Long.compare(a.at, b.at);
            }
        });
    }

    /**
     * Keeps only the first 200 entries; submit sorts first, so these are the best ones.
     */
    private static void trim(ArrayList<PodiumEntry> list) {
        if (list.size() > 200) {
            ArrayList<PodiumEntry> small = new ArrayList<>(list.subList(0, 200));
            list.clear();
            list.addAll(small);
        }
    }

    private static int rankTime(ArrayList<PodiumEntry> list, String who, int t) {
        int rank = 1;
        for (int i = 0; i < list.size(); i++) {
            PodiumEntry e = list.get(i);
            if (e == null) continue;
            if (e.timeMs < t) rank++;
        }
        return rank;
    }

    /**
     * Same scheme as rankTime, with more points counting as better: scores 900, 700, 700 with s =
     * 700 give rank 2.
     */
    private static int rankScore(ArrayList<PodiumEntry> list, String who, int s) {
        int rank = 1;
        for (int i = 0; i < list.size(); i++) {
            PodiumEntry e = list.get(i);
            if (e == null) continue;
            if (e.points > s) rank++;
        }
        return rank;
    }

    private static boolean sameAuthor(String a, String b) {
        return String.valueOf(a).trim().equalsIgnoreCase(String.valueOf(b).trim());
    }

    private static boolean containsAuthor(ArrayList<PodiumEntry> list, String who) {
        return indexOfAuthor(list, who) >= 0;
    }

    private static int indexOfAuthor(ArrayList<PodiumEntry> list, String who) {
        if (list == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            PodiumEntry e = list.get(i);
            if (e != null && sameAuthor(e.author, who)) return i;
        }
        return -1;
    }

    private static PodiumEntry findAuthor(ArrayList<PodiumEntry> list, String who) {
        int i = indexOfAuthor(list, who);
        return i >= 0 ? list.get(i) : null;
    }

    /**
     * Serialises the whole podium, all boards included, and overwrites the file.
     */
    private void save() {
        FileHandle f = Gdx.files.local(FILE);
        f.writeString(json().toJson(this), false);
    }

    /**
     * A missing or unreadable file gives an empty podium; a parse error is logged, not thrown.
     */
    private static LocalPodium load() {
        FileHandle f = Gdx.files.local(FILE);
        if (f.exists()) {
            try {
                LocalPodium p = json().fromJson(LocalPodium.class, f);
                if (p != null) {
                    if (p.boards == null) {
                        p.boards = new HashMap<>();
                    }
                    return p;
                }
            } catch (Exception e) {
                Gdx.app.error("LocalPodium", "load", e);
            }
        }
        return new LocalPodium();
    }

    /**
     * Shared serializer built on first use. It writes standard JSON and skips fields in the file
     * that the classes lack. Prototypes are off, so every field is written even when it equals its
     * default.
     */
    private static Json json() {
        if (json == null) {
            json = new Json(JsonWriter.OutputType.json);
            json.setIgnoreUnknownFields(true);
            json.setUsePrototypes(false);
        }
        return json;
    }
}
