/*
 * Builds one detail page for either a handout or an exercise, picked by which argument key is
 * present. onCreateView resolves the item from ProgramManager and fills the title, dosage and
 * description. When the item has a video token, it requests the video details and leaves the rest
 * to VideoUrlCallback; otherwise it shows the item's images straight away. A PDF handout also gets
 * its pages rendered below. Player callbacks through ActivityControls start and stop a repeating
 * tick on progressHandler, which onPause, onResume and onDestroyView suspend, restart or end, and
 * app events are received from onViewCreated until onDestroyView.
 */
package com.telvetro.hep.go.fragments

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.dynamite.g
import com.squareup.picasso.Picasso
import com.telvetro.core.activities.ActivityControls
import androidx.fragment.app.Fragment
import com.telvetro.core.player.PlayerFragment
import com.telvetro.core.player.PlayerItemClickListener
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.data.Exercise
import com.telvetro.hep.go.data.Pathology
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.support.AppEvent
import com.telvetro.hep.go.support.AppEventListener
import com.telvetro.hep.go.support.NotificationManager2
import com.telvetro.hep.go.support.PrefKey
import com.telvetro.hep.go.util.ScreenWidthTransformation
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.io.File

/**
 * One page of ExerciseDetailActivity (an exercise, ARG_PROGRAM_EXERCISE_ID) or PathologyActivity
 * (a handout, ARG_PATHOLOGY_ID and ARG_ACCESS_CODE): its video, when the item has one, its images,
 * its text and, for a PDF handout, the downloaded pages. The page hosts the video's PlayerFragment;
 * on a handout page the seconds watched are tracked for the activity's adherence record.
 */
class ResourceFragment : Fragment(), ActivityControls, AppEventListener {
    /**
     * Assigned in onCreateView before any lookup or callback uses it.
     */
    lateinit var programManager: ProgramManager
    /**
     * At most one of exercise and pathology is set; if the lookup finds neither, onCreateView
     * returns early and no media code runs.
     */
    var exercise: Exercise? = null
    var pathology: Pathology? = null
    /**
     * Read only for handouts, where it forms part of the downloaded PDF's file name.
     */
    var accessCode: String? = null

    // video
    var videoUri: Uri? = null
    var playerFragment: PlayerFragment? = null
    /**
     * Set by showImages: when true, index 0 of the thumbnail list is the video and not an image.
     */
    var hasVideoThumbnail = false
    var progressHandler: Handler? = null
    var progressRunnable: ProgressTickRunnable? = null
    /**
     * Guards the tick chain, so startProgressTracking posts progressRunnable once, however many
     * start callbacks arrive.
     */
    var isProgressTracking = false

    // each page hosts its player in a container of its own id, so pages of one pager don't collide
    val pathologyContainerId: Long = View.generateViewId().toLong()
    val exerciseContainerId: Long = View.generateViewId().toLong()

    // views
    var placeholderView: View? = null
    var videoContainer: View? = null
    var playerContainer: View? = null
    var imageContainer: View? = null
    // the image shown in imageContainer when an image thumbnail is picked
    var errorDrawable: ImageView? = null
    var noVideoView: View? = null
    // the single image shown when the item has no video
    var imageView: ImageView? = null
    var thumbnailGroup: LinearLayout? = null
    var handoutPages: LinearLayout? = null
    var handoutMissingView: View? = null

    /**
     * showImages uses this to choose whose images to read, so it relies on onCreateView having set
     * one of the two items.
     */
    fun isPathology(): Boolean {
        return pathology != null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_resource, container, false)
        programManager = ProgramManager.getInstance(requireActivity())
        val args = requireArguments()
        // The handout key wins when both keys are present; getLong returns 0 for a missing
        // exercise id.
        if (args.containsKey(ARG_PATHOLOGY_ID)) {
            val pathologyId = args.getLong(ARG_PATHOLOGY_ID)
            // No matching id leaves pathology null, and the item falls through to the "neither"
            // branch below.
            pathology = programManager.pathologies.firstOrNull { it.pathology_id == pathologyId }
            accessCode = args.getString(ARG_ACCESS_CODE)
        } else {
            exercise = programManager.getExerciseByMedBridgeId(args.getLong(ARG_PROGRAM_EXERCISE_ID))
        }

