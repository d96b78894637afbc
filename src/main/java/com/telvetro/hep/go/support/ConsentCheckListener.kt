package com.telvetro.hep.go.support

import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.constraintlayout.core.motion.utils.f
import com.google.android.material.chip.Chip
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Modes 0 and 1 cast owner to f and guard f0 and Z; any other mode casts it to Chip. A different
 * owner type throws ClassCastException.
 */
class ConsentCheckListener(val owner: Any, val mode: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
        when (mode) {
            0 -> {
                val f = owner as f
                // Re-checking f0 fires this listener again with checked true, which passes the
                // guard and calls c() a second time.
                LogInstrumentation.d(f.s as String?, "email click: checked")
                // At least one option stays checked
                if (!checked && !(f.Z as CheckBox).isChecked)
                    (f.f0 as CheckBox).isChecked = true
                f.c()
            }
            
            1 -> {
                val f = owner as f
                LogInstrumentation.d(f.s as String?, "text click: checked")
                // Same rule as mode 0 with f0 and Z swapped.
                if (!checked && !(f.f0 as CheckBox).isChecked)
                    (f.Z as CheckBox).isChecked = true
                f.c()
            }
            
            else -> {
                val chip = owner as Chip
                val group = chip.B0
                
                // A chip with no B0 skips the group step but still forwards the change to A0.
                if (group != null) {
                    var isChanged = false
                    val singleSelectHelper = (group as com.google.android.material.appbar.b).s as androidx.media3.common.util.m0
                    
                    if (checked) {
                        isChanged = singleSelectHelper.a(chip)
                    } else {
                        val checkedId = singleSelectHelper.b
                        isChanged = singleSelectHelper.l(chip, checkedId)
                    }
                    
                    // e() runs only when the helper call returns true.
                    if (isChanged) {
                        singleSelectHelper.e()
                    }
                }
                
                val listener = chip.A0
                if (listener != null) {
                    listener.onCheckedChanged(button, checked)
                }
            }
        }
    }
}
