/*
 * Plain holder of public, mutable drawing defaults with no logic; callers read or overwrite fields
 * directly.
 */
package com.solsavia.stuntmountain.settings;

public class DrawSettings {
	public float minScale = 0.15f;
	public float maxScale = 0.3f;
	public float maxSpeedForMaxScale = 15.0f;
	public float extentsFactor = 25.0f;
	public int circleSeg = 16;
	public float viewportOffsetX = 35.0f;
	public float viewportOffsetY = 5.0f;
}
