/*
 * Holds the program of the current access code and episode in one shared instance, kept in step
 * with the server and an offline cache. loadAccessCode and changeToEpisode fill memory from the
 * Program table and JSON in the preferences file, so a program shows before any network call.
 * update() then chains the signed-in episode, the episode list for patients and SSO users, a fetch
 * of another chosen episode, the playlist and the media loader, ending in finishUpdate or
 * updateFailed. Each asynchronous reply checks that the code, and the episode or program id, still
 * match; a stale reply only clears the in-progress flag.
 */
package com.telvetro.hep.go.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvetro.core.etc.EncryptionManager;
import com.telvetro.core.network.ErrorType;
import com.telvetro.core.network.NetworkErrorHandler;
import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.data.table.CachedElement;
import com.telvetro.hep.go.data.table.CachedEpisode;
import com.telvetro.hep.go.data.table.Program;
import com.telvetro.hep.go.data.table.Video;
import com.telvetro.hep.go.model.Episode;
import com.telvetro.hep.go.model.EpisodeState;
import com.telvetro.hep.go.model.EpisodeSummary;
import com.telvetro.hep.go.network.ProgramResourceLoader;
import com.telvetro.hep.go.network.json.CommunicationPreferences;
import com.telvetro.hep.go.network.json.PlaylistResponse;
import com.telvetro.hep.go.network.json.ProSurveyResponse;
import com.telvetro.hep.go.network.json.v3.episodes.JsonEpisode;
import com.telvetro.hep.go.network.json.v3.episodes.JsonProgram;
import com.telvetro.hep.go.network.json.v3.episodes.ProgramExercise;
import com.telvetro.hep.go.network.json.v3.episodes.ProgramExerciseAttributes;
import com.telvetro.hep.go.network.json.v3.episodes.ProgramPathology;
import com.telvetro.hep.go.network.json.v3.episodes.Thumbnail;
import com.telvetro.hep.go.support.AppEvent;
import com.telvetro.hep.go.support.NotificationManager2;
import com.telvetro.hep.go.support.PrefKey;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import retrofit2.Response;

/**
 * The patient's program for the current access code and episode: its exercises, pathologies,
 * videos, branding and the episodes around it. Cached in the program/videos/cachedepisode/
 * cachedelement tables and, as JSON, in its own preferences file so it also works offline.
 */
@Instrumented
public class ProgramManager implements ProgramResourceLoader.ProgressCallback {
    private static final String TAG = com.google.android.gms.dynamite.g.i0("ProgramManager");
    /**
     * Keys in this file start with the access code and a colon: code:episodes, code:42 for an
     * episode's JSON, and code:selected:9 and code:order:9 for program 9. removeCurrentEpisode
     * relies on that prefix.
     */
    private static final String CACHE_PREFS = "com.telvetro.hep.go.program_cache";
    /**
     * Fallback for getBrandPrimaryColor when the program has no color or Color.parseColor rejects
     * the stored one.
     */
    private static final String DEFAULT_BRAND_COLOR = "#006EDB";

    /**
     * Created by getInstance on its first call; getTempInstance reads it as is.
     */
    private static ProgramManager instance;

    /**
     * Outcome of update(): onBusy when called while an update runs, onEmptyProgram or
     * onProgramUpdated from finishUpdate, and onUpdateError from updateFailed, with an empty
     * string when there is no message.
     */
    public interface ProgramUpdateCallback {
        void onBusy();

        void onEmptyProgram();

        void onProgramUpdated();

        void onUpdateError(String message);
    }

    private final Context context;
    private final SharedPreferences cache;
    private final Gson gson = new Gson();

    private String accessCode;
    private boolean isPatient;
    /**
     * Read from HAS_ACCOUNT at construction and cleared by clearUserFlags; hasAccount() returns
     * this same field.
     */
    public boolean hasAccount;
    private Program program;
    private Episode episode;
    /**
     * -1 means no episode is chosen. The value is kept in CURRENT_EPISODE_ID, and
     * onSignedInEpisode fills it from the server while it is 0 or less.
     */
    private long currentEpisode = -1;
    private boolean showNps;
    private boolean rtm;
    /**
     * Active and archived summaries, split by isActive; onEpisodeList replaces both lists rather
     * than editing them.
     */
    private List<EpisodeSummary> episodes = new ArrayList<>();
    private List<EpisodeSummary> archivedEpisodes = new ArrayList<>();
    /**
     * Rebuilt by showProgram and returned as is by getAllExercises, so selection changes on its
     * items show through the returned list.
     */
    private List<Exercise> allExercises = new ArrayList<>();
    private List<Exercise> reportingExercises = new ArrayList<>();
    private List<Pathology> pathologies = new ArrayList<>();
    /**
     * Keyed by video token; for exercises that key is looped_video_file, as
     * getSessionDurationMessage and loadEpisodeFromCache use it.
     */
    private final Map<String, Video> videos = new HashMap<>();

    /**
     * True only after applyEpisode has taken an episode from the server; cache loads, episode
     * changes and failures leave it false or set it false.
     */
    private boolean online;
    /**
     * Guards update() against a second run; finishUpdate, updateFailed and each stale reply clear
     * it.
     */
    private boolean updateInProgress;
    private boolean haveResources;
    /**
     * Sticky: applyEpisode only sets it, and clearUpdates resets it.
     */
    private boolean haveUpdates;
    private ProgramUpdateCallback updateCallback;
    /**
     * One-shot runnable from updateForBackgroundRefresh; runBackgroundRefreshDone runs it and
     * clears it when the update ends either way.
     */
    private Runnable backgroundRefreshDone;

    private CommunicationPreferences communicationPreferences;
    private ProSurveyResponse proSurveyDue;
    /**
     * -1 means no survey is due; it is reset on code and episode changes.
     */
    private long rtmSurveyDue = -1;

    private ProgramManager(Context context) {
        // The application context is kept, since this instance outlives any single screen.
        this.context = context.getApplicationContext();
        this.cache = this.context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
        isPatient = PrefKey.IS_PATIENT.getBoolean();
        hasAccount = PrefKey.HAS_ACCOUNT.getBoolean();
        // Loading the saved code here makes the cached program available before any update.
        loadAccessCode(PrefKey.CURRENT_ACCESS_CODE.getString());
    }

