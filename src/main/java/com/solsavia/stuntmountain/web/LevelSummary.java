/*
 * Plain data holder with a count, next and previous strings, and LevelSummaryResult entries.
 */
package com.solsavia.stuntmountain.web;

public class LevelSummary {

    public long count;
    public String next;
    public String previous;
    public LevelSummaryResult[] results;

}
