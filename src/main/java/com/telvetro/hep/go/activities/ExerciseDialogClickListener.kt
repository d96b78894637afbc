/*
 * Maps dialog buttons on the exercise screen to an action fixed at construction. Codes 0 and 1
 * cancel the activity's stored dialog and post ExerciseActionRunnable codes 3 and 4 to the UI
 * thread. Any other code cancels the clicked dialog, clears the session's finished flag, sets it
 * looping and resumes playback.
 */
package com.telvetro.hep.go.activities

import android.content.DialogInterface

class ExerciseDialogClickListener(
    val activity: ExerciseActivity,
    val action: Int
)
: DialogInterface.OnClickListener
{
    override fun onClick(dialogInterface: DialogInterface, which: Int)
    {
        when (action)
        {
            0 ->
            {
                activity.dialog!!.cancel()
                activity.runOnUiThread(
                    ExerciseActionRunnable(activity, 3))
            }
            1 ->
            {
                activity.dialog!!.cancel()
                activity.runOnUiThread(
                    ExerciseActionRunnable(activity, 4))
            }
            else ->
            {
                dialogInterface.cancel()
                // The session must already exist, or the !! throws before playback resumes.
                val session = activity.session!!
                session.finished = false
                session.looping = true
                activity.resumePlayback()
                activity.updateStaticData()
            }
        }
    }
}
