/*
 * Builds a ragdoll of RunTape.PARTS dynamic bodies laid out from rest segments around a start
 * point, joined by limited revolute joints whose motors pull each joint back to its rest angle.
 * The simulation calls holdPose every live step, goLimp on a crash and popSki to free a ski, and
 * reads pose, flags and kneeAngle. The joints list holds the motor joints still in the world, so
 * holdPose and goLimp act only on live joints. The static segments and draw use the same geometry
 * for live and taped poses.
 */
package com.solsavia.stuntmountain.sim;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.solsavia.stuntmountain.settings.BipedSettings;
import com.solsavia.stuntmountain.settings.SkiSettings;

import java.util.ArrayList;

/**
 * The ragdoll skier: one body for each RunTape part, joined by revolute joints whose motors hold
 * a skiing crouch. Index 0 is the left side, 1 the right.
 */
public class SkierModel {

    /**
     * Indexed by RunTape part constants.
     */
    public final Body[] parts = new Body[RunTape.PARTS];
    /**
     * Matched by identity in the simulation's contact handling to tell which ski touched.
     */
    public final Fixture[] skiFixtures = new Fixture[2];
    /** Ankle, knee, hip for each side, then neck, shoulders and elbows. */
    private final RevoluteJoint[] ankles = new RevoluteJoint[2];
    /**
     * Kept separately so kneeAngle can read them.
     */
    private final RevoluteJoint[] knees = new RevoluteJoint[2];
    /**
     * Eleven joints at first: ankles, knees, hips, neck, shoulders and elbows; popSki removes an
     * ankle.
     */
    private final ArrayList<RevoluteJoint> joints = new ArrayList<>();
    /**
     * Once a ski pops, its flag stays false.
     */
    private final boolean[] bound = {true, true};
    /** How far the rest crouch bends the knee. */
    private final float restBend;
    private final World world;
    private final SkiSettings ski;
    private final BipedSettings biped;

    public SkierModel(World world, float startX, float startY, SkiSettings ski, BipedSettings biped) {
        this.world = world;
        this.ski = ski;
        this.biped = biped;
        float[][] seg = segments(ski, biped);
        // Thigh direction minus shin direction at rest. Example: knee (0, 0.5) and hip (-0.3, 1.0)
        // give about 121 - 90 = 31 degrees, about 0.54 rad.
        restBend = MathUtils.atan2(biped.hipY - biped.kneeY, biped.hipX - biped.kneeX)
            - MathUtils.atan2(biped.kneeY, biped.kneeX);
        for (int p = 0; p < RunTape.PARTS; p++) {
            BodyDef bd = new BodyDef();
            bd.type = BodyDef.BodyType.DynamicBody;
            float[] s = seg[p];
            // Each body sits at the midpoint of its segment, offset by the start point.
            bd.position.set(startX + (s[0] + s[2]) * 0.5f, startY + (s[1] + s[3]) * 0.5f);
            // Each box's long axis follows its segment; the circular head needs no angle.
            bd.angle = p == RunTape.HEAD ? 0f : MathUtils.atan2(s[3] - s[1], s[2] - s[0]);
            bd.angularDamping = biped.angularDamping;
            Body body = world.createBody(bd);
            short type = p == RunTape.HEAD ? BodyType.HEAD : p == RunTape.TORSO ? BodyType.TORSO
                : p == RunTape.SKI_L || p == RunTape.SKI_R ? BodyType.SKI : BodyType.LIMB;
            body.setUserData(new BodyType(type));
            Shape shape;
            if (p == RunTape.HEAD) {
                shape = new CircleShape();
                shape.setRadius(biped.headRadius);
            } else {
                PolygonShape box = new PolygonShape();
                // Box half-extents are half the segment length and half its thickness.
                box.setAsBox(length(s) * 0.5f, s[4] * 0.5f);
                shape = box;
            }
            FixtureDef fd = new FixtureDef();
            fd.shape = shape;
            boolean isSki = p == RunTape.SKI_L || p == RunTape.SKI_R;
            // The shins (LEG parts) take the boot density.
            fd.density = isSki ? ski.density : p == RunTape.LEG_L || p == RunTape.LEG_R ? biped.bootDensity : biped.density;
            fd.restitution = isSki ? ski.restitution : 0f;
            fd.friction = isSki ? biped.skiFriction : biped.friction;
            // Every part shares one group index; under Box2D rules a shared negative group never
            // collides with itself and a shared positive one always does.
            fd.filter.groupIndex = ski.groupIndex;
            Fixture fixture = body.createFixture(fd);
            fixture.setUserData(new BodyType(type));
            // Box2D copies the shape into the fixture, so it can be disposed here.
            shape.dispose();
            if (p == RunTape.SKI_L) skiFixtures[0] = fixture;
            if (p == RunTape.SKI_R) skiFixtures[1] = fixture;
            parts[p] = body;
        }
        // Every joint anchor is measured from the skis' top surface at startX.
        float ax = startX, ay = startY + ski.height;
        // Ankles bend at most 0.35 rad each way.
        ankles[0] = joint(RunTape.SKI_L, RunTape.LEG_L, ax, ay, -0.35f, 0.35f);
        ankles[1] = joint(RunTape.SKI_R, RunTape.LEG_R, ax, ay, -0.35f, 0.35f);
        knees[0] = joint(RunTape.LEG_L, RunTape.ULEG_L, startX + biped.kneeX, ay + biped.kneeY,
            -biped.kneeStretch, biped.kneeBend);
        knees[1] = joint(RunTape.LEG_R, RunTape.ULEG_R, startX + biped.kneeX, ay + biped.kneeY,
            -biped.kneeStretch, biped.kneeBend);
        joint(RunTape.TORSO, RunTape.ULEG_L, startX + biped.hipX, ay + biped.hipY, -0.6f, 0.9f);
        joint(RunTape.TORSO, RunTape.ULEG_R, startX + biped.hipX, ay + biped.hipY, -0.6f, 0.9f);
        joint(RunTape.TORSO, RunTape.HEAD, startX + biped.neckX, ay + biped.neckY, -0.3f, 0.3f);
        joint(RunTape.TORSO, RunTape.UARM_L, startX + biped.neckX, ay + biped.neckY, -1.5f, 1.5f);
        joint(RunTape.TORSO, RunTape.UARM_R, startX + biped.neckX, ay + biped.neckY, -1.5f, 1.5f);
        joint(RunTape.UARM_L, RunTape.LARM_L, startX + biped.elbowX, ay + biped.elbowY, -0.2f, 1.5f);
        joint(RunTape.UARM_R, RunTape.LARM_R, startX + biped.elbowX, ay + biped.elbowY, -0.2f, 1.5f);
    }

