package com.telvetro.hep.go.activities

/**
 * Marks a list row that ExerciseDragCallback highlights while it is dragged.
 */
interface ItemTouchHelperViewHolder
