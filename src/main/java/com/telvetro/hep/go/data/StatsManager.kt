package com.telvetro.hep.go.data

import com.google.android.gms.dynamite.g
import com.telvetro.core.network.ErrorType
import com.telvetro.core.network.NetworkErrorHandler
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.support.AppEvent
import com.telvetro.hep.go.support.NotificationManager2
import com.newrelic.agent.android.NewRelic
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Instrumented
class StatsManager private constructor() {

    /**
     * True from refreshHistory until both responses have arrived or one has failed.
     */
    var isSyncing: Boolean = false
        private set

    var episodeId: Long = 0

    /**
     * the date for which stats are requested
     */
    var selectedDay: Date = Date()
    /**
     * the loaded AdherencePosts, each one has daily stats and user actions
     */
    var dayHistory: List<AdherencePost>? = null
    var currentStreak: Int = 0
    var allTimeStreak: Int = 0
    /**
     * the total number of exercises reported by the achievements call
     */
    var totalExercises: Int = 0
        private set
    private var haveAchievements: Boolean = false
    /**
     * identifies the latest round of stats requests; responses from older rounds are ignored
     */
    private var requestRound: Int = 0
    /**
     * the number of manual or playlist sessions with activity in the loaded history
     */
    var sessionsToday: Int = 0
    /**
     * did the initial stats request fail?
     */
    private var offline: Boolean = false
    /**
     * did the adherence call load up the selected day's set of AdherencePosts?
     */
    private var haveAdherence: Boolean = false
    /**
     * the NetworkErrorHandler to which this object should deliver the adherence callback
     */
    var statsCallback = object : NetworkErrorHandler<List<AdherencePost>>() {
        override fun genericError(errorType: ErrorType, message: String?) {
            // A null message becomes the text "null", so the contains check and the logged event
            // always have a string.
            var myMessage = message ?: "null"
            // An empty response body is treated as a day with no posts. It sets haveAdherence and
            // can still lead to STATS_READY instead of a failure.
            if (errorType == ErrorType.NETWORK
                && myMessage.contains("End of input at line 1", false))
            {
                val emptyCache: MutableList<AdherencePost> = ArrayList()
                updateCache(emptyCache)
            } else {
                super.genericError(errorType, myMessage)
                notifyError()
                if (errorType == ErrorType.NETWORK)
                {
                    LogInstrumentation.w(TAG, "NR-adherence_error: Get adherence failed with:" + myMessage)
                    val errors: MutableMap<String, Any> = HashMap()
                    errors["message"] = myMessage
                    NewRelic.recordCustomEvent("AdherenceError", "getAdherenceError", errors)
                }
            }
        }

        override fun success(response: Response<List<AdherencePost>>) {

            val adherenceList = response.body()

            if (adherenceList == null) {
                // no adherence posts returned
                val emptyCache: MutableList<AdherencePost> = ArrayList()
                updateCache(emptyCache)
            } else {
                updateCache(adherenceList!!)
            }

        }
    }
    /**
     * the NetworkErrorHandler to which this object should deliver the achievement callback
     */
    var achievementCallback = object : NetworkErrorHandler<Achievements>() {
        override fun genericError(errorType: ErrorType, message: String?) {
            super.genericError(errorType, message)
            notifyError()
        }

        override fun success(response: Response<Achievements>) {
            val achievements = response.body()
            // Unlike the adherence call, a null achievements body counts as a failure, not as
            // empty data.
            if (achievements != null) {
                updateAchievements(achievements)
            } else {
                LogInstrumentation.e(TAG, "error getting stats, notifying STATS_FAILURE")
                notifyError()
            }
        }
    }

    private fun init() {
        // Both flags are cleared before the requests go out, so STATS_READY needs both responses
        // from this round.
        isSyncing = true
        NotificationManager2.notifyListeners(AppEvent.STATS_INPROGRESS)
        haveAchievements = false
        haveAdherence = false

        // make my calls, deliver results to my NetworkErrorHandlers
        val thisRound = ++requestRound
        HepApplication.networkManager.getStatsById(episodeId, selectedDay, forRound(thisRound, statsCallback))
        HepApplication.networkManager.getAchievementsByEpisodeId(episodeId, selectedDay, forRound(thisRound, achievementCallback))
    }

    /**
     * Hands the responses on to handler only while round is still the latest round.
     */
    private fun <T> forRound(round: Int, handler: NetworkErrorHandler<T>) = object : NetworkErrorHandler<T>() {
        override fun genericError(errorType: ErrorType, message: String?) {
            if (round == requestRound) handler.genericError(errorType, message)
        }

        override fun success(response: Response<T>) {
            if (round == requestRound) handler.success(response)
        }
    }

