/*
 * Holds an editable course as polyline and three-point arc features, plus trees, props and start
 * and finish values, and turns them into a playable Level. Arcs run through a start point, a sag
 * handle and an end point: tessellate fits a circle through the three with circumcircle and
 * samples it into points. featureChains copies each polyline of two or more points, tessellates
 * each complete curve, then joins any chain whose head touches the previous chain's tail;
 * terrainEndPoint, toPlayableLevel and both chain accessors build on it. Static helpers sort a
 * freehand stroke into straight, single-arc or chord-crossing, and fitStroke builds an arc from
 * it.
 */
package com.solsavia.stuntmountain.editor;

import com.solsavia.stuntmountain.level.Level;
import com.solsavia.stuntmountain.level.Point;
import com.solsavia.stuntmountain.level.PolyLine;
import com.solsavia.stuntmountain.level.Prop;
import com.solsavia.stuntmountain.level.Tree;

import java.util.ArrayList;

/** In-memory level project edited in the course editor. */
public class EditorDocument {

    public String id = "";
    public String name = "Untitled Course";
    public String description = "";
    public String author = "";
    public int difficulty = 0;
    /**
     * Finish position; hasFinish treats anything at or below 0.01 as no finish, so the default 0
     * means the course has none.
     */
    public float endX = 0f;
    public float startX = 0.5f;
    public float startY = 0.5f;

    public ArrayList<EditorPolyLine> polyLines = new ArrayList<>();
    public ArrayList<EditorCurve> curves = new ArrayList<>();

    public ArrayList<Tree> trees = new ArrayList<>();
    public ArrayList<Prop> props = new ArrayList<>();

    /** Transient camera state (not saved). */
    public transient float cameraX;
    public transient float cameraY;
    public transient float cameraZoom;
    public transient boolean hasCamera;

    /**
     * Free-drawn terrain chain kept as a growable list so points can be added while drawing.
     */
    public static class EditorPolyLine {
        public ArrayList<Point> points = new ArrayList<>();

        /**
         * toArray copies references only, so the returned line shares its Point objects with this
         * editor chain.
         */
        public PolyLine toPolyLine() {
            PolyLine line = new PolyLine();
            line.points = points.toArray(new Point[0]);
            return line;
        }
    }

    /**
     * Arc feature: first and third are the ends, second is the sag handle, and segments sets a
     * minimum sample count for tessellate, capped there at 64.
     */
    public static class EditorCurve {
        public Point first;
        public Point second;
        public Point third;
        public int segments = 16;

        public boolean isComplete() {
            // A curve with a non-positive segments value counts as incomplete, so it is neither
            // tessellated nor counted by canPlaytest.
            return first != null && second != null && third != null && segments > 0;
        }

        public int pointCount() {
            int n = 0;
            if (first != null) n++;
            if (second != null) n++;
            if (third != null) n++;
            return n;
        }

        public void addPoint(Point p) {
            // Fills the first empty slot in order; once all three are set, further points are
            // ignored.
            if (first == null) first = p;
            else if (second == null) second = p;
            else if (third == null) third = p;
        }

        public PolyLine toPolyLine() {
            PolyLine line = new PolyLine();
            // An incomplete curve yields an empty points array because tessellate returns an empty
            // list.
            line.points = tessellate().toArray(new Point[0]);
            return line;
        }

        /** Draggable handles: start, sag handle on perpendicular bisector, end. */
        public Point[] handles() {
            return new Point[] {first, second, third};
        }

        /** Keep the sag handle on the perpendicular bisector of the chord. */
        public void constrainRadiusHandle() {
            // Moves second in place rather than replacing it, so any reference to the handle stays
            // valid. The offset passes through pointOnBisector, so a handle dragged onto the chord
            // snaps to 0.2 off it, and a chord shorter than 0.001 puts the handle on its midpoint.
            if (!isComplete()) return;
            Point projected = projectOntoBisector(first, third, second);
            second.x = projected.x;
            second.y = projected.y;
        }

