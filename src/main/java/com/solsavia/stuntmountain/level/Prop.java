/*
 * Describes one placed prop by kind and base point, and maps each kind to its size, physics values
 * and look. Every per-kind lookup first runs the kind through normalize, so an unknown or null
 * kind acts as a full crate everywhere. halfHeight links the stored base to the body centre that
 * hits and draw work from. Drawing builds each kind from libGDX ShapeRenderer circles, rotated
 * rectangles and triangles, painted in order so later shapes cover earlier ones.
 */
package com.solsavia.stuntmountain.level;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;

/** A placeable physics prop. Its location is the BASE center; the body center sits at base + half height. */
public class Prop {
	
	/**
	 * Kind names; normalize accepts only these six, matched exactly with equals, so case matters.
	 */
	public static final String BALL       = "ball";
	public static final String BARREL     = "barrel";
	public static final String CRATE      = "crate";
	public static final String CRATE_SMALL = "crateSmall";
	public static final String TIRE       = "tire";
	public static final String CONE       = "cone";
	
	/**
	 * A new prop is an unfixed full crate at a default Point.
	 */
	public String kind = CRATE;
	public Point  location = new Point();
	/** Whether the prop is fixed in place. */
	public boolean fixed = false;
	
	/**
	 * The kind is normalized here, so at("rock", 1, 2) gives a crate whose base is at (1, 2).
	 */
	public static Prop at(String kind, float x, float y) {
		Prop p = new Prop();
		p.kind = normalize(kind);
		p.location = new Point(x, y);
		return p;
	}
	
	/**
	 * Calling equals on the constants keeps a null kind from throwing; null, unknown or
	 * differently cased names all fall back to CRATE.
	 */
	public static String normalize(String kind) {
		if (BALL.equals(kind) || BARREL.equals(kind) || CRATE.equals(kind)
		|| CRATE_SMALL.equals(kind) || TIRE.equals(kind) || CONE.equals(kind)) {
			return kind;
		}
		return CRATE;
	}
	
	/**
	 * Circle kinds use radius for both half extents.
	 */
	public static boolean isCircle(String kind) {
		kind = normalize(kind);
		return BALL.equals(kind) || BARREL.equals(kind) || TIRE.equals(kind);
	}
	
	/**
	 * Non-circle kinds get 0.4.
	 */
	public static float radius(String kind) {
		kind = normalize(kind);
		if (BALL.equals(kind)) return 0.52f;
		if (BARREL.equals(kind)) return 0.42f;
		if (TIRE.equals(kind)) return 0.38f;
		return 0.4f;
	}
	
	/**
	 * Half extents are measured from the body centre, so a ball spans 1.04 by 1.04 and a full
	 * crate 1.1 by 1.1.
	 */
	public static float halfWidth(String kind) {
		kind = normalize(kind);
		if (isCircle(kind)) return radius(kind);
		if (CRATE_SMALL.equals(kind)) return 0.32f;
		if (CONE.equals(kind)) return 0.22f;
		return 0.55f;
	}
	
	/**
	 * The cone is 0.44 wide but 0.8 tall; this value also sets how far the body centre sits above
	 * location.
	 */
	public static float halfHeight(String kind) {
		kind = normalize(kind);
		if (isCircle(kind)) return radius(kind);
		if (CRATE_SMALL.equals(kind)) return 0.32f;
		if (CONE.equals(kind)) return 0.4f;
		return 0.55f;
	}
	
	/**
	 * The cone is lightest at 0.45 and a full crate heaviest at 4.0.
	 */
	public static float density(String kind) {
		kind = normalize(kind);
		if (BALL.equals(kind)) return 0.55f;
		if (BARREL.equals(kind)) return 2.4f;
		if (TIRE.equals(kind)) return 1.1f;
		if (CONE.equals(kind)) return 0.45f;
		if (CRATE_SMALL.equals(kind)) return 3.2f;
		return 4.0f;
	}
	
