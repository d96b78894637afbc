/*
 * Holds one thumbnail's Integer main value and its normal and flipped image paths.
 */
package com.telvetro.hep.go.network.json.v3.episodes;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class Thumbnail {
    public Integer main;
    public String image_filepath;
    public String image_filepath_flipped;
}
