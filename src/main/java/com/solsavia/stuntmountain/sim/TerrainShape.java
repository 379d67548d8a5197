package com.solsavia.stuntmountain.sim;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;

/** The snow under one terrain segment. */
public class TerrainShape {
    private final Vector2 start;
    private final Vector2 end;

    public TerrainShape(Vector2 start, Vector2 end) {
        this.start = start;
        this.end = end;
    }

    /** Fills from the segment down to bottom; begins its own filled batch when none is open. */
    public void draw(ShapeRenderer shapes, float bottom) {
        // Ends only a batch it began itself.
        boolean own = !shapes.isDrawing();
        if (own) shapes.begin(ShapeRenderer.ShapeType.Filled);
        shapes.setColor(0.93f, 0.95f, 0.98f, 1f);
        // Two triangles fill the quad between bottom and the segment.
        shapes.triangle(start.x, bottom, end.x, bottom, end.x, end.y);
        shapes.triangle(start.x, bottom, end.x, end.y, start.x, start.y);
        if (own) shapes.end();
    }
}
