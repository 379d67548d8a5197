/*
 * Runs RunSimulation headlessly on small levels built from flat coordinate lists, stepping at a
 * fixed 1/60 s (the timing assertion ties timeMs to steps) for at most 1200 steps, or 20 simulated
 * seconds. Tests check clearing, crashing, airtime and flip scoring, the frame tape, a popped ski
 * and a tree that swings back. jump() drives the cliff runs and leaves the longest airborne streak
 * in the longestAir field, which tests read after the call; JUnit 4 makes a new instance per test,
 * so that field starts at zero each time.
 */
package com.solsavia.stuntmountain.sim;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.physics.box2d.Body;
import com.solsavia.stuntmountain.StuntMountain;
import com.solsavia.stuntmountain.level.Level;
import com.solsavia.stuntmountain.level.Point;
import com.solsavia.stuntmountain.level.PolyLine;
import com.solsavia.stuntmountain.level.Tree;
import org.junit.Test;

import static org.junit.Assert.*;

/** The run on headless Box2D. */
public class RunSimulationTest {

    /**
     * Pairs xy into points, so 8 floats give 4 points and an odd trailing float is dropped by the
     * integer division; startY is fixed 0.3 above the origin and startX keeps its default.
     */
    private static Level level(float endX, float... xy) {
        Level level = new Level();
        PolyLine line = new PolyLine();
        line.points = new Point[xy.length / 2];
        for (int i = 0; i < line.points.length; i++) line.points[i] = new Point(xy[2 * i], xy[2 * i + 1]);
        level.polyLines = new PolyLine[] {line};
        level.endX = endX;
        level.startY = 0.3f;
        return level;
    }

    /** A run-up to a cliff, a steep landing slope below it. */
    private static Level cliff() {
        // Flat from x -3 to 0, easing down to (18,-4.5), an almost vertical drop to (18.1,-12),
        // then a long slope out to x 90 with the finish at x 70.
        return level(70, -3, 0, 0, 0, 15, -4, 18, -4.5f, 18.1f, -12, 40, -22, 60, -25, 90, -26);
    }

    /** Steps of the longest time in the air in the last jump(). */
    private int longestAir;

    /** Jumps at the cliff's edge and leans in the air until turned by leanUntil radians. */
    private RunSimulation jump(float leanUntil, boolean forward) {
        RunSimulation sim = new RunSimulation(cliff(), new StuntMountain());
        boolean jumped = false;
        float start = 0f;
        int air = 0;
        // Ends at 1200 steps or as soon as the run is cleared or crashed, so the returned
        // simulation is in its final state.
        for (int i = 0; i < 60 * 20 && !sim.isCleared() && !sim.isCrashed(); i++) {
            // Jumps once, when the torso passes x 17, just short of the edge at 18, and keeps the
            // takeoff torso angle as the zero for the turn.
            if (!jumped && sim.torsoPosition().x > 17f) {
                sim.jump();
                jumped = true;
                start = sim.skier().torso().getAngle();
            }
            // Leans only while airborne and turned less than leanUntil from takeoff; after that
            // both controls are released, so any further rotation is momentum alone.
            boolean lean = jumped && sim.isAirborne() && Math.abs(sim.skier().torso().getAngle() - start) < leanUntil;
            // forward chooses which of the two controls is held: the first when false, the second
            // when true.
            sim.setControls(lean && !forward, lean && forward);
            sim.step();
            // Counts consecutive airborne steps; touching down resets it, so longestAir is the
            // single longest flight, not the total.
            air = sim.isAirborne() ? air + 1 : 0;
            longestAir = Math.max(longestAir, air);
        }
        return sim;
    }

    @Test
    public void gentleSlopeClearsByItselfWithATapeOfEveryStep() {
        RunSimulation sim = new RunSimulation(level(30, -3, 0, 0, 0, 60, -10), new StuntMountain());
        for (int i = 0; i < 60 * 20 && !sim.isCleared(); i++) sim.step();
        assertTrue(sim.isCleared());
        assertFalse(sim.isCrashed());
        // With 1/60 s steps, 120 steps give 120 * 1000 / 60 = 2000 ms.
        assertEquals(sim.steps() * 1000 / 60, sim.timeMs());
        assertEquals(sim.steps(), sim.tape().size());
        for (int f = 0; f < sim.tape().size(); f++) assertTrue(sim.tape().skiLeft(f) && sim.tape().skiRight(f));
        int frames = sim.tape().size();
        // One step after clearing must add no frame.
        sim.step();
        assertEquals("a cleared run records no more", frames, sim.tape().size());
    }

