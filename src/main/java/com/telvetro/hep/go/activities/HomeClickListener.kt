/*
 * Handles the two buttons of the home screen's NPS prompt. Type 0 hides the prompt, tells the
 * network manager to dismiss NPS and moves on to the next alert. Any other type hides the prompt
 * and opens NpsActivity without showing further alerts.
 */
package com.telvetro.hep.go.activities

import android.content.Intent
import android.view.View
import com.telvetro.hep.go.HepApplication

class HomeClickListener(private val activity: HomeActivity, private val type : Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (type)
        {
            0 -> {
                //no thanks
                activity.npsAlertContainer!!.visibility = View.GONE
                HepApplication.networkManager.dismissNps()
                activity.showNextAlert()
            }
            else -> {
                //give NPS
                activity.npsAlertContainer!!.visibility = View.GONE
                val npsIntent = Intent(activity, NpsActivity::class.java)
                activity.startActivity(npsIntent)
            }
        }
    }
}
