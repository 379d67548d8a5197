/*
 * Builds a Box2D world from a level and the game's settings, then advances it in fixed steps. Each
 * step turns the lean controls into torso torque and a jump request into upward impulses, lets the
 * trees react to the world's contacts, steps the world and records the live pose into the tape. A
 * contact listener counts ski touches on the terrain, crashes the run on a head touch or a hard
 * torso impact, and marks skis to pop; the pops are carried out after world.step returns. Landed
 * jumps earn pending points that are banked after a grace countdown or at the finish, and dropped
 * on a crash. Call order: construct, then setControls and jump, then advance or step, then draw,
 * and dispose last.
 */
package com.solsavia.stuntmountain.sim;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Box2D;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.solsavia.stuntmountain.StuntMountain;
import com.solsavia.stuntmountain.level.Level;
import com.solsavia.stuntmountain.level.Prop;
import com.solsavia.stuntmountain.level.Tree;
import com.solsavia.stuntmountain.settings.BipedSettings;
import com.solsavia.stuntmountain.settings.LevelSettings;
import com.solsavia.stuntmountain.settings.SkiSettings;

import java.util.ArrayList;

/**
 * One run of a level: the world, the skier, terrain, trees and props, stepped at a fixed 1/60 s.
 * Keeps the crash, the finish, the points of landed jumps and a tape of every step.
 */
public class RunSimulation {
    /**
     * Fixed step length; timeMs and the air-time seconds in trackJump both divide by 60 and rely
     * on this value.
     */
    public static final float STEP = 1f / 60f;

    static {
        // Loads the Box2D natives once, when the class is first used, before any World is created.
        Box2D.init();
    }

    private final Level level;
    private final LevelSettings levelSettings;
    private final SkiSettings skiSettings;
    private final BipedSettings biped;
    private final World world;
    private final TerrainModel terrain;
    private final SkierModel skier;
    private final ArrayList<TreeModel> trees = new ArrayList<>();
    private final ArrayList<PropModel> props = new ArrayList<>();
    private final RunTape tape = new RunTape();
    /**
     * Scratch pose arrays indexed by RunTape part, refilled by skier.pose before each tape entry
     * and each draw.
     */
    private final float[] px = new float[RunTape.PARTS], py = new float[RunTape.PARTS], pa = new float[RunTape.PARTS];

    /**
     * Terrain contacts per ski: beginContact increments, endContact decrements, and any count
     * above zero means that ski touches the snow.
     */
    private final int[] skiContacts = new int[2];
    /**
     * Set from postSolve while the world is stepping; step pops the ski after world.step, because
     * Box2D forbids destroying joints during its callbacks.
     */
    private final boolean[] popPending = new boolean[2];
    private boolean leanBack, leanForward, jumpRequested;
    private boolean crashed, cleared;
    private int steps, points;
    private float accumulator;

    // The jump in progress, and a landed one waiting out its grace steps.
    private boolean airborne;
    private int airStartStep;
    private float airStartAngle;
    /**
     * pendingPoints builds up over landings; pendingSteps counts down the grace before they are
     * banked.
     */
    private int pendingPoints, pendingSteps;

    public RunSimulation(Level level, StuntMountain game) {
        this.level = level;
        this.levelSettings = game.levelSettings;
        this.skiSettings = game.skiSettings;
        this.biped = game.bipedSettings;
        // Gravity acts along y only, with its sign taken from the settings.
        world = new World(new Vector2(0f, levelSettings.gravity), levelSettings.doSleep);
        terrain = new TerrainModel(world, level.polyLines, levelSettings.surfaceFriction);
        skier = new SkierModel(world, level.startX, level.startY, skiSettings, biped);
        if (level.trees != null) {
            for (Tree tree : level.trees) {
                // Null tree entries are skipped; each tree is hinged to the terrain's single body.
                if (tree != null) trees.add(new TreeModel(world, terrain.body(), tree, game.treeSettings, biped.treeAngularDamping));
            }
        }
        if (level.props != null) {
            for (Prop prop : level.props) props.add(new PropModel(world, prop));
        }
        // The listener is set only after every body exists, so contacts begin counting from the
        // first step.
        world.setContactListener(new Contacts());
        // Fills the pose arrays with the start pose before any step has run.
        skier.pose(px, py, pa);
    }

    public void setControls(boolean leanBack, boolean leanForward) {
        this.leanBack = leanBack;
        this.leanForward = leanForward;
    }

    /** Jumps on the next step if an attached ski is on the snow then. */
    public void jump() {
        jumpRequested = true;
    }

