/*
 * Handles a tap on one entry of a list of InteractionDay objects, picked by index, and mode
 * chooses between two actions. Mode 0 opens ManualEntryActivity to log that date, unless the
 * episode is archived. Any other mode loads that date's history and switches HomeActivity to its
 * activity tab. The day is read from the list at tap time, so the index must still be in range
 * then.
 */
package com.telvetro.hep.go.fragments;

import android.content.Intent;
import android.view.View;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.activities.ManualEntryActivity;
import com.telvetro.hep.go.data.InteractionDay;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.Date;
import java.util.List;

public final class InteractionDayClickListener implements View.OnClickListener {
    public final ExercisesFragment fragment;
    /**
     * Raw list whose elements are cast to InteractionDay when clicked; any other element type
     * throws ClassCastException.
     */
    public final List list;
    public final int       mode;
    public final int       dayIndex;

    public InteractionDayClickListener(ExercisesFragment fragment, List days, int index, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.list = days;
        this.dayIndex = index;
    }

    @Override
    public void onClick(View view) {
        int index = this.dayIndex;
        List days = this.list;
        ExercisesFragment fragment = this.fragment;
        switch (mode) {
            case 0: {
                //If this is an archived episode, can't log data
                if(fragment.programManager.isEpisodeArchived()) {
                    LogInstrumentation.d(ExercisesFragment.TAG, "showCantLogForArchivedEpisode:");
                    ((HomeActivity) fragment.getActivity()).showMessageOnUiThread(
                            fragment.getString(R.string.mec_cant_log_archived_title),
                            fragment.getString(R.string.mec_cant_log_archived_body)
                    );
                } else {
                    Date date = ((InteractionDay) days.get(index)).getDate();
                    LogInstrumentation.d(ExercisesFragment.TAG, "openManualLogFor:" + date.toString());
                    Intent logIntent = new Intent(fragment.getActivity(), ManualEntryActivity.class);
                    // The date is passed as epoch milliseconds from Date.getTime(), not as a Date
                    // object.
                    logIntent.putExtra("manual_entry_date", date.getTime());
                    fragment.startActivity(logIntent);
                }
                return;
            }
            default: {
                Date date = ((InteractionDay) days.get(index)).getDate();
                LogInstrumentation.e(ExercisesFragment.TAG, "showActivityFor:" + date.toString());
                // History for the date is requested first, then the tab is switched; both
                // HomeActivity casts assume that activity hosts the fragment.
                fragment.programManager.getHistory(date);
                ((HomeActivity) fragment.getActivity()).showMyActivityTab();
            }
        }
    }
}
