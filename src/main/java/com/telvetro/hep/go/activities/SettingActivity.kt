/*
 * Runs the settings screen: a main pane of switches and entries, plus subpages (playlist,
 * programs, reminders, terms, analytics, communication preferences) that are inflated into a
 * right-hand container and slid in over the main pane. currentPage records which subpage is open.
 * onSaveInstanceState writes it out as an ordinal, onCreate maps it back, and onResume reopens
 * that subpage; a saved reminder draft is rebuilt so the editor dialog comes back too. The
 * notification switches mirror the OS state read through NotificationManagerCompat and channel
 * checks, and the forced flags are raised just before each programmatic setChecked. The brand
 * color from ProgramManager tints the headings, buttons and switches through thumbColors,
 * trackColors and switchStateList. The account callbacks and the terms result end in
 * switchToProgram, which stores the access code and restarts Home in a cleared task.
 */
package com.telvetro.hep.go.activities

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.webkit.WebView
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telvetro.core.views.ProgressSpinner
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.adapters.ReminderAdapter
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.data.table.Program
import com.telvetro.hep.go.data.table.Reminder
import com.telvetro.hep.go.support.AccountView
import com.telvetro.hep.go.support.AppEvent
import com.telvetro.hep.go.support.NotificationManager2
import com.telvetro.hep.go.support.PatientAccountManager
import com.telvetro.hep.go.support.PrefKey
import com.telvetro.hep.go.network.json.CommunicationPreferences
import com.telvetro.hep.go.util.DayUtils
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.newrelic.agent.android.webView.WebViewInstrumentationCallbacks

import java.util.EnumSet

/**
 * Implements the AccountView callbacks proceedToHome, showError, onSigninFailed, showTermsDialog
 * and onBusy; all but onBusy lead back to switchToProgram or to UI work posted with runOnUiThread.
 */
@Instrumented
class SettingActivity : HepGoObserverActivity(), AccountView {
    /**
     * showRightPanel calls removeAllViews before addView, so this container holds at most one
     * subpage at a time.
     */
    lateinit var rightContainer: ViewGroup //container for right settings panel subpages
    /**
     * Assigned only in openRemindersPanel, which builds a new adapter each time. refreshReminders,
     * updateRemindersEmptyState and showReminderEditor (when editing) read it, so they need the
     * reminders panel to have been opened in this activity instance.
     */
    lateinit var reminderAdapter: ReminderAdapter
    /**
     * Assigned only in onShowManageProgram.
     */
    lateinit var programAdapter: androidx.media3.ui.t //load programs into this from the db
    lateinit var toolbar: Toolbar
    lateinit var titleText: TextView

    //general:
    lateinit var headingGeneral: TextView
    /**
     * voiceOverSwitch and countdownTonesSwitch are bound in onPlaylistSettings from that page's
     * layout; refreshPlaylistSettings writes to them, so it only works once that page has been
     * inflated.
     */
    lateinit var voiceOverSwitch: SwitchCompat
    lateinit var countdownTonesSwitch: SwitchCompat
    /**
     * The progress is REST_SECONDS minus one: a stored value of 5 shows progress 4, and progress 0
     * stands for 1 second.
     */
    lateinit var restSeekBar: SeekBar //adjust seconds between exercises
    /**
     * Filled by refreshPlaylistSettings through the label_rest_seconds format string.
     */
    lateinit var restSecondsText: TextView //tell user how seconds are set
    lateinit var buttonAddAccessCode: Button //add new token
    lateinit var deviceAuthContainer: View
    lateinit var deviceAuthSwitch: SwitchCompat
    /**
     * Bound in onCreate; its checked state is read from STREAM_HD_ONLY_WIFI.
     */
    lateinit var streamHdSwitch: SwitchCompat
    /**
     * Inverted meaning: checked is shown when the analytics preference is false.
     */
    lateinit var disableAnalyticsSwitch: SwitchCompat
    lateinit var buttonSignOut: Button

    //notifications:
    lateinit var headingNotifications: TextView
    /**
     * Starts at NotificationManagerCompat.areNotificationsEnabled() and is re-synced in
     * onActivityResult after returning from the OS settings.
     */
    lateinit var allNotificationsSwitch: SwitchCompat //activate push or reminders (needs OS permissions)
    lateinit var pushNotificationsSwitch: SwitchCompat
    lateinit var pushNotificationsGroup: View
    lateinit var inactiveRemindersSwitch: SwitchCompat
    lateinit var commPrefsGroup: View
    lateinit var textSwitch: SwitchCompat
    lateinit var emailSwitch: SwitchCompat

    //about:
    lateinit var headingAbout: TextView
    lateinit var patientAccountManager: PatientAccountManager
    var allNotificationsEnabled = false
    var pushEnabled = false
    var reminderEnabled = false
    /**
     * allNotificationsForced, pushNotificationsForced and inactiveToggleForced are set to true
     * right before this class calls setChecked itself, so a listener can tell such a change from a
     * user tap.
     */
    var allNotificationsForced = false //is there a mismatch with the state of the toggle?
    var pushNotificationsForced = false
    var inactiveToggleForced = false
    /**
     * In thumbColors and trackColors, index 0 is the unchecked color and index 1 the checked
     * color, in the same order as the rows of switchStateList. applyBranding builds both arrays,
     * and onResume calls it before reopening any subpage, so the subpage tinting finds them set.
     */
    lateinit var thumbColors: IntArray
    lateinit var trackColors: IntArray
    /**
     * ColorStateList takes the first row that matches. Row 0 matches a view that is not checked,
     * row 1 one that is checked, lining up with index 0 and index 1 of the color arrays.
     */
    val switchStateList = arrayOf(
        intArrayOf(-android.R.attr.state_checked),
        intArrayOf(android.R.attr.state_checked)
    )
    lateinit var loadingOverlay: RelativeLayout

    lateinit var loadingSpinner: ProgressSpinner

    /**
     * Nullable because they are set only in onShowTerms from the terms layout.
     */
    var termsOverlay: RelativeLayout? = null
    var termsSpinner: ProgressSpinner? = null
    /**
     * Passed to switchToProgram by showError and by the terms result in onActivityResult.
     */
    var accessCode: String? = null
    var termsView: View? = null
    /**
     * The reminder being composed in the editor. showReminderEditor dereferences it with !!, so it
     * must be set first: onSetReminder sets a new one, onCreate rebuilds it from the bundle, and
     * cacheReminder rebuilds it from the dialog.
     */
    var draftReminder: Reminder? = null
    /**
     * -1 means the editor is creating a new reminder. Any other value is an index into
     * reminderAdapter.reminders, and it also picks which button set the editor dialog shows.
     */
    var editPosition = -1
    /**
     * The stored reminder under edit. cacheReminder looks it up again by its original hours and
     * minutes.
     */
    var editingReminder: Reminder? = null
    var timePicker: TimePicker? = null
    lateinit var remindersView: View
    /**
     * Drives restoration: it is saved as an ordinal and used by onResume to reopen the matching
     * subpage.
     */
    var currentPage: SettingsPage = SettingsPage.NONE
    lateinit var programManager: ProgramManager
    /**
     * Read by onBackPressed and onOptionsItemSelected to close the subpage instead of finishing
     * the activity.
     */
    var subpageOpen = false //tell parent if we're filling a subpage so it knows what to do when back is hit

