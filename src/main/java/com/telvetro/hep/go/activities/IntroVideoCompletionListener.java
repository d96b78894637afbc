/*
 * Completion listener bound to an IntroActivity; it calls start on that activity's videoView
 * whenever the MediaPlayer reports the end of playback.
 */
package com.telvetro.hep.go.activities;

import android.media.MediaPlayer;

public final class IntroVideoCompletionListener implements MediaPlayer.OnCompletionListener {

    public final IntroActivity activity;

    public IntroVideoCompletionListener(IntroActivity introActivity) {
        activity = introActivity;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
    // start over when playback completes so the video loops
    activity.videoView.start();
    }
}
