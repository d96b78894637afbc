/*
 * Shows text with every non-overlapping occurrence of a search string tinted in one color.
 * setTextAndHighlightSubstring scans a plain-string copy of the text from left to right. For each
 * match it attaches a ForegroundColorSpan to a SpannableStringBuilder, then passes the builder to
 * setText as spannable text.
 */
package com.telvetro.core.views

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.gms.dynamite.g
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

@Instrumented
class HighlightableTextView : AppCompatTextView {
    val logTag = g.i0(HighlightableTextView::class.java.simpleName)

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.textViewStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setTextAndHighlightSubstring(fullText: CharSequence, substringToHighlight: String?, highlightColor: Int, ignoreCase: Boolean = false) {
        // An empty pattern would match with zero length, so startIndex would never advance. For
        // that reason empty or null patterns, and empty text, fall back to plain setText with no
        // spans.
        if(substringToHighlight == null || substringToHighlight.isEmpty() || fullText.isEmpty()) {
            setText(fullText)  // just set text without highlighting
            return
        }

        val spannableString = SpannableStringBuilder(fullText)
        val text = fullText.toString() // Convert CharSequence to String
        var startIndex = 0

        while (startIndex < text.length) {
            // Matches never overlap. Searching "aa" in "aaa" finds index 0, resumes at index 2,
            // finds nothing and stops, so only one span is made. With ignoreCase the match length
            // still equals the pattern length, so endIndex stays correct.
            val index = text.indexOf(substringToHighlight, startIndex, ignoreCase = ignoreCase)
            if (index == -1) break // No more occurrences found

            val endIndex = index + substringToHighlight.length
            try {
                spannableString.setSpan(
                    ForegroundColorSpan(highlightColor),
                    index,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } catch (e: IndexOutOfBoundsException) {
                // On a bad range the loop stops early. The spans already attached are kept, and
                // the text is still shown below.
                val info = "Error applying span: ${e.message} at $index-$endIndex"
                LogInstrumentation.e(logTag, info)
                break // Exit the loop if an exception occurs
            }

            startIndex = endIndex // Move past the current match
        }

        setText(spannableString, TextView.BufferType.SPANNABLE)
    }

}
