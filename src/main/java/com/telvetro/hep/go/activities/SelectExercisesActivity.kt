/*
 * Builds the screen where a user picks which program exercises to include in a session and in what
 * order, then prepares their videos and opens ExerciseActivity. onCreate fills two lists of
 * ExerciseSelection from ProgramManager, one for exercises with video and one for those without.
 * It takes order and check marks from saved instance state, from a cached colon-separated user
 * order, or from the program's own order. Two SelectExerciseAdapter instances render the lists,
 * and an ItemTouchHelper is attached to the video list only. Starting a session hands the checked
 * video files to EncryptionManager, and the flow resumes only when onFileDecrypted is called back.
 * Onboarding tooltips are posted on resume and chained from dismissTooltip.
 */
package com.telvetro.hep.go.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telvetro.core.etc.DecryptedFileCallback
import com.telvetro.core.etc.EncryptionManager
import com.telvetro.core.fragments.OnboardingTooltip
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.data.Exercise
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.support.ExerciseSelection
import com.telvetro.hep.go.support.PrefKey
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * The activity passes itself to its adapters, the drag callback and the tooltip tasks, which is
 * why several fields below are public rather than private.
 */
@Instrumented
class SelectExercisesActivity : HepGoObserverActivity(), DecryptedFileCallback {
    private lateinit var selectExercisesHeading: TextView
    lateinit var startSessionButton: Button
    private lateinit var startSessionSpinner: ProgressBar
    /**
     * Holds the button text while the spinner replaces it during video preparation;
     * onFileDecrypted puts it back.
     */
    private var startSessionLabel: CharSequence = ""
    private lateinit var resetPlaylistOrder: View
    var programManager: ProgramManager? = null
    private var encryptionManager: EncryptionManager? = null
    /**
     * Ids of every listed exercise, checked or not, in display order, restored from the saved
     * bundle; when non-null, onCreate takes the rotation branch instead of reading the cached
     * order.
     */
    private var selectedExerciseIds: LongArray? = null

    companion object {
        /**
         * Code passed to the first tooltip task, which onResume posts.
         */
        const val SELECTION_NONE = 0
    }

    private lateinit var toolbar: Toolbar
    var selectedAdapter: SelectExerciseAdapter? = null
    private var noVideoAdapter: SelectExerciseAdapter? = null
    /**
     * The start button state and the file list for a session come from this list alone; the
     * no-video list below only adds ids to the saved selection.
     */
    private lateinit var exerciseSelections: ArrayList<ExerciseSelection>
    private lateinit var noVideoSelections: ArrayList<ExerciseSelection>
    private lateinit var noVideoContainer: View
    private lateinit var upToDateContainer: View
    private lateinit var toDoContainer: View
    private var selectOfflineError: TextView? = null
    /**
     * Filled from resources in onCreate; reading any of these lateinit strings before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repsLabel: String
    lateinit var repLabel: String
    lateinit var setsLabel: String
    lateinit var setLabel: String
    lateinit var holdLabel: String
    lateinit var holdSeparator: String

    var tooltip: OnboardingTooltip? = null
    var selectIconView: ImageView? = null
    var sortIconView: ImageView? = null
    var footerView: View? = null
    private lateinit var onboardingHandler: Handler
    private lateinit var onboardingRunnable: SelectExercisesTooltipTask
    lateinit var selectDeselectMessage: String
    lateinit var selectSortMessage: String
    lateinit var selectStartMessage: String
    lateinit var selectTodoMessage: String

    /**
     * allDone becomes false as soon as any selected or required exercise is found and decides
     * whether the up-to-date panel shows; both flags survive rotation through the saved bundle.
     */
    private var allDone = false
    private var someCompleted = false
    /**
     * Program exercise ids joined by colons in the user's chosen order, for example "12:7:3";
     * empty means no custom order, which hides the reset control.
     */
    var userOrder = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogInstrumentation.e(TAG, "onCreate:")

