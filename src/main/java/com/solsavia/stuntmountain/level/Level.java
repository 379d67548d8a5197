package com.solsavia.stuntmountain.level;

/**
 * A playable level as read from JSON: terrain chains, trees, props, the start and the finish line.
 */
public class Level {
	/**
	 * These defaults stand for any field the level's JSON leaves out.
	 */
	public String name = "";
	public String description = "";
	public String author = "";
	public int difficulty = 0;
	public float startX = 0.5f;
	public float startY = 0.5f;
	public float endX = 0f;
	/**
	 * Left null when the JSON has no such entry.
	 */
	public PolyLine[] polyLines;
	public Tree[] trees;
	public Prop[] props;
	/** Course World id; null for a career level. */
	public String courseId;
	/** Set by the editor's playtest. */
	public transient boolean editorPlaytest;
	/** The career level's file, set when it is loaded from a pack. */
	public transient String sourceFile;
}
