/*
 * Drives a communication-consent form by click mode: 0 (YES) checks both checkboxes in f0 and Z,
 * wires each one to a ConsentCheckListener and shows w0; 1 (NO) unhooks those listeners, unchecks
 * both boxes and hides w0; any other mode submits. YES and NO both end by calling c() on the form.
 * Submit reads both boxes into CommunicationPreferences, sends them for the patient and moves the
 * activity on to its next alert.
 */
package com.telvetro.hep.go.support

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import androidx.constraintlayout.core.motion.utils.f
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.activities.ActivityResponseCallback
import com.telvetro.hep.go.activities.HomeActivity
import com.telvetro.hep.go.network.json.CommunicationPreferences
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class ConsentClickListener(val form: f, val mode: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            0 -> { // YES
                LogInstrumentation.d(form.s as String?, "consent YES click")
                // Both options start checked
                (form.f0 as CheckBox).isChecked = true
                (form.Z as CheckBox).isChecked = true
                (form.f0 as CheckBox).setOnCheckedChangeListener(ConsentCheckListener(form, 0))
                (form.Z as CheckBox).setOnCheckedChangeListener(ConsentCheckListener(form, 1))
                (form.w0 as View).visibility = View.VISIBLE
                form.c()
            }
            
            1 -> { // NO
                // The listeners are removed before the boxes are unchecked. If they stayed
                // attached, unchecking Z after f0 would make the mode-1 listener see both boxes
                // off and check f0 again.
                LogInstrumentation.d(form.s as String?, "consent NO click")
                (form.f0 as CheckBox).setOnCheckedChangeListener(null)
                (form.Z as CheckBox).setOnCheckedChangeListener(null)
                (form.f0 as CheckBox).isChecked = false
                (form.Z as CheckBox).isChecked = false
                (form.w0 as View).visibility = View.GONE
                form.c()
            }
            
            else -> { // SUBMIT
                // A click while x0 is disabled only logs, so nothing is sent.
                val tag = form.s as String?
                if ((form.x0 as Button).isEnabled) {
                    LogInstrumentation.d(tag, "submit enabled, send")
                    val homeActivity = form.f as HomeActivity
                    // The constructor gets Z's checked state first and f0's second.
                    val commPrefsData = CommunicationPreferences((form.Z as CheckBox).isChecked, (form.f0 as CheckBox).isChecked)
                    HepApplication.networkManager.setCommunicationPreferences(homeActivity.programManager!!.patientId, commPrefsData, ActivityResponseCallback(form, 8))
                    // This runs right after the request is issued, without waiting for its
                    // callback.
                    homeActivity.showNextAlert()
                } else {
                    LogInstrumentation.d(tag, "submit not enabled, ignore click")
                }
            }
        }
    }
}
