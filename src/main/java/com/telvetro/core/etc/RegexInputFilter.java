package com.telvetro.core.etc;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps a text field to a pattern: an edit is accepted when the text it would leave matches the
 * pattern or could still grow into a match (so "Ann " may be typed on the way to "Ann Lee"), and
 * dropped otherwise.
 */
public abstract class RegexInputFilter implements InputFilter {
    private final Pattern pattern;

    protected RegexInputFilter(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        Matcher matcher = pattern.matcher(result);
        if (matcher.matches() || matcher.hitEnd()) {
            return null;
        }
        return "";
    }
}