	/**
	 * Bounciness runs from 0.72 for the ball down to 0.08 for crates and cones.
	 */
	public static float restitution(String kind) {
		kind = normalize(kind);
		if (BALL.equals(kind)) return 0.72f;
		if (TIRE.equals(kind)) return 0.42f;
		if (BARREL.equals(kind)) return 0.18f;
		return 0.08f;
	}
	
	public static float friction(String kind) {
		kind = normalize(kind);
		if (BALL.equals(kind)) return 4.0f;
		if (BARREL.equals(kind) || TIRE.equals(kind)) return 6.0f;
		if (CONE.equals(kind)) return 5.0f;
		return 8.0f;
	}
	
	/**
	 * The barrel keeps spinning longest at 0.05; crates and cones settle fastest at 0.45.
	 */
	public static float angularDamping(String kind) {
		kind = normalize(kind);
		if (BARREL.equals(kind)) return 0.05f;
		if (BALL.equals(kind) || TIRE.equals(kind)) return 0.12f;
		return 0.45f;
	}
	
	/**
	 * A null location counts as the origin here and in centerY.
	 */
	public float centerX() {
		return location == null ? 0f : location.x;
	}
	
	/**
	 * A crate with base y 2 has its centre at 2 + 0.55 = 2.55.
	 */
	public float centerY() {
		return (location == null ? 0f : location.y) + halfHeight(kind);
	}
	
	/**
	 * Axis-aligned box test around the body centre, widened by padding on each side, edges
	 * included and rotation ignored: a crate at base (0, 0) has centre (0, 0.55), so with padding
	 * 0.1 the point (0.6, 1.1) hits, as 0.6 <= 0.65 and 0.55 <= 0.65.
	 */
	public boolean hits(float x, float y, float padding) {
		if (location == null) return false;
		float cx = centerX();
		float cy = centerY();
		float hw = halfWidth(kind) + padding;
		float hh = halfHeight(kind) + padding;
		return Math.abs(x - cx) <= hw && Math.abs(y - cy) <= hh;
	}
	
	/**
	 * Draws the resting prop unrotated at its body centre.
	 */
	public void draw(ShapeRenderer shapes) {
		draw(shapes, kind, centerX(), centerY(), 0f);
	}
	
	/**
	 * Takes the body centre, not the base, and an angle in radians; small crates share the crate
	 * routine through its flag.
	 */
	public static void draw(ShapeRenderer shapes, String kind, float cx, float cy, float angle) {
		kind = normalize(kind);
		if (BALL.equals(kind)) {
			drawBall(shapes, cx, cy);
		} else if (BARREL.equals(kind)) {
			drawBarrel(shapes, cx, cy, angle);
		} else if (TIRE.equals(kind)) {
			drawTire(shapes, cx, cy, angle);
		} else if (CONE.equals(kind)) {
			drawCone(shapes, cx, cy, angle);
		} else {
			drawCrate(shapes, cx, cy, angle, CRATE_SMALL.equals(kind));
		}
	}
	
	/**
	 * Layers shrink from a dark rim to a small white highlight up and to the left; no angle is
	 * used, so the ball shows no spin.
	 */
	private static void drawBall(ShapeRenderer shapes, float cx, float cy) {
		float r = radius(BALL);
		shapes.setColor(0.12f, 0.16f, 0.22f, 1f);
		shapes.circle(cx, cy, r, 32);
		shapes.setColor(0.18f, 0.46f, 0.78f, 1f);
		shapes.circle(cx, cy, r * 0.94f, 32);
		shapes.setColor(0.14f, 0.36f, 0.64f, 1f);
		shapes.circle(cx + r * 0.08f, cy - r * 0.22f, r * 0.72f, 28);
		shapes.setColor(0.22f, 0.54f, 0.86f, 1f);
		shapes.circle(cx - r * 0.12f, cy + r * 0.18f, r * 0.55f, 24);
		shapes.setColor(0.94f, 0.97f, 1f, 1f);
		shapes.circle(cx - r * 0.32f, cy + r * 0.34f, r * 0.16f, 16);
		shapes.setColor(1f, 1f, 1f, 1f);
		shapes.circle(cx - r * 0.38f, cy + r * 0.40f, r * 0.07f, 10);
	}
	
