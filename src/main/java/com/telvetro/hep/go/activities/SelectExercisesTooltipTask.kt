/*
 * Shows onboarding tooltips on SelectExercisesActivity through one Runnable class whose kind
 * decides what run does. Kind 0 checks the preference flags in a fixed order (select/deselect,
 * sort, start, to-do). It posts a new task with runOnUiThread for the first flag that is set.
 * Every other kind creates an OnboardingTooltip and stores it in activity.tooltip. That tooltip is
 * shown with the supportFragmentManager and the message, and its bubble is attached to an anchor
 * view in the program's brand primary color.
 */
package com.telvetro.hep.go.activities

import com.telvetro.core.fragments.OnboardingTooltip
import com.telvetro.hep.go.R
import com.telvetro.hep.go.support.PrefKey

/**
 * Kind 1 maps to the start tooltip, 2 to sort and 3 to to-do, while 4, which kind 0 posts, and any
 * other value fall to the select/deselect branch.
 */
class SelectExercisesTooltipTask(
    val activity: SelectExercisesActivity,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            // pick the next onboarding tooltip that is still due
            0 -> {
                // Only the first flag that is set counts. For example, if select/deselect is due
                // but selectIconView is null, nothing is shown and the later flags are not tried.
                if (PrefKey.SHOW_SELECT_DESELECT_TOOLTIP.getBoolean()) {
                    if (activity.selectIconView != null) activity.runOnUiThread(
                        SelectExercisesTooltipTask(activity, 4)
                    )
                } else if (PrefKey.SHOW_SORT_TOOLTIP.getBoolean() && activity.getExerciseSelections().size > 1) {
                    // This is reached only when select/deselect is not due and there are at least
                    // two selections; with exactly one selection the chain moves on to the start
                    // check.
                    if (activity.sortIconView != null) activity.runOnUiThread(
                        SelectExercisesTooltipTask(activity, 2)
                    )
                } else if (PrefKey.SHOW_START_TOOLTIP.getBoolean()) {
                    // Unlike the other branches, the start tooltip is posted without checking its
                    // anchor view.
                    activity.runOnUiThread(SelectExercisesTooltipTask(activity, 1))
                } else if (PrefKey.SHOW_SELECT_TODO_TOOLTIP.getBoolean()) {
                    if (activity.footerView != null) activity.runOnUiThread(
                        SelectExercisesTooltipTask(activity, 3)
                    )
                }
            }
            // sort icon tooltip
            2 -> {
                activity.tooltip = OnboardingTooltip()
                activity.tooltip!!.show(activity.supportFragmentManager, activity.selectSortMessage)
                // sortIconView and programManager must be non-null here; kind 0 checked only
                // sortIconView before posting this task.
                activity.tooltip!!.setBubble(
                    activity.sortIconView!!,
                    R.drawable.tooltip_right,
                    activity.selectSortMessage,
                    activity.programManager!!.brandPrimaryColor
                )
            }
            // start session tooltip
            1 -> {
                activity.tooltip = OnboardingTooltip()
                activity.tooltip!!.show(activity.supportFragmentManager, activity.selectStartMessage)
                activity.tooltip!!.setBubble(
                    activity.startSessionButton,
                    R.drawable.tooltip_down,
                    activity.selectStartMessage,
                    activity.programManager!!.brandPrimaryColor
                )
            }
            // to-do tooltip
            3 -> {
                activity.tooltip = OnboardingTooltip()
                activity.tooltip!!.show(activity.supportFragmentManager, activity.selectTodoMessage)
                activity.tooltip!!.setBubble(
                    activity.footerView!!,
                    R.drawable.tooltip_down,
                    activity.selectTodoMessage,
                    activity.programManager!!.brandPrimaryColor
                )
            }
            // select / deselect icon tooltip
            else -> {
                activity.tooltip = OnboardingTooltip()
                activity.tooltip!!.show(activity.supportFragmentManager, activity.selectDeselectMessage)
                activity.tooltip!!.setBubble(
                    activity.selectIconView!!,
                    R.drawable.tooltip_left,
                    activity.selectDeselectMessage,
                    activity.programManager!!.brandPrimaryColor
                )
            }
        }
    }
}
