/*
 * Base activity for the app's screens. It provides shared dialogs for connectivity, notifications
 * and plain messages, a logout path back to a start screen, and app-wide lifecycle bookkeeping.
 * The companion's static sessionDepth and inForeground are updated by every subclass's
 * onStart/onStop and onResume/onPause. The first start therefore marks the app coming to the
 * foreground, and the last stop marks it leaving. Touch dispatch and onPostResume feed the shared
 * SessionTimer. onCreate attaches an AppStoreLauncher and limits the version check to once per
 * hour of uptime.
 */
package com.telvetro.hep.go.activities

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.pm.PackageInfoCompat
import com.google.android.material.button.DeferredAction
import com.telvetro.core.activities.MedBridgeActivity
import com.telvetro.core.etc.DismissClickListener
import com.telvetro.core.views.LogoutHost
import com.telvetro.core.views.SessionTimer
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.support.AppStoreLauncher
import com.telvetro.hep.go.support.NotificationManager2
import com.telvetro.hep.go.support.AppEvent
import com.telvetro.hep.go.support.PrefKey
import com.telvetro.hep.go.support.SessionVerifyCallback
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

@Instrumented
abstract class HepGoActivity : MedBridgeActivity(), LogoutHost {
    /**
     * Set just before opening the system notification settings and written into the saved instance
     * state under "Launching OS Permissions".
     */
    var launchingOsPermissions = false
    var currentDialog: androidx.appcompat.app.AlertDialog? = null
    var activityTracker: AppStoreLauncher? = null

    /**
     * Airplane mode is checked before Wi-Fi, so with both airplane mode on and Wi-Fi off only the
     * airplane message appears. Each dialog is posted to the UI thread and returns early. When
     * neither case applies, DeferredAction runs instead.
     */
    fun showNoConnectionDialog() {
        // The default of 0 makes an unset setting count as airplane mode off.
        if (Settings.Global.getInt(
                contentResolver,
                Settings.Global.AIRPLANE_MODE_ON,
                0
            ) != 0
        ) {
            val airplaneHeader = getString(R.string.profile_signin_block_title_could_not_connect)
            val airplaneMessage = getString(R.string.profile_signin_block_body_airplane)
            runOnUiThread(
                PermissionDialogTask(
                    this,
                    airplaneMessage,
                    airplaneHeader,
                    0
                )
            )
            return
        }
        val wifi = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        if (!wifi.isWifiEnabled) {
            val wifiHeader = getString(R.string.profile_signin_block_title_no_wifi)
            val wifiMessage = getString(R.string.profile_signin_block_body_no_wifi)
            runOnUiThread(
                PermissionDialogTask(
                    this,
                    wifiMessage,
                    wifiHeader,
                    0
                )
            )
            return
        }
        runOnUiThread(DeferredAction(this, 14))
    }

    /**
     * Builds "versionName (versionCode)", for example "2.3 (57)". On API 28 and above the code
     * comes from PackageInfoCompat as a long; below that the int versionCode is used.
     */
    val appVersion: String
        get() {
            val versionName = packageManager.getPackageInfo(
                packageName, 0
            ).versionName
            val info: PackageInfo = packageManager.getPackageInfo(
                packageName, 0
            )
            return versionName + " (" + (if (Build.VERSION.SDK_INT >= 28) PackageInfoCompat.getLongVersionCode(
                info
            ) else info.versionCode) + ")"
        }

    fun openNotificationSettings() {
        LogInstrumentation.d(TAG, "user selected to go to settings")
        val intent = Intent()
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
        intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
        launchingOsPermissions = true
        // The outcome returns to onActivityResult under request code 56494.
        startActivityForResult(intent, 56494)
    }

