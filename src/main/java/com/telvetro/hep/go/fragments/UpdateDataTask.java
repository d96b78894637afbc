/*
 * Picks one of four screen states from programManager, testing them in order. An update in
 * progress shows loading, and an empty program is handed to onEmptyProgram. A manager not yet
 * online shows a placeholder trophy. Otherwise the full program is shown, with either the lite or
 * the seven-day top section, the session length, the episode title and the log and go buttons.
 * Then, if the fragment is still attached, it tints the go button, sets up the select-episode
 * button and applies the archived-episode rules. That final block runs last, so its visibility
 * settings override those made by the earlier branches.
 */
package com.telvetro.hep.go.fragments;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.data.StatsManager;
import com.telvetro.hep.go.util.DayUtils;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

// Refreshes the exercises screen for the current program state
public final class UpdateDataTask implements Runnable {
    /**
     * Every view lookup goes through this fragment's rootView, and programManager supplies each
     * condition tested below other than isAdded.
     */
    public final ExercisesFragment fragment;

    public UpdateDataTask(ExercisesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        final ExercisesFragment fragment = this.fragment;

        // Program can still be downloading
        if (fragment.programManager.isUpdateInProgress()) {
            LogInstrumentation.d(ExercisesFragment.TAG, "updateData: update in progress, call display loading");
            ExercisesFragment.displayLoading(fragment);

        } else if (fragment.programManager.isEmpty()) {
            LogInstrumentation.d(ExercisesFragment.TAG, "updateData: empty program found by ExercisesFragment: updateData");
            fragment.onEmptyProgram();

        } else if (!fragment.programManager.online()) {
            LogInstrumentation.d(ExercisesFragment.TAG, "updateData: ProgramManager not yet online, hide trophy");
            if (fragment.isAdded()) {
                fragment.rootView.findViewById(R.id.badges_container).setVisibility(View.VISIBLE);
                fragment.rootView.findViewById(R.id.button_log_exercises).setVisibility(View.VISIBLE);

                DayUtils.updateSessionTrophy((ViewGroup) fragment.rootView, 0, fragment.programManager.getBrandPrimaryColor(), fragment.getString(R.string.ada_filled_trophy), fragment.getString(R.string.ada_empty_trophy));

                TextView view = fragment.rootView.findViewById(R.id.label_minute_session);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                View goView = fragment.rootView.findViewById(R.id.go_button);
                if (goView != null) {
                    // The go button is enabled exactly when exercisesReady() is true, whatever the
                    // online status.
                    goView.setEnabled(fragment.programManager.exercisesReady());
                }
            }
        } else {

            //Lite HEP show top container
            if (!fragment.programManager.notHepLite()) {
                LogInstrumentation.d(ExercisesFragment.TAG, "HepLite: showing trophy view");

                // Exactly one of the two top sections is visible; the else branch swaps them.
                fragment.rootView.findViewById(R.id.liteTopSection).setVisibility(View.VISIBLE);
                fragment.rootView.findViewById(R.id.nonLiteTopSection).setVisibility(View.GONE);

                // The following ensures that we have tried to sync before applying the trophy.
                int count = StatsManager.Companion.getOFFLINE();
                // count keeps the OFFLINE sentinel while stats are offline or syncing and takes
                // the session-in-program count only when both report false. During a sync, for
                // example, the trophy is drawn from OFFLINE rather than from a partial count.
                if (fragment.programManager.getStats().offline() || fragment.programManager.getStats().isSyncing()) {
                    // We are not ready -- offline or still syncing.
                } else {
                    count = fragment.programManager.statsGetSessionInProgramCount();
                }

                LogInstrumentation.d(ExercisesFragment.TAG, "updateData: fallthrough, show trophy for count=" + count);
                fragment.rootView.findViewById(R.id.badges_container).setVisibility(View.VISIBLE);
                // Unlike the placeholder and archived calls, this call uses the trophy
                // descriptions cached on the fragment.
                DayUtils.updateSessionTrophy((ViewGroup) fragment.rootView, count, fragment.programManager.getBrandPrimaryColor(), fragment.filledTrophyDescription, fragment.emptyTrophyDescription);
            } else {
                LogInstrumentation.d(ExercisesFragment.TAG, "notHepLite: showing seven day view");

                fragment.rootView.findViewById(R.id.liteTopSection).setVisibility(View.GONE);
                fragment.rootView.findViewById(R.id.nonLiteTopSection).setVisibility(View.VISIBLE);
            }

            // The remaining views are changed only while the fragment is attached, because
            // getString needs it to be added.
            if (fragment.isAdded()) {
                fragment.programView.setVisibility(View.VISIBLE);
                fragment.emptyView.setVisibility(View.GONE);

                TextView view = fragment.rootView.findViewById(R.id.label_minute_session);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                    view.setText(fragment.programManager.getSessionDurationMessage());
                }

                TextView titleView = fragment.rootView.findViewById(R.id.episodeTitle);

                //Set the name of the current episode AND sensitive information based on type of user
                if (fragment.programManager.isPatient() || fragment.programManager.isSSO()) {

                    titleView.setVisibility(View.VISIBLE);
                    // An archived episode's name is wrapped in the mec_archive_episode_name
                    // format; other episodes show the plain name.
                    if (fragment.programManager.isEpisodeArchived()) {
                        String titleText = fragment.getString(R.string.mec_archive_episode_name, fragment.programManager.getEpisodeName());
                        titleView.setText(titleText);
                    } else {
                        titleView.setText(fragment.programManager.getEpisodeName());
                    }

                } else {
                    //HEP LITE USER - don't show any sensitive information
                    titleView.setVisibility(View.GONE);
                }
                View logView = fragment.rootView.findViewById(R.id.button_log_exercises);
                View goView = fragment.rootView.findViewById(R.id.go_button);
                // Both buttons must exist. Here the log button becomes INVISIBLE rather than GONE,
                // so it keeps its layout space, though the archived block below may still change
                // it.
                if (logView != null && goView != null) {
                    if (fragment.programManager.haveExercises()) {
                        logView.setVisibility(View.VISIBLE);
                        goView.setEnabled(true);
                    } else {
                        logView.setVisibility(View.INVISIBLE);
                        goView.setEnabled(false);
                    }
                }
            }
        }