    /**
     * Synchronized so two first calls cannot create two instances; the context passed on later
     * calls is not used.
     */
    public static synchronized ProgramManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProgramManager(context);
        }
        return instance;
    }

    /**
     * The instance if one was made, else null; never creates one.
     */
    public static ProgramManager getTempInstance() {
        return instance;
    }

    // ---- access code, account ----

    public String getAccessCode() {
        return accessCode;
    }

    public boolean hasAccount() {
        return hasAccount;
    }

    public boolean isPatient() {
        return isPatient;
    }

    public boolean isSSO() {
        // Either stored SSO value counts.
        return !TextUtils.isEmpty(PrefKey.SSO_UUID.getString()) || !TextUtils.isEmpty(PrefKey.SSO_URL.getString());
    }

    public boolean notHepLite() {
        // onSignedInEpisode uses this to decide whether the episode list is fetched at all.
        return isPatient() || isSSO();
    }

    /**
     * Program, episode and lists stay in memory. With the code gone, a later update() ends at once
     * through finishUpdate.
     */
    public void clearUserFlags() {
        hasAccount = false;
        isPatient = false;
        // signed out: no code stays loaded, so Home sends the next start through the sign-in of the stored code
        accessCode = null;
        PrefKey.HAS_ACCOUNT.setBoolean(false);
        PrefKey.IS_PATIENT.setBoolean(false);
    }

    /**
     * Switches to the code's cached program (shown until update() brings the fresh one) and
     * refreshes its branding.
     */
    public void changeAccessCode(String code, boolean patient) {
        quickChangeAccessCode(code, patient);
        PrefKey.IS_PATIENT.setBoolean(patient);
        // The stats day is reset to today after the switch. Branding is fetched after the new code
        // is loaded, so its callback matches the current code.
        getStats().setSelectedDay(new Date());
        updateBrand();
    }

    /**
     * Switches the code and patient flag without touching branding or stats.
     */
    public void quickChangeAccessCode(String code, boolean patient) {
        LogInstrumentation.d(TAG, "change access code, patient=" + patient);
        isPatient = patient;
        // The same code with a program loaded keeps everything, including the chosen episode.
        // Clearing the saved episode first makes loadAccessCode take the stored program's episode
        // rather than one saved for the previous code.
        if (code == null || !code.equals(accessCode) || program == null) {
            PrefKey.CURRENT_EPISODE_ID.setLong(-1L);
            loadAccessCode(code);
        }
    }

    private void loadAccessCode(String code) {
        accessCode = code;
        // State is cleared before the empty check, so an empty code leaves nothing of the previous
        // one.
        clearProgramState();
        if (TextUtils.isEmpty(code)) {
            return;
        }
        Program row = new Program().getByToken(code);
        // A row still marked isNew was not found in the table and counts as no program.
        program = row.isNew ? null : row;
        long savedEpisode = PrefKey.CURRENT_EPISODE_ID.getLong();
        // Example: a saved id of 42 wins; with -1 saved and a stored program of episode 7 the
        // result is 7; with neither it stays -1.
        currentEpisode = savedEpisode > 0 ? savedEpisode : (program != null ? program.episodeId : -1);
        // The list loads first; loadEpisodeFromCache then reads the JSON stored under the code and
        // the currentEpisode just set.
        loadEpisodeListFromCache();
        loadEpisodeFromCache();
    }

    private void clearProgramState() {
        program = null;
        episode = null;
        currentEpisode = -1;
        showNps = false;
        rtm = false;
        episodes = new ArrayList<>();
        archivedEpisodes = new ArrayList<>();
        allExercises = new ArrayList<>();
        reportingExercises = new ArrayList<>();
        pathologies = new ArrayList<>();
        videos.clear();
        online = false;
        haveResources = false;
        proSurveyDue = null;
        rtmSurveyDue = -1;
    }

    public void deleteAllPrograms() {
        LogInstrumentation.d(TAG, "deleteAllPrograms");
        // For every stored program, its videos (by token), its episode's cached elements and the
        // row itself are removed before the episode rows and files.
        for (Program p : new Program().getAllProgramsAsList()) {
            new Video().deleteAllForAccessCode(p.token);
            new CachedElement().removeAllByEpisodeId(p.episodeId);
            p.delete();
        }
        for (CachedEpisode ce : new CachedEpisode().getAllEpisodesAsList()) {
            ce.delete();
        }
        EncryptionManager.deleteAllFiles();
        // Drops the episode JSON, list, selection and order of every code, not just the current
        // one.
        cache.edit().clear().apply();
        PrefKey.CURRENT_EPISODE_ID.setLong(-1L);
        accessCode = null;
        clearProgramState();
    }

    /**
     * Removes the program stored for the code and its episode's cached records.
     */
    public void removeCurrentEpisode(String code, Long episodeId) {
        LogInstrumentation.d(TAG, "removeCurrentEpisode: episode=" + episodeId);
        new Video().deleteAllForAccessCode(code);
        new CachedElement().removeAllByEpisodeId(episodeId);
        // The row is only deleted when the table had one for the code.
        Program row = new Program().getByToken(code);
        if (!row.isNew) {
            row.delete();
        }
        SharedPreferences.Editor editor = cache.edit();
        for (String key : cache.getAll().keySet()) {
            // Example: for code X this removes X:episodes, each X:<episode> JSON and the
            // X:selected: and X:order: entries, and leaves the keys of other codes.
            if (key.startsWith(code + ":")) {
                editor.remove(key);
            }
        }
        editor.apply();
        // Memory is cleared only when the removed code is the loaded one; removing another code
        // leaves the current program alone.
        if (code.equals(accessCode)) {
            PrefKey.CURRENT_EPISODE_ID.setLong(-1L);
            accessCode = null;
            clearProgramState();
        }
    }

    // ---- program and episode ----

    public Program getProgram() {
        return program;
    }

    public long getProgramId() {
        return program != null ? program.mb_id : -1L;
    }

    public long getPatientId() {
        // Prefers the live episode's patient, then the stored program row's, else 0.
        return episode != null ? episode.getEpisode().patient_id : (program != null ? program.patientId : 0L);
    }

    public Episode getEpisode() {
        return episode;
    }

    public long getCurrentEpisode() {
        return currentEpisode;
    }

    public List<EpisodeSummary> getEpisodes() {
        return episodes;
    }

    public List<EpisodeSummary> getArchivedEpisodes() {
        return archivedEpisodes;
    }

    private EpisodeSummary findEpisode(long id) {
        for (EpisodeSummary s : episodes) {
            // Null ids are passed over, and the Long is unboxed for the compare; active episodes
            // are searched before archived ones.
            if (s.getId() != null && s.getId() == id) return s;
        }
        for (EpisodeSummary s : archivedEpisodes) {
            if (s.getId() != null && s.getId() == id) return s;
        }
        return null;
    }

    public String getEpisodeName() {
        // Uses the current episode's summary name first, then the episode's program name, then the
        // stored row's name, else an empty string.
        EpisodeSummary summary = findEpisode(currentEpisode);
        if (summary != null) {
            return summary.getEpisodeName();
        }
        if (episode != null && episode.getProgram() != null) {
            return episode.getProgram().name;
        }
        return program != null ? program.name : "";
    }

    /**
     * The first day the calendar offers: the episode's creation, else its program's.
     */
    public Date getEpisodeOrigin() {
        if (episode == null) return null;
        if (episode.getEpisode().created_at != null) return episode.getEpisode().created_at;
        return episode.getProgram() != null ? episode.getProgram().created_at : null;
    }

    public boolean isEpisodeActive() {
        return episode != null && !episode.getEpisode().isArchived();
    }

    public boolean isEpisodeArchived() {
        return episode != null && episode.getEpisode().isArchived();
    }

    public boolean isEmpty() {
        // Also true when an episode and program exist but have no exercises and no pathologies;
        // finishUpdate uses this to pick onEmptyProgram.
        return episode == null || episode.getProgram() == null || (allExercises.isEmpty() && pathologies.isEmpty());
    }

    public boolean haveMultipleEpisodes() {
        // Counts active and archived together, so one of each already counts as multiple.
        return episodes.size() + archivedEpisodes.size() > 1;
    }

    public boolean haveUnseenEpisodeUpdates() {
        List<EpisodeSummary> all = new ArrayList<>(episodes);
        all.addAll(archivedEpisodes);
        for (EpisodeSummary s : all) {
            // The current episode never counts; a summary without an id counts whenever it is new
            // or updated.
            if (s.isNewOrUpdated() && (s.getId() == null || s.getId() != currentEpisode)) return true;
        }
        return false;
    }

    /**
     * Shows the episode's cached program at once; the caller's update() then fetches it.
     */
    public void changeToEpisode(long episodeId) {
        LogInstrumentation.d(TAG, "changeToEpisode: " + episodeId);
        currentEpisode = episodeId;
        PrefKey.CURRENT_EPISODE_ID.setLong(episodeId);
        // The episode is marked seen before the state is cleared; the program row and both episode
        // lists are kept.
        markEpisodeSeen(findEpisode(episodeId));
        episode = null;
        allExercises = new ArrayList<>();
        pathologies = new ArrayList<>();
        videos.clear();
        // With online false, updateForBackgroundRefresh will start an update for the new episode.
        online = false;
        haveResources = false;
        proSurveyDue = null;
        rtmSurveyDue = -1;
        // Fills the cleared fields again from the JSON stored for the new episode, if there is
        // any.
        loadEpisodeFromCache();
        // Stats history is requested for the selected day under the new episode.
        getStats().getHistory(getStats().getSelectedDay(), episodeId);
    }

    public boolean getShowNps() {
        return showNps;
    }

    public boolean getRtm() {
        return rtm;
    }

    public boolean online() {
        return online;
    }

    // ---- branding ----

    public String getBrandName() {
        return program != null ? program.brandName : null;
    }

    public int getBrandPrimaryColor() {
        String color = program != null ? program.brandPrimaryColor : null;
        try {
            // Example: a stored value of #12ab is rejected by parseColor and the default is
            // returned; an empty value goes to the default without an exception.
            return Color.parseColor(TextUtils.isEmpty(color) ? DEFAULT_BRAND_COLOR : color);
        } catch (IllegalArgumentException e) {
            return Color.parseColor(DEFAULT_BRAND_COLOR);
        }
    }

    public String getBrandLogoUrl() {
        return program != null ? program.brandLogoUrl : null;
    }

    private void updateBrand() {
        final String code = accessCode;
        // The array lets the callback reach the manager that the same expression creates; no other
        // call is made on it here.
        final BrandManager[] holder = new BrandManager[1];
        holder[0] = new BrandManager(code, new BrandManager.BrandCallback() {
            @Override
            public void brandSuccess() {
                // A reply for a code that is no longer loaded is dropped.
                if (code == null || !code.equals(accessCode)) return;
                // Values go onto the loaded row in memory only; listeners hear BRAND_CHANGE even
                // when no program is loaded.
                if (program != null) {
                    program.brandName = holder[0].getName();
                    program.brandPrimaryColor = holder[0].getPrimaryColor();
                    program.brandLogoUrl = holder[0].getLogoUrl();
                }
                NotificationManager2.notifyListeners(AppEvent.BRAND_CHANGE);
            }
        });
    }

    // ---- surveys and preferences ----

    public CommunicationPreferences getCommunicationPreferences() {
        return communicationPreferences;
    }

    public void setCommunicationPreferences(CommunicationPreferences preferences) {
        communicationPreferences = preferences;
    }

    public ProSurveyResponse getProSurveyDue() {
        return proSurveyDue;
    }

    public void setProSurveyDue(ProSurveyResponse survey) {
        proSurveyDue = survey;
    }

    public boolean haveProSurveyDue() {
        // Due only when the due flag is set and a pro_due value is present.
        return proSurveyDue != null && proSurveyDue.getDue() && !TextUtils.isEmpty(proSurveyDue.getPro_due());
    }

    public void clearProSurveyDue() {
        proSurveyDue = null;
    }

    public long getRtmSurveyDue() {
        return rtmSurveyDue;
    }

    public void setRtmSurveyDue(long id) {
        rtmSurveyDue = id;
    }

    // ---- exercises and pathologies ----

    public List<Exercise> getAllExercises() {
        return allExercises;
    }

    public List<Pathology> getPathologies() {
        return pathologies;
    }

    public int getTotalExerciseCount() {
        return allExercises.size();
    }

    public boolean haveExercises() {
        return !allExercises.isEmpty();
    }

    /**
     * True once the media of the last update has been handed to the loader and the update ended.
     */
    public boolean exercisesReady() {
        // False for the whole of an update, since update() clears haveResources and sets
        // updateInProgress.
        return haveResources && !updateInProgress;
    }

    public void setHaveResources() {
        haveResources = true;
    }

    public List<Exercise> getVideoExercises() {
        List<Exercise> list = new ArrayList<>();
        for (Exercise e : allExercises) {
            if (e.hasVideo()) list.add(e);
        }
        return list;
    }

    /**
     * The selected exercises with video, in the user's order (unordered ones follow in program
     * order).
     */
    public List<Exercise> getPlaylistExercises() {
        List<Exercise> selected = new ArrayList<>();
        for (Exercise e : allExercises) {
            // Only selected exercises that have video take part.
            if (e.isSelected() && e.hasVideo()) selected.add(e);
        }
        String order = getUserOrder();
        if (TextUtils.isEmpty(order)) return selected;
        List<Exercise> ordered = new ArrayList<>();
        // Example: an order of 12:5: with selected ids 5, 7 and 12 gives 12, 5, 7. Empty pieces
        // and ids that are no longer selected are passed over, and a repeated id is added only
        // once.
        for (String id : order.split(":")) {
            if (id.isEmpty()) continue;
            for (Exercise e : selected) {
                if (String.valueOf(e.program_exercise_id).equals(id) && !ordered.contains(e)) {
                    ordered.add(e);
                    break;
                }
            }
        }
        // Selected exercises missing from the saved order follow at the end in program order.
        for (Exercise e : selected) {
            if (!ordered.contains(e)) ordered.add(e);
        }
        return ordered;
    }

    public Exercise getExerciseByMedBridgeId(long programExerciseId) {
        for (Exercise e : allExercises) {
            if (e.program_exercise_id == programExerciseId) return e;
        }
        return null;
    }

    public void setReportingExercises(List<Exercise> exercises) {
        reportingExercises = exercises;
    }

    public boolean isSelected(long programExerciseId) {
        Exercise e = getExerciseByMedBridgeId(programExerciseId);
        return e != null && e.isSelected();
    }

    public void setSelected(List<Long> programExerciseIds) {
        // The ids are saved in the given order, each followed by a colon, so [12, 5] becomes
        // 12:5:. showProgram splits this on colons to restore the selection.
        StringBuilder ids = new StringBuilder();
        for (Exercise e : allExercises) {
            e.setSelected(programExerciseIds.contains(e.program_exercise_id));
        }
        for (Long id : programExerciseIds) {
            ids.append(id).append(':');
        }
        // Keyed by code and program id, so a new program under the same code starts with no saved
        // selection.
        cache.edit().putString(accessCode + ":selected:" + getProgramId(), ids.toString()).apply();
    }

    public String getUserOrder() {
        // Null until persistOrder runs; getPlaylistExercises then keeps program order.
        return cache.getString(accessCode + ":order:" + getProgramId(), null);
    }

    public void persistOrder(String order) {
        cache.edit().putString(accessCode + ":order:" + getProgramId(), order).apply();
    }

    public void resetOrder() {
        cache.edit().remove(accessCode + ":order:" + getProgramId()).apply();
    }

    public boolean hasNote() {
        return !TextUtils.isEmpty(programNote());
    }

    public String programNote() {
        // The live episode's program note wins over the stored row's.
        if (episode != null && episode.getProgram() != null) return episode.getProgram().note;
        return program != null ? program.note : null;
    }

    public boolean haveUpdates() {
        return haveUpdates;
    }

    public void clearUpdates() {
        haveUpdates = false;
    }

    /**
     * True when an exercise or pathology of the episode is new or changed since last seen.
     */
    public boolean haveUnseenChanges() {
        for (Exercise e : allExercises) {
            if (e.isUpdated()) return true;
        }
        for (Pathology p : pathologies) {
            if (p.getUpdated()) return true;
        }
        return false;
    }

    public void clearNewExerciseFlags() {
        // Only exercises are cleared here; pathology flags stay set.
        for (Exercise e : allExercises) {
            if (e.isUpdated()) {
                e.setUpdated(false);
                // Recording the update time under the current episode makes parseExercisesFromJson
                // treat this version as seen on the next load.
                cacheElement(e.exercise_id, true, e.updatedAt);
            }
        }
        NotificationManager2.notifyListeners(AppEvent.RESOURCES_UPDATED);
    }

    private void cacheElement(long elementId, boolean isExercise, long updatedAt) {
        CachedElement element = new CachedElement();
        element.isExercise = isExercise;
        // Uses currentEpisode, while cacheElementFor takes the episode id as an argument.
        element.episodeId = currentEpisode;
        element.elementId = elementId;
        element.updatedAt = updatedAt;
        element.save();
    }

    /**
     * Turns program exercises into Exercises sorted by sort key. With an episode id (not -1) each
     * is flagged updated when it is newer than what was seen in that episode.
     */
    public List<Exercise> parseExercisesFromJson(List<ProgramExercise> programExercises, long episodeId) {
        List<Exercise> list = new ArrayList<>();
        if (programExercises == null) return list;
        // With -1, no cached elements are read or written and no exercise is flagged updated.
        boolean flag = episodeId != -1L;
        // An episode with no cached elements yet is a first load. Each exercise is then recorded
        // as seen instead of flagged, so nothing shows as new on the first view.
        boolean firstLoad = flag && !new CachedElement().hasEpisode(episodeId);
        Map<Long, CachedElement> seen = flag ? new CachedElement().getExercisesByEpisodeId(episodeId) : new HashMap<Long, CachedElement>();
        for (ProgramExercise pe : programExercises) {
            Exercise e = new Exercise();
            e.program_exercise_id = pe.id != null ? pe.id : 0L;
            e.exercise_id = pe.exercise_id != null ? pe.exercise_id : 0L;
            e.program_id = pe.program_id != null ? pe.program_id : 0L;
            e.name = pe.name;
            e.description = pe.description;
            e.note = pe.note;
            e.sort = pe.sort_key != null ? pe.sort_key : 0;
            e.flipped_video = pe.flipped_video != null ? pe.flipped_video : 0;
            e.minSets = pe.min_sets != null ? pe.min_sets : 0;
            // Missing maximums fall back to the minimum. So min 10 with no max gives the assigned
            // string 10, while min 8 and max 12 give 8, SEPARATOR, 12.
            e.maxSets = pe.max_sets != null ? pe.max_sets : e.minSets;
            e.minReps = pe.min_reps != null ? pe.min_reps : 0;
            e.maxReps = pe.max_reps != null ? pe.max_reps : e.minReps;
            e.assignedReps = e.minReps == e.maxReps ? String.valueOf(e.minReps) : e.minReps + Exercise.SEPARATOR + e.maxReps;
            e.assignedSets = e.minSets == e.maxSets ? String.valueOf(e.minSets) : e.minSets + Exercise.SEPARATOR + e.maxSets;
            e.assignedDaily = pe.daily;
            e.assignedWeekly = pe.weekly;
            e.dailyName = Exercise.DAILY_NAME;
            e.weeklyName = Exercise.WEEKLY_NAME;
            // Attributes override the assigned strings and names; a later attribute of the same
            // type replaces an earlier one.
            if (pe.program_exercise_attributes != null) {
                for (ProgramExerciseAttributes a : pe.program_exercise_attributes) {
                    if (ProgramExerciseAttributes.TYPE_REPS.equals(a.type)) { e.repsName = a.type; e.assignedReps = a.value; }
                    else if (ProgramExerciseAttributes.TYPE_SETS.equals(a.type)) { e.setsName = a.type; e.assignedSets = a.value; }
                    else if (ProgramExerciseAttributes.TYPE_HOLD.equals(a.type)) { e.holdName = a.type; e.assignedHold = a.value; }
                    else if (ProgramExerciseAttributes.TYPE_DAILY.equals(a.type)) e.assignedDaily = a.value;
                    else if (ProgramExerciseAttributes.TYPE_WEEKLY.equals(a.type)) e.assignedWeekly = a.value;
                }
            }
            // toInt gives 0 for null or for text that is not a whole number, so a hold of 30 sec
            // yields 0 while " 30 " yields 30.
            e.calculatedDaily = toInt(e.assignedDaily);
            e.calculatedWeekly = toInt(e.assignedWeekly);
            e.calculatedHold = toInt(e.assignedHold);
            // Only a positive priority counts.
            e.setPriority(pe.priority != null && pe.priority > 0);
            e.updatedAt = toMillis(pe.updated_at);
            if (pe.exercise != null) {
                e.token = pe.exercise.token;
                e.looped_video_file = pe.exercise.looped_video_token != null ? pe.exercise.looped_video_token : "";
                e.back_looped_video_token = pe.exercise.backward_looped_video_token;
                e.image_file = pe.exercise.img_file;
                // Only the first entry of video_file is used.
                e.video_file = pe.exercise.video_file != null && !pe.exercise.video_file.isEmpty() ? String.valueOf(pe.exercise.video_file.get(0)) : null;
                List<String> images = new ArrayList<>();
                if (pe.exercise.thumbnails != null) {
                    for (Thumbnail t : pe.exercise.thumbnails) {
                        // Flipped thumbnails are used when the video is flipped and one exists;
                        // thumbnails without a path are left out.
                        String path = e.flipped_video > 0 && !TextUtils.isEmpty(t.image_filepath_flipped) ? t.image_filepath_flipped : t.image_filepath;
                        if (TextUtils.isEmpty(path)) continue;
                        images.add(path);
                        // A main thumbnail becomes the image only when img_file gave none, and
                        // only the first such thumbnail does.
                        if (t.main != null && t.main > 0 && TextUtils.isEmpty(e.image_file)) e.image_file = path;
                    }
                }
                e.images = TextUtils.join(",", images);
            } else {
                e.looped_video_file = "";
            }
            // Example: a seen record at 1000 and an updated_at of 2000 flag the exercise; equal
            // times do not, and a missing record always flags it.
            if (firstLoad) {
                cacheElementFor(episodeId, e.exercise_id, true, e.updatedAt);
            } else if (flag) {
                CachedElement c = seen.get(e.exercise_id);
                e.setUpdated(c == null || c.updatedAt < e.updatedAt);
            }
            list.add(e);
        }
        // Collections.sort is stable, so exercises with the same sort key keep their JSON order.
        Collections.sort(list, (a, b) -> Integer.compare(a.sort, b.sort));
        return list;
    }

    private List<Pathology> parsePathologies(List<ProgramPathology> programPathologies, long episodeId, boolean firstLoad) {
        List<Pathology> list = new ArrayList<>();
        if (programPathologies == null) return list;
        // Unlike the exercise parser, this always reads seen records, so it expects a real episode
        // id.
        Map<Long, CachedElement> seen = new CachedElement().getPathologiesByEpisodeId(episodeId);
        for (ProgramPathology pp : programPathologies) {
            Pathology p = new Pathology();
            p.setId(pp.id != null ? pp.id : 0L);
            // A missing pathology id becomes -1, and seen records are matched on this id.
            p.setPathology_id(pp.pathology_id != null ? pp.pathology_id : -1L);
            p.setSort(pp.sort_key != null ? pp.sort_key : 0);
            p.setProgram_id(pp.program_id != null ? pp.program_id : 0L);
            p.setName(pp.name);
            p.setDescription(pp.description);
            p.setUpdatedAt(toMillis(pp.updated_at));
            if (pp.pathology != null) {
                // The program's own name wins; the library pathology's name fills in when it is
                // missing.
                if (p.getName() == null) p.setName(pp.pathology.name);
                p.setToken(pp.pathology.token);
                p.setImage_url(pp.pathology.image_filepath);
                // The handout flag counts only when positive; handouts are joined with commas.
                p.setPdf(pp.pathology.handout != null && pp.pathology.handout > 0);
                p.setHandouts(pp.pathology.handouts != null ? TextUtils.join(",", pp.pathology.handouts) : null);
                List<String> images = new ArrayList<>();
                if (pp.pathology.thumbnails != null) {
                    for (Thumbnail t : pp.pathology.thumbnails) {
                        if (!TextUtils.isEmpty(t.image_filepath)) images.add(t.image_filepath);
                    }
                }
                p.setImages(TextUtils.join(",", images));
            } else {
                p.setImages("");
            }
            if (firstLoad) {
                cacheElementFor(episodeId, p.getPathology_id(), false, p.getUpdatedAt());
            } else {
                CachedElement c = seen.get(p.getPathology_id());
                // Same rule as for exercises: a pathology that is newer than seen, or never seen,
                // is flagged.
                p.setUpdated(c == null || c.updatedAt < p.getUpdatedAt());
            }
            list.add(p);
        }
        Collections.sort(list, (a, b) -> Integer.compare(a.getSort(), b.getSort()));
        return list;
    }

    /**
     * Takes the episode id explicitly, while cacheElement uses currentEpisode.
     */
    private void cacheElementFor(long episodeId, long elementId, boolean isExercise, long updatedAt) {
        CachedElement element = new CachedElement();
        element.isExercise = isExercise;
        element.episodeId = episodeId;
        element.elementId = elementId;
        element.updatedAt = updatedAt;
        element.save();
    }

    private static int toInt(String value) {
        if (value == null) return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long toMillis(String date) {
        if (TextUtils.isEmpty(date)) return 0L;
        try {
            // No time zone is set, so the device default applies. parse reads from the start and
            // ignores trailing text such as a zone suffix. Empty or unparseable dates give 0.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    /**
     * Rough length of a session with the selected exercises, from the downloaded video lengths.
     */
    public String getSessionDurationMessage() {
        // Example: a video duration of 5000 with 10 reps, 3 sets and 30 rest seconds gives 5000 ×
        // 10 × 3 = 150000, plus 3 × 30 × 1000 = 90000. That is 240000 ms, or 4 minutes.
        long millis = 0;
        for (Exercise e : getPlaylistExercises()) {
            // Exercises whose video is not loaded add only their rest time.
            Video v = videos.get(e.looped_video_file);
            // Zero sets or zero reps are counted as one.
            long sets = Math.max(e.minSets, 1);
            if (v != null) millis += v.duration * Math.max(e.minReps, 1) * sets;
            millis += sets * PrefKey.REST_SECONDS.getInt() * 1000L;
        }
        // Rounded to whole minutes, and at least 1 even with no exercises.
        long minutes = Math.max(1, Math.round(millis / 60000.0));
        return HepApplication.Companion.getFormattedResourceString(com.telvetro.hep.go.R.string.session_duration_minutes, minutes);
    }

    // ---- videos ----

    public Video getVideoByToken(String token) {
        return videos.get(token);
    }

    public void clearVideos() {
        videos.clear();
    }

    public void addVideo(Video video) {
        videos.put(video.token, video);
    }

    public void addAndCacheVideo(Video video) {
        video.save();
        addVideo(video);
    }

    /**
     * The server gave no video for the token: its exercises are shown without video.
     */
    public void markMissingVideo(String token) {
        for (Exercise e : allExercises) {
            // A null token matches nothing.
            if (token != null && token.equals(e.looped_video_file)) {
                e.looped_video_file = "";
            }
        }
    }

    // ---- stats ----

    public StatsManager getStats() {
        return StatsManager.Companion.getInstance();
    }

    public void getHistory(Date date) {
        getStats().getHistory(date, currentEpisode);
    }

    public int statsGetSessionInProgramCount() {
        return getStats().getSessionInProgramCount(allExercises);
    }

    /**
     * Manual logging is allowed for the last seven days only.
     */
    public boolean tooOldForManualLogging(long millis) {
        // Strictly more than seven full days ago; a time in the future is never too old.
        return System.currentTimeMillis() - millis > 7 * DateUtils.DAY_IN_MILLIS;
    }

    // ---- update from the backend ----

    public boolean isUpdateInProgress() {
        return updateInProgress;
    }

    /**
     * Starts an update when the program is not yet loaded from the server; false when nothing is
     * left to refresh. The runnable runs when the update ends.
     */
    public boolean updateForBackgroundRefresh(ProgramUpdateCallback callback, Runnable done) {
        // Example: with no code, or with a server episode already applied, this returns false and
        // leaves the runnable unset.
        if (TextUtils.isEmpty(accessCode) || (online && episode != null)) {
            return false;
        }
        // Set before update(); when an update is already running, the end of that update runs it.
        backgroundRefreshDone = done;
        update(callback);
        return true;
    }

    /**
     * Fetches the signed-in episode, the episode list (patients and SSO), the current episode's
     * program, its playlist, then downloads its media. Results go to the callback.
     */
    public void update(ProgramUpdateCallback callback) {
        if (updateInProgress) {
            LogInstrumentation.d(TAG, "update: already in progress");
            // The latest caller takes over the callback, so the running update reports its outcome
            // to that caller only.
            updateCallback = callback;
            if (callback != null) callback.onBusy();
            return;
        }
        updateCallback = callback;
        // Without a code the update ends at once; with nothing loaded, finishUpdate reports
        // onEmptyProgram.
        if (TextUtils.isEmpty(accessCode)) {
            LogInstrumentation.w(TAG, "update: no access code");
            finishUpdate();
            return;
        }
        updateInProgress = true;
        // Clearing haveResources keeps exercisesReady false until the media step finishes.
        haveResources = false;
        // Captured so that each reply can tell whether the user switched codes in the meantime.
        final String code = accessCode;
        HepApplication.networkManager.getSignedInEpisode(new NetworkErrorHandler<Episode>() {
            @Override
            public void genericError(ErrorType error, String message) {
                super.genericError(error, message);
                // A stale reply clears the flag without any callback or done runnable.
                if (code.equals(accessCode)) updateFailed(message);
                else updateInProgress = false;
            }

            @Override
            public void success(Response<Episode> response) {
                if (!code.equals(accessCode)) { updateInProgress = false; return; }
                onSignedInEpisode(response.body());
            }
        });
    }

    private void onSignedInEpisode(final Episode signedIn) {
        // A reply without an episode is treated as a failure with no message.
        if (signedIn == null || signedIn.getEpisode() == null) {
            updateFailed(null);
            return;
        }
        showNps = signedIn.getShowNps();
        // The signed-in episode becomes current and is saved only when no episode was chosen.
        if (currentEpisode <= 0) {
            currentEpisode = signedIn.getEpisode().id;
            PrefKey.CURRENT_EPISODE_ID.setLong(currentEpisode);
        }
        // Without patient or SSO access there is no list: both lists are emptied and the signed-in
        // episode is used.
        if (!notHepLite()) {
            episodes = new ArrayList<>();
            archivedEpisodes = new ArrayList<>();
            loadCurrentEpisode(signedIn);
            return;
        }
        final String code = accessCode;
        HepApplication.networkManager.getEpisodeList(new NetworkErrorHandler<List<EpisodeSummary>>() {
            @Override
            public void genericError(ErrorType error, String message) {
                super.genericError(error, message);
                // A failed list is not fatal: the current episode still loads, with the lists as
                // they were.
                if (code.equals(accessCode)) loadCurrentEpisode(signedIn);
                else updateInProgress = false;
            }

            @Override
            public void success(Response<List<EpisodeSummary>> response) {
                if (!code.equals(accessCode)) { updateInProgress = false; return; }
                onEpisodeList(response.body());
                loadCurrentEpisode(signedIn);
            }
        });
    }

    private void onEpisodeList(List<EpisodeSummary> list) {
        if (list == null) list = new ArrayList<>();
        // With no seen-episode rows at all, every episode is treated as seen, so a first install
        // shows no badges.
        boolean firstTime = new CachedEpisode().getAllEpisodesAsList().isEmpty();
        List<EpisodeSummary> active = new ArrayList<>();
        List<EpisodeSummary> archived = new ArrayList<>();
        for (EpisodeSummary s : list) {
            if (s.getId() == null) continue;
            CachedEpisode seen = new CachedEpisode().getByEpisodeId(s.getId());
            Date updated = s.getUpdatedDate();
            // Example: a stored seen time of 1000 and an update date of 2000 mark an episode
            // UPDATED, and no seen row marks it NEW; the current episode is always UNCHANGED and
            // marked seen.
            if (firstTime || s.getId() == currentEpisode) {
                s.setState(EpisodeState.UNCHANGED);
                markEpisodeSeen(s);
            } else if (seen.isNew()) {
                s.setState(EpisodeState.NEW);
            } else if (updated != null && updated.getTime() > seen.updatedAt) {
                s.setState(EpisodeState.UPDATED);
            } else {
                s.setState(EpisodeState.UNCHANGED);
            }
            (s.isActive() ? active : archived).add(s);
        }
        episodes = active;
        archivedEpisodes = archived;
        // The whole list, states included, is saved for loadEpisodeListFromCache.
        cache.edit().putString(accessCode + ":episodes", gson.toJson(list)).apply();
        if (haveMultipleEpisodes()) {
            NotificationManager2.notifyListeners(AppEvent.MULTIPLE_EPISODES_READY);
        }
    }

    private void markEpisodeSeen(EpisodeSummary summary) {
        if (summary == null || summary.getId() == null) return;
        summary.setState(EpisodeState.UNCHANGED);
        // A row is read or started for the id, and its update time is saved for later replies to
        // compare against.
        CachedEpisode seen = new CachedEpisode().getByEpisodeId(summary.getId());
        seen.episodeId = summary.getId();
        Date updated = summary.getUpdatedDate();
        seen.updatedAt = updated != null ? updated.getTime() : 0L;
        seen.visited = 1;
        seen.save();
    }

    /**
     * The signed-in episode carries its program; another episode is fetched by its id with its
     * current program.
     */
    private void loadCurrentEpisode(final Episode signedIn) {
        if (currentEpisode == signedIn.getEpisode().id) {
            applyEpisode(signedIn);
            return;
        }
        final String code = accessCode;
        final long episodeId = currentEpisode;
        HepApplication.networkManager.getEpisodeById(episodeId, new NetworkErrorHandler<Episode>() {
            @Override
            public void genericError(ErrorType error, String message) {
                super.genericError(error, message);
                // A failure counts only while the code and the chosen episode are unchanged.
                if (code.equals(accessCode) && episodeId == currentEpisode) updateFailed(message);
                else updateInProgress = false;
            }

            @Override
            public void success(Response<Episode> response) {
                if (!code.equals(accessCode) || episodeId != currentEpisode) { updateInProgress = false; return; }
                Episode body = response.body();
                if (body == null || body.getEpisode() == null) { updateFailed(null); return; }
                applyEpisode(body);
            }
        });
    }

    private void applyEpisode(Episode fresh) {
        episode = fresh;
        online = true;
        rtm = fresh.getEpisode().rtm != null && fresh.getEpisode().rtm;
        JsonProgram jp = fresh.getProgram();
        // The raw episode is saved under code and episode before parsing, for loadEpisodeFromCache
        // to use when offline.
        cache.edit().putString(accessCode + ":" + currentEpisode, fresh.toJson()).apply();
        // Stats history is reloaded only when it belongs to another episode.
        if (getStats().getEpisodeId() != currentEpisode) {
            getStats().getHistory(getStats().getSelectedDay(), currentEpisode);
        }
        // Without a program the update ends here with empty lists, so finishUpdate reports
        // onEmptyProgram; no playlist or media is fetched.
        if (jp == null) {
            allExercises = new ArrayList<>();
            pathologies = new ArrayList<>();
            finishUpdate();
            return;
        }
        Program row = new Program().getByToken(accessCode);
        long newUpdated = jp.updated_at != null ? jp.updated_at.getTime() : 0L;
        // changed is true for a first row, another program id, another update time or another
        // episode; for example, the same program edited on the server shows a new updated_at.
        boolean changed = row.isNew || row.mb_id != (jp.id != null ? jp.id : 0L) || row.updatedAt != newUpdated
                || row.episodeId != currentEpisode;
        // Listeners hear PROGRAM_NEW_OR_DELETED only when the same episode now has a different
        // program.
        if (!row.isNew && jp.id != null && row.mb_id != jp.id && row.episodeId == currentEpisode) {
            NotificationManager2.notifyListeners(AppEvent.PROGRAM_NEW_OR_DELETED);
        }
        fillProgramRow(row, jp, fresh.getEpisode());
        row.save();
        // The row object is marked as stored once saved.
        row.isNew = false;
        program = row;
        // ORed in, so a change stays reported until clearUpdates.
        haveUpdates = haveUpdates || changed;
        showProgram(jp);
        if (haveUnseenChanges()) {
            NotificationManager2.notifyListeners(AppEvent.RESOURCES_UPDATED);
        }
        // fillProgramRow leaves the brand fields as the table held them, so a stored color skips
        // the fetch.
        if (TextUtils.isEmpty(row.brandPrimaryColor)) {
            updateBrand();
        }
        final String code = accessCode;
        final long programId = program.mb_id;
        HepApplication.networkManager.getPlaylist(programId, new NetworkErrorHandler<PlaylistResponse>() {
            @Override
            public void genericError(ErrorType error, String message) {
                super.genericError(error, message);
                // A failed playlist still moves on to the media, with the required flags left as
                // they were.
                if (code.equals(accessCode) && programId == getProgramId()) loadResources();
                else updateInProgress = false;
            }

            @Override
            public void success(Response<PlaylistResponse> response) {
                // A reply is stale when the code or the program id changed in the meantime.
                if (!code.equals(accessCode) || programId != getProgramId()) { updateInProgress = false; return; }
                applyPlaylist(response.body());
                loadResources();
            }
        });
    }

    private void fillProgramRow(Program row, JsonProgram jp, JsonEpisode je) {
        row.token = accessCode;
        row.mb_id = jp.id != null ? jp.id : 0L;
        row.name = jp.name;
        row.description = jp.description;
        row.note = jp.note;
        row.studentId = jp.student_id != null ? jp.student_id : 0L;
        row.preparedBy = jp.prepared_by != null ? jp.prepared_by : 0L;
        row.createdAt = jp.created_at != null ? jp.created_at.getTime() : 0L;
        row.updatedAt = jp.updated_at != null ? jp.updated_at.getTime() : 0L;
        // The row is tied to the current episode; archived episodes store isActive as 0.
        row.episodeId = currentEpisode;
        row.patientId = je.patient_id;
        row.isActive = je.isArchived() ? 0 : 1;
    }

    /**
     * Builds the exercise and pathology lists of a program and restores the user's selection.
     */
    private void showProgram(JsonProgram jp) {
        // read before the exercises are cached: on the first load the handouts are seen too
        boolean firstLoad = !new CachedElement().hasEpisode(currentEpisode);
        allExercises = parseExercisesFromJson(jp.program_exercises, currentEpisode);
        pathologies = parsePathologies(jp.program_pathologies, currentEpisode, firstLoad);
        // The saved selection is keyed by code and program id. Without one, each exercise's
        // required flag decides, and applyPlaylist reapplies the server's required list afterwards
        // while nothing is saved.
        String saved = cache.getString(accessCode + ":selected:" + getProgramId(), null);
        if (saved != null) {
            // split drops the trailing empty piece, and the set makes each lookup direct.
            Set<String> ids = new HashSet<>(Arrays.asList(saved.split(":")));
            for (Exercise e : allExercises) {
                e.setSelected(ids.contains(String.valueOf(e.program_exercise_id)));
            }
        } else {
            for (Exercise e : allExercises) {
                e.setSelected(e.isRequired());
            }
        }
    }

    private void applyPlaylist(PlaylistResponse playlist) {
        if (playlist == null || playlist.getRequired() == null) return;
        List<Long> required = Arrays.asList(playlist.getRequired());
        // A saved selection, even an empty one, keeps the user's choice over the required list.
        boolean haveSelection = cache.contains(accessCode + ":selected:" + getProgramId());
        for (Exercise e : allExercises) {
            e.setRequired(required.contains(e.program_exercise_id));
            if (!haveSelection) e.setSelected(e.isRequired());
        }
    }

    private void loadResources() {
        // This class passes itself as the progress callback, so the loader's results arrive in
        // onFinish and onFatalError below.
        new ProgramResourceLoader(context, this, this).start();
    }

    private void updateFailed(String message) {
        LogInstrumentation.w(TAG, "update failed: " + message);
        updateInProgress = false;
        online = false;
        // The callback is read before the done runnable runs, so a runnable that starts another
        // update does not lose this outcome.
        ProgramUpdateCallback cb = updateCallback;
        runBackgroundRefreshDone();
        if (cb != null) cb.onUpdateError(message != null ? message : "");
    }

    private void finishUpdate() {
        updateInProgress = false;
        ProgramUpdateCallback cb = updateCallback;
        runBackgroundRefreshDone();
        if (cb == null) return;
        if (isEmpty()) {
            cb.onEmptyProgram();
        } else {
            cb.onProgramUpdated();
        }
    }

    private void runBackgroundRefreshDone() {
        Runnable done = backgroundRefreshDone;
        // Cleared before running, so a runnable that starts another refresh is not run twice.
        backgroundRefreshDone = null;
        if (done != null) done.run();
    }

    // ---- ProgramResourceLoader.ProgressCallback ----

    @Override
    public void onLoadingUpdate(int loaded, int total) {
        LogInstrumentation.d(TAG, "media loaded " + loaded + " of " + total);
    }

    @Override
    public void onFinish() {
        // Set before finishUpdate so that callbacks see exercisesReady as true.
        haveResources = true;
        finishUpdate();
    }

    @Override
    public void onFatalError(ErrorType errorType) {
        updateFailed(String.valueOf(errorType));
    }

    @Override
    public void onStartLoading(boolean showProgress) {
        LogInstrumentation.d(TAG, "media loading started");
    }

    // ---- offline cache ----

    private void loadEpisodeListFromCache() {
        String json = cache.getString(accessCode + ":episodes", null);
        if (json == null) return;
        // Summaries come back with the states saved by onEpisodeList and fill the lists cleared
        // just before.
        List<EpisodeSummary> list = gson.fromJson(json, new TypeToken<List<EpisodeSummary>>() {}.getType());
        for (EpisodeSummary s : list) {
            (s.isActive() ? episodes : archivedEpisodes).add(s);
        }
    }

    private void loadEpisodeFromCache() {
        String json = cache.getString(accessCode + ":" + currentEpisode, null);
        if (json == null) return;
        try {
            // Unreadable JSON is logged and left out, and the episode stays null.
            episode = gson.fromJson(json, Episode.class);
        } catch (RuntimeException e) {
            LogInstrumentation.e(TAG, "cached episode unreadable", e);
            return;
        }
        if (episode == null || episode.getEpisode() == null) {
            episode = null;
            return;
        }
        showNps = episode.getShowNps();
        rtm = episode.getEpisode().rtm != null && episode.getEpisode().rtm;
        if (episode.getProgram() != null) {
            showProgram(episode.getProgram());
            // Videos come from the table by exercise token and code. The cached program counts as
            // having resources, while online stays false.
            for (Exercise e : getVideoExercises()) {
                Video v = new Video().getByCodeAndToken(e.looped_video_file, accessCode);
                if (!v.isNew()) addVideo(v);
            }
            haveResources = true;
        }
    }
}
