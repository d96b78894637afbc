package com.telvetro.core.activities;

/**
 * How a fragment switch is shown: sliding in from the right (LEFT), from the left (RIGHT), swapped
 * in place without motion (INPLACE) or faded in again (REFRESH).
 */
public enum SlideDirection {
    LEFT,
    RIGHT,
    INPLACE,
    REFRESH
}
