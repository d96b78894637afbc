/*
 * Takes the result of a messages network request for HomeActivity and publishes it as the app-wide
 * program messages. A success with a body stores it as ProgramMessages. A null body or a generic
 * error clears the stored messages to null. Every path clears messagesRequestInFlight, writes
 * under HepApplication.lock, updates the message badge and notifies MESSAGES_UPDATED listeners, so
 * listeners hear of the change whatever the outcome.
 */
package com.telvetro.hep.go.activities

import com.telvetro.core.network.ErrorType
import com.telvetro.core.network.NetworkErrorHandler
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.support.AppEvent
import com.telvetro.hep.go.support.NotificationManager2
import com.telvetro.hep.go.model.ProgramMessages
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import retrofit2.Response

class MessagesRequestCallback(val activity: HomeActivity, val requestId: Long) : NetworkErrorHandler<Any>() {

  override fun success(response: Response<Any>) {
    // This is cleared before anything else, so the flag is already false even if the cast below
    // throws.
    activity.messagesRequestInFlight = false
    if (response.body() != null) {
      // The cast is unchecked, so a body of another type throws ClassCastException and nothing
      // after it runs.
      val messages = response.body() as ProgramMessages
      // Each write to programMessages in this class holds the same lock, so it is ordered against
      // other code that synchronizes on it.
      synchronized(HepApplication.lock) {
          HepApplication.programMessages = messages
      }
        activity.updateMessageBadge()
      LogInstrumentation.d(activity.logTag, "NOTIFY: Messages updated")
      NotificationManager2.notifyListeners(AppEvent.MESSAGES_UPDATED)
      LogInstrumentation.d(activity.logTag, "got messages for $requestId")
    } else {
      LogInstrumentation.e(activity.logTag, "requestMessages: got null body, clearing messages")
      //for whatever reason we dont have messages at the moment, clear the data
      synchronized(HepApplication.lock) {
          HepApplication.programMessages = null
      }
        activity.updateMessageBadge()
      LogInstrumentation.d(activity.logTag, "NOTIFY: Messages updated")
      NotificationManager2.notifyListeners(AppEvent.MESSAGES_UPDATED)
    }
  }

  override fun genericError(
    type: ErrorType,
    message: String?
  ) {
    // The base handler runs first, and only then is the flag cleared and the data dropped.
    super.genericError(type, message)
    //for whatever reason we dont have messages at the moment, clear the data
    activity.messagesRequestInFlight = false
    LogInstrumentation.e(activity.logTag, "got error:" + (message ?: "NONE") + ", clearing messages")
    synchronized(HepApplication.lock) {
        HepApplication.programMessages = null
    }
      activity.updateMessageBadge()
    LogInstrumentation.d(activity.logTag, "NOTIFY: Messages updated")
    NotificationManager2.notifyListeners(AppEvent.MESSAGES_UPDATED)
  }
}
