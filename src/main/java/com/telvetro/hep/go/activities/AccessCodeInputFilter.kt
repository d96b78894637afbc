package com.telvetro.hep.go.activities

import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import java.util.Locale

/**
 * The access code field accepts one letter or digit, uppercased, and only while the field is
 * empty.
 */
class AccessCodeInputFilter(val activity: AccessCodeActivity) : InputFilter {
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        destStart: Int,
        destEnd: Int
    ): CharSequence? { return when {
        // Returning "" drops the insertion, so any existing text blocks further input.
        dest.isNotEmpty() -> ""
        source.length > 1 -> {
            // Input is a paste so we should do some sanity checking
            activity.placeholderCode = ""
            run {
                var i = start
                while (i < end) {
                    if (source[i].isLetterOrDigit()) {
                        activity.placeholderCode += source[i]
                    }
                    if (activity.placeholderCode.length == 8) break
                    i++
                }
            }
            // The field takes the first letter or digit of the paste, upper-cased.
            activity.placeholderCode.take(1).uppercase()
        }
        else -> {
            // 0 length means it's been deleted, 1 means one char at a time.
            // Check that the characters are valid. If not, set acceptInput to false
            // and copy the input spans onto the accepted characters.
            val converted = StringBuilder(end - start)
            var acceptInput = true

            for (i in start until end) {
                val c = source[i]
                // Only the first letter or digit survives, so "a" becomes "A". An empty source,
                // meaning a deletion, yields an empty result that is accepted.
                if (!c.isLetterOrDigit() || converted.isNotEmpty()) {
                    acceptInput = false
                    continue
                }
                converted.append(c.uppercaseChar())
            }
            return if (acceptInput || source !is Spanned) {
                converted
            } else {
                val ss = SpannableString(converted.toString().uppercase(
                    Locale.getDefault()
                ))
                TextUtils.copySpansFrom(source, start, converted.length, null, ss, 0)
                ss
            }
        }
    } }
}
