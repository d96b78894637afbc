// Stand-in for the OpenTok Android SDK (com.opentok.android): a stream one client publishes into a
// session. It remembers whether its video and audio are on, and which subscribers receive it.
package com.opentok.android;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Stream {
    public enum StreamVideoType {
        StreamVideoTypeCamera,
        StreamVideoTypeScreen
    }

    private final String streamId = UUID.randomUUID().toString();
    private final String name;
    private final StreamVideoType streamVideoType;
    final Connection connection;
    final PublisherKit publisher;
    boolean hasVideo;
    boolean hasAudio;
    final List<SubscriberKit> subscribers = new ArrayList<>();

    Stream(PublisherKit publisher, Connection connection) {
        this.publisher = publisher;
        this.connection = connection;
        this.name = publisher.name;
        this.streamVideoType = publisher.videoType;
        this.hasVideo = publisher.publishVideo;
        this.hasAudio = publisher.publishAudio;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getName() {
        return name;
    }

    public StreamVideoType getStreamVideoType() {
        return streamVideoType;
    }
}