	/**
	 * Only the staves turn with angle; the rings and hub are drawn without it.
	 */
	private static void drawBarrel(ShapeRenderer shapes, float cx, float cy, float angle) {
		float r = radius(BARREL);
		shapes.setColor(0.22f, 0.12f, 0.06f, 1f);
		shapes.circle(cx, cy, r, 32);
		int staves = 14;
		for (int i = 0; i < staves; i++) {
			float a0 = angle + i * MathUtils.PI2 / staves;
			float a1 = a0 + MathUtils.PI2 / staves;
			if ((i & 1) == 0) shapes.setColor(0.78f, 0.52f, 0.24f, 1f);
			else shapes.setColor(0.58f, 0.34f, 0.14f, 1f);
			// Each stave is a quad from 0.12 r to 0.94 r split into two triangles; with 14 staves
			// each spans about 25.7 degrees, and even ones take the lighter tone.
			float inner = r * 0.12f;
			float[] p0 = polar(cx, cy, inner, a0);
			float[] p1 = polar(cx, cy, r * 0.94f, a0);
			float[] p2 = polar(cx, cy, r * 0.94f, a1);
			float[] p3 = polar(cx, cy, inner, a1);
			shapes.triangle(p0[0], p0[1], p1[0], p1[1], p2[0], p2[1]);
			shapes.triangle(p0[0], p0[1], p2[0], p2[1], p3[0], p3[1]);
		}
		// Drawn after the staves so the rings sit on top of them.
		ring(shapes, cx, cy, r * 0.90f, r * 0.08f, 0.28f, 0.24f, 0.20f);
		ring(shapes, cx, cy, r * 0.58f, r * 0.07f, 0.28f, 0.24f, 0.20f);
		shapes.setColor(0.42f, 0.26f, 0.12f, 1f);
		shapes.circle(cx, cy, r * 0.16f, 14);
		shapes.setColor(0.18f, 0.10f, 0.06f, 1f);
		shapes.circle(cx, cy, r * 0.07f, 10);
	}
	
	/**
	 * Approximates a ring of radius rr with 20 bands, 18 degrees apart, each t * 1.4 long and t
	 * thick; here r, g and b are colour.
	 */
	private static void ring(ShapeRenderer shapes, float cx, float cy, float rr, float t, float r, float g, float b) {
		int steps = 20;
		for (int i = 0; i < steps; i++) {
			float a = i * MathUtils.PI2 / steps;
			// The band starts at (rr, 0); turning it by a about the centre of the ring puts it on
			// the ring at angle a.
			band(shapes, cx, cy, rr, 0f, t * 1.4f, t, r, g, b, a * MathUtils.radiansToDegrees);
		}
	}
	
	/**
	 * Point at distance r and angle a in radians from (cx, cy).
	 */
	private static float[] polar(float cx, float cy, float r, float a) {
		return new float[] {
			cx + MathUtils.cos(a) * r,
			cy + MathUtils.sin(a) * r,
		};
	}
	
	/**
	 * Twelve tread blocks centred 0.88 r out and 0.28 r deep reach 1.02 r; the rubber disc at 0.90
	 * r covers their inner part, leaving 0.12 r of each tread showing past the rim.
	 */
	private static void drawTire(ShapeRenderer shapes, float cx, float cy, float angle) {
		float r = radius(TIRE);
		int treads = 12;
		for (int i = 0; i < treads; i++) {
			float a = angle + i * MathUtils.PI2 / treads;
			shapes.setColor(0.08f, 0.08f, 0.09f, 1f);
			// band sets its own colour, so the tread is drawn black.
			band(shapes, cx, cy, 0f, r * 0.88f, r * 0.22f, r * 0.28f, 0f, 0f, 0f, a * MathUtils.radiansToDegrees);
		}
		shapes.setColor(0.10f, 0.10f, 0.12f, 1f);
		shapes.circle(cx, cy, r * 0.90f, 28);
		shapes.setColor(0.16f, 0.16f, 0.18f, 1f);
		shapes.circle(cx, cy, r * 0.72f, 24);
		shapes.setColor(0.62f, 0.64f, 0.68f, 1f);
		shapes.circle(cx, cy, r * 0.52f, 22);
		shapes.setColor(0.38f, 0.40f, 0.44f, 1f);
		shapes.circle(cx, cy, r * 0.38f, 18);
		shapes.setColor(0.72f, 0.74f, 0.78f, 1f);
		shapes.circle(cx, cy, r * 0.16f, 12);
		// Five bolts on a 0.28 r circle, 72 degrees apart, turn with angle so the tire's spin
		// shows.
		for (int i = 0; i < 5; i++) {
			float a = angle + i * MathUtils.PI2 / 5f;
			shapes.setColor(0.22f, 0.22f, 0.24f, 1f);
			shapes.circle(cx + MathUtils.cos(a) * r * 0.28f, cy + MathUtils.sin(a) * r * 0.28f, r * 0.05f, 8);
		}
	}
	
