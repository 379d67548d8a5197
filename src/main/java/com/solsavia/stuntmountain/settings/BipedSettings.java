package com.solsavia.stuntmountain.settings;

/**
 * Plain holder of the skier's tunables; fields are read directly, so the defaults here are the
 * live values. Points are relative to the skis' underside, facing right, in world units.
 */
public class BipedSettings {
	/**
	 * The game holds one instance; a change to any field reaches every later reader.
	 */
	public float startX = 0.5f;
	public float startY = 0.5f;

	// Rest pose: a skiing crouch. The ankle sits on top of the skis.
	public float kneeX = 0.17f;
	public float kneeY = 0.56f;
	public float hipX = -0.08f;
	public float hipY = 0.99f;
	public float neckX = 0.14f;
	public float neckY = 1.6f;
	public float elbowX = 0.28f;
	public float elbowY = 1.31f;
	public float wristX = 0.57f;
	public float wristY = 1.36f;
	public float headRadius = 0.14f;
	public float headOffsetY = 0.17f;

	public float shinThickness = 0.13f;
	public float thighThickness = 0.16f;
	public float torsoThickness = 0.3f;
	public float upperArmThickness = 0.1f;
	public float lowerArmThickness = 0.09f;

	public float density = 80.0f;
	/** The lower legs carry the boots. */
	public float bootDensity = 300.0f;
	public float friction = 0.5f;
	/**
	 * Far below the body's friction of 0.5, so the skis slide while other parts drag.
	 */
	public float skiFriction = 0.03f;

	// Joint motors pull each joint back to its rest angle.
	public float jointTorque = 1500.0f;
	public float motorGain = 5.0f;
	public float maxMotorSpeed = 12.0f;
	/** How far a knee can bend past its rest angle. */
	public float kneeBend = 0.9f;
	/** How far a knee can straighten from its rest angle: a little past a straight leg. */
	public float kneeStretch = 1.0f;

	public float leanTorque = 200.0f;
	/** Slows every part's spin, so a skier settles instead of rocking. */
	public float angularDamping = 0.0f;
	public float jumpSpeed = 5.5f;
	/** Steps after a landing in which a crash still takes the jump's points away. */
	public int landingGraceSteps = 30;

	/** High: the hinge turns most of a tree's swing into motion of its centre, which this does not slow. */
	public float treeAngularDamping = 30.0f;
}
