package com.telvetro.hep.go.support;

/**
 * One exercise row of the feedback pages. timestamp holds the program_exercise_id and notes the
 * image URL. selected is the row's state on the difficulty and pain pages: a flagged exercise has
 * it false. On the edit page hasPain marks a skipped exercise, painCount counts the completed sets
 * and skippedCount the sets asked for.
 */
public final class FeedbackItem {
    public String label = "";
    public String notes = "";
    public long timestamp;
    public boolean selected = true;
    public boolean hasPain;
    public int painCount;
    public int skippedCount;
    public int requiredSets;
    public int requiredReps;
}
