/*
 * Builds an adherence session as an AdherencePost, sends it through the network manager, and falls
 * back to a private file when the send fails. A caller opens a session with startManualLog or
 * createPost, which also fixes the file name. It then finishes the session with closeSession or
 * sendAdherence, or sends interim progress with sendAdherenceUpdate. Each send passes an
 * AdherenceSendCallback; on failure that callback calls persistForLater, which writes currentPost
 * under fileName for AdherenceFileStore to resend. currentPost, fileName and the static exercises
 * list are shared with that callback and with updateExerciseStatuses.
 */
package com.telvetro.hep.go.support;

import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.data.AdherencePost;
import com.telvetro.hep.go.data.Exercise;
import com.telvetro.hep.go.data.ExerciseEngagement;
import com.telvetro.hep.go.data.StatsManager;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public final class AdherenceManager {
    // Static variables
    public static final String TAG = com.google.android.gms.dynamite.g.i0(AdherenceManager.class.getSimpleName());

    /**
     * Static, so a later startManualLog replaces the list for every instance.
     * updateExerciseStatuses matches engagements against it.
     */
    public static List<Exercise> exercises;
    /**
     * The open session. It is null when none is open, and also after a failed send of a post that
     * already had an id.
     */
    public AdherencePost currentPost;
    public AdherenceFileStore fileStore;
    public StatsManager statsManager;

    public static AdherenceManager instance;
    /**
     * Set by createPost, so repeated failures of one session overwrite a single file.
     */
    public String fileName;
    public boolean isManualLog;

    /**
     * Lazily builds the manager and, when none exists, a file store wired back to it. An existing
     * store is reused as it is, keeping its own manager reference. New managers start with
     * isManualLog true.
     */
    public static AdherenceManager getInstance() {
        if (instance == null) {
            AdherenceManager manager = new AdherenceManager();
            manager.isManualLog = true;
            HepApplication application = HepApplication.instance;
            if (AdherenceFileStore.instance == null) {
                AdherenceFileStore store = new AdherenceFileStore();
                store.context = application;
                store.adherenceManager = manager;
                AdherenceFileStore.instance = store;
            }
            manager.fileStore = AdherenceFileStore.instance;
            manager.statsManager = StatsManager.Companion.getInstance();
            instance = manager;
        }

        return instance;
    }

    public static void persistForLater(AdherenceManager manager)
    {
        LogInstrumentation.e(TAG, "error sending adherence: persist for later");

        manager.statsManager.setInProgress();

        if(manager.currentPost != null){
            AdherenceFileStore.writeFile(HepApplication.instance, manager.fileName, manager.currentPost.toJsonString());
        }

        //validate if we have a valid response
        if(manager.currentPost != null && manager.currentPost.getId()!=null){
            manager.currentPost = null;
        }
    }

    public final void closeSession() {
        //ensuring that we log session only if we have valid current post
        if (currentPost == null) {
            LogInstrumentation.e(TAG, "closeSession called but not opened, ignore");
            return;
        }

        LogInstrumentation.i(TAG, "closing session with mode=" + currentPost.getType());

        sendAdherence();
    }
    
    /**
     * Selected exercises get a complete engagement and unselected required ones a skipped
     * engagement. Unselected optional exercises get none.
     */
    public final void startManualLog(Long programId, List<Exercise> exercises)
    {
        this.exercises = exercises;

        createPost(programId);

        for (Exercise e : this.exercises) {
            if (e.isSelected()) {
                currentPost.initCompleteExerciseEngagement(e.program_exercise_id, e.minSets, e.minReps, e.isRequired());
            }
            else if (e.isRequired()) {
                currentPost.initSkippedExerciseEngagement(e.program_exercise_id, e.minSets, e.minReps, e.isRequired());
            }
        }
        // Type 2 makes sendAdherence keep the time set here instead of stamping the send time.
        currentPost.setType(2);
        // ISO date-time without milliseconds, stored together with the device's time zone ID.
        currentPost.setEngagement_date(org.joda.time.format.ISODateTimeFormat.dateTimeNoMillis().print(new org.joda.time.DateTime(System.currentTimeMillis())));
        currentPost.setTime_zone(Calendar.getInstance().getTimeZone().getID());
        LogInstrumentation.d(TAG, "created new Manual Log adherence session");
    }

    public final void createPost(Long id)
    {
        // id.longValue throws for a null programId. Each post gets a fresh random UUID.
        currentPost = new AdherencePost(id.longValue(), UUID.randomUUID().toString());
        // Example: program 12 at millisecond 1000 gives "12_adherenceV2_1000", which the file
        // store and the callback find by the "12_" prefix.
        fileName = currentPost.getProgram_id() + "_adherenceV2_" + System.currentTimeMillis();
    }

    public final int getPainOrDifficultCount(){
        if(currentPost != null){
            return currentPost.getNumberOfPainOrDifficultExercises();
        }

        return 0;
    }

    public final void sendAdherenceUpdate()
    {
        LogInstrumentation.d(TAG, "sendAdherenceUpdate: stats in progress");

        if (currentPost != null)
        {
            // true leaves end statuses unset, so an update reports progress without closing any
            // exercise.
            updateExerciseStatuses(true);
            currentPost.copySkippedReasons();

            // Manual logs are restamped with the current time on each update.
            if (isManualLog)
            {
                currentPost.setEngagement_date(org.joda.time.format.ISODateTimeFormat.dateTimeNoMillis().print(new org.joda.time.DateTime(System.currentTimeMillis())));
            }

            // without an id the update has to be sent as a new POST
            if (currentPost.getId() == null) {
                LogInstrumentation.w(TAG, "no adherence id found, switch PUT TO POST");
                // The callback stores its second flag inverted. Success therefore replaces
                // currentPost with the response body and deletes the first stored file of this
                // program, and failure persists the post.
                HepApplication.networkManager.sendAdherence(currentPost, new AdherenceSendCallback(this,false, false, true));
            } else {
                HepApplication.networkManager.sendAdherenceUpdate(currentPost, new AdherenceSendCallback(this, true, false, false));
            }
        }

    }

    public final void sendAdherence()
    {
        if (currentPost != null)
        {
            // false sets each matched engagement's end status from the exercise's minimum sets and
            // reps before the send.
            updateExerciseStatuses(false);

            // Only type 1 sessions take the send time; type 2 manual logs keep the time set in
            // startManualLog.
            if (currentPost.getType() == 1)
            {
                currentPost.setEngagement_date(org.joda.time.format.ISODateTimeFormat.dateTimeNoMillis().print(new org.joda.time.DateTime(System.currentTimeMillis())));
            }

            // On success currentPost becomes the response body; on failure persistForLater writes
            // it to fileName.
            HepApplication.networkManager.sendAdherence(currentPost, new AdherenceSendCallback(this,false, false, false));
        }
    }

    /**
     * Needs currentPost and the static exercises list to be non-null. Each engagement is compared
     * with every exercise by program_exercise_id, so the cost grows with the product of their
     * counts. Status codes other than 1, 2 and 3 are not logged.
     */
    public final void updateExerciseStatuses(boolean isInProgress) {

        for (ExerciseEngagement ee : currentPost.getExercise_engagements()) {
            for (Exercise e : exercises) {
                if (e.program_exercise_id == ee.getProgram_exercise_id()) {
                    if (!isInProgress) {
                        ee.setEndStatus(e.minSets, e.minReps);
                    }

                    switch (ee.getStatus()) {
                        case 1:
                            LogInstrumentation.d(TAG, "programExerciseId=" + e.program_exercise_id + " COMPLETE!");
                            break;
                        case 2:
                            LogInstrumentation.d(TAG, "programExerciseId=" + e.program_exercise_id + " PARTIAL");
                            break;
                        case 3:
                            LogInstrumentation.d(TAG, "programExerciseId=" + e.program_exercise_id + " SKIPPED");
                            break;
                    }
                }
            }
        }
    }
}
