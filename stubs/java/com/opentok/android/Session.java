// Stand-in for the OpenTok Android SDK's Session (com.opentok.android). The real SDK needs native
// libraries and the remote video service; here the service is an in-process room per session id.
// Every Session built for the same session id meets the others there: connecting gives it a
// Connection and offers it the streams already published, publishing offers its stream to the
// others, signals reach every connection (the sender's too, as the service echoes them), and
// disconnecting drops its streams. A clinician is simply another Session in the same room.
// Listener calls are posted to the main thread, as the SDK delivers them.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Session {
    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    /**
     * No setter takes this listener and nothing here calls it, so no client hears others join or
     * leave; the SDK's Session takes one through setConnectionListener and calls it for each
     * connection created or destroyed.
     */
    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public static class SessionOptions {
        public boolean useTextureViews() {
            return false;
        }
    }

    public static class Builder {
        private final Context context;
        private final String apiKey;
        private final String sessionId;
        private SessionOptions options = new SessionOptions();

        public Builder(Context context, String apiKey, String sessionId) {
            this.context = context;
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Builder sessionOptions(SessionOptions options) {
            this.options = options;
            return this;
        }

        public Session build() {
            return new Session(context, apiKey, sessionId, options);
        }
    }

    /** The service: connected sessions by session id. */
    private static final Map<String, List<Session>> ROOMS = new HashMap<>();

    private final Context context;
    private final String apiKey;
    private final String sessionId;
    private final SessionOptions options;
    private SessionListener sessionListener;
    private SignalListener signalListener;
    private Connection connection;
    private boolean paused;
    /** Streams this session publishes. */
    private final List<Stream> streams = new ArrayList<>();
    /** Subscribers this session feeds. */
    private final List<SubscriberKit> subscribers = new ArrayList<>();

    Session(Context context, String apiKey, String sessionId, SessionOptions options) {
        this.context = context;
        this.apiKey = apiKey;
        this.sessionId = sessionId;
        this.options = options;
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        this.signalListener = listener;
    }

    public Connection getConnection() {
        return connection;
    }

    public void connect(String token) {
        if (connection != null) {
            return;
        }
        if (sessionId == null || sessionId.isEmpty()) {
            postError(OpentokError.ErrorCode.InvalidSessionId, "no session id");
            return;
        }
        if (apiKey == null || apiKey.isEmpty() || token == null || token.isEmpty()) {
            postError(OpentokError.ErrorCode.AuthorizationFailure, "no api key or token");
            return;
        }
        connection = new Connection(UUID.randomUUID().toString());
        List<Stream> present = new ArrayList<>();
        synchronized (ROOMS) {
            List<Session> room = ROOMS.get(sessionId);
            if (room == null) {
                room = new ArrayList<>();
                ROOMS.put(sessionId, room);
            }
            for (Session other : room) {
                present.addAll(other.streams);
            }
            room.add(this);
        }
        post(() -> {
            if (sessionListener != null) {
                sessionListener.onConnected(this);
            }
        });
        for (Stream stream : present) {
            offer(this, stream);
        }
    }

    public void disconnect() {
        if (connection == null) {
            return;
        }
        List<Session> others;
        List<Stream> mine;
        synchronized (ROOMS) {
            List<Session> room = ROOMS.get(sessionId);
            room.remove(this);
            if (room.isEmpty()) {
                ROOMS.remove(sessionId);
            }
            others = new ArrayList<>(room);
            mine = new ArrayList<>(streams);
            streams.clear();
            for (SubscriberKit subscriber : subscribers) {
                subscriber.getStream().subscribers.remove(subscriber);
            }
            subscribers.clear();
            for (Stream stream : mine) {
                stream.subscribers.clear();
                stream.publisher.stream = null;
            }
        }
        connection = null;
        for (Stream stream : mine) {
            PublisherKit publisher = stream.publisher;
            post(() -> {
                if (publisher.publisherListener != null) {
                    publisher.publisherListener.onStreamDestroyed(publisher, stream);
                }
            });
            for (Session other : others) {
                post(() -> {
                    if (other.connection != null && other.sessionListener != null) {
                        other.sessionListener.onStreamDropped(other, stream);
                    }
                });
            }
        }
        post(() -> {
            if (sessionListener != null) {
                sessionListener.onDisconnected(this);
            }
        });
    }

    public void publish(PublisherKit publisher) {
        if (connection == null) {
            post(() -> {
                if (publisher.publisherListener != null) {
                    publisher.publisherListener.onError(publisher, new OpentokError(OpentokError.Domain.PublisherErrorDomain,
                            OpentokError.ErrorCode.PublisherUnableToPublish, "session not connected"));
                }
            });
            return;
        }
        if (publisher.stream != null) {
            return;
        }
        Stream stream = new Stream(publisher, connection);
        List<Session> others;
        synchronized (ROOMS) {
            publisher.stream = stream;
            streams.add(stream);
            others = new ArrayList<>(ROOMS.get(sessionId));
            others.remove(this);
        }
        post(() -> {
            if (publisher.publisherListener != null) {
                publisher.publisherListener.onStreamCreated(publisher, stream);
            }
        });
        for (Session other : others) {
            offer(other, stream);
        }
    }

    public void subscribe(SubscriberKit subscriber) {
        Stream stream = subscriber.getStream();
        boolean live = false;
        synchronized (ROOMS) {
            if (connection != null && stream != null) {
                for (Session other : ROOMS.get(sessionId)) {
                    live |= other.streams.contains(stream);
                }
            }
            if (live) {
                stream.subscribers.add(subscriber);
                subscribers.add(subscriber);
            }
        }
        if (!live) {
            post(() -> {
                if (subscriber.subscriberListener != null) {
                    subscriber.subscriberListener.onError(subscriber, new OpentokError(OpentokError.Domain.SubscriberErrorDomain,
                            OpentokError.ErrorCode.SubscriberInternalError, "stream is not in this session"));
                }
            });
            return;
        }
        post(() -> {
            if (subscriber.subscriberListener != null) {
                subscriber.subscriberListener.onConnected(subscriber);
            }
        });
        // The listener set in onConnected hears whether video is flowing.
        post(() -> {
            if (subscriber.videoListener != null) {
                if (stream.hasVideo) {
                    subscriber.videoListener.onVideoDataReceived(subscriber);
                } else {
                    subscriber.videoListener.onVideoDisabled(subscriber, "publishVideo");
                }
            }
        });
    }

    public void unsubscribe(SubscriberKit subscriber) {
        if (subscriber == null) {
            return;
        }
        synchronized (ROOMS) {
            subscribers.remove(subscriber);
            if (subscriber.getStream() != null) {
                subscriber.getStream().subscribers.remove(subscriber);
            }
        }
    }

    public void sendSignal(String type, String data) {
        if (connection == null) {
            postError(OpentokError.ErrorCode.SessionDisconnected, "session not connected, signal not sent");
            return;
        }
        Connection from = connection;
        List<Session> room;
        synchronized (ROOMS) {
            room = new ArrayList<>(ROOMS.get(sessionId));
        }
        for (Session receiver : room) {
            post(() -> {
                if (receiver.connection != null && receiver.signalListener != null) {
                    receiver.signalListener.onSignalReceived(receiver, type, data, from);
                }
            });
        }
    }

    /** The app went to the background: video rendering pauses until onResume. */
    public void onPause() {
        // Only the paused flag changes, and nothing in this stub reads it, so video goes on as
        // before; the SDK's onPause pauses the video of the session's publishers and subscribers
        // until onResume.
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    /** A publisher of this room turned its video on or off; its subscribers are told. */
    static void videoChanged(PublisherKit publisher, boolean on) {
        Stream stream = publisher.stream;
        if (stream == null) {
            return;
        }
        List<SubscriberKit> receivers;
        synchronized (ROOMS) {
            stream.hasVideo = on;
            receivers = new ArrayList<>(stream.subscribers);
        }
        for (SubscriberKit subscriber : receivers) {
            post(() -> {
                if (subscriber.videoListener != null) {
                    if (on) {
                        subscriber.videoListener.onVideoEnabled(subscriber, "publishVideo");
                    } else {
                        subscriber.videoListener.onVideoDisabled(subscriber, "publishVideo");
                    }
                }
            });
        }
    }

    private static void offer(Session receiver, Stream stream) {
        post(() -> {
            if (receiver.connection != null && receiver.sessionListener != null && stream.publisher.stream == stream) {
                receiver.sessionListener.onStreamReceived(receiver, stream);
            }
        });
    }

    private void postError(OpentokError.ErrorCode code, String message) {
        post(() -> {
            if (sessionListener != null) {
                sessionListener.onError(this, new OpentokError(OpentokError.Domain.SessionErrorDomain, code, message));
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
