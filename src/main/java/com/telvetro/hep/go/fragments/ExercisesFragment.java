/*
 * The fragment keeps the home screen's exercises tab in step with the shared ProgramManager.
 * onAttach swaps in the context-bound manager, onCreateView binds the views and the adapter, and
 * onViewCreated fills the list and calls updateData. ProgramManager reports through the four
 * ProgramUpdateCallback methods, and each one posts its work to the main-thread handler. The view
 * can be gone by the time that work runs, so the paths that touch views check rootView first.
 * updateData may also start loadWeek, whose network reply is dropped if the episode changed
 * meanwhile, and showWeek then rebuilds the seven-day strip.
 */
package com.telvetro.hep.go.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.DeferredAction;
import com.squareup.picasso.Picasso;
import com.telvetro.core.fragments.SpeechBubble;
import com.telvetro.core.network.NetworkErrorHandler;
import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.data.Exercise;
import com.telvetro.hep.go.data.InteractionDay;
import com.telvetro.hep.go.data.ProgramManager;
import com.telvetro.hep.go.util.DayUtils;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Response;

/**
 * The exercises tab of the home screen: the episode's name and switcher, today's progress (a trophy
 * for HEP lite, the last seven days otherwise), the program's exercises, and the GO and Log
 * exercises buttons. While the program loads or updates it shows the updating state, and with no
 * program the empty state. It is the ProgramUpdateCallback HomeActivity hands to
 * ProgramManager.update; each finished load tells HomeActivity (notifyFinishedLoading), which runs
 * its alert queue.
 */
public class ExercisesFragment extends Fragment implements ProgramManager.ProgramUpdateCallback {
    public static final String TAG = com.google.android.gms.dynamite.g.i0("ExercisesFragment");

    /**
     * Posting through this main-looper handler moves callback work onto the UI thread, whatever
     * thread it arrives on. It also lets removeCallbacks cancel the delayed bubble.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds getTempInstance() until onAttach replaces it, so the field is set even before the
     * fragment is attached.
     */
    public ProgramManager programManager = ProgramManager.getTempInstance();

    /**
     * Non-null only between onCreateView and onDestroyView; many methods use it as the "view
     * exists" test. programView, emptyView, goButton, telehealthBanner and rvDailyExercises are
     * set and cleared alongside it.
     */
    public View rootView;
    public View programView;
    public View emptyView;
    public View goButton;
    public View telehealthBanner;
    public RecyclerView rvDailyExercises;
    public SpeechBubble speechBubble;
    public Dialog progressDialog;
    public ProgressBar progressBar;
    /**
     * Both descriptions are read once in onCreateView, so showWeek can append them to each day
     * cell's content description.
     */
    public String filledTrophyDescription;
    public String emptyTrophyDescription;

    /**
     * Final and kept across view recreation, so onProgramUpdated can refresh the list even while
     * there is no view. The next onCreateView attaches it to the new RecyclerView.
     */
    private final DailyExerciseAdapter adapter = new DailyExerciseAdapter();

    /**
     * Shows the "program updated" bubble over the GO button.
     */
    public final Runnable showUpdatedRunnable = new Runnable() {
        @Override
        public void run() {
            showUpdatedBubble();
        }
    };

