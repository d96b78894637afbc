/*
 * Builds a list of program resources from ProgramManager (one looped video per exercise and one
 * entry per pathology), fetches what is missing and reports progress through ProgressCallback.
 * start() runs combineResourceList, then fillVideosFromDB, then loadData. loadData either counts a
 * resource at once or sends it to loadResource (PDFs) or loadLoopedVideo (videos). Those reach the
 * network and finish through the two downloadFile overloads. Each handled path increments the
 * shared loadedResources counter and calls processDataOnFinish. Completion depends only on that
 * counter reaching maximum, not on the loop in loadData ending.
 */
package com.telvetro.hep.go.network

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment

import com.google.android.gms.dynamite.g
import com.telvetro.core.etc.EncryptionManager
import com.telvetro.core.network.ErrorType
import com.telvetro.core.network.NetworkErrorHandler
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.data.Pathology
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.data.table.Video
import com.telvetro.hep.go.support.PrefKey
import com.newrelic.agent.android.NewRelic
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation

import java.io.File
import java.io.FileOutputStream
import java.net.URL

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

import retrofit2.Response

/**
 * Load program resources
 */
@Instrumented
class ProgramResourceLoader(private val context: Context?, private val callback: ProgressCallback, private val programManager: ProgramManager) {

    private val TAG: String = g.i0("ProgramResourceLoader")

    /**
     * Rebuilt by combineResourceList on each start(); its size becomes maximum.
     */
    private val resources = ArrayList<ProgramResource>()
    private var maximum: Int = 0 // Max number of resources
    /**
     * Reset to 0 in loadData; the load counts as finished once it is no longer below maximum.
     */
    private var loadedResources: Int = 0 // Resources loaded

    /**
     * Class with resource information
     */
    @Instrumented
    inner class ProgramResource {
        /**
         * Selects the branch taken in loadData; a null value is only logged there.
         */
        var type: ResourceType? = null
        /**
         * Video token for LOOPED_VIDEO entries, pathology token otherwise.
         */
        var token: String? = null
        /**
         * Set only for pathology entries; video entries keep 0. loadData treats -1 as a missing
         * PDF id.
         */
        var resourceId: Long = 0
    }

    /**
     * Combine pathology and video resources
     */
    private fun combineResourceList()  {
        // Clearing first means repeated start() calls do not duplicate entries or inflate maximum.
        resources.clear()

        // Gather data for each program exercise
        for (exercise in programManager.allExercises.toMutableList()) {
            // Video entries carry only the exercise's looped_video_file token.
            LogInstrumentation.d(TAG, "combineResourceList: getting resources for exercise with token=" + exercise.looped_video_file)
            val resource = ProgramResource()
            resource.type = ResourceType.LOOPED_VIDEO
            resource.token = exercise.looped_video_file
            resources.add(resource)
        }

        // Gather data for each pathology
        for (pathology in programManager.pathologies.toMutableList()) {
            // Both branches fill token and id the same way; only the type differs, and it decides
            // whether loadData fetches the file (PDF) or just counts it (OTHER).
            val resource = ProgramResource()
            // Check if the pathology is a PDF or another type of resource
            if (isPDF(pathology)) {
                LogInstrumentation.d(TAG, "combineResourceList: found PDF id=" + pathology.pathology_id)
                resource.type = ResourceType.PDF_RESOURCE
                resource.token = pathology.getToken()
                resource.resourceId = pathology.pathology_id
            } else {
                LogInstrumentation.d(TAG, "combineResourceList: found NON PDF id=" + pathology.pathology_id)
                resource.type = ResourceType.OTHER_RESOURCE
                resource.token = pathology.getToken()
                resource.resourceId = pathology.pathology_id
            }
            resources.add(resource)
        }

        // Set resource maximum
        maximum = resources.size
    }

