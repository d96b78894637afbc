package com.telvetro.hep.go.activities

import android.text.InputFilter
import android.text.Spanned

class AlphanumericInputFilter
:InputFilter
{
    override fun filter(
        source: CharSequence,
        start: Int, end: Int, dest: Spanned,
        dstart: Int, dend: Int
    ): CharSequence?
    {
        // Every character of source from start to end is checked. Returning "" drops the whole insert, null
        // keeps it. Empty input, as in deletions, always passes.
        if (source.isNotEmpty())
        {
            // Only allow input we want, kill anything else
            if ((start until end).any { !Character.isLetterOrDigit(source[it]) })
                return ""
        }

        // Keep original
        return null
    }
}