        // restore active selection on rotation
        if (savedInstanceState != null) {
            // The key is absent when the list was never saved, so the rotation branch is only
            // taken when an id array was actually stored.
            if (savedInstanceState.containsKey("selected_exercises")) {
                selectedExerciseIds = savedInstanceState.getLongArray("selected_exercises")
            }
            allDone = savedInstanceState.getBoolean("all_done", false)
            someCompleted = savedInstanceState.getBoolean("some_completed", false)
        }

        // Slide-up entrance for this screen paired with a fade-out of the screen underneath.
        overridePendingTransition(R.anim.slide_up_in, R.anim.fade_out)
        setContentView(R.layout.select_exercises)
        setEdgeToEdgePadding(findViewById<View>(R.id.content_root)!!)

        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        val titleView = toolbar.findViewById<View>(R.id.title) as TextView
        titleView.text = HepApplication.getResourceString(R.string.title_start_session)

        // The default toolbar title is blanked so only the custom title view shows the text set
        // above.
        toolbar.title = ""
        toolbar.findViewById<View>(R.id.title)!!.visibility = View.VISIBLE

        // Elevate the top menu
        toolbar.elevation = 10f

        exerciseSelections = ArrayList()
        noVideoSelections = ArrayList()
        upToDateContainer = findViewById<View>(R.id.layout_done_container)!!
        toDoContainer = findViewById<View>(R.id.layout_todo_container)!!
        toolbar.setNavigationIcon(R.drawable.ic_clear)
        toolbar.navigationContentDescription=getString(R.string.ada_close)
        startSessionButton = findViewById<View>(R.id.start_session_button) as Button
        selectExercisesHeading = findViewById<View>(R.id.select_exercises_heading) as TextView
        resetPlaylistOrder = findViewById<View>(R.id.select_exercises_reset_container)!!
        selectOfflineError = findViewById(R.id.select_offline_error)
        setSupportActionBar(toolbar)
        findViewById<View>(R.id.logo)!!.visibility = View.GONE;

        startSessionSpinner = findViewById<View>(R.id.start_session_spinner) as ProgressBar
        programManager = ProgramManager.getInstance(this)
        // userOrder keeps its empty default when no order is cached.
        if (programManager!!.userOrder != null) {
            userOrder = programManager!!.userOrder!!
        }

        // We should show a branded theme
        (startSessionButton as Button).setBackgroundColor(programManager!!.brandPrimaryColor)

        // Shared instance bound to the app keystore; onStartSession uses it to prepare the looped
        // video files.
        encryptionManager = EncryptionManager.getInstance(
            this,
            HepApplication.keyStore,
            "com.telvetro.hep.go.pref_crypt_key",
            "MedBridgeGO"
        )

        repsLabel = getString(R.string.select_exercises_reps)
        repLabel = getString(R.string.select_exercises_rep)
        setsLabel = getString(R.string.select_exercises_sets)
        setLabel = getString(R.string.select_exercises_set)
        holdLabel = getString(R.string.select_exercises_hold)
        holdSeparator = getString(R.string.select_exercises_hold_separator)
        selectDeselectMessage = getString(R.string.onboarding_select_deselect)
        selectSortMessage = getString(R.string.onboarding_select_sort)
        selectStartMessage = getString(R.string.onboarding_select_start)
        selectTodoMessage = getString(R.string.onboarding_select_todo)

        // Only the presence of the extra counts; its value is never read.
        val isOfflineMode = intent.hasExtra(HomeActivity.OFFLINE_MODE_KEY)
        // get all exercises
        val allExercises: List<Exercise> = programManager!!.allExercises
        // Refresh the reporting data to match the current exercises
        programManager!!.setReportingExercises(allExercises)

        // required exercise filtering
        allDone = true;
        // get checked exercises
        var selectedFound = false;