        public static EditorCurve fitStroke(Point start, Point end, ArrayList<Point> samples) {
            // The ends are copied so the curve does not share points with the caller's stroke.
            // Example: start (0,0), end (4,0), farthest sample (2,1) gives sagitta 1 and handle
            // (2,1).
            EditorCurve c = new EditorCurve();
            c.first = new Point(start.x, start.y);
            c.third = new Point(end.x, end.y);
            // The signed sagitta of the furthest sample sets which side the arc bulges and by how
            // much.
            float sagitta = signedSagitta(start, end, samples);
            c.second = pointOnBisector(start, end, sagitta);
            return c;
        }

        public static boolean strokeIsStraight(Point start, Point end, ArrayList<Point> samples) {
            // Fewer than three samples have no interior point, so they count as straight. The 0.42
            // threshold is an absolute distance and does not scale with chord length.
            if (samples == null || samples.size() < 3) return true;
            float sagitta = signedSagitta(start, end, samples);
            return Math.abs(sagitta) < 0.42f;
        }

        /**
         * True when the whole stroke traces one smooth circular arc.
         */
        public static boolean fitsCircularArc(Point start, Point end, ArrayList<Point> samples) {
            // Needs four or more samples. splitIndex returns -1 below six samples, so four- and
            // five-sample strokes skip the chord-crossing test.
            if (samples == null || samples.size() < 4) return false;
            if (strokeIsStraight(start, end, samples)) return false;
            if (splitIndex(samples) > 0) return false;

            EditorCurve fitted = fitStroke(start, end, samples);
            float[] cc = circumcircle(fitted.first, fitted.second, fitted.third);
            if (cc == null) return false;

            float chord = dist(start, end);
            // Tolerance grows with the chord: chord 10 gives max(0.32, 0.8) = 0.8, and chord 3
            // gives 0.32.
            float tolerance = Math.max(0.32f, chord * 0.08f);
            // Only interior samples are tested. Each must sit within tolerance of the fitted
            // radius, measured from the circle's centre.
            for (int i = 1; i < samples.size() - 1; i++) {
                Point q = samples.get(i);
                float dx = q.x - cc[0];
                float dy = q.y - cc[1];
                float dr = (float) Math.sqrt(dx * dx + dy * dy);
                if (Math.abs(dr - cc[2]) > tolerance) return false;
            }
            return true;
        }

        /** Index where the stroke flips to the other side of its chord mid-stroke, or -1. */
        public static int splitIndex(ArrayList<Point> samples) {
            // Measures against the stroke's own first and last samples, not any separate start and
            // end.
            if (samples == null || samples.size() < 6) return -1;
            Point start = samples.get(0);
            Point end = samples.get(samples.size() - 1);
            float prevSign = 0f;
            for (int i = 1; i < samples.size() - 1; i++) {
                float side = signedLineDistance(start, end, samples.get(i));
                // Samples within 0.18 of the chord are ignored, so jitter near the line does not
                // count as a crossing.
                if (Math.abs(side) < 0.18f) continue;
                float s = Math.signum(side);
                // prevSign is fixed by the first off-chord sample and never changes, so this
                // returns the first later sample on the other side. i > 2 and i < size - 3 keep
                // three samples at each end out of the result; with eight samples only indices 3
                // and 4 can be returned.
                if (prevSign != 0f && s != prevSign && i > 2 && i < samples.size() - 3) {
                    return i;
                }
                if (s != 0f && prevSign == 0f) prevSign = s;
            }
            return -1;
        }

        public static int peakIndex(ArrayList<Point> samples) {
            // Only interior samples are candidates. The strict comparison keeps the earliest of
            // equal distances, and with a degenerate chord every distance is 0, so index 1 wins.
            if (samples == null || samples.size() < 3) return -1;
            Point start = samples.get(0);
            Point end = samples.get(samples.size() - 1);
            int best = -1;
            float bestDist = -1f;
            for (int i = 1; i < samples.size() - 1; i++) {
                float d = Math.abs(signedLineDistance(start, end, samples.get(i)));
                if (d > bestDist) {
                    bestDist = d;
                    best = i;
                }
            }
            return best;
        }