    /**
     * Rest segments, relative to the skis' underside: x1, y1, x2, y2, thickness for each part;
     * the head's segment runs from the neck to its centre.
     */
    public static float[][] segments(SkiSettings ski, BipedSettings b) {
        float h = ski.height;
        float[][] s = new float[RunTape.PARTS][];
        s[RunTape.HEAD] = new float[] {b.neckX, h + b.neckY, b.neckX, h + b.neckY + b.headOffsetY * 2f, b.headRadius * 2f};
        s[RunTape.LEG_L] = s[RunTape.LEG_R] = new float[] {0f, h, b.kneeX, h + b.kneeY, b.shinThickness};
        s[RunTape.ULEG_L] = s[RunTape.ULEG_R] = new float[] {b.kneeX, h + b.kneeY, b.hipX, h + b.hipY, b.thighThickness};
        s[RunTape.TORSO] = new float[] {b.hipX, h + b.hipY, b.neckX, h + b.neckY, b.torsoThickness};
        s[RunTape.UARM_L] = s[RunTape.UARM_R] = new float[] {b.neckX, h + b.neckY, b.elbowX, h + b.elbowY, b.upperArmThickness};
        s[RunTape.LARM_L] = s[RunTape.LARM_R] = new float[] {b.elbowX, h + b.elbowY, b.wristX, h + b.wristY, b.lowerArmThickness};
        s[RunTape.SKI_L] = s[RunTape.SKI_R] = new float[] {-ski.length * 0.5f, h * 0.5f, ski.length * 0.5f, h * 0.5f, h};
        return s;
    }

    private static float length(float[] s) {
        return Vector2.len(s[2] - s[0], s[3] - s[1]);
    }

    private RevoluteJoint joint(int a, int b, float x, float y, float lower, float upper) {
        RevoluteJointDef def = new RevoluteJointDef();
        // initialize records the rest relative angle, so each joint reads 0 in the rest crouch and
        // holdPose drives it toward 0.
        def.initialize(parts[a], parts[b], new Vector2(x, y));
        def.enableLimit = true;
        def.lowerAngle = lower;
        def.upperAngle = upper;
        def.enableMotor = true;
        // The motor pushes no harder than jointTorque, so a strong impact can still bend the
        // joint.
        def.maxMotorTorque = biped.jointTorque;
        RevoluteJoint joint = (RevoluteJoint) world.createJoint(def);
        joints.add(joint);
        return joint;
    }

    /** Each motor turns its joint back toward the rest angle. */
    public void holdPose() {
        for (RevoluteJoint joint : joints) {
            // A proportional speed target: motorGain 10 and an angle of 0.2 rad ask for -2 rad/s,
            // clamped to maxMotorSpeed.
            joint.setMotorSpeed(MathUtils.clamp(-biped.motorGain * joint.getJointAngle(),
                -biped.maxMotorSpeed, biped.maxMotorSpeed));
        }
    }

