/*
 * Pairs an exercise with a checked flag.
 */
package com.telvetro.hep.go.support;

import com.telvetro.hep.go.data.Exercise;

public final class ExerciseSelection {

    public boolean isChecked;
    public Exercise exercise;
}
