package com.solsavia.stuntmountain.sim;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.utils.Array;
import com.solsavia.stuntmountain.level.Tree;
import com.solsavia.stuntmountain.settings.TreeSettings;

/**
 * A pine hinged at its base to the ground; a skier riding into it knocks it aside, and a PID torque
 * on its tilt pulls it back upright.
 */
public class TreeModel {

    private final Body body;
    private final TreeSettings settings;
    private final float width, height, trunkHeight;
    private final int levels;
    private final Vector2 lever = new Vector2();
    private float integral;

    public TreeModel(World world, Body ground, Tree tree, TreeSettings settings, float angularDamping) {
        this.settings = settings;
        // Unset sizes fall back as the editor draws them.
        width = tree.width > 0 ? tree.width : 3f;
        height = tree.height > 0 ? tree.height : 5f;
        trunkHeight = tree.trunkHeight > 0 ? tree.trunkHeight : height * 0.15f;
        // At least three tiers, even when the level gives fewer or none.
        levels = Math.max(3, tree.levels);
        float x = tree.location == null ? 0f : tree.location.x;
        float y = tree.location == null ? 0f : tree.location.y;

        BodyDef bd = new BodyDef();
        bd.type = BodyDef.BodyType.DynamicBody;
        bd.position.set(x, y);
        bd.angularDamping = angularDamping;
        body = world.createBody(bd);
        body.setUserData(new BodyType(BodyType.TREE));
        // The crown: a sensor, so what rides into it knocks it aside (step) instead of stopping there.
        PolygonShape shape = new PolygonShape();
        // Half extents: 0.4 of the width across, from trunkHeight up to height. Height 5 with
        // trunk 0.75 gives half height 2.125, centred 2.875 up.
        shape.setAsBox(width * 0.2f, (height - trunkHeight) * 0.5f, new Vector2(0f, (height + trunkHeight) * 0.5f), 0f);
        FixtureDef fd = new FixtureDef();
        fd.shape = shape;
        fd.density = settings.density;
        fd.isSensor = true;
        fd.filter.groupIndex = settings.groupIndex;
        body.createFixture(fd).setUserData(new BodyType(BodyType.TREE));
        shape.dispose();

        RevoluteJointDef hinge = new RevoluteJointDef();
        // No limit and no motor on the hinge; only the torque in step keeps the tree upright.
        hinge.initialize(ground, body, new Vector2(x, y));
        world.createJoint(hinge);
    }

    /**
     * One step: whatever moves through the crown knocks it, as a far heavier body would, with the
     * tree's restitution; then the upright controller. contacts: the world's, from its last step.
     */
    public void step(float dt, Array<Contact> contacts) {
        for (Contact contact : contacts) {
            Body other = contact.getFixtureA().getBody() == body ? contact.getFixtureB().getBody()
                : contact.getFixtureB().getBody() == body ? contact.getFixtureA().getBody() : null;
            // A sensor's contact counts only while isTouching says the two overlap.
            if (other == null || !contact.isTouching()) continue;
            // The turn that keeps up with the other body about the base; the crown starts trunkHeight up.
            lever.set(other.getWorldCenter()).sub(body.getPosition());
            // Cross product over squared distance: r=(0,2) with v=(3,0) gives -6 / 4 = -1.5 rad/s.
            // The trunkHeight floor keeps a body near the base from spinning it hugely.
            float hit = lever.crs(other.getLinearVelocity()) / Math.max(lever.len2(), trunkHeight * trunkHeight);
            float spin = body.getAngularVelocity();
            // Only when the tree turns slower than the hit in its direction, and then past it: hit
            // -1.5, spin 0 and restitution 0.5 give -2.25.
            if (hit < 0f ? spin > hit : spin < hit) body.setAngularVelocity(hit + settings.restitution * (hit - spin));
        }
        // The tree is built upright, so the target angle is 0.
        float error = -body.getAngle();
        integral += error * dt;
        float pid = settings.multiplierP * error + settings.multiplierI * integral
            - settings.multiplierD * body.getAngularVelocity();
        // Scaled by mass, so the gains hold whatever the tree's density.
        body.applyTorque(settings.torquePerMass * body.getMass() * pid, true);
    }

    public float angle() {
        return body.getAngle();
    }

    public Body body() {
        return body;
    }

    /** The editor's pine, turned about its base by the body's angle; inside a filled batch. */
    public void draw(ShapeRenderer shapes) {
        Vector2 base = body.getPosition();
        float angle = body.getAngle();
        float trunkW = Math.max(0.18f, width * 0.12f);
        shapes.setColor(0.361f, 0.122f, 0.118f, 1f);
        shapes.rect(base.x - trunkW * 0.5f, base.y, trunkW * 0.5f, 0f, trunkW, trunkHeight, 1f, 1f,
            angle * MathUtils.radiansToDegrees);
        shapes.setColor(0.133f, 0.424f, 0.008f, 1f);
        float cos = MathUtils.cos(angle), sin = MathUtils.sin(angle);
        for (int i = 0; i < levels; i++) {
            float t = i / (float) levels;
            // Tier bases rise to 62% of the crown while tips reach each tier's full share, so the
            // tiers overlap.
            float baseY = trunkHeight + (height - trunkHeight) * t * 0.62f;
            float tipY = trunkHeight + (height - trunkHeight) * ((i + 1) / (float) levels);
            float half = width * (1f - 0.55f * t) * 0.5f;
            // Each point (x, y) above the base turns as (x cos − y sin, x sin + y cos).
            shapes.triangle(base.x - tipY * sin, base.y + tipY * cos,
                base.x - half * cos - baseY * sin, base.y - half * sin + baseY * cos,
                base.x + half * cos - baseY * sin, base.y + half * sin + baseY * cos);
        }
    }
}