    /** Runs as many fixed steps as delta holds; returns how many ran. */
    public int advance(float delta) {
        // A long frame is capped at 0.25 s, which runs at most 15 steps and so avoids a spiral of
        // catch-up. Example: delta 0.04 runs 2 steps and carries about 0.0067 s to the next call.
        accumulator += Math.min(delta, 0.25f);
        int n = 0;
        while (accumulator >= STEP) {
            accumulator -= STEP;
            step();
            n++;
        }
        return n;
    }

    public void step() {
        if (!crashed) {
            skier.holdPose();
            // Lean back gives positive torque and lean forward negative; holding both cancels to
            // zero.
            float torque = (leanBack ? biped.leanTorque : 0f) - (leanForward ? biped.leanTorque : 0f);
            if (torque != 0f) skier.torso().applyTorque(torque, true);
            // grounded reads contact counts left by the previous world step.
            if (jumpRequested && grounded()) {
                for (int p = 0; p < RunTape.PARTS; p++) {
                    // A ski that has popped off is no longer the skier's.
                    if ((p == RunTape.SKI_L && !skier.isBound(0)) || (p == RunTape.SKI_R && !skier.isBound(1))) {
                        continue;
                    }
                    Body body = skier.parts[p];
                    // An impulse of mass times jumpSpeed gives every attached part the same upward
                    // velocity change, so the body lifts as one without straining its joints.
                    body.applyLinearImpulse(0f, body.getMass() * biped.jumpSpeed, body.getWorldCenter().x,
                        body.getWorldCenter().y, true);
                }
            }
        }
        // The request is cleared even when it could not jump, so it never waits for a later
        // landing or fires after a crash.
        jumpRequested = false;
        if (!trees.isEmpty()) {
            // One contact list for every tree: the world builds it anew on each call.
            Array<Contact> contacts = world.getContactList();
            // Trees react before world.step, to the contacts of the last step.
            for (TreeModel tree : trees) tree.step(STEP, contacts);
        }
        world.step(STEP, levelSettings.velocityIterations, levelSettings.positionIterations);
        for (int side = 0; side < 2; side++) {
            if (popPending[side]) {
                popPending[side] = false;
                skier.popSki(side);
            }
        }
        // After a crash or the finish the world keeps moving the ragdoll, but steps, tape and
        // scoring stop.
        if (crashed || cleared) return;
        steps++;
        trackJump();
        skier.pose(px, py, pa);
        tape.add(px, py, pa, skier.flags());
        // Crossing endX banks pending points at once, without waiting out the grace.
        if (skier.torso().getPosition().x > level.endX) {
            cleared = true;
            points += pendingPoints;
            pendingPoints = 0;
        }
    }

    private void trackJump() {
        boolean onSnow = grounded();
        float angle = skier.torso().getAngle();
        if (!airborne && !onSnow) {
            airborne = true;
            airStartStep = steps;
            airStartAngle = angle;
        } else if (airborne && onSnow) {
            airborne = false;
            // Example: 150 air steps give 150 / 60 = 2 whole seconds, and a torso turn of 7 rad
            // gives 1 full turn, so 200 + 1000 = 1200 points.
            int seconds = (steps - airStartStep) / 60;
            int turns = (int) (Math.abs(angle - airStartAngle) / MathUtils.PI2);
            pendingPoints += 100 * seconds + 1000 * turns;
            // Each landing restarts the grace. The countdown keeps running in the air, so a later
            // takeoff does not hold the points back.
            pendingSteps = biped.landingGraceSteps;
        }
        // With landingGraceSteps at zero or below the countdown never starts, and the points wait
        // for the finish.
        if (pendingSteps > 0 && --pendingSteps == 0) {
            points += pendingPoints;
            pendingPoints = 0;
        }
    }

    /** An attached ski touches the snow. */
    public boolean grounded() {
        // A popped ski's contacts no longer count as standing on snow.
        return (skier.isBound(0) && skiContacts[0] > 0) || (skier.isBound(1) && skiContacts[1] > 0);
    }

    private void crash() {
        // Only the first crash counts, and none counts after the finish.
        if (crashed || cleared) return;
        crashed = true;
        // Unbanked jump points are lost; banked points stay.
        pendingPoints = 0;
        skier.goLimp();
    }

    public boolean isCrashed() {
        return crashed;
    }

    public boolean isCleared() {
        return cleared;
    }

    public boolean isAirborne() {
        return airborne;
    }

    public int steps() {
        return steps;
    }

    /** Whole milliseconds of the live steps. */
    public int timeMs() {
        // Long arithmetic keeps steps * 1000 from overflowing; 90 steps give 1500 ms.
        return (int) (steps * 1000L / 60L);
    }

