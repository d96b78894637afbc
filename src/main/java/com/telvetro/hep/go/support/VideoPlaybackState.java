/*
 * Mutable holder of one video's playback progress and details; trackIndex starts at -1, while
 * every other field starts at zero, false or null.
 */
package com.telvetro.hep.go.support;

import android.net.Uri;

public final class VideoPlaybackState {
    public Uri videoUri;
    public boolean completed;
    public int trackIndex = -1;

    public boolean muted;
    public long lastPosition;
    public long startPosition;
    public long bufferedPosition;
    public long pausedAt;
    public long durationMs;
    public int videoWidth;
    public int videoHeight;
    public int errorCode;
    public int playCount;

    public long startPlay;
    public long endPlay;
}