    /**
     * cacheReminder and applyBrandColor dereference this with !!, so they assume the editor dialog
     * has been shown.
     */
    var reminderDialog: AlertDialog? = null
    val paint = Paint()

    /**
     * isProgramActive is ignored; every successful path ends in the same switchToProgram call with
     * the given code.
     */
    override fun proceedToHome(accessCode: String, isProgramActive: Boolean) {
        switchToProgram(accessCode)
    }

    /**
     * builds a reminder to save while backgrounded
     */
    fun cacheReminder() {
        // Does nothing when no editor has been built. Otherwise it takes the picker's time and
        // starts from the reminder returned by getReminderByTime: looked up by the original time
        // of editingReminder when editing, or by the picked time for a new one. It then overwrites
        // that reminder's fields with the form values.
        timePicker?.let { picker ->
            val minute = picker.minute
            val hour = picker.hour
            val r = if (editingReminder != null) {
                val r = Reminder()
                r.getReminderByTime(editingReminder!!.hours, editingReminder!!.minutes)
            } else {
                Reminder().getReminderByTime(hour, minute)
            }
            draftReminder = r.also { rem ->
                rem.isActive = true
                rem.minutes = minute
                rem.hours = hour
                // Cleared before the loop, so the result holds only the letters selected now; for
                // example, if only days_letter_1 and days_letter_3 are selected, setActiveDay runs
                // for indices 0 and 2.
                rem.days = 0L
                for (i in 0..6) {
                    val res = "days_letter_${i + 1}"
                    val d = resources.getIdentifier(res, "id", packageName)
                    // The letter views are looked up by building the resource name at runtime;
                    // onPause calls this before dismissing the dialog, so the views are still
                    // reachable.
                    val dayOfWeek = reminderDialog!!.findViewById<View>(d) as TextView
                    if (dayOfWeek.isSelected) {
                        rem.setActiveDay(i)
                    }
                }
            }
        }
    }

    /**
     * Resetting to REMINDERS means a later onResume reopens the list rather than the editor, and
     * clearing editPosition makes the next editor a new reminder.
     */
    fun dismissReminderDialog() {
        currentPage = SettingsPage.REMINDERS
        editPosition = -1
        editingReminder = null
        reminderDialog?.dismiss()
    }

    /**
     * On error it still moves on to the program for the current accessCode, exactly as the success
     * path does.
     */
    override fun showError() {
        switchToProgram(accessCode)
    }

    /**
     * collapse the right panel and return to the main settings
     */
    fun closeRightPanel() {
        // With the page set to NONE and subpageOpen false, onResume reopens nothing and back
        // finishes the activity.
        currentPage = SettingsPage.NONE
        subpageOpen = false
        // Subpages may show the toolbar's additional button; the main pane hides it.
        toolbar.findViewById<View>(R.id.additional)!!.visibility = View.INVISIBLE
        toolbar.setNavigationIcon(R.drawable.ic_clear)
        toolbar.setNavigationContentDescription(R.string.ada_close)

        titleText.text = HepApplication.getResourceString(R.string.title_settings)
        val container = findViewById<View>(R.id.main)!!
        val rightOut = AnimationUtils.loadAnimation(baseContext, R.anim.slide_right_out)
        // The main pane slides back in while the subpage slides out at the same time.
        val rightIn = AnimationUtils.loadAnimation(baseContext, R.anim.slide_right_in)
        //hide right panel
        rightContainer.startAnimation(rightOut)
        container.startAnimation(rightIn)
        //remove views from the right panel when collapsed to avoid flash
        rightOut.setAnimationListener(SettingAnimationListener(container, this))
    }

    /**
     * True only for a non-patient account with no SSO_URL, where an empty string counts as none; a
     * patient always gets false. The result picks the add-code button over the device-auth row,
     * and it hides program removal, push notifications and communication preferences.
     */
    fun canAddAccessCode(): Boolean {
        if (!programManager.isPatient) {
            val ssoUrl = PrefKey.SSO_URL.getString()
            return ssoUrl == null || ssoUrl.length <= 0
        }
        return false
    }

    /**
     * The view is cast to TextView, so only the day letters may call this. The dialog must be
     * showing, because it is dereferenced with !!.
     */
    fun applyBrandColor(view: View) {
        val day = view as TextView
        DayUtils.toggleDaySelected(day, reminderDialog!!, this, programManager.brandPrimaryColor)
    }

    /**
     * Refills the adapter's existing list in place rather than replacing it, then redraws every
     * row with notifyDataSetChanged. Needs reminderAdapter and remindersView from
     * openRemindersPanel.
     */
    fun refreshReminders() {
        reminderAdapter.let { adapter ->
            val reminders = adapter.reminders
            reminders.clear()
            reminders.addAll(Reminder().getAllReminders())
            adapter.notifyDataSetChanged()
        }
        updateRemindersEmptyState(remindersView)
        // Listeners elsewhere get REMINDERS_CHANGED after each refresh.
        NotificationManager2.notifyListeners(AppEvent.REMINDERS_CHANGED) //tell home to refresh their summary
    }

    /**
     * send the text/email choices to the server
     */
    fun updateCommunicationPreferences() {
        // Both switch values are sent together, so changing either switch sends the other's
        // current value as well.
        val preferences = CommunicationPreferences(textSwitch.isChecked, emailSwitch.isChecked)
        HepApplication.networkManager.setCommunicationPreferences(
            programManager.patientId,
            preferences,
            ActivityResponseCallback(this, 4)
        )
    }

    /**
     * Hides the loading UI and then posts a further step to the UI thread.
     */
    override fun onSigninFailed() {
        hideLoading()
        runOnUiThread(SettingLoadingRunnable(this, 0))
    }

