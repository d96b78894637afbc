package com.telvetro.hep.go.support

import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.constraintlayout.core.motion.utils.f
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Modes 0 and 1 cast owner to f and guard f0 and Z. The chip-group mode belonged to the material
 * library's own chips and is left to that library.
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

        }
    }
}