        placeholderView = rootView.findViewById(R.id.resource_placeholder)
        videoContainer = rootView.findViewById(R.id.resource_video_container)
        playerContainer = rootView.findViewById(R.id.resource_player_container)
        imageContainer = rootView.findViewById(R.id.resource_image_container)
        errorDrawable = rootView.findViewById(R.id.resource_image)
        noVideoView = rootView.findViewById(R.id.resource_no_video)
        imageView = rootView.findViewById(R.id.resource_no_video_image)
        thumbnailGroup = rootView.findViewById(R.id.resource_thumbnails)
        handoutPages = rootView.findViewById(R.id.resource_handout_pages)
        handoutMissingView = rootView.findViewById(R.id.resource_handout_missing)
        val titleView = rootView.findViewById<TextView>(R.id.resource_title)!!
        val specsView = rootView.findViewById<TextView>(R.id.resource_specs)!!
        val descriptionView = rootView.findViewById<TextView>(R.id.resource_description)!!

        val currentPathology = pathology
        val currentExercise = exercise
        val token: String?
        val imageUrl: String?
        val images: String?
        if (currentPathology != null) {
            titleView.text = currentPathology.name
            specsView.visibility = View.GONE
            setHtml(descriptionView, currentPathology.description)
            token = currentPathology.token
            imageUrl = currentPathology.image_url
            images = currentPathology.images
        } else if (currentExercise != null) {
            titleView.text = currentExercise.name
            specsView.text = currentExercise.repsSetsDosage(
                getString(R.string.select_exercises_rep), getString(R.string.select_exercises_reps),
                getString(R.string.select_exercises_set), getString(R.string.select_exercises_sets),
                getString(R.string.select_exercises_hold_separator), getString(R.string.select_exercises_hold)
            )
            setHtml(descriptionView, currentExercise.description)
            // An exercise without a token falls back to its looped video file, so both kinds of
            // video go through the same details request.
            token = if (TextUtils.isEmpty(currentExercise.token)) currentExercise.looped_video_file else currentExercise.token
            imageUrl = currentExercise.image_file
            images = currentExercise.images
        } else {
            // With no item there is nothing to load: the placeholder is hidden and the bare layout
            // is returned.
            LogInstrumentation.e(TAG, "onCreateView: no exercise or pathology for the arguments")
            placeholderView!!.visibility = View.GONE
            return rootView
        }

