package com.telvetro.hep.go.receivers

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.data.EpisodeDetailsPushNotification
import com.telvetro.hep.go.data.PushNotificationData
import com.telvetro.hep.go.support.AppEvent
import com.telvetro.hep.go.support.NotificationManager2
import com.telvetro.hep.go.support.PrefKey
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/*

 MbFirebaseMessagingService implements Firebase Cloud Messaging (FCM) functionality
   for the app

 This service handles incoming notifications, including reacting to
 device episode change notifications.  It stores episode notifications
 in HepApplication and notifies listeners of them.

 Other responsibilities include logging activities for debugging
 purposes and saving the device push notification token obtained from
 the FCM service.

 */
@Instrumented
class MbFirebaseMessagingService : FirebaseMessagingService() {

    // This onMessageReceived handles push notifications received by the app
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A null message throws here; every later line relies on it being non-null.
        LogInstrumentation.d(PNS_TAG, "From: ${remoteMessage!!.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            LogInstrumentation.d(PNS_TAG, "Message data payload: ${remoteMessage.data}")

            // Check if message contains a known type of data payload
            if (remoteMessage.data.containsKey("notificationType")) {
                var notificationTypeString: String = remoteMessage.data.getValue("notificationType")

                if (remoteMessage.data.containsKey("data")) {
                    var notificationDataString: String = remoteMessage.data.getValue("data")

                    var notification: EpisodeDetailsPushNotification? = null
                    var pnData: PushNotificationData? = PushNotificationData()

                    // A non-numeric notificationType throws NumberFormatException here, which is
                    // not caught, so handling of this message stops.
                    var typeInt = Integer.valueOf(notificationTypeString)
                    notification = EpisodeDetailsPushNotification().createFromString(notificationDataString)

                    if (notification != null) {
                        // An episodeId of -1 marks a notification without an episode; a null
                        // episodeDetails throws here instead of reaching the else branch.
                        if (notification!!.episodeDetails!!.episodeId != -1L) {

                            LogInstrumentation.d(
                                PNS_TAG,
                                "GOT notification type:" + typeInt + ", id:" + notification!!.episodeDetails!!.episodeId + ", cache!"
                            )

                            pnData = PushNotificationData(typeInt, notification.episodeDetails!!.episodeId)

                            // store for later, then notify listeners
                            HepApplication.setPushNotificationForPromptToChangeEpisode(pnData)
                            // Listeners are told only after the notification is stored, so they
                            // can read it from HepApplication.
                            NotificationManager2.notifyListeners(AppEvent.PUSH_NOTIFICATION_FOR_EPISODE)
                        }
                        else {
                            LogInstrumentation.e(PNS_TAG, "ignoring notification: type:" + typeInt + ", missing episodeId")
                        }

                    }
                    else {
                        // Reached when createFromString returns null for the data string.
                        LogInstrumentation.e(PNS_TAG, "push notification missing episodeDetails")
                    }

                } else {
                    // Messages with a notificationType but no data key are dropped without storing
                    // anything.
                    LogInstrumentation.e(PNS_TAG, "ignoring notification: no episode data found")
                }


            }
            else {
                // no notificationType we recognize
                LogInstrumentation.e(PNS_TAG, "ignoring notification: missing known data fields")
            }

        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            // The notification payload is only logged; it never triggers the episode handling
            // above.
            LogInstrumentation.d(PNS_TAG, "Message Notification Body: ${it.body}")
        }

    }

    override fun onNewToken(token: String) {
        LogInstrumentation.d(PNS_TAG, "onNewToken: (token not logged)")

        // Clear any existing registration so the user can re-register with the new token.
        if ( PrefKey.PUSH_NOTIFICATIONS_MB_PNUUID.getString() != null) {
            LogInstrumentation.d(PNS_TAG, "onNewToken: user already registered - forget to allow re-register")
            PrefKey.PUSH_NOTIFICATIONS_MB_PNUUID.setString("")
        }

        // The token is saved on every call, after any earlier registration has been cleared.
        saveRegistrationToken(token)
    }


    private fun saveRegistrationToken(token: String) {
        LogInstrumentation.d(PNS_TAG, "saveRegistrationToken (token not logged)")

        PrefKey.PUSH_NOTIFICATION_TOKEN.setString(token)
    }

    companion object {
        const val DEFAULT_INT = 0

        private const val PNS_TAG = "MbFirebaseMsgService"
    }
}
