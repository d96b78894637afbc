/*
 * Runs one of five UI actions on an ExercisesFragment, chosen by an integer code fixed at
 * construction. Code 0 finishes a program check, 1 shows a blocking loading dialog, 2 disables the
 * go button and 3 shows the loading state. Any other code hands off to HomeActivity and shows the
 * empty-program view. Each action changes views, so the runnable has to run on the main thread.
 */
package com.telvetro.hep.go.fragments;

import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HomeActivity;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

public final class FragmentActionRunnable implements Runnable {
    public final int              action;
    public final ExercisesFragment fragment;

    public FragmentActionRunnable(ExercisesFragment fragment, int mode) {
        action = mode;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        ExercisesFragment fragment = this.fragment;
        // Unknown codes fall to default, so an unexpected value shows the empty view rather than
        // doing nothing.
        switch (action) {
            case 0: {
                //program may have changed, kill progress dialog
                if (fragment.progressDialog != null) {
                    fragment.progressDialog.cancel();
                }

                //If program has changed at all, ensure pose button, list view, etc reloaded
                if (fragment.programManager.haveUpdates()) {
                    fragment.reloadProgram();
                } else {
                    LogInstrumentation.d(ExercisesFragment.TAG, "program not changed");
                    fragment.goButton.setContentDescription(fragment.getString(R.string.ada_go_button));
                }

                // Runs after either branch, so the screen is refreshed whether or not the program
                // was reloaded.
                fragment.updateData();
                return;
            }
            case 1: {
                // Any earlier dialog is cancelled first; otherwise the field below would be
                // overwritten and the old dialog left on screen.
                if (fragment.progressDialog != null) {
                    fragment.progressDialog.cancel();
                }

                ExercisesFragment.displayLoading(fragment);

                // getActivity() returns null once the fragment is detached, so the dialog is built
                // only while the fragment is attached.
                if (fragment.isAdded()) {
                    // The window is stretched to MATCH_PARENT (-1) in both directions and cannot
                    // be dismissed by the user. Its progress bar is kept on the fragment so other
                    // code can reach it.
                    fragment.progressDialog = new Dialog(fragment.getActivity(), R.style.ThemeTransparent);
                    (fragment.progressDialog).setContentView(R.layout.gathering_popup);
                    (fragment.progressDialog).getWindow().setLayout(-1, -1);
                    fragment.progressBar = (ProgressBar) (fragment.progressDialog).findViewById(R.id.progress);
                    (fragment.progressDialog).setCancelable(false);
                    (fragment.progressDialog).show();
                }
                return;
            }
            case 2: {
                if (fragment.isAdded()) {
                    // The go button is looked up by id and may be absent from this layout, hence
                    // the null check.
                    View go = fragment.rootView.findViewById(R.id.go_button);
                    if (go != null) {
                        go.setEnabled(false);
                    }
                }
                return;
            }
            case 3: {
                ExercisesFragment.displayLoading(fragment);
                return;
            }
            default: {
                if (fragment.isAdded()) {
                    ((HomeActivity) fragment.getActivity()).notifyFinishedLoading();
                    fragment.programView.setVisibility(View.GONE);
                    fragment.emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