    /**
     * refresh the adherence object with new dates
     *
     * @param theDate    the day to request stats for
     */
    fun getHistory(theDate: Date, episodeId: Long) {
        selectedDay = theDate
        this.episodeId = episodeId
        // Every result field is reset before the requests start. Readers see zeros and a null
        // history while loading, not values from another day or episode.
        refreshHistory()
    }

    /**
     * number of completed sessions in the loaded history
     */
    fun getSessionInProgramCount(exerciseList: List<Exercise>): Int {
        // Counts only sessions that have activity, a created_at and at least one non-skipped
        // exercise. This can be lower than sessionsToday.
        return getSessionsInProgram(exerciseList).size
    }

    /**
     * this list of completed sessions for the loaded history
     * adds a bucket name for each session
     */
    fun getSessionsInProgram(exerciseList: List<Exercise>): MutableList<CompletedSession> {
        val completedSessionList: MutableList<CompletedSession> = ArrayList()
        val thisDay = dayHistory
        if (thisDay != null) {
            for (adherencePost in thisDay) {
                if (adherencePost.hasActivity()
                    && adherencePost.created_at != null
                ) {
                    val completedSession = CompletedSession()
                    val sessionBucketName: String
                    val sessionBucketTime: String
                    // A manual post whose created day differs from its engagement day is labeled
                    // with its created date. Playlist posts and same-day manual posts use the
                    // time-of-day bucket.
                    if (adherencePost.type == 2 // MANUAL
                        && !isSameDay(
                            adherencePost.created_at,
                            adherencePost.engagement_date
                        )
                    ) {
                        LogInstrumentation.d(
                            TAG,
                            "getSessionsInProgram: MANUAL and not TODAY"
                        )
                        sessionBucketName =
                            getManualSessionName(adherencePost.created_at)
                        sessionBucketTime =
                            g.D(adherencePost.created_at!!)
                    } else {
                        LogInstrumentation.d(
                            TAG,
                            "getSessionsInProgram: PLAYLIST or MANUAL for today"
                        )
                        sessionBucketName = getSessionBucketNameForId(adherencePost.time_period)
                        sessionBucketTime = adherencePost.raw_date!!
                    }
                    completedSession.sessionBucketName = sessionBucketName
                    completedSession.sessionTime = sessionBucketTime
                    completedSession.thumbnails =
                        ArrayList()
                    for (exerciseEngagement in adherencePost.exercise_engagements) {
                        // only include thumbnails for exercises not skipped in this session
                        if (exerciseEngagement.status != ExerciseEngagement.STATUS_SKIPPED) {
                            completedSession.thumbnails.add(
                                Triple(
                                    exerciseEngagement.exercise_image,
                                    exerciseEngagement.exercise_name,
                                    exerciseEngagement.status == ExerciseEngagement.STATUS_COMPLETE
                                )
                            )
                        }
                    }
                    // Sessions where every exercise was skipped are left out of the list and of
                    // the count.
                    if (completedSession.thumbnails.isNotEmpty()) {
                        completedSessionList.add(completedSession)
                    } else {
                        LogInstrumentation.w(
                            TAG,
                            "skipping session, exercises missing thumbnails"
                        )
                    }
                }
            }
        } else {
            LogInstrumentation.d(TAG, "no history found for this day")
        }
        return completedSessionList
    }