	/**
	 * Frame, planks, centre rail and braces are drawn in that order, all turned by the same angle
	 * about the centre.
	 */
	private static void drawCrate(ShapeRenderer shapes, float cx, float cy, float angle, boolean small) {
		float hw = halfWidth(small ? CRATE_SMALL : CRATE);
		float hh = halfHeight(small ? CRATE_SMALL : CRATE);
		// ShapeRenderer.rect takes degrees, so the radians angle is converted once here.
		float deg = angle * MathUtils.radiansToDegrees;
		float border = small ? 0.05f : 0.07f;

		//
		// Wood palette: dark structural edge (used for the frame/cross rails)
		// and two plank tones that alternate across the face.
		//
		float edgeR = 0.22f, edgeG = 0.12f, edgeB = 0.06f;
		float plankAr = 0.78f, plankAg = 0.56f, plankAb = 0.30f;
		float plankBr = 0.64f, plankBg = 0.42f, plankBb = 0.20f;

		// Full-size dark rectangle; the planks, inset by border, leave it showing as the frame.
		band(shapes, cx, cy, 0f, 0f, hw * 2f, hh * 2f, edgeR, edgeG, edgeB, deg);

		int planks = small ? 3 : 4;
		float innerTop = hh - border;
		float innerBottom = -hh + border;
		float innerHeight = innerTop - innerBottom;
		// Full crate: inner height 0.96 over 4 planks gives 0.24 each, so plank centres fall at
		// -0.36, -0.12, 0.12 and 0.36.
		float plankHeight = innerHeight / planks;
		float innerWidth = (hw - border) * 2f;
		for (int i = 0; i < planks; i++) {
			float py = innerBottom + plankHeight * (i + 0.5f);
			// Each plank at 90 percent height leaves a thin gap where the frame shows; even planks
			// take the lighter tone.
			if ((i & 1) == 0) band(shapes, cx, cy, 0f, py, innerWidth, plankHeight * 0.9f,
				plankAr, plankAg, plankAb, deg);
			else band(shapes, cx, cy, 0f, py, innerWidth, plankHeight * 0.9f,
				plankBr, plankBg, plankBb, deg);
		}

		//
		// Vertical center rail across the planks.
		//
		band(shapes, cx, cy, 0f, 0f, border * 1.4f, innerTop - innerBottom, 0.48f, 0.30f, 0.14f, deg);

		//
		// Iron corner braces.
		//
		float corner = small ? 0.08f : 0.12f;
		// Full crate: pad 0.09 puts the corners at plus or minus 0.46; the ox and oy signs point
		// each brace's arms toward the middle.
		float pad = border + 0.02f;
		metalCorner(shapes, cx, cy, -hw + pad, -hh + pad, corner, 1f, 1f, deg);
		metalCorner(shapes, cx, cy, hw - pad, -hh + pad, corner, -1f, 1f, deg);
		metalCorner(shapes, cx, cy, hw - pad, hh - pad, corner, -1f, -1f, deg);
		metalCorner(shapes, cx, cy, -hw + pad, hh - pad, corner, 1f, -1f, deg);
	}

