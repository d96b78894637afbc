/*
 * Plays an intro video from a packaged resource under a primary-colored status bar, and moves to
 * AccessCodeActivity when the user taps get started. onCreate sets the video URI, and onResume and
 * onRestoreInstanceState set it again and call start(), while onPause and onSaveInstanceState stop
 * playback. The video therefore restarts from the beginning each time the screen comes back. An
 * IntroVideoCompletionListener built with this activity receives the end-of-video callback.
 */
package com.telvetro.hep.go.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import com.telvetro.hep.go.R;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
* Intro screen that plays a video before the access code screen.
*/
@Instrumented
public class IntroActivity extends HepGoActivity {

    public VideoView videoView;

    /**
     * Playback is stopped before the next screen starts. This activity is not finished, so it
     * stays on the back stack.
     */
    public void OnGetStarted(View target) {
        videoView.stopPlayback();
        Intent intent = new Intent(this, AccessCodeActivity.class);
        startActivity(intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        setEdgeToEdgePadding(findViewById(R.id.content_root));

        int statusColor = ContextCompat.getColor(this, R.color.colorPrimary);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // translucent -> flag says to put views under the statusbar
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); // color changing
        window.setStatusBarColor(statusColor);

        videoView = findViewById(R.id.video_frame);
        IntroVideoCompletionListener videoCompletionListener = new IntroVideoCompletionListener(this);
        videoView.setOnCompletionListener(videoCompletionListener);
        // Load the movie
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/2131886087");
        videoView.setVideoURI(uri);
    }

    @Override
    public final void onResume() {
        super.onResume();
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/2131886087");
        // stopPlayback in onPause releases the player, so the URI has to be set again before
        // start() can play the video, this time from the beginning.
        videoView.setVideoURI(uri);
        videoView.start();
    }

    @Override
    public final void onPause() {
        super.onPause();
        videoView.stopPlayback();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        videoView.stopPlayback();
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/2131886087");
        videoView.setVideoURI(uri);
        videoView.start();
    }
}
