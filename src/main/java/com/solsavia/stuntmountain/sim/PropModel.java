/*
 * Turns one prop description into a Box2D body with a single fixture, static when the prop is
 * fixed and dynamic otherwise. The fixture is a circle, a cone-shaped trapezoid or a box, chosen
 * by the normalized kind, and its material values come from Prop lookups. The body and each
 * fixture are tagged with PROP user data. draw renders the prop at the body's current pose and
 * refreshes the bounds rectangle that isInViewport tests, so visibility reflects the pose at the
 * last draw. destroy removes the body from the world.
 */
package com.solsavia.stuntmountain.sim;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.solsavia.stuntmountain.level.Prop;

/**
 * One world prop as a rigid body: dynamic, or static when the prop is fixed.
 */
public class PropModel {

    private World world;
    private Body body;
    private Rectangle bounds;
    private String kind;

    /**
     * A null prop is accepted: kind is normalized from null, and create places a dynamic body at
     * the origin.
     */
    public PropModel(World world, Prop prop) {
        this.world = world;
        this.kind = Prop.normalize(prop == null ? null : prop.kind);
        // kind must be set before this call, since create reads it for every shape and material
        // value.
        create(prop);
    }

    private void create(Prop prop) {
        float x = prop == null || prop.location == null ? 0 : prop.location.x;
        float y = prop == null || prop.location == null ? 0 : prop.location.y;
        float hw = Prop.halfWidth(kind);
        float hh = Prop.halfHeight(kind);

        BodyDef bd = new BodyDef();
        bd.type = prop != null && prop.fixed
            ? BodyDef.BodyType.StaticBody
            : BodyDef.BodyType.DynamicBody;
        // The prop location marks its base, so the centre is raised by half the height; with y 2
        // and hh 0.5 the centre sits at 2.5.
        bd.position.set(x, y + hh);
        bd.angularDamping = Prop.angularDamping(kind);
        // Circular kinds get Box2D bullet handling, which means continuous collision against other
        // dynamic bodies.
        bd.bullet = Prop.isCircle(kind);
        body = world.createBody(bd);
        body.setUserData(new BodyType(BodyType.PROP));

        FixtureDef fd = new FixtureDef();
        fd.density = Prop.density(kind);
        // A fixed tire overrides the kind's restitution with 0.62; below, it also overrides the
        // radius with 0.72.
        fd.restitution = (prop != null && prop.fixed && Prop.TIRE.equals(kind))
            ? 0.62f
            : Prop.restitution(kind);
        fd.friction = Prop.friction(kind);
        if (Prop.isCircle(kind)) {
            CircleShape circle = new CircleShape();
            float radius = Prop.radius(kind);
            if (prop != null && prop.fixed && Prop.TIRE.equals(kind)) {
                radius = 0.72f;
            }
            circle.setRadius(radius);
            fd.shape = circle;
            body.createFixture(fd).setUserData(new BodyType(BodyType.PROP));
            // The fixture keeps its own copy of the shape, so the native shape is freed right
            // after the fixture is created.
            circle.dispose();
        } else if (Prop.CONE.equals(kind)) {
            PolygonShape poly = new PolygonShape();
            // A counter-clockwise trapezoid whose top is 32% as wide as its base; with hw 0.5 the
            // top edge runs from -0.16 to 0.16.
            Vector2[] verts = new Vector2[] {
                new Vector2(-hw, -hh),
                new Vector2( hw, -hh),
                new Vector2( hw * 0.32f,  hh),
                new Vector2(-hw * 0.32f,  hh)
            };
            poly.set(verts);
            fd.shape = poly;
            body.createFixture(fd).setUserData(new BodyType(BodyType.PROP));
            poly.dispose();
        } else {
            PolygonShape box = new PolygonShape();
            box.setAsBox(hw, hh);
            fd.shape = box;
            body.createFixture(fd).setUserData(new BodyType(BodyType.PROP));
            box.dispose();
        }
        // The initial bounds start at the base y, matching the body's bottom edge before any draw
        // call.
        bounds = new Rectangle(x - hw, y, hw * 2f, hh * 2f);
    }

    public void draw(ShapeRenderer shapes) {
        if (body == null) {
            return;
        }
        Vector2 pos = body.getPosition();
        Prop.draw(shapes, kind, pos.x, pos.y, body.getAngle());
        float hw = Prop.halfWidth(kind);
        float hh = Prop.halfHeight(kind);
        // Bounds follow the body centre but ignore rotation.
        bounds.set(pos.x - hw, pos.y - hh, hw * 2f, hh * 2f);
    }

    public boolean isInViewport(Rectangle viewport) {
        return bounds != null && bounds.overlaps(viewport);
    }

    public void destroy() {
        if (world != null && body != null) {
            world.destroyBody(body);
            // Nulling the body turns a repeated destroy call, or any later draw, into a no-op.
            body = null;
        }
    }
}