        private static float signedSagitta(Point start, Point end, ArrayList<Point> samples) {
            // The peak is chosen against the samples' own endpoints, but its distance is measured
            // against the start and end passed in. The result is positive on the side the (-dy,
            // dx) normal points to.
            int peak = peakIndex(samples);
            if (peak < 0) return 0f;
            return signedLineDistance(start, end, samples.get(peak));
        }

        private static Point peakFromChord(Point start, Point end, ArrayList<Point> samples) {
            int peak = peakIndex(samples);
            if (peak < 0) return null;
            Point p = samples.get(peak);
            return new Point(p.x, p.y);
        }

        /**
         * Offsets the chord midpoint along its unit normal. The 0.2 floor on the offset keeps the
         * three arc points off a straight line so circumcircle can find a circle; a zero sagitta
         * goes to +0.2.
         */
        private static Point pointOnBisector(Point start, Point end, float sagitta) {
            float mx = (start.x + end.x) * 0.5f;
            float my = (start.y + end.y) * 0.5f;
            float dx = end.x - start.x;
            float dy = end.y - start.y;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len < 0.001f) return new Point(mx, my);
            float perpX = -dy / len;
            float perpY = dx / len;
            float sag = sagitta;
            if (Math.abs(sag) < 0.2f) sag = sag < 0f ? -0.2f : 0.2f;
            return new Point(mx + perpX * sag, my + perpY * sag);
        }

