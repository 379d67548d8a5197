/*
 * Checks EditorDocument on its own, with no libGDX app. The tests cover how drawn chains and
 * curves become a playable Level, when a draft may be playtested, and where the finish lands.
 * Documents come from createBlank or createStarter and are edited through their public lists. The
 * helpers build chains and curves from flat x,y pairs.
 */
package com.solsavia.stuntmountain.editor;

import com.solsavia.stuntmountain.level.Level;
import com.solsavia.stuntmountain.level.Point;
import com.solsavia.stuntmountain.level.Prop;
import com.solsavia.stuntmountain.level.Tree;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.*;

/** The editor's rules for turning drawn features into a playable level. */
public class EditorDocumentTest {

    /**
     * Takes x,y pairs in order: line(0,0,5,-1) gives (0,0) then (5,-1). It expects an even count
     * of numbers.
     */
    private static EditorDocument.EditorPolyLine line(float... xy) {
        EditorDocument.EditorPolyLine line = new EditorDocument.EditorPolyLine();
        for (int i = 0; i < xy.length; i += 2) line.points.add(new Point(xy[i], xy[i + 1]));
        return line;
    }

    /**
     * Points go in through addPoint, not straight into a list.
     */
    private static EditorDocument.EditorCurve curve(float... xy) {
        EditorDocument.EditorCurve curve = new EditorDocument.EditorCurve();
        for (int i = 0; i < xy.length; i += 2) curve.addPoint(new Point(xy[i], xy[i + 1]));
        return curve;
    }

    @Test
    public void touchingChainsMergeIntoOnePlayableChainAndOthersStayApart() {
        EditorDocument doc = EditorDocument.createBlank("Ann");
        // The first chain ends at (5,-1) and the second starts 0.1 away at (5.1,-1). They merge
        // into one chain of three points ending at x 10, so the joined ends become one point. The
        // chain at x 20 stays a separate two-point chain.
        doc.polyLines.add(line(0, 0, 5, -1));
        doc.polyLines.add(line(5.1f, -1, 10, -2));
        doc.polyLines.add(line(20, 0, 25, -1));
        doc.endX = 22;
        Level level = doc.toPlayableLevel();
        assertEquals(2, level.polyLines.length);
        assertEquals(3, level.polyLines[0].points.length);
        assertEquals(10f, level.polyLines[0].points[2].x, 0f);
        assertEquals(2, level.polyLines[1].points.length);
    }

    @Test
    public void aThreePointCurvePassesThroughItsHandlesWithItsEndsPinned() {
        // The ends (0,0) and (10,0) must come out exactly, and the path must pass within 0.35 of
        // the middle handle (5,2). With only two points the curve has no path yet.
        EditorDocument.EditorCurve arc = curve(0, 0, 5, 2, 10, 0);
        ArrayList<Point> points = arc.tessellate();
        assertTrue(points.size() >= 9);
        assertEquals(0f, points.get(0).x, 0f);
        assertEquals(0f, points.get(0).y, 0f);
        assertEquals(10f, points.get(points.size() - 1).x, 0f);
        assertEquals(0f, points.get(points.size() - 1).y, 0f);
        float nearest = Float.MAX_VALUE;
        for (Point p : points) nearest = Math.min(nearest, (float) Math.hypot(p.x - 5, p.y - 2));
        assertTrue("passes the middle handle: " + nearest, nearest < 0.35f);
        assertTrue("an incomplete curve has no path", curve(0, 0, 5, 2).tessellate().isEmpty());
    }

    @Test
    public void playtestNeedsTwoTerrainPointsAndAFinish() {
        EditorDocument doc = EditorDocument.createBlank("Ann");
        // A blank draft fails the check, and so does a one-point chain. A second point allows
        // playtest, and an endX of 0 takes it away again.
        assertFalse(doc.canPlaytest());
        doc.polyLines.add(line(0, 0));
        doc.endX = 5;
        assertFalse(doc.canPlaytest());
        doc.polyLines.get(0).points.add(new Point(8, -2));
        assertTrue(doc.canPlaytest());
        doc.endX = 0;
        assertFalse(doc.canPlaytest());
        EditorDocument curved = EditorDocument.createBlank("Ann");
        // A finished curve alone is terrain enough to playtest.
        curved.curves.add(curve(0, 0, 5, 2, 10, 0));
        curved.endX = 9;
        assertTrue(curved.canPlaytest());
    }

    @Test
    public void theFinishFollowsTheRightmostTerrainEndOfAChainDrawnEitherWay() {
        EditorDocument doc = EditorDocument.createBlank("Ann");
        // The chain is drawn right to left, so its rightmost end is its first point, at x 30. With
        // no terrain, syncing leaves no finish.
        doc.polyLines.add(line(30, -6, 12, -2, 0, 0));
        doc.syncFinishToTerrainEnd();
        assertEquals(30f, doc.endX, 0f);
        doc.polyLines.clear();
        doc.syncFinishToTerrainEnd();
        assertFalse(doc.hasFinish());
    }

    @Test
    public void thePlayableLevelCarriesTreesPropsAndFinish() {
        EditorDocument doc = EditorDocument.createStarter("Ann");
        Tree tree = new Tree();
        tree.location = new Point(4, -1.5f);
        doc.trees.add(tree);
        doc.props.add(Prop.at(Prop.BARREL, 6, -2));
        Level level = doc.toPlayableLevel();
        // The starter terrain is expected to put the finish at x 14. The level also carries the
        // draft's id as its courseId.
        assertEquals(14f, level.endX, 0f);
        assertEquals(1, level.trees.length);
        assertEquals(4f, level.trees[0].location.x, 0f);
        assertEquals(Prop.BARREL, level.props[0].kind);
        assertEquals(doc.id, level.courseId);
    }
}
