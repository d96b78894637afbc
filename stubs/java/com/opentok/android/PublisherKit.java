// Stand-in for the OpenTok Android SDK (com.opentok.android): the client's own outgoing audio and
// video. Publishing into a connected Session creates its Stream; turning video on or off tells the
// stream's subscribers, as the service does.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    final boolean hasVideoTrack;
    final boolean hasAudioTrack;
    final Stream.StreamVideoType videoType = Stream.StreamVideoType.StreamVideoTypeCamera;
    String name;
    boolean publishVideo;
    boolean publishAudio;
    PublisherListener publisherListener;
    Stream stream;
    private final BaseVideoRenderer renderer;

    PublisherKit(Context context, boolean videoTrack, boolean audioTrack) {
        this.hasVideoTrack = videoTrack;
        this.hasAudioTrack = audioTrack;
        this.publishVideo = videoTrack;
        this.publishAudio = audioTrack;
        this.renderer = new BaseVideoRenderer(context);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.publisherListener = listener;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public View getView() {
        return renderer.getView();
    }

    /** Without a video track (Builder.videoTrack(false)) there is nothing to turn on. */
    public void setPublishVideo(boolean publishVideo) {
        boolean on = hasVideoTrack && publishVideo;
        if (on == this.publishVideo) {
            return;
        }
        this.publishVideo = on;
        Session.videoChanged(this, on);
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = hasAudioTrack && publishAudio;
        if (stream != null) {
            stream.hasAudio = this.publishAudio;
        }
    }
}
