package com.telvetro.hep.go.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.core.views.ProgressSpinner
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.data.Exercise
import com.telvetro.hep.go.data.InteractionDay
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.support.AdherenceManager
import com.telvetro.hep.go.support.AppEvent
import com.telvetro.hep.go.support.ExerciseSelection
import com.telvetro.hep.go.support.NotificationManager2
import com.telvetro.hep.go.support.PrefKey
import com.telvetro.hep.go.support.Syncable
import com.telvetro.hep.go.network.json.v3.episodes.JsonProgram
import com.telvetro.hep.go.network.json.v3.episodes.ProgramExercise
import com.telvetro.hep.go.util.CalendarHost
import com.telvetro.hep.go.util.CalendarView
import com.telvetro.hep.go.util.DayUtils
import com.newrelic.agent.android.instrumentation.Instrumented
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * Lets the user log exercises for a chosen day. The day comes from the "manual_entry_date" extra
 * and can be changed from a calendar dialog when "manual_entry_editable" is set. Past days before
 * the current program was created use the exercises of the matching prior program version.
 */
@Instrumented
class ManualEntryActivity : HepGoObserverActivity(), CalendarHost, Syncable {
    lateinit var olderThanSevenDaysBlurb: View
    lateinit var saveButton: Button
    lateinit var dateIcon: ImageView
    lateinit var exerciseSelections: ArrayList<ExerciseSelection>
    lateinit var exerciseAdapter: FeedbackItemAdapter
    lateinit var toolbar: Toolbar
    /**
     * Always holds 23:59:59.999 local time of the selected day, because every assignment goes
     * through setSelectedDate(Long).
     */
    var selectedDateMillis: Long = 0
    lateinit var manualAddHeading: TextView
    lateinit var offlineBlurb: View
    lateinit var saveButtonSpinner: ProgressBar
    lateinit var ixWorker: com.google.android.gms.internal.vision.e
    var calendarView: CalendarView? = null
    var calendarDialog: AlertDialog? = null
    lateinit var programManager: ProgramManager
    lateinit var dateUnderline: View
    lateinit var datePickerContainer: View
    lateinit var loadingView: View
    lateinit var loadingSpinner: ProgressSpinner
    /**
     * Stays null until the prior-versions request fills it. getExercisesForSelectedDay
     * dereferences it with !! for past dates, so it must be loaded before such a date is chosen.
     */
    var priorProgramVersions: List<JsonProgram>? = null
    lateinit var setsPlural: String
    lateinit var repsPlural: String
    lateinit var repSingular: String
    lateinit var setSingular: String
    lateinit var holdLabel: String
    lateinit var holdSeparator: String
    lateinit var currentExercises: List<Exercise>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_up_in, R.anim.fade_out)
        setContentView(R.layout.activity_manual_add)

        setEdgeToEdgePadding(findViewById(R.id.content_root)!!)

        //Toolbar stuff
        toolbar = requireViewById(R.id.toolbar)
        toolbar.findViewById<TextView>(R.id.title)!!.setText(HepApplication.getResourceString(R.string.title_manual_add))
        toolbar.title = ""
        toolbar.findViewById<View>(R.id.title)!!.visibility = View.VISIBLE
        toolbar.setNavigationIcon(R.drawable.ic_clear)
        toolbar.navigationContentDescription = getString(R.string.ada_close)
        manualAddHeading = requireViewById(R.id.manual_add_heading)
        offlineBlurb = requireViewById(R.id.manual_offline_error)
        olderThanSevenDaysBlurb = requireViewById(R.id.manual_too_old_error)
        saveButton = requireViewById(R.id.manual_add_button)
        dateIcon = requireViewById(R.id.manual_exercise_date_icon)
        dateUnderline = requireViewById(R.id.manual_exercise_date_underline)
        datePickerContainer = requireViewById(R.id.manual_exercise_date_container)
        setSupportActionBar(toolbar)
        findViewById<View>(R.id.logo)!!.visibility = View.GONE

        //Now constants and main logic
        exerciseSelections = ArrayList()
        saveButtonSpinner = requireViewById(R.id.manual_add_spinner)

        programManager = ProgramManager.getInstance(this)
        saveButton.setBackgroundColor(programManager.brandPrimaryColor)
        dateIcon.setColorFilter(programManager.brandPrimaryColor)
        loadingView = requireViewById(R.id.layout_manual_overlay)
        loadingSpinner = requireViewById(R.id.layout_manual_spinner)
        repsPlural = getString(R.string.select_exercises_reps)
        repSingular = getString(R.string.select_exercises_rep)
        setsPlural = getString(R.string.select_exercises_sets)
        setSingular = getString(R.string.select_exercises_set)
        holdLabel = getString(R.string.select_exercises_hold)
        holdSeparator = getString(R.string.select_exercises_hold_separator)

        val intentData = intent
        // The default is now. It is moved to the end of the local day before any comparison below.
        setSelectedDate(intentData.getLongExtra("manual_entry_date", System.currentTimeMillis()))
        if (intentData.getBooleanExtra("manual_entry_editable", false)) {
            dateIcon.visibility = View.VISIBLE
            dateUnderline.visibility = View.VISIBLE
            datePickerContainer.setOnClickListener { if (priorProgramVersions == null) loadPriorProgramVersions(true) else openCalendarDialog() }
        } else {
            dateIcon.visibility = View.GONE
            dateUnderline.visibility = View.GONE
        }
        ixWorker = com.google.android.gms.internal.vision.e(this)

        //workflow:
        //if the program manager is empty - use the current exercises
        //if there is no episode - fetch prior program versions from the server
        //if the date is on or after the current program's creation - use the current exercises
        //otherwise - fetch prior program versions from the server

        if (programManager.isEmpty || programManager.episode != null && selectedDateMillis >= programManager.episode!!.program.created_at.time) {
            Log.d(
                logTag,
                "onCreate: logging for current program from Activity tab OR manual entry"
            )
            currentExercises = programManager.allExercises
            programManager.setReportingExercises(currentExercises)
            updateDisplay()
        } else {
            Log.d(logTag, "onCreate: logging for prior program versions from Activity")
            loadPriorProgramVersions(false)
        }
    }

    fun onManualAdd(view: View) {
        // only clear new-exercise flags when logging the current program version
        if (currentExercises == programManager.allExercises) {
            programManager.clearNewExerciseFlags()
        }

        // push the inactivity reminder back a day when logging within the last 24 hours
        if (PrefKey.INACTIVE_REMINDERS.getLong() != 0L && System.currentTimeMillis() - selectedDateMillis < DateUtils.DAY_IN_MILLIS) {
            Log.d(
                logTag,
                "updateInactivityReminder"
            )
            PrefKey.INACTIVE_REMINDERS.setLong(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS)
            NotificationManager2.notifyListeners(AppEvent.REMINDERS_CHANGED)
        }
        if (HepApplication.telehealthFlagB) HepApplication.telehealthFlagB = false

        // An archived episode creates and closes no adherence session, but the user is still sent
        // on to SelfReporting.
        if (programManager.isEpisodeArchived) {
            Log.d(
                logTag,
                "episode archived, skip adherence"
            )
        } else {
            // Not re-enabled here; the activity finishes at the end of this method.
            saveButton.isEnabled = false
            saveButtonSpinner.visibility = View.VISIBLE
            saveButton.text = ""

            // Collect exercises that the user selected
            val selectedExerciseIds = ArrayList<Long?>()
            for (selection in exerciseSelections) {
                if (selection.isChecked) {
                    selectedExerciseIds.add(selection.exercise.program_exercise_id)
                }
            }
            // Update the episode's exercise list to reflect the user selection
            for (exercise in currentExercises) {
                // Every exercise is reset, so ones left unchecked lose any earlier selected flag.
                exercise.setSelected(selectedExerciseIds.contains(exercise.program_exercise_id))
            }

            // if selected day is today, use the normal start log call
            if (DateUtils.isToday(selectedDateMillis)) {
                AdherenceManager.getInstance()
                    .startManualLog(programManager.program!!.mb_id, currentExercises)
            } else {
                // Otherwise, start a session for a past date
                val adherenceManager = AdherenceManager.getInstance()
                val programId = programManager.program!!.mb_id
                val startMillis: Long? = selectedDateMillis
                // The flag and the session exercises are set before createPost. The loop below then
                // reads AdherenceManager.exercises, not currentExercises. With the flag off, the
                // update sent after feedback keeps the past engagement date.
                adherenceManager.isManualLog = false
                AdherenceManager.exercises = currentExercises
                adherenceManager.createPost(programId)
                for (exercise in AdherenceManager.exercises) {
                    if (exercise.isSelected()) {
                        adherenceManager.currentPost!!.initCompleteExerciseEngagement(
                            exercise.program_exercise_id,
                            exercise.minSets,
                            exercise.minReps,
                            exercise.isRequired()
                        )
                    }
                }
                adherenceManager.currentPost!!.type = 2
                val adherencePost = adherenceManager.currentPost!!
                // the engagement time is truncated to the minute before formatting it
                val engagementDate = org.joda.time.DateTime(startMillis).withSecondOfMinute(0).withMillisOfSecond(0)
                // The formatted date carries no zone name of its own. The device time zone id is
                // sent separately on the next line.
                adherencePost.engagement_date = org.joda.time.format.ISODateTimeFormat.dateTimeNoMillis().print(engagementDate)
                adherenceManager.currentPost!!.time_zone = Calendar.getInstance().timeZone.id
                Log.d(
                    AdherenceManager.TAG,
                    "created new Manual Log adherence session for the past"
                )
            }

            Log.d(
                logTag,
                "saving Adherence for millis=$selectedDateMillis"
            )
            // Runs for both today and past-date sessions.
            AdherenceManager.getInstance().closeSession()
        }

        val i = Intent(this@ManualEntryActivity, SelfReporting::class.java)
        i.putExtra("brand_color", programManager.brandPrimaryColor)
        // True only when the user is neither a patient nor SSO.
        i.putExtra("heplite_user", !programManager.isPatient && !programManager.isSSO)

        startActivity(i)
        finish()
    }

    /**
     * Called when an item in the options menu is selected.
     *
     * @param item The selected item
     * @return true when the item was handled
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return false
    }

    override fun getLastSyncTime(): Long {
        return programManager.currentEpisode
    }

    /**
     * A null list throws here. Each element is cast to InteractionDay as it is iterated, so any
     * other element type throws ClassCastException.
     */
    override fun setItems(data: List<*>?) {
        Log.d(
            logTag,
            "onInteractionsReceived: got " + data!!.size + " values"
        )
        if (calendarView != null) {
            val daysWithActivity = HashSet<String>()
            for (date in data as MutableList<InteractionDay>) {
                val c = Calendar.getInstance()
                c.setTime(date.date)
                // Only the day of month is kept, so entries on the 5th of two different months
                // both become "5".
                val day = c.get(Calendar.DAY_OF_MONTH).toString()
                // Days without a program session are left unmarked.
                if (date.details.program_session) {
                    daysWithActivity.add(day.toString())
                }
            }
            calendarView!!.updateActivities(daysWithActivity)
        }
    }

    /**
     * Shows the selected date and fills [exerciseSelections], then calls [updateSelectionState]
     * so the save button is enabled/disabled.
     */
    fun updateDisplay() {
        Log.d(
            logTag,
            "updateDisplay: got date for manual entry as=$selectedDateMillis"
        )

        // Create the interaction date string portion of this screen
        (findViewById<View>(R.id.manual_exercise_date) as TextView).text = SimpleDateFormat(
            "EEEE, MMM d",
            Locale.US
        ).format(Date(selectedDateMillis))

        // Only the presence of the extra matters, not its value.
        val isOffline: Boolean =
            intent.hasExtra(HomeActivity.OFFLINE_MODE_KEY)
        val olderThanSevenDays: Boolean =
            programManager.tooOldForManualLogging(selectedDateMillis)

        // The too-old state wins over offline: only one blurb or the heading is shown.
        if (olderThanSevenDays) {
            manualAddHeading.visibility = View.GONE
            olderThanSevenDaysBlurb.visibility = View.VISIBLE
            offlineBlurb.visibility = View.GONE
        } else { // Under 7 days
            olderThanSevenDaysBlurb.visibility = View.GONE
            if (isOffline) {
                manualAddHeading.visibility = View.GONE
                offlineBlurb.visibility = View.VISIBLE
            } else {
                manualAddHeading.visibility = View.VISIBLE
                offlineBlurb.visibility = View.GONE
            }
        }
        // Exercises start unchecked when the date is too old. setSaveButtonEnabled also reads this
        // visibility, so the visibilities above must be set first.
        var userWantsToSelectExercise = olderThanSevenDaysBlurb.visibility != View.VISIBLE

        // Rebuilt from scratch, so checks made before a date change are dropped.
        exerciseSelections = ArrayList()
        var enableSave = false
        // use any cached user reordering for the current program
        val userOrder = programManager.userOrder
        // userOrder is a colon-separated id list such as "12:7:31". A non-numeric entry makes
        // toLong throw NumberFormatException.
        if (currentExercises == programManager.allExercises && userOrder != null && userOrder.isNotEmpty()) {
            Log.d(logTag, "createSelectionList: current Episode AND found cache for user order: add them")
            val stringOrder = userOrder.split(":")
            val idOrder = ArrayList<Long>()
            for (s in stringOrder) {
                if (s.isNotEmpty()) idOrder.add(s.toLong())
            }
            // add exercises in the saved order
            for (piId in idOrder) {
                for (exercise in currentExercises) {
                    if (exercise.program_exercise_id == piId) {
                        val selection = ExerciseSelection()
                        selection.exercise = exercise
                        selection.isChecked = userWantsToSelectExercise
                        exerciseSelections.add(selection)
                        enableSave = true
                        break
                    }
                }
            }
            // then add the image only exercises
            for (exercise in currentExercises) {
                if (!exercise.hasVideo()) {
                    val selection = ExerciseSelection()
                    selection.exercise = exercise
                    selection.isChecked = userWantsToSelectExercise
                    exerciseSelections.add(selection)
                    enableSave = true
                }
            }
        } else { // video exercises first, then image only
            Log.d(logTag, "createSelectionList: no cached user order OR NOT current program version: add video exercises, then image only")
            for (exercise in currentExercises) {
                if (exercise.hasVideo()) {
                    val selection = ExerciseSelection()
                    selection.exercise = exercise
                    selection.isChecked = userWantsToSelectExercise
                    exerciseSelections.add(selection)
                    enableSave = true
                }
            }
            for (exercise in currentExercises) {
                if (!exercise.hasVideo()) {
                    val selection = ExerciseSelection()
                    selection.exercise = exercise
                    selection.isChecked = userWantsToSelectExercise
                    exerciseSelections.add(selection)
                    enableSave = true
                }
            }
        }
        // Provisional; updateSelectionState at the end recomputes it from the checked state.
        setSaveButtonEnabled(enableSave)

        // Setup the exercises list
        val exerciseListView = findViewById<RecyclerView>(R.id.manual_exercise_list)
        exerciseAdapter = FeedbackItemAdapter(this, this)
        exerciseListView!!.setLayoutManager(LinearLayoutManager(this))
        exerciseListView!!.setAdapter(exerciseAdapter)

        // With every selection unchecked (too-old date), this leaves the button disabled.
        updateSelectionState()
    }

    /**
     * Updates and refreshes the save button based on exercise selection.
     */
    fun updateSelectionState() {
        var enable = false
        for (selection in exerciseSelections) {
            if (selection.isChecked) {
                enable = true
                break
            }
        }
        setSaveButtonEnabled(enable)
    }

    /**
     * Enables/disables the save button and displays the correct background color depending on the state
     *
     * @param isEnabledRequested if the button should be enabled or not
     */
    fun setSaveButtonEnabled(isEnabledRequested: Boolean) {
        var isEnabledRequested = isEnabledRequested
        // A too-old date overrides any request to enable.
        if (olderThanSevenDaysBlurb.visibility == View.VISIBLE) {
            Log.d(logTag, "updateSaveButton: override - older than 7 days")
            isEnabledRequested = false
        }
        saveButton.isEnabled = isEnabledRequested
        // The resource is applied first. When enabled, setBackgroundColor then replaces it with
        // the brand color.
        saveButton.setBackgroundResource(if (isEnabledRequested) R.drawable.button_whitelabel else R.drawable.button_grey)
        if (isEnabledRequested) {
            saveButton.setBackgroundColor(programManager.brandPrimaryColor)
        }
    }

    override fun getActivity(): Activity {
        return this@ManualEntryActivity
    }

    override fun getSelectedDate(): Date {
        Log.d(logTag, "getDateForCalendar:")
        return Date(selectedDateMillis)
    }

    override fun getMinDate(): Date? {
        Log.d(
            logTag,
            "getCalendarStartDate: block dates before " + programManager.episodeOrigin
        )
        return programManager.episodeOrigin
    }

    fun openCalendarDialog() {
        // first load the calendar
        val inflater = layoutInflater
        // Inflated without a parent; the AlertDialog hosts the view.
        val dialogView: View? = inflater.inflate(R.layout.dialog_calendar, null)
        if (dialogView != null) {
            this.calendarView = dialogView.findViewById(R.id.toolbar_calendar)

            // show the calendar footer when not HEP lite
            if (programManager.notHepLite()) {
                calendarView!!.findViewById<LinearLayout>(R.id.calendar_footer)!!.visibility = View.VISIBLE
            }

            calendarView!!.setParent(this)

            // now display
            val builder = AlertDialog.Builder(this)
            builder.setView(dialogView)
            builder.setCancelable(true)
            calendarDialog = builder.show()
        } else {
            Log.e(logTag, "ignore open calendar, error creating dialog")
        }
    }

    /**
     * Order matters: normalize the date, close the dialog, then pick the exercise list for the new
     * date before redrawing. A null date throws.
     */
    override fun setSelectedDate(date: Date?) {
        Log.d(logTag, "setDateFromCalendar: $date")

        setSelectedDate(date!!.time)
        if (calendarDialog != null) calendarDialog!!.dismiss()

        // now switch to the other list
        currentExercises = getExercisesForSelectedDay(programManager)
        programManager.setReportingExercises(currentExercises)

        updateDisplay()
    }

    /**
     * Move the stored time in millis to the time right before midnight
     * @param millis to use as base, then we set to just before midnight
     */
    fun setSelectedDate(millis: Long) {
        // use the date until the end of the day (midnight to 11:59pm)
        val doThisDate = Date()
        doThisDate.setTime(millis)
        val c = Calendar.getInstance()
        c.setTime(doThisDate)
        // use the very edge of the last day
        c[Calendar.HOUR_OF_DAY] = 23
        c[Calendar.MINUTE] = 59
        c[Calendar.SECOND] = 59
        c[Calendar.MILLISECOND] = 999
        selectedDateMillis = c.getTimeInMillis()
    }

    /**
     * For HEP lite no request is made. setItems is given an empty list, so the calendar still
     * receives a (blank) activity set.
     */
    override fun setDisplayedMonth(middleDate: Calendar) {
        Log.d(logTag, "getMonthlyActivity: for " + DayUtils.formatIsoTimestamp(middleDate.timeInMillis))
        if (programManager.notHepLite()) {
            Log.d(logTag, "getMonthlyActivity: not HEP lite, tell IxWorker to get a month")
            ixWorker.loadMonth(middleDate)
            return
        }
        Log.d(logTag, "getMonthlyActivity: HEP lite, skip filling ixworker")
        setItems(Collections.emptyList<InteractionDay>())
    }

    /**
     * Requests the prior program versions from the API.
     * @param blockNav handed to the callback
     */
    fun loadPriorProgramVersions(blockNav: Boolean) {
        loadingView.setVisibility(View.VISIBLE)
        loadingSpinner.startAnimation()
        HepApplication.networkManager.getPriorProgramVersions(
            getLastSyncTime(),
            PriorProgramVersionsCallback(
                this,
                blockNav
            )
        )
    }

    /**
     * Gets exercises for selected day. Assumes a check has already occurred to ensure that PriorProgramVersions have been loaded if required
     * IMPORTANT: current exercises should always be current program version
     * @param programManager for active program
     * @return parsed list of exercises from either current program or past version, depending on the selected date
     */
    fun getExercisesForSelectedDay(programManager: ProgramManager): List<Exercise> {
        val c: Date?
        if (programManager.episode != null) {
            if (selectedDateMillis < programManager.episode!!.program.created_at.time) {
                c = Date()
                c.setTime(selectedDateMillis)
                Log.d(
                    logTag,
                    "getExercisesForSelectedDay: NOT current program, find version for " + c
                )
            } else {
                Log.d(
                    logTag,
                    "getExercisesForSelectedDay: current program, use program manager"
                )
                return programManager.allExercises
            }
        } else {
            return ArrayList<Exercise>()
        }

        // If no match is found for a past exercise, display nothing
        for (prior in priorProgramVersions!!) {
            // find the first version created on or before the selected date
            if (c!!.compareTo(prior.created_at) >= 0) {
                Log.d(
                    logTag,
                    "getExercisesForSelectedDay: found it, " + c + " is newer than " + prior.created_at
                )
                // program exercises are optional; without them the matching version yields an empty list
                val programExercises: ArrayList<ProgramExercise>? = prior.program_exercises
                if (programExercises != null) {
                    // found the version for selected date, call it
                    return programManager.parseExercisesFromJson(programExercises, -1L)
                }
                return ArrayList<Exercise>()
            } else {
                Log.d(
                    logTag,
                    "getExercisesForSelectedDay: SKIP " + c + " is NOT newer than " + prior.created_at
                )
            }
        }
        return ArrayList<Exercise>()
    }

    companion object {
        const val ZERO: Int = 0
    }
}
