/*
 * Runs one UI job for HomeActivity, picked by taskId in run(): building the episode lists, showing
 * tooltips, banners, badges and dialogs, polling for a telehealth session, opening the due survey,
 * or restyling the toolbar logo and navigation tabs. Every branch reads or writes state held on
 * the activity, such as adapters, tooltips, dialogs, views and programManager, so run() has to
 * execute on the UI thread once those fields and views exist. Branch 4 reposts
 * activity.telehealthRunnable on telehealthHandler after five seconds. Any id without its own
 * branch, including negatives and values above 13, falls through to the unread-message badge
 * update.
 */
package com.telvetro.hep.go.activities

import android.content.Intent
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.core.etc.DismissClickListener
import com.telvetro.core.fragments.OnboardingTooltip
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.fragments.GoButtonOnboardingTooltip
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.squareup.picasso.Picasso

/**
 * taskId is fixed at construction, so one instance performs the same branch each time it is posted
 * or run.
 */
class HomeActivityTask(private val activity: HomeActivity, val taskId: Int) : Runnable {

    override fun run() {
        // Most branches dereference activity fields with !!, among them programManager,
        // exercisesFragment, newMessageCount and several views, so running a task before these are
        // set, or after they are cleared, throws a NullPointerException.
        when (taskId) {
            // build the episode lists
            0 -> {
                LogInstrumentation.d(activity.logTag, "creating episode list NOW")
                val mecEpisodeList = activity.findViewById<RecyclerView>(R.id.mecEpisodeListView)!!
                // The two adapters are built the same way except for the third argument: 1 here
                // for the current list, 0 for the archived list below.
                activity.episodeListA = EpisodeListAdapter(activity, activity, 1)
                // Each RecyclerView gets its own LinearLayoutManager, because RecyclerView rejects
                // a layout manager that is already attached to another list.
                val mecSessionsLayoutManager = LinearLayoutManager(activity)
                mecEpisodeList.layoutManager = mecSessionsLayoutManager
                mecEpisodeList.adapter = activity.episodeListA

                // add archived episodes if they exist
                if (activity.programManager!!.archivedEpisodes.size > 0) {
                    LogInstrumentation.d(activity.logTag, "archived episodes found!")
                    val mecArchivedList =
                        activity.findViewById<RecyclerView>(R.id.mecArchivedListView)!!
                    activity.episodeListB =
                        EpisodeListAdapter(activity, activity, 0)
                    val archivedSessionsLayoutManager = LinearLayoutManager(activity)
                    mecArchivedList.layoutManager = archivedSessionsLayoutManager
                    mecArchivedList.adapter = activity.episodeListB
                } else {
                    LogInstrumentation.d(activity.logTag, "no archived episodes found, hide title")
                    // With no archived episodes, episodeListB is not assigned and the archived
                    // RecyclerView gets no adapter; only the heading is hidden.
                    activity.mecArchiveHeading.visibility = View.GONE
                }
            }

            // show the MEC tooltip
            1 ->
                if (!activity.isFinishing
                    && activity.selectEpisodeContainer.visibility != View.VISIBLE // Don't show the tooltip while the Episode Selection view is presented
                    && !activity.supportFragmentManager.isStateSaved         // Make sure the FragmentManager is NOT "saving state" (FragmentManager doesn't allow Fragment transactions in this state)
                ) {
                    // The select-episode button is the anchor the bubble points at; the !! throws
                    // if the layout lacks it.
                    val selectButton: View =
                        activity.findViewById(R.id.selectEpisodeButton)!!
                    // The tooltip is created once and kept on the activity. setBubble runs only at
                    // creation, so a hidden tooltip that is shown again keeps its first anchor,
                    // text and brand colour.
                    if (activity.onboardingTooltip == null) {
                        activity.onboardingTooltip = OnboardingTooltip()
                        activity.onboardingTooltip!!.show(
                            activity.supportFragmentManager,
                            OnboardingTooltip.TAG
                        )
                        activity.onboardingTooltip!!.setBubble(
                            selectButton,
                            R.drawable.tooltip_right,
                            activity.getString(R.string.mec_tooltip),
                            activity.programManager!!.brandPrimaryColor,
                            true
                        )
                    } else if (activity.onboardingTooltip!!.isVisible) {
                        // do nothing, already showing the tooltip
                    } else {
                        activity.onboardingTooltip!!.show(
                            activity.supportFragmentManager,
                            OnboardingTooltip.TAG
                        )
                    }
                } else {
                    // cannot show the tooltip
                    LogInstrumentation.e(
                        activity.logTag,
                        "Cannot show MEC tooltip - activity is finishing or fragmentManager is saving state"
                    )
                }

            // hide the telehealth banner and dismiss the incoming call dialog
            2 -> {
                // Undoes branch 7. It also closes the incoming-call dialog that branch 6 stored,
                // if that dialog is still on screen.
                activity.exercisesFragment!!
                    .telehealthBanner.visibility = View.GONE
                // The null and isShowing checks mean dismiss is only called on a dialog that
                // exists and is showing.
                if (activity.secondaryAlertDialog != null && activity.secondaryAlertDialog!!.isShowing) {
                    activity.secondaryAlertDialog!!.dismiss()
                }
            }

            // show the Go button tooltip
            3 -> if (!activity.isFinishing) {
                // Unlike branch 1, this branch checks only isFinishing, not whether the
                // FragmentManager has saved state.
                if (activity.goButtonTooltip == null) {
                    activity.goButtonTooltip = GoButtonOnboardingTooltip()
                    // brandColor is set only when the tooltip is first created, before show(). A
                    // hidden tooltip that is shown again keeps its earlier colour.
                    activity.goButtonTooltip!!.brandColor =
                        activity.programManager!!.brandPrimaryColor
                    activity.goButtonTooltip!!.show(
                        activity.supportFragmentManager,
                        "OnboardingTooltip"
                    )
                } else if (!activity.goButtonTooltip!!.isVisible) {
                    activity.goButtonTooltip!!.show(
                        activity.supportFragmentManager,
                        "OnboardingTooltip"
                    )
                }
            }

            // poll for a telehealth session
            4 -> {
                LogInstrumentation.d(activity.logTag, "TelehealthRunnable: POLLING now")
                // The check runs first and the next poll is scheduled after it returns, so the
                // interval is 5000 ms plus the time the check takes.
                activity.checkTelehealthSession()
                // poll again in five seconds
                activity.telehealthHandler!!.postDelayed(activity.telehealthRunnable, 5000L)
            }

            // show the NPS alert
            5 -> activity.npsAlertContainer!!.visibility = View.VISIBLE

            // offer to join the incoming telehealth call
            6 -> {
                // setCancelable(false) stops back presses and outside taps from closing the
                // dialog, so it closes only through its two buttons or through the dismiss in
                // branch 2.
                val builder =
                    AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme)
                builder.setMessage(activity.getString(R.string.telehealth_incoming_call_body))
                builder.setTitle(R.string.telehealth_incoming_call_title)
                builder.setCancelable(false)
                // HomeDialogClickListener receives 1 for joining and 2 for declining. Branch 10
                // passes 0 to the same listener for its update button.
                builder.setPositiveButton(
                    activity.getString(R.string.telehealth_incoming_call_join_call),
                    HomeDialogClickListener(activity, 1)
                )
                builder.setNegativeButton(
                    activity.getString(R.string.telehealth_incoming_call_not_now),
                    HomeDialogClickListener(activity, 2)
                )
                // Keeping the dialog in secondaryAlertDialog is what lets branch 2 find it and
                // dismiss it when the banner is hidden.
                activity.secondaryAlertDialog = builder.create()
                activity.secondaryAlertDialog!!.show()
            }

            // show the telehealth banner
            7 -> activity.exercisesFragment!!
                .telehealthBanner.visibility = View.VISIBLE

            // tell the user the telehealth session has ended
            8 -> {
                // Unlike branch 6, this dialog is not stored on the activity, so branch 2 cannot
                // close it; only its button does.
                val builder =
                    AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme)
                builder.setMessage(activity.getString(R.string.telehealth_incoming_gone_body))
                builder.setTitle(R.string.telehealth_incoming_gone_title)
                builder.setCancelable(false)
                builder.setPositiveButton(
                    activity.getString(R.string.telehealth_dialog_got_it),
                    DismissClickListener(10)
                )
                builder.create()
                builder.show()
            }

