/*
 * Holds the fields of one video entry read from the server's JSON and exposes them through getters
 * only. Equality, hashing and the string form are built from err, file and thumbnail, so two
 * entries that differ only in offline_high count as equal.
 */
package com.telvetro.hep.go.network.json.v3.vidserver;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class JsonVideo {

    /**
     * No constructor or setter in this class assigns these fields.
     */
    private String err;
    private String file;
    private String offline_high;
    private String thumbnail;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JsonVideo)) return false;

        JsonVideo video = (JsonVideo) o;

        if (err != null ? !err.equals(video.err) : video.err != null) return false;
        if (file != null ? !file.equals(video.file) : video.file != null) return false;
        return thumbnail != null ? thumbnail.equals(video.thumbnail) : video.thumbnail == null;

    }

    public String getErr() {
        return err;
    }

    public String getFile() {
        return file;
    }

    public String getOffline_high() {
        return offline_high;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, using the usual 31 multiplier and
        // counting a null field as 0, so equal objects get the same hash.
        int result = err != null ? err.hashCode() : 0;
        result = 31 * result + (file != null ? file.hashCode() : 0);
        result = 31 * result + (thumbnail != null ? thumbnail.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Video{" +
                "err='" + err + '\'' +
                ", file='" + file + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                '}';
    }
}