    /**
     * Every call finishes this activity, but a start screen is launched only while an activity is
     * in the foreground. Patients go to ProfileActivity and everyone else to AccessCodeActivity.
     * NEW_TASK with CLEAR_TASK empties the back stack, so back cannot return to signed-in screens.
     */
    fun returnToStartScreen() {
        // read before logout2, which clears the user flags
        val patient = PrefKey.IS_PATIENT.getBoolean()
        HepApplication.patientAccountManager.logout2()
        if (inForeground) {
            val intent = if (patient) {
                Intent(this, ProfileActivity::class.java)
            } else {
                Intent(this, AccessCodeActivity::class.java)
            }
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
        finish()
    }

    fun onClickContactSupport(view: View) {
        LogInstrumentation.d(TAG, "onClickContactSupport: click")
        HepApplication.openSupportLink("https://support.example", this)
    }

    fun showNotificationsReminderDialog() {
        val b = androidx.appcompat.app.AlertDialog.Builder(this, R.style.MBSimpleDialogTheme)
        val message = getString(R.string.settings_notifications_reminders_alert_body)
        b.setMessage(message)
        b.setTitle(getString(R.string.settings_notifications_alert_title))
        b.setCancelable(true)
        b.setPositiveButton(
            HepApplication.getResourceString(R.string.generic_goto_settings),
            NoConnectionDialogListener(this, 0)
        )
        b.setNegativeButton(
            HepApplication.getResourceString(R.string.general_alert_cancel),
            DismissClickListener(3)
        )
        val alert = b.create()
        alert.show()
    }

    /**
     * Posting through runOnUiThread lets callers on any thread use it. It passes 1 where
     * showNoConnectionDialog passes 0.
     */
    fun showMessageOnUiThread(title: String, body: String) {
        runOnUiThread(
            PermissionDialogTask(
                this,
                body, title, 1
            )
        )
    }

    fun showMessageDialog(message: String) {
        val b = androidx.appcompat.app.AlertDialog.Builder(this, R.style.MBSimpleDialogTheme)
        b.setMessage(message)
        b.setCancelable(true)
        b.setNegativeButton(
            HepApplication.getResourceString(R.string.general_ok),
            DismissClickListener(2)
        )
        // The dialog is stored in currentDialog before the isFinishing check, so it is kept even
        // when it is never shown.
        currentDialog = b.create()
        if (isFinishing) {
            return
        }
        currentDialog!!.show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("Launching OS Permissions", launchingOsPermissions)
    }

    fun hideKeyboard(v: View) {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * A stored value of zero means reminders are off and nothing changes. Otherwise the reminder
     * is moved to 24 hours from now: with now = 1,000,000 ms, it becomes 87,400,000. Listeners are
     * then told REMINDERS_CHANGED.
     */
    fun updateInactivityReminder() {
        LogInstrumentation.d(TAG, "updateInactivityReminder:")
        if (PrefKey.INACTIVE_REMINDERS.getLong() == 0L) {
            return
        }
        PrefKey.INACTIVE_REMINDERS.setLong(
            System.currentTimeMillis() + 86400000
        )
        NotificationManager2.notifyListeners(AppEvent.REMINDERS_CHANGED)
    }

    override fun onResume() {
        super.onResume()
        inForeground = true
        // Clears every notification this app has posted once the user is looking at it.
        NotificationManagerCompat.from(this).cancelAll()
    }

    override fun onPause() {
        super.onPause()
        inForeground = false
    }

    /**
     * An episodeId of -1 means no pending push data. If the push is for the current episode, the
     * data is simply cleared. Otherwise it is handed to HepApplication, which prompts the user to
     * switch episodes.
     */
    fun handleBackgroundNotification() {
        if (HepApplication.programState.pushNotificationData.episodeId != -1L) {
            if (HepApplication.programState.pushNotificationData.episodeId == PrefKey.CURRENT_EPISODE_ID.getLong()) {
                LogInstrumentation.d(
                    TAG,
                    "clear cache - got background notification of new message on same episode"
                )
                HepApplication.programState.clearPushNotificationData()
            } else {
                LogInstrumentation.d(
                    TAG,
                    "move cache - got background notification of new messages on different episode"
                )
                HepApplication.setPushNotificationForPromptToChangeEpisode(
                    HepApplication.programState.pushNotificationData
                )
            }
        } else {
            LogInstrumentation.d(TAG, "onResume: no background episode data")
        }
    }

    //////////////////////////////////////////////////
    // LogoutHost Interface
    override fun logout() {
        returnToStartScreen()
    }

    /**
     * Final so subclasses cannot bypass the timestamp. elapsedRealtime keeps counting through deep
     * sleep and ignores wall-clock changes. The write is done under the timer's own lock.
     */
    final override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val timer: SessionTimer = HepApplication.activityTracker
        synchronized(timer) {
            timer.lastInteractionTime = SystemClock.elapsedRealtime()
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * sessionDepth counts started activities across the app. Only the step from 0 to 1 counts as
     * coming to the foreground, which triggers session verification and a launch count bump.
     */
    public override fun onStart() {
        super.onStart()
        sessionDepth++
        if (sessionDepth == 1) {
            LogInstrumentation.d(TAG, "onStart: app coming to FG")
            HepApplication.networkManager.verifySession(SessionVerifyCallback())

            // launch count rollover detected, restart count
            val launches = PrefKey.LAUNCH_COUNT.getInt()
            // Resets to 1 at Int.MAX_VALUE instead of letting launches + 1 wrap to a negative
            // number.
            if (launches == Int.MAX_VALUE) {
                LogInstrumentation.w(TAG, "Congrats, launch count rollover!")
                PrefKey.LAUNCH_COUNT.setInt(1)
            } else {
                PrefKey.LAUNCH_COUNT.setInt(launches + 1)
            }
        }
    }

    final override fun onPostResume() {
        super.onPostResume()
        val timer: SessionTimer = HepApplication.activityTracker
        // The labels are filled only while the timer has no activity attached, so they are set on
        // the first resume and reused afterwards.
        if (timer.activity == null) {
            timer.dialogTitle = getString(R.string.timeout_dialog_title)
            timer.dialogMessage = getString(R.string.timeout_dialog_body_a)
            // dialogState takes the character length of the first body text.
            timer.dialogState = timer.dialogMessage.length

            timer.negativeLabel = getString(R.string.timeout_dialog_body_b)
            timer.warningMessage = getString(R.string.timeout_dialog_body_b_singular)

            timer.positiveLabel = getString(R.string.timeout_dialog_body_c)
            timer.logoutMessage = getString(R.string.timeout_dialog_sign_out)
            timer.sessionToken = getString(R.string.timeout_dialog_stay_signed_in)
        }

        timer.activity = this

        val warningDialog = timer.warningDialog
        // timer.activity was just set to this, so the finishing check applies to the current
        // activity. A warning left showing from before is dismissed on return.
        if (warningDialog != null && warningDialog.isShowing && !timer.activity.isFinishing) {
            timer.warningDialog.dismiss()
        }
    }

    override fun onStop() {
        super.onStop()
        // The guard keeps the counter from going negative if onStop runs without a matching
        // onStart.
        if (sessionDepth > 0) sessionDepth--
        if (sessionDepth == 0) {
            LogInstrumentation.d(TAG, "onStop: session depth zero! - app went to BG: decrement Quick Log Launch flag")
            HepApplication.programState.let { state ->
                val count = state.quickLogCount
                // Decrements the quick log count only when it is above zero, so it never goes
                // negative.
                if (count > 0) {
                    state.quickLogCount = count - 1
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val launcher = AppStoreLauncher().apply {
            activity = this@HepGoActivity
        }
        activityTracker = launcher
        val uptimeMillis = SystemClock.uptimeMillis()
        // Skips the check when uptime is at least an hour and the last prompt was within the past
        // hour. For example, uptime 5,000,000 with lastPromptTime 2,000,000 gives 3,000,000 ≤
        // 3,600,000, so it returns. During the first hour after boot, every onCreate checks.
        if (uptimeMillis >= 3600000L && uptimeMillis - AppStoreLauncher.lastPromptTime <= 3600000L) {
            return
        }
        // lastPromptTime lives in AppStoreLauncher's companion, so the throttle is shared by all
        // activities.
        AppStoreLauncher.lastPromptTime = SystemClock.uptimeMillis()
        HepApplication.networkManager.checkVersion(ActivityResponseCallback(launcher, 14))
    }

    companion object {
        @JvmField
        var sessionDepth = 0

        @JvmField
        var inForeground = false

        @JvmStatic
        fun isNotificationChannelEnabled(activity: HepGoObserverActivity, channelId: String?): Boolean {
            if (!TextUtils.isEmpty(channelId)) {
                val mNotificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val notificationChannel: NotificationChannel? = mNotificationManager.getNotificationChannel(channelId)
                if (notificationChannel != null && notificationChannel.importance != NotificationManager.IMPORTANCE_NONE) {
                    return true
                }
                return false
            }
            return false
        }
    }
}