	/**
	 * Draws an L whose corner is at (lx, ly): one arm runs 2 * size along x toward ox, the other
	 * along y toward oy, each 0.4 * size thick.
	 */
	private static void metalCorner(ShapeRenderer shapes, float cx, float cy, float lx, float ly, float size, float ox, float oy, float deg) {
		float ir = 0.45f, ig = 0.46f, ib = 0.50f;
		band(shapes, cx, cy, lx + ox * size, ly, size * 2f, size * 0.4f, ir, ig, ib, deg);
		band(shapes, cx, cy, lx, ly + oy * size, size * 0.4f, size * 2f, ir, ig, ib, deg);
	}
	
	/**
	 * Four quads around the centre, each turned by angle: a grey base 15 percent wider than the
	 * cone, the orange body narrowing to 28 percent at the top, a white stripe and a dark tip.
	 */
	private static void drawCone(ShapeRenderer shapes, float cx, float cy, float angle) {
		float hw = halfWidth(CONE);
		float hh = halfHeight(CONE);
		fillQuad(shapes, cx, cy, -hw * 1.15f, -hh, hw * 1.15f, -hh, hw * 1.15f, -hh + 0.10f, -hw * 1.15f, -hh + 0.10f, angle, 0.28f, 0.28f, 0.30f);
		fillQuad(shapes, cx, cy, -hw, -hh + 0.06f, hw, -hh + 0.06f, hw * 0.28f, hh, -hw * 0.28f, hh, angle, 0.96f, 0.38f, 0.08f);
		fillQuad(shapes, cx, cy, -hw * 0.82f, -hh * 0.18f, hw * 0.82f, -hh * 0.18f, hw * 0.58f, hh * 0.12f, -hw * 0.58f, hh * 0.12f, angle, 0.96f, 0.96f, 0.97f);
		fillQuad(shapes, cx, cy, -hw * 0.22f, hh * 0.62f, hw * 0.22f, hh * 0.62f, hw * 0.12f, hh * 0.92f, -hw * 0.12f, hh * 0.92f, angle, 0.55f, 0.18f, 0.04f);
	}
	
	private static void band(ShapeRenderer shapes, float cx, float cy, float lx, float ly, float w, float h, float r, float g, float b, float deg) {
		//
		// Draw a w x h rectangle centered on (cx+lx, cy+ly), rotated by deg about (cx, cy).
		// The rect origin is given relative to its bottom-left corner (bx, by).
		//
		float bx = cx + lx - w * 0.5f;
		float by = cy + ly - h * 0.5f;
		shapes.setColor(r, g, b, 1f);
		// Giving the centre as the rotation origin lets every band of one prop turn about the same
		// pivot, so the parts stay together.
		shapes.rect(bx, by, cx - bx, cy - by, w, h, 1f, 1f, deg);
	}
	
	/**
	 * Corners are offsets from (cx, cy) turned by angle in radians; the quad is split along the a
	 * to e diagonal, so corners must be given in order round the edge.
	 */
	private static void fillQuad(ShapeRenderer shapes, float cx, float cy, float ax, float ay, float bx, float by, float ex, float ey, float fx, float fy, float angle, float r, float g, float b) {
		float[] p0 = rotate(cx, cy, ax, ay, angle);
		float[] p1 = rotate(cx, cy, bx, by, angle);
		float[] p2 = rotate(cx, cy, ex, ey, angle);
		float[] p3 = rotate(cx, cy, fx, fy, angle);
		shapes.setColor(r, g, b, 1f);
		shapes.triangle(p0[0], p0[1], p1[0], p1[1], p2[0], p2[1]);
		shapes.triangle(p0[0], p0[1], p2[0], p2[1], p3[0], p3[1]);
	}
	
	/**
	 * Rotates offset (x, y) by angle radians, then moves it to (cx, cy); at angle pi/2, (1, 0)
	 * becomes (cx, cy + 1).
	 */
	private static float[] rotate(float cx, float cy, float x, float y, float angle) {
		float cos = MathUtils.cos(angle);
		float sin = MathUtils.sin(angle);
		return new float[] {
			cx + x * cos - y * sin,
			cy + x * sin + y * cos,
		};
	}
}
