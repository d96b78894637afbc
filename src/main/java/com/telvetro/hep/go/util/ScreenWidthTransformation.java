/*
 * A Picasso transformation that scales images at least as wide as the screen down to the screen's
 * pixel width, keeping the aspect ratio, and leaves narrower images untouched.
 */
package com.telvetro.hep.go.util;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.squareup.picasso.Transformation;

public final class ScreenWidthTransformation implements Transformation {

    public final WindowManager windowManager;

    public ScreenWidthTransformation(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    @Override
    public final Bitmap transform(Bitmap source) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int widthPixels = displayMetrics.widthPixels;
        double aspectRatio = (double) source.getHeight() / source.getWidth();
        // Example: a 2160x1440 source on a 1080-pixel screen gives a ratio of 0.667 and a 1080x720
        // result; the int cast drops any fraction.
        int dh = (int) (widthPixels * aspectRatio);
        if (widthPixels > source.getWidth()) {
            return source;
        } else {
            Bitmap result = Bitmap.createScaledBitmap(source, widthPixels, dh, false);
            // Picasso expects the source to be recycled when a different bitmap is returned.
            // createScaledBitmap can return the source itself when the size is unchanged, as with
            // a source exactly as wide as the screen, so it is recycled only when the two differ.
            if (result != source) {
                source.recycle();
            }
            return result;
        }
    }

    @Override
    public final String key() {
        // The key includes the screen width, so cached results vary with the screen width.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return "transformation" + " desiredHeight" + " " + displayMetrics.widthPixels;
    }
}