        private static Point projectOntoBisector(Point start, Point end, Point handle) {
            float mx = (start.x + end.x) * 0.5f;
            float my = (start.y + end.y) * 0.5f;
            float dx = end.x - start.x;
            float dy = end.y - start.y;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len < 0.001f) return new Point(mx, my);
            float perpX = -dy / len;
            float perpY = dx / len;
            // Dot product with the unit normal keeps only the handle's offset across the chord and
            // drops any slide along it.
            float sag = (handle.x - mx) * perpX + (handle.y - my) * perpY;
            return pointOnBisector(start, end, sag);
        }

        private static float signedLineDistance(Point start, Point end, Point p) {
            float dx = end.x - start.x;
            float dy = end.y - start.y;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len < 0.001f) return 0f;
            // Cross product of the chord with start-to-p, divided by chord length, gives the
            // perpendicular distance with side sign; a chord under 0.001 returns 0.
            float cross = (p.x - start.x) * (-dy) + (p.y - start.y) * dx;
            return cross / len;
        }

        private static float dist(Point a, Point b) {
            float dx = a.x - b.x;
            float dy = a.y - b.y;
            return (float) Math.sqrt(dx * dx + dy * dy);
        }

        public ArrayList<Point> tessellate() {
            ArrayList<Point> points = new ArrayList<>();
            // Incomplete curves give an empty list. A collinear or out-of-range circle falls back
            // to a straight two-point segment.
            if (!isComplete()) return points;
            float[] circle = circumcircle(first, second, third);
            if (circle == null) {
                points.add(new Point(first.x, first.y));
                points.add(new Point(third.x, third.y));
                return points;
            }

            float cx = circle[0];
            float cy = circle[1];
            float radius = circle[2];
            float aStart = (float) Math.atan2(first.y - cy, first.x - cx);
            float aMid = (float) Math.atan2(second.y - cy, second.x - cx);
            float aEnd = (float) Math.atan2(third.y - cy, third.x - cx);

            // Both deltas are counterclockwise angles from the start in [0, 2π). If the handle
            // comes before the end going counterclockwise, the arc runs counterclockwise;
            // otherwise it goes clockwise by deltaEnd - 2π, so the sampled arc always passes
            // through second. Example: start 0, end π, handle at 3π/2 gives arc -π.
            float deltaMid = wrapTau(aMid - aStart);
            float deltaEnd = wrapTau(aEnd - aStart);
            float arc = deltaMid <= deltaEnd ? deltaEnd : deltaEnd - (float) (Math.PI * 2);

            float targetSpacing = 0.32f;
            // Aims for about 0.32 units between samples, clamped to 8..64 segments. Example:
            // radius 5 and arc π give 15.7 / 0.32 ≈ 49 segments; the default segments value of 16
            // does not raise that.
            int count = Math.max(8, Math.min(64, Math.round(Math.abs(arc) * radius / targetSpacing)));
            if (segments > 0) {
                count = Math.max(count, Math.min(64, segments));
            }

            for (int i = 0; i <= count; i++) {
                float t = i / (float) count;
                float angle = aStart + arc * t;
                points.add(new Point(cx + (float) Math.cos(angle) * radius, cy + (float) Math.sin(angle) * radius));
            }
            // Exact endpoints replace the cos and sin results so that float drift cannot stop
            // mergeTouching from joining touching features.
            points.get(0).x = first.x;
            points.get(0).y = first.y;
            Point last = points.get(points.size() - 1);
            last.x = third.x;
            last.y = third.y;
            return points;
        }

        private static float wrapTau(float angle) {
            float tau = (float) (Math.PI * 2);
            // Java's % keeps the dividend's sign, so negative remainders are shifted up by one
            // turn.
            float a = angle % tau;
            if (a < 0f) a += tau;
            return a;
        }

        private static float[] circumcircle(Point a, Point b, Point c) {
            // d is twice the signed triangle area scaled by 2. Near zero means the points are
            // collinear and no circle exists.
            float d = 2f * (a.x * (b.y - c.y) + b.x * (c.y - a.y) + c.x * (a.y - b.y));
            if (Math.abs(d) < 0.0001f) return null;
            float aSq = a.x * a.x + a.y * a.y;
            float bSq = b.x * b.x + b.y * b.y;
            float cSq = c.x * c.x + c.y * c.y;
            float ux = (aSq * (b.y - c.y) + bSq * (c.y - a.y) + cSq * (a.y - b.y)) / d;
            float uy = (aSq * (c.x - b.x) + bSq * (a.x - c.x) + cSq * (b.x - a.x)) / d;
            float dx = ux - a.x;
            float dy = uy - a.y;
            float radius = (float) Math.sqrt(dx * dx + dy * dy);
            // Radii outside 0.2..4000 return null, so tessellate draws a straight segment and
            // fitsCircularArc returns false.
            if (radius < 0.2f || radius > 4000f) return null;
            return new float[] {ux, uy, radius};
        }

        private static float distToSegment(float px, float py, float ax, float ay, float bx, float by) {
            float dx = bx - ax;
            float dy = by - ay;
            float len2 = dx * dx + dy * dy;
            if (len2 < 0.0001f) {
                float ex = px - ax;
                float ey = py - ay;
                return (float) Math.sqrt(ex * ex + ey * ey);
            }
            float t = ((px - ax) * dx + (py - ay) * dy) / len2;
            if (t < 0f) t = 0f;
            else if (t > 1f) t = 1f;
            float qx = ax + t * dx;
            float qy = ay + t * dy;
            float ex = px - qx;
            float ey = py - qy;
            return (float) Math.sqrt(ex * ex + ey * ey);
        }
    }

    /**
     * Copied by deepCopy but not set on the Level by toPlayableLevel.
     */
    public boolean creatorCleared = false;

    /** Empty project: no terrain, no finish. */
    public static EditorDocument createBlank(String author) {
        // The explicit assignments repeat the field defaults. With endX 0, canPlaytest stays false
        // until a finish is set.
        EditorDocument doc = new EditorDocument();
        doc.author = author == null ? "" : author;
        doc.endX = 0f;
        doc.startX = 0.5f;
        doc.startY = 0.5f;
        return doc;
    }

    public static EditorDocument createStarter(String author) {
        // Starter terrain is a three-point chain from (0,0) to (16,-6), with the finish at x = 14
        // before the chain's last point.
        EditorDocument doc = new EditorDocument();
        doc.author = author == null ? "" : author;
        EditorPolyLine hill = new EditorPolyLine();
        hill.points.add(new Point(0f, 0f));
        hill.points.add(new Point(8f, -3f));
        hill.points.add(new Point(16f, -6f));
        doc.polyLines.add(hill);
        doc.endX = 14f;
        return doc;
    }

    public boolean hasFinish() {
        return endX > 0.01f;
    }

    /** Rightmost endpoint on any terrain chain. */
    public Point terrainEndPoint() {
        // Works on merged copies, so the returned Point is not one of the editor's own points.
        // Ties go to the later chain because of >=, and the result is null when no chain has two
        // points.
        Point best = null;
        for (ArrayList<Point> chain : featureChains()) {
            Point end = chain.get(chain.size() - 1);
            // A chain drawn right to left ends at its left end, so its first point may be the
            // rightmost.
            if (chain.get(0).x > end.x) end = chain.get(0);
            if (best == null || end.x >= best.x) best = end;
        }
        return best;
    }

    /** Finish X follows the rightmost terrain endpoint. */
    public void syncFinishToTerrainEnd() {
        Point end = terrainEndPoint();
        // No terrain clears the finish, because 0 means none to hasFinish.
        if (end == null) {
            endX = 0f;
            return;
        }
        endX = end.x;
    }

    public boolean canPlaytest() {
        // Counts raw points before featureChains filters them, and each complete curve adds 2 for
        // its two ends. A single complete curve plus a finish is enough.
        int points = 0;
        if (polyLines != null) {
            for (EditorPolyLine line : polyLines) {
                if (line != null && line.points != null) {
                    points += line.points.size();
                }
            }
        }
        if (curves != null) {
            for (EditorCurve curve : curves) {
                if (curve != null && curve.isComplete()) {
                    points += 2;
                }
            }
        }
        return points >= 2 && hasFinish();
    }

    public EditorDocument deepCopy() {
        // Camera fields are not copied, so a copy starts with hasCamera false.
        EditorDocument copy = new EditorDocument();
        copy.id = id;
        copy.name = name;
        copy.description = description;
        copy.author = author;
        copy.difficulty = difficulty;
        copy.endX = endX;
        copy.startX = startX;
        copy.startY = startY;
        copy.creatorCleared = creatorCleared;
        // Every list and point is rebuilt, so edits to the copy leave this document unchanged.
        copy.polyLines = new ArrayList<>();
        if (polyLines != null) {
            for (EditorPolyLine line : polyLines) {
                EditorPolyLine lineCopy = new EditorPolyLine();
                if (line.points != null) {
                    for (Point point : line.points) {
                        lineCopy.points.add(copyPoint(point));
                    }
                }
                copy.polyLines.add(lineCopy);
            }
        }
        copy.curves = new ArrayList<>();
        if (curves != null) {
            for (EditorCurve curve : curves) {
                EditorCurve curveCopy = new EditorCurve();
                curveCopy.segments = curve.segments;
                curveCopy.first = copyPoint(curve.first);
                curveCopy.second = copyPoint(curve.second);
                curveCopy.third = copyPoint(curve.third);
                copy.curves.add(curveCopy);
            }
        }
        copy.trees = new ArrayList<>();
        if (trees != null) {
            for (Tree tree : trees) {
                copy.trees.add(copyTree(tree));
            }
        }
        copy.props = new ArrayList<>();
        if (props != null) {
            for (Prop prop : props) {
                copy.props.add(copyProp(prop));
            }
        }
        return copy;
    }

    private static Point copyPoint(Point point) {
        if (point == null) return null;
        return new Point(point.x, point.y);
    }

    private static Tree copyTree(Tree tree) {
        // Only the fields set here carry over. A missing location becomes a default Point.
        Tree copy = new Tree();
        copy.width = tree.width;
        copy.height = tree.height;
        copy.trunkHeight = tree.trunkHeight;
        copy.levels = tree.levels;
        copy.location = copyPoint(tree.location);
        if (copy.location == null) copy.location = new Point();
        return copy;
    }

    private static Prop copyProp(Prop prop) {
        // A null prop becomes a crate at the origin, and a prop with no location is placed at
        // (0,0). Only kind and position are carried, through Prop.at.
        if (prop == null) return Prop.at(Prop.CRATE, 0f, 0f);
        float x = prop.location == null ? 0f : prop.location.x;
        float y = prop.location == null ? 0f : prop.location.y;
        return Prop.at(prop.kind, x, y);
    }

    /** Convert to a gameplay-ready level. */
    public Level toPlayableLevel() {
        Level level = new Level();
        level.courseId = id;
        level.name = name;
        level.description = description;
        level.author = author;
        level.difficulty = difficulty;
        level.endX = endX;
        level.startX = startX;
        level.startY = startY;
        // Tree and prop arrays hold the document's own objects, unlike deepCopy, while terrain
        // points come from featureChains and are fresh copies.
        level.trees = trees == null ? new Tree[0] : trees.toArray(new Tree[0]);
        level.props = props == null ? new Prop[0] : props.toArray(new Prop[0]);

        ArrayList<PolyLine> exported = new ArrayList<>();
        for (ArrayList<Point> chain : featureChains()) {
            PolyLine line = new PolyLine();
            line.points = chain.toArray(new Point[0]);
            exported.add(line);
        }

        level.polyLines = exported.toArray(new PolyLine[0]);
        return level;
    }

    /** Discrete editor chains (polylines + tessellated curves). */
    public ArrayList<ArrayList<Point>> editorChains() {
        // Rebuilds the merged chains on every call; the result is the same as toPlayableChains.
        return featureChains();
    }

    /** Discrete chains as they will be played. */
    public ArrayList<ArrayList<Point>> toPlayableChains() {
        return featureChains();
    }

    private ArrayList<ArrayList<Point>> featureChains() {
        // Polylines are added before curves whatever order they were drawn in, so only
        // list-adjacent features in that order can be joined.
        ArrayList<ArrayList<Point>> raw = new ArrayList<>();
        if (polyLines != null) {
            for (EditorPolyLine line : polyLines) {
                if (line != null && line.points != null && line.points.size() >= 2) {
                    raw.add(copyChain(line.points));
                }
            }
        }
        if (curves != null) {
            for (EditorCurve curve : curves) {
                if (curve.isComplete()) {
                    raw.add(curve.tessellate());
                }
            }
        }
        return mergeTouching(raw);
    }

    /** Join adjacent drawn features into one game surface when endpoints touch. */
    private static ArrayList<ArrayList<Point>> mergeTouching(ArrayList<ArrayList<Point>> raw) {
        // Compares each chain's head only with the tail of the last merged chain, so a feature
        // drawn end to start, or touching an earlier chain, is not joined. It appends to the lists
        // in raw, which featureChains builds fresh.
        ArrayList<ArrayList<Point>> merged = new ArrayList<>();
        for (ArrayList<Point> chain : raw) {
            if (chain.size() < 2) continue;
            if (merged.isEmpty()) {
                merged.add(chain);
                continue;
            }
            ArrayList<Point> last = merged.get(merged.size() - 1);
            Point tail = last.get(last.size() - 1);
            Point head = chain.get(0);
            // Example: tail (4,0) and head (4.1,0.1) are about 0.141 apart, within 0.18, so they
            // join. Copying from index 1 drops the duplicate head.
            if (dist(tail, head) <= 0.18f) {
                for (int i = 1; i < chain.size(); i++) {
                    last.add(chain.get(i));
                }
            } else {
                merged.add(chain);
            }
        }
        return merged;
    }

    private static ArrayList<Point> copyChain(ArrayList<Point> points) {
        ArrayList<Point> copy = new ArrayList<>(points.size());
        for (Point p : points) {
            copy.add(copyPoint(p));
        }
        return copy;
    }

    private static float dist(Point a, Point b) {
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
