/*
 * Tree defaults: 3 wide, 5 tall with a 0.75 trunk, five levels, at a new Point.
 */
package com.solsavia.stuntmountain.level;

public class Tree {
	public float width;
	public float height;
	public float trunkHeight;
	public int levels;
	public Point location;
	
	public Tree() {
		width = 3;
		height = 5;
		trunkHeight = height * 0.15f;
		levels = 5;
		location = new Point();
	}
}
