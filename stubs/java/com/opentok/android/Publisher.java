// Stand-in for the OpenTok Android SDK (com.opentok.android): a publisher fed by the device camera
// and microphone. The tracks are fixed when it is built.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
    private int cameraIndex = 0;

    Publisher(Context context, boolean videoTrack, boolean audioTrack) {
        super(context, videoTrack, audioTrack);
    }

    /** Switches between the front (0) and back (1) camera. */
    public void cycleCamera() {
        cameraIndex = (cameraIndex + 1) % 2;
    }

    public static class Builder {
        private final Context context;
        private boolean videoTrack = true;
        private boolean audioTrack = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder videoTrack(boolean videoTrack) {
            this.videoTrack = videoTrack;
            return this;
        }

        public Builder audioTrack(boolean audioTrack) {
            this.audioTrack = audioTrack;
            return this;
        }

        public Publisher build() {
            return new Publisher(context, videoTrack, audioTrack);
        }
    }
}
