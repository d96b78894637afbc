package com.telvetro.hep.go.activities

import android.content.Intent
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.data.PushNotificationData
import com.telvetro.hep.go.support.AppEvent
import com.telvetro.hep.go.support.AppEventListener
import com.telvetro.hep.go.support.NotificationManager2
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.util.EnumSet

/**
 * Observer activities react to push notification events only while in the foreground. They offer
 * to switch episodes when a notification targets a different episode from the current one.
 */
@Instrumented
@Suppress("Registered")
abstract class HepGoObserverActivity : HepGoReferListenerActivity(), AppEventListener {

    override fun onResume() {
        super.onResume()
        if ((this !is HomeActivity) && (HepApplication.programState.jumpToPage.isNotEmpty())) {
            // if we are nav away from HomeActivity, dont honor the "jump to settings" feature
            LogInstrumentation.d(tag, "not HomeActivity, clear jump to settings if set")
            HepApplication.programState.jumpToPage = ""
        }
        val events = EnumSet.of(AppEvent.PUSH_NOTIFICATION_FOR_EPISODE)
        // Registered here and removed in onPause, so only the resumed activity handles push
        // notification events.
        NotificationManager2.addListener(this)
    }

    override fun onPause() {
        super.onPause()
        NotificationManager2.removeListener(this)
    }

    override fun onEvent(event: AppEvent) {
        if (event == AppEvent.PUSH_NOTIFICATION_FOR_EPISODE) {
            LogInstrumentation.d(tag, "got notification of PUSH_NOTIFICATION")
            // runOnUiThread runs at once on the main thread and posts otherwise, so the alert
            // logic always runs on the main thread.
            runOnUiThread { this.commonNotifyNewPushMessage() }
        }
    }

    /**
     * for many activities, when notification received for a different episode, we can simply
     * move cache of PN to another location and restart the app
     */
    open fun commonReloadToDifferentEpisode() {
        LogInstrumentation.d(tag, "commonReloadToDifferentEpisode: move cache to BG launch HomeActivity and close")
        val pushNotificationData2 = HepApplication.pushNotificationData
        // Copies the pending notification into program state before HomeActivity starts, so it
        // outlives this finished activity.
        HepApplication.programState.pushNotificationData = pushNotificationData2
        val intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * alert when the push notification is for another episode, otherwise drop it
     */
    open fun commonNotifyNewPushMessage() {
        val pushNotificationData = HepApplication.pushNotificationData
        val episodeId = pushNotificationData.episodeId
        val currentEpisode = ProgramManager.getInstance(this).currentEpisode
        if (episodeId != currentEpisode) {
            LogInstrumentation.d(tag, "commonNotifyNewPushMessage: show alert")
            val notificationType = HepApplication.pushNotificationData.notificationType
            LogInstrumentation.d(tag, "showPushNotificationForAnotherEpisodeMessage: entered")
            // A finishing activity cannot host the alert, so the pending notification is left in
            // place.
            if (isFinishing) {
                return
            }
            runOnUiThread(ShowNotificationDialogTask(notificationType, this, 1))
            return
        }
        // Same episode: the stored notification is replaced with an empty one, so it does not
        // prompt again.
        HepApplication.setPushNotificationForPromptToChangeEpisode(PushNotificationData())
        LogInstrumentation.d(tag, "commonNotifyNewPushMessage: ignore - same episode")
    }

    /**
     * if we launched by PN, check if previous screen has the episodeId. If so, launch to that screen
     */
    open fun checkForLaunchByPN() {
        // do we have an episode that we can come back to?
        if (HepApplication.programState.pushNotificationData.episodeId != -1L) {
            // -1 means no episode. Any other id closes this screen and returns to the one below it
            // in the back stack.
            finish()
            LogInstrumentation.d(tag, "checkForLaunchByPN: found episodeId:" + HepApplication.programState.pushNotificationData.episodeId + " bail to previous screen")
            return
        }
        LogInstrumentation.d(tag, "checkForLaunchByPN: dont have episode to resume to, noop")
    }

    companion object {
        const val NO_FLAGS = 0
    }
}