    /**
     * Download PDF
     */
    private fun downloadFile(url: String?, pathologyId: Long) {
        // Check to use external storage
        val baseDirectory: File
        // The storage root must match havePdfFile's choice, or the exists checks there and below
        // would look in a different directory.
        if (PrefKey.USE_EXTERNAL_STORAGE.getBoolean()) {
            baseDirectory = Environment.getExternalStorageDirectory()
        } else {
            baseDirectory = HepApplication.instance!!.getFilesDir()
        }

        LogInstrumentation.d(TAG, "Download pathologyId:" + pathologyId + " file: " + url)

        // The name is "<accessCode>-<pathologyId>"; for example, access code "AB12" and id 7 give
        // "AB12-7", the same name havePdfFile builds.
        val localFilename =  programManager.getAccessCode() + "-" + pathologyId

        // Set directory and everything necessary
        val outputFile = File(baseDirectory, localFilename)

        // Check to see if file already exists
        if (outputFile.exists()) {
            // A file that is already present still counts as one loaded resource, so the total can
            // still reach maximum.
            LogInstrumentation.d(TAG, "downloadFile: already have file=" + localFilename + " ->processDataOnFinish()")

            // Since we are ignoring this download, indicate that it has finished
            loadedResources++
            processDataOnFinish()

            return
        }

        // Try to download file
        for (i in 0..2) {
            // Try up to 3 times...
            try {
                // Fetch URL
                val obj = URL(url)
                // The cast means a non-HTTPS URL throws ClassCastException; the catch below counts
                // that as a failed attempt.
                val con = URLConnectionInstrumentation.openConnection(obj.openConnection()) as HttpsURLConnection
                con.sslSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
                con.requestMethod = "GET"
                con.doOutput = false
                con.doInput = true
                // Both timeouts are 30000 ms (30 s).
                con.connectTimeout = 30000
                con.readTimeout = 30000
                con.connect()

                // Download file
                saveResponse(con, outputFile)
                // Leaves after the first success; otherwise the loop makes three attempts (i = 0,
                // 1, 2).
                break // No problems, then break
            } catch (e: Throwable) {
                // Error caught... cleanup...
                outputFile.delete()
                // The partial file is deleted so that a later exists() check does not take a
                // truncated download as complete.
                LogInstrumentation.e(TAG, "Error downloading PATHOLOGY, attempt" + i, e)
            }

        }

        // Reached whether or not any attempt succeeded; a failure is only logged, and the resource
        // still counts toward maximum.
        LogInstrumentation.d(TAG, "downloadFile done: " + " ->processDataOnFinish()")

        // Indicate that we have finished a resource
        loadedResources++
        processDataOnFinish()
    }

    /**
     * Assign Exercise's Video from what is on DB, if DB has no Video then loaded will be empty
     */
    private fun fillVideosFromDB(): Boolean {

        // needDownload is set when any video exercise has no stored Video row; needSomeMerge is
        // set when at least one row is found.
        var needDownload = false
        var needSomeMerge = false
        LogInstrumentation.d(TAG, "CLEAR videos from memory then load from DB")
        // The in-memory video list is emptied first, so it ends up holding only what the DB
        // returns.
        programManager.clearVideos()

        for (newExercise in programManager.videoExercises) {

            // The lookup uses the video token and the current access code; isNew means no stored
            // row matched.
            val newVideoDB = Video().getByCodeAndToken(newExercise.looped_video_file, programManager.getAccessCode())

            if (!newVideoDB.isNew) {
                programManager.addVideo(newVideoDB)
                needSomeMerge = true
            } else {
                needDownload = true
            }
        }

        // With no matches, or an empty videoExercises list, the result is false.
        if (!needSomeMerge) {
            // no videos loaded from DB - load from download...
            LogInstrumentation.d(TAG, "no videos loaded, force reload")
            return false
        }

        // if need download return false
        if (needDownload) {
            LogInstrumentation.e(TAG, "missing one or more videos, try to download again")
        }

        // True only when every video exercise was found. For example, 3 exercises with 2 found
        // sets both flags and returns false.
        return !needDownload
    }

    /**
     * Check for downloaded PDF
     */
    private fun havePdfFile(pathologyId: Long): Boolean {
        // Get file name variables
        val localFilename = programManager.getAccessCode() + "-" +
                pathologyId

        // Get base directory
        val baseDirectory: File
        if (PrefKey.USE_EXTERNAL_STORAGE.getBoolean()) {
            baseDirectory = Environment.getExternalStorageDirectory()
        } else {
            baseDirectory = HepApplication.instance!!.getFilesDir()
        }

        // Do we have file
        val outputFile = File(baseDirectory, localFilename)
        // This only checks that the file exists, not whether its contents are complete.
        return outputFile.exists()
    }

    /**
     * Is pathology a PDF
     */
    private fun isPDF(pathology: Pathology): Boolean {
        return pathology.isPdf
    }