        // Three sources decide rows and checks: saved ids after rotation, otherwise offline mode
        // with nothing checked, otherwise online mode with required exercises checked.
        if (selectedExerciseIds != null) {
            // handle user rotation
            LogInstrumentation.d(TAG, "repopulate after rotation")
            // With saved ids [12, 7, 3], rows are rebuilt in that order; an id no longer present
            // in allExercises is silently dropped, and check state comes from
            // programManager.isSelected because the bundle stores order only.
            for (selectedExerciseId in selectedExerciseIds!!) {
                for (exercise in allExercises) {
                    if (selectedExerciseId == exercise.program_exercise_id) {
                        val isSelected = programManager!!.isSelected(selectedExerciseId)

                        if (isSelected) {
                            allDone = false;
                            selectedFound = true;
                        }

                        if (!exercise.hasVideo()) {
                            val exerciseSelection = ExerciseSelection()
                            exerciseSelection.exercise = exercise
                            exerciseSelection.isChecked = isSelected
                            noVideoSelections.add(exerciseSelection)
                        } else {
                            val exerciseSelection = ExerciseSelection()
                            exerciseSelection.exercise = exercise
                            exerciseSelection.isChecked = isSelected
                            exerciseSelections.add(exerciseSelection)
                        }
                        // Stops after the first matching exercise so each saved id yields at most
                        // one row.
                        break
                    }
                }
            }
        } else {
            // Offline rows all start unchecked and allDone is cleared, so the up-to-date panel is
            // not chosen.
            if (isOfflineMode) {
                allDone = false

                val cachedUserOrder = programManager!!.userOrder

                if(!cachedUserOrder.isNullOrEmpty()) {
                    LogInstrumentation.d(TAG,"OFFLINE: found cache for user order")
                    // "12:7:" splits into ["12", "7", ""]; the empty piece is skipped, giving [12,
                    // 7]. A non-numeric piece would make toLong throw NumberFormatException.
                    val cachedOrderIds = cachedUserOrder.split(":")
                    val cachedOrderIdsLong = java.util.ArrayList<Long>()

                    for(id:String in cachedOrderIds) {
                        if(id.isNotEmpty()) {
                            cachedOrderIdsLong.add(id.toLong())
                        }
                    }

                    // add in the cached order
                    for(savedId:Long in cachedOrderIdsLong) {
                        // Each cached id adds one row in cached order; exercises whose ids are not
                        // in the cache get no row here.
                        for (exercise in allExercises) {
                            if(savedId==exercise.program_exercise_id) {
                                val exerciseSelection = ExerciseSelection()
                                exerciseSelection.exercise = exercise
                                exerciseSelection.isChecked = false
                                exerciseSelections.add(exerciseSelection)
                                break
                            }
                        }
                    }

                    // Handle the no-video content
                    for (exercise in allExercises) {
                        // No-video rows ignore the cached order and follow allExercises order.
                        if(!exercise.hasVideo()) {
                            val exerciseSelection = ExerciseSelection()
                            exerciseSelection.exercise = exercise
                            exerciseSelection.isChecked = false
                            noVideoSelections.add(exerciseSelection)
                        }
                    }
                } else {
                    // With no cache, rows follow allExercises order and nothing is checked.
                    LogInstrumentation.d(TAG,"OFFLINE: no cached user order, add in API order")
                    for(exercise in allExercises) {
                        if(!exercise.hasVideo()) {
                            val exerciseSelection = ExerciseSelection()
                            exerciseSelection.exercise = exercise
                            exerciseSelection.isChecked = false
                            noVideoSelections.add(exerciseSelection)
                            continue
                        }
                        val exerciseSelection = ExerciseSelection()
                        exerciseSelection.exercise = exercise
                        exerciseSelection.isChecked = false
                        exerciseSelections.add(exerciseSelection)
                    }
                }
            } else {
                // online mode
                // Fall back to respecting user order if this isn't offline mode
                val cachedUserOrder = programManager!!.userOrder
                // Same cached-order parsing as offline, but required exercises start checked and
                // clear allDone.
                if(!cachedUserOrder.isNullOrEmpty()) {
                    LogInstrumentation.d(TAG,"ONLINE: found cache for user order")
                    val cachedOrderIds = cachedUserOrder.split(":")
                    val cachedOrderIdsLong = ArrayList<Long>()

                    for(id:String in cachedOrderIds) {
                        if(id.isNotEmpty()) {
                            cachedOrderIdsLong.add(id.toLong())
                        }
                    }
                    // add in the cached order
                    for(savedId:Long in cachedOrderIdsLong) {
                        for (exercise in allExercises) {
                            if(savedId==exercise.program_exercise_id) {
                                // A required exercise both starts checked and marks the screen as
                                // having work left.
                                if(exercise.isRequired) {
                                    allDone = false;
                                    selectedFound = true;
                                }
                                val exerciseSelection = ExerciseSelection()
                                exerciseSelection.exercise = exercise
                                exerciseSelection.isChecked = exercise.isRequired
                                exerciseSelections.add(exerciseSelection)
                                break
                            }
                        }
                    }
                    // Handle the no-video content
                    for (exercise in allExercises) {
                        if(!exercise.hasVideo()) {
                            val exerciseSelection = ExerciseSelection()
                            exerciseSelection.exercise = exercise
                            exerciseSelection.isChecked = exercise.isRequired
                            noVideoSelections.add(exerciseSelection)
                        }
                    }
                } else {
                    LogInstrumentation.d(TAG,"ONLINE: no cached user order, add in API order")
                    // Every required exercise, with video or not, starts checked and clears
                    // allDone before being sorted into its list.
                    for (exercise in allExercises) {
                        if (exercise.isRequired) {
                            allDone = false;
                            selectedFound = true;
                        }
                        if (!exercise.hasVideo()) {
                            val exerciseSelection = ExerciseSelection()
                            exerciseSelection.exercise = exercise
                            exerciseSelection.isChecked = exercise.isRequired
                            noVideoSelections.add(exerciseSelection)
                            continue
                        }
                        val exerciseSelection = ExerciseSelection()
                        exerciseSelection.exercise = exercise
                        exerciseSelection.isChecked = exercise.isRequired
                        exerciseSelections.add(exerciseSelection)
                    }
                }
            }
        }
        // figure out which view to show
        if(isOfflineMode) {
            // Priority is offline first, then all done, then partly done; offline hides the
            // heading and shows the error regardless of the flags.
            selectExercisesHeading.visibility = View.GONE;
            selectOfflineError!!.visibility = View.VISIBLE;
            setStartButtonEnabled(false);
        } else if(allDone) {
            allDone = true;
            upToDateContainer.visibility = View.VISIBLE;
            toDoContainer.visibility = View.GONE;
            setStartButtonEnabled(false);
        } else if(selectedFound) {
            someCompleted = true;
            selectExercisesHeading.setText(R.string.select_partial_exercises_heading);
        }
        // Reads userOrder, which was set from the cache earlier in onCreate.
        updateResetOrderVisibility()

