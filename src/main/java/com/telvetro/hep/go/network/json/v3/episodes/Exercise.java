package com.telvetro.hep.go.network.json.v3.episodes;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class Exercise {
    Integer id;
    public String img_file; //this is the "Exercise Image" or the "Thumbmail Image"
    public String token; //this is the "Exercise Media Token"
    public String looped_video_token; //this is the "Exercise Video Token"
    public String backward_looped_video_token; //this is the "Backward Exercise Video Token"
    public List<Thumbnail> thumbnails;
    /**
     * Untyped list, so Gson fills it with maps, strings or doubles as the JSON holds.
     */
    public ArrayList video_file;
}
