// Stand-in for ChatKit (com.stfalcon.chatkit), which is not served: the members the app calls.
package com.stfalcon.chatkit.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Date texts of the message and dialog lists. */
public final class DateFormatter {

    private DateFormatter() {
    }

    /** Gives the text of a date header; the app's screen supplies it. */
    public interface Formatter {
        String format(Date date);
    }

    public enum Template {
        STRING_DAY_MONTH_YEAR("d MMMM yyyy"),
        STRING_DAY_MONTH("d MMMM"),
        TIME("HH:mm");

        private final String template;

        Template(String template) {
            this.template = template;
        }

        public String get() {
            return template;
        }
    }

    public static String format(Date date, Template template) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(template.get(), Locale.getDefault()).format(date);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("Dates must not be null");
        }
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameYear(Date date1, Date date2) {
        // A null date is not checked here, so it fails with a NullPointerException from Calendar,
        // unlike ChatKit, which rejects nulls with IllegalArgumentException as isSameDay does.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, new Date());
    }
}
