/*
 * Holds a line as an array of points, null until assigned.
 */
package com.solsavia.stuntmountain.level;

public class PolyLine {
    public Point[] points;
}
