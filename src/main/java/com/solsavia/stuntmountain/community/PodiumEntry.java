/*
 * One finish: author, time in ms, points and when it was recorded.
 */
package com.solsavia.stuntmountain.community;

public class PodiumEntry {
    public String author = "";
    public int timeMs = 0;
    public int points = 0;
    public long at = 0;
}
