/*
 * A Runnable that performs one UI task on target, picked by the integer kind given at
 * construction, so one class can carry many small jobs to be run later. Most branches read and
 * write fields of the target and return, but the spinner and splash branches post follow-up
 * runnables to a handler, and the splash branch also reads and changes the shared
 * HepApplication.programState. Several branches build an AlertDialog and store it on the target
 * before showing it, so the target keeps a handle to the dialog. The calendar branch rebuilds a
 * six-week month grid and refreshes the header and next button.
 */
package com.google.android.material.button

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.RadioButton
import androidx.appcompat.widget.y1
import com.google.android.material.textfield.TextInputLayout
import com.telvetro.core.etc.DismissClickListener
import com.telvetro.core.fragments.OnboardingTooltip
import com.telvetro.core.fragments.SpeechBubble
import com.telvetro.core.views.ProgressSpinner
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.activities.ActivityResponseCallback
import com.telvetro.hep.go.activities.ConsentActivity
import com.telvetro.hep.go.activities.HepGoActivity
import com.telvetro.hep.go.activities.HepGoObserverActivity
import com.telvetro.hep.go.activities.HomeActivity
import com.telvetro.hep.go.activities.RegionAndMetricAdapter
import com.telvetro.hep.go.activities.SplashActivity
import com.telvetro.hep.go.support.AppStoreLauncher
import com.telvetro.hep.go.support.ConsentClickListener
import com.telvetro.hep.go.support.HomeDialogListener
import com.telvetro.hep.go.support.HomeInactivityDialogListener
import com.telvetro.hep.go.support.InactivityDialogListener
import com.telvetro.hep.go.support.PatientAccountManager
import com.telvetro.hep.go.support.ReminderSurveyAlert
import com.telvetro.hep.go.fragments.ExercisesFragment
import com.telvetro.hep.go.fragments.FeedbackEditFragment
import com.telvetro.hep.go.fragments.FeedbackSkippedFragment
import com.telvetro.hep.go.util.CalendarAdapter
import com.telvetro.hep.go.util.CalendarView
import com.telvetro.hep.go.util.DayUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.util.Calendar
import java.util.Date
import java.text.SimpleDateFormat

/**
 * Runs one of several deferred actions on [target], chosen by [kind].
 */