        if (!TextUtils.isEmpty(token)) {
            // the placeholder shows until the video url arrives (VideoUrlCallback)
            HepApplication.networkManager.getVideoDetails(token, VideoUrlCallback(this, token!!))
        } else {
            placeholderView!!.visibility = View.GONE
            // A comma list of images takes precedence over the single image URL. The single URL is
            // handed to ResourceTaskRunnable, which runs synchronously on this thread.
            if (!TextUtils.isEmpty(images)) {
                showImages()
            } else if (!TextUtils.isEmpty(imageUrl)) {
                ResourceTaskRunnable(this, imageUrl!!, 0).run()
            }
        }
        // The handout rendering runs whether or not a video request was made, so the pages show
        // below the media area in both cases.
        if (currentPathology != null && currentPathology.isPdf) {
            showHandout(currentPathology)
        }
        return rootView
    }

    /**
     * Null or empty text hides the view, so no blank block is left. Other text is parsed as legacy
     * HTML, with ListTagHandler given the tags that Html does not handle itself.
     */
    private fun setHtml(view: TextView, text: String?) {
        if (TextUtils.isEmpty(text)) {
            view.visibility = View.GONE
        } else {
            view.text = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY, null, ListTagHandler())
        }
    }

    /**
     * Fills the thumbnail strip: the video first when there is one, then the item's images. Tapping
     * a thumbnail shows it (PlayerItemClickListener kind 5). Without a video the first image shows.
     */
    fun showImages() {
        // Returns early if the view is gone or the fragment is detached, since this can also be
        // called later from media callbacks.
        val group = thumbnailGroup ?: return
        if (!isAdded) return
        val urls = ArrayList<String>()
        hasVideoThumbnail = videoUri != null
        if (hasVideoThumbnail) {
            // With no known thumbnail URL the video slot holds an empty string; the loop below
            // shows a play icon for it.
            urls.add(playerFragment?.thumbnailUrl ?: "")
        }
        val images = if (isPathology()) pathology!!.images else exercise!!.images
        // Splits on commas and drops empty entries, e.g. "a.jpg,,b.jpg" gives two URLs; null
        // images adds nothing.
        images?.split(",")?.filter { it.isNotEmpty() }?.let { urls.addAll(it) }
        val imageUrls = urls.toTypedArray()
        // 64 dp in pixels, e.g. density 2.0 gives 128 px square thumbnails.
        val size = (64 * resources.displayMetrics.density).toInt()
        // Clears earlier thumbnails so a repeated call does not duplicate the strip.
        group.removeAllViews()
        for (i in imageUrls.indices) {
            val thumb = ImageView(requireActivity())
            thumb.layoutParams = LinearLayout.LayoutParams(size, size).apply { setMargins(4, 4, 4, 4) }
            thumb.scaleType = ImageView.ScaleType.CENTER_CROP
            thumb.setBackgroundColor(Color.LTGRAY)
            if (imageUrls[i].isNotEmpty()) {
                Picasso.get().load(imageUrls[i]).into(thumb)
            } else {
                thumb.setImageResource(R.drawable.ic_media_play)
            }
            // The labels are numbered from 1 across the whole strip, so with a video the first
            // image is labelled number 2.
            thumb.contentDescription = if (hasVideoThumbnail && i == 0)
                getString(R.string.ada_resources_video_thumbnail) + (i + 1)
            else
                getString(R.string.ada_resources_image_thumbnail) + (i + 1)
            // The listener gets the index together with the full URL array, so it can find the
            // tapped item and its neighbours.
            thumb.setOnClickListener(PlayerItemClickListener(this, i, imageUrls, 5))
            group.addView(thumb)
        }
        videoContainer!!.visibility = View.VISIBLE
        placeholderView!!.visibility = View.GONE
        // The first image replaces the player only when there is no video and at least one URL
        // exists; with a video the player area stays.
        if (!hasVideoThumbnail && imageUrls.isNotEmpty()) {
            playerContainer!!.visibility = View.GONE
            imageContainer!!.visibility = View.VISIBLE
            Picasso.get().load(imageUrls[0])
                .transform(ScreenWidthTransformation(requireActivity().windowManager))
                .into(errorDrawable)
        }
    }

    /**
     * A PDF handout is shown from the file the program's media download saved,
     * "<accessCode>-<pathologyId>" in the app's (or the external) storage, one image per page.
     */
    private fun showHandout(handout: Pathology) {
        // The directory choice has to match the preference in effect when the file was saved, or
        // the file is reported as missing.
        val baseDirectory: File = if (PrefKey.USE_EXTERNAL_STORAGE.getBoolean()) {
            Environment.getExternalStorageDirectory()
        } else {
            requireActivity().filesDir
        }
        // e.g. access code "ABC" and pathology id 42 give the file name "ABC-42".
        val file = File(baseDirectory, accessCode + "-" + handout.pathology_id)
        if (!file.exists()) {
            LogInstrumentation.w(TAG, "showHandout: no file for pathology id=" + handout.pathology_id)
            handoutMissingView!!.visibility = View.VISIBLE
            return
        }
        try {
            // The nested use blocks close the page, renderer and descriptor even when rendering
            // throws. PdfRenderer allows only one open page at a time, so each page is closed
            // before the next one opens.
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    val width = resources.displayMetrics.widthPixels
                    for (index in 0 until renderer.pageCount) {
                        renderer.openPage(index).use { page ->
                            val height = Math.max(1, width * page.height / Math.max(1, page.width))
                            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            // The page is drawn over whatever the bitmap holds, so the bitmap is
                            // filled white first to give the page a white background.
                            bitmap.eraseColor(Color.WHITE)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            val pageView = ImageView(requireActivity())
                            pageView.adjustViewBounds = true
                            pageView.setImageBitmap(bitmap)
                            // Page labels count from 1.
                            pageView.contentDescription = getString(R.string.resource_handout_page, index + 1)
                            handoutPages!!.addView(pageView)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "showHandout: can't render " + file.name, e)
            handoutMissingView!!.visibility = View.VISIBLE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered for the whole life of the view, not just while resumed, so a stop request
        // still pauses the player of a page that is not in the foreground.
        NotificationManager2.addListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Restarts the tick chain that onPause removed, if playback was being tracked.
        if (isProgressTracking) {
            progressHandler?.post(progressRunnable!!)
        }
    }

    override fun onPause() {
        super.onPause()
        // the last tick before the activity records its adherence
        if (isProgressTracking) {
            progressRunnable?.run()
        }
        // Only pending ticks are removed; isProgressTracking stays true so onResume can restart
        // the chain.
        progressRunnable?.let { progressHandler?.removeCallbacks(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        NotificationManager2.removeListener(this)
        // The tick is stopped before the player is removed, so no tick runs against a player that
        // is going away.
        isProgressTracking = false
        progressRunnable?.let { progressHandler?.removeCallbacks(it) }
        // the player lives in this page's container: it goes with the page
        val player = playerFragment
        val host = activity
        // The removal is skipped when the player is already gone or the activity is finishing.
        // Allowing state loss lets the removal go through even after the activity has saved its
        // state.
        if (player != null && player.isAdded && host != null && !host.isFinishing) {
            host.supportFragmentManager.beginTransaction().remove(player).commitAllowingStateLoss()
        }
        playerFragment = null
    }

    override fun onEvent(event: AppEvent) {
        if (event == AppEvent.STOP_VIDEO_PLAYER) {
            // Events may be delivered off the main thread, so the pause is posted to the UI
            // thread, and it applies only if the player is still added.
            activity?.runOnUiThread {
                playerFragment?.let { if (it.isAdded) it.pausePlayer() }
            }
        }
    }

    private fun startProgressTracking() {
        // Without a handler no tracking starts, and the flag stays false.
        val handler = progressHandler ?: return
        if (!isProgressTracking) {
            isProgressTracking = true
            handler.post(progressRunnable!!)
        }
    }

    // ActivityControls: the PlayerFragment's host

    override fun getImageUri(): Uri? {
        // Null until a video URI has been set.
        return videoUri
    }

    /** captions on? */
    override fun isLoading(): Boolean {
        return PrefKey.CAPTIONS.getBoolean()
    }

    /** captions toggled */
    override fun setVisible(visible: Boolean) {
        PrefKey.CAPTIONS.setBoolean(visible)
    }

    /** playback speed in percent */
    override fun getPosition(): Int {
        return 100
    }

    /** playback speed picked */
    override fun setProgress(progress: Int) {
        LogInstrumentation.d(TAG, "setPlayerSpeed: $progress")
    }

    /** limit the bit rate? */
    override fun hasPermission(): Boolean {
        return false
    }

    /** show the player's controls? */
    override fun isEmpty2(): Boolean {
        return true
    }

    /** player error */
    override fun setTitle(title: String?) {
        LogInstrumentation.e(TAG, "player error: $title")
        if (isAdded) {
            Toast.makeText(requireActivity(), title ?: getString(R.string.video_unknown_error), Toast.LENGTH_LONG).show()
        }
    }

    /** full screen toggled */
    override fun setEnabled(enabled: Boolean) {
        LogInstrumentation.d(TAG, "fullscreen: ${!enabled}")
    }

    /** playback started on request */
    override fun finishActivity() {
        startProgressTracking()
    }

    /** play/pause pressed */
    override fun refresh() {
        // Only starts tracking here; stopping is handled by clearSelection.
        if (playerFragment?.isPlaying == true) {
            startProgressTracking()
        }
    }

    /** playback started */
    override fun dismissProgress() {
        startProgressTracking()
    }

    /** playback stopped: the last position is kept for the adherence record */
    override fun clearSelection() {
        // A missing player counts as not playing. The final tick runs synchronously before the
        // flag is cleared and pending ticks are removed.
        if (isProgressTracking && playerFragment?.exoPlayer?.isPlaying != true) {
            progressRunnable?.run()
            isProgressTracking = false
            progressRunnable?.let { progressHandler?.removeCallbacks(it) }
        }
    }

    companion object {
        @JvmField
        val TAG: String = g.i0("ResourceFragment")
        const val ARG_PROGRAM_EXERCISE_ID = "program_exercise_id"
        const val ARG_PATHOLOGY_ID = "pathology_id"
        const val ARG_ACCESS_CODE = "access_code"
        const val PATHOLOGY_VIDEO_TAG = "pathology_video"
        const val EXERCISE_VIDEO_TAG = "exercise_video"
    }
}
