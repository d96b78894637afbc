/*
 * Holds one pathology as Gson reads it: id, token, name, handout data, an image path and
 * thumbnails.
 */
package com.telvetro.hep.go.network.json.v3.episodes;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class Pathology {
    public long id;
    public String token;
    public String name;
    public Integer handout;
    public String[] handouts;
    public String image_filepath;
    public Thumbnail[] thumbnails;
}