class DeferredAction(@JvmField val target: Any, @JvmField val kind: Int) : Runnable {
	/**
	 * The dispatch is on kind, and each branch casts target to its own type. A target that doesn't
	 * match its kind throws ClassCastException. Kinds 0-9 and 25-29 served Material, Firebase,
	 * New Relic and Pendo internals that no served library holds; they are left out of this build.
	 */
	override fun run() {
		when (kind) {
			10 -> {
				val tooltip = target as OnboardingTooltip
				OnboardingTooltip.hide(tooltip)
			}

			11 -> {
				val bubble = target as SpeechBubble
				SpeechBubble.hide(bubble)
			}

			12 -> {
				val spinner = target as ProgressSpinner
				// Moves the angle on by 5 degrees and wraps it with modulo, so 357 becomes 362 %
				// 360 = 2 and the value stays in 0..359.
				spinner.startAngle = (spinner.startAngle + 5) % 360
				// Each of the three gradient matrices turns by the same 5 degrees around the view
				// centre, so the gradients keep their fixed offsets from one another; integer
				// division puts a 101-pixel-wide view's pivot at 50.
				spinner.matrixBase.postRotate(5.0f, (spinner.width / 2).toFloat(), (spinner.height / 2).toFloat())
				spinner.matrix120.postRotate(5.0f, (spinner.width / 2).toFloat(), (spinner.height / 2).toFloat())
				spinner.matrix240.postRotate(5.0f, (spinner.width / 2).toFloat(), (spinner.height / 2).toFloat())
				// The shaders copy in the updated matrices here, so a rotation does not show until
				// these calls run.
				spinner.gradientFirst.setLocalMatrix(spinner.matrixBase)
				spinner.gradientSecond.setLocalMatrix(spinner.matrix120)
				spinner.gradientThird.setLocalMatrix(spinner.matrix240)
				// The frame is redrawn, and the invalidate runnable is queued again about 16 ms
				// later, which comes to roughly 60 frames per second while it keeps being posted.
				spinner.postInvalidate()
				spinner.handler.postDelayed(spinner.invalidateRunnable, 16L)
			}

			13 -> {
				val activity = target as ConsentActivity
				val consentContent = activity.consentStatus
				// Without consent content nothing is set up: no page loads and the spinner gets no
				// adapter or listener.
				if (consentContent != null) {
					activity.consentWebView.loadData(consentContent, "text/html", "UTF-8")
					@Suppress("UNCHECKED_CAST")
					val adapter = RegionAndMetricAdapter(activity, activity.regions as ArrayList<Any?>)
					adapter.setDropDownViewResource(R.layout.consent_dropdown_item)
					activity.consentSpinner.adapter = adapter
					activity.consentSpinner.onItemSelectedListener = y1(activity, 2)
					// The spinner opens on the region index the activity has stored.
					activity.consentSpinner.setSelection(activity.regionIndex)
				}
			}

			14 -> {
				val activity = target as HepGoActivity
				val builder = androidx.appcompat.app.AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme)
				val messageText: String = activity.getString(R.string.profile_signin_block_body_no_connection)
				builder.setMessage(messageText)
				builder.setTitle(R.string.profile_signin_block_title_could_not_connect)
				builder.setCancelable(true)
				builder.setNegativeButton(HepApplication.getResourceString(R.string.general_got_it), DismissClickListener(5))
				// The dialog is stored before the finishing check, so currentDialog holds it even
				// when it is never shown.
				activity.currentDialog = builder.create()
				// Showing a dialog on a finishing activity can fail because its window is going
				// away, so show is skipped then.
				if (activity.isFinishing) {
					return
				}
				activity.currentDialog!!.show()
			}

			15 -> {
				val activity = target as HepGoObserverActivity
				activity.commonNotifyNewPushMessage()
			}

			16 -> {
				val activity = target as SplashActivity
				val tag = activity.logTag
				// Launch goes ahead when there is no tracker, or when there is one and the app
				// store has already been opened; otherwise the else branch polls again.
				if (activity.activityTracker != null && AppStoreLauncher.storeOpened || activity.activityTracker == null) {
					val needsStoreUpdate = activity.activityTracker != null
					LogInstrumentation.d(tag, "proceedIfReady: GO!!  (updateNotifier null=" + (!needsStoreUpdate).toString() + ')')
					val account = PatientAccountManager.getInstance()
					LogInstrumentation.d(tag, "onResume: started, signed in:" + account.isLoggedIn + ", Telehealth:" + HepApplication.isTelehealthInProgress() + " ")
					// Pending work (an account link, a push notification type other than -1, or a
					// jump-to page) plus a signed-in or telehealth session means an activity
					// already running handles it, so the splash only closes.
					if ((HepApplication.programState.accountLink.isNotEmpty() || HepApplication.programState.pushNotificationData.notificationType != -1 || HepApplication.programState.jumpToPage.isNotEmpty()) && (account.isLoggedIn || HepApplication.isTelehealthInProgress())) {
						LogInstrumentation.d(tag, "onResume: have data, but user signed in, let current activity will handle it")
						activity.finish()
					} else {
						val programState = HepApplication.programState
						// jumpToPage is cleared only on this relaunch path; the branch above keeps
						// it for the running activity.
						programState.jumpToPage = ""
						LogInstrumentation.d(tag, "onResume: relaunch app")
						// A room link comes first: the user is signed out and the room JWT fetch
						// reports back through the activity callback, so this branch starts no
						// activity and does not finish the splash itself.
						if (HepApplication.programState.roomLink.isNotEmpty()) {
							LogInstrumentation.d(tag, "have room id, sign out user and start anonymous conference")
							HepApplication.patientAccountManager.logout2()
							HepApplication.networkManager.getRoomJwt(ActivityResponseCallback(activity, 5))
						} else if (HepApplication.programState.quickLogCount > 0) {
							LogInstrumentation.d(tag, "launchApp: quick log, logout then go for it")
							HepApplication.patientAccountManager.logout2()
							// After logout the initialized flag is reset, so HomeActivity starts
							// on a fresh app state for the quick log.
							HepApplication.initialized = false
							activity.startActivity(Intent(activity, HomeActivity::class.java))
							activity.finish()
						} else {
							LogInstrumentation.d(tag, "launchApp: go for it")
							activity.startActivity(Intent(activity, HomeActivity::class.java))
							activity.finish()
						}
					}
				} else {
					val needsStoreUpdate = activity.activityTracker != null
					LogInstrumentation.d(tag, "proceedIfReady: not ready.. waiting  (updateNotifier null=" + (!needsStoreUpdate).toString())
					// Any launch runnable still queued is removed before one is posted again 100
					// ms later, so only one retry is ever waiting.
					activity.launchHandler.removeCallbacks(activity.launchRunnable)
					activity.launchHandler.postDelayed(activity.launchRunnable, 100L)
				}
			}

			17 -> {
				val helper = target as androidx.constraintlayout.core.motion.utils.f
				val activity = helper.f as HomeActivity
				val inflater = activity.layoutInflater
				val dialogView = inflater.inflate(R.layout.dialog_comm_prefs, null)
				// When inflation gives no view, the error is logged and the activity moves on to
				// its next alert instead of showing this one.
				if (dialogView != null) {
					val builder = androidx.appcompat.app.AlertDialog.Builder(activity)
					builder.setView(dialogView)
					builder.setCancelable(false)
					val yesButton = dialogView.findViewById<View>(R.id.comm_prefs_yes) as RadioButton
					// The buttons and checkboxes found below are stored on the helper, and each
					// ConsentClickListener gets the same helper with codes 0, 1 and 2 for yes, no
					// and submit.
					helper.X = yesButton
					yesButton.setOnClickListener(ConsentClickListener(helper, 0))
					val noButton = dialogView.findViewById<View>(R.id.comm_prefs_no) as RadioButton
					helper.Y = noButton
					noButton.setOnClickListener(ConsentClickListener(helper, 1))
					helper.w0 = dialogView.findViewById<View>(R.id.comm_prefs_yes_subitems)
					helper.Z = dialogView.findViewById<View>(R.id.comm_prefs_text) as CheckBox
					helper.f0 = dialogView.findViewById<View>(R.id.comm_prefs_email) as CheckBox
					val submitButton = dialogView.findViewById<View>(R.id.comm_prefs_submit) as Button
					helper.x0 = submitButton
					submitButton.setOnClickListener(ConsentClickListener(helper, 2))
					// builder.show() both creates and shows the dialog, and the result is kept on
					// the helper.
					helper.A = builder.show()
				} else {
					LogInstrumentation.e(helper.s as String?, "error creating consent dialog")
					activity.showNextAlert()
				}
			}

			18 -> {
				val alert = target as ReminderSurveyAlert
				val act = alert.activity
				val builder = androidx.appcompat.app.AlertDialog.Builder(act, R.style.MBSimpleDialogTheme)
				builder.setTitle(act.getString(R.string.quick_log_notification_alert_title))
				val messageText: String = act.getString(R.string.quick_log_notification_alert_permission)
				builder.setMessage(messageText)
				// The dialog cannot be cancelled, so it closes only through the settings or
				// no-thanks button, which share the alert with codes 0 and 1.
				builder.setCancelable(false)
				builder.setPositiveButton(
					HepApplication.getResourceString(R.string.generic_goto_settings),
					InactivityDialogListener(alert, 0)
				)
				builder.setNegativeButton(
					HepApplication.getResourceString(R.string.general_no_thanks),
					InactivityDialogListener(alert, 1)
				)
				alert.dialog = builder.create()
				val d = alert.dialog
				// The dialog is read back from the alert and shown only if it is non-null.
				d?.show()
			}

			19 -> {
				val alert = target as androidx.media3.common.util.c
				val act = alert.s as HomeActivity
				val builder = androidx.appcompat.app.AlertDialog.Builder(act, R.style.MBSimpleDialogTheme)
				builder.setTitle(act.getString(R.string.pn_notification_title))
				val messageText: String = act.getString(R.string.pn_notification_permission)
				builder.setMessage(messageText)
				builder.setCancelable(false)
				builder.setPositiveButton(
					HepApplication.getResourceString(R.string.generic_goto_settings),
					HomeDialogListener(alert, 0)
				)
				builder.setNegativeButton(
					HepApplication.getResourceString(R.string.general_no_thanks),
					HomeDialogListener(alert, 1)
				)
				val d = builder.create()
				// The created dialog goes on the alert before it is shown, so the
				// HomeDialogListener buttons (codes 0 and 1) can reach it through the same object.
				alert.Z = d
				d?.show()
			}

			20 -> {
				val alert = target as ReminderSurveyAlert
				val act = alert.activity
				val builder = androidx.appcompat.app.AlertDialog.Builder(act, R.style.MBSimpleDialogTheme)
				val mes: String = act.getString(R.string.rtm_survey_message)
				builder.setMessage(mes)
				builder.setTitle(R.string.rtm_survey_title)
				builder.setCancelable(false)
				builder.setPositiveButton(
					act.getString(R.string.rtm_survey_positive_button),
					HomeInactivityDialogListener(alert, 0)
				)
				builder.setNegativeButton(
					act.getString(R.string.rtm_survey_negative_button),
					HomeInactivityDialogListener(alert, 1)
				)
				alert.dialog = builder.create()
				// Unlike kind 18, the dialog is shown with a non-null assertion right after it is
				// stored.
				alert.dialog!!.show()
			}

			21 -> {
				val fragment = target as ExercisesFragment
				fragment.reload()
			}

			22 -> {
				val fragment = target as FeedbackEditFragment
				fragment.bindRootView(fragment.rootView)
			}

			23 -> {
				val fragment = target as FeedbackSkippedFragment
				// requireActivity throws when the fragment is detached, so the keyboard request
				// runs only while it is added.
				if (fragment.isAdded) {
					val act = fragment.requireActivity()
					val imm = act.getSystemService("input_method") as InputMethodManager
					// Flag 2 is InputMethodManager.SHOW_FORCED, which asks for the keyboard for
					// the fragment's focused edit text.
					imm.showSoftInput(fragment.focusedEditText(), 2)
				}
			}

			24 -> {
				val view = target as CalendarView
				LogInstrumentation.d("CalendarView", "calendarUpdate: done")
				// The spinner is stopped and hidden before the grid is rebuilt, which closes the
				// loading state of the calendar update.
				view.progressSpinner!!.stopAnimation()
				view.progressSpinner!!.visibility = View.GONE
				val displayed = view.displayedCalendar
				val selected = view.selectedCalendar
				LogInstrumentation.d("CalendarView", "updateCalendar:")
				val dateListener = view.dateListener
				if (dateListener != null) {
					// When a listener is set, its selected date replaces the displayed calendar's
					// time; the grid below is still built from the selected calendar.
					displayed.time = dateListener.selectedDate
					LogInstrumentation.d("CalendarView", "updateCalendar: getting showingDate from parent: $displayed")
				}
				val daysList = ArrayList<Date>()
				val calCopy = selected.clone() as Calendar
				// A copy is used so that moving back to the grid start leaves the selected
				// calendar as it was.
				calCopy[Calendar.DAY_OF_MONTH] = 1
				val dayOfWeek = calCopy[Calendar.DAY_OF_WEEK]
				// DAY_OF_WEEK is 1 for Sunday, so the start steps back to the Sunday on or before
				// the 1st. A month starting on Wednesday (4) goes back 3 days, and one starting on
				// Sunday does not move.
				calCopy.add(Calendar.DATE, -(dayOfWeek - 1))
				// 42 cells fill six full weeks, which covers every month whatever weekday it
				// starts on.
				while (daysList.size < 42) {
					daysList.add(calCopy.time)
					calCopy.add(Calendar.DATE, 1)
				}
				val dateStringCur = DayUtils.formatIsoTimestamp(selected.timeInMillis)
				val dateStringShow = DayUtils.formatIsoTimestamp(displayed.timeInMillis)
				LogInstrumentation.d("CalendarView", "updateCalendar: current=$dateStringCur, showing=$dateStringShow")
				val month = selected[Calendar.MONTH]
				selected[Calendar.YEAR]
				// The adapter gets the selected month so it can tell the month's own days from the
				// filler days of the months on either side.
				view.gridView!!.adapter = CalendarAdapter(view, view.context, daysList, month, view.activityDates)
				val monthText = SimpleDateFormat(view.dateFormatPattern)
				view.dateDisplay!!.text = monthText.format(selected.time)
				val today = Calendar.getInstance()
				// The next button is full strength with the plain label for any month other than
				// the current one, and is dimmed to 0.5 with the disabled label when the selected
				// month and year match today.
				if (selected[Calendar.MONTH] != today[Calendar.MONTH] || selected[Calendar.YEAR] != today[Calendar.YEAR]) {
					view.nextButton!!.alpha = 1.0f
					view.nextButton!!.contentDescription =
						HepApplication.getResourceString(R.string.ada_next)
				} else {
					view.nextButton!!.alpha = 0.5f
					view.nextButton!!.contentDescription =
						HepApplication.getResourceString(R.string.ada_next_disabled)
				}
			}
		}
	}

}
