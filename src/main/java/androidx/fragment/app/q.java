package androidx.fragment.app;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

/**
 * String building helpers.
 */
public final class q {
    private q() {
    }

    /** Appends text and logs the line under tag. */
    public static void v(StringBuilder sb, String text, String tag) {
        sb.append(text);
        LogInstrumentation.d(tag, sb.toString());
    }

    /** Appends text and the closing character and returns the whole text. */
    public static String k(StringBuilder sb, String text, char end) {
        sb.append(text);
        sb.append(end);
        return sb.toString();
    }
}
