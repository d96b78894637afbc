// Stand-in for ChatKit (com.stfalcon.chatkit), which is not served: the members the app calls.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

/** Loads an avatar or dialog picture into an image view; the app supplies it. */
public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
