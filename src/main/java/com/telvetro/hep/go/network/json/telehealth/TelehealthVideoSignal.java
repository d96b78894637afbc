/*
 * Describes a video signal event with its event name, URL, image file and duration, each settable
 * through its own setter.
 */
package com.telvetro.hep.go.network.json.telehealth;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class TelehealthVideoSignal {
    /**
     * Boxed Long, so an absent duration stays null instead of becoming 0.
     */
    private Long duration;
    private String event;
    private String img_file;
    private String url;

    public final Long getDuration() {
        return this.duration;
    }

    public final String getEvent() {
        return this.event;
    }

    public final String getImg_file() {
        return this.img_file;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setDuration(Long duration) {
        this.duration = duration;
    }

    public final void setEvent(String event) {
        this.event = event;
    }

    public final void setImg_file(String img_file) {
        this.img_file = img_file;
    }

    public final void setUrl(String url) {
        this.url = url;
    }
}