    /**
     * present the alarm dialog and populate content
     */
    fun showReminderEditor() {
        // Also logs the position, where -1 means a new reminder.
        val s = "Show edit for position:$editPosition"
        LogInstrumentation.d(TAG, s)
        // Inflated with no parent; the dialog supplies the parent when setView attaches it.
        val layout: View = layoutInflater.inflate(R.layout.reminder_tune, null)
        // Set before the dialog is built, so a save or pause while the editor is open records
        // REMINDER_SET.
        currentPage = SettingsPage.REMINDER_SET
        if (editPosition != -1) {
            LogInstrumentation.d(TAG, "resuming to edit existing reminder, rebuild undo reminder")
            // Resolving the stored reminder here lets cacheReminder find it again later by its
            // original time.
            editingReminder = reminderAdapter.reminders[editPosition]
        }
        timePicker = layout.findViewById<TimePicker>(R.id.time_picker)!!.also { picker ->
            draftReminder!!.let { reminder ->
                //populate the form
                if (reminder.days != 0L) {
                    picker.hour = reminder.hours
                    picker.minute = reminder.minutes
                    for (i in 0..6) {
                        val res = "days_letter_${i + 1}"
                        val d = resources.getIdentifier(res, "id", packageName)
                        val dayOfWeek: TextView = layout.findViewById(d)!!
                        if (reminder.isActiveDay(i)) {
                            dayOfWeek.isSelected = true
                            // mutate() gives this view its own drawable state, so tinting one
                            // letter does not change other drawables loaded from the same
                            // resource.
                            val d1 = dayOfWeek.background.mutate()
                            DrawableCompat.setTint(d1, programManager.brandPrimaryColor)
                        } else {
                            val d1 = dayOfWeek.background.mutate()
                            // A tint of 0 is fully transparent, so an unselected letter shows no
                            // brand fill.
                            DrawableCompat.setTint(d1, 0)
                        }
                    }
                } else {
                    // Runs over the same days_letter_1 to days_letter_7 names as the loop above,
                    // counted from 1 instead of 0.
                    for (i in 1..7) {
                        val res = "days_letter_$i"
                        val d = resources.getIdentifier(res, "id", packageName)
                        val dayOfWeek = layout.findViewById<TextView>(d)!!
                        dayOfWeek.isSelected = true
                        val d1 = dayOfWeek.background.mutate()
                        DrawableCompat.setTint(d1, programManager.brandPrimaryColor)
                    }
                }
            }
            // The picker follows the device's 12- or 24-hour setting.
            picker.setIs24HourView(DateFormat.is24HourFormat(this))
        }
        // Editing an existing reminder gives a dialog that cannot be cancelled by touch, with
        // save, cancel and delete buttons. A new reminder gives a cancelable dialog with save and
        // cancel only.
        val builder = AlertDialog.Builder(this, R.style.MBSimpleDialogTheme)
        if (editPosition != -1) {
            builder.setView(layout)
                .setTitle(HepApplication.getResourceString(R.string.settings_reminder_edit))
                .setCancelable(false)
                .setPositiveButton(
                    HepApplication.getResourceString(R.string.settings_reminder_save),
                    SettingDialogClickListener(this, 9)
                ).setNeutralButton(
                    HepApplication.getResourceString(R.string.general_alert_cancel),
                    SettingDialogClickListener(this, 0)
                )
                //adds a delete button
                .setNegativeButton(
                    HepApplication.getResourceString(R.string.settings_reminder_delete),
                    SettingDialogClickListener(this, 1)
                )
        } else {
            builder.setView(layout)
                .setTitle(HepApplication.getResourceString(R.string.settings_reminder_new))
                .setCancelable(true)
                .setPositiveButton(
                    HepApplication.getResourceString(R.string.settings_reminder_save),
                    SettingDialogClickListener(this, 2)
                ).setNeutralButton(
                    HepApplication.getResourceString(R.string.general_alert_cancel),
                    SettingDialogClickListener(this, 3)
                )
        }
        // Key events on the dialog, such as back, go to SettingKeyListener.
        val keyListener = SettingKeyListener(this)
        builder.setOnKeyListener(keyListener)
        // Kept so cacheReminder, applyBrandColor and dismissReminderDialog can reach the dialog
        // and its views.
        reminderDialog = builder.show()
    }

    /**
     * show the reminders list panel
     */
    fun openRemindersPanel() {
        // REMINDER_SET is left as it is, so the editor is shown again once the list panel is up.
        if (currentPage != SettingsPage.REMINDER_SET) {
            currentPage = SettingsPage.REMINDERS
        }
        val inflater: LayoutInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A new view on every call; remindersView always points at the one currently shown.
        remindersView = inflater.inflate(R.layout.reminders, null)
        val undoLayout = remindersView.findViewById<RelativeLayout>(R.id.reminder_undo_layout)!!
        // A main-thread handler shared by the undo click listener, the swipe callback and the
        // toolbar button listener.
        val handler = Handler(Looper.getMainLooper())

        val list = remindersView.findViewById<RecyclerView>(R.id.reminder_list)!!
        val clickState = AdapterItemClickListener(this, 0)
        val toggleState = AdapterItemClickListener(this, 1)
        val tintColor = programManager.brandPrimaryColor
        // A new adapter each time this panel opens, loaded with every stored reminder.
        reminderAdapter = ReminderAdapter().apply {
            this.colorStates = arrayOf(
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_checked)
            )
            this.activity = this@SettingActivity
            this.reminders = Reminder().getAllReminders()
            this.onItemClickListener = toggleState
            this.onDeleteClickListener = clickState
            // These switch colors follow the same rule as applyBranding: a neutral color at index
            // 0 and the brand color at index 1.
            this.thumbColors = IntArray(2) { 0 }.apply {
                this[0] = ContextCompat.getColor(this@SettingActivity, R.color.colorDeselectedTabIcon)
                this[1] = tintColor
            }
            this.trackColors = IntArray(2) { 0 }.apply {
                // An alpha of 51 out of 255 draws the track at 20 percent opacity, the same as in
                // applyBranding.
                this[0] =
                    ColorUtils.setAlphaComponent(ContextCompat.getColor(this@SettingActivity, R.color.colorDeselectedTabIcon), 51)
                this[1] = ColorUtils.setAlphaComponent(tintColor, 51)
            }
        }
        // Hides the undo bar. It is shared by the undo button, the swipe callback and the toolbar
        // button.
        val undoOut = AnimationUtils.loadAnimation(baseContext, R.anim.slide_down_out)

        //remove undo bar
        undoOut.setAnimationListener(ViewAnimationListener(undoLayout, 0))

