/*
 * Seek bar listener that turns the bar position into a rest time in seconds, updates the label and
 * saves the value to preferences on every change.
 */
package com.telvetro.hep.go.activities

import android.widget.SeekBar
import com.telvetro.hep.go.R
import com.telvetro.hep.go.support.PrefKey

class RestSecondsSeekListener(activity: SettingActivity) : SeekBar.OnSeekBarChangeListener {
    val activity: SettingActivity
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress starts at 0, so the stored value is offset by one: position 0 saves 1 second,
        // position 9 saves 10. fromUser is ignored, so programmatic changes are saved too.
        val value = progress + 1
        activity.restSecondsText.text = activity.getString(R.string.label_rest_seconds, value.toString())
        PrefKey.REST_SECONDS.setInt(value)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}

    init {
        this.activity = activity
    }
}
