package com.solsavia.stuntmountain.level;

/** A point in world units; the no-argument constructor is for JSON. */
public class Point {
	public float x;
	public float y;

	/**
	 * Json needs this to create the object before it fills the fields.
	 */
	public Point() {
	}

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