            // update the resources badge
            9 -> {
                // The badge and the accessibility description change together. With unseen
                // changes, the description is the button label followed directly by the updated
                // label, with no separator added here.
                if (activity.programManager!!.haveUnseenChanges()) {
                    activity.resourcesNewBadge.visibility = View.VISIBLE
                    activity.resourcesContainer.contentDescription =
                        activity.getString(R.string.ada_resources_button) + activity.getString(
                            R.string.ada_resources_updated
                        )
                } else {
                    activity.resourcesNewBadge.visibility = View.GONE
                    activity.resourcesContainer.contentDescription =
                        activity.getString(R.string.ada_resources_button)
                }
            }

            // recommend updating the app
            10 -> {
                // The dialog is stored in primaryAlertDialog, separate from secondaryAlertDialog,
                // so the dismiss in branch 2 never closes this update prompt.
                val updateBuilder =
                    AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme)
                val appName = activity.getString(R.string.app_name)
                // getString with a format argument fills the app name into the placeholder of the
                // recommended-update text.
                updateBuilder.setMessage(
                    activity.getString(
                        R.string.version_update_recommended_text,
                        appName
                    )
                )
                updateBuilder.setTitle(R.string.version_update_recommended_title)
                updateBuilder.setCancelable(false)
                updateBuilder.setPositiveButton(
                    activity.getString(R.string.version_update_now_button),
                    HomeDialogClickListener(activity, 0)
                )
                updateBuilder.setNegativeButton(
                    activity.getString(R.string.version_update_later_button),
                    DismissClickListener(9)
                )
                activity.primaryAlertDialog = updateBuilder.create()
                activity.primaryAlertDialog!!.show()
            }

            // open the RTM survey that is due
            11 -> {
                val rtmSurveyIntent = Intent(activity, RtmSurveyActivity::class.java)
                // rtmSurveyDue is passed as-is. The badge branch treats -1 as meaning no survey is
                // due, but this branch does not check for it.
                rtmSurveyIntent.putExtra(
                    "RtmSurveyActivity.surveyId",
                    activity.programManager!!.rtmSurveyDue
                )
                activity.startActivity(rtmSurveyIntent)
            }

            // load the brand logo and restore the navigation tab colors
            12 -> {
                // Declared var so the fallback below can replace a null or blank URL.
                var imageUrl = activity.programManager!!.brandLogoUrl

                // fall back to the default logo when no brand image is set
                if (imageUrl == null || imageUrl.isBlank()) {
                    LogInstrumentation.e(activity.logTag, "missing brand image, use default")
                    imageUrl = "https://assets.example/images/default-logo.png"
                }

                // Picasso loads the image in the background and sets it into toolbarLogo when
                // ready, so the tab styling below does not wait for it.
                val requestCreator = Picasso.get().load(imageUrl)
                requestCreator.into(activity.toolbarLogo)

                // keep the currently selected tab highlighted
                if (activity.resourcesButton!!.isSelected) {
                    activity.setTabSelected(
                        activity.exerciseButton,
                        activity.exerciseText,
                        false
                    )
                    activity.setTabSelected(
                        activity.resourcesButton,
                        activity.resourcesText,
                        true
                    )
                    activity.setTabSelected(
                        activity.messagesButton,
                        activity.messagesText,
                        false
                    )
                    activity.setTabSelected(
                        activity.myActivityButton,
                        activity.myActivityText,
                        false
                    )
                } else if (activity.messagesButton!!.isSelected) {
                    activity.setTabSelected(
                        activity.exerciseButton,
                        activity.exerciseText,
                        false
                    )
                    activity.setTabSelected(
                        activity.resourcesButton,
                        activity.resourcesText,
                        false
                    )
                    activity.setTabSelected(
                        activity.messagesButton,
                        activity.messagesText,
                        true
                    )
                    activity.setTabSelected(
                        activity.myActivityButton,
                        activity.myActivityText,
                        false
                    )
                } else if (activity.myActivityButton!!.isSelected) {
                    activity.setTabSelected(
                        activity.exerciseButton,
                        activity.exerciseText,
                        false
                    )
                    activity.setTabSelected(
                        activity.resourcesButton,
                        activity.resourcesText,
                        false
                    )
                    activity.setTabSelected(
                        activity.messagesButton,
                        activity.messagesText,
                        false
                    )
                    activity.setTabSelected(
                        activity.myActivityButton,
                        activity.myActivityText,
                        true
                    )
                } else {
                    // no tab selected, default to the exercise tab
                    LogInstrumentation.w(activity.logTag, "no nav button selected, default is Home button")
                    activity.setTabSelected(
                        activity.exerciseButton,
                        activity.exerciseText,
                        true
                    )
                    activity.setTabSelected(
                        activity.resourcesButton,
                        activity.resourcesText,
                        false
                    )
                    activity.setTabSelected(
                        activity.messagesButton,
                        activity.messagesText,
                        false
                    )
                    activity.setTabSelected(
                        activity.myActivityButton,
                        activity.myActivityText,
                        false
                    )
                }
                // tintGoButton runs after the tabs are restyled, whichever tab ended up selected.
                activity.tintGoButton()

                // The logo's description changes only when brandName is non-empty; otherwise it
                // keeps its current value.
                if (!TextUtils.isEmpty(activity.programManager!!.brandName)) {
                    activity.toolbarLogo.contentDescription =
                        activity.programManager!!.brandName
                }
            }

            // set up the long press on the settings menu
            13 -> {
                // Unlike most lookups here, this result is null-checked, so a layout without the
                // settings menu is skipped without an error; the view is kept in settingsLinkView.
                activity.settingsLinkView = activity.findViewById(R.id.settingsMenu)
                if (activity.settingsLinkView != null) {
                    activity.settingsLinkView!!.setOnLongClickListener(
                        HomeLongClickListener()
                    )
                    activity.settingsLinkView!!.contentDescription =
                        activity.getString(R.string.ada_settings)
                }
            }

            // update the unread messages badge
            else -> {
                // The count starts from the program messages' unreadCount, or 0 when
                // getProgramMessages() returns null. Each due survey then adds one.
                var unreadCount: Int
                if (HepApplication.getProgramMessages() != null) {
                    unreadCount = HepApplication.getProgramMessages()!!.unreadCount
                } else {
                    unreadCount = 0
                }

                // We are using the unread count badge for survey due too
                if (activity.programManager!!.rtmSurveyDue != -1L) {
                    LogInstrumentation.d(activity.logTag, "have outstanding survey, show unread message")
                    unreadCount++
                }
                if (activity.programManager!!.haveProSurveyDue()) {
                    LogInstrumentation.d(activity.logTag, "have outstanding PROMIS survey, show unread message")
                    unreadCount++
                }
                // Example: 2 unread messages, rtmSurveyDue not -1, and a PROMIS survey due gives
                // 4, so the badge reads "4" and the plural suffix is used. A single due survey
                // with no messages gives 1 and the singular suffix.
                if (unreadCount > 0) {
                    activity.newMessageCount!!.visibility = View.VISIBLE
                    activity.newMessageCount!!.text = unreadCount.toString()

                    // update ADA text
                    if (unreadCount == 1) {
                        // The description joins the label, the number and the suffix with no
                        // spaces added in code, so any spacing must come from the string
                        // resources.
                        activity.myMessagesContainer.contentDescription =
                            activity.getString(R.string.ada_messages_button) + unreadCount + activity.getString(
                                R.string.ada_new_message
                            )
                    } else {
                        activity.myMessagesContainer.contentDescription =
                            activity.getString(R.string.ada_messages_button) + unreadCount + activity.getString(
                                R.string.ada_new_messages
                            )
                    }
                } else {
                    activity.newMessageCount!!.visibility = View.GONE

                    // update ADA text
                    activity.myMessagesContainer.contentDescription =
                        activity.getString(R.string.ada_messages_button)
                }
            }
        }
    }
}