    /**
     * Load data for every resource
     */
    private fun loadData() {
        // The counter restarts here, after combineResourceList has set maximum.
        loadedResources = 0
        for (resource in resources) {
            when (resource.type) {
                ResourceType.PDF_RESOURCE -> {
                    LogInstrumentation.d(TAG, "Load RESOURCE data for resourceId=" + resource.resourceId)
                    // An id of -1 is counted as done without any network request.
                    if (resource.resourceId == -1L) {
                        LogInstrumentation.w(TAG, "missing PDF id, skip")
                        loadedResources++
                        processDataOnFinish()
                        continue
                    }
                    loadResource(resource.resourceId)
                }
                ResourceType.LOOPED_VIDEO -> {
                    LogInstrumentation.d(TAG, "Load LOOPED_VIDEO data for token=" + resource.token)
                    // A null token throws here; an empty token means an exercise without a video,
                    // which is counted and skipped.
                    if (resource.token!!.isEmpty()) {
                        LogInstrumentation.w(TAG, "missing video token - exercise with no video - skip downloading")
                        loadedResources++
                        processDataOnFinish()
                        continue
                    }
                    // loadLoopedVideo and its callbacks do the counting for this resource.
                    loadLoopedVideo(resource.token!!)
                }
                ResourceType.OTHER_RESOURCE -> {
                    // no load needed
                    LogInstrumentation.d(TAG, "no load needed for resourceId=" + resource.resourceId + " ->processDataOnFinish()")
                    // just increase and check finished
                    loadedResources++
                    processDataOnFinish()
                }
                null -> LogInstrumentation.e(TAG, "type should never be null")
            }
        }

        // mark resources as processed
        programManager.setHaveResources()
    }


    /**
     * Load Video
     */
    private fun loadLoopedVideo(token: String) {
        // Load looped videos
        HepApplication.networkManager.getVideoDetails(token, object : NetworkErrorHandler<com.telvetro.hep.go.model.Video>() {
            /**
             * Generic error
             */
            override fun genericError(errorType: ErrorType, message: String?) {
                // The base handler runs first; the resource is then counted whatever the error
                // was.
                super.genericError(errorType, message)

                // Indicate that we processed a resource
                loadedResources++

                if (programManager.online()) {
                    // Only when online does the error go to a NewRelic "VideoError" event with
                    // token and episode, and the exercise is marked as missing its video. Offline
                    // errors are only counted.
                    LogInstrumentation.e(TAG, "error loading video, NR-get_url_error, msg=" + (message ?: "unknown") + ",mark without video token=" + token + " episode=" + programManager.getCurrentEpisode())
                    val map = HashMap<String, Any?>()
                    map.put("videoToken", token)
                    map.put("episodeId", programManager.getCurrentEpisode())
                    NewRelic.recordCustomEvent("VideoError", "getUrlError", map)
                    // mark app as exercise without video.
                    programManager.markMissingVideo(token)
                }

                // Runs in both the online and offline cases, so the failed video still advances
                // progress.
                processDataOnFinish()
            }

            /**
             * Success
             */
            override fun success(response: Response<com.telvetro.hep.go.model.Video>) {
                LogInstrumentation.d(TAG, "Load looped video is success: " + response.body())
                LogInstrumentation.d(TAG, "URI: " + Uri.parse(response.body()!!.getStream()))
                LogInstrumentation.d(TAG, "thumbnailUrl: " + response.body()!!.offline)

                // A stored row is reused; isNew means nothing is cached yet for this token and
                // access code, so it is downloaded.
                val loadedVideo = Video().getByCodeAndToken(token, programManager.getAccessCode())
                if (loadedVideo.isNew) {
                    LogInstrumentation.d(TAG, "downloading new video")
                    loadedVideo.token = token
                    // Thumbnail and stream are both set from getStream(); the download itself uses
                    // the offline URL.
                    loadedVideo.thumbnail = response.body()!!.getStream()
                    loadedVideo.stream = response.body()!!.getStream()
                    LogInstrumentation.d(TAG, "success loaded token: " + token)
                    // This branch does no counting of its own because downloadFile increments
                    // loadedResources. A false result while online is reported and the token is
                    // marked as missing its video.
                    if (!downloadFile(loadedVideo, response.body()!!.offline, token) && programManager.online()) {
                        LogInstrumentation.e(TAG, "loadLoopedVideo: NR-download_error: failed, mark as exercise without video, token=" + token + " episode=" + programManager.getCurrentEpisode())
                        val map = HashMap<String, Any?>()
                        map.put("videoToken", token)
                        map.put("episodeId", programManager.getCurrentEpisode())
                        NewRelic.recordCustomEvent("VideoError", "downloadError", map)
                        // mark app as exercise without video.
                        programManager.markMissingVideo(loadedVideo.token)
                    }
                } else {
                    // A cached video is added to memory and counted without any download.
                    programManager.addVideo(loadedVideo)
                    LogInstrumentation.d(TAG, "loadLoopedVideo: already have video=" + loadedVideo.token + " ->processDataOnFinish()")

                    // Indicate that we processed a resource
                    loadedResources++
                    processDataOnFinish()
                }
            }
        })
    }

