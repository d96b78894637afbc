// Stand-in for the OpenTok Android SDK (com.opentok.android): the renderer that draws a publisher's
// or subscriber's video. No video is decoded here; the renderer owns the plain view that stands in
// for the picture and keeps the style it was given.
package com.opentok.android;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";
    public static final String STYLE_VIDEO_FIT = "STYLE_VIDEO_FIT";

    private final View view;
    private final Map<String, String> styles = new HashMap<>();

    BaseVideoRenderer(Context context) {
        this.view = new FrameLayout(context);
    }

    public void setStyle(String key, String value) {
        styles.put(key, value);
    }

    View getView() {
        return view;
    }
}