        // Runs after every branch above, including the loading and empty ones, so the go button
        // tint and episode controls are refreshed in all four states.
        if (fragment.isAdded()) {
            //Update go button
            ((HomeActivity) fragment.getActivity()).tintGoButton();

            //Update select episode button
            FloatingActionButton selectEpisodeButton = fragment.rootView.findViewById(R.id.selectEpisodeButton);
            TextView newIndicatorView = fragment.rootView.findViewById(R.id.selectEpisodeButtonNewIndicator);

            if (selectEpisodeButton != null) {
                // The select-episode button is shown only when haveMultipleEpisodes() is true,
                // tinted with the brand primary color; otherwise it is removed from layout.
                if (fragment.programManager.haveMultipleEpisodes()) {
                    selectEpisodeButton.setBackgroundTintList(ColorStateList.valueOf(fragment.programManager.getBrandPrimaryColor()));
                    selectEpisodeButton.setVisibility(View.VISIBLE);

                    if(fragment.programManager.haveUnseenEpisodeUpdates()) {
                        //"New" indicator
                        newIndicatorView.setVisibility(View.VISIBLE);
                        // While the New indicator shows, screen readers hear the select-episode
                        // label and the episode-updated note, joined by a space.
                        selectEpisodeButton.setContentDescription(fragment.getString(R.string.ada_select_episode) + " " +
                                fragment.getString(R.string.ada_mec_episode_updated));
                    } else {
                        newIndicatorView.setVisibility(View.INVISIBLE);
                        selectEpisodeButton.setContentDescription(fragment.getString(R.string.ada_select_episode));
                    }
                } else {
                    selectEpisodeButton.setVisibility(View.GONE);
                }
            }

            //Archived vs. non-archived episodes
            if (fragment.programManager.isEpisodeArchived()) {
                LogInstrumentation.d(ExercisesFragment.TAG, "archived episode, hide trophy and log button");

                if (fragment.isAdded()) {
                    //Hide title, trophy and log button
                    View titleView = fragment.rootView.findViewById(R.id.title);
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    fragment.rootView.findViewById(R.id.badges_container).setVisibility(View.GONE);
                    fragment.rootView.findViewById(R.id.button_log_exercises).setVisibility(View.GONE);
                    DayUtils.updateSessionTrophy((ViewGroup) fragment.rootView, 0, fragment.programManager.getBrandPrimaryColor(), fragment.getString(R.string.ada_filled_trophy), fragment.getString(R.string.ada_empty_trophy));
                }
            } else {
                LogInstrumentation.d(ExercisesFragment.TAG, "NOT archived episode, UN-hide trophy and log button");

                if (fragment.isAdded()) {
                    if (fragment.rootView.findViewById(R.id.title) != null) {
                        fragment.rootView.findViewById(R.id.title).setVisibility(View.VISIBLE);
                    }
                    fragment.rootView.findViewById(R.id.badges_container).setVisibility(View.VISIBLE);
                    // With no exercises, the log button ends up GONE, overriding the INVISIBLE set
                    // in the online branch. For example, online, not archived and without
                    // exercises gives GONE.
                    if (fragment.programManager.haveExercises()) {
                        fragment.rootView.findViewById(R.id.button_log_exercises).setVisibility(View.VISIBLE);
                    } else {
                        fragment.rootView.findViewById(R.id.button_log_exercises).setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Detached fragment: nothing beyond the state branches above is updated.
            LogInstrumentation.w(ExercisesFragment.TAG, "updateGoButton: detached - ignore");
        }
    }
}
