/*
 * Mutable record for one exercise: assignment text fields, media file names and tokens, numeric
 * rep, set and hold ranges, display flags and a pathology-to-notes map. The public fields are read
 * directly, as ExerciseAdapter does with name and image_file, while the flags go through getters
 * and setters. repsSetsDosage turns the rep and set ranges plus the assigned hold into one dosage
 * string using labels supplied by the caller.
 */
package com.telvetro.hep.go.data;

import com.google.android.gms.dynamite.g;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.HashMap;

/**
 * A class for exercises managed by the ProgramManager
 */
@Instrumented
public class Exercise {
    public static final String DAILY_NAME       = "Daily";
    public static final String WEEKLY_NAME      = "Weekly";
    public static final String SEPARATOR        = "-";
    public static final String FLIPPED_SUFFIX   = "_flipped";

    public String assignedDaily;
    public String assignedWeekly;
    public String dailyName;
    public String weeklyName;
    public String repsName;
    public String setsName;
    public String holdName;
    public String assignedHold;
    public String assignedReps;
    public String assignedSets;
    public String image_file;
    public String video_file;
    public String looped_video_file;
    public String token;
    public String description;
    public String note;
    public String images;
    public String name;
    public long   program_exercise_id;
    public String back_looped_video_token;
    public long   exercise_id;
    public long   program_id;
    public long updatedAt;
    public int calculatedDaily = 0;
    public int calculatedWeekly = 0;
    /**
     * Equal min and max mean a single value; different values are printed as a range by
     * repsSetsDosage.
     */
    public int minReps = 0, maxReps = 0;
    public int minSets = 0, maxSets = 0;
    public int calculatedHold = 0;
    public int sort;
    public int flipped_video;

    /**
     * By default required and priority start true and selected starts false.
     */
    private boolean required = true, selected = false, priority = true;
    private boolean updated = false; // newly added
    /**
     * One notes entry per pathology key; adding the same key again replaces the earlier notes.
     */
    private HashMap<String, String> customExercises = new HashMap<>();

    /**
     * True only when looped_video_file holds the same string as token; a null looped_video_file
     * gives false.
     */
    public boolean isNonLoopingVideo() {
        return (looped_video_file != null && looped_video_file.equals(token));
    }

    /**
     * Checks only looped_video_file; video_file is not consulted.
     */
    public boolean hasVideo() {
        return (looped_video_file != null) && (looped_video_file.length() > 0);
    }

    public boolean isPriority() {
        return priority;
    }

    /**
     * Labels are appended with no spaces or separators added, so they must carry their own. With
     * reps 10 to 10, sets 2 to 3 and an assigned hold, the result is 10, repMPlural, 2-3,
     * setsPlural, holdPrefix, the converted hold and holdSuffix, back to back.
     */
    public String repsSetsDosage(String repMSingular, String repMPlural, String setsSingular, String setsPlural, String holdPrefix, String holdSuffix) {
        StringBuilder builder = new StringBuilder();
        if(minReps == maxReps) { // no range
            builder.append(minReps);
            // The singular rep label is used only for a single value of exactly 1; any range takes
            // the plural.
            if(minReps == 1) {
                builder.append(repMSingular);
            }
            else
                builder.append(repMPlural);
        }
        else {
            builder.append(minReps + "-" + maxReps);
            builder.append(repMPlural);
        }

        if(minSets == maxSets) { // no range
            builder.append(minSets);
        }
        else {
            builder.append(minSets + "-" + maxSets);
        }

        // Sets take the singular label only when both bounds are 1.
        if(minSets == 1 && maxSets == 1) {
            builder.append(setsSingular);
        }
        else {
            builder.append(setsPlural);
        }

        // The hold part is added only when assignedHold is non-empty.
        if(assignedHold != null && assignedHold.length() > 0) {
            builder.append(holdPrefix);
            builder.append(g.w(assignedHold));
            builder.append(holdSuffix);
        }

        return builder.toString();
    }

    public boolean isUpdated() {
        return updated;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setPriority(boolean priority) {
        this.priority = priority;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public void addCustomExercise(String pathology, String notes) {
        this.customExercises.put(pathology, notes);
    }

    /**
     * Returns the live map, so changes the caller makes alter this exercise.
     */
    public HashMap<String, String> getCustomExercises() {
        return customExercises;
    }
}
