/*
 * Turns the level's polylines into chain fixtures on one static body tagged as terrain, and keeps
 * each accepted vertex array. surfaceY reads the kept chains to find the ground height at an x,
 * and draw fills and outlines each segment in view.
 */
package com.solsavia.stuntmountain.sim;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.World;
import com.solsavia.stuntmountain.level.Point;
import com.solsavia.stuntmountain.level.PolyLine;

import java.util.ArrayList;

/** The level's terrain: one static body, a chain fixture for each polyline. */
public class TerrainModel {

    private final Body body;
    private final ArrayList<Vector2[]> chains = new ArrayList<>();

    public TerrainModel(World world, PolyLine[] polyLines, float friction) {
        // A default BodyDef makes a static body.
        body = world.createBody(new BodyDef());
        body.setUserData(new BodyType(BodyType.TERRAIN));
        // With no polylines the body has no fixtures, and surfaceY always returns NaN.
        if (polyLines == null) return;
        for (PolyLine line : polyLines) {
            if (line == null || line.points == null) continue;
            ArrayList<Vector2> vertices = new ArrayList<>();
            for (Point p : line.points) {
                // Box2D refuses chain vertices that nearly coincide.
                if (p == null || (!vertices.isEmpty() && vertices.get(vertices.size() - 1).dst(p.x, p.y) < 0.01f)) continue;
                vertices.add(new Vector2(p.x, p.y));
            }
            // A chain needs at least two vertices; shorter lines are dropped.
            if (vertices.size() < 2) continue;
            Vector2[] chain = vertices.toArray(new Vector2[0]);
            ChainShape shape = new ChainShape();
            shape.createChain(chain);
            Fixture fixture = body.createFixture(shape, 0f);
            fixture.setUserData(new BodyType(BodyType.TERRAIN));
            fixture.setFriction(friction);
            shape.dispose();
            chains.add(chain);
        }
    }

    public Body body() {
        return body;
    }

    /** Height of the first segment that spans x, or NaN where no terrain is. */
    public float surfaceY(float x) {
        for (Vector2[] chain : chains) {
            for (int i = 0; i < chain.length - 1; i++) {
                Vector2 a = chain[i], b = chain[i + 1];
                // Vertical segments are skipped to avoid dividing by zero. Example: a (0,0), b
                // (2,1), x = 1 gives 0.5.
                if (x < Math.min(a.x, b.x) || x > Math.max(a.x, b.x) || Math.abs(b.x - a.x) < 0.0001f) continue;
                return a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x);
            }
        }
        return Float.NaN;
    }

    /** Snow down to bottom with its edge on top; inside a filled batch. */
    public void draw(ShapeRenderer shapes, float left, float right, float bottom) {
        for (Vector2[] chain : chains) {
            for (int i = 0; i < chain.length - 1; i++) {
                // Puts the left endpoint in a and the right in b, so the view test can compare b
                // with left and a with right.
                Vector2 a = chain[i].x <= chain[i + 1].x ? chain[i] : chain[i + 1];
                Vector2 b = a == chain[i] ? chain[i + 1] : chain[i];
                if (b.x < left || a.x > right) continue;
                new TerrainShape(a, b).draw(shapes, bottom);
                shapes.setColor(0.78f, 0.86f, 0.94f, 1f);
                // A thin light edge, 0.08 wide, drawn over the fill.
                shapes.rectLine(a, b, 0.08f);
            }
        }
    }
}