    public int points() {
        return points;
    }

    public RunTape tape() {
        return tape;
    }

    public SkierModel skier() {
        return skier;
    }

    public ArrayList<TreeModel> trees() {
        return trees;
    }

    public Vector2 torsoPosition() {
        return skier.torso().getPosition();
    }

    public Vector2 torsoVelocity() {
        return skier.torso().getLinearVelocity();
    }

    /** Terrain, trees, props in view, the finish line and the skier; inside a filled batch. */
    public void draw(ShapeRenderer shapes, Rectangle view, int circleSeg) {
        // view.y is where the snow fill ends at the bottom.
        terrain.draw(shapes, view.x, view.x + view.width, view.y);
        float finishY = terrain.surfaceY(level.endX);
        // Where no terrain spans endX, the finish pole stands 2 units below the torso.
        if (Float.isNaN(finishY)) finishY = torsoPosition().y - 2f;
        // Eight alternating dark and light blocks, each 0.4 high and 0.2 wide, make a 3.2-unit
        // pole.
        for (int i = 0; i < 8; i++) {
            shapes.setColor(i % 2 == 0 ? 0.1f : 0.95f, i % 2 == 0 ? 0.1f : 0.95f, i % 2 == 0 ? 0.1f : 0.95f, 1f);
            shapes.rect(level.endX - 0.1f, finishY + i * 0.4f, 0.2f, 0.4f);
        }
        for (TreeModel tree : trees) tree.draw(shapes);
        for (PropModel prop : props) {
            if (prop.isInViewport(view)) prop.draw(shapes);
        }
        // Re-reads the live pose. Both skis are always drawn, popped ones included, since their
        // bodies stay in the world.
        skier.pose(px, py, pa);
        SkierModel.draw(shapes, skiSettings, biped, px, py, pa, true, true, 1f, circleSeg);
    }

    public void dispose() {
        // Props are destroyed before the world that owns them is disposed.
        for (PropModel prop : props) prop.destroy();
        world.dispose();
    }

    private int skiIndex(Fixture fixture) {
        // Identity test against the two ski fixtures; -1 for any other fixture.
        return fixture == skier.skiFixtures[0] ? 0 : fixture == skier.skiFixtures[1] ? 1 : -1;
    }

    /** Which of the two touches the terrain, or null when neither or both do. */
    private static Fixture againstTerrain(Contact contact) {
        Fixture a = contact.getFixtureA(), b = contact.getFixtureB();
        boolean ta = BodyType.is(a.getUserData(), BodyType.TERRAIN), tb = BodyType.is(b.getUserData(), BodyType.TERRAIN);
        // Equal flags cover both terrain and neither; otherwise the non-terrain fixture is
        // returned.
        return ta == tb ? null : ta ? b : a;
    }

    private class Contacts implements ContactListener {
        @Override
        public void beginContact(Contact contact) {
            Fixture other = againstTerrain(contact);
            if (other == null) return;
            int ski = skiIndex(other);
            // Counts are per contact, so a ski resting across two chain edges counts two.
            if (ski >= 0) skiContacts[ski]++;
            // Any head touch on the terrain crashes the run at once, whatever its force.
            if (BodyType.is(other.getUserData(), BodyType.HEAD)) crash();
        }

        @Override
        public void endContact(Contact contact) {
            Fixture other = againstTerrain(contact);
            if (other == null) return;
            int ski = skiIndex(other);
            if (ski >= 0) skiContacts[ski]--;
        }

        @Override
        public void preSolve(Contact contact, Manifold oldManifold) {
        }

        @Override
        public void postSolve(Contact contact, ContactImpulse impulse) {
            Fixture other = againstTerrain(contact);
            if (other == null) return;
            float normal = 0f;
            float[] impulses = impulse.getNormalImpulses();
            // Takes the largest normal impulse over the manifold points.
            for (int i = 0; i < impulse.getCount(); i++) normal = Math.max(normal, impulses[i]);
            // bailForce is compared with an impulse from one step, not a force.
            if (BodyType.is(other.getUserData(), BodyType.TORSO) && normal > levelSettings.bailForce) crash();
            int ski = skiIndex(other);
            if (ski >= 0 && skier.isBound(ski) && normal > skiSettings.normalSkiPopForce
                && skier.kneeAngle(ski) < skiSettings.kneeSkiPopAngle) {
                // A bound ski pops on a hard impact only while the knee bends less than
                // kneeSkiPopAngle, that is, a leg held fairly straight or bent backward.
                popPending[ski] = true;
            }
        }
    }
}
