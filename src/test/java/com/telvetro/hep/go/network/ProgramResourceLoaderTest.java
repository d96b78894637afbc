/*
 * Follows the LITE0002 program's media from download to playback. Each of the three videos must be
 * kept only as an encrypted "-enc" file that lacks the start of the served bytes, with a duration
 * of 4000 ms recorded. The program's PDF must be saved readable. Starting a session through the Go
 * button and the select screen must then leave vid1001 and vid1002 decrypted in the video folder,
 * byte for byte equal to what the backend serves.
 */
package com.telvetro.hep.go.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.telvetro.hep.go.MediaFramework;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.SignIn;
import com.telvetro.hep.go.activities.ExerciseActivity;
import com.telvetro.hep.go.data.ProgramManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import run.StartApp;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class ProgramResourceLoaderTest {
    private static final List<String> TOKENS = List.of("vid1001", "vid1002", "vid1003");

    @Test
    public void theVideosAreDownloadedEncryptedAndDecryptedWhereThePlayerReadsThem() throws Exception {
        MediaFramework.videosLastFourSeconds(TOKENS.toArray(new String[0]));
        File folder = MediaFramework.videoFolder();
        Activity home = SignIn.withCode("LITE0002");
        ProgramManager pm = ProgramManager.getInstance(home);
        for (int i = 0; i < 500 && !pm.exercisesReady(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (String token : TOKENS) {
            assertEquals(token, 4000L, pm.getVideoByToken(token).duration);
            File encrypted = new File(folder, token + "-enc");
            assertTrue(token, encrypted.isFile());
            assertFalse(token, new File(folder, token).exists());
            // ISO-8859-1 maps each byte to exactly one char, so the served file's first 64 bytes
            // can be searched for as a plain substring of the encrypted file.
            assertFalse(token, new String(Files.readAllBytes(encrypted.toPath()), "ISO-8859-1")
                    .contains(new String(served(token), "ISO-8859-1").substring(0, 64)));
        }
        // Unlike the videos, the PDF is read straight from the app's files folder, and only its
        // header is checked.
        assertTrue(new String(Files.readAllBytes(new File(home.getFilesDir(), "LITE0002-3001").toPath()), "US-ASCII")
                .startsWith("%PDF"));

        home.findViewById(R.id.go_button).performClick();
        Intent select = StartApp.settle(home);
        // The select screen's class is taken from the started intent rather than named, then built
        // and set up with that same intent.
        Activity selectScreen = Robolectric.buildActivity(Class.forName(select.getComponent().getClassName())
                .asSubclass(Activity.class), select).setup().get();
        StartApp.settle(selectScreen);
        selectScreen.findViewById(R.id.start_session_button).performClick();
        Intent session = StartApp.settle(selectScreen);
        assertEquals(ExerciseActivity.class.getName(), session.getComponent().getClassName());
        for (String token : List.of("vid1001", "vid1002")) {
            assertArrayEquals(token, served(token), Files.readAllBytes(new File(folder, token).toPath()));
        }
    }

    /**
     * Fetches the file directly from the backend's media path, giving the plain bytes that the
     * encrypted and decrypted files are compared with.
     */
    private static byte[] served(String token) throws Exception {
        try (InputStream in = new URL(HostRunner.backend.url() + "media/" + token + ".mp4").openStream()) {
            return in.readAllBytes();
        }
    }
}
