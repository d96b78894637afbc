/*
 * Registers a 4000 ms duration with Robolectric's media metadata shadow for each named file in the
 * app's video folder, so the app's duration reads on those files return 4 s.
 */
package com.telvetro.hep.go;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** What the device's media framework reads from a downloaded video: its length (4 s each here). */
public final class MediaFramework {
    private MediaFramework() {
    }

    public static File videoFolder() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "MedBridgeGO");
    }

    public static void videosLastFourSeconds(String... tokens) {
        for (String token : tokens) {
            // The data source is built from the same file URI the app opens, since the shadow
            // matches metadata by data source.
            ShadowMediaMetadataRetriever.addMetadata(
                    DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(videoFolder(), token))),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        }
    }
}
