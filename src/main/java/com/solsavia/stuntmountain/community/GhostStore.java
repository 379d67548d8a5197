/*
 * Saves up to two replay ghosts per course layout as binary files under the local ghosts folder:
 * one for the fastest run and one for the highest score. offer loads both current bests, compares
 * the new run with each and rewrites whichever it beats, so one run can replace both. Each file
 * holds the magic number, time in ms, points, tape length and tape bytes, written and read in that
 * order as big-endian ints by the Data streams.
 */
package com.solsavia.stuntmountain.community;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.solsavia.stuntmountain.sim.RunTape;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class GhostStore {
    private static final int MAGIC = 0x47534631; // "GSF1"
    private static GhostStore instance = null;

    public static final String TIME  = "time";

    public static final String SCORE = "score";

    /**
     * Created on the first call and reused afterwards; the store holds no other state.
     */
    public static GhostStore get () {
        if (instance == null) {
            instance = new GhostStore();
        }
        return instance;
    }

    public static class Ghost {
        public int timeMs;
        public int points;
        public final RunTape tape = new RunTape();
    }

    /**
     * Returns null for a missing file, a wrong magic number, a tape that RunTape.fromBytes
     * rejects, or any read error (logged), so callers treat all of these as having no ghost yet.
     */
    public Ghost load (String layoutId, String kind) {
        FileHandle f = fileFor(layoutId, kind);
        if (f == null || !f.exists()) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(f.readBytes()));
            int magic = in.readInt();
            if (magic != MAGIC) {
                in.close();
                return null;
            }
            Ghost g = new Ghost();
            g.timeMs = in.readInt();
            g.points = in.readInt();
            int n = in.readInt();
            byte[] buf = new byte[n];
            in.readFully(buf);
            in.close();
            if (!g.tape.fromBytes(buf)) {
                return null;
            }
            return g;
        } catch (Exception e) {
            Gdx.app.error("GhostStore", "load " + kind, e);
            return null;
        }
    }

    public boolean offer (String layoutId, RunTape tape, int timeMs, int points) {
        if (layoutId == null || tape == null || tape.isEmpty()) {
            return false;
        }
        // A run with no positive time is never kept as a ghost.
        if (timeMs < 1) {
            return false;
        }
        boolean wrote = false;
        // Time ghost: faster than the previous best (or first ever).
        Ghost timed = load(layoutId, TIME);
        // The stored time is raised to at least 1 before comparing. A stored 45000 with a new
        // 44980 writes the new run; an equal time does not.
        if (timed == null || timeMs < Math.max(1, timed.timeMs)) {
            wrote |= write(layoutId, TIME, tape, timeMs, points);
        }
        // Score ghost: more points than the previous best (or first ever).
        Ghost scored = load(layoutId, SCORE);
        // Strictly more points are needed, so a tie keeps the older ghost.
        if (scored == null || points > scored.points) {
            wrote |= write(layoutId, SCORE, tape, timeMs, points);
        }
        return wrote;
    }

    /**
     * Builds the whole file in memory, then writes it with append false, so one writeBytes call
     * replaces the previous ghost of this kind. A null tape encoding or an unusable key writes
     * nothing.
     */
    private boolean write (String layoutId, String kind, RunTape tape, int timeMs, int points) {
        byte[] body = tape.toBytes();
        if (body == null) {
            return false;
        }
        FileHandle f = fileFor(layoutId, kind);
        if (f == null) {
            return false;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            out.writeInt(timeMs);
            out.writeInt(points);
            out.writeInt(body.length);
            out.write(body);
            out.close();
            f.writeBytes(bytes.toByteArray(), false);
            return true;
        } catch (Exception e) {
            Gdx.app.error("GhostStore", "write " + kind, e);
            return false;
        }
    }

    /**
     * Maps layoutId to ghosts/<slug>-<kind>.bin. Each character that is not a letter, digit, '-'
     * or '_' becomes '_', and the slug stops at 80 characters. Slugs under 4 characters give null,
     * so nothing is read or written; "a b.c" becomes "a_b_c".
     */
    private FileHandle fileFor (String layoutId, String kind) {
        if (layoutId == null || layoutId.length() == 0) {
            return null;
        }
        // Normalise the key to a safe slug so it can never escape the ghosts folder.
        StringBuilder slug = new StringBuilder();
        for (int i = 0; i < layoutId.length() && slug.length() < 80; i++) {
            char c = layoutId.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
                slug.append(c);
            } else {
                slug.append('_');
            }
        }
        if (slug.length() < 4) {
            return null;
        }
        return Gdx.files.local("ghosts/" + slug + "-" + kind + ".bin");
    }
}
