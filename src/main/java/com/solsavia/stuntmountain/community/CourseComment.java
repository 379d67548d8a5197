/*
 * Holds one comment's author, its text and its creation time in milliseconds; only the
 * two-argument constructor stamps the current time.
 */
package com.solsavia.stuntmountain.community;

public class CourseComment {
    public String author;
    public String text;
    public long   createdAt;

    public CourseComment() {
        this.author    = "";
        this.text      = "";
        this.createdAt = 0L;
    }

    public CourseComment(String author, String text) {
        this.author    = author;
        this.text      = text;
        this.createdAt = System.currentTimeMillis();
    }
}