        noVideoContainer = findViewById<View>(R.id.exercises_no_video_container)!!
        val selectList = findViewById<View>(R.id.select_exercise_list) as RecyclerView
        selectedAdapter = SelectExerciseAdapter(this, true)
        selectList.layoutManager = LinearLayoutManager(selectList.context)
        selectList.adapter = selectedAdapter
        selectList.itemAnimator = DefaultItemAnimator()
        // Nested scrolling is turned off so scrolling is left to the enclosing layout.
        selectList.isNestedScrollingEnabled = false

        // The no-video adapter is only created when there are rows; otherwise noVideoAdapter stays
        // null and the container is hidden.
        if (getNoVideoSelections().isNotEmpty()) {
            noVideoContainer.visibility = View.VISIBLE
            val noVideoList = findViewById<View>(R.id.select_no_videos_list) as RecyclerView
            noVideoAdapter = SelectExerciseAdapter(this, false)
            noVideoList.layoutManager = LinearLayoutManager(noVideoList.context)
            noVideoList.adapter = noVideoAdapter
            noVideoList.itemAnimator = DefaultItemAnimator()
            noVideoList.isNestedScrollingEnabled = false
        } else {
            noVideoContainer.visibility = View.GONE
        }

        val touchHelperCallback = ExerciseDragCallback(this)
        // Dragging is enabled on the video list only; no-video rows cannot be reordered.
        itemTouchHelper = ItemTouchHelper(touchHelperCallback)
        itemTouchHelper.attachToRecyclerView(selectList)

