/*
 * Handles clicks for several kinds of views with one listener class, where kind picks the behavior
 * and target and payload are cast to the types that kind expects. Kind 0 shows or hides the note
 * of an exercise row in a SelectExerciseViewHolder. Kind 1 opens ChatMessagesActivity from a
 * MessagesFragment, passing the thread's program exercise id and dialog name as extras.
 */
package com.telvetro.hep.go.activities

import android.content.Intent
import android.view.View
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.support.ExerciseSelection
import com.telvetro.hep.go.fragments.MessagesFragment
import com.telvetro.hep.go.model.ChatThread
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import kotlin.jvm.internal.Ref

/**
 * Every cast is unchecked, so a target or payload that does not match its kind throws
 * ClassCastException when the click happens, not when the listener is created.
 */
class ChatClickListener(val kind: Int, val target: Any, val payload: Any) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            // expand or collapse the exercise note
            0 -> {
                val holder = target as SelectExerciseViewHolder
                // The selection is read from ref.element each time the note expands, so the note
                // shown is whatever the ref holds at click time.
                val ref = payload as Ref.ObjectRef<*>
                val details = holder.noteDetails
                val expand = holder.noteExpand
                // Any visibility other than VISIBLE, including INVISIBLE, counts as collapsed and
                // leads to an expand.
                if (details.visibility == View.VISIBLE) {
                    details.visibility = View.GONE
                    expand.setImageResource(R.drawable.ic_expand_more)
                } else {
                    details.visibility = View.VISIBLE
                    details.text = (ref.element as ExerciseSelection).exercise.note
                    expand.setImageResource(R.drawable.ic_expand_less)
                }
            }
            // open the chat thread of the clicked dialog
            1 -> {
                val fragment = target as MessagesFragment?
                val thread = payload as ChatThread

                // A null or detached fragment drops the click, because Fragment.startActivity
                // throws when the fragment is not attached to an activity.
                if (fragment != null && fragment.isAdded) {
                    val dialogName = thread.dialogName
                    val programExerciseId = thread.programExerciseId

                    val intent = Intent(
                        fragment.activity,
                        ChatMessagesActivity::class.java
                    )
                    // The log looks the thread up again in the application's program messages, and
                    // the !! requires those messages to be loaded before the intent is sent.
                    LogInstrumentation.d(
                        MessagesFragment.TAG,
                        "opening message thread:" + dialogName + " programExerciseId:" + programExerciseId + " size=" +
                                HepApplication.getProgramMessages()!!.getThreadByProgramExerciseId(
                                    programExerciseId
                                ).messages.size
                    )
                    intent.putExtra("ChatMessagesActivity_PROGRAM_EXERCISE_ID_KEY", programExerciseId)
                    intent.putExtra(
                        "ChatMessagesActivity_EXERCISE_NAME_KEY",
                        dialogName
                    )
                    fragment.startActivity(intent)
                }
            }
            else -> {
                val vh = target as com.stfalcon.chatkit.messages.MessagesListAdapter<*>
                val vo = payload as com.stfalcon.chatkit.messages.MessagesListAdapter.Wrapper<*>
                val message = vo.item as com.stfalcon.chatkit.commons.models.IMessage
            }
        }
    }

}
