/*
 * Runs one of two UI actions on the workout controller's parent activity, chosen by mode: 0
 * refreshes the next button, 1 starts the player fragment's playback.
 */
package com.telvetro.hep.go.support

class ExerciseRunnable(val parent: WorkoutController, val mode: Int) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                val fragmentActivity = this.parent.parentActivity
                fragmentActivity.updateNextButton()
            }
            1 -> {
                // Start playback
                val fragmentActivity = this.parent.parentActivity
                fragmentActivity.playerFragment!!.startPlayback()
            }
        }
    }
}