        // Runs after the view choice above, so its result replaces the enabled state set there.
        updateStartButtonState()

        // Handler on the main looper; the same runnable is reused each time onResume posts it.
        onboardingHandler = Handler(Looper.getMainLooper())
        onboardingRunnable = SelectExercisesTooltipTask(this, SELECTION_NONE)
    }

    lateinit var itemTouchHelper: ItemTouchHelper

    // Inflate the toolbar menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val mi = menuInflater
        mi.inflate(R.menu.select_exercises, menu)

        // The notes item is shown only when the program has a note.
        with(menu.findItem(R.id.notesMenu)) {
            androidx.media3.common.audio.g.K(this, getString(R.string.ada_calendar_button))
            isVisible = this@SelectExercisesActivity.programManager!!.hasNote()
        }

        return true
    }

    // Handle toolbar click events
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The navigation icon (the clear icon) arrives as android.R.id.home and closes the screen;
        // other items return false for default handling.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return false
    }

    /**
     * Lets the user leave the up-to-date panel and choose exercises anyway.
     */
    fun onStartASession(view: View) {
        upToDateContainer.visibility = View.GONE
        toDoContainer.visibility = View.VISIBLE
    }
    fun onStartSession(view: View) {
        // The label is saved before the text is cleared so onFileDecrypted can restore it; the
        // button stays disabled until then.
        startSessionButton.isEnabled = false
        startSessionSpinner.visibility = View.VISIBLE
        startSessionLabel = startSessionButton.text
        startSessionButton.text = ""

        programManager!!.clearNewExerciseFlags()

        val fileNames: MutableList<String> = ArrayList()
        for (exerciseSelection in getExerciseSelections()) {
            val checked = exerciseSelection.isChecked
            val exercise = exerciseSelection.exercise
            // Only checked rows with video contribute files; checked no-video rows are stored
            // later by saveSelection but add nothing here.
            if (checked && exercise.hasVideo()) {
                fileNames.add(exercise.looped_video_file)
            }
        }
        // This call does not start the session itself; the flow continues in onFileDecrypted.
        encryptionManager!!.prepareAllVideosForProgram(fileNames.toList(), this)
        // this works off the decrypt callback
    }

    override fun onFileDecrypted() {
        LogInstrumentation.d(
            TAG,
            "onFileDecrypted: unregister and start"
        )
        // Unregisters this callback, stores the checked ids and the current userOrder, then
        // launches the player.
        encryptionManager!!.unregister()
        saveSelection()
        programManager!!.persistOrder(userOrder)

        val i = Intent(this, ExerciseActivity::class.java)

        startActivity(i)
        // Restores the spinner, label and button state so the screen is usable when the user comes
        // back.
        startSessionSpinner.visibility = View.GONE
        startSessionButton.text = startSessionLabel
        updateStartButtonState()
    }

    fun onProgramNotesClick(item: MenuItem) {
        val programNotes = programManager!!.programNote()
        val spanned: Spanned = com.google.android.gms.dynamite.g.H(programNotes)

        // No dialog is built for an activity that is already finishing.
        if (isFinishing) {
            return
        }

        runOnUiThread {
            AlertDialog.Builder(this)
                .setMessage(spanned)
                .setPositiveButton(android.R.string.ok) { _, _ -> }
                .show()
                .findViewById<TextView>(android.R.id.message)?.let {
                    // Links in the note are made tappable by giving the message view a
                    // LinkMovementMethod.
                    it.movementMethod = LinkMovementMethod.getInstance()
                    it.linksClickable = true
                }
        }
    }

    fun onResetOrder(v:View) {
        // Current check marks are stored first, then the cached order is cleared and both lists
        // are rebuilt in allExercises order, with each row checked from the exercise's isSelected.
        LogInstrumentation.d(TAG, "reset order clicked");

        // Store the previous selection state
        saveSelection()

        // Clear the order cache for this program
        programManager!!.resetOrder()
        // Cleared with the cache so later persistOrder calls and updateResetOrderVisibility see no
        // custom order.
        userOrder = ""

        getExerciseSelections().clear();
        getNoVideoSelections().clear();

        // Use exercise selection state to reinflate
        val allExercises: List<Exercise> = programManager!!.allExercises
        // Refresh the reporting data to match the current exercises
        programManager!!.setReportingExercises(allExercises)

        LogInstrumentation.d(TAG, "reset as per selected cache")
        for(exercise in allExercises) {
            if(!exercise.hasVideo()) {
                val exerciseSelected = exercise.isSelected;
                val exerciseSelection = ExerciseSelection()
                exerciseSelection.exercise = exercise
                exerciseSelection.isChecked = exerciseSelected
                getNoVideoSelections().add(exerciseSelection)
                continue
            }
            val exerciseSelected = exercise.isSelected;
            val exerciseSelection = ExerciseSelection()
            exerciseSelection.exercise = exercise
            exerciseSelection.isChecked = exerciseSelected
            getExerciseSelections().add(exerciseSelection)
        }
        // Now redraw the exercise list
        selectedAdapter!!.notifyDataSetChanged()
        // The order is now the program's own, so the reset control is hidden.
        resetPlaylistOrder.visibility = View.GONE;
    }

    /**
     * Both getters return the live lists, so changes made through them are what the adapters and
     * saveSelection see.
     */
    fun getExerciseSelections(): MutableList<ExerciseSelection> = exerciseSelections

    fun getNoVideoSelections(): MutableList<ExerciseSelection> = noVideoSelections

    /**
     * Gathers checked ids from both lists, video rows first; for video rows [12 checked, 7
     * unchecked] and no-video [3 checked], setSelected receives [12, 3].
     */
    private fun saveSelection() {
        val exerciseIds: MutableList<Long> = ArrayList()
        val exerciseSelections = getExerciseSelections()
        for (exerciseSelection in exerciseSelections) {
            if (exerciseSelection.isChecked) {
                exerciseIds.add(exerciseSelection.exercise.program_exercise_id)
            }
        }
        val noVideoSelections = getNoVideoSelections()

        for (noVideoSelection in noVideoSelections) {
            if (noVideoSelection.isChecked) {
                exerciseIds.add(noVideoSelection.exercise.program_exercise_id)
            }
        }
        // Skipped without error when programManager is null.
        programManager?.setSelected(exerciseIds)
    }

    public override fun onPause() {
        super.onPause()
        // The tooltip is dropped on pause; dismissTooltip relies on tooltip being set when it is
        // called.
        tooltip?.dismiss()
        tooltip = null
    }

    /**
     * Enable the start button only when at least one exercise with video is checked
     */
    fun updateStartButtonState() {
        // Only the video list counts, so checking only no-video exercises leaves start disabled.
        var hasChecked = false
        for (e in getExerciseSelections()) {
            if (e.isChecked) {
                hasChecked = true
                break
            }
        }
        setStartButtonEnabled(hasChecked)
    }

    /**
     * Set the start button state and reflect state with colour
     */
    private fun setStartButtonEnabled(enabled: Boolean) {
        // When enabled, the branded colour set after the whitelabel drawable replaces that
        // background; when disabled, the grey drawable stays.
        startSessionButton.isEnabled = enabled
        startSessionButton.setBackgroundResource(
            if (enabled) R.drawable.button_whitelabel else R.drawable.button_grey
        )
        if(enabled) {
            // We should show a branded theme
            startSessionButton.setBackgroundColor(programManager!!.brandPrimaryColor)
            startSessionButton.setTextColor(ContextCompat.getColor(this, R.color.colorTextLight100))
        } else {
            startSessionButton.setTextColor(ContextCompat.getColor(this, R.color.colorTextDark54))
        }
    }

    public override fun onResume() {
        super.onResume()
        // The first tooltip appears after the standard render delay each time the screen resumes.
        onboardingHandler.postDelayed(onboardingRunnable, OnboardingTooltip.INITIAL_RENDER_DELAY)
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        // keep the current order and state flags so the lists can be rebuilt after rotation
        saveSelection()
        // Stores every listed id, checked or not, so the order can be rebuilt; with the example in
        // saveSelection the array is [12, 7, 3], while check marks go through setSelected.
        val selectedExercises = mutableListOf<Long>()
        for (selectedExercise in getExerciseSelections()) {
            selectedExercises.add(selectedExercise.exercise.program_exercise_id)
        }
        for (selectedExercise in getNoVideoSelections()) {
            selectedExercises.add(selectedExercise.exercise.program_exercise_id)
        }
        outState.putLongArray("selected_exercises", selectedExercises.toLongArray())
        outState.putBoolean("all_done",allDone)
        outState.putBoolean("some_completed",someCompleted)
        super.onSaveInstanceState(outState)
    }

    fun updateResetOrderVisibility() {
        // Shows the reset control only when a custom order exists.
        if(userOrder.isNotEmpty()) {
            LogInstrumentation.d(TAG,"have custom order, show reset")

            resetPlaylistOrder.visibility = View.VISIBLE;
        } else {
            resetPlaylistOrder.visibility = View.GONE;
        }
    }

    /**
     * Finds which tooltip was shown by comparing its text with the four messages, turns that
     * tooltip's preference off, and may queue the next one.
     */
    fun dismissTooltip(view: View) {
        tooltip?.dismiss()

        when {
            // After the select/deselect tip, the task with code 2 is queued when there is more
            // than one video row, the sort preference is still on and sortIconView exists;
            // otherwise the task with code 1 is queued, except when only sortIconView is missing,
            // in which case nothing follows.
            tooltip!!.dialogText() == selectDeselectMessage -> {
                PrefKey.SHOW_SELECT_DESELECT_TOOLTIP.setBoolean(false)

                // If we now have at least two items and we have
                // not dismissed the sort prompt, prompt for sort
                if (getExerciseSelections().size > 1 && PrefKey.SHOW_SORT_TOOLTIP.getBoolean()) {
                    if (sortIconView != null) {
                        runOnUiThread(SelectExercisesTooltipTask(this, 2))
                        return
                    }
                } else {
                    runOnUiThread(SelectExercisesTooltipTask(this, 1))
                    return
                }
            }
            // After the sort tip, the task with code 1 is queued only while SHOW_START_TOOLTIP is
            // still true.
            tooltip!!.dialogText() == selectSortMessage -> {
                PrefKey.SHOW_SORT_TOOLTIP.setBoolean(false)
                if (PrefKey.SHOW_START_TOOLTIP.getBoolean())
                {
                    runOnUiThread(SelectExercisesTooltipTask(this, 1))
                    return
                }
            }
            // The start and to-do tips end the chain after their preference is cleared.
            tooltip!!.dialogText() == selectStartMessage -> {
                PrefKey.SHOW_START_TOOLTIP.setBoolean(false)
                return;
            }
            tooltip!!.dialogText() == selectTodoMessage -> {
                PrefKey.SHOW_SELECT_TODO_TOOLTIP.setBoolean(false)
                return;
            }
        }
    }

}