    /**
     * Load pathology resource
     */
    private fun loadResource(pathologyId: Long) {

        // An existing local file skips the network entirely and is counted here.
        if (havePdfFile(pathologyId)) {
            LogInstrumentation.d(TAG, "already have file for pathology id=" + pathologyId + " ->processDataOnFinish()")

            // Indicate that we processed a resource
            loadedResources++
            processDataOnFinish()

        } else {
            // With multiple episodes the request includes the current episode; both branches
            // otherwise behave the same.
            if (programManager.haveMultipleEpisodes()) {
                HepApplication.networkManager.getPathologyResourceByEpisode(pathologyId, programManager.getCurrentEpisode(), object : NetworkErrorHandler<String>() {
                    /**
                     * Generic error
                     */
                    override fun genericError(errorType: ErrorType, message: String?) {
                        // Error path: counted here because downloadFile never runs.
                        super.genericError(errorType, message)

                        // Indicate that we processed a resource
                        loadedResources++

                        LogInstrumentation.d(TAG, message ?: "unknown error")
                        processDataOnFinish()
                    }

                    /**
                     * Success
                     */
                    override fun success(response: Response<String>) {
                        // The response body is the file URL. downloadFile counts the resource. A
                        // null body makes URL() throw inside its retry loop, so it ends as three
                        // failed attempts.
                        downloadFile(response.body(), pathologyId)
                    }
                })
            } else {
                HepApplication.networkManager.getPathologyResource(pathologyId, object : NetworkErrorHandler<String>() {
                    /**
                     * Generic error
                     */
                    override fun genericError(errorType: ErrorType, message: String?) {
                        // Same error handling as the episode-specific request above.
                        super.genericError(errorType, message)

                        // Indicate that we processed a resource
                        loadedResources++

                        LogInstrumentation.d(TAG, message ?: "unknown error")
                        processDataOnFinish()
                    }

                    /**
                     * Success
                     */
                    override fun success(response: Response<String>) {
                        // Same success handling as above: the body is the URL, and downloadFile
                        // does the counting.
                        downloadFile(response.body(), pathologyId)
                    }
                })
            }
        }

    }

    /**
     * Process data
     */
    private fun processDataOnFinish() {
        // Called once per counted resource, so the callback sees each step, e.g. 3 of 5.
        LogInstrumentation.d(TAG, "Processed " + loadedResources + " of " + maximum)
        callback.onLoadingUpdate(loadedResources, maximum)
        // While fewer than maximum are counted it only reports progress. For example, with maximum
        // 5, loaded 3 returns here, and loaded 5 continues to the finish steps.
        if (maximum > loadedResources) {
            return
        }
        // Temporary decrypted video copies are removed only once the whole load has completed.
        EncryptionManager.deleteDecryptedVideos()
        callback.onFinish()
        // Clearing the flag lets a later start() run again.
        isRunning = false
        LogInstrumentation.d(TAG, "Load is complete, reset last_update")
    }

    enum class ResourceType {
        PDF_RESOURCE, LOOPED_VIDEO, OTHER_RESOURCE
    }

    /**
     * Set in start() and cleared in start() for an empty list or in processDataOnFinish, so
     * overlapping start() calls return early.
     */
    private var isRunning = false

    /**
     * Start program resources
     */
    fun start() {
        if (isRunning) {
            LogInstrumentation.d(TAG, "Already running")
            return
        }
        isRunning = true

        // Build a list of resources
        combineResourceList()

        // An empty list finishes at once, without onStartLoading or any progress update.
        if (resources.size == 0) {
            callback.onFinish()
            isRunning = false
            return
        }
        // Start downloading resources
        callback.onStartLoading(true)
        // Fills ProgramManager's video list from stored rows before loadData fetches the missing
        // ones.
        fillVideosFromDB()
        loadData()
    }

    @Instrumented
    interface ProgressCallback {
        /**
         * Receives the running count and maximum after each resource.
         */
        fun onLoadingUpdate(loaded: Int, total: Int)
        fun onFinish()
        fun onFatalError(errorType: ErrorType)
        fun onStartLoading(showProgress: Boolean)
    }

    /**
     * Saves the video as <token> under "MedBridgeGO", encrypts it, and returns true only when the
     * video was stored or already present.
     */
    /**
     * Writes the connection's body to outputFile, then closes both streams and the connection.
     */
    private fun saveResponse(con: HttpsURLConnection, outputFile: File) {
        // Exceptions are not caught here; they propagate to the caller's retry loop, while finally
        // still disconnects.
        try {
            FileOutputStream(outputFile).use { fos ->
                con.inputStream.use { `in` ->
                    val tempBuf = ByteArray(10 * 1024) // 10 KiB
                    var curSize: Int
                    while (true) {
                        // read returns -1 at end of stream; the loop also stops on 0, so a
                        // zero-length read ends the copy.
                        curSize = `in`.read(tempBuf)
                        if (curSize <= 0) {
                            break
                        }
                        fos.write(tempBuf, 0, curSize)
                    }
                }
            }
        } finally {
            con.disconnect()
        }
    }

