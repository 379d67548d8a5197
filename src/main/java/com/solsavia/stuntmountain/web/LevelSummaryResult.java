/*
 * Plain data holder for one level: id, name, difficulty, author and description.
 */
package com.solsavia.stuntmountain.web;

public class LevelSummaryResult {

    public long id;
    public String name;
    public int difficulty;
    public String author;
    public String description;
}