        val undo = remindersView.findViewById<TextView>(
            R.id.reminder_undo)!!
        undo.setOnClickListener(MultiActionClickListener(this, undoLayout, undoOut, handler, 0))
        // The swipe callback gets the handler, the undo animation and the undo bar, the same
        // objects the click listeners use.
        val bounceCallback = ReminderSwipeCallback(
            handler,
            undoOut,
            undoLayout, this
        )
        ItemTouchHelper(bounceCallback).attachToRecyclerView(list)
        list.setAdapter(reminderAdapter)
        // The adapter is set before the layout manager here; the list lays out once both are
        // present.
        list.layoutManager = LinearLayoutManager(this)
        // Updates the list, the empty view and the toolbar button right away, before the panel
        // slides in.
        updateRemindersEmptyState(remindersView)
        // Replaces any earlier click listener on the shared toolbar button with one for this
        // panel.
        toolbar.findViewById<View>(R.id.additional)!!.setOnClickListener(
            MultiActionClickListener(handler, undoOut, undoLayout, this)
        )
        val pageTitle = HepApplication.getResourceString(R.string.settings_sub_header_reminders)
        showRightPanel(remindersView, pageTitle)
        //defer editor creation until we have the views in the foreground
        if (currentPage == SettingsPage.REMINDER_SET) {
            showReminderEditor()
        }
    }

    /**
     * build a new panel and perform in animation
     * @param subpage the layout to show
     * @param pageTitle text to show in the toolbar label
     */
    fun showRightPanel(subpage: View?, pageTitle: String) {
        // Any non-null layout is accepted; a null subpage throws at the !! below.
        subpageOpen = true
        rightContainer.removeAllViews()
        subpage!!.forceLayout()
        //show right panel
        rightContainer.addView(subpage)
        val container = findViewById<View>(R.id.main)!!
        val store = AnimationUtils.loadAnimation(baseContext, R.anim.slide_left_in)
        val out = AnimationUtils.loadAnimation(baseContext, R.anim.slide_left_out)
        //hide the main settings pane
        container.startAnimation(out)
        rightContainer.startAnimation(store)
        // The slide-in listener gets the page title and the main pane.
        store.setAnimationListener(SettingsAnimationListener(this, pageTitle, container, 1))
    }

    /**
     * Posted with runOnUiThread, so callbacks on other threads can call it.
     */
    fun hideLoading() {
        runOnUiThread(SettingLoadingRunnable(this, 3))
    }

    /**
     * Saves the code to CURRENT_ACCESS_CODE before telling ProgramManager, then starts Home with
     * the update category. NEW_TASK together with CLEAR_TASK clears the existing task so Home
     * becomes its root, and finish closes this screen.
     */
    fun switchToProgram(programName: String?) {
        hideLoading()
        PrefKey.CURRENT_ACCESS_CODE.setString(programName)
        LogInstrumentation.e(TAG, "switchToProgram: just set CURRENT CODE")
        programManager.changeAccessCode(programName, false)
        val intent = Intent(this, HomeActivity::class.java)
        intent.addCategory(HomeActivity.NEED_PROGRAM_UPDATE_KEY)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * Rebuilds the color arrays on every call, so subpages opened afterwards use the latest brand
     * color. Only the main-pane switches are re-tinted here; subpages tint their own switches when
     * they are built.
     */
    fun applyBranding() {
        LogInstrumentation.d(TAG, "update Branding")
        headingGeneral.setTextColor(programManager.brandPrimaryColor)
        headingNotifications.setTextColor(programManager.brandPrimaryColor)
        headingAbout.setTextColor(programManager.brandPrimaryColor)

        buttonAddAccessCode.setBackgroundColor(programManager.brandPrimaryColor)
        buttonSignOut.setBackgroundColor(programManager.brandPrimaryColor)

        // For example, with a brand color of full-alpha red, the checked thumb is red and the
        // checked track is red at alpha 51.
        val outsideColour: Int = ContextCompat.getColor(this, R.color.colorDeselectedTabIcon)
        val activeColour: Int = programManager.brandPrimaryColor

        thumbColors = IntArray(2) { 0 }
        thumbColors.set(0, outsideColour)
        thumbColors.set(1, activeColour)

        trackColors = IntArray(2) { 0 }
        trackColors.set(0, ColorUtils.setAlphaComponent(ContextCompat.getColor(this, R.color.colorDeselectedTabIcon), 51))
        trackColors.set(1, ColorUtils.setAlphaComponent(programManager.brandPrimaryColor, 51))

        //refresh with new colors
        DrawableCompat.setTintList(
            inactiveRemindersSwitch.thumbDrawable,
            ColorStateList(switchStateList, thumbColors)
        )
        DrawableCompat.setTintList(
            inactiveRemindersSwitch.trackDrawable,
            ColorStateList(switchStateList, trackColors)
        )
        DrawableCompat.setTintList(
            allNotificationsSwitch.thumbDrawable,
            ColorStateList(switchStateList, thumbColors)
        )
        DrawableCompat.setTintList(
            allNotificationsSwitch.trackDrawable,
            ColorStateList(switchStateList, trackColors)
        )
        DrawableCompat.setTintList(
            pushNotificationsSwitch.thumbDrawable,
            ColorStateList(switchStateList, thumbColors)
        )
        DrawableCompat.setTintList(
            pushNotificationsSwitch.trackDrawable,
            ColorStateList(switchStateList, trackColors)
        )
        DrawableCompat.setTintList(
            deviceAuthSwitch.thumbDrawable,
            ColorStateList(switchStateList, thumbColors)
        )
        DrawableCompat.setTintList(
            deviceAuthSwitch.trackDrawable,
            ColorStateList(switchStateList, trackColors)
        )
        DrawableCompat.setTintList(
            streamHdSwitch.thumbDrawable,
            ColorStateList(switchStateList, thumbColors)
        )
        DrawableCompat.setTintList(
            streamHdSwitch.trackDrawable,
            ColorStateList(switchStateList, trackColors)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from any screen this activity launched, so a later recreation is not mistaken for
        // an OS restart after revoking permissions.
        launchingOsPermissions = false
        // Three request codes are handled; any other code only clears launchingOsPermissions.
        when (requestCode){
            56486 -> {//terms accepted on bkg
                if (resultCode == RESULT_OK) {
                    // User has accepted the terms, switch to home
                    switchToProgram(accessCode)
                } else {
                    LogInstrumentation.d(TAG, "terms declined")
                }
            }
            56494 -> {
                LogInstrumentation.d(TAG, "back from settings")
                // On return, the three notification states are read again exactly as in onCreate.
                allNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
                // Push and reminders each need app-level notifications and their own channel to be
                // enabled.
                pushEnabled = allNotificationsEnabled && HepGoActivity.isNotificationChannelEnabled(this, "Program updates")
                reminderEnabled = allNotificationsEnabled && HepGoActivity.isNotificationChannelEnabled(this, "ReminderManager.CHANNEL_ID")
                LogInstrumentation.d(TAG,"updateAllNotificationRelatedContent: ALL: " + allNotificationsEnabled + ", PUSH:" + pushEnabled +", REMINDER:" + reminderEnabled)
                // Only a switch that differs from the OS state is changed, and its forced flag is
                // raised first.
                if (allNotificationsSwitch.isChecked != allNotificationsEnabled) {
                    //mismatch, toggle to match state
                    LogInstrumentation.d(TAG, "all notifications doesnt match state - toggle")
                    allNotificationsForced = true
                    allNotificationsSwitch.setChecked(allNotificationsEnabled)
                }
                if (pushNotificationsSwitch.isChecked != pushEnabled){
                    LogInstrumentation.d(TAG, "push notifications doesnt match state - toggle")
                    pushNotificationsForced = true
                    pushNotificationsSwitch.setChecked(pushEnabled)
                }

                //forced flag will prevent listener when faked
                if (inactiveRemindersSwitch.isChecked && !reminderEnabled){
                    LogInstrumentation.d(TAG,"fake like inactivity is OFF")
                    inactiveToggleForced = true
                    //trigger reminders off
                    inactiveRemindersSwitch.setChecked(false)
                } else if (!inactiveRemindersSwitch.isChecked && reminderEnabled && (PrefKey.INACTIVE_REMINDERS.getLong() != 0L)){
                    //inactive is set but was off, turn on
                    LogInstrumentation.d(TAG,"inactivity reminder is set but was faked OFF, toggle back")
                    inactiveToggleForced = true
                    inactiveRemindersSwitch.setChecked(true)
                }
                // Whichever branch above ran, the switch ends as reminderEnabled combined with a
                // nonzero INACTIVE_REMINDERS value.
                inactiveRemindersSwitch.setChecked(reminderEnabled && (PrefKey.INACTIVE_REMINDERS.getLong() != 0L))
                // Uses the reminderEnabled value just read, so the count drops to zero when the
                // channel is off.
                updateReminderCount()
            }
            56497 -> {
                LogInstrumentation.d(TAG, "back from settings for exact time alarms")
                // Schedules the nearest reminder once more, then opens the reminders list.
                HepApplication.alarmScheduler.scheduleClosestReminder()
                openRemindersPanel()
            }
        }

    }

    /**
     * The extra tells AccessCodeActivity it was started from settings.
     */
    fun onAddNewToken(view: View?) {
        val intent = Intent(this@SettingActivity, AccessCodeActivity::class.java)
        intent.putExtra(AccessCodeActivity.FROM_SETTINGS_KEY, true)
        startActivity(intent)
    }

    fun onAnalyticsSettings(view: View?) {
        currentPage = SettingsPage.DATA
        val inflater: LayoutInflater =
            getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.activity_analytics_settings, null)
        disableAnalyticsSwitch = layout.findViewById(R.id.disable_analytics_switch)!!

        // Reads the shared-preferences file by name with mode 0 (MODE_PRIVATE). A missing key
        // counts as analytics allowed, so the switch starts unchecked.
        val prefs = HepApplication.instance!!.getSharedPreferences("com.telvetro.core.primary_shared_prefs", 0)
        val analyticsOn = prefs.getBoolean("com.telvetro.core.pref_analytics_allowed", true)

        disableAnalyticsSwitch.isChecked = !analyticsOn
        // The listener is attached after isChecked is set, so setting the starting state does not
        // trigger it.
        disableAnalyticsSwitch.setOnCheckedChangeListener(SettingToggleListener(0))

        //thumb, then track - left vs right
        DrawableCompat.setTintList(
            disableAnalyticsSwitch.thumbDrawable,
            ColorStateList(switchStateList, thumbColors)
        )
        DrawableCompat.setTintList(
            disableAnalyticsSwitch.trackDrawable,
            ColorStateList(switchStateList, trackColors)
        )
        val pageTitle = HepApplication.getResourceString(R.string.title_analytics_settings)
        showRightPanel(layout, pageTitle)
    }

    /**
     * Back closes an open subpage first; only from the main pane does it finish the activity.
     */
    override fun onBackPressed() {
        if (subpageOpen) {
            closeRightPanel()
            return
        }
        finish()
    }

    override fun onBusy() {}

    /**
     * All seven day handlers do the same thing; which day was tapped comes only from the view
     * passed in.
     */
    fun onClickFriday(view: View) {
        applyBrandColor(view)
    }

    fun onClickMonday(view: View) {
        applyBrandColor(view)
    }

    fun onClickSaturday(view: View) {
        applyBrandColor(view)
    }

    fun onClickSunday(view: View) {
        applyBrandColor(view)
    }

    fun onClickThursday(view: View) {
        applyBrandColor(view)
    }

    fun onClickTuesday(view: View) {
        applyBrandColor(view)
    }

    fun onClickWednesday(view: View) {
        applyBrandColor(view)
    }

    /**
     * Preferences that are still null show both switches off.
     */
    public fun onCommunicationPrefs(view: View?) {
        currentPage = SettingsPage.COMMUNICATION_PREFS
        val inflater: LayoutInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout: View = inflater.inflate(R.layout.activity_communication_settings, null)
        textSwitch = layout.findViewById(R.id.text_switch)!!
        emailSwitch = layout.findViewById(R.id.email_switch)!!

        if (programManager.communicationPreferences != null){
            textSwitch.isChecked = programManager.communicationPreferences!!.text
            emailSwitch.isChecked = programManager.communicationPreferences!!.email
        } else {
            textSwitch.isChecked = false
            emailSwitch.isChecked = false
        }

        // Listeners are attached after the starting values are set, so loading the saved state
        // does not send an update to the server.
        textSwitch.setOnCheckedChangeListener(SettingToggleListener2(this, 5))
        emailSwitch.setOnCheckedChangeListener(SettingToggleListener2(this, 6))

        //thumb, then track - left vs right
        DrawableCompat.setTintList(
            textSwitch.thumbDrawable,
            ColorStateList(switchStateList, thumbColors)
        )
        DrawableCompat.setTintList(
            textSwitch.trackDrawable,
            ColorStateList(switchStateList, trackColors)
        )
        DrawableCompat.setTintList(
            emailSwitch.thumbDrawable,
            ColorStateList(switchStateList, thumbColors)
        )
        DrawableCompat.setTintList(
            emailSwitch.trackDrawable,
            ColorStateList(switchStateList, trackColors)
        )

        val pageTitle = HepApplication.getResourceString(R.string.comm_preferences_title)
        showRightPanel(layout, pageTitle)
    }

    /**
     * Builds the main pane and the notification switches, then restores currentPage and any
     * reminder draft from the bundle. Reopening the subpage happens later, in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_up_in, R.anim.fade_out)
        setContentView(R.layout.activity_setting)
        val rootView = findViewById<View>(R.id.content_root)!!
        setEdgeToEdgePadding(rootView)

        // The saved flag means the OS recreated the activity after permissions were revoked.
        // Calling finish during onCreate sends the activity straight to onDestroy, so onResume
        // never reaches the lateinit fields left unset.
        if (savedInstanceState != null && savedInstanceState.getBoolean("Launching OS Permissions")) {
            LogInstrumentation.e(TAG, "onCreate: app restart by the OS after revoking privileges - force close")
            //return here to prevent multiple settings pages stacking
            finish()
            return
        }

        toolbar = findViewById(R.id.toolbar)!!
        titleText = toolbar.findViewById(R.id.title)!!
        titleText.visibility = View.VISIBLE
        titleText.text = HepApplication.getResourceString(R.string.title_settings)
        // Cleared so that only the custom titleText shows in the toolbar.
        toolbar.setTitle("")
        loadingSpinner = findViewById(R.id.loading_spinner)!!
        loadingOverlay = findViewById(R.id.loading_overlay)!!

        setSupportActionBar(toolbar)
        //disable logo for info sub-pages
        findViewById<View>(R.id.logo)!!.visibility = View.GONE

        headingGeneral = findViewById(R.id.settings_general_header)!!
        headingNotifications = findViewById(R.id.settings_notification_header)!!
        headingAbout = findViewById(R.id.settings_about_header)!!
        buttonAddAccessCode = findViewById(R.id.button_add_accesscode)!!
        deviceAuthContainer = findViewById(R.id.settings_device_auth_container)!!
        buttonSignOut = findViewById(R.id.button_sign_out)!!
        rightContainer = findViewById(R.id.right_content_container)!!
        programManager = ProgramManager.getInstance(this)
        patientAccountManager = PatientAccountManager.getInstance()
        toolbar.setNavigationIcon(R.drawable.ic_clear)
        toolbar.setNavigationContentDescription(R.string.ada_close)
        commPrefsGroup = findViewById(R.id.comm_prefs_group)!!

        //initialise notifications status toggles
        allNotificationsSwitch = findViewById(R.id.all_notification_switch)!!
        pushNotificationsGroup = findViewById(R.id.push_notifications_group)!!
        pushNotificationsSwitch = findViewById(R.id.push_notification_switch)!!
        inactiveRemindersSwitch = findViewById(R.id.inactive_reminders_switch)!!

        //get what we think the states should currently be
        allNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        allNotificationsSwitch.isChecked = allNotificationsEnabled
        pushEnabled = allNotificationsEnabled && HepGoActivity.isNotificationChannelEnabled(this, "Program updates")
        pushNotificationsSwitch.isChecked = pushEnabled
        reminderEnabled = allNotificationsEnabled && HepGoActivity.isNotificationChannelEnabled(this, "ReminderManager.CHANNEL_ID")
        // The inactivity switch is on only when reminders may notify and INACTIVE_REMINDERS holds
        // a nonzero value.
        inactiveRemindersSwitch.isChecked = reminderEnabled && (PrefKey.INACTIVE_REMINDERS.getLong() != 0L)
        LogInstrumentation.d(TAG,"initNotifications: ALL:" + allNotificationsEnabled + ", PUSH:" + pushEnabled +", REMINDER:" + reminderEnabled)
        updateReminderCount()

        //register listeners
        allNotificationsSwitch.setOnCheckedChangeListener(SettingToggleListener2(this, 0))
        pushNotificationsSwitch.setOnCheckedChangeListener(SettingToggleListener2(this, 1))
        inactiveRemindersSwitch.setOnCheckedChangeListener(SettingToggleListener2(this, 2))
        streamHdSwitch = findViewById(R.id.stream_hd_switch)!!
        streamHdSwitch.isChecked = PrefKey.STREAM_HD_ONLY_WIFI.getBoolean()
        streamHdSwitch.setOnCheckedChangeListener(SettingToggleListener2(this, 3))

        //enable or disable device-auth
        deviceAuthSwitch = findViewById(R.id.device_authentication_switch)!!
        // The preference is an int; any nonzero value counts as enabled.
        deviceAuthSwitch.isChecked = PrefKey.DEVICE_AUTH_ENABLED.getInt() != 0
        deviceAuthSwitch.setOnCheckedChangeListener(SettingToggleListener2(this, 4))
        // A failure to read the version is logged and the label is left as it is.
        try {
            val version = appVersion
            val textView = findViewById<View>(R.id.version_val) as TextView
            textView.text = " $version"
        } catch (t: Throwable) {
            LogInstrumentation.e(TAG, "Version name error", t)
        }

        if (canAddAccessCode()) {
            buttonAddAccessCode.visibility = View.VISIBLE
            deviceAuthContainer.visibility = View.GONE
        } else {
            buttonAddAccessCode.visibility = View.GONE
            deviceAuthContainer.visibility = View.VISIBLE
        }

        updateProgramSection()

        if (savedInstanceState == null) {
            currentPage = SettingsPage.NONE
        } else {
            // These numbers must match the SettingsPage ordinals written by onSaveInstanceState;
            // any unknown value falls back to NONE.
            when (savedInstanceState.getInt("SettingActivity.Reminder.Subpage")) {
                1 -> currentPage = SettingsPage.PLAYLIST
                2 -> currentPage = SettingsPage.PROGRAMS
                3 -> currentPage = SettingsPage.REMINDERS
                4 -> currentPage = SettingsPage.REMINDER_SET
                5 -> currentPage = SettingsPage.TERMS
                6 -> currentPage = SettingsPage.DATA
                7 -> currentPage = SettingsPage.COMMUNICATION_PREFS
                else -> currentPage = SettingsPage.NONE
            }
            //retrieve the last state of anything open so it can be reopened
            val days = savedInstanceState.getLong("SettingActivity.Reminder.Days")
            val hours = savedInstanceState.getInt("SettingActivity.Reminder.Hours")
            val minutes = savedInstanceState.getInt("SettingActivity.Reminder.Minutes")
            val position = savedInstanceState.getInt("SettingActivity.Reminder.Position")
            LogInstrumentation.d(TAG, "onCreate: resume to page:$currentPage")
            //check if we need to reopen something (reminder scheduler)
            if (currentPage == SettingsPage.REMINDER_SET) {
                // Only the editor page rebuilds a draft. onResume then opens the list, which shows
                // the editor with these values.
                draftReminder = Reminder().apply {
                    this.days = days
                    this.hours = hours
                    this.minutes = minutes
                }
                editPosition = position
            }
        }
    }

    /**
     * The home button closes things in order: the editor dialog first, then an open subpage; only
     * on the main pane does it notify SETTINGS_CHANGED and finish.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (reminderDialog != null && reminderDialog!!.isShowing) {
                dismissReminderDialog()
                return true
            }
            if (subpageOpen) {
                closeRightPanel()
                return true
            }
            NotificationManager2.notifyListeners(AppEvent.SETTINGS_CHANGED)
            finish()
            return super.onOptionsItemSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }

    fun onPatientHelpClick(view: View?) {
        LogInstrumentation.d(TAG, "onPatientSupportClick:")
        HepApplication.openSupportLink("https://patientsupport.example", this)
    }

    /**
     * Saves the editor's current values into draftReminder before the dialog is dismissed.
     * onResume reopens the editor through openRemindersPanel while currentPage is REMINDER_SET.
     */
    override fun onPause() {
        super.onPause()

        // store the reminder being edited so it can be restored
        if (currentPage == SettingsPage.REMINDER_SET && draftReminder != null) {
            LogInstrumentation.d(TAG, "onPause: caching reminder")
            cacheReminder()
        }

        //clean up
        if (reminderDialog != null && (reminderDialog?.isShowing)!!) {
            reminderDialog?.dismiss()
        }
        // The listener is added again in onResume, so events are received only while the screen is
        // in the foreground.
        NotificationManager2.removeListener(this)
    }

    /**
     * Binds the playlist views first, because refreshPlaylistSettings writes to all four of them.
     */
    fun onPlaylistSettings(view: View?) {
        currentPage = SettingsPage.PLAYLIST
        val inflater: LayoutInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout: View = inflater.inflate(R.layout.activity_playlist_settings, null)
        restSeekBar = layout.findViewById(R.id.rest_seekbar)!!
        restSeekBar.setOnSeekBarChangeListener(RestSecondsSeekListener(this))
        restSecondsText = layout.findViewById(R.id.playlist_rest_seconds)!!
        voiceOverSwitch = layout.findViewById(R.id.voice_over_switch)!!
        countdownTonesSwitch = layout.findViewById(R.id.countdown_tones_switch)!!
        refreshPlaylistSettings()
        var progressDrawable: Drawable = restSeekBar.progressDrawable
        val tintColorSeekBar = programManager.brandPrimaryColor
        // SRC_IN replaces the drawable's colors with the brand color and keeps its alpha, for the
        // progress bar and for the thumb.
        progressDrawable.setColorFilter(tintColorSeekBar, PorterDuff.Mode.SRC_IN)
        progressDrawable = restSeekBar.thumb
        progressDrawable.setColorFilter(programManager.brandPrimaryColor, PorterDuff.Mode.SRC_IN)
        voiceOverSwitch.isChecked = PrefKey.VOICE_OVERS_ENABLE.getBoolean()
        voiceOverSwitch.setOnCheckedChangeListener(SettingToggleListener(1))
        countdownTonesSwitch.isChecked = PrefKey.COUNTDOWN_TONES_ENABLE.getBoolean()
        countdownTonesSwitch.setOnCheckedChangeListener(SettingToggleListener(2))

        //thumb, then track - left vs right
        DrawableCompat.setTintList(
            voiceOverSwitch.thumbDrawable,
            ColorStateList(switchStateList, thumbColors)
        )
        DrawableCompat.setTintList(
            voiceOverSwitch.trackDrawable,
            ColorStateList(switchStateList, trackColors)
        )
        DrawableCompat.setTintList(
            countdownTonesSwitch.thumbDrawable,
            ColorStateList(switchStateList, thumbColors)
        )
        DrawableCompat.setTintList(
            countdownTonesSwitch.trackDrawable,
            ColorStateList(switchStateList, trackColors)
        )
        val restoreDefaults = layout.findViewById<Button>(R.id.button_restore_defaults)!!
        restoreDefaults.setBackgroundColor(programManager.brandPrimaryColor)
        val pageTitle = HepApplication.getResourceString(R.string.title_playlist_settings)
        showRightPanel(layout, pageTitle)
    }

    /**
     * The negative button has no listener, so it only closes the dialog; the positive button
     * passes the removal on to SettingDialogClickListener.
     */
    fun onRemoveProgram(view: View?) {
        val builder = AlertDialog.Builder(this@SettingActivity, R.style.MBSimpleDialogTheme)
        val message = HepApplication.getResourceString(R.string.dialog_removing_program_msg)
        builder.apply {
            setMessage(message)
            setCancelable(false)
            setPositiveButton(
                HepApplication.getResourceString(R.string.button_remove),
                SettingDialogClickListener(this@SettingActivity, 8)
            )
            setNegativeButton(HepApplication.getResourceString(R.string.general_alert_cancel), null)
        }
        val dialog: Dialog = builder.create()
        dialog.show()
    }

    /**
     * Resets rest to 5 seconds and turns voice-overs and countdown tones on; the refresh then
     * shows progress 4. This needs the playlist page to be inflated.
     */
    fun onRestoreDefaults(view: View?) {
        LogInstrumentation.d(TAG, "Restore Defaults")
        PrefKey.REST_SECONDS.setInt(5)
        PrefKey.VOICE_OVERS_ENABLE.setBoolean(true)
        PrefKey.COUNTDOWN_TONES_ENABLE.setBoolean(true)
        refreshPlaylistSettings()
    }

    /**
     * Finishes at once if the user is logged out. Otherwise it re-registers for events, re-applies
     * branding and reopens the page held in currentPage.
     */
    override fun onResume() {
        super.onResume()
        if (!patientAccountManager.isLoggedIn) {
            finish()
            return
        }
        EnumSet.of(AppEvent.BRAND_CHANGE)
        NotificationManager2.addListener(this)
        applyBranding()
        when (currentPage) {
            SettingsPage.NONE -> {}
            SettingsPage.PLAYLIST -> onPlaylistSettings(null)
            SettingsPage.PROGRAMS -> onShowManageProgram(null)
            // REMINDER_SET also goes through the list panel, which then shows the editor again.
            SettingsPage.REMINDERS, SettingsPage.REMINDER_SET -> openRemindersPanel()
            SettingsPage.TERMS -> onShowTerms(null)
            SettingsPage.DATA -> onAnalyticsSettings(null)
            SettingsPage.COMMUNICATION_PREFS -> onCommunicationPrefs(null)
            else -> {}
        }
    }

    /**
     * The page is always saved; the reminder fields are saved only while a draft exists.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("SettingActivity.Reminder.Subpage", currentPage.ordinal)

        // if user is in the middle of creating a reminder store the settings
        draftReminder?.let { reminder ->
            LogInstrumentation.d(TAG, "onSaveInstanceState: save reminder")
            outState.putLong("SettingActivity.Reminder.Days", reminder.days)
            outState.putInt("SettingActivity.Reminder.Hours", reminder.hours)
            outState.putInt("SettingActivity.Reminder.Minutes", reminder.minutes)
            outState.putInt("SettingActivity.Reminder.Position", editPosition)
        }
    }

    /**
     * Starts from a new, empty Reminder and leaves editPosition as it is.
     */
    fun onSetReminder(view: View?) {
        draftReminder = Reminder()
        showReminderEditor()
    }

    fun onShowManageProgram(view: View?) {
        currentPage = SettingsPage.PROGRAMS
        val inflater: LayoutInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout: View = inflater.inflate(R.layout.manage_program, null)
        val programList: RecyclerView = layout.findViewById(R.id.program_list)!!
        val pm = programManager
        // The adapter gets the program list, the activity, the RecyclerView and the
        // ProgramManager.
        programAdapter = androidx.media3.ui.t().apply {
            programs = Program().getAllProgramsAsList()
            host = this@SettingActivity
            recyclerView = programList //give callback a trigger
            programManager = pm
        }
        programList.layoutManager = LinearLayoutManager(this)
        // Swiping a row is handled by SwipeToDeleteCallback, which gets this activity.
        val callback = SwipeToDeleteCallback(this@SettingActivity)
        ItemTouchHelper(callback).attachToRecyclerView(programList)
        programList.adapter = programAdapter
        val removeProgram = layout.findViewById<View>(R.id.button_remove_program)!!
        // The remove button and the toolbar add button show in opposite cases: remove when
        // canAddAccessCode is false, add when it is true.
        removeProgram.visibility = if (canAddAccessCode()) View.GONE else View.VISIBLE
        toolbar.findViewById<View>(R.id.additional)!!.visibility = if (!canAddAccessCode()) View.GONE else View.VISIBLE
        toolbar.findViewById<View>(R.id.additional)!!.setOnClickListener(androidx.media3.ui.j(this, 11))
        val pageTitle = HepApplication.getResourceString(R.string.label_manage)
        showRightPanel(layout, pageTitle)
    }

    /**
     * Two checks come before the list opens: reminder notifications must be enabled, and exact
     * alarms must be allowed. Each failing check shows a dialog and returns.
     */
    fun onShowReminders(view: View?) {
        if (!reminderEnabled){
            LogInstrumentation.d(TAG,"onShowReminders: blocked - notifications off")
            showNotificationsReminderDialog()
            return
        }

        if (!HepApplication.alarmScheduler.isExactAlarmAllowed()) {
            val builder = AlertDialog.Builder(this, R.style.MBSimpleDialogTheme)
                .setMessage(getString(R.string.exact_time_alarm_alert_permission))
                .setTitle(getString(R.string.exact_time_alarm_alert_title))
                .setCancelable(true).apply {
                    setPositiveButton(
                        HepApplication.getResourceString(R.string.generic_goto_settings),
                        SettingDialogClickListener(this@SettingActivity, 4)
                    )
                    setNegativeButton(
                        HepApplication.getResourceString(R.string.general_no_thanks),
                        SettingDialogClickListener(this@SettingActivity, 5)
                    )
                }
            val dialog: Dialog = builder.create()
            dialog.show()
            return
        }
        openRemindersPanel()
    }

    fun onShowTerms(view: View?) {
        currentPage = SettingsPage.TERMS
        val inflater: LayoutInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        termsView = inflater.inflate(R.layout.fragment_terms, null)
        val layout = termsView!!
        // Overlay and spinner come from the terms layout; the spinner starts before the page
        // begins to load.
        termsOverlay = layout.findViewById(R.id.loading_overlay)
        termsSpinner = layout.findViewById(R.id.terms_spinner)
        termsSpinner?.startAnimation()

        val buttonBar = layout.findViewById<View>(R.id.button_bar)!!
        // The accept/decline bar is hidden, so here the terms are only viewed.
        buttonBar.visibility = View.GONE
        val webView =
            layout.findViewById<View>(R.id.terms_webview) as WebView
        webView.contentDescription = getString(R.string.ada_terms_of_use)
        webView.webViewClient = MultiWebViewClient(this@SettingActivity, 0)
        WebViewInstrumentationCallbacks.loadUrlCalled(webView)
        webView.loadUrl("https://www.terms.example/patientTermsOfUsePrivacyPolicy")
        val title = HepApplication.getResourceString(R.string.title_terms)
        showRightPanel(termsView, title)
    }

    fun onSignOut(view: View?) {
        LogInstrumentation.d(TAG, "setJustSignedOut")
        // Sets HepApplication.initialized before leaving.
        HepApplication.initialized = true
        // Signs out, then opens the start screen over a cleared task so Home is not resumed.
        returnToStartScreen()
    }

    fun onSubmitSupportRequestClick(view: View?) {
        LogInstrumentation.d(TAG, "onSubmitSupportRequestClick:")
        HepApplication.openSupportLink("https://patientsupport.example/hc/en-us/requests/new?ticket_form_id=YOUR_TICKET_FORM_ID", this)
    }

    /**
     * A non-empty list shows the list and hides the empty view, and an empty list does the
     * opposite. The toolbar button is shown either way.
     */
    fun updateRemindersEmptyState(reminderView: View) {
        val list = reminderView.findViewById<View>(R.id.reminder_list) as RecyclerView
        if (reminderAdapter.reminders.size > 0) {
            list.visibility = View.VISIBLE
            reminderView.findViewById<View>(R.id.empty)!!.visibility = View.GONE
            toolbar.findViewById<View>(R.id.additional)!!.visibility = View.VISIBLE
        } else {
            toolbar.findViewById<View>(R.id.additional)!!.visibility = View.VISIBLE
            reminderView.findViewById<View>(R.id.empty)!!.visibility = View.VISIBLE
            list.visibility = View.GONE
        }
    }

    /**
     * Shows the current access code, hides push notifications and communication preferences in the
     * canAddAccessCode case, and refreshes the reminder count.
     */
    fun updateProgramSection() {
        val progList = findViewById<View>(R.id.manage_programs_desc) as TextView
        progList.text = HepApplication.getFormattedResourceString(
            R.string.label_active_program,
            programManager.accessCode
        )
        if (canAddAccessCode()) {
            commPrefsGroup.visibility = View.GONE
            pushNotificationsGroup.visibility = View.GONE
        } else {
            commPrefsGroup.visibility = View.VISIBLE
            pushNotificationsGroup.visibility = View.VISIBLE
        }
        updateReminderCount()
    }

    override fun showTermsDialog() {
        runOnUiThread(SettingLoadingRunnable(this, 2))
    }

    /**
     * For a stored REST_SECONDS of 5, the label is formatted with "5" and the seek bar is set to
     * 4.
     */
    fun refreshPlaylistSettings() {
        val seconds = PrefKey.REST_SECONDS.getInt()
        restSecondsText.text = getString(R.string.label_rest_seconds, seconds.toString())
        restSeekBar.progress = PrefKey.REST_SECONDS.getInt() - 1
        voiceOverSwitch.isChecked = PrefKey.VOICE_OVERS_ENABLE.getBoolean()
        countdownTonesSwitch.isChecked = PrefKey.COUNTDOWN_TONES_ENABLE.getBoolean()
    }

    /**
     * Shows 0 whenever reminder notifications are off, even if active reminders are stored. A
     * count of exactly 1 uses the singular string; any other count, 0 included, uses the plural
     * one.
     */
    fun updateReminderCount() {
        // user can toggle reminder, or change notifications without going through
        // open reminders (list)
        val count =
            if (!reminderEnabled) 0 else {
                Reminder().getAllActiveReminder().size
            }
        if (count == 1) {
            val activeReminders = findViewById<View>(R.id.my_reminders_desc) as TextView
            activeReminders.text = HepApplication.getFormattedResourceString(R.string.label_one_few_active, count)
        } else {
            val activeReminders = findViewById<View>(R.id.my_reminders_desc) as TextView
            activeReminders.text = HepApplication.getFormattedResourceString(R.string.label_a_few_active, count)
        }
        LogInstrumentation.d(TAG,"updateReminderCount:$count")
    }

    /**
     * Only BRAND_CHANGE is handled here, on the UI thread; every other event goes to the parent
     * class.
     */
    override fun onEvent(event: AppEvent) {
        if (event === AppEvent.BRAND_CHANGE) {
            LogInstrumentation.d(TAG, "got notification of BRAND change")
            runOnUiThread(SettingLoadingRunnable(this, 1))
        } else {
            LogInstrumentation.w(TAG, "ignoring event:$event, passing to parent")
            super.onEvent(event)
            return
        }
    }

    companion object {
        const val INITIAL_PAGE = 0
    }

}
