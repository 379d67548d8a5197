/*
 * Records up to MAX frames, each holding x, y and angle for PARTS body parts plus one flag byte.
 * Values sit in flat arrays at index frame * PARTS + part. add appends until the tape is full, and
 * the accessors read values back. toBytes writes a gzip stream made of a header (magic, version,
 * count, skip) followed by the frames. fromBytes rebuilds the tape from such a stream, repeating
 * frames to make up for any skip. A tape with fewer than 12 frames counts as empty and is not
 * serialized.
 */
package com.solsavia.stuntmountain.sim;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Recorded per-part poses of a run, frame by frame. */
public class RunTape {

    /**
     * Part indices give each part's offset within a frame's PARTS-sized block.
     */
    public static final int HEAD = 0;
    public static final int LEG_L = 1;
    public static final int ULEG_L = 2;
    public static final int UARM_L = 3;
    public static final int LARM_L = 4;
    public static final int TORSO = 5;
    public static final int UARM_R = 6;
    public static final int LARM_R = 7;
    public static final int LEG_R = 8;
    public static final int ULEG_R = 9;
    public static final int SKI_L = 10;
    public static final int SKI_R = 11;
    public static final int PARTS = 12;

    /**
     * Capacity is fixed up front: each float array holds 12000 × 12 = 144000 values.
     */
    public static final int MAX = 12000;
    /**
     * This value is written first and checked on read so that other data is rejected.
     */
    private static final int MAGIC = 0x47535431;

    private final float[] x = new float[MAX * PARTS];
    private final float[] y = new float[MAX * PARTS];
    private final float[] a = new float[MAX * PARTS];
    private final byte[] f = new byte[MAX];
    private int frames;

    public void clear() {
        frames = 0;
    }

    public int size() {
        return frames;
    }

    public boolean isEmpty() {
        // The same 12-frame threshold is used by toBytes and fromBytes.
        return frames < 12;
    }

    public void copyFrom(RunTape other) {
        if (other == null) {
            clear();
            return;
        }
        // Only the used prefix is copied; both tapes have the same capacity, so any frame count
        // fits.
        frames = other.frames;
        int n = frames * PARTS;
        System.arraycopy(other.x, 0, x, 0, n);
        System.arraycopy(other.y, 0, y, 0, n);
        System.arraycopy(other.a, 0, a, 0, n);
        System.arraycopy(other.f, 0, f, 0, frames);
    }

    public void add(float[] px, float[] py, float[] pa, byte flags) {
        // Frames past MAX are dropped silently; px, py and pa must each hold at least PARTS
        // values.
        if (frames >= MAX || px == null) {
            return;
        }
        int i = frames * PARTS;
        System.arraycopy(px, 0, x, i, PARTS);
        System.arraycopy(py, 0, y, i, PARTS);
        System.arraycopy(pa, 0, a, i, PARTS);
        f[frames] = flags;
        frames++;
    }

    /**
     * frame is not checked against size(), so callers keep it below size().
     */
    public float x(int frame, int part) {
        return x[frame * PARTS + part];
    }

    public float y(int frame, int part) {
        return y[frame * PARTS + part];
    }

    public float angle(int frame, int part) {
        return a[frame * PARTS + part];
    }

    public boolean skiLeft(int frame) {
        // Bit 0 answers skiLeft and bit 1 answers skiRight.
        return (f[frame] & 1) != 0;
    }

    public boolean skiRight(int frame) {
        return (f[frame] & 2) != 0;
    }

    public byte[] toBytes() {
        // Returns null for short tapes and for any exception during writing.
        if (frames < 12) {
            return null;
        }
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(raw);
            DataOutputStream out = new DataOutputStream(gzip);
            out.writeInt(MAGIC);
            // Version byte; fromBytes reads it and then ignores it.
            out.writeByte(1);
            out.writeInt(frames);
            // long runs store only every second frame
            int skip = frames > 8000 ? 2 : 1;
            out.writeByte(skip);
            // Stored frames number ceil(frames / skip), so 8002 frames with skip 2 store 4001 of
            // them, and the last one reads source frame 8001.
            for (int i = 0; i < frames; i += skip) {
                // The last stored frame is always the run's final pose, also when frames is even.
                int src = i + skip >= frames ? frames - 1 : i;
                int base = src * PARTS;
                for (int p = 0; p < PARTS; p++) {
                    out.writeFloat(x[base + p]);
                    out.writeFloat(y[base + p]);
                    out.writeFloat(a[base + p]);
                }
                out.writeByte(f[src]);
            }
            // Closing finishes the gzip trailer; the bytes must not be read before that.
            out.close();
            return raw.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public boolean fromBytes(byte[] data) {
        // Clearing first means every failure path leaves an empty tape.
        clear();
        if (data == null || data.length < 16) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data)));
            if (in.readInt() != MAGIC) {
                in.close();
                return false;
            }
            in.readByte();
            int count = in.readInt();
            // Skip is read as unsigned and raised to at least 1, so a zero can neither divide by
            // zero nor stall the loop.
            int skip = Math.max(1, in.readByte() & 255);
            // Ceiling division: a count of 8001 with skip 2 gives 4001 stored frames.
            int stored = (count + skip - 1) / skip;
            for (int s = 0; s < stored && frames < MAX; s++) {
                float[] px = new float[PARTS];
                float[] py = new float[PARTS];
                float[] pa = new float[PARTS];
                for (int p = 0; p < PARTS; p++) {
                    px[p] = in.readFloat();
                    py[p] = in.readFloat();
                    pa[p] = in.readFloat();
                }
                byte flags = in.readByte();
                add(px, py, pa, flags);
                // Each stored frame is repeated up to skip times until the recorded count is
                // reached, so 4001 frames with skip 2 rebuild a count of 8001 or 8002.
                for (int extra = 1; extra < skip && frames < MAX && frames < count; extra++) {
                    add(px, py, pa, flags);
                }
            }
            in.close();
            // Succeeds only when at least 12 frames were restored, in line with isEmpty.
            return frames >= 12;
        } catch (Exception e) {
            // Truncated or corrupt input drops any frames that were already restored.
            clear();
            return false;
        }
    }
}