    /** A crash: every motor goes limp. */
    public void goLimp() {
        // Limits stay enabled, so a limp body still cannot bend past them.
        for (RevoluteJoint joint : joints) joint.enableMotor(false);
    }

    public boolean isBound(int side) {
        return bound[side];
    }

    /** Knee angle from a straight leg: positive bends, negative bends the knee the wrong way. */
    public float kneeAngle(int side) {
        // The joint angle is zero at rest, so adding restBend measures the bend from a straight
        // leg.
        return knees[side].getJointAngle() + restBend;
    }

    /** Breaks a binding: the ski flies free and that boot drags with the popped friction. */
    public void popSki(int side) {
        if (!bound[side]) return;
        bound[side] = false;
        // Removed from the list before destruction, so no later loop touches the destroyed joint.
        joints.remove(ankles[side]);
        world.destroyJoint(ankles[side]);
        // Each part has exactly one fixture, so first() is the boot's.
        parts[side == 0 ? RunTape.LEG_L : RunTape.LEG_R].getFixtureList().first().setFriction(ski.poppedFriction);
    }

    public Body torso() {
        return parts[RunTape.TORSO];
    }

    public void pose(float[] x, float[] y, float[] a) {
        for (int p = 0; p < RunTape.PARTS; p++) {
            Vector2 pos = parts[p].getPosition();
            x[p] = pos.x;
            y[p] = pos.y;
            a[p] = parts[p].getAngle();
        }
    }

    public byte flags() {
        // Bit 1 for a bound left ski, bit 2 for a bound right one; both bound give 3.
        return (byte) ((bound[0] ? 1 : 0) | (bound[1] ? 2 : 0));
    }

    /**
     * Draws a pose, live or from a tape: parts at their centres and angles; a ski only while its
     * flag is set (the live skier's free skis are drawn by the caller's flag too).
     */
    public static void draw(ShapeRenderer shapes, SkiSettings ski, BipedSettings biped, float[] x, float[] y, float[] a,
            boolean skiLeft, boolean skiRight, float alpha, int circleSeg) {
        // Supplies each part's length and thickness; a taped pose stores only centres and angles.
        float[][] seg = segments(ski, biped);
        // Right-side parts first, so the torso, head and left side are drawn over them.
        int[] order = {RunTape.SKI_R, RunTape.LEG_R, RunTape.ULEG_R, RunTape.UARM_R, RunTape.LARM_R, RunTape.TORSO,
            RunTape.HEAD, RunTape.SKI_L, RunTape.LEG_L, RunTape.ULEG_L, RunTape.UARM_L, RunTape.LARM_L};
        for (int p : order) {
            if ((p == RunTape.SKI_L && !skiLeft) || (p == RunTape.SKI_R && !skiRight)) continue;
            boolean far = p == RunTape.SKI_R || p == RunTape.LEG_R || p == RunTape.ULEG_R || p == RunTape.UARM_R
                || p == RunTape.LARM_R;
            // Right-side parts are shaded darker, to 75 percent.
            float shade = far ? 0.75f : 1f;
            if (p == RunTape.HEAD) {
                shapes.setColor(0.95f, 0.8f, 0.62f, alpha);
                shapes.circle(x[p], y[p], biped.headRadius, circleSeg);
                shapes.setColor(0.85f, 0.15f, 0.12f, alpha);
                // A red half-disc over the head, turned with the head's angle.
                shapes.arc(x[p], y[p], biped.headRadius, a[p] * MathUtils.radiansToDegrees, 180f, circleSeg);
                continue;
            }
            if (p == RunTape.SKI_L || p == RunTape.SKI_R) {
                shapes.setColor(0.1f * shade, 0.35f * shade, 0.8f * shade, alpha);
            } else if (p == RunTape.LEG_L || p == RunTape.LEG_R || p == RunTape.ULEG_L || p == RunTape.ULEG_R) {
                shapes.setColor(0.15f * shade, 0.18f * shade, 0.3f * shade, alpha);
            } else {
                shapes.setColor(0.85f * shade, 0.2f * shade, 0.15f * shade, alpha);
            }
            float len = length(seg[p]);
            float th = seg[p][4];
            // The origin is the rect's centre, so each part turns about its body position, which
            // the constructor placed at its segment's midpoint.
            shapes.rect(x[p] - len * 0.5f, y[p] - th * 0.5f, len * 0.5f, th * 0.5f, len, th, 1f, 1f,
                a[p] * MathUtils.radiansToDegrees);
        }
    }
}