    /**
     * Downloads a video to a fixed subdirectory, reads its duration, encrypts it and caches the
     * Video. It counts the resource and returns whether this succeeded.
     */
    private fun downloadFile(video: Video, url: String, pathologyToken: String): Boolean {
        LogInstrumentation.d(TAG, "Download file: $pathologyToken")

        // Try to download file
        var success = false
        // Up to three attempts; each one rebuilds paths and rechecks the encrypted copy.
        for (i in 0..2) {
            // Try up to 3 times...
            try {
                val baseDirectory: File
                // The same storage root choice as the PDF paths.
                if (PrefKey.USE_EXTERNAL_STORAGE.getBoolean()) {
                    baseDirectory = Environment.getExternalStorageDirectory()
                } else {
                    baseDirectory = HepApplication.instance!!.getFilesDir()
                }

                // The plain file is named by the token, and its encrypted copy by the token plus
                // "-enc".
                val targetDirectory = File(baseDirectory, "MedBridgeGO")
                val outputFile = File(targetDirectory, pathologyToken)

                // Check if we have downloaded the file already!
                val encFile = File(targetDirectory, pathologyToken + "-enc")
                // The download is skipped only if the encrypted copy exists and the video already
                // has a positive duration.
                if (encFile.exists() && video.duration > 0L) {
                    LogInstrumentation.d(TAG, "downloadVideoFile: encrypted already exists: bail out " + " ->processDataOnFinish()")
                    success = true
                    break
                }

                // Create target directory if necessary
                if (!targetDirectory.exists() && !targetDirectory.mkdir()) {
                    LogInstrumentation.e(TAG, "Creating dir fails")
                }

                // Fetch URL
                val obj = URL(url)
                // The connection setup matches the PDF download: HTTPS GET with 30 s timeouts.
                val con = URLConnectionInstrumentation.openConnection(obj.openConnection()) as HttpsURLConnection
                con.sslSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
                con.requestMethod = "GET"
                con.doOutput = false
                con.doInput = true
                con.connectTimeout = 30000
                con.readTimeout = 30000
                con.connect()

                // Download video
                saveResponse(con, outputFile)

                val retriever = MediaMetadataRetriever()
                val duration: Long
                try {
                    // Duration is read from the plain file before encryption. A missing value
                    // makes time!! throw, and a non-numeric one makes parseLong throw; both count
                    // as failed attempts.
                    retriever.setDataSource(context, Uri.fromFile(File(targetDirectory, pathologyToken)))
                    val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    duration = java.lang.Long.parseLong(time!!)
                } finally {
                    // The retriever is released even when reading metadata fails.
                    retriever.release()
                }

                LogInstrumentation.d(TAG, "encryptFile: " + outputFile.getAbsolutePath() + ", MedBridgeGO")
                // Encryption is tried twice. If both tries fail, break leaves the loop with
                // success false and no further download attempts.
                if (!EncryptionManager.encryptFile(outputFile, "MedBridgeGO")) {
                    // Try again if encryption fails
                    LogInstrumentation.e(TAG, "Error encrypting file, try again")
                    if (!EncryptionManager.encryptFile(outputFile, "MedBridgeGO")) {
                        // Log and still process data
                        LogInstrumentation.e(TAG, "unable to encrypt file")
                        break
                    }
                }

                // The duration and access code are stored, and the video is cached, only after
                // encryption succeeds.
                video.duration = duration
                video.accessCode = programManager.getAccessCode()
                programManager.addAndCacheVideo(video)

                success = true
                LogInstrumentation.d(TAG, "Duration:" + duration + ", token: " + pathologyToken + " for url:" + url)
                break // No problems then break
            } catch (e: Throwable) {
                // Error caught...
                LogInstrumentation.e(TAG, "Error downloading VIDEO, attempt$i", e)
            }

        }

        // Reached on success, after three failures or after an encryption failure; the resource is
        // counted in every case.
        LogInstrumentation.d(TAG, "downloadVideoFile done: " + " ->processDataOnFinish()")

        // Indicate that we processed a resource
        loadedResources++
        processDataOnFinish()

        // The caller uses this only to decide whether to report and mark the video as missing.
        return success
    }
}
