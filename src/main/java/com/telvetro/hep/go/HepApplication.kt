/*
 * Process-wide application object that builds shared singletons at startup and exposes them
 * through companion fields. onCreate runs a fixed sequence: Firebase, the database, analytics,
 * preferences, and the encrypted string store with a one-time move of login data into it. It then
 * handles upgrade cleanup and first-install data, and sets up networking, launch state, reminders,
 * the account, the session timer, crash reporting and the chat thread. Each lateinit field is
 * usable only after onCreate reaches its assignment. Static helpers reach the application through
 * instance, which is set at construction, and program messages are read under a shared lock.
 */
package com.telvetro.hep.go

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import com.google.android.gms.dynamite.g
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.telvetro.core.etc.MultiDexApplication
import com.telvetro.core.etc.PendoSession
import com.telvetro.core.keystore.KeyPairProvider
import com.telvetro.core.keystore.SecureStringStore
import com.telvetro.core.network.DeviceInfo
import com.telvetro.core.views.SessionTimer
import com.telvetro.hep.go.activities.HepGoActivity
import com.telvetro.hep.go.data.Database
import com.telvetro.hep.go.data.LaunchSource
import com.telvetro.hep.go.data.PushNotificationData
import com.telvetro.hep.go.support.AnalyticsTracker
import com.telvetro.hep.go.support.AppEvent
import com.telvetro.hep.go.support.LaunchState
import com.telvetro.hep.go.support.NotificationManager2
import com.telvetro.hep.go.support.PatientAccountManager
import com.telvetro.hep.go.support.PrefKey
import com.telvetro.hep.go.model.ChatThread
import com.telvetro.hep.go.model.ProgramMessages
import com.telvetro.hep.go.network.HepService
import com.telvetro.hep.go.network.NetworkManager
import com.telvetro.hep.go.util.ReminderManager
import com.newrelic.agent.android.NewRelic
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.io.File
import java.util.EnumSet
import java.util.UUID
import sdk.pendo.io.Pendo

