/*
 * Gives calendar code its host Activity, read and write access to the selected date, a
 * displayed-month setter and a minimum date.
 */
package com.telvetro.hep.go.util;

import android.app.Activity;

import java.util.Calendar;
import java.util.Date;

public interface CalendarHost {

    Activity getActivity();

    Date getSelectedDate();

    void setSelectedDate(Date selectedDate);

    void setDisplayedMonth(Calendar displayedMonth);

    Date getMinDate();

}
