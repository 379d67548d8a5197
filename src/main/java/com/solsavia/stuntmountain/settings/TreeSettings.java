/*
 * Plain holder of public, mutable tree defaults: group index, density, restitution, torque per
 * mass and three multipliers.
 */
package com.solsavia.stuntmountain.settings;

public class TreeSettings {
	public short groupIndex = -10;
	public float density = 60.0f;
	public float restitution = 0.3f;
	
	public float torquePerMass = 25.0f;

	public float multiplierP = 20.0f;
	public float multiplierI = 0.0f;
	public float multiplierD = 0.0f;
}