@Instrumented
class HepApplication : MultiDexApplication() {
    companion object {
        val logTag = g.i0(HepApplication::class.java.simpleName)
        /**
         * Set in the init block when the platform constructs the application, so it is non-null
         * before onCreate. Helpers that use instance!! throw if called before that point.
         */
        @JvmField
        var instance: HepApplication? = null

        /**
         * These lateinit fields are assigned in onCreate. Reading any of them before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var networkManager: NetworkManager
        lateinit var patientAccountManager: PatientAccountManager
        lateinit var alarmScheduler: ReminderManager
        lateinit var activityTracker: SessionTimer
        lateinit var keyStore: SecureStringStore
        lateinit var programState: LaunchState
        lateinit var primaryPreferences: SharedPreferences
        lateinit var generalChatThread: ChatThread

        var appActive = false
        @JvmStatic
        fun isNetworkConnected(): Boolean {
                val connectivityManager = instance!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                // With no active network this returns false, not null.
                return activeNetworkInfo?.isConnected ?: false
        }

        // Check whether Wi-Fi is turned on AND connected to a Wi-Fi network
        fun isWifiOnAndConnected(): Boolean {
                // Wi-Fi counts only when the active network carries the Wi-Fi transport. A device
                // with Wi-Fi switched on but routing over cellular returns false.
                val connectivityManager = instance!!.applicationContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

                var isConnectedViaWifi = false

                // API 23+
                connectivityManager?.let {
                    val network = it.activeNetwork
                    if (network != null) {
                        val capabilities = it.getNetworkCapabilities(network)
                        isConnectedViaWifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
                    }
                }

                LogInstrumentation.d(logTag, "isWifiOnAndConnected: $isConnectedViaWifi")
                return isConnectedViaWifi
        }

        @JvmField
        var launchedFromPush: Boolean = false
        var pushNotificationData = PushNotificationData()

        var initialized = false
        /**
         * Only the two getters below take this lock. The programMessages field itself is public
         * and can be assigned without it.
         */
        val lock = Any()
        @JvmField
        var programMessages: ProgramMessages? = null

        @JvmStatic
        fun getAnalytics(): AnalyticsTracker? {
            // Returns null before construction. Otherwise it returns whatever enableAnalytics
            // stored.
            val application = instance ?: return null
            return application.analytics
        }

        @JvmStatic
        fun getProgramMessages(): ProgramMessages? {
            synchronized(lock) {
                return programMessages
            }
        }

        fun getThreadMessageCount(exerciseId: Long): Long {
            synchronized(lock) {
                // -2 selects the general thread. Any other id is matched against each thread's
                // programExerciseId, giving 0 when none matches. Both paths require
                // programMessages to be set, because !! throws otherwise.
                if(exerciseId != -2L)  {
                    val messages = programMessages
                    for(thread in messages!!.threads) {
                        if(thread.programExerciseId == exerciseId) {
                            return thread.totalCount
                        }
                    }
                    LogInstrumentation.d(logTag, "getThreadMessageCount: no messages found for programExerciseId:$exerciseId")
                    return 0L
                }
                return programMessages!!.generalThread.totalCount
            }
        }

        var telehealthFlagB: Boolean = false

        @JvmField
        var telehealthInProgress: Boolean = false

        @JvmStatic
        fun setTelehealthInProgress(inTelehealthInProgress: Boolean) {
            // Every set and get of the flag is logged, so its changes can be traced in the debug
            // log.
            val logStr = "SET TelehealthInProgress():$inTelehealthInProgress"
            LogInstrumentation.d(logTag, logStr)
            telehealthInProgress = inTelehealthInProgress
        }
        @JvmStatic
        fun isTelehealthInProgress(): Boolean {
                val logStr = "GET TelehealthInProgress():$telehealthInProgress"
                LogInstrumentation.d(logTag, logStr)
                return telehealthInProgress
        }

        @JvmStatic
        fun clearConferenceFields() {
            // The last conference details are blanked with empty strings, not removed.
            PrefKey.LAST_CONFERENCE_ACCESS_CODE.setString("")
            PrefKey.LAST_CONFERENCE_LAST_NAME.setString("")
            PrefKey.LAST_CONFERENCE_FIRST_NAME.setString("")
            PrefKey.LAST_CONFERENCE_EMAIL.setString("")
            PrefKey.LAST_CONFERENCE_PHONE.setString("")
        }

        fun enableAnalytics() {
            LogInstrumentation.d(logTag, "enabling Analytics")
            val application = instance
            val analyticsTag = AnalyticsTracker.tag
            val tracker = AnalyticsTracker()
            tracker.application = application
            // Pendo starts only when the core preference file allows analytics, with true as the
            // default when the key is unset. This file differs from primaryPreferences. Either way
            // a tracker is created and stored, so getAnalytics is non-null afterwards.
            if (application!!.getSharedPreferences("com.telvetro.core.primary_shared_prefs", Context.MODE_PRIVATE)
                            .getBoolean("com.telvetro.core.pref_analytics_allowed", true)) {
                LogInstrumentation.d(PendoSession.TAG, "init")
                Pendo.setup(application, "YOUR_PENDO_APP_KEY", null, null)
                PendoSession.startVisitorSession(null, null)
                LogInstrumentation.d(analyticsTag, "analytics initialized")
            } else {
                LogInstrumentation.d(analyticsTag, "analytics NOT initialized, disabled for tests or by user config")
            }
            application.analytics = tracker
        }

        @JvmStatic
        fun getResourceString(resourceId: Int) : String {
            val context = instance!!.applicationContext
            return context.resources.getString(resourceId)
        }

        @JvmStatic
        fun getFormattedResourceString(resourceId: Int, vararg formatArgs: Any?) : String {
            val context = instance!!.applicationContext
            return context.resources.getString(resourceId, *formatArgs)
        }

        fun setLaunchSource(launchSource: LaunchSource) {
            // Only the raw type is logged; nothing is stored.
            LogInstrumentation.d(logTag, "setLaunchSource:" + launchSource.rawType)
        }

        @JvmStatic
        fun setPushNotificationForPromptToChangeEpisode(data: PushNotificationData) {
            LogInstrumentation.d(logTag, "setPushNotificationForPromptToChangeEpisode: clear any other launch to episodeId")
            HepApplication.pushNotificationData = data
            HepApplication.programState.clearPushNotificationData()
        }

        fun openSupportLink(url: String, mainActivity: HepGoActivity) {

            // add app and device query parameters
            val sb = StringBuilder()
            // The query is built separately so the step below can join it to the given URL with
            // the right separator.
            sb.append("app_name=").append(HepApplication.instance!!.packageName)
            sb.append("&app_version=").append("4.8.3")
            sb.append("&device_type=").append(Build.BRAND).append("_").append(Build.MODEL)
            sb.append("&os=Android")
            sb.append("&os_version=").append(Build.VERSION.RELEASE)
            sb.append("&os_sdk=").append(Build.VERSION.SDK_INT)

            // build support URL
            val finalUrl: String
            // A URL that already has a query gets the parameters after "&", so "help?a=1" becomes
            // "help?a=1&app_name=…". Otherwise "?" starts the query.
            if (url.contains("?")) {
                finalUrl = "$url&$sb"
            } else {
                finalUrl = "$url?$sb"
            }

            // open the external URL
            LogInstrumentation.d(logTag, "openSupportLink:$finalUrl")
            // Starting from the activity rather than the application context avoids needing
            // FLAG_ACTIVITY_NEW_TASK.
            mainActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)))
        }
    }

    @JvmField
    var analytics: AnalyticsTracker? = null

    init {
        // Publishes this object to the companion at construction, before onCreate runs, so the
        // static helpers can reach it.
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        // No google-services values are bundled: Firebase gets placeholder options so that
        // FirebaseApp.getInstance() (SplashActivity, messaging) has an app to return.
        if (FirebaseApp.getApps(this).isEmpty()) {
            // Options read from resources win when present. The built options are used only when
            // fromResource returns null, and the isEmpty check avoids creating a second default
            // app.
            FirebaseApp.initializeApp(this, FirebaseOptions.fromResource(this) ?: FirebaseOptions.Builder()
                    .setApplicationId("1:000000000000:android:0000000000000000").setApiKey("placeholder")
                    .setProjectId("placeholder").setGcmSenderId("000000000000").build())
        }
        Database.init()

        // A fresh process has no tracker yet, so this enables analytics unless a tracker was
        // already stored.
        if (analytics == null) {
            enableAnalytics()
        }

        // Get access to primary preferences
        primaryPreferences = instance!!.getSharedPreferences("com.telvetro.hep.go.primary_shared_prefs", Context.MODE_PRIVATE)

        // Construct our simple 'keyStore' for secure storing of login passwords, etc.
        val keyProvider = KeyPairProvider()
        keyProvider.context = applicationContext
        val store = SecureStringStore()
        g.i0(SecureStringStore::class.java.simpleName)
        // The store writes into primaryPreferences, so it has to be built after that field is
        // assigned.
        store.prefs = primaryPreferences
        store.keyProvider = keyProvider
        keyStore = store

        // Migrate login info from primary prefs to keyStore once
        val encrypted = primaryPreferences.getBoolean("com.telvetro.hep.go.pref_encrypted", false)
        // The migration runs once, because the flag checked here is written when it finishes.
        if (!encrypted) {
            // Get saved unencrypted username and password
            val savedUsername = primaryPreferences.getString(PrefKey.PATIENT_USERNAME.name, "")
            val savedPassword = primaryPreferences.getString(PrefKey.PATIENT_PASSWORD.name, "")
            val savedToken = primaryPreferences.getString("CURRENT_TOKEN", "")
            // The plain password and token are removed from the preferences, but the plain
            // username entry stays.
            primaryPreferences.edit().remove(PrefKey.PATIENT_PASSWORD.name).remove("CURRENT_TOKEN").apply()

            if (!savedUsername.isNullOrEmpty()) {
                keyStore.encryptAndPut(PrefKey.PATIENT_USERNAME.name, savedUsername)
            }
            if (!savedPassword.isNullOrEmpty()) {
                keyStore.encryptAndPut(PrefKey.PATIENT_PASSWORD.name, savedPassword)
            }
            if (!savedToken.isNullOrEmpty()) {
                // The old token key is stored in the encrypted store under CURRENT_ACCESS_CODE.
                keyStore.encryptAndPut(PrefKey.CURRENT_ACCESS_CODE.name, savedToken)
            }
            // keyStore.prefs is primaryPreferences, so the check above sees this flag on the next
            // launch.
            keyStore.prefs.edit().putBoolean("com.telvetro.hep.go.pref_encrypted", true).apply()
        }

        // Save off current app version (293 is this build's version code)
        val savedVersion = PrefKey.APP_VERSION_KEY.getInt()
        // Any saved version other than 293 triggers the cleanup, whether older or newer. Files
        // whose names contain "_adherenceV2_" are deleted, and each deletion is reported to New
        // Relic. Saving 293 afterwards means the cleanup runs once per version change.
        if (savedVersion != 293) {
            val appContext = HepApplication.instance!!
            val oldAdherenceFileSearch: String = "_"+PrefKey.APP_VERSION_KEY.getInt()+"_"
            // Delete any old adherence files
            val fileNames = appContext.filesDir.list()
            if (fileNames != null) {
                for (filename in fileNames) {
                    if (filename.contains("_adherenceV2_")) {
                        val wasDeleted = appContext.deleteFile(filename)
                        LogInstrumentation.d(logTag, "upgrade: deleting old adherence" + filename + " returned:" + wasDeleted)
                        val customAttributes: MutableMap<String, Any> = HashMap()
                        customAttributes["filename"] = filename
                        NewRelic.recordCustomEvent("AdherenceError", "deleteAdherenceFile", customAttributes)
                    } else {
                        LogInstrumentation.d(logTag, "ignoring file:" + filename)
                    }
                }
            }
            PrefKey.APP_VERSION_KEY.setInt(293)
        }

        // Save off Install Universal Unique ID
        var installUUID = PrefKey.INSTALL_UUID_KEY.getString()
        // An empty install id marks a first install. The start date is set only if none was saved,
        // and only then is the leftover content folder cleared.
        if (installUUID.isEmpty()) {
            val id = UUID.randomUUID()
            PrefKey.INSTALL_UUID_KEY.setString(id.toString())

            // First time install, also save off the current time as a start date
            val startDateValue = PrefKey.START_DATE.getLong()
            if (startDateValue == 0L) {
                PrefKey.START_DATE.setLong(System.currentTimeMillis())

                // Clear out the app's content directory left from another install
                LogInstrumentation.d(logTag, "set startDateLong=" + System.currentTimeMillis() + ", Clear sd card directory")
                val contentRoot = if (PrefKey.USE_EXTERNAL_STORAGE.getBoolean()) Environment.getExternalStorageDirectory() else filesDir
                com.google.firebase.b.f(File(contentRoot, "MedBridgeGO"))
            }
            // Reuses the new id, so DeviceInfo gets it without reading the preference again.
            installUUID = id.toString()
        }
        // Initialize device info (install and app versions)
        DeviceInfo.init(
                packageName,
                "4.8.3",
                293.toString(),
                installUUID
        )

        // Initialize network manager
        networkManager = NetworkManager(primaryPreferences, HepService.create())

        LogInstrumentation.e(logTag, "Network URL suffix=")

        // Initialize program state
        programState = LaunchState()
        // Link and route fields start empty and push data starts as a fresh object, so each
        // process starts with no pending launch target.
        programState.accountLink = ""
        programState.fastLink = ""
        programState.storeLink = ""
        programState.referrerUrl = ""
        programState.roomLink = ""
        programState.pushNotificationData = PushNotificationData()
        programState.launchSource = ""
        programState.jumpToPage = ""

        // Prepare reminders
        val reminderContext = applicationContext
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val reminderManager = ReminderManager()
        reminderManager.context = reminderContext
        reminderManager.alarmManager = alarmManager
        val dataChanges = EnumSet.of(AppEvent.REMINDERS_CHANGED)
        // Context and alarm manager are set before the reminder manager is registered as a
        // listener and published as alarmScheduler.
        NotificationManager2.addListener(reminderManager)
        alarmScheduler = reminderManager

        // Initialize patient account
        patientAccountManager = PatientAccountManager.getInstance()

        activityTracker = SessionTimer()

        LogInstrumentation.e(logTag, "NR-NewRelic crash logging enabled")
        val appToken = "YOUR_NEW_RELIC_APP_TOKEN"
        // Crash reporting starts near the end of onCreate, so the steps above run before it is
        // active.
        NewRelic.withApplicationToken(appToken).start(this)

        // Create the chat thread
        HepApplication.generalChatThread = ChatThread()
    }
}