    @Test
    public void headFirstOntoTheSnowCrashesAndNeverClears() {
        Level level = level(5, -3, 0, 0, 0, 60, -10);
        level.startY = 4f;
        RunSimulation sim = new RunSimulation(level, new StuntMountain());
        // Turn the whole skier upside down about its start.
        for (Body body : sim.skier().parts) {
            // Mirrors every part about the start: x is reflected across startX and y across startY
            // + 1, so a part at startY + 0.5 lands at startY + 1.5, and each body turns by pi.
            float x = body.getPosition().x - level.startX, y = body.getPosition().y - level.startY;
            body.setTransform(level.startX - x, level.startY + 2f - y, body.getAngle() + MathUtils.PI);
        }
        for (int i = 0; i < 60 * 20; i++) sim.step();
        assertTrue(sim.isCrashed());
        assertFalse(sim.isCleared());
    }

    @Test
    public void aLandedFlipScoresItsAirtimeAndTurn() {
        RunSimulation sim = jump(3f, false);
        assertTrue(sim.isCleared());
        assertTrue("a second or more in the air: " + longestAir, longestAir >= 60);
        // For example, a longest flight of 75 steps is one whole second, so 1000 + 100 * 1 = 1100
        // points.
        assertEquals("one full turn and the whole seconds of air", 1000 + 100 * (longestAir / 60), sim.points());
        assertEquals(3, sim.skier().flags());
    }

    @Test
    public void aJumpThatEndsInACrashScoresNothing() {
        // Stopping the lean at 1 rad is expected to end in a crash.
        RunSimulation sim = jump(1f, false);
        assertTrue(sim.isCrashed());
        assertEquals(0, sim.points());
    }

    @Test
    public void anOverTurnedLandingPopsABindingAndClearsItsFlag() {
        RunSimulation sim = jump(2f, true);
        RunTape tape = sim.tape();
        // The first frame has both skis on; the last must not.
        assertTrue(tape.skiLeft(0) && tape.skiRight(0));
        int last = tape.size() - 1;
        assertFalse(tape.skiLeft(last) && tape.skiRight(last));
        assertTrue(sim.skier().flags() != 3);
    }

    @Test
    public void aJumpOnOneSkiLeavesThePoppedSkiOnTheSnow() {
        RunSimulation sim = new RunSimulation(level(50, -3, 0, 0, 0, 60, -10), new StuntMountain());
        // One simulated second to settle on the slope, then the pop and half a second more so the
        // skier is grounded again before the jump.
        for (int i = 0; i < 60; i++) sim.step();
        sim.skier().popSki(0);
        for (int i = 0; i < 30; i++) sim.step();
        assertTrue(sim.grounded());
        sim.jump();
        sim.step();
        assertTrue("the skier jumps", sim.torsoVelocity().y > 2f);
        assertTrue("the loose ski stays", sim.skier().parts[RunTape.SKI_L].getLinearVelocity().y < 1f);
    }

    @Test
    public void aTreeRiddenIntoGivesWayAndSwingsBackUpright() {
        // A drop onto a flat run-out, a tree of the editor's default size on the flat.
        Level level = level(45, -3, 10, 0, 10, 20, 0, 60, 0);
        // 0.3 above the ledge at y 10, the same offset the other levels use.
        level.startY = 10.3f;
        Tree tree = new Tree();
        tree.location = new Point(30f, 0f);
        level.trees = new Tree[] {tree};
        RunSimulation sim = new RunSimulation(level, new StuntMountain());
        TreeModel model = sim.trees().get(0);
        float most = 0f;
        for (int i = 0; i < 60 * 20 && !sim.isCleared(); i++) {
            sim.step();
            most = Math.max(most, Math.abs(model.angle()));
        }
        assertTrue("the skier gets past the tree", sim.isCleared());
        assertFalse(sim.isCrashed());
        assertTrue("knocked over: " + most, most > 0.3f);
        // Three more simulated seconds for the tree to return within 0.05 rad of upright.
        for (int i = 0; i < 180; i++) sim.step();
        assertTrue("back upright: " + model.angle(), Math.abs(model.angle()) < 0.05f);
    }
}
