/*
 * Plain holder of public, mutable ski defaults: size, group index, density, restitution and the
 * values used for a ski pop.
 */
package com.solsavia.stuntmountain.settings;

public class SkiSettings {
	public float length = 1.6f;
	public float height = 0.09f;
	public float thickness = 0.01f;
	
	public short groupIndex = -5;
	
	public float density = 120.0f;
	public float restitution = 0.3f;

	public float kneeSkiPopAngle = -0.09f;
	public float normalSkiPopForce = 20.0f;
	public float poppedFriction = 50.0f;

}