    /**
     * The updating state: the program is hidden and the spinner shown.
     */
    public static void displayLoading(ExercisesFragment fragment) {
        // onEpisodeChanged calls this without knowing whether a view exists. The rootView check
        // also covers programView and emptyView, because all three are set and cleared together.
        if (!fragment.isAdded() || fragment.rootView == null) {
            return;
        }
        fragment.programView.setVisibility(View.GONE);
        // emptyView is shown with the spinner visible and the empty message hidden, which is the
        // updating state rather than the no-program state.
        fragment.emptyView.setVisibility(View.VISIBLE);
        fragment.rootView.findViewById(R.id.progressView).setVisibility(View.VISIBLE);
        fragment.rootView.findViewById(R.id.exercises_empty_message).setVisibility(View.GONE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // From here on every call uses the context-bound manager instead of the temporary one.
        programManager = ProgramManager.getInstance(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_exercises, container, false);
        programView = rootView.findViewById(R.id.exercises_program_view);
        emptyView = rootView.findViewById(R.id.exercises_empty_view);
        goButton = rootView.findViewById(R.id.go_button);
        telehealthBanner = rootView.findViewById(R.id.telehealth_banner);
        rvDailyExercises = rootView.findViewById(R.id.rvDailyExercises);
        rvDailyExercises.setLayoutManager(new LinearLayoutManager(getContext()));
        rvDailyExercises.setAdapter(adapter);
        filledTrophyDescription = getString(R.string.ada_filled_trophy);
        emptyTrophyDescription = getString(R.string.ada_empty_trophy);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is filled before the visibility decision. With an empty program the views keep
        // the visibility the layout gives them, and updateData and the callbacks settle it later.
        adapter.setExercises(programManager.getAllExercises());
        if (!programManager.isEmpty()) {
            programView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        updateData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a bubble still waiting on the handler. Without this it would fire after the view
        // is gone, where showUpdatedBubble returns early only because goButton is null.
        handler.removeCallbacks(showUpdatedRunnable);
        rootView = null;
        programView = null;
        emptyView = null;
        goButton = null;
        telehealthBanner = null;
        rvDailyExercises = null;
    }

    /**
     * Brings the views in line with the program state (on the UI thread).
     */
    public void updateData() {
        // Called from callbacks that may land after onDestroyView or before attach; with no view
        // or activity there is nothing to update.
        if (rootView == null || getActivity() == null) {
            LogInstrumentation.d(TAG, "updateData: no view, skip");
            return;
        }
        // runOnUiThread runs the task at once when already on the UI thread, and otherwise queues
        // it there.
        getActivity().runOnUiThread(new UpdateDataTask(this));
        // The week strip needs the network, a non-lite program and at least one exercise; HEP lite
        // shows the trophy instead. loadWeek's reply arrives later and is shown by showWeek.
        if (programManager.online() && programManager.notHepLite() && !programManager.isEmpty()) {
            loadWeek();
        }
    }

    /**
     * The program changed: the list is rebuilt, GO says so, and the bubble follows.
     */
    public void reloadProgram() {
        // Captured before setExercises replaces the list, so the bubble only announces a change to
        // a program that was already showing. A first load from 0 items shows no bubble; a reload
        // over 5 items does.
        boolean hadExercises = adapter.getItemCount() > 0;
        adapter.setExercises(programManager.getAllExercises());
        if (programManager.haveUpdates()) {
            if (goButton != null) {
                goButton.setContentDescription(getString(R.string.ada_go_button_updated));
            }
            // Clearing the flag stops the next reloadProgram from announcing the same changes
            // again.
            programManager.clearUpdates();
            if (hadExercises) {
                LogInstrumentation.d(TAG, "program has changes, show updated tooltip");
                // Removing first means several updates within the delay produce one bubble, not a
                // stack of them.
                handler.removeCallbacks(showUpdatedRunnable);
                handler.postDelayed(showUpdatedRunnable, SpeechBubble.INITIAL_RENDER_DELAY);
            }
        }
    }

    /**
     * Re-reads the program shown (e.g. after an episode switch).
     */
    public void reload() {
        LogInstrumentation.d(TAG, "reload");
        adapter.setExercises(programManager.getAllExercises());
        updateData();
    }

    /**
     * Called when the user picks another episode, before its update starts.
     */
    public void onEpisodeChanged() {
        LogInstrumentation.d(TAG, "onEpisodeChanged");
        // A bubble meant for the old episode must not appear once the new one starts loading.
        handler.removeCallbacks(showUpdatedRunnable);
        if (speechBubble != null && speechBubble.isVisible()) {
            speechBubble.dismiss();
        }
        // Nulled so the next showUpdatedBubble builds a fresh bubble.
        speechBubble = null;
        displayLoading(this);
        // Posted rather than run, so the follow-up runs on a later main-loop pass after the
        // loading state is on screen.
        handler.post(new DeferredAction(this, 21));
    }

    // ---- ProgramManager.ProgramUpdateCallback ----

    @Override
    public void onBusy() {
        handler.post(new FragmentActionRunnable(this, 3));
    }

    @Override
    public void onEmptyProgram() {
        // Cancels the progress dialog, swaps the spinner for the empty-program message, then runs
        // action kind 4 directly within the same posted task.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                // The dialog is cancelled even without a view; only the view changes are skipped.
                if (rootView != null) {
                    rootView.findViewById(R.id.progressView).setVisibility(View.GONE);
                    TextView message = rootView.findViewById(R.id.exercises_empty_message);
                    message.setText(R.string.login_empty_program);
                    message.setVisibility(View.VISIBLE);
                }
                new FragmentActionRunnable(ExercisesFragment.this, 4).run();
            }
        });
    }

    @Override
    public void onProgramUpdated() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With a view, action kind 0 handles the update. Without one, only the adapter is
                // refreshed, so the next view shows the current list.
                if (rootView != null) {
                    new FragmentActionRunnable(ExercisesFragment.this, 0).run();
                } else {
                    adapter.setExercises(programManager.getAllExercises());
                }
                // Runs whether or not a view exists, so HomeActivity's alert queue moves on either
                // way.
                notifyHome();
            }
        });
    }

    @Override
    public void onUpdateError(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogInstrumentation.w(TAG, "update failed: " + message);
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                if (rootView != null) {
                    // With nothing cached, the error message takes the place of the program. With
                    // a cached program, that program is shown instead of an error.
                    if (programManager.isEmpty()) {
                        // nothing cached to show offline
                        programView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.progressView).setVisibility(View.GONE);
                        TextView text = rootView.findViewById(R.id.exercises_empty_message);
                        text.setText(R.string.label_error_loading);
                        text.setVisibility(View.VISIBLE);
                    } else {
                        // the cached program stays usable offline
                        adapter.setExercises(programManager.getAllExercises());
                        programView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                }
                // Returns early when rootView is null; otherwise it re-syncs the views and may
                // start loadWeek.
                updateData();
                notifyHome();
            }
        });
    }

    private void notifyHome() {
        // instanceof is false for a null activity, so a detached fragment notifies nothing.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).notifyFinishedLoading();
        }
    }

    private void showUpdatedBubble() {
        // The bubble is shown through the parent FragmentManager. It is skipped when the fragment
        // or its view is gone, the activity is finishing, or that manager has already saved its
        // state.
        if (!isAdded() || goButton == null || getActivity() == null || getActivity().isFinishing()
                || getParentFragmentManager().isStateSaved()) {
            return;
        }
        // Only one bubble is kept; an earlier one still showing is dismissed before the new one
        // replaces it.
        if (speechBubble != null && speechBubble.isVisible()) {
            speechBubble.dismiss();
        }
        speechBubble = new SpeechBubble();
        speechBubble.show(getParentFragmentManager(), SpeechBubble.class.getSimpleName());
        speechBubble.setBubble(goButton, R.drawable.tooltip_down, getString(R.string.home_program_updated_bubble),
                programManager.getBrandPrimaryColor(), true);
    }

    /**
     * The last seven days of the episode's activity, for the top of a patient's tab.
     */
    private void loadWeek() {
        // The window runs from midnight six days ago to now, seven calendar days including today.
        // At Wednesday 15:30 the start is the previous Thursday 00:00:00.000.
        Calendar end = Calendar.getInstance();
        Calendar start = (Calendar) end.clone();
        start.add(Calendar.DATE, -6);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // Captured so the reply can be matched against the episode current when it arrives.
        final long episodeId = programManager.getCurrentEpisode();
        HepApplication.networkManager.getInteractionsByEpisodeId(episodeId, start.getTime(), end.getTime(),
                new NetworkErrorHandler<List<InteractionDay>>() {
                    @Override
                    public void success(Response<List<InteractionDay>> response) {
                        final List<InteractionDay> days = response.body();
                        // A null body, or an episode switch while the request was in flight, drops
                        // the reply. Example: episode 12 is requested, the user switches to 15,
                        // and the episode-12 days are discarded.
                        if (days == null || episodeId != programManager.getCurrentEpisode()) {
                            return;
                        }
                        // Moved onto the main thread, where showWeek checks again that the view
                        // still exists.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showWeek(days);
                            }
                        });
                    }
                });
    }

    private void showWeek(List<InteractionDay> all) {
        if (rootView == null || getActivity() == null) {
            return;
        }
        // Days with no entry or no date are skipped, since each cell needs a date for its weekday.
        List<InteractionDay> days = new ArrayList<>();
        for (InteractionDay day : all) {
            if (day != null && day.getDate() != null) {
                days.add(day);
            }
        }
        // the newest seven, oldest first
        if (days.size() > 7) {
            days = new ArrayList<>(days.subList(days.size() - 7, days.size()));
        }
        LinearLayout week = rootView.findViewById(R.id.nonLiteTopSection);
        // Cleared first so repeated loads replace the cells instead of adding to them.
        week.removeAllViews();
        Calendar cal = Calendar.getInstance();
        int brandColor = programManager.getBrandPrimaryColor();
        for (int i = 0; i < days.size(); i++) {
            InteractionDay day = days.get(i);
            // A day counts as done only when it has details and their program-session flag is
            // true.
            boolean done = day.getDetails() != null && day.getDetails().getProgram_session();
            cal.setTime(day.getDate());
            TextView cell = new TextView(getActivity());
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(8, 8, 8, 8);
            // DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 gives 0 to 6. Wednesday (4)
            // becomes 3.
            String name = DayUtils.getShortDayName(cal.get(Calendar.DAY_OF_WEEK) - 1, getActivity());
            // A check mark under the day name marks a session; a middle dot marks none.
            cell.setText(done ? name + "\n\u2713" : name + "\n\u00b7");
            cell.setTextColor(done ? brandColor : getResources().getColor(R.color.colorTextDark54));
            cell.setContentDescription(DayUtils.getDayDescription(cal.get(Calendar.DAY_OF_WEEK) - 1, getActivity())
                    + (done ? ", " + filledTrophyDescription : ", " + emptyTrophyDescription));
            // a day with a session opens its activity; another day opens the manual log for it
            cell.setOnClickListener(new InteractionDayClickListener(this, days, i, done ? 1 : 0));
            // Zero width with weight 1 shares the row equally. Seven days get a seventh each;
            // fewer days get wider cells.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            week.addView(cell, params);
        }
    }

    /**
     * The program's exercises, in program order.
     */
    private static final class DailyExerciseAdapter extends RecyclerView.Adapter<DailyExerciseAdapter.Holder> {
        /**
         * A private copy, so later changes to the list passed in do not reach the adapter.
         */
        private final List<Exercise> exercises = new ArrayList<>();

        /**
         * A null list clears the adapter. notifyDataSetChanged rebinds every row, because the list
         * is replaced wholesale.
         */
        void setExercises(List<Exercise> list) {
            exercises.clear();
            if (list != null) {
                exercises.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return exercises.size();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.daily_exercise_item, parent, false);
            return new Holder(item);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Exercise exercise = exercises.get(position);
            holder.name.setText(exercise.name);
            // The badge follows each exercise's isUpdated flag, and is hidden otherwise.
            holder.newBadge.setVisibility(exercise.isUpdated() ? View.VISIBLE : View.GONE);
            if (!TextUtils.isEmpty(exercise.image_file)) {
                Picasso.get().load(exercise.image_file).into(holder.thumb);
            } else {
                // A recycled holder may still have a load pending for an earlier exercise.
                // Cancelling it before clearing the image keeps that picture from landing on this
                // row.
                Picasso.get().cancelRequest(holder.thumb);
                holder.thumb.setImageDrawable(null);
            }
        }

        static final class Holder extends RecyclerView.ViewHolder {
            final ImageView thumb;
            final TextView name;
            final View newBadge;

            Holder(View item) {
                super(item);
                thumb = item.findViewById(R.id.daily_exercise_thumb);
                name = item.findViewById(R.id.daily_exercise_name);
                newBadge = item.findViewById(R.id.daily_exercise_new);
            }
        }
    }
}
