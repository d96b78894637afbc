/*
 * Holds the stream, thumbnail and offline locations of a video and carries them across Android
 * parcels. An instance is built empty, from a JsonVideo, or from a Parcel through CREATOR.
 * writeToParcel and the parcel constructor must keep the same field order. Equality, hashing and
 * the string form use only the stream and thumbnail.
 */
package com.telvetro.hep.go.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.q;

import com.telvetro.hep.go.network.json.v3.vidserver.JsonVideo;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class Video implements Parcelable {
    /**
     * Android's Parcelable contract requires this CREATOR to rebuild single instances and arrays
     * from parcels.
     */
    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel parcel) {
            return new Video(parcel);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
    private String _offline;
    private String _stream;
    private String _thumbnail;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two videos are equal when both stream and thumbnail match, with null equal only to null.
     * _offline is not compared, which keeps equals in step with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Video)) {
            return false;
        }
        Video video = (Video) o;
        String stream = this._stream;
        if (stream == null ? video._stream != null : !stream.equals(video._stream)) {
            return false;
        }
        String thumbnail = this._thumbnail;
        String otherThumbnail = video._thumbnail;
        if (thumbnail != null) {
            return thumbnail.equals(otherThumbnail);
        }
        if (otherThumbnail == null) {
            return true;
        }
        return false;
    }

    public String getOffline() {
        return this._offline;
    }

    public String getStream() {
        return this._stream;
    }

    public String getThumbnail() {
        return this._thumbnail;
    }

    @Override
    public int hashCode() {
        String stream = this._stream;
        // Example: a null stream and a null thumbnail give 0*31 + 0 = 0.
        int hashCode = (stream != null ? stream.hashCode() : 0) * 31;
        String thumbnail = this._thumbnail;
        return hashCode + (thumbnail != null ? thumbnail.hashCode() : 0);
    }

    public void setStream(String stream) {
        this._stream = stream;
    }

    @Override
    public String toString() {
        return q.k(new StringBuilder("Video{_stream=").append(this._stream).append(", _thumbnail="), this._thumbnail, '}');
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order stream, thumbnail, offline must match the reads in Video(Parcel);
        // otherwise the fields come back swapped.
        parcel.writeString(this._stream);
        parcel.writeString(this._thumbnail);
        parcel.writeString(this._offline);
    }

    public Video() {
    }

    public Video(JsonVideo jsonVideo) {
        this._stream = jsonVideo.getFile();
        this._thumbnail = jsonVideo.getThumbnail();
        // The offline location is taken from getOffline_high.
        this._offline = jsonVideo.getOffline_high();
    }

    private Video(Parcel parcel) {
        this._stream = parcel.readString();
        this._thumbnail = parcel.readString();
        this._offline = parcel.readString();
    }
}
