package com.google.android.gms.dynamite;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small app helpers: log tags, date texts for the API and the screens, HTML text and checks.
 */
public final class g {
    private g() {
    }

    /** Log tag for a class name, cut to the 23 characters Android allows. */
    public static String i0(String name) {
        return name.length() > 23 ? name.substring(0, 23) : name;
    }

    /** Timestamp as the API takes it. */
    public static String D(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date);
    }

    /** Date as shown on screen. */
    public static String I(Date date) {
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date);
    }

    /** True when date lies less than a week before now. */
    public static boolean T(Date now, Date date) {
        return now.getTime() - date.getTime() < 7L * 24 * 60 * 60 * 1000;
    }

    /** Time of day as shown on screen. */
    public static String L(Date date) {
        return new SimpleDateFormat("h:mm a", Locale.US).format(date);
    }

    public static Spanned H(String html) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /** Hold value text as shown in the dosage line. */
    public static String w(String hold) {
        return hold.trim();
    }

    public static void q(boolean state) {
        if (!state) {
            throw new IllegalStateException();
        }
    }
}
