/*
 * Runnable with two modes over a shared TelehealthCall. CONNECT builds the session and starts
 * connecting. Any other mode is a keep-alive tick: it updates the call duration, asks the network
 * manager to verify the session on every sixth tick, and reposts keepAliveTask after one second.
 */
package com.telvetro.hep.go.support

import com.telvetro.hep.go.HepApplication
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.opentok.android.Session

/**
Here we make the connect() async call to start the session; the other mode keeps the call alive and checks the session every few runs
 **/
class TelehealthTask(val call: TelehealthCall, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            CONNECT -> {
                val givenContext = call.previousActivity
                val apiKey = call.apiKey
                val sessionId = call.sessionId
                
                call.session = Session.Builder(givenContext, apiKey, sessionId).sessionOptions(TextureSessionOptions()).build()
                LogInstrumentation.d("MB-TelehealthCall", "created session object, now set listener, then connect")
                // The call is set as the session listener before connect(), so it receives the
                // connection callbacks.
                call.session!!.setSessionListener(call)
                call.session!!.connect(call.token)
            }
            
            else -> {
                // Run and re-schedule
                call.updateCallDuration()
                // This is a post-decrement. Starting from 5, the ticks see 5, 4, 3, 2, 1 and 0;
                // only the zero tick verifies and resets the count to 5, so verification runs once
                // every six ticks.
                if (call.retryCount-- == 0) {
                    call.retryCount = 5
                    // With a pending meeting, the room JWT is fetched and handled by
                    // SessionVerifyCallback. Otherwise verifySession runs with no callback.
                    if (call.pendingMeetingId != null) {
                        HepApplication.networkManager.getRoomJwt(SessionVerifyCallback(call))
                    } else {
                        HepApplication.networkManager.verifySession(null)
                    } 
                   
                }
                val handler = call.keepAliveHandler!!
                val task = call.keepAliveTask!!
                handler.postDelayed(task, 1000L)
            }
        }
    }
    
    companion object {
        val CONNECT = 0
        val REPEAT = 1
    }
}