    private fun getManualSessionName(date: Date?): String {
        // A null date falls back to today's date, so the label always contains a date.
        return if (date == null) {
            LogInstrumentation.e(TAG, "getManualSessionName: error parsing created date, use now")
            HepApplication.getFormattedResourceString(R.string.my_activity_logged_on, SimpleDateFormat("MM/dd/yyyy", Locale.US).format(Date()))
        } else {
            HepApplication.getFormattedResourceString(
                R.string.my_activity_logged_on,
                SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date)
            )
        }
    }

    /**
     * get the name of a session bucket, based on time of day
     *
     * @param id indicator for session bucket name
     * @return the bucket name
     */
    private fun getSessionBucketNameForId(id: Int): String {
        // Any id other than 1 to 3, including 0, gives an empty name instead of failing.
        return when (id) {
            1 -> HepApplication.getResourceString(R.string.my_activity_morning_session)
            2 -> HepApplication.getResourceString(R.string.my_activity_afternoon_session)
            3 -> HepApplication.getResourceString(R.string.my_activity_evening_session)
            else -> ""
        }
    }

    fun offline(): Boolean {
        return offline
    }

    /**
     * force a RESTful request for fresh adherence data
     */
    fun refreshHistory() {
        LogInstrumentation.d(TAG, "request history for currently logged in user")
        offline = false
        isSyncing = true
        totalExercises = 0
        sessionsToday = 0
        dayHistory = null
        currentStreak = 0
        allTimeStreak = 0
        init()
    }

    fun setInProgress() {
        // Only sets the flag; no listener is notified.
        isSyncing = true
    }

    fun setOffline() {
        offline = true
        isSyncing = false
    }

    fun setReady() {
        // Sends STATS_READY without checking that both responses have arrived.
        isSyncing = false
        notifySuccess()
    }

    /**
     * basic positive response to stats calls, tell the world
     */
    private fun notifySuccess() {
        LogInstrumentation.d(TAG, "got all stats, notifying STATS_READY")
        isSyncing = false
        offline = false
        NotificationManager2.notifyListeners(AppEvent.STATS_READY)
    }

    /**
     * basic negative response to stats calls, mark offline, tell the world
     */
    private fun notifyError() {
        LogInstrumentation.e(TAG, "error getting stats, notifying STATS_FAILURE")
        // The failed call's flag stays false, so STATS_READY cannot follow in the same round. If
        // both calls fail, STATS_FAILURE is sent twice.
        setOffline()
        isSyncing = false
        NotificationManager2.notifyListeners(AppEvent.STATS_FAILURE)
    }

    private fun updateAchievements(achievements: Achievements) {
        haveAchievements = true
        currentStreak = achievements.current_streak
        allTimeStreak = achievements.all_time_streak
        totalExercises = achievements.number_of_exercises
        notifyIfReady()
    }

    /**
     * update this object's store of AdherencePosts, and inject the session count
     */
    private fun updateCache(adherenceList: List<AdherencePost>) {
        // sessionsToday is recounted from zero on each load. Only playlist (1) and manual (2)
        // posts with activity count. For example, one active playlist, one active manual and one
        // inactive manual give 2.
        haveAdherence = true
        dayHistory = adherenceList
        // get the session count for today
        sessionsToday = 0
        for (adherencePost in adherenceList) {
            if (adherencePost.type == 2 //Manual sessions are acceptable
                || adherencePost.type == 1) { //playlist sessions are acceptable
                if (adherencePost.hasActivity()) {
                    sessionsToday++
                }
            }
        }
        notifyIfReady()
    }

    /**
     * have both the adherence and achievments calls returned, make the appropriate callback
     */
    private fun notifyIfReady() {
        // Whichever response arrives second triggers the notification. If either is missing,
        // nothing is sent.
        if (haveAchievements && haveAdherence) {
            notifySuccess()
        }
    }

    /**
     * true if object's selectedDay represents Today's date
     */
    val isToday: Boolean get() {
        val cal1 = Calendar.getInstance()
        cal1.time = selectedDay
        val cal2 = Calendar.getInstance()

        // Compares era, year and day of year in the default time zone, so the time of day is
        // ignored.
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
    }

    companion object {
        private val TAG = g.i0("StatsManager")
        val OFFLINE = -1

        /**
         * static _instance variable, accessors
         */
        private var _instance: StatsManager? = null
        val instance: StatsManager
            get() {
                // Created on first access; later reads return the same object.
                if (_instance == null) {
                    _instance =
                        StatsManager()
                    _instance!!.isSyncing = false
                    _instance!!.offline = false
                    _instance!!.selectedDay = Date()
                }
                return _instance as StatsManager
            }

        /**
         * true if the 2 dates are the same day
         */
        private fun isSameDay(createdDate: Date?, engagementDate: String?): Boolean {
            // Both values are reduced to MM/dd/yyyy in the default time zone before comparing.
            // parse(String) ignores any text after the seconds.
            val dateStringFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            val shortDateStringFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)
            return if (createdDate is Date && engagementDate is String) {
                val createdDay = shortDateStringFormat.format(createdDate)
                val engagementDay = shortDateStringFormat.format(dateStringFormat.parse(engagementDate))
                LogInstrumentation.d(
                    TAG, "isSameDay: created=" + createdDay + ", enagagement="
                            + engagementDay
                )
                createdDay == engagementDay
            } else {
                //If either are null, just return manual
                LogInstrumentation.e(
                    TAG,
                    "isSameDay: error comparing dates, just render as manual logged"
                )
                // A null on either side counts as different days, so a manual post is then labeled
                // by its created date.
                false
            }
        }
    }
}
