/*
 * Plain holder of public, mutable level defaults such as gravity, solver iteration counts,
 * friction and bail force.
 */
package com.solsavia.stuntmountain.settings;

public class LevelSettings {
	public float gravity = -10.0f;
	public boolean doSleep = true;

	public int velocityIterations = 10;
	public int positionIterations = 10;
	
	public float bailForce = 80.0f;
	
	public float surfaceFriction = 0.03f;
	
	public int defaultControlAreaType = 0;

}
